/*
 * The environment reported with every event: read once from this JVM's system properties, plus
 * the device class the host reports through LensDeviceClass.
 */
package com.zalsalin.optiview.lens

/** The report keys of [LensEnvironment], in field order. */
internal val ENVIRONMENT_KEYS: List<String> = listOf("p", "os", "osv", "bn", "bv", "dc")

/**
 * The device classes [LensDeviceClass.report] accepts: the device types of the ads targeting
 * rules.
 */
val DEVICE_CLASSES: Set<String> = setOf("console", "desktop", "mobile", "tablet", "tv")

internal object EnvironmentRuntime {
    /**
     * `p` is the plain platform name "jvm"; the runtime's name and version stand in for `bn`/`bv`.
     */
    private val jvm: LensEnvironment by lazy {
        LensEnvironment(
            p = "jvm",
            os = System.getProperty("os.name"),
            osv = System.getProperty("os.version"),
            bn = System.getProperty("java.vm.name"),
            bv = System.getProperty("java.vm.version"),
        )
    }

    @Volatile
    private var deviceClass: String? = null

    fun setDeviceClass(dc: String) {
        deviceClass = dc
    }

    fun current(): LensEnvironment = jvm.copy(dc = deviceClass)
}
