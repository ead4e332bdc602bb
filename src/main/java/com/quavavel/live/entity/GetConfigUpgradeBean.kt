package com.quavavel.live.entity

/** An upgrade offer: [upgradeType] 1 may be skipped, 2 is forced; [url] is the APK's, empty when there is none. */
class GetConfigUpgradeBean(val upgradeType: Int = 1, val tips: String = "", val url: String = "")
