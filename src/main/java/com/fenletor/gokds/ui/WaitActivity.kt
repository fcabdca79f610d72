/*
 * Runs the waiting screen: a vertical RecyclerView filled by WaitListAdapter, a drawer of actions,
 * a mode label and two tinted nav buttons. Each resume binds MQTTUIMessenger and restarts
 * MQTTService, and each pause unbinds, stops the service and releases the AboutInfo receiver, so
 * the service runs only while this screen is in front. The public methods updatePanel, mqttIconOn
 * and mqttIconOff let outside code refresh the list and the connection indicator.
 */
package com.fenletor.gokds.ui

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.fenletor.gokds.adapter.WaitListAdapter
import com.fenletor.gokds.common.ConfigManager
import com.fenletor.gokds.common.KDSHelper
import com.fenletor.gokds.common.Utils
import com.fenletor.gokds.mqtt.MQTTService
import com.fenletor.gokds.mqtt.MQTTUIMessenger
import com.fenletor.gokds.R

class WaitActivity : FragmentActivity() {

    val defPref by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }
    val settingsMode : Int by lazy {
        // Reads the mode once per instance, so a changed preference only shows after the activity
        // is recreated; a non-numeric stored value makes toInt throw.
        defPref.getString(getString(R.string.settings_mode), "1").toInt()
    }
    val serviceIntent: Intent by lazy {
        Intent(applicationContext, MQTTService::class.java)
    }
    val recyclerView: RecyclerView by lazy {
        findViewById(R.id.wait_recyclerview) as RecyclerView
    }
    val waitListAdapter: WaitListAdapter by lazy {
        WaitListAdapter(this)
    }
    var mAboutInfo: AboutInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        Utils.setCombinedBarVisibility(false)
        setContentView(R.layout.activity_wait)

        // Puts the shared helper back in normal list mode each time this screen is created.
        KDSHelper.instance.updateListMode = KDSHelper.UPDATELIST_MODE_NORMAL

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = waitListAdapter

        val drawerList = findViewById(R.id.drawer_list) as ListView
        val drawerString = resources.getStringArray(R.array.drawer_array_wait)
        drawerList.adapter = ArrayAdapter(this, R.layout.drawer_list_item, drawerString)
        drawerList.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Positions follow the order of drawer_array_wait.
                when (position) {
                    0 -> {
                        /* Refresh Config & Restart */
                        ConfigManager.removeFiles()
                        // The config files are removed first, and SplashScreen then starts with
                        // CLEAR_TOP after this activity finishes.
                        val mIntent = Intent(this@WaitActivity, SplashScreen::class.java)
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        finish()
                        startActivity(mIntent)
                    }
                    1 -> MQTTUIMessenger.publishUpdateTickets()
                    2 -> MQTTUIMessenger.publishUnlockCart()
                }
            }
        })

        val modeView = findViewById(R.id.mode_textview) as  TextView
        // The mode is 1-based, so mode 1 picks element 0 of mode_array; a mode outside the array's
        // size throws.
        modeView.text=resources.getStringArray(R.array.mode_array)[settingsMode - 1]
        initButtons()

        findViewById<View>(R.id.nav_button_go).setOnClickListener {
            waitListAdapter.sendItem()
        }
        // A long press, not a tap, opens settings and closes this screen; returning false reports
        // the long click as not consumed.
        findViewById<View>(R.id.nav_button_settings).setOnLongClickListener {
            val mIntent = Intent(this@WaitActivity, PreferenceActivity::class.java)
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(mIntent)
            finish()
            false
        }
    }

    override fun onResume() {

        super.onResume()
        // A new AboutInfo is made on each resume because onPause unregisters it and clears the
        // field.
        mAboutInfo = AboutInfo(this)

        ConfigManager.checkApplicationUpdate(this)
        MQTTUIMessenger.getInstance(this).doBindService()
        // Stopping before starting restarts the service on every resume, even if it was still
        // running.
        stopService(serviceIntent)
        startService(serviceIntent)

    }

    override fun onPause() {
        super.onPause()
        MQTTUIMessenger.getInstance(this).doUnbindService()
        stopService(serviceIntent)
        if(mAboutInfo != null) {
            mAboutInfo!!.unregisterReceiver()
            mAboutInfo = null
        }
    }

    fun initButtons() {
        val buttonGroup = arrayOf<View>(findViewById(R.id.nav_button_go), findViewById(R.id.nav_button_settings))
        for (button in buttonGroup) {
            // Calling mutate keeps the tint from spreading to other views that share this
            // drawable's constant state. The casts throw if the background is not a state list of
            // GradientDrawable children.
            val buttonSelector = button.background.mutate() as StateListDrawable
            val buttonContainer = buttonSelector.constantState as DrawableContainer.DrawableContainerState
            val children = buttonContainer.children

            var colorId = R.color.colour_default
            when (button.id) {
                R.id.nav_button_go ->
                    colorId = R.color.colour_go
                R.id.nav_button_settings -> colorId = R.color.colour_settings
            }
            // The children array can have empty trailing slots, so null entries are skipped.
            for (child in children) {
                if (child != null) {
                    val mDrawable = child as GradientDrawable
                    mDrawable.setColor(resources.getColor(colorId))
                }
            }
        }
    }

    fun updatePanel() {
        // Reloads the list from the adapter's own source.
        waitListAdapter.updateList()
    }

    fun mqttIconOn() {
        val mqttIcon = findViewById(R.id.mqtt_status) as TextView
        // Yellow marks the MQTT link as up and black as down.
        mqttIcon.setBackgroundColor(Color.YELLOW)
    }

    fun mqttIconOff() {
        val mqttIcon = findViewById(R.id.mqtt_status) as TextView
        mqttIcon.setBackgroundColor(Color.BLACK)
    }

}
