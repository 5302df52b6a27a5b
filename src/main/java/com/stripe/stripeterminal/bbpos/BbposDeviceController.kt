package com.stripe.stripeterminal.bbpos

import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.stripeterminal.adapter.BbposBluetoothAdapter
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Starts the reader's device controller with the listener, and answers the reader through it.
 * The listener's references are assigned here, before the reader can deliver any callback.
 */
@Singleton
internal class BbposDeviceController @Inject constructor(
    listener: BbposDeviceControllerListener,
    adapter: BbposBluetoothAdapter
) {
    internal val deviceController = BBDeviceController(listener)

    init {
        listener.controller = this
        listener.adapter = adapter
    }

    fun selectApplication(index: Int) {
        deviceController.selectApplication(index)
    }

    fun sendOnlineProcessResult(tlv: String) {
        deviceController.sendOnlineProcessResult(tlv)
    }
}
