/*
 * Tests the script-facing plugin end to end under Robolectric. plugUsbDevice makes the shadow
 * UsbManager list a reader with permission and sends the attach broadcast. Cards placed in
 * IDCardReader.cards are what the reader hands out, and every event comes back to Events as a JSON
 * object with an opt key. Each test wires a fresh plugin to its own Events. clearReader stops
 * polling and empties the card queue after every test, because that queue is a companion-object
 * field shared by all tests.
 */
package uts.sdk.modules.wrsUtsIdr

import android.content.Intent
import android.graphics.Bitmap
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.wrs.module.uts.idr.IDROpt
import com.zkteco.android.biometric.module.idcard.IDCardReader
import com.zkteco.android.biometric.module.idcard.IDCardReader.Card
import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo
import com.zkteco.android.biometric.module.idcard.meta.IDPRPCardInfo
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Plugs a USB device in as the host does: UsbManager lists it with permission, then the attach broadcast. */
fun plugUsbDevice(vendorId: Int = IDROpt.VENDOR_ID, productId: Int = IDROpt.PRODUCT_ID): UsbDevice {
    // One configuration with one interface named idr, which
    // initReportsTheReaderPluggedInAndPulledOut expects back as interfaceCount 1 and the interface
    // name.
    val configuration = UsbConfiguration(0, "c", 0, 0)
    configuration.setInterfaces(arrayOf(UsbInterface(0, 0, "idr", 255, 0, 0)))
    val device = UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "maker", "reader", "1.0",
        arrayOf(configuration), null, false, false, false, false, false)
        .build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "1"
        })
    // The true flag grants permission, so IDCardReader.open finds the device and succeeds.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
    broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device)
    return device
}

fun broadcast(action: String, device: UsbDevice) {
    RuntimeEnvironment.getApplication().sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))
    // Robolectric queues the broadcast on the main looper; idling it runs the receiver before this
    // returns, so its event is already in Events.
    ShadowLooper.idleMainLooper()
}

fun photoBytes(): ByteArray {
    val bytes = ByteArrayOutputStream()
    // A small valid PNG, so BitmapFactory can decode it into a photo.
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes)
    return bytes.toByteArray()
}

/** A page script's callback: keeps each event as JSON, and the thread that sent the last one. */
class Events : UTSCallback() {
    private val queue = LinkedBlockingQueue<JSONObject>()
    lateinit var thread: Thread

    override fun invoke(vararg args: Any?) {
        // Read events come from the polling thread, so this lets tests join that thread.
        thread = Thread.currentThread()
        queue.add(JSONObject(args[0].toString()))
    }

    /**
     * Waits up to five seconds because reads arrive from another thread; a timeout fails the test
     * instead of hanging it.
     */
    fun next(): JSONObject = queue.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no event")

    fun isEmpty() = queue.isEmpty()
}

@RunWith(RobolectricTestRunner::class)
class UTSIdrByJsTest {
    private val events = Events()
    private val idr = UTSIdrByJs().apply { setCallbackByJs(events) }

    private fun plugReaderIn() {
        idr.initByJs()
        plugUsbDevice()
        // Takes the onUSBArrived event so that the next call to next returns the read event.
        events.next()
    }

    private fun readOne(card: Card): JSONObject {
        IDCardReader.cards.add(card)
        idr.startReadCardByJs(false)
        return events.next()
    }

    @After
    fun clearReader() {
        // Stops before clearing so that no polling thread is still running when the next test
        // queues its cards.
        idr.stopReadCardByJs()
        IDCardReader.cards.clear()
    }

