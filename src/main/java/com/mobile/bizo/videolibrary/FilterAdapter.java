/*
 * Shows FFmpegManager filters as rows with an icon and a checkable name, marking the one at the
 * selected position. Rows are inflated from the filter_item layout and reused through a ViewHolder
 * kept in the row tag, so the lookups by id happen once per inflated row.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.mobile.bizo.common.Util;

import java.util.List;

public class FilterAdapter extends ArrayAdapter<FFmpegManager.Filter> 
{
	private LayoutInflater inflater;
	private int layoutRes;
	
	private static class ViewHolder
	{
		public final ImageView icon;
		public final CheckedTextView label;
		
		public ViewHolder(ImageView icon, CheckedTextView label)
		{
			this.icon = icon;
			this.label = label;
		}
	}
	
	public FilterAdapter(Context context, List<FFmpegManager.Filter> filters) 
	{
		this(context, R.layout.filter_item, filters);
	}
	
	private FilterAdapter(Context context, int layoutRes, List<FFmpegManager.Filter> filters)
	{
		// The base adapter gets a stock spinner layout, but getView below inflates layoutRes
		// itself.
		super(context, android.R.layout.simple_spinner_item, filters);
		
		inflater = LayoutInflater.from(context);
		this.layoutRes = layoutRes;
	}
	
	/**
	 * -1 means no row is checked; setting a position redraws all rows.
	 */
	private int selectedPosition = -1;
	public void setSelectedPosition(int selectedPosition) 
	{
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}
	
	private float dimAlpha = 0.5f;	
	public void setDimAlpha(float dimAlpha)
	{
		this.dimAlpha = dimAlpha;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ImageView icon;
		CheckedTextView label;
		
		if(convertView == null)
		{
			convertView = inflater.inflate(layoutRes, parent, false);
			icon = (ImageView)convertView.findViewById(R.id.filter_icon);
			label = (CheckedTextView)convertView.findViewById(R.id.filter_name);
			
			convertView.setTag(new ViewHolder(icon, label));
		}
		else 
		{
			// Recycled rows carry the holder attached when they were first inflated.
			ViewHolder holder = (ViewHolder)convertView.getTag();
			icon = holder.icon;
			label = holder.label;
		}

		FFmpegManager.Filter filter = getItem(position);
		icon.setImageResource(filter.getIconResId());
		label.setText(filter.getLocalizedName(getContext()));
		// The checked state is set on every bind, since a recycled row may have been checked for
		// another position.
		label.setChecked(position == selectedPosition);

		ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
		// The height is forced to 60 dp, converted to pixels, only when the row already has layout
		// params.
		if (layoutParams != null)
		{
			layoutParams.height = (int) Util.pxFromDp(getContext(), 60);
			convertView.setLayoutParams(layoutParams);
		}

		return convertView;
	}
}
