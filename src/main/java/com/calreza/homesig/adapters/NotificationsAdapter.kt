/*
 * Shows a newest-first list of device commands in a RecyclerView, with each row drawn from the
 * icon and message that CmdToMsg maps it to, plus its update time. Commands arrive through
 * addCommand. It either puts a single convertible command on top or, for a "history" command,
 * replaces the whole list with the JSON array in its data. Only "media" rows react to taps, and
 * they hand their command back through onClick.
 */
package com.calreza.homesig.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.calreza.homesig.R
import com.calreza.homesig.util.CmdToMsg
import com.calreza.homesig.util.Command
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.text.DateFormat
import java.text.SimpleDateFormat

class NotificationsAdapter(private val context: Context,
                           private var onClick: (Command) -> Unit) :
        RecyclerView.Adapter<NotificationsAdapter.NotificationsViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var commands = ArrayList<Command>()

    /**
     * Public so the owner can change the row timestamp pattern; it is read in onBindViewHolder, so
     * only rows bound after the change use it.
     */
    var dateFormat: DateFormat = SimpleDateFormat("kk:mm:ss dd-MM-yy")
    /**
     * Reflection type for List<Command>, needed because Gson cannot recover the element type of a
     * generic list from a plain class literal.
     */
    private val jsonType: Type = object : TypeToken<List<Command>>(){}.type
    /**
     * Parses date fields in history JSON with the same pattern the rows display, so timestamps in
     * a history payload are expected in that form.
     */
    private val gson = GsonBuilder().setDateFormat("kk:mm:ss dd-MM-yy").create()

    inner class NotificationsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout: ConstraintLayout = itemView.findViewById(R.id.notification_layout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationsViewHolder {
        val itemView = inflater.inflate(R.layout.notification_item, parent, false)
        return NotificationsViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return commands.size
    }

    override fun onBindViewHolder(holder: NotificationsViewHolder, position: Int) {
        val current = commands[position]

        holder.layout.findViewById<TextView>(R.id.date).text = dateFormat.format(current.updatedAt)

        val type = CmdToMsg.convert(current)
        holder.layout.findViewById<ImageView>(R.id.icon).setImageResource(type.iconId)
        holder.layout.findViewById<TextView>(R.id.text).text = context.getString(type.msgId)

        // Only media commands open something on tap, and the click hint is shown just for them.
        if (current.cmd == "media") {
            holder.layout.findViewById<TextView>(R.id.click_text).visibility = View.VISIBLE
            holder.layout.setOnClickListener { onClick(current) }
        } else {
            holder.layout.findViewById<TextView>(R.id.click_text).visibility = View.GONE
            // Recycled holders may still carry the listener of a previous media item
            holder.layout.setOnClickListener(null)
        }
    }

    /**
     * Commands that CmdToMsg can convert go to index 0, so the newest is on top. A "history"
     * command with non-empty data rebuilds the list. Anything else is dropped without a redraw.
     */
    fun addCommand(command: Command) {
        if (CmdToMsg.canConvert(command)) {
            commands.add(0, command)
            notifyDataSetChanged()
        } else if (command.cmd == "history") {
            if (command.data.isNotEmpty())
                addCommands(command)
        }
    }

    private fun addCommands(command: Command) {
        // Replaces rather than merges, so earlier commands are discarded. Reversing puts the
        // array's last element at position 0, matching the newest-first order that addCommand
        // keeps.
        commands = gson.fromJson(command.data, jsonType)
        commands.reverse()
        notifyDataSetChanged()
    }

    fun clearCommands() {
        commands.clear()
        notifyDataSetChanged()
    }
}
