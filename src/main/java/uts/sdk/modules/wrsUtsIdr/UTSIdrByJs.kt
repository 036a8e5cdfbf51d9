/*
 * Exposes each UTSIdr operation under a ByJs name for script callers and forwards it unchanged;
 * only setCallbackByJs adapts a UTSCallback into the Kotlin function type.
 */
package uts.sdk.modules.wrsUtsIdr

import io.dcloud.uts.UTSCallback

// 供JS调用的接口
open class UTSIdrByJs : UTSIdr() {
    open fun initByJs(){
        init()
    }

    open fun setCallbackByJs(callback:UTSCallback?){
        // A null UTSCallback still installs a lambda, so events are built and then ignored.
        setCallback { cb -> callback?.invoke(cb) }
    }

    open fun setSaveImgDirByJs(dir:String?){
        setSaveImgDir(dir)
    }

    open fun startReadCardByJs(repeatRead: Boolean):Unit{
        startReadCard(repeatRead)
    }

    open fun stopReadCardByJs():Unit{
        stopReadCard()
    }

    open fun hasUsbIDRDeviceByJs():Boolean{
        return hasUsbIDRDevice()
    }

    open fun unRegisterUSBPermissionReceiverByJs():Unit{
        unRegisterUSBPermissionReceiver()
    }
}
