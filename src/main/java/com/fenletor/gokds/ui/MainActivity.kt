/*
 * Runs the kitchen display's main screen. On create it turns the stored settings mode into the
 * process-wide list mode, labels the screen, wires the drawer, colours the headers and buttons,
 * and hands the three ticket columns and the group list to TicketListInstance. The argument-free
 * getInstance calls in the click and key handlers rely on that first call. Buttons and keypad keys
 * then drive paging, refreshing and history through TicketListInstance, GroupListInstance and
 * MQTTUIMessenger. Each resume binds to and restarts MQTTService and creates an AboutInfo, and
 * each pause unbinds, stops the service and releases the AboutInfo. Public methods restyle the
 * navigation buttons, the MQTT status label and the header on request.
 */
package com.fenletor.gokds.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.FragmentActivity
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.fenletor.gokds.R
import com.fenletor.gokds.common.ConfigManager
import com.fenletor.gokds.common.GroupListInstance
import com.fenletor.gokds.common.KDSHelper
import com.fenletor.gokds.common.TicketListInstance
import com.fenletor.gokds.common.Utils
import com.fenletor.gokds.mqtt.MQTTService
import com.fenletor.gokds.mqtt.MQTTUIMessenger

class MainActivity : FragmentActivity() {
    /**
     * Created fresh in every onResume and released in onPause after its receiver is unregistered,
     * so it is null while the activity is paused.
     */
    var mAboutInfo: AboutInfo? = null
    /**
     * Set while a published action waits for the service's answer; taps are ignored meanwhile.
     */
    var isLockAction = false
    val defPref by lazy { PreferenceManager.getDefaultSharedPreferences(this) }
    /**
     * One intent is reused, so the start and stop calls in onResume and onPause address the same
     * service.
     */
    val serviceIntent by lazy { Intent(applicationContext, MQTTService::class.java) }
    /**
     * The mode is stored as a string that defaults to "1", and a non-numeric value makes toInt
     * throw. Because the value is lazy and read once, a mode changed in settings only takes effect
     * in a new instance of this activity.
     */
    val settingsMode by lazy {
        defPref.getString(getString(R.string.settings_mode), "1").toInt()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Utils.setCombinedBarVisibility(false)

        setContentView(R.layout.activity_kds)

        // Modes 1 and 2 both map to the normal list, 3 to call numbers and 4 to extended call
        // numbers. Any other value leaves the process-wide mode as it was.
        when (settingsMode) {
            1 -> KDSHelper.instance.updateListMode =
                    KDSHelper.UPDATELIST_MODE_NORMAL
            2 -> KDSHelper.instance.updateListMode =
                    KDSHelper.UPDATELIST_MODE_NORMAL
            3 -> KDSHelper.instance.updateListMode =
                    KDSHelper.UPDATELIST_MODE_CALLNO
            4 -> KDSHelper.instance.updateListMode =
                    KDSHelper.UPDATELIST_MODE_EXTENDED_CALLNO
        }

        val mode = findViewById(R.id.mode_textview) as TextView
        // For example, mode 3 shows the third entry. A mode larger than the array makes the lookup
        // throw.
        var modeArray = resources.getStringArray(R.array.mode_array)
        // Settings modes are 1-based
        mode.text = modeArray[settingsMode - 1]
        val mDrawerList = findViewById(R.id.drawer_list) as ListView
        val mDrawerString = resources.getStringArray(R.array.drawer_array_callno)
        val mDrawerAdapter = ArrayAdapter(this,
                R.layout.drawer_list_item,
                mDrawerString)
        mDrawerList.adapter = mDrawerAdapter;

        mDrawerList.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Only the first entry acts: it deletes the files ConfigManager manages and
                // restarts at SplashScreen, finishing this screen. Other positions do nothing.
                when (position) {
                    0 -> {
                        ConfigManager.removeFiles()
                        val mIntent = Intent(this@MainActivity, SplashScreen::class.java)
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        finish()
                        startActivity(mIntent)
                    }
                }
            }
        }

        initColour()

        // The three ticket columns, then the group list.
        TicketListInstance.getInstance(this, listOf(R.id.list_ticket_1, R.id.list_ticket_2,
                R.id.list_ticket_3, R.id.list_group).map { findViewById<ListView>(it) })

        // These handlers call getInstance without arguments and rely on the instance set up just
        // above with this activity and its four lists.
        findViewById<View>(R.id.nav_button_refresh).setOnClickListener { MQTTUIMessenger.publishUpdateTickets() }
        findViewById<View>(R.id.nav_button_prev_page).setOnClickListener { TicketListInstance.getInstance().prevPage() }
        findViewById<View>(R.id.nav_button_next_page).setOnClickListener { TicketListInstance.getInstance().nextPage() }
        findViewById<View>(R.id.nav_button_prev_group).setOnClickListener { GroupListInstance.getInstance().prevPage() }
        findViewById<View>(R.id.nav_button_next_group).setOnClickListener { GroupListInstance.getInstance().nextPage() }
        // Switches between the live list and the list of done dishes, and asks for the new list;
        // a call-number screen stays as it is.
        findViewById<View>(R.id.nav_button_history).setOnClickListener {
            // Normal becomes history and history becomes normal. In either call-number mode the
            // handler returns before clearing or requesting anything.
            KDSHelper.instance.updateListMode = when (KDSHelper.instance.updateListMode) {
                KDSHelper.UPDATELIST_MODE_NORMAL -> KDSHelper.UPDATELIST_MODE_NORMAL_HISTORY
                KDSHelper.UPDATELIST_MODE_NORMAL_HISTORY -> KDSHelper.UPDATELIST_MODE_NORMAL
                else -> return@setOnClickListener
            }
            // The queue is cleared and the list redrawn before the request, so rows from the
            // previous mode are dropped before new tickets are asked for.
            TicketListInstance.getInstance().clearQueue()
            TicketListInstance.getInstance().refreshList()
            MQTTUIMessenger.publishUpdateTickets()
        }

        findViewById<View>(R.id.nav_button_settings).setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                val mIntent = Intent(this@MainActivity, PreferenceActivity::class.java)
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(mIntent)
                finish()

                // Returning false leaves the long click unconsumed. By this point the activity has
                // already been finished.
                return false
            }
        })
    }

    override fun onResume() {
        super.onResume()
        mAboutInfo = AboutInfo(this)
        ConfigManager.checkApplicationUpdate(this)

        MQTTUIMessenger.getInstance(this).doBindService()
        // Stopping before starting restarts the service on every resume, even if it is still
        // running.
        stopService(serviceIntent)
        startService(serviceIntent)
    }

    override fun onPause() {
        super.onPause()
        // Mirrors onResume: unbinds first, then stops the service that onResume started.
        MQTTUIMessenger.getInstance(this).doUnbindService()
        stopService(serviceIntent)

        if (mAboutInfo != null) {
            mAboutInfo!!.unregisterReceiver()
            mAboutInfo = null
        }
    }

    /**
     * Needs the views from setContentView. Header backgrounds must be GradientDrawables and button
     * backgrounds StateListDrawables of GradientDrawables, or the casts throw. Each button gets
     * its group's colour, and both page buttons share one colour, as do both group buttons.
     */
    fun initColour() {
        run {
            val headers = arrayOf<View>(
                    findViewById(R.id.header_kds),
                    findViewById(R.id.header_side)
            )

            for (i in headers.indices) {
                val header = headers[i]
                val color = R.color.colour_header

                val gradientDrawable = header.background as GradientDrawable
                gradientDrawable.setColor(resources.getColor(color))
            }
        }

        run {
            val buttons = arrayOf<View>(
                    findViewById(R.id.nav_button_refresh),
                    findViewById(R.id.nav_button_settings),
                    findViewById(R.id.nav_button_prev_page),
                    findViewById(R.id.nav_button_next_page),
                    findViewById(R.id.nav_button_prev_group),
                    findViewById(R.id.nav_button_next_group),
                    findViewById(R.id.nav_button_history)
            )

            for (i in buttons.indices) {
                val button = buttons[i]
                val color = when (button.id) {
                    R.id.nav_button_refresh -> R.color.colour_refresh
                    R.id.nav_button_settings -> R.color.colour_settings
                    R.id.nav_button_prev_page, R.id.nav_button_next_page ->
                        R.color.colour_page_kds
                    R.id.nav_button_prev_group, R.id.nav_button_next_group ->
                        R.color.colour_page_group
                    R.id.nav_button_history -> R.color.colour_history
                    else -> R.color.colour_default
                }

                // Recolour every state drawable of the button background
                val stateListDrawable = button.background.mutate() as StateListDrawable
                // mutate gives this button its own drawable state, so recolouring does not reach
                // other views sharing the same background. The children array can contain empty
                // slots, which the null check below skips.
                val drawableContainerState = stateListDrawable.constantState as DrawableContainer.DrawableContainerState
                val children = drawableContainerState.children

                for (i1 in children.indices) {
                    val child = children[i1]
                    if (child != null) {
                        (child as GradientDrawable).setColor(resources.getColor(color))
                    }
                }
            }
        }
    }

    /**
     * Yellow marks the status label, and mqttIconOff sets it back to black. Neither method changes
     * anything else.
     */
    fun mqttIconOn() {
        (findViewById(R.id.mqtt_status) as TextView)
                .setBackgroundColor(Color.YELLOW)
    }

    fun mqttIconOff() {
        (findViewById(R.id.mqtt_status) as TextView)
                .setBackgroundColor(Color.BLACK)
    }

    // Keypad navigation over the ticket columns; Enter dismisses the focused row.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here. Key-ups and unlisted keys fall through to the
        // default dispatch.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        val tickets = TicketListInstance.getInstance()
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> tickets.upButton()
            KeyEvent.KEYCODE_DPAD_DOWN -> tickets.downButton()
            KeyEvent.KEYCODE_DPAD_LEFT -> tickets.leftButton()
            KeyEvent.KEYCODE_DPAD_RIGHT -> tickets.rightButton()
            KeyEvent.KEYCODE_PAGE_UP -> tickets.prevTicket()
            KeyEvent.KEYCODE_PAGE_DOWN -> tickets.nextTicket()
            // Any of the three confirm keys triggers the same dismiss action.
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> tickets.enterButton()
            else -> return super.dispatchKeyEvent(event)
        }
        // Returning true consumes the handled key, so default focus movement does not also act on
        // it.
        return true
    }

    /**
     * Each page button is enabled only when that page exists, so on the first page the
     * previous-page button is disabled.
     */
    fun refreshNavigateButton() {
        findViewById<View>(R.id.nav_button_prev_page).isEnabled = TicketListInstance.getInstance().hasPrevPage()
        findViewById<View>(R.id.nav_button_next_page).isEnabled = TicketListInstance.getInstance().hasNextPage()
    }

    /**
     * Works like refreshNavigateButton for the group buttons, but is driven by GroupListInstance's
     * start and end flags.
     */
    fun refreshGroupNavigateButton() {
        findViewById<View>(R.id.nav_button_prev_group).isEnabled = !GroupListInstance.getInstance().isListStart
        findViewById<View>(R.id.nav_button_next_group).isEnabled = !GroupListInstance.getInstance().isListEnd
    }

    /**
     * Mutating first keeps the recolour from reaching other views that share this drawable.
     * Passing false restores the colour that initColour gave the header.
     */
    fun setHighlightModeUI(highlightMode: Boolean) {
        (findViewById<View>(R.id.header_kds).background.mutate() as GradientDrawable).setColor(resources.getColor(
                if (highlightMode) R.color.colour_highlight else R.color.colour_header))
    }
}
