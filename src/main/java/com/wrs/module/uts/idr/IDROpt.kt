/*
 * Connects one USB ID card reader, chosen by VENDOR_ID and PRODUCT_ID, to an IDROptListen. init
 * builds the IDCardReader and registers a receiver that forwards attach and detach broadcasts.
 * startReadCard runs a thread that polls the reader and turns each card into a read event. The
 * worker field is the only link between the caller and the polling thread, and the loop runs only
 * while worker still names that thread. Call init before startReadCard, and pair init with
 * unRegisterUSBPermissionReceiver.
 */
package com.wrs.module.uts.idr

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.zkteco.android.biometric.module.idcard.IDCardReader
import com.zkteco.android.biometric.module.idcard.exception.IDCardReaderException
import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo
import com.zkteco.android.biometric.module.idcard.meta.IDPRPCardInfo

/** Drives the USB ID card reader and hands each of its events to the IDROptListen. */
class IDROpt {
    private var context: Context? = null
    private var reader: IDCardReader? = null
    private var listen: IDROptListen? = null
    /**
     * Volatile because the polling thread reads it at each loop turn while other threads set or
     * clear it.
     */
    @Volatile private var worker: Thread? = null

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            when (intent.action) {
                // Runs on the main thread; device is null when the broadcast carries no
                // EXTRA_DEVICE.
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> listen?.onUSBArrived(device)
                UsbManager.ACTION_USB_DEVICE_DETACHED -> listen?.onUSBRemoved(device)
            }
        }
    }

    fun init(context: Context) {
        this.context = context
        reader = IDCardReader(context, VENDOR_ID, PRODUCT_ID)
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        context.registerReceiver(usbReceiver, filter)
    }

    fun setIDROptListen(listen: IDROptListen) {
        this.listen = listen
    }

    /** True while a reader is attached; asks for USB permission when it has none. */
    fun enumSensor(context: Context): Boolean {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = usb.deviceList.values.find { it.vendorId == VENDOR_ID && it.productId == PRODUCT_ID }
            ?: return false
        // True is returned even while permission is only being requested, so true means attached,
        // not yet usable.
        if (!usb.hasPermission(device)) {
            val intent = Intent("com.wrs.module.uts.idr.USB_PERMISSION")
            usb.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        }
        return true
    }

    /** Polls the reader on a new thread: one card, or card after card until stopReadCard when repeatRead. */
    fun startReadCard(repeatRead: Boolean) {
        val reader = reader ?: return
        val thread = Thread {
            try {
                reader.open()
                // Exits once worker is cleared, or replaced by a later startReadCard.
                while (worker == Thread.currentThread()) {
                    val card = reader.readCard()
                    if (card == null) {
                        // An empty read sends no event; the loop waits 100 ms and polls again.
                        Thread.sleep(100)
                        continue
                    }
                    val photo = card.photo?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    // A card whose info is of neither type sends no event but still ends a single
                    // read below.
                    when (val info = card.info) {
                        is IDCardInfo -> listen?.onReadIDCard(card.type, info, photo)
                        is IDPRPCardInfo -> listen?.onReadIDPRPCard(card.type, info, photo)
                    }
                    if (!repeatRead) break
                }
            } catch (e: IDCardReaderException) {
                // Thrown by open or readCard; the thread ends after this one error event.
                listen?.onReadError(e)
            }
        }
        // Set before start so the new thread's first loop check finds itself in worker.
        worker = thread
        thread.start()
    }

    /** Ends the polling and waits for it, so that no card event follows. */
    fun stopReadCard() {
        val thread = worker ?: return
        worker = null
        // Not joined from its own thread, such as from a listener callback, since that join would
        // never return.
        if (thread != Thread.currentThread()) thread.join()
    }

    fun unRegisterUSBPermissionReceiver() {
        context?.unregisterReceiver(usbReceiver)
    }

    companion object {
        const val VENDOR_ID = 1024
        const val PRODUCT_ID = 50010
    }
}
