/*
 * Turns reader events from IDROptListen into UTSJSONObject messages and hands each one to a single
 * callback. Every message has an "opt" key naming the event, so one handler can tell card reads,
 * read errors and USB attach or detach apart. For a card read, when both saveImgDir and a photo
 * are present, the photo is first written to a randomly named .jpg file in that directory, and
 * "photo" holds that path; otherwise it is null. The card info types and UsbDevice are flattened
 * by the open converter methods, which return null for null input.
 */
package uts.sdk.modules.wrsUtsIdr

import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import com.wrs.module.uts.idr.IDROptListen
import com.zkteco.android.biometric.module.idcard.exception.IDCardReaderException
import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo
import com.zkteco.android.biometric.module.idcard.meta.IDPRPCardInfo
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.utsArrayOf
import java.util.UUID

open class UTSIDROptListen : IDROptListen {
    /**
     * Directory for saved photos, with the file name added after a "/"; null turns photo saving
     * off.
     */
    open var saveImgDir:String? = null
    /**
     * Receives every event message; while null, messages are still built and then dropped.
     */
    open var callback:((cb:UTSJSONObject)->Unit)? = null

    // 读取到IDCardInfo类证件时回调
    override fun onReadIDCard(cardType: Int, idCardInfo: IDCardInfo?, photo: Bitmap?) {
        var img_path:String? = null
        if(saveImgDir != null && photo != null){
            // A random UUID name keeps repeated reads from overwriting earlier photos.
            val imgName = UUID.randomUUID().toString() + ".jpg"
            img_path = "${saveImgDir!!}/${imgName}"
            // saveBitmap catches its own errors, so this path is reported even if writing the file
            // failed.
            WRSImageUtils.saveBitmap(photo, img_path)
        }

        val result = UTSJSONObject()
        result.set("photo", img_path)
        result.set("cardType", cardType)
        result.set("cardInfo", IDCardInfoToJSON(idCardInfo))
        result.set("opt", "onReadIDCard")
        callback?.invoke(result)
    }

    // 读取到IDPRPCardInfo类证件时回调
    override fun onReadIDPRPCard(cardType: Int, idCardInfo: IDPRPCardInfo?, photo: Bitmap?) {
        var img_path:String? = null
        if(saveImgDir != null && photo != null){
            val imgName = UUID.randomUUID().toString() + ".jpg"
            img_path = "${saveImgDir!!}/${imgName}"
            WRSImageUtils.saveBitmap(photo, img_path)
        }

        val result = UTSJSONObject()
        result.set("photo", img_path)
        result.set("cardType", cardType)
        result.set("cardInfo", IDPRPCardInfoToJSON(idCardInfo))
        result.set("opt", "onReadIDPRPCard")
        callback?.invoke(result)
    }

    // 读取错误时回调
    override fun onReadError(e: IDCardReaderException?) {
        val result = UTSJSONObject()
        // A null exception gives a message with only "opt" and no "msg" key.
        if(e != null){
            result.set("msg", e.message)
        }
        result.set("opt", "onReadError")
        callback?.invoke(result)
    }

    // 当USB设备连接时
    override fun onUSBArrived(device: UsbDevice?) {
        val result = UTSJSONObject()
        result.set("device", usbDeviceToJSON(device))
        result.set("opt", "onUSBArrived")
        callback?.invoke(result)
    }

    // 当USB设备删除时
    override fun onUSBRemoved(device: UsbDevice?) {
        val result = UTSJSONObject()
        result.set("device", usbDeviceToJSON(device))
        result.set("opt", "onUSBRemoved")
        callback?.invoke(result)
    }

    /**
     * Copies the card fields to keys of the same names; returns null when no card info was
     * delivered.
     */
    open fun IDCardInfoToJSON(model:IDCardInfo?):UTSJSONObject? {
        if(model != null){
            val result = UTSJSONObject()
            result.set("name", model.name)
            result.set("sex", model.sex)
            result.set("nation", model.nation)
            result.set("birth", model.birth)
            result.set("id", model.id)
            result.set("depart", model.depart)
            result.set("address", model.address)
            result.set("passNum", model.passNum)
            result.set("visaTimes", model.visaTimes)
            result.set("licType", model.licType)
            return result
        }
        return null
    }

    open fun IDPRPCardInfoToJSON(model:IDPRPCardInfo?):UTSJSONObject? {
        if(model != null){
            val result = UTSJSONObject()
            result.set("cnName", model.cnName)
            result.set("enName", model.enName)
            result.set("sex", model.sex)
            result.set("country", model.country)
            result.set("countryCode", model.countryCode)
            result.set("birth", model.birth)
            result.set("id", model.id)
            result.set("validityTime", model.validityTime)
            return result
        }
        return null
    }

    open fun usbDeviceToJSON(device:UsbDevice?):UTSJSONObject? {
        if(device != null){
            val interfaces = UTSArray<UTSJSONObject>()
            val interfaceCount = device.interfaceCount

            // One entry per interface, in index order from 0 to interfaceCount - 1; a count of 0
            // leaves the list empty.
            for(i in 0 until interfaceCount){
                val model = device.getInterface(i)
                // Each interface becomes an anonymous UTSJSONObject subclass whose fields are
                // declared as properties rather than added with set().
                interfaces.push(object : UTSJSONObject() {
                    var id = model.id
                    var name = model.name
                    var interfaceClass = model.interfaceClass
                    var interfaceProtocol = model.interfaceProtocol
                })
            }

            // Builds the object from [key, value] pairs, with the interface list nested under
            // "interfaces" beside its count.
            return UTSJSONObject(Map<String, Any?>(utsArrayOf(
                utsArrayOf<Any?>("interfaceCount", interfaceCount),
                utsArrayOf<Any?>("deviceProtocol", device.deviceProtocol),
                utsArrayOf<Any?>("deviceId", device.deviceId),
                utsArrayOf<Any?>("vendorId", device.vendorId),
                utsArrayOf<Any?>("productId", device.productId),
                utsArrayOf<Any?>("deviceName", device.deviceName),
                utsArrayOf<Any?>("interfaces", interfaces)
            )))
        }
        
        return null
    }
}
