/*
 * Feeds an expandable list whose groups are the strings in groupTitles and whose children are the
 * string lists stored in childrenByGroup under each title. Every child lookup goes from group
 * position to title to list, so each title needs a matching map entry. Group rows show plain text,
 * while child rows render their text as HTML.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.b2b.tmobiling.R;

import java.util.List;
import java.util.Map;

public class BankListAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	/**
	 * Keyed by the exact group title strings, so a title in groupTitles and its map key must be
	 * equal strings for getChild and getChildrenCount to find the children.
	 */
	private Map<String,List<String>> childrenByGroup;
	private List<String> groupTitles;

	public BankListAdapter(Activity activity, List<String> groupTitles, Map<String,List<String>> childrenByGroup) {
		this.activity = activity;
		this.childrenByGroup = childrenByGroup;
		this.groupTitles = groupTitles;

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childrenByGroup.get(groupTitles.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {

		String bank = (String) getChild(groupPosition, childPosition);
		LayoutInflater inflater = activity.getLayoutInflater();

		// A recycled row is reused; only a missing row is inflated, and the text is set below in
		// both cases so no old value remains.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.aboutus_child_list_item, null);
		}

		TextView textChild = (TextView) convertView.findViewById(R.id.textView1);
		// Child strings are parsed as HTML, so markup in them is rendered rather than shown
		// literally.
		textChild.setText(Html.fromHtml(bank));

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childrenByGroup.get(groupTitles.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupTitles.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupTitles.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
							 View convertView, ViewGroup parent) {

		String bank = (String) getGroup(groupPosition);
		if (convertView == null) {
			// Group rows take the inflater from the system service, whereas child rows use
			// activity.getLayoutInflater; both inflate with no parent and write into the same
			// textView1 id.
			LayoutInflater inf = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inf.inflate(R.layout.aboutus_parent_list_item, null);
		}

		TextView textGroup = (TextView) convertView.findViewById(R.id.textView1);
		textGroup.setText(bank);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}
}
