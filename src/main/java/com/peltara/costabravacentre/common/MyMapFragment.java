package com.peltara.costabravacentre.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;

/**
 * The map fragment of the list, place and event screens. It holds the map that getMap hands to
 * them; the map is drawn by the maps library (a stand-in here, see stubs/).
 */
public class MyMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An empty container, because nothing is inflated for the map.
		return new FrameLayout(inflater.getContext());
	}

	/**
	 * Made the first time it is asked for; after that, the same map for the life of this fragment.
	 */
	public GoogleMap getMap() {
		if (map == null)
			map = new GoogleMap();
		return map;
	}
}
