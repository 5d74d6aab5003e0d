/*
 * Checks a device class against DEVICE_CLASSES and stores it in EnvironmentRuntime only when it is
 * listed; otherwise require throws IllegalArgumentException.
 */
package com.zalsalin.optiview.lens

object LensDeviceClass {
    fun report(deviceClass: String) {
        require(deviceClass in DEVICE_CLASSES) {
            "Lens: device class must be one of $DEVICE_CLASSES"
        }
        EnvironmentRuntime.setDeviceClass(deviceClass)
    }
}
