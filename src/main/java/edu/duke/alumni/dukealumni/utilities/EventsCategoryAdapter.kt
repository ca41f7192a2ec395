/*
 * Turns a flat list of Event objects into list rows: an event whose isHeader is true becomes a
 * date header row, and any other event becomes a detail row. getView asks getItemViewType for the
 * row kind and hands off to getHeaderView or getEventView. Those inflate the layout ids given to
 * the constructor and fill small holder objects with the row's TextViews. The inflater and
 * typefaces are built once in init, and header rows show the date rewritten by formatDate.
 */
package edu.duke.alumni.dukealumni.utilities

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import edu.duke.alumni.dukealumni.R

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * {@link EventsCategoryAdapter} exposes a list of events, with date section headers,
 * from a list of {@link Event} objects.
 */
class EventsCategoryAdapter(context: Context?, private val eventsCategoryLayout: Int, private val eventsLayout: Int, private val categoryEvents: List<Event>?) : BaseAdapter() {
    /**
     * Row kinds returned by getItemViewType; getView compares its result against these to pick the
     * header or detail builder.
     */
    private var TYPE_SECTION_HEADER = 0
    private val TYPE_EVENT_DETAILS = 1
    /**
     * Set only when the constructor gets a non-null context. Without it, the inflater and
     * typefaces stay null, so rows reuse the view passed in and get the default typeface.
     */
    private var context: Context? = null
    private var inflater: LayoutInflater? = null
    private var roboto: Typeface? = null
    private var openSans: Typeface? = null
    private var openSansBold: Typeface? = null

    init {
        if (context != null) {
            this.context = context
            if (this.context != null) {
                inflater = LayoutInflater.from(context)
                // Fonts are read from the app's assets once here, so every row reuses the same
                // Typeface objects.
                roboto = Typeface.createFromAsset(context.assets, "fonts/RobotoSlab-Regular.ttf")
                openSans = Typeface.createFromAsset(context.assets, "fonts/OpenSans-Regular.ttf")
                openSansBold = Typeface.createFromAsset(context.assets, "fonts/OpenSans-Bold.ttf")
            }
        }
    }

    override fun getCount(): Int {
        // A null list counts as empty, giving zero rows.
        return if (categoryEvents != null) categoryEvents.size else 0
    }

    override fun getItem(position: Int): Event? {
        // Returns null for a null or empty list; a position outside a non-empty list still throws.
        return if (categoryEvents != null && !categoryEvents.isEmpty()) categoryEvents[position] else null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // A null list, a null event or an isHeader that is not exactly true all give the detail
        // type.
        return if (categoryEvents?.get(position)?.isHeader == true) TYPE_SECTION_HEADER else TYPE_EVENT_DETAILS
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView: View? = convertView
        if (convertView == null) {
            // The placeholder only guarantees a non-null view for the helpers below, which may
            // replace it with their own layout.
            convertView = LayoutInflater.from(parent.context).inflate(R.layout.fragment_events, parent, false)
        }
        // Any other type falls through and returns the view unchanged.
        if (getItemViewType(position) == TYPE_SECTION_HEADER) {
            return getHeaderView(position, convertView!!, parent)
        } else if (getItemViewType(position) == TYPE_EVENT_DETAILS) {
            return getEventView(position, convertView!!, parent)
        }
        return convertView!!
    }

    private fun getHeaderView(position: Int, convertView: View, parent: ViewGroup): View {
        var convertView = convertView
        val holder: EventDayView
        // When reached from getView for a header row this test holds. The header layout is then
        // inflated if an inflater exists, and a new EventDayView is attached as the view's tag.
        if (getItemViewType(position) != TYPE_EVENT_DETAILS) {
            inflater?.let {
                convertView = it.inflate(eventsCategoryLayout, parent, false)
            }
            holder = EventDayView()
            convertView.setTag(holder)
        } else {
            holder = convertView.getTag() as EventDayView
        }
        // The TextView is looked up on every call, so a layout without events_date leaves the row
        // blank instead of failing.
        holder.eventsDate = convertView.findViewById<TextView>(R.id.events_date)
        if (holder.eventsDate != null) {
            holder.eventsDate?.setTypeface(openSans)
            val currentEvent = getItem(position)
            // A null event or a date the parser rejects gives null text.
            holder.eventsDate?.setText(formatDate(currentEvent?.eventsCategoryDate))
        }
        return convertView
    }

    private fun getEventView(position: Int, convertView: View, parent: ViewGroup): View {
        var convertView = convertView
        val holder: EventItemView
        // When reached from getView for a detail row this test holds. The event layout is then
        // inflated if an inflater exists, and a new EventItemView becomes the tag.
        if (getItemViewType(position) != TYPE_SECTION_HEADER) {
            inflater?.let {
                convertView = it.inflate(eventsLayout, parent, false)
            }
            holder = EventItemView()
            convertView.setTag(holder)
        } else {
            holder = convertView.getTag() as EventItemView
        }
        holder.eventTime = convertView.findViewById<TextView>(R.id.event_time)
        holder.eventGroup = convertView.findViewById<TextView>(R.id.event_group)
        holder.eventTitle = convertView.findViewById<TextView>(R.id.event_title)
        holder.eventAddress = convertView.findViewById<TextView>(R.id.event_address_region)
        // Each view is null-checked separately, so a layout lacking one of these ids still fills
        // the rest.
        if (holder.eventTime != null) {
            holder.eventTime?.setTypeface(openSans)
        }
        if (holder.eventGroup != null) {
            holder.eventGroup?.setTypeface(openSans)
        }
        if (holder.eventTitle != null) {
            holder.eventTitle?.setTypeface(openSansBold)
        }
        if (holder.eventAddress != null) {
            holder.eventAddress?.setTypeface(openSans)
        }
        // Text is set only when the position has an event; otherwise the row keeps its layout's
        // text.
        val currentEvent = getItem(position)
        if (currentEvent != null) {
            if (holder.eventTime != null) {
                holder.eventTime?.setText(currentEvent.eventTime)
            }
            if (holder.eventGroup != null) {
                holder.eventGroup?.setText(currentEvent.eventGroup)
            }
            if (holder.eventTitle != null) {
                holder.eventTitle?.setText(currentEvent.eventTitle)
            }
            if (holder.eventAddress != null) {
                holder.eventAddress?.setText(currentEvent.eventAddress)
            }
        }
        return convertView
    }

    /**
     * Parses a yyyy-MM-dd string and renders it as full weekday, full month name, two-digit day
     * and four-digit year in US English. Null input and text the parser rejects both give null,
     * because the ParseException is caught and dropped.
     */
    fun formatDate(rawDate: String?): String? {
        var formattedDate: String? = null
        // Both formatters are built on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between calls.
        val parser = SimpleDateFormat("yyyy-MM-dd")
        val formatter = SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US)
        var date: Date? = null
        try {
            if (rawDate != null) {
                date = parser.parse(rawDate)
            }
            if (date != null) {
                formattedDate = formatter.format(date)
            }
        } catch (e: ParseException) {
        }
        return formattedDate
    }

    /**
     * Holds the four TextViews of an event detail row and is stored as that row view's tag.
     */
    internal inner class EventItemView {
        var eventTime: TextView? = null
        var eventGroup: TextView? = null
        var eventTitle: TextView? = null
        var eventAddress: TextView? = null
    }

    /**
     * Holds the single date TextView of a header row.
     */
    internal inner class EventDayView {
        var eventsDate: TextView? = null
    }
}
