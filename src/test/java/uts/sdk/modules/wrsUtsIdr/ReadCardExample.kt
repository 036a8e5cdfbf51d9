package uts.sdk.modules.wrsUtsIdr

import com.zkteco.android.biometric.module.idcard.IDCardReader
import com.zkteco.android.biometric.module.idcard.IDCardReader.Card
import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo
import com.zkteco.android.biometric.module.idcard.meta.IDPRPCardInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

/**
 * The start: plays the host under Robolectric (plugs a reader in, lays two cards on it) and calls the
 * plugin as a page's script would, printing each event. Run: mvn -B test -Dtest=ReadCardExample
 */
@RunWith(RobolectricTestRunner::class)
class ReadCardExample {
    @Test
    fun run() {
        val events = Events()
        val idr = UTSIdrByJs()
        idr.setCallbackByJs(events)
        idr.setSaveImgDirByJs(Files.createTempDirectory("idr").toString())
        idr.initByJs()
        plugUsbDevice()
        println(events.next().toString(2))
        println("hasUsbIDRDevice: " + idr.hasUsbIDRDeviceByJs())
        IDCardReader.cards.add(Card(0, IDCardInfo("张三", "男", "汉", "19900101", "110101199001011234",
            "某市公安局", "某市某路1号"), photoBytes()))
        IDCardReader.cards.add(Card(1, IDPRPCardInfo("李明", "LI MING", "男", "美国", "USA", "19850315",
            "USA110085031501", "20350314"), null))
        idr.startReadCardByJs(true)
        println(events.next().toString(2))
        println(events.next().toString(2))
        idr.stopReadCardByJs()
        idr.unRegisterUSBPermissionReceiverByJs()
    }
}
