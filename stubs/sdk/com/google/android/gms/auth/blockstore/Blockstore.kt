/*
 * Stand-in for Google Block Store (com.google.android.gms.auth.blockstore), which works only
 * through the Play services app. Entries are kept per key in the app's private preferences, every
 * call answers with a Task of play-services-tasks, and end-to-end encryption is unavailable.
 */
package com.google.android.gms.auth.blockstore

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Blockstore {
    fun getClient(context: Context): BlockstoreClient = BlockstoreClient(context.applicationContext)
}

class BlockstoreClient internal constructor(context: Context) {

    private val prefs = context.getSharedPreferences("blockstore", Context.MODE_PRIVATE)

    fun storeBytes(data: StoreBytesData): Task<Int> {
        prefs.edit().putString(data.key, Base64.encodeToString(data.bytes, Base64.NO_WRAP)).commit()
        // Returns a Task that has already succeeded, so listeners run at once; the real Block
        // Store completes its tasks later, through Play services.
        return Tasks.forResult(data.bytes.size)
    }

    fun retrieveBytes(request: RetrieveBytesRequest): Task<RetrieveBytesResponse> {
        val found = request.keys.mapNotNull { key ->
            prefs.getString(key, null)?.let { key to BlockstoreData(Base64.decode(it, Base64.NO_WRAP)) }
        }
        return Tasks.forResult(RetrieveBytesResponse(found.toMap()))
    }

    fun deleteBytes(request: DeleteBytesRequest): Task<Boolean> {
        val present = request.keys.any { prefs.contains(it) }
        prefs.edit().apply { request.keys.forEach { remove(it) } }.commit()
        return Tasks.forResult(present)
    }

    /**
     * Always false in this stub, whatever the device; the real client reports whether the device
     * supports end-to-end encryption.
     */
    fun isEndToEndEncryptionAvailable(): Task<Boolean> = Tasks.forResult(false)
}

class BlockstoreData(val bytes: ByteArray)

class RetrieveBytesResponse(val blockstoreDataMap: Map<String, BlockstoreData>)

class StoreBytesData private constructor(val key: String, val bytes: ByteArray) {
    class Builder {
        private var key = ""
        private var bytes = ByteArray(0)
        fun setKey(key: String) = apply { this.key = key }
        fun setBytes(bytes: ByteArray) = apply { this.bytes = bytes }
        /** The device copy is the only copy here. */
        fun setShouldBackupToCloud(shouldBackupToCloud: Boolean) = this
        fun build() = StoreBytesData(key, bytes)
    }
}

class RetrieveBytesRequest private constructor(val keys: List<String>) {
    class Builder {
        private var keys = emptyList<String>()
        fun setKeys(keys: List<String>) = apply { this.keys = keys }
        fun build() = RetrieveBytesRequest(keys)
    }
}

class DeleteBytesRequest private constructor(val keys: List<String>) {
    class Builder {
        private var keys = emptyList<String>()
        fun setKeys(keys: List<String>) = apply { this.keys = keys }
        fun build() = DeleteBytesRequest(keys)
    }
}
