/*
 * Adapts a list of POIs to rows of a search list and narrows it as the user types. The constructor
 * keeps the caller's list as the shown list and copies it into a snapshot. filter either rebuilds
 * the shown list from that snapshot or replaces it with a database result, reports a count to the
 * SearchView, then calls notifyDataSetChanged. getView binds each row's name, snippet and an icon
 * looked up in the application's pins, and a row click starts the main map activity with that
 * POI's fields as extras.
 */
package com.garrafen.poiloaderlite;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrafen.poiloaderlite.model.DbHelper;
import com.garrafen.poiloaderlite.model.POI;
import com.garrafen.poiloaderlite.model.ResultsReturnedSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Search list adapter. It filters in memory over a snapshot taken at construction, or by database
 * query when the record count reaches Max_Results, as SearchView then loads no list.
 */
public class ListViewAdapter extends BaseAdapter {
	private static final String TAG = ListViewAdapter.class.getSimpleName();

	/**
	 * The shown list starts as the caller's own list, so the in-place clear in filter empties that
	 * list too, until a database search replaces it with the query result.
	 */
	private List<POI> _poiList = null;
	private int Max_Results=0;
	Context _mContext;
	LayoutInflater _inflater;
	private ArrayList<POI> _arraylist;
	/**
	 * Record count compared with Max_Results to pick the filter mode, e.g. 1200 records with
	 * Max_Results 500 query the database, while 300 records filter in memory.
	 */
	private int _count;
	private MyApplication _myApp;
	private SearchView _searchView;

