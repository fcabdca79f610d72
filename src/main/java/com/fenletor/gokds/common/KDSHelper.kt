package com.fenletor.gokds.common

class KDSHelper {

    /**
     * Process-wide list mode, starting as normal until MainActivity sets it from settings.
     */
    object instance {
        @JvmField
        var updateListMode = KDSHelper.UPDATELIST_MODE_NORMAL
    }
    companion object {
        @JvmField
        val UPDATELIST_MODE_NORMAL = 0
        @JvmField
        val UPDATELIST_MODE_NORMAL_HISTORY = 1

        @JvmField
        var UPDATELIST_MODE_CALLNO = 2
        @JvmField
        var UPDATELIST_MODE_EXTENDED_CALLNO = 3
    }
}
