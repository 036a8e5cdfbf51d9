/*
 * IDROpt calls the two read methods and onReadError from its polling thread and the USB methods
 * from its broadcast receiver, so an implementation may be called on two threads.
 */
package com.wrs.module.uts.idr

import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import com.zkteco.android.biometric.module.idcard.exception.IDCardReaderException
import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo
import com.zkteco.android.biometric.module.idcard.meta.IDPRPCardInfo

/** Receives every event of IDROpt. */
interface IDROptListen {
    fun onReadIDCard(cardType: Int, idCardInfo: IDCardInfo?, photo: Bitmap?)

    fun onReadIDPRPCard(cardType: Int, idCardInfo: IDPRPCardInfo?, photo: Bitmap?)

    fun onReadError(e: IDCardReaderException?)

    fun onUSBArrived(device: UsbDevice?)

    fun onUSBRemoved(device: UsbDevice?)
}
