/*
 * Shows a paged list of places for the type passed in the intent extras, with category and city
 * filter panels, a map mode and a compass feed for the list rows. Reaching the list footer,
 * picking a filter entry or opening the map starts a CBQuery, which asks CBApi for categories,
 * cities and one page of places when the network is up. In onPostExecute each reply that is
 * missing is replaced by rows from the local SQLite database, and the results go to the
 * paintSpinner methods and paintContent. Paging state, the filter ids, update and tascaActual are
 * shared by the click handlers, the scroll listener and the task, and myPlaces backs both the list
 * adapter and the map markers. Orientation events reach the adapter at most once per Handler tick
 * of PERIOD milliseconds.
 */
package com.peltara.costabravacentre;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.peltara.costabravacentre.adapter.AdapterCategory;
import com.peltara.costabravacentre.adapter.AdapterCity;
import com.peltara.costabravacentre.adapter.AdapterPlace;
import com.peltara.costabravacentre.common.Common;
import com.peltara.costabravacentre.common.MyMapFragment;
import com.peltara.costabravacentre.object.CBCategory;
import com.peltara.costabravacentre.object.CBCity;
import com.peltara.costabravacentre.object.CBConstant;
import com.peltara.costabravacentre.object.CBPlace;
import com.peltara.costabravacentre.object.CBType;
import com.peltara.costabravacentre.sqlite.MySQLiteHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onItemClick serves the places list and both filter panels and tells them apart by the
 * parent's view id. Sensor callbacks feed the compass, and info window clicks open a place.
 */
public class CBListKids extends FragmentActivity implements AdapterView.OnItemClickListener, SensorEventListener, GoogleMap.OnInfoWindowClickListener{
	ListView listViewCategory;
	ProgressBar loadMoreSpinner;
	/**
	 * Set to true by every city or category pick and cleared when opening the map starts a query.
	 * It starts true, so the first opening of the map always reloads.
	 */
	boolean update	=	true;
	TextView loadMoreText;
	FrameLayout loadMoreHeader;
	View loadMoreView;
	ListView listViewCity;
	ListView listViewPlaces;
	AdapterPlace adapterPlaces;
	AdapterCategory adapterCategories;	
	AdapterCity adapterCities;
	ArrayList<CBPlace> myPlaces;

	/**
	 * Built by setUpMap from the user's position and every drawn marker. The one-shot camera
	 * listener in setUpMapIfNeeded reads it.
	 */
	LatLngBounds bounds	= null;
	ArrayList<CBCategory> myCategories = null;
	ArrayList<CBCity> myCities = null;

	/**
	 * -1 means no filter. The database fallback lists add an entry with id -1, so at start that
	 * entry is the one marked as selected.
	 */
	int idCategory = -1;
	int idCity = -1;

	/**
	 * The latest query task. The panel buttons react only once it exists and has FINISHED, so they
	 * do nothing until the first query completes. The scroll and item handlers refuse to start a
	 * second task while this one is RUNNING.
	 */
	CBQuery tascaActual 	= null;
	/**
	 * total_records from the last server page, or the list size after a database load. Reset to 0
	 * whenever paging restarts.
	 */
	int totalItems 			= 0;
	/**
	 * Starts true so that the footer, visible on an empty list, triggers the first page load from
	 * onScroll.
	 */
	boolean loadingMore   	= true;
	/**
	 * Page index sent with the next query. paintContent advances it only when a server reply
	 * carried "data", and every filter change resets it to 0.
	 */
	private int actualPage 	= 0;

	/**
	 * Static handle to the current instance, set in onCreate and passed to the tasks and
	 * animations as their Context.
	 */
	static Activity myActivity	= null;    
	private TextView actionBarText;
	private RelativeLayout actionBarColor;
	private LinearLayout actionBarBackBtn;
	private LinearLayout btnFilter;
	private LinearLayout btnWorld;
	private LinearLayout btnCity;
	private ImageView btnWorldIcon;
	private FrameLayout listShadow;
	private LinearLayout listFilterBottom;
	private LinearLayout listCityBottom;

	private CBType selectedType;
	private GoogleMap mMap;

	private DisplayImageOptions imgDisplayOptions;

	TextView offLine;
	private Marker marker;	

	/**
	 * COMPASS
	 */
	private static SensorManager sensorService;
	private ImageView compass;
	private Sensor sensor;
	private Location target;
	private Location myLocation;

	/**
	 * Replaced by a new Handler each time paintContent handles a server page. processSensors
	 * always reposts through whatever this field holds at that moment.
	 */
	Handler handler;
	boolean firstTime;
	/**
	 * Milliseconds between processSensors ticks. flag is raised on each tick and lowered by the
	 * next sensor event, so at most one azimuth per tick reaches the adapter.
	 */
	int PERIOD = 200;
	boolean flag = false;
	boolean isHandlerLive =  false;
	private ImageLoader imageLoader;
	LinearLayout listMap;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById below, and myActivity must be set before
		// the image loader setup that uses it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cblist);
		myActivity	=	this;

