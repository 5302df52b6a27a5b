/*
 * Reader kinds; every scanned Bluetooth reader is reported as CHIPPER_2X.
 */
package com.stripe.stripeterminal.model.external

enum class DeviceType {
    CHIPPER_2X
}