	public ListViewAdapter(Context context, List<POI> poisList,
			int recordCount, MyApplication myApp, SearchView searchView, int Max_Results) {
		_mContext = context;
		this._poiList = poisList;
		_inflater = LayoutInflater.from(_mContext);
		// The snapshot is copied before any filtering, so clearing _poiList later never loses the
		// full set needed for the empty-text reset.
		this._arraylist = new ArrayList<POI>();
		this._arraylist.addAll(poisList);
		this._count = recordCount;
		this._myApp = myApp;
		this._searchView = searchView;
		this.Max_Results = Max_Results;
	}

	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		TextView poiName;
		TextView poiInfo;
		ImageView icon;
	}

	@Override
	public int getCount() {
		return _poiList.size();
	}

	@Override
	public POI getItem(int position) {
		return _poiList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever filter narrows the list.
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		// A null view means no recycled row is available, so a new row is inflated and its holder
		// is stored as its tag.
		if (view == null) {
			holder = new ViewHolder();
			view = _inflater.inflate(R.layout.search_listview_item, null);
			holder.poiName = (TextView) view.findViewById(R.id.poiName);
			holder.poiInfo = (TextView) view.findViewById(R.id.poiInfo);
			holder.icon = (ImageView) view
					.findViewById(R.id.searchListViewIcon);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.poiName.setText(_poiList.get(position).name);
		holder.poiInfo.setText(_poiList.get(position).snippet);
		String iconKey = _poiList.get(position).icon;
		Log.d(TAG,"Icon Key: " + iconKey);
		Log.d(TAG, "shownNameToID.size(): " + _myApp.pins.shownNameToID.size());
		// The icon key must be a key of shownNameToID; the looked-up Integer is unboxed, so a
		// missing key fails here.
		final int iconID = _myApp.pins.shownNameToID.get(iconKey);
		holder.icon.setImageResource(iconID);
		// The listener reads _poiList at click time, and each bind replaces the previous listener
		// on a recycled row.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_mContext, POILoaderLiteMainMapActivity.class);
				intent.putExtra(_mContext.getString(R.string.poi_id), _poiList.get(position).id);
				intent.putExtra(_mContext.getString(R.string.poi_name), _poiList.get(position).name);
				intent.putExtra(_mContext.getString(R.string.poi_info), _poiList.get(position).snippet);
				intent.putExtra(_mContext.getString(R.string.poi_lat), _poiList.get(position).lat);
				intent.putExtra(_mContext.getString(R.string.poi_lng), _poiList.get(position).lng);
				intent.putExtra(_mContext.getString(R.string.poi_marker_name), _poiList.get(position).icon);
				intent.putExtra(_mContext.getString(R.string.poi_is_marker), _poiList.get(position).isMarker);
				String action = _mContext.getString(R.string.intentMapPOI);
				intent.setAction(action);
				// NEW_TASK lets the start work from a context that is not an Activity; CLEAR_TOP
				// reuses a running map activity by finishing those above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				_mContext.startActivity(intent);
			}
		});
		return view;
	}

	public void filter(String charText, int searchType) {
		// Text and fields are both lowered with the default locale and matched as substrings, so
		// "caf" matches the name "Café Central".
		charText = charText.toLowerCase(Locale.getDefault());
		// Cleared up front, so a searchType outside 0 to 2 leaves the list empty.
		_poiList.clear();
		// Empty text is checked before the record count, so it restores the whole snapshot in both
		// modes.
		if (charText.length() == 0) {
			_poiList.addAll(_arraylist);
			Log.d(TAG,"Results: " + _poiList.size());
			_searchView.showSearchResultsCount(_poiList.size());
		} else if (_count>=Max_Results) {
			// searchType: 0 = name, 1 = info, 2 = name or info
			if (searchType == 0) {
				// The text is bound as a query argument, so quotes stay as typed. Results are
				// capped at Max_Results, and the shown count is the query's own count.
				ResultsReturnedSearch resultsReturned = DbHelper.getPOIsNameLike(
						_mContext, _myApp, charText, TAG + ".filter", Max_Results);
				// Replaces the list reference, so later filters clear this result list rather than
				// the caller's.
				_poiList = resultsReturned.getPoiList();
				int resultCount = resultsReturned.getResultCount();
				Log.d(TAG,"Results: " + resultCount);
				_searchView.showSearchResultsCount(resultCount);
			} else if (searchType == 1) {
				ResultsReturnedSearch resultsReturned = DbHelper.getPOIsSnippetLike(
						_mContext, _myApp, charText, TAG + ".filter", Max_Results);
				_poiList = resultsReturned.getPoiList();
				int resultCount = resultsReturned.getResultCount();
				Log.d(TAG,"Results: " + resultCount);
				_searchView.showSearchResultsCount(resultCount);
			} else if (searchType == 2) {
				ResultsReturnedSearch resultsReturned = DbHelper.getPOIsNameOrSnippetLike(
						_mContext, _myApp, charText, TAG + ".filter", Max_Results);
				_poiList = resultsReturned.getPoiList();
				int resultCount = resultsReturned.getResultCount();
				Log.d(TAG,"Results: " + resultCount);
				_searchView.showSearchResultsCount(resultCount);
			}
		} else {
			if (searchType == 0) {
				for (POI poi : _arraylist) {
					if (poi.name.toLowerCase(Locale.getDefault()).contains(
							charText)) {
						_poiList.add(poi);
					}
				}
			} else if (searchType == 1) {
				for (POI poi : _arraylist) {
					if (poi.snippet.toLowerCase(Locale.getDefault()).contains(
							charText)) {
						_poiList.add(poi);
					}
				}
			} else if (searchType == 2) {
				for (POI poi : _arraylist) {
					if (poi.name.toLowerCase(Locale.getDefault()).contains(
							charText)
							|| poi.snippet.toLowerCase(Locale.getDefault())
									.contains(charText)) {
						_poiList.add(poi);
					}
				}
			}
			Log.d(TAG,"Results: " + _poiList.size());
			_searchView.showSearchResultsCount(_poiList.size());
		}
		// Reached after every branch, so the list view redraws from the new _poiList.
		notifyDataSetChanged();
	}
}
