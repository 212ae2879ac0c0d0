/*
 * Backs an Android list with DataEntity rows, where a page type fixed at construction picks both
 * the row layout and the view holder class. getView inflates a row once, lets the holder look up
 * its child views, and caches the holder in the view's tag so recycled rows skip the lookup.
 * Selection is shown either by swapping the row background or, for the player list, by a flag that
 * the holder reads while binding. The mutators edit the item list in place and call
 * notifyDataSetChanged; the list stays null until the first add or insert.
 */
package com.project.mediacenter.files;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.project.mediacenter.R;
import com.project.mediacenter.common.Common;
import com.project.mediacenter.common.DataEntity;
import com.project.mediacenter.common.Define;

import java.util.ArrayList;

public class MediaListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflator;
	private ArrayList<DataEntity> mItems;
	/**
	 * Page type constant from Define. It must be one of the types handled by both createItemView
	 * and createViewHolder, because getView calls into the view and holder they return without a
	 * null check.
	 */
	private int mType;
	/**
	 * -1 means no row is selected, since no list position equals it.
	 */
	private int mSelectedIndex;
	Drawable selectedBackground;
	Drawable background;

	public MediaListAdapter(Context parentContext, int type) {
		mContext = parentContext;
		mInflator = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mType = type;
		mSelectedIndex = -1;
		selectedBackground = mContext.getResources().getDrawable(
				R.drawable.block_states_list_item_bg_selected);
		background = mContext.getResources().getDrawable(
				R.drawable.block_states_list_item_bg);
	}

	/**
	 * Redraws only when the index actually changes; passing -1 clears the selection.
	 */
	public void setSelectedIndex(int i) {
		if (mSelectedIndex != i) {
			mSelectedIndex = i;
			notifyDataSetChanged();
		}
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	@Override
	public int getCount() {
		// Reports 0 until add or insert has created the list.
		return mItems != null ? mItems.size() : 0;
	}

	@Override
	public DataEntity getItem(int position) {
		// Returns null for a null or empty list or an out-of-range position instead of throwing;
		// every holder's fillContent treats null as nothing to bind.
		return (mItems != null && (mItems.size() > 0 && (position >= 0 && position < mItems
				.size()))) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift after any insert or remove.
		return position;
	}

	public void remove(DataEntity o) {
		if (mItems != null && o != null) {
			// Removes the first element equal to o by equals, if there is one.
			mItems.remove(o);
			notifyDataSetChanged();
		}
	}

	/**
	 * Empties the existing list but keeps the object; does nothing if no item was ever added.
	 */
	public void clearAll() {
		if (mItems != null) {
			mItems.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * Out-of-range positions are ignored rather than throwing.
	 */
	public void remove(int position) {
		if (mItems != null
				&& (mItems.size() > 0 && (position >= 0 && position < mItems
						.size()))) {
			mItems.remove(position);
			notifyDataSetChanged();
		}
	}

	public void add(DataEntity item) {
		if (mItems != null) {
			mItems.add(item);
		} else {
			mItems = new ArrayList<DataEntity>();
			mItems.add(item);
		}
		notifyDataSetChanged();
	}

	/**
	 * On an existing list, an index greater than its size makes ArrayList.add throw. On a null
	 * list the index is ignored, so insert(5, x) yields [x].
	 */
	public void insert(int index, DataEntity item) {
		if (mItems != null) {
			mItems.add(index, item);
		} else {
			mItems = new ArrayList<DataEntity>();
			mItems.add(item);
		}
		notifyDataSetChanged();
	}

	/**
	 * Replaces the first element equal to from, in the same slot. For [a, b, c] and update(b, d):
	 * i is 1, removing b gives [a, c], and adding at 1 gives [a, d, c]. If from is absent, the
	 * list is unchanged but listeners are still notified.
	 */
	public void update(DataEntity from, DataEntity to) {
		if (mItems != null) {
			int i = mItems.indexOf(from);
			if (i >= 0 && i < mItems.size()) {
				mItems.remove(from);
				mItems.add(i, to);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Per-row binder. fillComponent runs once per inflated view to find its children. setSelected
	 * runs before each bind, and fillContent runs with the row's item, which may be null.
	 */
	private abstract class VH {
		public abstract void fillComponent(View convertView);

		public void setSelected(boolean selected) {
		};

		public abstract void fillContent(DataEntity item);
	}

	// Chooses the row layout for the page type of this adapter
	private View createItemView(int position) {
		View v = null;
		// AUDIO_ROOT and the group below inflate the same layout; the branches differ only in
		// their holders.
		if (mType == Define.AUDIO_ROOT) {
			v = mInflator.inflate(
					R.layout.a_ui_list_item_class, null);
		} else if (mType == Define.AUDIO_ALBUM
				|| mType == Define.AUDIO_ARTIST
				|| mType == Define.AUDIO_PLAYLIST
				|| mType == Define.AUDIO_ONLINE_ROOT
				|| mType == Define.AUDIO_ONLINE_SINGER
				|| mType == Define.AUDIO_FOLDER
				|| mType == Define.AUDIO_PLAYLIST_DETAIL) {
			v = mInflator.inflate(
					R.layout.a_ui_list_item_class, null);
		} else if (mType == Define.AUDIO_ALL
				|| mType == Define.AUDIO_ALBUM_DETAIL
				|| mType == Define.AUDIO_ARTIST_DETAIL
				|| mType == Define.AUDIO_RECENTLY_ADD) {
			v = mInflator.inflate(
					R.layout.a_ui_list_item_audio_browser, null);
		} else if (mType == Define.AUDIO_PLAYER_ACTIVITY_LIST) {
			v = mInflator.inflate(
					R.layout.a_ui_list_item_playui, null);
		} else if (mType == Define.AUDIO_ONLINE_SONGS
				|| mType == Define.AUDIO_ONLINE_SINGER_SONGS) {
			v = mInflator.inflate(
					R.layout.a_ui_list_item_online_songs, null);
		}
		return v;
	}

	private VH createViewHolder(int position) {
		VH vh = null;
		// Each holder looks up view ids in the layout that createItemView picks for the same type,
		// so the two chains must change together.
		if (mType == Define.AUDIO_ROOT) {
			vh = new VHRoot();
		} else if (mType == Define.AUDIO_ALBUM) {
			vh = new VHAlbum();
		} else if (mType == Define.AUDIO_ARTIST) {
			vh = new VHArtist();
		} else if (mType == Define.AUDIO_ALL
				|| mType == Define.AUDIO_ARTIST_DETAIL
				|| mType == Define.AUDIO_ALBUM_DETAIL
				|| mType == Define.AUDIO_RECENTLY_ADD) {
			vh = new VHDetail();
		} else if (mType == Define.AUDIO_PLAYLIST) {
			vh = new VHPlaylist();
		} else if (mType == Define.AUDIO_PLAYLIST_DETAIL) {
			vh = new VHPlaylistDetail();
		} else if (mType == Define.AUDIO_FOLDER) {
			vh = new VHFolder();
		} else if (mType == Define.AUDIO_PLAYER_ACTIVITY_LIST) {
			vh = new VHPlayerActivity();
		} else if (mType == Define.AUDIO_ONLINE_ROOT) {
			vh = new VHOnlineRoot();
		} else if (mType == Define.AUDIO_ONLINE_SINGER) {
			vh = new VHOnlineSinger();
		} else if (mType == Define.AUDIO_ONLINE_SONGS
				|| mType == Define.AUDIO_ONLINE_SINGER_SONGS) {
			vh = new VHOnlineSongs();
		}
		return vh;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		VH vh = null;
		// A new row gets its holder attached as the tag. A recycled row reuses its tag's holder,
		// which is valid because the adapter reports a single view type and mType never changes.
		if (convertView == null) {
			vh = createViewHolder(position);
			convertView = createItemView(position);
			vh.fillComponent(convertView);
			convertView.setTag(vh);
		} else {
			vh = (VH) convertView.getTag();
		}
		// The player list marks the selected row through its holder instead of the background
		if (mType == Define.AUDIO_PLAYER_ACTIVITY_LIST) {
			if (mSelectedIndex == position) {
				vh.setSelected(true);
			} else {
				vh.setSelected(false);
			}
		} else {
			// The background is set on every bind, because a recycled view may still carry the
			// previous row's selected background.
			if (mSelectedIndex == position) {
				convertView
						.setBackgroundDrawable(mContext.getResources()
								.getDrawable(
										R.drawable.block_states_list_item_bg_selected));
			} else {
				convertView
						.setBackgroundDrawable(mContext.getResources()
								.getDrawable(
										R.drawable.block_states_list_item_bg));
			}
		}

		if (vh != null) {
			// This must run after setSelected, because VHPlayerActivity reads the flag while
			// binding.
			vh.fillContent(getItem(position));
		}
		return convertView;
	}

	private class VHRoot extends VH {
		public TextView txtTitle;
		public ImageView imgView;
		public TextView txtNumber;

		@Override
		public void fillComponent(View v) {
			if (v != null) {
				txtTitle = (TextView) v.findViewById(R.id.title);
				imgView = (ImageView) v.findViewById(R.id.image);
				txtNumber = (TextView) v.findViewById(R.id.number);
			}
		}

		@Override
		public void fillContent(DataEntity o) {
			if (o != null) {
				DataEntity fo = o;
				txtTitle.setText(fo.title);
				if (txtNumber != null) {
					// The number is hidden when displayname is empty, so a recycled row does not
					// keep stale text.
					if (fo.displayname != null && fo.displayname.length() > 0) {
						txtNumber.setVisibility(View.VISIBLE);
						txtNumber.setText(fo.displayname);
					} else {
						txtNumber.setVisibility(View.GONE);
					}
				}
				if (imgView != null) {
					// Index 0 is skipped. A title equal to CAPTION_TOP_HEADER_TITLE[2] sets
					// background level 2 and returns. A title matching no entry leaves whatever
					// level the recycled view already had.
					for (int i = 1; i < Define.CAPTION_TOP_HEADER_TITLE.length; i++) {
						if (fo.title.equals(Define.CAPTION_TOP_HEADER_TITLE[i])) {
							imgView.getBackground().setLevel(i);
							return;
						}
					}
				}
			}
		}

	}

	private class VHAlbum extends VH {

		public TextView txtTitle;
		public ImageView imgView;
		public TextView txtNumber;

		@Override
		public void fillComponent(View v) {
			if (v != null) {
				txtTitle = (TextView) v.findViewById(R.id.title);
				imgView = (ImageView) v.findViewById(R.id.image);
				txtNumber = (TextView) v.findViewById(R.id.number);
			}
		}

		@Override
		public void fillContent(DataEntity o) {
			if (o != null) {
				DataEntity fo = o;
				txtTitle.setText(fo.title);
				// A non-empty path is parsed as a Uri and shown as the image.
				if (fo.albumImagePath != null && fo.albumImagePath.length() > 0) {
					Uri uri = Uri.parse(fo.albumImagePath);
					if (uri != null) {
						imgView.setImageURI(uri);
					} else {
						// The image drawable is cleared so a recycled row does not keep another
						// album's art, and level 2 is set on the background.
						imgView.setImageDrawable(null);
						imgView.getBackground().setLevel(2);
					}
				} else {
					imgView.getBackground().setLevel(2);
					imgView.setImageDrawable(null);
				}
				// displayname holds the count as a decimal string: "12" is parsed to 12 and passed
				// to the first CAPTION_LIST_PAGE_HEADER pattern. A null or non-numeric string
				// makes Integer.valueOf throw NumberFormatException.
				txtNumber.setText(String.format(
						Define.CAPTION_LIST_PAGE_HEADER[0], Integer.valueOf(fo.displayname)));
			}
		}
	}

	private class VHArtist extends VH {
		public TextView txtTitle;
		public ImageView imgView;
		public TextView txtNumber;

		@Override
		public void fillComponent(View v) {
			if (v != null) {
				txtTitle = (TextView) v.findViewById(R.id.title);
				imgView = (ImageView) v.findViewById(R.id.image);
				txtNumber = (TextView) v.findViewById(R.id.number);
			}
		}

		@Override
		public void fillContent(DataEntity o) {
			if (o != null) {
				DataEntity fo = o;
				txtTitle.setText(fo.title);
				// Every artist row uses the same background level, 3.
				imgView.getBackground().setLevel(3);
				txtNumber.setText(String.format(
						Define.CAPTION_LIST_PAGE_HEADER[0], Integer.valueOf(fo.displayname)));
			}
		}
	}

	private class VHDetail extends VH {
		public TextView txtTitle;
		public TextView txtDisplayName;
		public TextView txtArtist;
		public TextView txtDuration;
		public TextView txtSize;
		public TextView txtmimeType;

		@Override
		public void fillComponent(View v) {
			if (v != null) {
				txtTitle = (TextView) v.findViewById(R.id.title);
				txtDisplayName = (TextView) v.findViewById(R.id.displayname);
				txtArtist = (TextView) v.findViewById(R.id.artist);
				txtDuration = (TextView) v.findViewById(R.id.duration);
				txtSize = (TextView) v.findViewById(R.id.size);
				txtmimeType = (TextView) v.findViewById(R.id.mimetype);
			}
		}

		@Override
		public void fillContent(DataEntity o) {
			if (o != null) {
				DataEntity fo = o;
				txtTitle.setText(fo.title);
				txtDisplayName.setText(fo.displayname);
				txtArtist.setText(fo.artist);
				// duration and size are stored as strings and parsed with Integer.valueOf, so a
				// null or non-numeric value throws NumberFormatException during binding.
				txtDuration.setText(Common.getDurationTimeString(
						Integer.valueOf(fo.duration), true));
				txtSize.setText(Common.formatSizeShow(Integer
						.valueOf(fo.size)));
				txtmimeType.setText(fo.mimetype);
			}
		}
	}

	private class VHPlaylist extends VH {
		public TextView txtTitle;
		public ImageView imgView;
		public TextView txtNumber;

		@Override
		public void fillComponent(View v) {
			if (v != null) {
				txtTitle = (TextView) v.findViewById(R.id.title);
				imgView = (ImageView) v.findViewById(R.id.image);
				txtNumber = (TextView) v.findViewById(R.id.number);
			}
		}

		@Override
		public void fillContent(DataEntity o) {
			if (o != null) {
				DataEntity fo = o;
				txtTitle.setText(fo.title);
				// Level 4 is also used by VHPlaylistDetail and VHOnlineRoot rows.
				imgView.getBackground().setLevel(4);
				txtNumber.setText(String.format(
						Define.CAPTION_LIST_PAGE_HEADER[0], Integer.valueOf(fo.displayname)));
			}
		}
	}

	private class VHPlaylistDetail extends VH {
		public TextView txtTitle;
		public ImageView imgView;
		public TextView txtNumber;
		public ImageView imgIcon;

		@Override
		public void fillComponent(View v) {
			if (v != null) {
				txtTitle = (TextView) v.findViewById(R.id.title);
				imgView = (ImageView) v.findViewById(R.id.image);
				txtNumber = (TextView) v.findViewById(R.id.number);
				// The number and arrow are hidden when the view is created; fillContent shows the
				// number again only for items with a non-empty size.
				txtNumber.setVisibility(View.GONE);
				imgIcon = (ImageView) v.findViewById(R.id.arrow);
				imgIcon.setVisibility(View.GONE);
			}
		}

		@Override
		public void fillContent(DataEntity o) {
			if (o != null) {
				DataEntity fo = o;
				// Falls back to the file name taken from path when displayname is empty.
				if (fo.displayname != null && fo.displayname.length() > 0) {
					txtTitle.setText(fo.displayname);
				} else {
					txtTitle.setText(Common.getFileName(fo.path));
				}
				if (!TextUtils.isEmpty(fo.size)) {
					txtNumber.setVisibility(View.VISIBLE);
					txtNumber.setText(fo.size);
				} else {
					txtNumber.setVisibility(View.GONE);
				}
				imgView.getBackground().setLevel(4);
			}
		}

	}

	private class VHFolder extends VH {
		public TextView txtTitle;
		public ImageView imgView;
		public TextView txtNumber;
		public ImageView imgIcon;

		@Override
		public void fillComponent(View v) {
			if (v != null) {
				txtTitle = (TextView) v.findViewById(R.id.title);
				imgView = (ImageView) v.findViewById(R.id.image);
				txtNumber = (TextView) v.findViewById(R.id.number);
				txtNumber.setVisibility(View.GONE);
				imgIcon = (ImageView) v.findViewById(R.id.arrow);
				imgIcon.setVisibility(View.GONE);
			}
		}

		@Override
		public void fillContent(DataEntity o) {
			if (o != null) {
				DataEntity fo = o;
				if (txtTitle != null) {
					txtTitle.setText(Common.getFileName(fo.path));
				}
				// Items whose type equals MEDIA_TYPE_NONE get level 5; every other type gets level
				// 100.
				if (fo.type == MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
					imgView.getBackground().setLevel(5);
				} else {
					imgView.getBackground().setLevel(100);
				}
			}
		}

	}

	private class VHPlayerActivity extends VH {
		/**
		 * getView writes this flag before each fillContent, so it always reflects the row
		 * currently being bound.
		 */
		public boolean mSelected = false;
		public TextView txtTitle;
		public ImageView imgView;
		public TextView txtNumber;

		@Override
		public void fillComponent(View v) {
			if (v != null) {
				txtTitle = (TextView) v.findViewById(R.id.title);
				imgView = (ImageView) v.findViewById(R.id.image);
				txtNumber = (TextView) v.findViewById(R.id.number);
				txtNumber.setVisibility(View.GONE);
			}
		}

		@Override
		public void setSelected(boolean selected) {
			mSelected = selected;
		}

		@Override
		public void fillContent(DataEntity o) {
			if (o != null) {
				DataEntity fo = o;
				if (fo.displayname != null && fo.displayname.length() > 0) {
					txtTitle.setText(fo.displayname);
				} else {
					txtTitle.setText(Common.getFileName(fo.path));
				}
				// The selected row gets white text and the playing-status icon as its background.
				if (mSelected) {
					txtTitle.setTextColor(Color.WHITE);
					imgView.setBackgroundDrawable(mContext
							.getResources()
							.getDrawable(
									R.drawable.icon_playlist_ui_status_playing));
				} else {
					// 0xAAFFFFFF is white with alpha 0xAA, which is 170 of 255, so non-selected
					// titles appear dimmed.
					txtTitle.setTextColor(0xAAFFFFFF);
					imgView.setBackgroundDrawable(mContext.getResources()
							.getDrawable(R.drawable.icon_list_item_audio));
					// The background was just replaced with a new drawable, so the level must be
					// set after setBackgroundDrawable for it to apply to the drawable actually
					// shown.
					imgView.getBackground().setLevel(101);
				}
			}
		}

	}

	private class VHOnlineRoot extends VH {
		public TextView txtTitle;
		public ImageView imgView;
		public TextView txtNumber;

		@Override
		public void fillComponent(View v) {
			if (v != null) {
				txtTitle = (TextView) v.findViewById(R.id.title);
				imgView = (ImageView) v.findViewById(R.id.image);
				txtNumber = (TextView) v.findViewById(R.id.number);
				txtNumber.setVisibility(View.GONE);
			}
		}

		@Override
		public void fillContent(DataEntity o) {
			if (o != null) {
				DataEntity fo = o;
				txtTitle.setText(fo.title);
				// Level 4 is set on each bind, as in VHPlaylist.
				imgView.getBackground().setLevel(4);
			}
		}
	}

	private class VHOnlineSinger extends VH {
		public TextView txtTitle;
		public ImageView imgView;
		public TextView txtNumber;

		@Override
		public void fillComponent(View v) {
			if (v != null) {
				txtTitle = (TextView) v.findViewById(R.id.title);
				imgView = (ImageView) v.findViewById(R.id.image);
				txtNumber = (TextView) v.findViewById(R.id.number);
				txtNumber.setVisibility(View.GONE);
				// The level is set only once, when the view is created. fillContent never changes
				// it, and views of this adapter are reused only by this same holder type.
				imgView.getBackground().setLevel(3);
			}
		}

		@Override
		public void fillContent(DataEntity o) {
			if (o != null) {
				DataEntity fo = o;
				// Online singer rows show displayname, not title.
				txtTitle.setText(fo.displayname);
			}
		}

	}

	private class VHOnlineSongs extends VH {
		public TextView txtTitle;
		public ImageView imgView;
		public TextView txtNumber;

		@Override
		public void fillComponent(View v) {
			if (v != null) {
				txtTitle = (TextView) v.findViewById(R.id.title);
				imgView = (ImageView) v.findViewById(R.id.image);
				txtNumber = (TextView) v.findViewById(R.id.number);
			}
		}

		@Override
		public void fillContent(DataEntity o) {
			if (o != null) {
				txtTitle.setText(o.displayname);
				imgView.getBackground().setLevel(1);
				// The size comes from getSize() rather than the size field and is formatted by
				// Common.formatSizeShow.
				txtNumber.setText(Common.formatSizeShow(o.getSize()));
			}
		}

	}
}
