/*
 * Controls whether an activity is shown over the lock screen and turns the screen on. It keeps the
 * last requested state so the flags can be applied again to a new or recreated activity through
 * reapplyWindowFlags.
 */
package app.torbevia.core

import android.app.Activity
import android.os.Build
import android.view.WindowManager

object LockScreenWindowHelper {
    /**
     * Written by setShowOnLocked from any thread and read by reapplyWindowFlags, so every thread
     * must see the latest value.
     */
    @Volatile
    private var showOnLockedEnabled: Boolean = false

    private fun applyWindowFlags(activity: Activity, show: Boolean) {
        // From API 27 the Activity methods replace the deprecated window flags used on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(show)
            activity.setTurnScreenOn(show)
            return
        }
        @Suppress("DEPRECATION")
        val flags =
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        if (show) {
            activity.window.addFlags(flags)
        } else {
            activity.window.clearFlags(flags)
        }
    }

    fun reapplyWindowFlags(activity: Activity) {
        applyWindowFlags(activity, showOnLockedEnabled)
    }

    fun setShowOnLocked(activity: Activity?, show: Boolean) {
        // The state is stored before the null check, so a later reapplyWindowFlags call still uses
        // it when no activity was passed.
        showOnLockedEnabled = show
        val act = activity ?: return
        // Window changes are posted to the activity's UI thread.
        act.runOnUiThread { applyWindowFlags(act, show) }
    }
}
