/*
 * Backs an expandable list with group titles held in a list and children looked up by title in a
 * map. Child and group rows are each inflated from one layout, reused when the list passes a
 * convertView, and then handed with their text and positions to optional updater functions whose
 * return value becomes the row. The groups list and the map are held by reference, so the adapter
 * reads their current contents on every call.
 */
package miveren.hlibs.android.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import miveren.hlibs.java.F3;
import miveren.hlibs.java.F4;

import java.util.HashMap;
import java.util.List;

public class LazyExpandableListAdapter<T> extends BaseExpandableListAdapter {

    private Context context;
    private List<String> groups;
    private HashMap<String, List<T>> childrenByGroup;
    private int groupLayoutId;
    private Integer childLayoutId;

    private final F4<View, String, View, Integer, Integer> childViewUpdater;
    private final F3<View, String, View, Integer> groupViewUpdater;

    public LazyExpandableListAdapter(Context context, List<String> groups, HashMap<String, List<T>> children, Integer groupLayoutId, Integer childrenLayoutId,
                                     F4<View, String, View, Integer, Integer> childViewUpdater,
                                     F3<View, String, View, Integer> groupViewUpdater) {
        this.context = context;
        this.groups = groups;
        this.childrenByGroup = children;

        this.groupLayoutId = groupLayoutId;
        this.childLayoutId = childrenLayoutId;

        this.childViewUpdater = childViewUpdater;
        this.groupViewUpdater = groupViewUpdater;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Looks the child up by the group's title, so two groups with the same title share one
        // child list; an index beyond either list throws IndexOutOfBoundsException.
        return childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are child positions, unique only within one group, which fits hasStableIds returning
        // false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // The row text is the child's toString, whatever type T is.
        String childText = getChild(groupPosition, childPosition).toString();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With no parent given, the root view's layout_ attributes are not applied.
            convertView = inflater.inflate(childLayoutId, null);
        }

        if (childViewUpdater != null) {
            // The updater's returned view, not necessarily convertView, is what the list shows.
            return childViewUpdater.f(childText, convertView, groupPosition, childPosition);
        }
        return convertView;

    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // Group indices at or beyond the number of groups report 0 children. A group with no
        // list in the map also reports 0.
        if (groupPosition < groups.size()) {
            int count = 0;
            List<T> values = childrenByGroup.get(groups.get(groupPosition));
            if (values != null)
                count = values.size();
            return count;
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are group positions, so they shift when groups are inserted or removed.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // The cast holds because groups is a List of String.
        String headerTitle = (String) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(groupLayoutId, null);
        }

        if (groupViewUpdater != null) {
            return groupViewUpdater.f(headerTitle, convertView, groupPosition);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because ids here are positions, which do not follow an item when the lists change.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
