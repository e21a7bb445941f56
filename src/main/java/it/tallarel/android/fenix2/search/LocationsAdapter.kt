/*
 * Feeds an ExpandableListView from a header list and a map keyed by those headers: a group
 * position indexes headers, and that header string looks up the group's children in items. Groups
 * show the header text and children the location's name, each in a stock one-line Android layout,
 * reusing the recycled view when one is passed in.
 */
package it.tallarel.android.fenix2.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

import twitter4j.Location

/**
 * Country names are the groups and the trend locations of each country are its children; a header
 * with no entry in items has no children.
 */
class LocationsAdapter(private val headers: List<String>,
                       private val items: Map<String, List<Location>>) : BaseExpandableListAdapter() {

    override fun getGroupCount(): Int = headers.size

    override fun getChildrenCount(groupPosition: Int): Int = items[headers[groupPosition]]?.size ?: 0

    override fun getGroup(groupPosition: Int): String = headers[groupPosition]

    /**
     * getValue throws for a header missing from items, but getChildrenCount reports zero for such
     * a header, so no child of it is ever requested.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Location = items.getValue(headers[groupPosition])[childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * Child ids come from the location's woeid, while group ids are simply the position.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = getChild(groupPosition, childPosition).woeid.toLong()

    override fun hasStableIds(): Boolean = false

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_expandable_list_item_1, parent, false)
        view.findViewById<TextView>(android.R.id.text1).text = getGroup(groupPosition)
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_1, parent, false)
        view.findViewById<TextView>(android.R.id.text1).text = getChild(groupPosition, childPosition).name
        return view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true
}
