// Stand-in for the reader maker's SDK (served by no registry): the error of an ID card reader.
package com.zkteco.android.biometric.module.idcard.exception

class IDCardReaderException(message: String) : Exception(message)