		offLine = (TextView)findViewById(R.id.text_offline);

		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so it is initialised only if no earlier screen
		// has done it. The options below show a stub while loading and cache thumbnails in memory
		// and on disc.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(myActivity));    	
		}
		imgDisplayOptions = new DisplayImageOptions.Builder() 	    	
				.showStubImage(R.drawable.ic_stub)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(myActivity));
		}
		// The type comes from the launching intent's extras. Its colour and name theme the action
		// bar and both filter panels, and it is handed to the adapters.
		selectedType = new CBType(getIntent().getExtras());

		listViewCategory	= (ListView)findViewById(R.id.CBList_list_filter);
		listViewCity 		= (ListView)findViewById(R.id.CBList_list_city);
		listShadow 			= (FrameLayout)findViewById(R.id.CBList_filter_shadow);
		listFilterBottom 	= (LinearLayout)findViewById(R.id.CBList_list_filter_layout);
		listCityBottom 		= (LinearLayout)findViewById(R.id.CBList_list_city_layout);

		actionBarColor	= (RelativeLayout)findViewById(R.id.actionbar_cblist);
		actionBarText	= (TextView)findViewById(R.id.actionbar_title);
		actionBarColor.setBackgroundColor(getResources().getColor(selectedType.getColor()));
		actionBarText.setText(selectedType.getName());
		listFilterBottom.setBackgroundColor(getResources().getColor(selectedType.getColor()));
		listCityBottom.setBackgroundColor(getResources().getColor(selectedType.getColor()));

		// Both filter lists and the places list report to this activity's onItemClick, which
		// switches on the parent id.
		listViewCategory.setOnItemClickListener(this);
		listViewCity.setOnItemClickListener(this);
		Typeface faceBody = Typeface.createFromAsset(getAssets(), CBConstant.fontCostaBrava);
		actionBarText.setTypeface(faceBody);

		/**
		 * LOAD MORE 
		 */
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer view is inflated with no parent, because the ListView takes ownership of it
		// when it is added as a footer.
		loadMoreView = mInflater.inflate(R.layout.loadmore_places, null, false);

		loadMoreSpinner = (ProgressBar) loadMoreView.findViewById(R.id.load_more_spinner);
		loadMoreHeader = (FrameLayout) loadMoreView.findViewById(R.id.load_more_header);
		loadMoreText = (TextView) loadMoreView.findViewById(R.id.load_more_text);

		loadMoreView.setClickable(false);

		listViewPlaces		= (ListView)findViewById(R.id.CBList_list);
		myPlaces			= new ArrayList<CBPlace>();
		adapterPlaces		= new AdapterPlace(this, R.layout.row_place, myPlaces, selectedType);
		// The footer is added before setAdapter, because older Android versions reject
		// addFooterView once an adapter is set. Its count is then included in totalItemCount in
		// onScroll.
		listViewPlaces.addFooterView(loadMoreView);
		listViewPlaces.setOnItemClickListener(this);
		listViewPlaces.setAdapter(adapterPlaces);  
		listViewPlaces.setDividerHeight(0);

		listMap			= (LinearLayout)findViewById(R.id.CBList_map);	
		// The map container stays hidden until the world button opens map mode.
		listMap.setVisibility(View.GONE);		

		actionBarBackBtn	= (LinearLayout)findViewById(R.id.btn_back);
		actionBarBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back closes one layer per press. With the map open, it leaves the map only when
				// no panel is open; otherwise it closes the open panel and the map stays. Without
				// the map it closes an open panel, and with nothing open it finishes the activity.
				if(btnWorld.isSelected()){
					if(btnWorld.isSelected() && !btnFilter.isSelected() && !btnCity.isSelected()){
						btnCity.setVisibility(View.VISIBLE);
						btnWorldIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_world));
						btnWorld.setSelected(false);
						runSlideAnimationOutMap(myActivity, listViewPlaces, listMap);
					}
					if(btnFilter.isSelected()){
						listShadow.setVisibility(View.GONE);
						listFilterBottom.setVisibility(View.GONE);						
						btnFilter.setSelected(false);
					}
					if(btnCity.isSelected()){
						listShadow.setVisibility(View.GONE);
						listCityBottom.setVisibility(View.GONE);
						btnCity.setSelected(false);
					}

				}else if(btnFilter.isSelected()){
					listShadow.setVisibility(View.GONE);
					listFilterBottom.setVisibility(View.GONE);
					btnFilter.setSelected(false);
				}else if(btnCity.isSelected()){
					listShadow.setVisibility(View.GONE);
					listCityBottom.setVisibility(View.GONE);
					btnCity.setSelected(false);
				}else{
					finish();
				}
			}
		});

		/**
		 * SCROOLLISTENER
		 */
		listViewPlaces.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The footer counts as an item, so equality means the footer is on screen.
				// Example: 10 places plus the footer give 11 items; with first visible 5 and 6
				// visible, 5+6 = 11 and the next page loads. An empty list gives 0+1 = 1, which
				// starts the very first query.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if((lastInScreen == totalItemCount) && loadingMore ) {
					// A PENDING or FINISHED task allows a new one; only a RUNNING task blocks it.
					if (tascaActual == null || (tascaActual != null && tascaActual.getStatus() != AsyncTask.Status.RUNNING)) {
						loadMoreText.setText(R.string.load_more_yep);
						loadMoreSpinner.setVisibility(View.VISIBLE);
						// The task copies actualPage, idCategory and idCity now, so later changes
						// to these fields do not affect a request already started.
						tascaActual = (CBQuery) new CBQuery(myActivity, actualPage, loadMoreSpinner, idCategory, idCity).execute();
					}
				}
			}
		});

		btnFilter	= (LinearLayout)findViewById(R.id.btn_filter);
		// The filter, world and city buttons start hidden. paintSpinnerCategories shows the filter
		// button, paintSpinnerCities shows the city button, and paintContent shows the world
		// button after a server page.
		btnFilter.setVisibility(View.GONE);
		btnFilter.setSelected(false);
		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks while no query has run or one is still pending or running are ignored.
				if(tascaActual != null){
					if(tascaActual.getStatus().equals(AsyncTask.Status.FINISHED)){
						// The city and filter panels share listShadow, so opening one panel first
						// closes the other.
						if(btnCity.isSelected()){
							listShadow.setVisibility(View.GONE);
							listCityBottom.setVisibility(View.GONE);
							btnCity.setSelected(false);
						}
						if(btnFilter.isSelected()){
							listShadow.setVisibility(View.GONE);
							listFilterBottom.setVisibility(View.GONE);
							btnFilter.setSelected(false);
						}else{
							listShadow.setVisibility(View.VISIBLE);
							listFilterBottom.setVisibility(View.VISIBLE);
							btnFilter.setSelected(true);
						}
					}
				}
			}
		});

		btnWorld		= (LinearLayout)findViewById(R.id.btn_world);
		btnWorldIcon	= (ImageView)findViewById(R.id.btn_world_icon);
		btnWorld.setVisibility(View.GONE);		
		btnWorld.setSelected(false);
		btnWorld.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(tascaActual != null){
					if(tascaActual.getStatus().equals(AsyncTask.Status.FINISHED)){
						// Leaving map mode is allowed only with both panels closed. With a panel
						// open, the only effect further down is closing the filter panel.
						if(btnWorld.isSelected() && !btnFilter.isSelected() && !btnCity.isSelected() ){					
							btnCity.setVisibility(View.VISIBLE);
							btnWorldIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_world));
							btnWorld.setSelected(false);
							runSlideAnimationOutMap(myActivity, listViewPlaces, listMap);
						}else if(!btnWorld.isSelected() && !btnFilter.isSelected() && !btnCity.isSelected()){
							// Opening the map empties the list and restarts paging only when a new
							// query follows, that is, on first use or after a filter change
							// (update is true). Otherwise the map keeps its markers and the list
							// keeps the places they belong to.
							if (update) {
								loadMoreText.setText(R.string.load_more_yep);
								loadMoreSpinner.setVisibility(View.VISIBLE);		
								adapterPlaces.clear();
								totalItems 	= 0;
								loadingMore = true;
								actualPage 	= 0;
							}
							btnCity.setVisibility(View.VISIBLE);
							btnWorldIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_list));
							// Map mode is selected before the query starts, so onPreExecute shows
							// the progress dialog and doInBackground requests places in map form.
							btnWorld.setSelected(true);
							runSlideAnimationInMap(myActivity, listMap, listViewPlaces);
							if (update) {
								tascaActual = (CBQuery) new CBQuery(myActivity, actualPage,loadMoreSpinner, idCategory, idCity).execute();
								update		= false;
							}
						}

						// An open filter panel is closed even when the map did not toggle. An open
						// city panel is left as it is.
						if(btnFilter.isSelected()){
							listShadow.setVisibility(View.GONE);
							listFilterBottom.setVisibility(View.GONE);
							btnFilter.setSelected(false);
						}
					}
				}
			}
		});	
		btnCity		= (LinearLayout)findViewById(R.id.btn_city);		
		btnCity.setVisibility(View.GONE);
		btnCity.setSelected(false);
		btnCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(tascaActual != null){
					if(tascaActual.getStatus().equals(AsyncTask.Status.FINISHED)){
						if(btnFilter.isSelected()){
							listShadow.setVisibility(View.GONE);
							listFilterBottom.setVisibility(View.GONE);
							btnFilter.setSelected(false);
						}

						// This toggle opens or closes the city panel. The filter panel was closed
						// just above because the two share the shadow.
						if(btnCity.isSelected()){
							listShadow.setVisibility(View.GONE);
							listCityBottom.setVisibility(View.GONE);
							btnCity.setSelected(false);
						}else{
							listShadow.setVisibility(View.VISIBLE);
							listCityBottom.setVisibility(View.VISIBLE);
							btnCity.setSelected(true);
						}
					}
				}
			}
		});		
	}

	/**
	 * The map is fetched from the fragment once and kept. A one-shot camera listener is attached
	 * on every call. setUpMap then redraws only when there are places.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = ((MyMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		}

		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				// On the first camera change after setup, the camera fits bounds with 20 px
				// padding and then zooms out half a level if that stays above the minimum.
				// Example: fit at zoom 11 gives 10.5, animated over 500 ms. Clearing the listener
				// stops these moves from firing it again.
				int padding=20;
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
				float zoomOut = mMap.getCameraPosition().zoom - 0.5f;
				if(mMap.getMinZoomLevel() < zoomOut){		        		
					mMap.animateCamera(CameraUpdateFactory.zoomTo( zoomOut ),500,null);
				}
				// Remove the listener after the first camera change.
				mMap.setOnCameraChangeListener(null);
			}
		});     

		// Check if we were successful in obtaining the map.
		if (mMap != null && myPlaces.size()>0) {
			// The Map is verified. It is now safe to manipulate the map.
			setUpMap();
		}
	}	

	private void setUpMap() {

		// Clearing first means each call redraws the user marker and one marker per place in
		// myPlaces, with no duplicates from earlier pages.
		mMap.clear();
		mMap.setMyLocationEnabled(true);
		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.getUiSettings().setAllGesturesEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(true);
		mMap.getUiSettings().setCompassEnabled(true);

		// The user's position comes from the "perfil" preferences as strings, with the CBConstant
		// defaults as fallback. A stored value that is not a number makes parseDouble throw.
		SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
		String myLatString	= settings.getString("lat", String.valueOf(CBConstant.DEFAULT_LAT));
		String myLonString	= settings.getString("lon", String.valueOf(CBConstant.DEFAULT_LON));
		LatLng myPos	= new LatLng(Double.parseDouble(myLatString),Double.parseDouble(myLonString));
		Marker myposmarker = mMap.addMarker(new MarkerOptions().position(myPos).icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_user_in)).title(getResources().getString(R.string.my_pos)).anchor(0.5f,0.5f));
		// The bounds always contain the user marker, so a list whose places have no coordinates
		// still yields valid bounds.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(myposmarker.getPosition());
		MarkerOptions myMarker;
		for (int i=0;i<myPlaces.size();i++){
			// Place coordinates are strings; a place without them, that has no compass either,
			// has no marker.
			if (myPlaces.get(i).getMyCompass() == null)
				continue;
			LatLng poiPosition	= new LatLng(Double.parseDouble(myPlaces.get(i).getLatitude()), Double.parseDouble(myPlaces.get(i).getLongitude()));			
			myMarker	=	new MarkerOptions().position(poiPosition).title(myPlaces.get(i).getName()).snippet(myPlaces.get(i).getAddress()+", "+myPlaces.get(i).getCity()).icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_poi));
			mMap.addMarker(myMarker);
			builder.include(myMarker.getPosition());
		}
		bounds = builder.build();
		// Taps on any info window go to onInfoWindowClick. The custom adapter supplies the whole
		// window view.
		mMap.setOnInfoWindowClickListener(this);
		mMap.setInfoWindowAdapter(new InfoWindowAdapterCBC());

		// The camera first centres on the user at zoom 9. The camera listener set in
		// setUpMapIfNeeded then refits it to all markers.
		CameraPosition camPos =new CameraPosition.Builder()
				.target(myPos)
				.zoom(9)
				.build();		
		CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(camPos);

		mMap.animateCamera(cameraUpdate);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Markers are matched to places by name, since a marker carries only title and snippet.
		// The first place whose name equals the title opens in CBPoi, and the window is hidden for
		// each place checked before it. A title that matches no place, such as the user's own
		// marker, only closes the window.
		int i=0;
		boolean found =false;
		while(i < myPlaces.size() && !found){
			if (myPlaces.get(i).getName().equals(marker.getTitle())) {
				found = true;
				Intent intent = new Intent(this, CBPoi.class);
				intent.putExtras(myPlaces.get(i).getBundle());
				startActivity(intent);
			}else{
				marker.hideInfoWindow();
			}
			i++;
		}

	}

	/**
	 * GENERAR EL CONTINGUT DEL SPINNER 
	 * @throws JSONException 
	 */
	private void paintSpinnerCategories(JSONObject jsonCategories) throws JSONException{

		// Categories 6 and 7 are dropped. The index advances only when nothing is removed, so
		// adjacent matches are not skipped. Example: ids [6, 7, 3]: at i=0, 6 is removed, giving
		// [7, 3]; still at i=0, 7 is removed, giving [3]; 3 is kept.
		myCategories	=	CBCategory.getCategories(jsonCategories.getJSONArray("data"), getBaseContext());
		int i = 0;
		while (i<myCategories.size()){
			int categoryId = myCategories.get(i).getId();
			if(categoryId==6 || categoryId==7){
				myCategories.remove(i);
			}else{
				i++;
			}
		}

		adapterCategories	= new AdapterCategory(this, R.layout.row_category, myCategories, selectedType);
		listViewCategory.setAdapter(adapterCategories);
		listViewCategory.setDividerHeight(0);

		// The button appears once data exists. The panel and shadow stay closed until the user
		// opens them.
		btnFilter.setVisibility(View.VISIBLE);
		listFilterBottom.setVisibility(View.GONE);
		listShadow.setVisibility(View.GONE);

		// Selection is recomputed from idCategory. If no entry has that id, for example -1 in a
		// server list with no "all" entry, no row is marked.
		for(i=0; i<myCategories.size(); i++){
			if (idCategory == myCategories.get(i).getId()){
				myCategories.get(i).setSelected(true);
				idCategory	= myCategories.get(i).getId();
			}else{
				myCategories.get(i).setSelected(false);
			}
		}
		adapterCategories.notifyDataSetChanged();

	}
	private void paintSpinnerCategories(List<CBCategory> arrayCategories) {		

		myCategories = new ArrayList<CBCategory>();	

		// The database path puts an "all" entry with id -1 first, so the list offers a way to
		// clear the filter. The selection loop below resets its initial flag from idCategory.
		CBCategory firstCategory = new CBCategory(-1, getBaseContext().getResources().getString(R.string.cb_all), true);
		myCategories.add(firstCategory);
		myCategories.addAll(arrayCategories);
		int i = 0;
		while (i<myCategories.size()){
			int categoryId = myCategories.get(i).getId();
			if(categoryId==6 || categoryId==7){
				myCategories.remove(i);
			}else{
				i++;
			}
		}
		adapterCategories	= new AdapterCategory(this, R.layout.row_category, myCategories, selectedType);
		listViewCategory.setAdapter(adapterCategories);
		listViewCategory.setDividerHeight(0);

		btnFilter.setVisibility(View.VISIBLE);
		listFilterBottom.setVisibility(View.GONE);
		listShadow.setVisibility(View.GONE);

		for(i=0; i<myCategories.size(); i++){
			if (idCategory == myCategories.get(i).getId()){
				myCategories.get(i).setSelected(true);
				idCategory	= myCategories.get(i).getId();
			}else{
				myCategories.get(i).setSelected(false);
			}
		}
		adapterCategories.notifyDataSetChanged();
	}	

	private void paintSpinnerCities(JSONObject jsonCities) throws JSONException{

		// The server list is used as given. Unlike the database path, no "all" entry is added and
		// no ids are removed.
		myCities	= CBCity.getCities(jsonCities.getJSONArray("data"), getBaseContext());
		adapterCities	= new AdapterCity(this, R.layout.row_category, myCities, selectedType);
		listViewCity.setAdapter(adapterCities);
		listViewCity.setDividerHeight(0);

		btnCity.setVisibility(View.VISIBLE);
		listCityBottom.setVisibility(View.GONE);
		listShadow.setVisibility(View.GONE);

		for(int i=0; i<myCities.size(); i++){
			if (idCity == myCities.get(i).getId()){
				myCities.get(i).setSelected(true);
				idCity	= myCities.get(i).getId();
			}else{
				myCities.get(i).setSelected(false);
			}
		}
		adapterCities.notifyDataSetChanged();

	}

	private void paintSpinnerCities(List<CBCity> arrayCities) {

		myCities 	= new ArrayList<CBCity>();
		// The "all cities" entry with id -1 leads the database list, so at start, with idCity -1,
		// it is the one selected.
		CBCity firstCity 	= new CBCity(-1, getBaseContext().getResources().getString(R.string.cb_all_cities), true);
		myCities.add(firstCity);
		myCities.addAll(arrayCities);
		adapterCities	= new AdapterCity(this, R.layout.row_category, myCities, selectedType);
		listViewCity.setAdapter(adapterCities);
		listViewCity.setDividerHeight(0);

		btnCity.setVisibility(View.VISIBLE);
		listCityBottom.setVisibility(View.GONE);
		listShadow.setVisibility(View.GONE);

		for(int i=0; i<myCities.size(); i++){
			if (idCity == myCities.get(i).getId()){
				myCities.get(i).setSelected(true);
				idCity	= myCities.get(i).getId();
			}else{
				myCities.get(i).setSelected(false);
			}
		}
		adapterCities.notifyDataSetChanged();

	}

	/**
	 * There are two sources. A non-null jsonResult is one server page, and arrayPlaces is not
	 * read. A null jsonResult means arrayPlaces holds the complete database result. Places are
	 * appended, so callers clear the adapter before page 0.
	 */
	private void paintContent(JSONObject jsonResult, List<CBPlace> arrayPlaces) throws JSONException {	

		ArrayList<CBPlace> newList;
		if (jsonResult!=null) {
			if (jsonResult.has("data")) {
				newList 	= CBPlace.getPlaces(jsonResult.getJSONArray("data"), selectedType, myActivity,true);
				// A reply without "data" adds nothing and keeps the page index, so the next scroll
				// asks for the same page again.
				actualPage++;
			} else {
				newList = new ArrayList<CBPlace>();
			}
			btnWorld.setVisibility(View.VISIBLE);			
			myPlaces.addAll(newList);
		} else {
			// The map button is hidden for database results, so map mode is reachable only with
			// server data.
			btnWorld.setVisibility(View.GONE);
			myPlaces.addAll(arrayPlaces);

		}

		adapterPlaces.notifyDataSetChanged();
		if(jsonResult!= null){
			if (jsonResult.has("pagination")) {
				try {
					// total_records is compared with the list size after this page is added.
					// Example: total "45" with 20 places loaded means 45 > 20, so paging
					// continues; once 45 are loaded, 45 >= 45 stops it. If the list ever exceeds
					// the total, neither branch runs and loadingMore keeps its old value.
					totalItems = Integer.valueOf(jsonResult.getJSONObject("pagination").getString("total_records"));

					if (totalItems>myPlaces.size()) {
						loadingMore = true;
						loadMoreText.setText(R.string.load_more_yep);

					} else if (totalItems>=myPlaces.size()) {
						loadingMore = false;
						loadMoreSpinner.setVisibility(View.GONE);
						loadMoreHeader.setVisibility(View.VISIBLE);
						loadMoreText.setText(R.string.load_more_no_places);		

					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					loadingMore = false;
					loadMoreSpinner.setVisibility(View.GONE);
					loadMoreHeader.setVisibility(View.VISIBLE);
					loadMoreText.setText(R.string.load_more_no_places);		

				} catch (JSONException e) {
					e.printStackTrace();
					loadingMore = false;
					loadMoreSpinner.setVisibility(View.GONE);
					loadMoreHeader.setVisibility(View.VISIBLE);
					loadMoreText.setText(R.string.load_more_no_places);		

				}
			}
		}else{
			// A database load arrives in one piece, so the total is its size and paging stops.
			totalItems	= myPlaces.size();
			loadingMore = false;
			loadMoreSpinner.setVisibility(View.GONE);
			loadMoreHeader.setVisibility(View.VISIBLE);
			loadMoreText.setText(R.string.load_more_no_places);		
		}

		// Markers are redrawn only in map mode with places. Otherwise any old markers are removed
		// so they cannot outlive a filter change.
		if(btnWorld.isSelected() && myPlaces.size()>0){
			setUpMapIfNeeded();
		}else{
			if(mMap != null){
				mMap.clear();
			}

		}

		if(jsonResult!= null){
			// Compass setup happens only after server replies. A database-only session never
			// registers the sensor or starts the tick.
			handler = new Handler();
			sensorService = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			sensor = sensorService.getDefaultSensor(Sensor.TYPE_ORIENTATION); 
			/*
			 * if we have the sensor than we register our sensor manager to listen to the updates of the same. 
			 */
			if (sensor!= null) {
				// Each page that arrives from the server runs this block again, which posts
				// processSensors once more.
				sensorService.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
				if (CBConstant.inDebug) {
					Log.i("Compass MainActivity", "Registerered for ORIENTATION Sensor");
				}
			} else {  /* so at this point we know we failed to get the sensor hence we log an error and tell the user too */
				if (CBConstant.inDebug) {
					Log.e("Compass MainActivity", "Registerered for ORIENTATION Sensor");
					Toast.makeText(this, "ORIENTATION Sensor not found", Toast.LENGTH_LONG).show();
				}
			}

			//Register sensor listener
			sensorService.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

			// Starts the tick that raises flag every PERIOD ms; see processSensors.
			handler.post(processSensors);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before the first server page, sensorService is null and resuming does nothing.
		// Afterwards the listener is registered again and the tick restarts.
		if(sensorService!= null){
			sensorService.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			if(handler!= null && processSensors!=null){
				handler.post(processSensors);
			}
		}
	}

	@Override
	public void onPause() {
		if(handler!= null && processSensors!=null){
			// Stopping the tick keeps flag down, so the adapter gets no compass updates while
			// paused; the listener is unregistered too, and onResume registers it again.
			handler.removeCallbacks(processSensors);
		}
		if(sensorService!= null){
			sensorService.unregisterListener(this);
		}
		super.onPause();
	}

	/**
	 * An unfinished query is cancelled so its result is never delivered to this finished activity.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (this.tascaActual != null) {
			if (!this.tascaActual.getStatus().equals(AsyncTask.Status.FINISHED)) {
				this.tascaActual.cancel(true);
				// A cancelled task never reaches onPostExecute, so its map dialog is closed here.
				if ((this.tascaActual.dialog != null) && this.tascaActual.dialog.isShowing()) {
					this.tascaActual.dialog.dismiss();
				}
			}
		}
		// Nulling the static manager keeps onResume and onPause of a later instance from acting
		// before it sets up its own.
		if(sensor!= null){
			sensorService.unregisterListener(this);
			sensorService = null;
		}

	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.CBList_list:
			// The load-more footer sits at the position after the last place and opens nothing.
			if (position >= adapterPlaces.getCount())
				break;
			Intent intent = new Intent(this, CBPoi.class);
			intent.putExtras(adapterPlaces.getItem(position).getBundle());			
			startActivity(intent);

			break;
		case R.id.CBList_list_city:
			// A pick counts only while the city panel is open and no query is running. The clicked
			// entry is found by equality and its id becomes the filter. Example: tapping row 2
			// sets idCity to myCities.get(2).getId(). Paging then restarts at page 0 with a new
			// query.
			if(btnCity.isSelected() && (tascaActual == null ||  (tascaActual != null && tascaActual.getStatus() !=AsyncTask.Status.RUNNING))){

				listShadow.setVisibility(View.GONE);
				listCityBottom.setVisibility(View.GONE);
				btnCity.setSelected(false);

				for(int i=0; i<myCities.size(); i++){
					if(myCities.get(position).equals(myCities.get(i))){
						myCities.get(i).setSelected(true);
						idCity	= myCities.get(i).getId();
					}else{
						myCities.get(i).setSelected(false);
					}
				}
				adapterCities.notifyDataSetChanged();
			
				loadMoreText.setText(R.string.load_more_yep);
				loadMoreSpinner.setVisibility(View.VISIBLE);	
				adapterPlaces.clear();
				totalItems 	= 0;
				loadingMore = true;
				actualPage 	= 0;
				tascaActual = (CBQuery) new CBQuery(myActivity, actualPage, loadMoreSpinner, idCategory, idCity).execute();
				// The next opening of the map must query again, because the list now belongs to
				// the new filter.
				update		= true;			
			}
			break;		

		case R.id.CBList_list_filter:
			// This mirrors the city case. The chosen idCategory goes into the constructor slot
			// named idType, which is how the category choice reaches the request.
			if(btnFilter.isSelected() && (tascaActual == null ||  (tascaActual != null && tascaActual.getStatus() !=AsyncTask.Status.RUNNING))){

				listShadow.setVisibility(View.GONE);
				listFilterBottom.setVisibility(View.GONE);
				btnFilter.setSelected(false);

				for(int i=0; i<myCategories.size(); i++){
					if(myCategories.get(position).equals(myCategories.get(i))){
						myCategories.get(i).setSelected(true);
						idCategory	= myCategories.get(i).getId();
					}else{
						myCategories.get(i).setSelected(false);
					}
				}
				adapterCategories.notifyDataSetChanged();				
				loadMoreText.setText(R.string.load_more_yep);
				loadMoreSpinner.setVisibility(View.VISIBLE);		
				adapterPlaces.clear();
				totalItems 	= 0;
				loadingMore = true;
				actualPage 	= 0;
				tascaActual = (CBQuery) new CBQuery(myActivity, actualPage, loadMoreSpinner, idCategory, idCity).execute();
				update		= true;			
			}
			break;

		default:
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 * Mètode que permet tornar al mainfragment amb el botó de navegació inferior del dispositiu
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super runs first, and its result is returned unless a map or panel layer was closed. In
		// that case false is returned after closing exactly one layer, using the same rules as the
		// on-screen back button.
		boolean result = super.onKeyDown(keyCode, event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(btnWorld.isSelected()){
				if(btnWorld.isSelected() && !btnFilter.isSelected() && !btnCity.isSelected() ){					
					btnCity.setVisibility(View.VISIBLE);
					btnWorldIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_world));
					btnWorld.setSelected(false);
					runSlideAnimationOutMap(myActivity, listViewPlaces, listMap);
				}
				if(btnFilter.isSelected()){
					listShadow.setVisibility(View.GONE);
					listFilterBottom.setVisibility(View.GONE);						
					btnFilter.setSelected(false);
				}
				if(btnCity.isSelected()){
					listShadow.setVisibility(View.GONE);
					listCityBottom.setVisibility(View.GONE);
					btnCity.setSelected(false);
				}
				result = false;
			}else if(btnCity.isSelected()){
				listShadow.setVisibility(View.GONE);
				listCityBottom.setVisibility(View.GONE);
				btnCity.setSelected(false);
				result = false;
			}else if(btnFilter.isSelected()){
				listShadow.setVisibility(View.GONE);
				listFilterBottom.setVisibility(View.GONE);
				btnFilter.setSelected(false);
				result = false;
			}
			break;
		}
		return result;
	}
	
	/**
	 * One request round. It captures the page and filters at construction, fetches three JSON
	 * replies off the main thread, and in onPostExecute paints each one or its database fallback
	 * into the activity's shared fields.
	 */
	public class CBQuery extends AsyncTask<String, Void, String> {
		private Context context;

		private int actualPage;
		private ProgressBar loadMoreSpinner;
		private JSONObject jsonResult;
		private JSONObject jsonResultCategories;
		private JSONObject jsonResultCities;
		private int idType;
		private String date;
		private int idCity;
		private ProgressDialog dialog;


		public CBQuery(Context context, int actualPage, ProgressBar loadMoreSpinner, int idType, int idCity) {
			this.context 			= context;
			this.actualPage 		= actualPage;
			this.loadMoreSpinner 	= loadMoreSpinner;
			this.idType 			= idType;
			this.idCity				= idCity;
			this.jsonResult 		= null;
			this.jsonResultCategories = null;
			this.jsonResultCities	= null;
			Calendar selectedDay 	= Calendar.getInstance();
			// Today's date as year-MM-dd. Calendar months start at 0, hence the +1; month index 2
			// becomes "03", and day 5 becomes "05".
			this.date= selectedDay.get(Calendar.YEAR) + "-" + String.format("%02d", (selectedDay.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", selectedDay.get(Calendar.DAY_OF_MONTH));
		}

		@Override
		protected void onPreExecute() {
			// For page 0 the list is fresh, so the footer header is hidden; later pages show it
			// under the loaded rows. A blocking dialog appears only in map mode.
			this.loadMoreSpinner.setVisibility(View.VISIBLE);
			if (this.actualPage > 0) {
				loadMoreHeader.setVisibility(View.VISIBLE);
			} else {
				loadMoreHeader.setVisibility(View.GONE);
			}
			if (btnWorld.isSelected()){
				dialog = ProgressDialog.show(CBListKids.this, "", getString(R.string.load_more_yep), false);
			}
		}

		@Override
		protected String doInBackground(String... params) {			
 			// When offline, all three replies stay null and onPostExecute substitutes database
 			// data for each.
 			if (Common.isNetworkAvailable(context)) {
 				jsonResultCategories	=	CBApi.cbTYPES_KIDS(context, idCity);
 				jsonResultCities 		= CBApi.cbCITIES(context, idType, -1 /*idCategory*/, true);
 				if(btnWorld.isSelected()){
 					// Places are always requested with category -1, as are the cities and the
 					// database fallback: the panel's choice is the type. The final flag differs
 					// between map and list mode.
 					this.jsonResult 		= CBApi.cbPLACES(context, this.idType, -1 /*idCategory*/, this.idCity, this.actualPage, true, date, true);
 				}else{
 					this.jsonResult 		= CBApi.cbPLACES(context, this.idType, -1 /*idCategory*/, this.idCity, this.actualPage, true,date,false);
 				}
 			} 			
			return "end";
		}

		@Override
		protected void onPostExecute(final String result) {
			try {
				// The offline banner is only ever shown by this task, never hidden by it.
				if(!Common.isNetworkAvailable(context)){
					offLine.setVisibility(View.VISIBLE);
				}
				MySQLiteHelper myDbHelper = new MySQLiteHelper(context);
				try {
					// The database is created on every run. Failure to create it is raised as an
					// Error, which is not caught here.
					myDbHelper.createDataBase();
				} catch (IOException ioe) {
					throw new Error("Unable to create database");
				}
				// Each of the three replies follows the same rule. A non-null reply that succeeded
				// is painted; a non-null reply that failed hides its button; a null reply falls
				// back to the database.
				if (jsonResultCategories != null) {
					// A reply counts as success only when it has a "request" object whose "error"
					// string ends in "00".
					if (jsonResultCategories.has("request") && jsonResultCategories.getJSONObject("request").getString("error").endsWith("00")) {
						paintSpinnerCategories(jsonResultCategories);
					} else {
						btnFilter.setVisibility(View.GONE);
					}				
				} else {
					try {
						myDbHelper.openDataBase();
						// The database categories depend on the app's language code and the
						// current city filter.
						List<CBCategory> allTypeKids = myDbHelper.getAllTypeKids(Common.getMyLanguageCode(context), idCity);
						paintSpinnerCategories(allTypeKids);
					} catch (SQLException sqle) {
						throw sqle;
					}
				}
				if (jsonResultCities != null) {
					if (jsonResultCities.has("request") && jsonResultCities.getJSONObject("request").getString("error").endsWith("00")) {
						paintSpinnerCities(jsonResultCities);
					} else {
						btnCity.setVisibility(View.GONE);
					}				
				} else {
					try {
						myDbHelper.openDataBase();
						List<CBCity> allCities = myDbHelper.getAllCity(idType, -1 /*idCategory*/, true);
						paintSpinnerCities(allCities);
					} catch (SQLException sqle) {
						throw sqle;
					}
				}
				if (this.jsonResult != null) {
					if (this.jsonResult.has("request") && this.jsonResult.getJSONObject("request").getString("error").endsWith("00")) {
						paintContent(this.jsonResult,null);
					} else {
						// Any other reply ends the paging, and a failed call shows its message.
						totalItems = 0;
						loadingMore = false;
						loadMoreHeader.setVisibility(View.VISIBLE);
						loadMoreText.setText(R.string.load_more_no_places);		
						this.loadMoreSpinner.setVisibility(View.GONE);
						if (this.jsonResult.has("exception"))
							Toast.makeText(this.context.getApplicationContext(), this.jsonResult.get("exception").toString(), Toast.LENGTH_LONG).show();
					}
				} else {
					try {
						myDbHelper.openDataBase();
						// The database query uses the same type and city filters as the server
						// request, plus the language code. Passing a null jsonResult tells
						// paintContent that this list is complete.
						List<CBPlace> allPlaces = myDbHelper.getAllPlace(idType, -1 /*idCategory*/, this.idCity, true, Common.getMyLanguageCode(context),this.context);
						paintContent(this.jsonResult,allPlaces);
					} catch (SQLException sqle) {
						// A database failure for places ends paging with an empty result, unlike
						// the category and city fallbacks, which rethrow.
						totalItems = 0;
						loadingMore = false;
						this.loadMoreSpinner.setVisibility(View.GONE);
						loadMoreHeader.setVisibility(View.VISIBLE);
						loadMoreText.setText(R.string.load_more_no_places);		
					}
				}
				if (myDbHelper != null) 
					myDbHelper.close();
			} catch (JSONException e) {
				totalItems = 0;
				loadingMore = false;
				loadMoreHeader.setVisibility(View.VISIBLE);
				loadMoreText.setText(R.string.load_more_no_places);		
				this.loadMoreSpinner.setVisibility(View.GONE);
				this.jsonResult = null;
				e.printStackTrace();
			}
			// The map-mode dialog is closed after both normal completion and a JSON failure.
			if ((dialog != null) && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected void onCancelled() {
			this.cancel(true);
		}
	}

	/**
	 * Supplies the whole info window. One view is inflated once and filled again for each marker.
	 * Because the map draws info windows as images, a thumbnail that arrives later is shown by
	 * hiding and re-showing the marker's window through getInfoContents.
	 */
	public class InfoWindowAdapterCBC implements GoogleMap.InfoWindowAdapter {

		private View view;
		// true while getInfoWindow draws; a thumbnail already in the memory cache completes then,
		// and needs no refresh of a window that is being drawn
		private boolean drawing = false;

		public InfoWindowAdapterCBC() {
			view = getLayoutInflater().inflate(R.layout.info_window_layout_now, null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			// The window is re-shown only if the last drawn marker's window is still open, so a
			// late image for a closed window changes nothing. Returning null leaves content to
			// getInfoWindow.
			if(CBListKids.this.marker!= null && CBListKids.this.marker.isInfoWindowShown()){
				CBListKids.this.marker.hideInfoWindow();
				CBListKids.this.marker.showInfoWindow();
			}
			return null;
		}

		@Override
		public View getInfoWindow(final Marker marker) {
			CBPlace myPointOfInterest	= null;
			CBListKids.this.marker		=	marker;
			drawing = true;
			boolean found = false;
			int i=0;
			String url	=	null;
			// The place is found by name, as in onInfoWindowClick. A marker with no matching place
			// gets no image.
			while(i<myPlaces.size() && !found){				
				if (myPlaces.get(i).getName().equals(marker.getTitle())) {
					found = true;
					myPointOfInterest = myPlaces.get(i);				
				}			
				i++;
			}	
			if(myPointOfInterest != null && myPointOfInterest.getGallery()!=null){
				// The thumbnail comes from the first gallery image.
				url = myPointOfInterest.getGallery().get(0).getImgThumb();
			}
			ImageView image = ((ImageView) view.findViewById(R.id.badge));
			// No image is shown when the url is missing, the literal "null", empty, or contains
			// "default_x128".
			if(url!=null && !url.equalsIgnoreCase("null") && !url.equalsIgnoreCase("") && !url.contains("default_x128")){
				image.setVisibility(View.VISIBLE);

				if (imageLoader.isInited()){
					CBListKids.this.imageLoader.displayImage(url, image,imgDisplayOptions, new SimpleImageLoadingListener(){
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							// A late load refreshes the window through getInfoContents. A load
							// that completes during this draw does not need it, because the window
							// being returned already includes the image.
							if (!drawing) {
								getInfoContents(marker);
							}
						}
					});						
				}else{
					image.setVisibility(View.GONE);
				}																	
			}else{
				image.setVisibility(View.GONE);
			}

			// Set the title and snippet strings
			String title = marker.getTitle();
			TextView titleUi = ((TextView) view.findViewById(R.id.title));
			if (title != null) {
				titleUi.setText(title);
			} else {
				titleUi.setText("");
			}

			String snippet = marker.getSnippet();
			TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
			if (snippet != null) {
				snippetUi.setText(snippet);
				// The view is reused for every marker, so it is shown again after a marker
				// without a snippet hid it.
				snippetUi.setVisibility(View.VISIBLE);
			} else {
				snippetUi.setText("");
				snippetUi.setVisibility(View.GONE);
			}		

			drawing = false;
			return view;
		}
	}
	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {	
	}

	/**
	 * THE HANDLER
	 */
	private final Runnable processSensors=new Runnable() {
		@Override
		public void run() {
			if(handler!= null){
				flag = true;
				handler.postDelayed(this,PERIOD);
			}
		}
	};

	/**
	 * PROCESS THE SENSOR UPDATE
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events between ticks are dropped. For the orientation sensor, values[0] is the azimuth
		// in degrees.
		if(flag){
			/*
			 * Pass the orientation sensor's azimuth to the places adapter.
			 */
			float azimuth 	=event.values[0];
			adapterPlaces.updateCompass(azimuth);
			/*
			 * Put the flag to false again.
			 */
			flag =false;
		}
	}
		
	/**
	 * source slides out to the left and is hidden at once. target slides in from the right 200 ms
	 * later and becomes visible. Opening the map passes listMap as target, and the returned out
	 * animation lets callers follow the first half.
	 */
	private static Animation runSlideAnimationInMap(final Activity myActivity, final View target, final View source){
		Animation outAnimation	=	AnimationUtils.loadAnimation(myActivity, R.animator.slide_out_left);
		source.startAnimation(outAnimation);
		source.setVisibility(View.GONE);
		new Handler().postDelayed(new Runnable(){
			public void run(){
				Animation inAnimation	=	AnimationUtils.loadAnimation(myActivity, R.animator.slide_in_right);
				target.startAnimation(inAnimation);
				target.setVisibility(View.VISIBLE);	
			}
		},200);
		
		return outAnimation;
	}
	
	/**
	 * This is the reverse direction used when leaving the map. source slides out right, and
	 * target, the places list, slides in from the left after 200 ms.
	 */
	private static Animation runSlideAnimationOutMap(final Activity myActivity,final View target, final View source){
		Animation outAnimation	=	AnimationUtils.loadAnimation(myActivity, R.animator.slide_out_right);
		source.startAnimation(outAnimation);
		source.setVisibility(View.GONE);
		new Handler().postDelayed(new Runnable(){
			public void run(){
				Animation inAnimation	=	AnimationUtils.loadAnimation(myActivity, R.animator.slide_in_left);
				target.startAnimation(inAnimation);
				target.setVisibility(View.VISIBLE);	
			}
		},200);
		
		return outAnimation;
	}	
}
