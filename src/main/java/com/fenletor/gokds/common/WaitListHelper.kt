package com.fenletor.gokds.common

import android.content.Context
import android.provider.Settings
import org.json.JSONObject
import java.io.File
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

        /**
         * Reads this device's bot from bot-mapping.json, keyed by ANDROID_ID as topics.json is:
         * {"<ANDROID_ID>":{"bot":"RA"}}. Without an entry no ticket matches.
         */
        @JvmStatic
        fun setWaitPath(context: Context){
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            bot = try {
                JSONObject(File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.WAIT_MAPPING_FILE_NAME).readText())
                        .getJSONObject(androidId).getString("bot")
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }
    }

}
