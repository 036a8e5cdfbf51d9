// Stand-in for the reader maker's SDK and the USB ID card reader behind it (served by no registry): it
// opens only while UsbManager lists a device with its ids and permission, and hands out the cards laid
// on it, one a read.
package com.zkteco.android.biometric.module.idcard

import android.content.Context
import android.hardware.usb.UsbManager
import com.zkteco.android.biometric.module.idcard.exception.IDCardReaderException
import java.util.concurrent.ConcurrentLinkedQueue

class IDCardReader(private val context: Context, private val vendorId: Int, private val productId: Int) {
    /** A card: its type number, its info (an IDCardInfo or IDPRPCardInfo) and its photo as image bytes. */
    class Card(val type: Int, val info: Any, val photo: ByteArray?)

    fun open() {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = usb.deviceList.values.find { it.vendorId == vendorId && it.productId == productId }
        if (device == null || !usb.hasPermission(device)) {
            throw IDCardReaderException("no ID card reader $vendorId:$productId with permission")
        }
    }

    /** The next card on the reader, or null when there is none; fails once the reader is gone. */
    fun readCard(): Card? {
        open()
        return cards.poll()
    }

    companion object {
        val cards = ConcurrentLinkedQueue<Card>()
    }
}
