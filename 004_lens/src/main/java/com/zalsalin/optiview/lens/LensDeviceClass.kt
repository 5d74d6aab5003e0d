/*
 * Checks a device class string against DEVICE_CLASSES and passes only accepted values to
 * EnvironmentRuntime.
 */
package com.zalsalin.optiview.lens

/** Device class reporting. */
public object LensDeviceClass {
    /**
     * Report the device class. Must be one of [DEVICE_CLASSES]; anything else throws
     * [IllegalArgumentException].
     *
     * @param deviceClass one of [DEVICE_CLASSES]
     */
    public fun report(deviceClass: String) {
      // The check runs first, so a rejected value throws before it reaches EnvironmentRuntime.
      require(deviceClass in DEVICE_CLASSES) { "Lens: device class must be one of $DEVICE_CLASSES" }
      EnvironmentRuntime.setDeviceClass(deviceClass)
    }
}
