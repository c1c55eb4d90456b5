/*
 * Feeds an expandable list from a list of header strings and a map from header to child strings.
 * Group positions index the header list, and each group's children are looked up in the map by
 * that header's text. Ids are plain positions, and each view method reuses the recycled view it is
 * given, inflating its layout only when there is none.
 */
package com.jaldemex.mycamview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * FAQ list: each header (question) is a group, and its children are the entries the map holds
 * for that header (the answers).
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * The list and the map are kept as the caller passed them, so later changes by the caller show
     * once the list is told its data changed.
     */
    private Context _context;
    private List<String> _listDataHeader;
    private HashMap<String, List<String>> _listDataChild;

    public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<String>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header with no entry in the map counts as zero children instead of throwing, so such a
        // group expands to nothing.
        List<String> children = this._listDataChild.get(this._listDataHeader.get(groupPosition));
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // There is no null check here; the list asks only for children below getChildrenCount,
        // which is 0 for a header with no map entry.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is unique only within its group, since it is the child's position alone.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // False tells the list that ids may change when the data changes, so it does not keep
        // state by id across updates.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Inflated with the parent but not attached, so the row gets its layout params from the
        // list and the list adds the row itself.
        if (convertView == null)
            convertView = LayoutInflater.from(this._context).inflate(R.layout.faq_list_group, parent, false);
        ((TextView) convertView.findViewById(R.id.lblListHeader)).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(this._context).inflate(R.layout.faq_list_item, parent, false);
        ((TextView) convertView.findViewById(R.id.lblListItem)).setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
