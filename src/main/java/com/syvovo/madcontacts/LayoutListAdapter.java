package com.syvovo.madcontacts;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class LayoutListAdapter extends BaseAdapter {
	private Context context;
	private int layoutSize;
	/**
	 * Outer index is layoutSize. Entries 0 and 4 are empty, so those indexes show no items.
	 */
	static final int[][] layoutImages = {
		{},	// no contacts layout
		{R.drawable.layout4x2c8, R.drawable.layout4x2c5},	// 2x4 layouts
		{R.drawable.layout4x3c12, R.drawable.layout4x3c6, R.drawable.layout4x3c9},	// 3x4 layouts
		{R.drawable.layout4x4c16, R.drawable.layout4x4c10, R.drawable.layout4x4c13},	// 4x4 layouts
		{},	// no contacts layout
		{R.drawable.layout5x2c10, R.drawable.layout5x2c9},	// 2x5 layouts
		{R.drawable.layout5x5c25, R.drawable.layout5x5c12, R.drawable.layout5x5c17, R.drawable.layout5x5c20}	// 5x5 layouts
		};

	public LayoutListAdapter(Context context, int layoutSize) {
		this.context = context;
		this.layoutSize = layoutSize;
	}

	@Override
	public int getCount() {
		return layoutImages[layoutSize].length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the drawable resource id for the row.
		return layoutImages[layoutSize][position];
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0; nothing here relies on distinct ids.
		return 0;
	}

	// create or reuse an item view for each layout image referenced by the Adapter
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {  // if it's not recycled, initialize some attributes
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.imageitem_widgetlayout, parent, false);
			holder.image = (ImageView) convertView.findViewById(R.id.imageItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.image.setImageResource(layoutImages[layoutSize][position]);
		// Highlights the position stored in PrefWidgetLayout.layoutPosition. Any other row is
		// reset to transparent, which matters when views are recycled.
		if(position == PrefWidgetLayout.layoutPosition){
			convertView.setBackgroundColor(0xaabbbbbb);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}

	static class ViewHolder {
		private ImageView image;
	}
}
