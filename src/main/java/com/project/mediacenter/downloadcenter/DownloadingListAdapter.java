/*
 * Backs a list of active downloads, one row per download URL, filling each row from the
 * `ObjectInfo` that `TaskManager` holds for that URL. `getView` binds rows and records in
 * `mHolderList` which `ViewHolder` currently shows each position. With that record,
 * `refreshObjectStatus` can rewrite a single row's progress and button text in place when a task
 * reports. Row buttons pass their position to `TaskManager`, while `add` and `remove` keep the URL
 * list and holder slots aligned by index.
 */
package com.project.mediacenter.downloadcenter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.project.mediacenter.R;
import com.project.mediacenter.common.Common;
import com.project.mediacenter.common.Define;
import com.project.mediacenter.common.ObjectInfo;
import com.project.mediacenter.common.UpdatePackage;
import com.project.mediacenter.task.TaskManager;

import java.util.ArrayList;

public class DownloadingListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	/**
	 * Row keys, one URL per row, matched with equals; add does not reject duplicates, and lookups
	 * by indexOf find only the first.
	 */
	private ArrayList<String> mItems = new ArrayList<String>(5);

	/**
	 * Holder of each row at the row's index, one slot per item; null until the row is drawn, or
	 * once its view has moved to another row.
	 */
	private ArrayList<ViewHolder> mHolderList = new ArrayList<ViewHolder>(5);

	public DownloadingListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mItems.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public String getItem(int position) {
		String sItem = null;

		// An out-of-range position yields null, and getView then leaves that holder's texts and
		// listeners unchanged.
		if (null != mItems && mItems.size() > 0 && position >= 0 && position < mItems.size()) {
			sItem = mItems.get(position);
		}

		return sItem;
	}

	/**
	 * Keeps the caller's list object itself, so later add and remove change that list; a null
	 * argument keeps the current one.
	 */
	public void setData(ArrayList<String> list) {
		if (null != list) {
			mItems = list;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches a row's subviews and is stored as the row view's tag, so a recycled view skips the
	 * findViewById lookups.
	 */
	public final class ViewHolder {
		TextView textView;

		TextView textView_process;

		ProgressBar progressBar;

		Button btnDelete;

		Button btnStop;
	}

	/**
	 * Empties both lists without calling notifyDataSetChanged.
	 */
	public void clear() {
		mItems.clear();
		mHolderList.clear();
	}

	/**
	 * Rewrites the row for obj.mUrl from its status. It acts only while both lists have equal
	 * length, which getView's padding provides, and it skips a URL that is not listed or a row
	 * that is not drawn (null slot).
	 */
	public void refreshObjectStatus(ObjectInfo obj) {
		if (null == mHolderList || null == mItems) {
			Log.e(UpdatePackage.TAG, "mHolderList == null || mItems == null");
			return;
		}

		String s = "refresh->: " + " task count:" + String.valueOf(TaskManager.getInstance().getCount()) + " " +

		" holder count:" + String.valueOf(mHolderList.size()) + "  item count:" + mItems.size();

		Log.e(UpdatePackage.TAG, s);

		if (mHolderList.size() == mItems.size()) {
			int nIndex = mItems.indexOf(obj.mUrl);
			if (nIndex >= 0 && nIndex < mItems.size() && null != mHolderList.get(nIndex)) {
				ViewHolder holder = mHolderList.get(nIndex);

				Log.d(UpdatePackage.TAG, "update:" + obj.mFileSize + "  progress: " + obj.mProgress + " status  " + obj.mStatus);

				// With a known size the bar's maximum is the file size and its value is the bytes
				// done; for example, 250 of 1000 is shown as Common.formatPercent(250, 1000). A
				// size of zero or less shows the linking text with the bar at 0.
				if (Define.OBJECT_STATUS_DOWNLOAD == obj.mStatus) {
					holder.btnStop.setText(Common.getString(R.string.button_caption_stop));

					Log.d(UpdatePackage.TAG, "info.fileSizeToInt()->" + obj.fileSizeToInt());

					if (obj.fileSizeToInt() > 0) {
						holder.progressBar.setMax((int) obj.fileSizeToInt());
						holder.progressBar.setProgress((int) obj.mProgress);
						holder.textView_process.setText(Common.formatPercent(obj.mProgress, obj.fileSizeToInt()));

						Log.w(UpdatePackage.TAG, Common.formatPercent(obj.mProgress, obj.fileSizeToInt()));
					} else {
						holder.progressBar.setProgress(0);
						holder.textView_process.setText(Common.getString(R.string.status_download_linking));
					}
				} else if (Define.OBJECT_STATUS_FAILED == obj.mStatus) {
					holder.textView_process.setText(Common.getString(R.string.status_download_faliled));
					holder.btnStop.setText(Common.getString(R.string.button_caption_start));
				} else if (Define.OBJECT_STATUS_SUCCESS == obj.mStatus) {
					holder.textView_process.setText(Common.getString(R.string.status_download_success));
					holder.btnStop.setEnabled(false);
				} else if (Define.OBJECT_STATUS_INTERRUPT == obj.mStatus) {
					// An interrupted task keeps its bar at the last progress, and its button
					// offers start.
					holder.progressBar.setMax((int) obj.fileSizeToInt());
					holder.progressBar.setProgress((int) obj.mProgress);
					holder.textView_process.setText(Common.getString(R.string.button_caption_stop));
					holder.btnStop.setText(Common.getString(R.string.button_caption_start));
				} else {
					holder.textView_process.setText(Common.getString(R.string.button_caption_stop));
					holder.btnStop.setText(Common.getString(R.string.button_caption_start));
				}
			}
		} else {
			Log.e(UpdatePackage.TAG, "mHolderList.size() != mItems.size()");
		}

		notifyDataSetChanged();
	}

	/**
	 * 比较当前item，找到对应的item删除
	 * 
	 * @param sUrl
	 */
	public void remove(String sUrl) {
		if (null == sUrl || null == mItems) {
			return;
		}

		// Removes only the first match, together with the holder at the same index, so positions
		// in both lists stay aligned.
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).equals(sUrl)) {
				mItems.remove(i);
				if (i < mHolderList.size()) {
					mHolderList.remove(i);
				}
				notifyDataSetChanged();
				break;
			}
		}

		// An empty list draws no row, so no getView would drop the holders left.
		if (0 == mItems.size()) {
			mHolderList.clear();
		}
	}

	public void add(String sUrl) {
		Log.d(UpdatePackage.TAG, "downloading adapter add task : " + sUrl);
		if (null == sUrl || null == mItems) {
			return;
		}

		// No holder slot is added here; getView pads mHolderList when the new row is drawn.
		mItems.add(sUrl);
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (null == convertView) {
			holder = new ViewHolder();
			// A new row starts with a determinate bar of maximum 100, which refreshObjectStatus
			// later replaces with the file size.
			convertView = mInflater.inflate(R.layout.d_ui_list_item_downloading, null);

			holder.textView = (TextView) convertView.findViewById(R.id.name);

			holder.textView_process = (TextView) convertView.findViewById(R.id.process);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_horizontal);
			holder.btnDelete = (Button) convertView.findViewById(R.id.cmdDel);
			holder.btnStop = (Button) convertView.findViewById(R.id.cmdStop);

			convertView.setTag(holder);

			holder.progressBar.setMax(100);
			holder.progressBar.setIndeterminate(false);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String sUrl = getItem(position);

		if (null != sUrl) {
			// When the task has no info, the row keeps whatever name and listeners it showed
			// before.
			ObjectInfo dataInfo = TaskManager.getInstance().getObjectInfo(sUrl);

			if (null != dataInfo) {
				holder.textView.setText(dataInfo.mName);
				// A recycled row may come from a finished download, whose button was disabled.
				holder.btnStop.setEnabled(Define.OBJECT_STATUS_SUCCESS != dataInfo.mStatus);

				// Each listener captures the position at bind time and replaces the previous
				// listener, so delete and reset act on the index the row last drew.
				holder.btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						delete(position);
					}
				});

				holder.btnStop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reset(position);
					}
				});
			}
		}

		// Rows are drawn in any order when the list scrolls, so the holder goes to its row's slot
		// and leaves the slot of the row it drew before.
		while (mHolderList.size() < getCount()) {
			mHolderList.add(null);
		}
		// ViewHolder does not override equals, so this finds the slot by identity. For example, a
		// holder that drew row 0 and now draws row 7 clears slot 0 and fills slot 7.
		int nOld = mHolderList.indexOf(holder);
		if (nOld >= 0) {
			mHolderList.set(nOld, null);
		}
		mHolderList.set(position, holder);

		return convertView;
	}

	public void delete(int position) {
		// Deletes by position in TaskManager only; this adapter's lists change when remove is
		// called with the URL.
		TaskManager.getInstance().delete(position);
	}

	public void reset(int position) {
		if (position >= 0 && position < mHolderList.size()) {
			// TaskManager reports whether the task restarted: on true the row shows the linking
			// text with a stop caption, and on false the caption offers start.
			boolean bRestarted = TaskManager.getInstance().reset(position);

			if (bRestarted) {
				mHolderList.get(position).textView_process.setText(Common.getString(R.string.status_download_linking));
				mHolderList.get(position).btnStop.setText(Common.getString(R.string.button_caption_stop));
			} else {
				mHolderList.get(position).btnStop.setText(Common.getString(R.string.button_caption_start));
			}
		}
	}
}
