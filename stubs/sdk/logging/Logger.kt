/*
 * Stand-in for the logger of an obfuscated WorkManager build, which no registry serves: only the
 * tag helper, which puts the logger's prefix before a tag.
 */
package logging

object Logger {
    private const val PREFIX = "WM-"

    fun tagWithPrefix(tag: String): String = PREFIX + tag
}
