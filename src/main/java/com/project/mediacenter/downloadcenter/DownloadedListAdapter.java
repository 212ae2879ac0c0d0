/*
 * Adapter that shows finished download records in a ListView, each row giving name, description,
 * download time, formatted size and save path. The records live in one ArrayList that may stay
 * null until setData, add or insert. Each change except setData calls notifyDataSetChanged.
 */
package com.project.mediacenter.downloadcenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.project.mediacenter.R;
import com.project.mediacenter.common.Common;
import com.project.mediacenter.common.ObjectInfo;

import java.util.ArrayList;

public class DownloadedListAdapter extends BaseAdapter {

	/**
	 * Null until data arrives. Every reader checks for null first.
	 */
	private ArrayList<ObjectInfo> mItems;
	private LayoutInflater mInflator;

	public DownloadedListAdapter(Context parentContext) {
		mInflator = (LayoutInflater) parentContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {

		return (mItems != null) ? mItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {

		// Returns null rather than throwing for no data or an out-of-range position, so callers
		// may pass -1 or stale indexes.
		return (mItems != null && mItems.size() > 0 && position >= 0 && position < mItems
				.size()) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Removes by index, and ArrayList throws for an index outside 0..size-1.
	 */
	public void remove(int id) {
		if (null != mItems) {
			mItems.remove(id);
			notifyDataSetChanged();
		}
	}

	public void remove(ObjectInfo info) {
		// Matches by equals and removes only the first match. Nothing is redrawn if nothing
		// matched.
		if (null != mItems && mItems.remove(info)) {
			notifyDataSetChanged();
		}
	}

	public void removeAll() {
		if (null != mItems) {
			mItems.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * A null argument keeps the current list. No redraw is triggered here.
	 */
	public void setData(ArrayList<ObjectInfo> info) {
		if (null != info) {
			mItems = info;
		}
	}

	public void add(ObjectInfo i) {
		if (null != mItems) {
			mItems.add(i);
		} else {
			mItems = new ArrayList<ObjectInfo>();
			mItems.add(i);
		}

		notifyDataSetChanged();
	}
	
	/**
	 * Inserts the specified object at the specified index in the array.
	 *
	 * @param location The index at which the object must be inserted.
	 * @param i The object to insert into the array.
	 */
	public void insert( int location, ObjectInfo i )
	{
		if (null != mItems) {
			mItems.add( location, i);
		} else {
			// With no list yet, location is ignored and the item becomes the only entry.
			mItems = new ArrayList<ObjectInfo>();
			mItems.add(i);
		}

		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DownloadedListAdapter.ViewHolder viewHolder;

		// New row views are inflated once and cache their text views in a ViewHolder tag, so
		// recycled rows skip findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflator.inflate(R.layout.d_ui_list_item_downloaded,
					null);
			viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtTitle);
			viewHolder.txtDescription = (TextView) convertView.findViewById(R.id.txtDescription);
			viewHolder.txtSize = (TextView) convertView.findViewById(R.id.txtSize);
			viewHolder.txtDateTime = (TextView) convertView.findViewById(R.id.txtDatetime);
			viewHolder.txtPath = (TextView) convertView.findViewById(R.id.txtPath);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (DownloadedListAdapter.ViewHolder) convertView.getTag();
		}

		// A null record leaves the row's recycled text unchanged.
		ObjectInfo objectInfo = (ObjectInfo) getItem(position);
		if (objectInfo != null) {
			viewHolder.txtName.setText(objectInfo.mName);
			viewHolder.txtDescription.setText(objectInfo.mDescription);
			viewHolder.txtDateTime.setText("下载时间:" + objectInfo.mDateTime);
			viewHolder.txtSize.setText(Common.formatSizeShow(objectInfo
					.fileSizeToInt()));
			viewHolder.txtPath.setText(objectInfo.mSaveFileName);
		}
		return convertView;
	}

	private class ViewHolder {
		public TextView txtName;
		public TextView txtDescription;
		public TextView txtDateTime;
		public TextView txtSize;
		public TextView txtPath;
	}

}
