// Plain stand-in for the Play services SupportMapFragment, written for this project.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows an empty FrameLayout where the map would be.
 */
public class SupportMapFragment extends Fragment {
	private GoogleMap _map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/**
	 * The same map every time. It reads this fragment's view for its size.
	 */
	public GoogleMap getMap() {
		if (_map == null) {
			_map = new GoogleMap(getActivity(), this);
		}
		return _map;
	}
}
