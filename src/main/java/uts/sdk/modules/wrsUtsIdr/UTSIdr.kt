/*
 * Holds one IDROpt reader and one UTSIDROptListen and wires them together. init should run before
 * reading so the listener is registered. The callback and photo directory are stored on the
 * listener and read each time an event fires, so they can be changed at any time. Without an app
 * context, init skips idrOpt.init but still sets the listener, and hasUsbIDRDevice returns false.
 */
package uts.sdk.modules.wrsUtsIdr

import com.wrs.module.uts.idr.IDROpt
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject

open class UTSIdr {
    open var listen = UTSIDROptListen()
    open var idrOpt = IDROpt()

    open fun init(){
        if(UTSAndroid.getAppContext() != null){
            idrOpt.init(UTSAndroid.getAppContext()!!)
        }
        idrOpt.setIDROptListen(listen)
    }

    open fun setCallback(callback:((cb:UTSJSONObject)->Unit)?){
        listen.callback = callback
    }

    open fun setSaveImgDir(dir:String?){
        listen.saveImgDir = dir
    }

    open fun startReadCard(repeatRead: Boolean):Unit{
        idrOpt.startReadCard(repeatRead)
    }

    open fun stopReadCard():Unit{
        idrOpt.stopReadCard()
    }

    open fun hasUsbIDRDevice():Boolean{
        if(UTSAndroid.getAppContext() != null){
            return idrOpt.enumSensor(UTSAndroid.getAppContext()!!)
        }
        return false
    }

    open fun unRegisterUSBPermissionReceiver():Unit{
        idrOpt.unRegisterUSBPermissionReceiver()
    }
}
