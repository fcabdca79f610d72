package com.fenletor.gokds.common

import android.content.Context
import com.fenletor.gokds.`object`.Ticket

class WaitListHelper {
    /**
     * Shared across the app; a null ticket leaves WaitListAdapter with no rows.
     */
    object instance{
        @JvmField
        var ticket: Ticket? = null
        @JvmField
        var bot:String=""

        @JvmStatic
        fun setWaitPath(context: Context){
            bot = "RA"
        }
    }

}
