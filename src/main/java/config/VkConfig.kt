/*
 * Tells the VK sign-in module whether VK ID was set up when the app started.
 */
package config

import core.VkSettings

class VkConfig private constructor() {

    /** True once VKID.init has succeeded at start; MainApplication then sets VkSettings' flag. */
    val isConfigured: Boolean
        get() = VkSettings.isInitialized

    companion object {
        val instance = VkConfig()
    }
}
