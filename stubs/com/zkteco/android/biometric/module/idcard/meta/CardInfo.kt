// Stand-in for the reader maker's SDK (served by no registry): what a reader reads off a card.
package com.zkteco.android.biometric.module.idcard.meta

/** A resident ID card (or a card laid out like one). */
class IDCardInfo(
    var name: String? = null, var sex: String? = null, var nation: String? = null, var birth: String? = null,
    var id: String? = null, var depart: String? = null, var address: String? = null,
    var passNum: String? = null, var visaTimes: Int = 0, var licType: String? = null,
)

/** A foreign permanent-residence card. */
class IDPRPCardInfo(
    var cnName: String? = null, var enName: String? = null, var sex: String? = null, var country: String? = null,
    var countryCode: String? = null, var birth: String? = null, var id: String? = null, var validityTime: String? = null,
)
