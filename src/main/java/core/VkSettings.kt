/*
 * Holds the flag MainApplication sets once VK ID is initialized.
 */
package core

object VkSettings {
    @Volatile
    var isInitialized: Boolean = false
}