    @Test
    fun initReportsTheReaderPluggedInAndPulledOut() {
        idr.initByJs()
        val device = plugUsbDevice()
        val arrived = events.next()
        assertEquals("onUSBArrived", arrived.getString("opt"))
        val json = arrived.getJSONObject("device")
        // 1024 and 50010 are IDROpt's ids, taken from plugUsbDevice's defaults.
        assertEquals(listOf(1, 1024, 50010), listOf("interfaceCount", "vendorId", "productId").map(json::getInt))
        assertEquals("idr", json.getJSONArray("interfaces").getJSONObject(0).getString("name"))
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device)
        assertEquals("onUSBRemoved", events.next().getString("opt"))
    }

    @Test
    fun noUsbEventAfterUnregisterOrWithNullCallback() {
        idr.initByJs()
        idr.unRegisterUSBPermissionReceiverByJs()
        plugUsbDevice()
        val other = UTSIdrByJs()
        other.setCallbackByJs(null)
        other.initByJs()
        plugUsbDevice()
        // Neither plug reaches events: the first plugin's receiver is gone and the second plugin
        // has no callback.
        assertTrue(events.isEmpty())
    }

    @Test
    fun readsResidentCardAndSavesItsPhotoInTheFolder() {
        val dir = Files.createTempDirectory("idr").toFile()
        idr.setSaveImgDirByJs(dir.path)
        plugReaderIn()
        val read = readOne(Card(2, IDCardInfo("张三", id = "110101199001011234", visaTimes = 3), photoBytes()))
        // getString turns the numeric cardType 2 into "2", and visaTimes 3 likewise.
        assertEquals(listOf("onReadIDCard", "2"), listOf("opt", "cardType").map(read::getString))
        val info = read.getJSONObject("cardInfo")
        assertEquals(listOf("张三", "110101199001011234", "3"), listOf("name", "id", "visaTimes").map(info::getString))
        val photo = File(read.getString("photo"))
        assertEquals(dir, photo.parentFile)
        assertTrue(photo.name.endsWith(".jpg"))
        // 0xFF is the first byte of JPEG data, so the photo was saved as JPEG.
        assertEquals(0xFF.toByte(), photo.readBytes()[0])
    }

    @Test
    fun photoIsNullWithoutFolderOrWithoutPhoto() {
        plugReaderIn()
        // No folder is set, so there is no photo path even though the card has photo bytes.
        assertTrue(readOne(Card(0, IDCardInfo(), photoBytes())).isNull("photo"))
        idr.setSaveImgDirByJs(Files.createTempDirectory("idr").toString())
        // The folder is set but the card has no photo bytes, so photo is still null.
        assertTrue(readOne(Card(0, IDCardInfo(), null)).isNull("photo"))
    }

    @Test
    fun readsPermanentResidenceCard() {
        plugReaderIn()
        val read = readOne(Card(1, IDPRPCardInfo("李明", "LI MING", countryCode = "USA"), null))
        assertEquals("onReadIDPRPCard", read.getString("opt"))
        val info = read.getJSONObject("cardInfo")
        assertEquals(listOf("李明", "LI MING", "USA"), listOf("cnName", "enName", "countryCode").map(info::getString))
    }

    @Test
    fun readWithoutReaderGivesError() {
        idr.initByJs()
        // No device is plugged in, so the reader's open throws and the only event is onReadError.
        idr.startReadCardByJs(true)
        val error = events.next()
        assertEquals("onReadError", error.getString("opt"))
        assertTrue(error.getString("msg").isNotEmpty())
    }

    @Test
    fun repeatReadFalseReadsOneCardTrueReadsUntilStopped() {
        plugReaderIn()
        IDCardReader.cards.addAll(listOf(Card(0, IDCardInfo("A"), null), Card(0, IDCardInfo("B"), null)))
        val name = { event: JSONObject -> event.getJSONObject("cardInfo").getString("name") }
        // A single read takes A and leaves B queued.
        idr.startReadCardByJs(false)
        assertEquals("A", name(events.next()))
        events.thread.join(5000)
        // events.thread is the polling thread that sent A; it ends on its own after one card.
        assertFalse(events.thread.isAlive)
        idr.startReadCardByJs(true)
        assertEquals("B", name(events.next()))
        IDCardReader.cards.add(Card(0, IDCardInfo("C"), null))
        // C is added after the thread started, showing that it keeps polling.
        assertEquals("C", name(events.next()))
        idr.stopReadCardByJs()
        // This assertion relies on stopping having waited for the thread to end.
        assertFalse(events.thread.isAlive)
    }

    @Test
    fun hasUsbIDRDeviceOnlyForTheReadersIds() {
        assertFalse(idr.hasUsbIDRDeviceByJs())
        plugUsbDevice(productId = 1)
        // A device with the right vendor id but product id 1 stays listed and still does not
        // count.
        assertFalse(idr.hasUsbIDRDeviceByJs())
        plugUsbDevice()
        assertTrue(idr.hasUsbIDRDeviceByJs())
    }
}
