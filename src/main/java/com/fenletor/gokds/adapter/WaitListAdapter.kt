/*
 * Displays one wait-list ticket in a RecyclerView: row 0 is a header with the table and time, and
 * each later row is one dish with its quantity. The adapter keeps its own snapshot of
 * WaitListHelper's ticket, taken at construction and again in updateList, which also redraws every
 * row. Row heights are set so that a configured number of rows fills the list, and sendItem
 * publishes the snapshot's dishes over MQTT.
 */
package com.fenletor.gokds.adapter

import android.support.constraint.ConstraintLayout
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.fenletor.gokds.R
import com.fenletor.gokds.common.ConfigManager
import com.fenletor.gokds.common.WaitListHelper
import com.fenletor.gokds.mqtt.MQTTUIMessenger
import com.fenletor.gokds.`object`.Ticket
import kotlin.math.floor

class WaitListAdapter(val activity: FragmentActivity) : RecyclerView.Adapter<WaitListAdapter.BaseItemHolder>() {
    val configPref = activity.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE)

    /**
     * Null means an empty list. getItemCount then returns 0, so binding and its non-null
     * assertions run only while a ticket is held.
     */
    var ticket: Ticket? = WaitListHelper.instance.ticket

    /**
     * The header always shows the dine-in label, whatever the ticket holds.
     */
    override fun onBindViewHolder(holder: BaseItemHolder, position: Int) {
        when (holder.itemViewType) {
            TYPE_TICKET -> {
                (holder as TicketItemHolder).ticketType.text = activity.getString(R.string.ticket_dine_in)
                holder.ticketTable.text = ticket!!.table
                holder.ticketTime.text = ticket!!.time
            }
            else -> {
                // Position 0 is the ticket header, so dishes start at 1
                val item = ticket!!.dishes[position - 1]
                (holder as WaitItemHolder).dishName.text = item.name
                holder.dishQuantity.text = "${item.quantity}"
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> TYPE_TICKET
            else -> TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder {
        // Rows per page must be nonzero because it divides. For example, a 600 px list with 5 rows
        // per page gives (600 - 5) / 5 = 119 px per row, and the integer division drops any
        // remainder.
        val numPerPage = configPref
                .getInt(ConfigManager.PREF_NUM_PER_TICKET_LIST, ConfigManager.DEF_NUM_PER_TICKET_LIST)
        // Split the list height evenly among the rows shown per page
        val height = floor(((parent.height - numPerPage) / numPerPage).toDouble())
        return when (viewType) {
            TYPE_TICKET -> {
                val viewItem = LayoutInflater.from(activity).inflate(R.layout.adapter_ticket, parent, false)
                viewItem.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height.toInt())

                TicketItemHolder(viewItem)
            }
            else -> {
                val viewItem = LayoutInflater.from(activity).inflate(R.layout.adapter_wait, parent, false)
                viewItem.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, height.toInt())

                WaitItemHolder(viewItem)
            }
        }
    }

    /**
     * For example, a ticket with 3 dishes gives 4 rows: the header plus one row per dish.
     */
    override fun getItemCount(): Int {
        return if (ticket == null) {
            0
        } else {
            ticket!!.dishes.size + 1
        }
    }

    /**
     * Sends every dish in the current snapshot, not only the visible rows. With no ticket, nothing
     * is published.
     */
    fun sendItem() {
        if (ticket != null) {
            MQTTUIMessenger.publishPrintItem(ticket!!.dishes)
        }
    }

    /**
     * Call this after WaitListHelper's ticket changes. Apart from construction, this is the only
     * place the adapter reads it.
     */
    fun updateList() {
        ticket = WaitListHelper.instance.ticket
        notifyDataSetChanged()
    }

    open class BaseItemHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem)

    class WaitItemHolder(viewItem: View) : BaseItemHolder(viewItem) {
        val dishName: TextView = viewItem.findViewById(R.id.dish_name) as TextView
        val dishQuantity: TextView = viewItem.findViewById(R.id.dish_quantity) as TextView
    }

    class TicketItemHolder(viewItem: View) : BaseItemHolder(viewItem) {
        val ticketType: TextView = viewItem.findViewById(R.id.ticket_type) as TextView
        val ticketTable: TextView = viewItem.findViewById(R.id.ticket_table) as TextView
        val ticketTime: TextView = viewItem.findViewById(R.id.ticket_time) as TextView
    }

    private companion object {
        const val TYPE_ITEM = 0
        const val TYPE_TICKET = 1
    }
}
