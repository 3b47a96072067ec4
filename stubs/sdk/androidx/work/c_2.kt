/*
 * Stand-in for the worker class of an obfuscated WorkManager build, which no registry serves: only
 * its nested result type, whose a() and b() make the two results the constraint futures are
 * completed with.
 */
package androidx.work

class c_2 {
    class a_2 private constructor(private val outcome: String) {
        override fun equals(other: Any?) = other is a_2 && other.outcome == outcome
        override fun hashCode() = outcome.hashCode()
        override fun toString() = outcome

        companion object {
            fun a(): a_2 = a_2("a")
            fun b(): a_2 = a_2("b")
        }
    }
}
