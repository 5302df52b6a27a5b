package com.stripe.stripeterminal.model.external

import android.bluetooth.BluetoothDevice
import android.hardware.usb.UsbDevice

/**
 * A reader found by a scan, reached through its Bluetooth or USB device.
 */
data class Reader(
    val bluetoothDevice: BluetoothDevice?,
    val usbDevice: UsbDevice?,
    val deviceType: DeviceType,
    val locationId: String?
)
