/*
 * Fills the cut-method list in the choice dialog. Each row shows a method name and, when that
 * method has a description, an info icon that shows the description as a tooltip when tapped.
 */
package com.quamera.stickit;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;

class CutMethodAdapter extends ArrayAdapter<String> {
	private final String[] descs;
	private final TitleActivity owner;
	
	CutMethodAdapter(TitleActivity owner, Context context, int resource, String[] objects, String[] descs) {
		super(context, resource, objects);
		this.owner = owner;
		this.descs = descs;
	}

	// a long click shows the tooltip text set on the view
	static void triggerTooltip(View view) {
		view.performLongClick();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a missing row is inflated. A reused row keeps its earlier icon visibility, so both
		// branches below set it again.
		if (convertView == null) {
			convertView = owner.getLayoutInflater().inflate(R.layout.cut_method_item, null);
		}
		
		((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position));

		ImageView v = (ImageView) convertView.findViewById(R.id.tooltip);
		// descs is read at the same position as the names, so it needs an entry for every item. An
		// empty or null text hides the icon.
		if (TextUtils.isEmpty(descs[position])) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(TooltipClickListener.instance);
				
			TooltipCompat.setTooltipText(v, descs[position]);
		}
		
		return convertView;
	}
}
