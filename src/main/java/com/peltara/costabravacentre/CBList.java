/*
 * Shows the places of one selected type as a paged list, with optional category and city filters
 * and a map mode. A background CBQuery fetches categories, cities and one page of places through
 * CBApi when the network is up; when it is down, all three replies stay null and onPostExecute
 * reads them from the local SQLite database instead. Paging state lives in shared fields
 * (myPlaces, actualPage, totalItems, loadingMore, idCategory, idCity, tascaActual): the scroll
 * listener starts the next page, and a filter change resets the fields and restarts at page 0. A
 * new query starts only when tascaActual is not running, and the buttons react only after it has
 * finished. After an online reply, an orientation sensor throttled by a Handler tick feeds the
 * azimuth to the places adapter for its compass arrows.
 */
package com.peltara.costabravacentre;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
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
 * The activity itself is the click listener for all three lists, the orientation sensor listener
 * and the map's info-window click listener, so onItemClick tells the lists apart by view id.
 */
public class CBList extends FragmentActivity implements OnItemClickListener, SensorEventListener, OnInfoWindowClickListener {
	
	/**
	 * Built from the launching intent's extras; its id goes into every query, and its color and
	 * name style the action bar, the filter panels and the adapters.
	 */
	private CBType selectedType;
	ListView listViewCategory;
	ListView listViewCity;
	ListView listViewPlaces;
	
	/**
	 * adapterPlaces is built over myPlaces; paintContent appends to myPlaces and then notifies the
	 * adapter, so both must stay the same list.
	 */
	AdapterPlace adapterPlaces;
	AdapterCategory adapterCategories;
	AdapterCity adapterCities;
	
    TextView offLine;
	private ImageLoader imageLoader;
	private DisplayImageOptions imgDisplayOptions;

    private LinearLayout listFilterBottom;
    private LinearLayout listCityBottom;
	private FrameLayout listShadow;
	
    View loadMoreView;
    TextView loadMoreText;
    ProgressBar loadMoreSpinner;
    FrameLayout loadMoreHeader;
	
    private Sensor sensor;
    /**
     * Static, so it is shared by every instance; onDestroy unregisters it and sets it to null, and
     * onResume registers only while it is non-null.
     */
    private static SensorManager sensorService;
    private ImageView compass;
    /**
     * Set in onCreate and used as the Context for queries and slide animations started from
     * listeners and static helpers.
     */
    static Activity myActivity;
    
    private LinearLayout btnFilter;
    private LinearLayout btnCity;
    private LinearLayout btnWorld;
    private ImageView btnWorldIcon;
    private LinearLayout actionBarBackBtn;
    private RelativeLayout actionBarColor;
    private TextView actionBarText;
    
    LinearLayout listMap;
    private GoogleMap mMap;
    private Location myLocation;
    private Marker marker;
    private Location target;
    /**
     * True means the next switch to the map clears the list and runs a fresh all-places query; it
     * becomes false after that query and true again after a category or city pick.
     */
    boolean update = true;
    Handler handler;
    boolean firstTime;
    
    /**
     * Filled by setUpMap with the user position and every marked place, then read by the one-shot
     * camera listener in setUpMapIfNeeded.
     */
    LatLngBounds bounds = null;

    // ArrayList for the ListView
    ArrayList<CBPlace> myPlaces;
    ArrayList<CBCategory> myCategories = null;
    ArrayList<CBCity> myCities = null;
    /**
     * -1 stands for no filter; it also matches the id of the "all" entry that the database
     * variants of the paint methods put first.
     */
    int idCategory = -1;
    int idCity = -1;
    /**
     * The latest query; it stays null until the first onScroll starts one, and the buttons treat
     * null as "not finished" and ignore taps.
     */
    CBQuery tascaActual = null;
    /**
     * Total number of records reported in the reply's pagination block, compared against
     * myPlaces.size() to decide whether paging goes on.
     */
    int totalItems = 0;
    /**
     * Starts true, so the very first onScroll call, with only the footer laid out, fetches page 0.
     */
    boolean loadingMore = true;
    
    /**
     * Page number the next query asks for; paintContent advances it after each server reply that
     * carries "data", and filter changes and map mode reset it to 0.
     */
    private int actualPage = 0;
	
	/**
	 * Wires up the views and listeners but starts no query; the first one comes from onScroll once
	 * the list is laid out. With only the footer present, firstVisibleItem 0 plus visibleItemCount
	 * 1 equals totalItemCount 1, which triggers page 0.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cblist);
		 
	 	myActivity = this;
	    
	 	offLine = (TextView) findViewById(R.id.text_offline);
	 	
	    // ImageLoader is a process-wide singleton, so it is initialised with the default
	    // configuration only if no earlier screen has done so.
	    imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
		    imageLoader.init(ImageLoaderConfiguration.createDefault(myActivity));
		}
		
		// Shows a stub drawable while a thumbnail loads and caches results in memory and on disk;
		// the info window adapter uses these options.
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
		
		// Creating the CBType  from the Bundle
		selectedType = new CBType(getIntent().getExtras());
		
		listViewCategory = (ListView) findViewById(R.id.CBList_list_filter);
		listViewCity = (ListView) findViewById(R.id.CBList_list_city);
		listShadow = (FrameLayout) findViewById(R.id.CBList_filter_shadow);
		listFilterBottom = (LinearLayout) findViewById(R.id.CBList_list_filter_layout);
		listCityBottom = (LinearLayout) findViewById(R.id.CBList_list_city_layout);
		actionBarColor = (RelativeLayout) findViewById(R.id.actionbar_cblist);
		actionBarText = (TextView) findViewById(R.id.actionbar_title);
		
		// getColor of selectedType is a color resource id, resolved here into an actual color
		// value.
		actionBarColor.setBackgroundColor(getResources().getColor(selectedType.getColor()));
		
		actionBarText.setText(selectedType.getName());
		// A title with no space or line break stays on one line; any other title may wrap inside
		// the action bar.
		if (!(actionBarText.getText().toString().contains(" ")) && !(actionBarText.getText().toString().contains("\n"))){
			actionBarText.setSingleLine(true);
		} else {
			actionBarText.setSingleLine(false);
		}

		
		listFilterBottom.setBackgroundColor(getResources().getColor(selectedType.getColor()));
		listCityBottom.setBackgroundColor(getResources().getColor(selectedType.getColor()));
		
		listViewCity.setOnItemClickListener(this);
		listViewCategory.setOnItemClickListener(this);
		
		Typeface faceBody = Typeface.createFromAsset(getAssets(), CBConstant.fontCostaBrava);
		actionBarText.setTypeface(faceBody);
		
		// Inflated without a parent so it can be attached as the list footer; its text, spinner
		// and header show the paging state.
		loadMoreView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loadmore_places, null,false);
        loadMoreSpinner = (ProgressBar) loadMoreView.findViewById(R.id.load_more_spinner);
        loadMoreText = (TextView) loadMoreView.findViewById(R.id.load_more_text);
        loadMoreHeader =  (FrameLayout) loadMoreView.findViewById(R.id.load_more_header);
        loadMoreView.setClickable(false);
        
        listViewPlaces = (ListView) findViewById(R.id.CBList_list);
        myPlaces = new ArrayList<CBPlace>();
        adapterPlaces = new AdapterPlace(this,R.layout.row_place,myPlaces,selectedType);
        // The footer is added before setAdapter, which older ListView versions require; it then
        // counts in totalItemCount and occupies the position after the last place.
        listViewPlaces.addFooterView(loadMoreView);
        listViewPlaces.setOnItemClickListener(this);
        listViewPlaces.setAdapter(adapterPlaces);
        listViewPlaces.setDividerHeight(0);
        
        listMap = (LinearLayout) findViewById(R.id.CBList_map);
        // The map starts hidden; the world button slides it in over the list.
        listMap.setVisibility(View.GONE);
        
 		actionBarBackBtn = (LinearLayout) findViewById(R.id.btn_back);
 		// Back in the action bar follows the same order as the hardware back key in onKeyDown: in
 		// map mode it returns to the list and closes any open panel; otherwise it closes the
 		// filter panel, then the city panel, and it finishes the activity only when nothing is
 		// open.
 		actionBarBackBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if (btnWorld.isSelected()) {
					if (btnWorld.isSelected() && !btnFilter.isSelected() && !btnCity.isSelected()){
						btnCity.setVisibility(View.VISIBLE);
						btnWorldIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_world));
						btnWorld.setSelected(false);
						CBList.runSlideAnimationOutMap(myActivity, listViewPlaces, listMap);
					}
					if (btnFilter.isSelected()) {
						listShadow.setVisibility(View.GONE);
						listFilterBottom.setVisibility(View.GONE);
						btnFilter.setSelected(false);
					}
					if (btnCity.isSelected()) {
						listShadow.setVisibility(View.GONE);
						listCityBottom.setVisibility(View.GONE);
						btnCity.setSelected(false);
					}
				} else {
					if (btnFilter.isSelected()) {
						listShadow.setVisibility(View.GONE);
						listFilterBottom.setVisibility(View.GONE);
						btnFilter.setSelected(false);
					} else {
						if (btnCity.isSelected()) {
							listShadow.setVisibility(View.GONE);
							listCityBottom.setVisibility(View.GONE);
							btnCity.setSelected(false);
						} else {
							finish();
						}
					}
				}
			}
        });
		
        
        listViewPlaces.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// nothing
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				// totalItemCount includes the footer, so the last row reaches the screen exactly
				// when the footer is visible. Example: firstVisibleItem 10, visibleItemCount 5,
				// totalItemCount 15 gives lastInScreen 15, which requests the next page.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if(lastInScreen == totalItemCount) {
					if(loadingMore) {
						// A query that is PENDING or FINISHED lets a new one start; a RUNNING one
						// blocks it, so repeated scroll callbacks during a fetch start only one
						// request.
						if(tascaActual == null || (tascaActual != null && tascaActual.getStatus() != AsyncTask.Status.RUNNING)) {
					        // The footer text and spinner switch to the loading state before the
					        // task starts; onPreExecute then decides whether the footer header is
					        // visible.
					        loadMoreText.setText(R.string.load_more_yep);
			                loadMoreSpinner.setVisibility(View.VISIBLE);
							tascaActual = new CBQuery(myActivity, actualPage, loadMoreSpinner, selectedType.getId(), idCategory, idCity);
							tascaActual.execute();							
						}
					} 
				}
			}
			
		});
        
        // Stays hidden until a paint method for categories makes it visible, so filtering cannot
        // open before category data exists.
        btnFilter = (LinearLayout) findViewById(R.id.btn_filter);
        btnFilter.setVisibility(View.GONE);
        btnFilter.setSelected(false);
        btnFilter.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps are ignored until a query has run and finished, so the panels never change
				// while a reply that repaints them is pending.
				if (tascaActual != null && tascaActual.getStatus().equals(Status.FINISHED)) {
					// The filter and city panels share one listShadow overlay, so opening one
					// closes the other first.
					if (btnCity.isSelected()){
						listShadow.setVisibility(View.GONE);
						listCityBottom.setVisibility(View.GONE);
						btnCity.setSelected(false);
					}
					if (btnFilter.isSelected()) {
						listShadow.setVisibility(View.GONE);
						listFilterBottom.setVisibility(View.GONE);
						btnFilter.setSelected(false);
					} else {
						listShadow.setVisibility(View.VISIBLE);
						listFilterBottom.setVisibility(View.VISIBLE);
						btnFilter.setSelected(true);
					}
				}
			}
		});
        
        btnWorld = (LinearLayout) findViewById(R.id.btn_world);
        btnWorldIcon = (ImageView) findViewById(R.id.btn_world_icon);
        btnWorld.setVisibility(View.GONE);
        btnWorld.setSelected(false);
        btnWorld.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same finished-query guard as the filter button, so the map never toggles while
				// places are still arriving.
				if (tascaActual != null && tascaActual.getStatus().equals(Status.FINISHED)) {
					// With the map showing and no panel open, a tap returns to the list by sliding
					// the map out and the list back in.
					if (btnWorld.isSelected() && !btnFilter.isSelected() && !btnCity.isSelected()){
						btnCity.setVisibility(View.VISIBLE);
						btnWorldIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_world));
						btnWorld.setSelected(false);
						CBList.runSlideAnimationOutMap(myActivity, listViewPlaces, listMap);
					} else {
						// The map opens only when no panel is open; if the filter panel is open,
						// the tap just closes it below.
						if (!btnWorld.isSelected() && !btnFilter.isSelected() && !btnCity.isSelected()) {
							// Opening the map restarts paging from page 0, because the map query
							// asks the server for all places at once (last cbPLACES argument true)
							// instead of one page. Without a new query (update false) the list
							// keeps the places of the markers.
							if (update) {
						        loadMoreText.setText(R.string.load_more_yep);
				                loadMoreSpinner.setVisibility(View.VISIBLE);
								adapterPlaces.clear();
								totalItems = 0;
						        loadingMore = true;
								actualPage = 0;
							}
		                
							btnCity.setVisibility(View.VISIBLE);
							// The icon switches to the list symbol while the map is visible and
							// back to the world symbol when the list returns.
							btnWorldIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_list));
							btnWorld.setSelected(true);
							CBList.runSlideAnimationInMap(myActivity, listMap, listViewPlaces);
							
							if (update){
								tascaActual = new CBQuery(myActivity, actualPage, loadMoreSpinner, selectedType.getId(), idCategory, idCity);
							    tascaActual.execute();
							    update = false;
						    }
						}
					}
					
					// Any accepted tap also closes an open filter panel, so it never stays above
					// the map.
					if (btnFilter.isSelected()) {
						listShadow.setVisibility(View.GONE);
						listFilterBottom.setVisibility(View.GONE);
						btnFilter.setSelected(false);
					}
				}
			}
		});	
        
        btnCity = (LinearLayout) findViewById(R.id.btn_city);
        btnCity.setVisibility(View.GONE);
        btnCity.setSelected(false);
        btnCity.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Mirror of the filter button: closes the filter panel first, because both share
				// listShadow, then toggles the city panel.
				if (tascaActual != null && tascaActual.getStatus().equals(Status.FINISHED)) {
					if (btnFilter.isSelected()){
						listShadow.setVisibility(View.GONE);
						listFilterBottom.setVisibility(View.GONE);
						btnFilter.setSelected(false);
					}
					if (btnCity.isSelected()) {
						listShadow.setVisibility(View.GONE);
						listCityBottom.setVisibility(View.GONE);
						btnCity.setSelected(false);
					} else {
						listShadow.setVisibility(View.VISIBLE);
						listCityBottom.setVisibility(View.VISIBLE);
						btnCity.setSelected(true);
					}
				}
			}
		});	
	}

	/**
	 * Fetches the map from the fragment only once, then registers a camera listener that runs a
	 * single time. On the first camera change it fits bounds with 20 px padding and zooms out half
	 * a level. For example, a fit at zoom 11.0 animates to 10.5 over 500 ms if that is above the
	 * minimum zoom. It then removes itself, so later moves, including its own animation, do not
	 * refit.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            mMap = ((MyMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        }
        
        mMap.setOnCameraChangeListener(new OnCameraChangeListener() {

			@Override
		    public void onCameraChange(CameraPosition arg0) {
				
		        int padding = 20;
		        // bounds must already be built when this fires; setUpMap builds it before starting
		        // its camera animation, and that animation is what triggers the first change.
		        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
		        float zoom = mMap.getCameraPosition().zoom; 
		        // Zoom out half a level from the bounds fit
		        zoom = zoom - 0.5f;
		        if (mMap.getMinZoomLevel() < zoom) { // Check if new zoom level is allowed
		            mMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), 500, null);
		        }
		        mMap.setOnCameraChangeListener(null);
		    }
		});

        if (mMap!=null) {
        	// Markers are drawn only when at least one place is loaded; paintContent calls this
        	// only in map mode with places.
        	if (myPlaces.size() > 0) {
        		setUpMap();       	
        	}
        }
	}
	
	/**
	 * Rebuilds every marker from myPlaces each time it runs: clearing removes the previous
	 * markers, then the user marker and one marker per place with a compass are added. The info
	 * window handlers are set, and the camera animates to the user position at zoom 9 before the
	 * one-shot listener fits the bounds.
	 */
	private void setUpMap() 
	{
		mMap.clear();
	    mMap.setMyLocationEnabled(true);
	    
	    mMap.getUiSettings().setZoomControlsEnabled(true);
	    mMap.getUiSettings().setAllGesturesEnabled(true);
	    mMap.getUiSettings().setMyLocationButtonEnabled(true);
	    mMap.getUiSettings().setCompassEnabled(true);

	    // The position is stored as strings in the private "perfil" preferences; the CBConstant
	    // defaults are used when no position has been saved.
	    SharedPreferences settings = getSharedPreferences("perfil",MODE_PRIVATE);
        String myLatString = settings.getString("lat", String.valueOf(CBConstant.DEFAULT_LAT));
        String myLonString = settings.getString("lon", String.valueOf(CBConstant.DEFAULT_LON));
        
        // Double.parseDouble throws NumberFormatException if a stored string is not a number.
        LatLng myPos = new LatLng(Double.parseDouble(myLatString), Double.parseDouble(myLonString));
        Marker myposmarker = mMap.addMarker(new MarkerOptions().position(myPos)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_user_in))
			.title(getResources().getString(R.string.my_pos))
			.anchor(0.5f, 0.5f));
        
        // The builder starts with the user position, so the fitted bounds always cover the user as
        // well as every marked place.
        final LatLngBounds.Builder builder = new LatLngBounds.Builder(); 
        builder.include(myposmarker.getPosition());
        for (int i=0;i<myPlaces.size();i++) {
        	// Latitude and longitude come as strings and are parsed here; a place without them,
        	// that has no compass either, has no marker.
        	if (myPlaces.get(i).getMyCompass() == null)
        		continue;
        	LatLng poiPosition = new LatLng(Double.parseDouble(myPlaces.get(i).getLatitude()), Double.parseDouble(myPlaces.get(i).getLongitude()));
        	// The marker title is the place name, and onInfoWindowClick and getInfoWindow find the
        	// place again by matching it; with two places of the same name, both resolve to the
        	// first one in myPlaces.
        	MarkerOptions myMarker = new MarkerOptions().position(poiPosition)
				.title(myPlaces.get(i).getName())
				.snippet(myPlaces.get(i).getAddress()+", "+myPlaces.get(i).getCity())
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_poi));
	        
        	mMap.addMarker(myMarker);
	        builder.include(myMarker.getPosition());
        }
        
        // LatLngBounds.Builder.build throws IllegalStateException when nothing was included; the
        // user position is always included here.
        bounds = builder.build();
        
        mMap.setOnInfoWindowClickListener(this);
	    // Use a custom info window adapter to handle multiple lines of text in the info window contents
	    mMap.setInfoWindowAdapter(new InfoWindowAdapterCBC());
	    // Zoom 9 centred on the user is only the starting view; the camera listener refits to
	    // bounds on the first change.
	    CameraPosition camPos = new CameraPosition.Builder()
	    	.target(myPos) 
	    	.zoom(9)         
	    	.build();
	    
	    CameraUpdate camUpd3 = CameraUpdateFactory.newCameraPosition(camPos);
	    mMap.animateCamera(camUpd3);
	}

    /**
	 * Opens the detail screen of the place whose info window was tapped
	 */
	public void onInfoWindowClick(Marker marker) {
		// Linear search by title that stops at the first place whose name equals the marker title
		// and opens CBPoi with that place's bundle. A marker whose title matches no place, such as
		// the user's own marker, opens nothing.
		boolean trobat = false;
		for(int i = 0; i < myPlaces.size() && !trobat; i++){
			if (myPlaces.get(i).getName().equals(marker.getTitle())){
				trobat = true;
				Intent intent = new Intent(this,CBPoi.class);
				intent.putExtras(myPlaces.get(i).getBundle());
				startActivity(intent);
			}else {
				marker.hideInfoWindow();
			}
		}
    }
	
	/**
	 * Background query to the web server (or the local database when offline) for data retrieval
	 *
	 */
	public class CBQuery extends AsyncTask<String, Void, String> {
		/**
		 * Captures the page, filter ids and the current date when it is built, so later changes to
		 * the activity's fields do not affect a query already running. As an inner class it
		 * reaches the activity's views and paging fields directly.
		 */
		private Context context;
		
		private JSONObject jsonResult;
		private JSONObject jsonResultCategories;
		private JSONObject jsonResultCities;
		private int actualPage;
		private ProgressBar loadMoreSpinner;
		private int idType;
		private int idCategory;
		private int idCity;
		
		private ProgressDialog dialog;
		
		private String date;
		
		/**
		 * idType, idCategory and idCity are passed straight to CBApi and to the database queries;
		 * -1 category or city means no filter.
		 */
		public CBQuery(Context context, int actualPage, ProgressBar loadMoreSpinner, int idType, int idCategory, int idCity){
			this.context = context;
			this.actualPage = actualPage;
			this.loadMoreSpinner = loadMoreSpinner;
			this.idType = idType;
			this.idCity = idCity;
			this.idCategory = idCategory;
			this.jsonResult = null;
			this.jsonResultCategories = null;
			this.jsonResultCities = null;
			
			Calendar selectedDay = Calendar.getInstance();
        	
			// Calendar months are 0-based, hence the +1, and month and day are zero-padded to two
			// digits, so month index 2 becomes "03" in the year-month-day string sent to cbPLACES.
			date = selectedDay.get(Calendar.YEAR) + "-" + String.format("%02d",(selectedDay.get(Calendar.MONTH) + 1)) + "-" +String.format("%02d",selectedDay.get(Calendar.DAY_OF_MONTH));
	        
		}
		
		@Override
		protected void onPreExecute() {
			loadMoreHeader.setVisibility(View.VISIBLE);
	        if (actualPage > 0){
	    		loadMoreHeader.setVisibility(View.VISIBLE);	    		
	    	}else{
	    		loadMoreHeader.setVisibility(View.GONE);
	    	}
	        if (btnWorld.isSelected()){
	        	dialog = ProgressDialog.show(CBList.this, "", getString(R.string.load_more_yep), false);
	        }
			
		}
		
		@Override
		protected String doInBackground(String... params){
			
		    if (Common.isNetworkAvailable(context)) {
		    	
				jsonResultCategories = CBApi.cbCATEGORIES(context, idType, idCity);
				jsonResultCities = CBApi.cbCITIES(context, idType, idCategory, false);
				
				if (btnWorld.isSelected()){
			        // The last argument is true in map mode, asking for every place at once rather
			        // than one page.
			        jsonResult = CBApi.cbPLACES(context, idType,idCategory,idCity, actualPage, false, date, true);
				}else{
					jsonResult = CBApi.cbPLACES(context, idType,idCategory,idCity, actualPage, false, date, false);
				}

		    }
            return "end";
		}
		
		@Override
	    protected void onPostExecute(String result) {
			
			 try {
			      
				    if (!Common.isNetworkAvailable(context)){
				        offLine.setVisibility(View.VISIBLE);
				    }
				    
					// createDataBase must succeed before any openDataBase below; an IOException
					// becomes an Error, which ends the callback.
					MySQLiteHelper myDbHelper = new MySQLiteHelper(context);
	            	try {
	            		myDbHelper.createDataBase();
	            	} catch (IOException ioe) {
	            		throw new Error("Unable to create database");
	            	}
	            	
		   				           			
			        if(jsonResultCategories != null){
			        	// A non-success reply hides the filter button instead of painting, so no
			        	// stale category panel can be opened.
			        	if(jsonResultCategories.has("request") && jsonResultCategories.getJSONObject("request").getString("error").endsWith("00")){
			        		paintSpinnerCategories(jsonResultCategories);
			        	}else{
			        		btnFilter.setVisibility(View.GONE);
			        	}
			        }else{
	        			try {
			            	myDbHelper.openDataBase();
			        		
			        		// Database categories are filtered by type, the current city and the
			        		// device language, and the paint method adds an "all" entry in front.
			        		List<CBCategory> allCategory = myDbHelper.getAllCategory(idType,idCity, Common.getMyLanguageCode(context));
			        		paintSpinnerCategories(allCategory);
			                
			            }catch(android.database.SQLException sqle){
			                throw sqle;
			            }
			        }
			        
			        if(jsonResultCities != null){
			        	// Same success test as for categories; a failure hides the city button.
			        	if(jsonResultCities.has("request") && jsonResultCities.getJSONObject("request").getString("error").endsWith("00")){
			        		paintSpinnerCities(jsonResultCities);
			        	}else{
			        		btnCity.setVisibility(View.GONE);
			        	}
			        }else{
	        			try {
			            	myDbHelper.openDataBase();
			        		
			        		// The database variant gets no language code, unlike categories and
			        		// places.
			        		List<CBCity> allCities = myDbHelper.getAllCity(idType,idCategory,false);
			        		paintSpinnerCities(allCities);
			                
			            }catch(android.database.SQLException sqle){
			                throw sqle;
			            }
			        }
			        
			        if(jsonResult != null){
			        	// On success the JSON goes to paintContent, which appends the page and
			        	// updates the paging state.
			        	if(jsonResult.has("request") && jsonResult.getJSONObject("request").getString("error").endsWith("00")){
			        		paintContent(jsonResult, null);
			        	}else{
			        			// Any other reply ends the paging, and a failed call shows its
			        			// message.
			        			totalItems = 0;
					        	loadingMore = false;
				        		loadMoreHeader.setVisibility(View.VISIBLE);
					        	loadMoreText.setText(R.string.load_more_no_places);
					        	loadMoreSpinner.setVisibility(View.GONE);
					        	// The server may send an "exception" text with a failed reply; it
					        	// is shown to the user as a long toast.
					        	if (jsonResult.has("exception"))
					        		Toast.makeText(context.getApplicationContext(), jsonResult.get("exception").toString(), Toast.LENGTH_LONG).show();
			        	}
			        }else{
			        	try {
			            	myDbHelper.openDataBase();
			            	
			        		List<CBPlace> allPlaces = myDbHelper.getAllPlace(idType,idCategory,idCity,false,Common.getMyLanguageCode(context),context);
			        		// jsonResult is null on this path, so paintContent takes the database
			        		// list, appends all of it and ends paging.
			        		paintContent(jsonResult, allPlaces);
			                
			            }catch(android.database.SQLException sqle){
			            	// A database error ends paging and shows the "no places" footer before
			            	// the exception is rethrown.
			            	totalItems = 0;
				        	loadingMore = false;
			            	loadMoreSpinner.setVisibility(View.GONE);
			            	loadMoreHeader.setVisibility(View.VISIBLE);
				        	loadMoreText.setText(R.string.load_more_no_places);
			            	
			                throw sqle;
			            }
			        }
	                // The helper is closed only on paths that reach this line; a rethrown
	                // exception skips it.
	                if (myDbHelper != null){
	                	myDbHelper.close();
	                }
	                
                }catch(JSONException e) {
                	// Any malformed reply ends paging and resets the footer just like an empty
                	// result, and jsonResult is cleared.
                	totalItems = 0;
		        	loadingMore = false;
            		loadMoreHeader.setVisibility(View.VISIBLE);
		        	loadMoreText.setText(R.string.load_more_no_places);
	        		loadMoreSpinner.setVisibility(View.GONE);
			        jsonResult = null;
	                e.printStackTrace();
                }
			 	
            // Only map-mode queries create the dialog; it is null for list pages.
            if (dialog!=null){
	            if (dialog.isShowing()) {
	            	dialog.dismiss();
	            }
            }
	    }
		
		@Override
		protected void onCancelled() {
			cancel(true);
		}
	}
	
	/**
	 * Server variant: rebuilds the category list from the "data" array exactly as sent, with no
	 * "all" entry added. It installs a new adapter, makes the filter button visible and keeps the
	 * panel closed. The previously chosen category stays highlighted if its id is still in the
	 * list.
	 */
	private void paintSpinnerCategories(JSONObject jsonCategories) throws JSONException {
		myCategories = CBCategory.getCategories(jsonCategories.getJSONArray("data"), getBaseContext());
 		adapterCategories = new AdapterCategory(this,R.layout.row_category,myCategories,selectedType);
		listViewCategory.setAdapter(adapterCategories);
		listViewCategory.setDividerHeight(0);
		btnFilter.setVisibility(View.VISIBLE);		
        listFilterBottom.setVisibility(View.GONE);
        listShadow.setVisibility(View.GONE);
        // An entry is marked selected when its id equals idCategory; if no id matches, nothing is
        // selected and idCategory keeps its value.
        for (int i = 0; i<myCategories.size(); i++){
        	if (idCategory == myCategories.get(i).getId()){
        		myCategories.get(i).setSelected(true);
        		idCategory = myCategories.get(i).getId();
        	} else {
        		myCategories.get(i).setSelected(false);
        	}
        }
        adapterCategories.notifyDataSetChanged();
	}
	
	/**
	 * Database variant: puts an "all" entry with id -1 in front of the stored categories, so the
	 * default idCategory of -1 selects it.
	 */
	private void paintSpinnerCategories(List<CBCategory> arrayCategories) {
		myCategories = new ArrayList<CBCategory>();
		CBCategory firstCategory = new CBCategory(-1, getBaseContext().getResources().getString(R.string.cb_all),true);
		myCategories.add(firstCategory);
		myCategories.addAll(arrayCategories);
 		adapterCategories = new AdapterCategory(this,R.layout.row_category,myCategories,selectedType);
		listViewCategory.setAdapter(adapterCategories);
		listViewCategory.setDividerHeight(0);
		btnFilter.setVisibility(View.VISIBLE);		
        listFilterBottom.setVisibility(View.GONE);
        listShadow.setVisibility(View.GONE);
        for (int i = 0; i<myCategories.size(); i++){
        	if (idCategory == myCategories.get(i).getId()){
        		myCategories.get(i).setSelected(true);
        		idCategory = myCategories.get(i).getId();
        	} else {
        		myCategories.get(i).setSelected(false);
        	}
        }
        adapterCategories.notifyDataSetChanged();
	}
	
	/**
	 * Server variant for cities, following the same steps as paintSpinnerCategories; it reuses the
	 * category row layout and does not add an "all" entry.
	 */
	private void paintSpinnerCities(JSONObject jsonCities) throws JSONException {
		myCities = CBCity.getCities(jsonCities.getJSONArray("data"), getBaseContext());
 		adapterCities = new AdapterCity(this,R.layout.row_category,myCities,selectedType);
		listViewCity.setAdapter(adapterCities);
		listViewCity.setDividerHeight(0);
		btnCity.setVisibility(View.VISIBLE);
        listCityBottom.setVisibility(View.GONE);
        listShadow.setVisibility(View.GONE);
        // Same id matching as for categories: an idCity with no matching entry leaves every city
        // unselected.
        for (int i = 0; i<myCities.size(); i++){
        	if (idCity == myCities.get(i).getId()){
        		myCities.get(i).setSelected(true);
        		idCity = myCities.get(i).getId();
        	} else {
        		myCities.get(i).setSelected(false);
        	}
        }
        adapterCities.notifyDataSetChanged();
	}
	
	/**
	 * Database variant: an "all cities" entry with id -1 comes first, so the default idCity
	 * matches it.
	 */
	private void paintSpinnerCities(List<CBCity> arrayCities) {
		myCities = new ArrayList<CBCity>();
		CBCity firstCity = new CBCity(-1, getBaseContext().getResources().getString(R.string.cb_all_cities),true);
		myCities.add(firstCity);
		myCities.addAll(arrayCities);
 		adapterCities = new AdapterCity(this,R.layout.row_category,myCities,selectedType);
		listViewCity.setAdapter(adapterCities);
		listViewCity.setDividerHeight(0);
		btnCity.setVisibility(View.VISIBLE);
        listCityBottom.setVisibility(View.GONE);
        listShadow.setVisibility(View.GONE);
        for (int i = 0; i<myCities.size(); i++){
        	if (idCity == myCities.get(i).getId()){
        		myCities.get(i).setSelected(true);
        		idCity = myCities.get(i).getId();
        	} else {
        		myCities.get(i).setSelected(false);
        	}
        }
        adapterCities.notifyDataSetChanged();
	}
	
	/**
	 * Adds the retrieved places to the list, either from the server response or from the local database
	 * @param jsonResult server response, or null when the places come from the local database
	 * @param arrayPlaces places from the local database, used when jsonResult is null
	 */
	private void paintContent(JSONObject jsonResult, List<CBPlace> arrayPlaces) throws JSONException
    {
		if(jsonResult!=null){
	    	ArrayList<CBPlace> newList;
	    	if(jsonResult.has("data")){
	    		// Each server reply carrying "data" advances actualPage, so the next scroll asks
	    		// for the following page; a reply without "data" adds nothing and keeps the page.
	    		newList = CBPlace.getPlaces(jsonResult.getJSONArray("data"),selectedType ,myActivity,true);
	    		actualPage++;
	    	} else{
	    		newList = new ArrayList<CBPlace>();
	    	}
	    	myPlaces.addAll(newList);
	    	// The map button appears only after a server reply; database results hide it.
	    	btnWorld.setVisibility(View.VISIBLE);
		} else {
			btnWorld.setVisibility(View.GONE);
			myPlaces.addAll(arrayPlaces);
		}
        adapterPlaces.notifyDataSetChanged();
        if(jsonResult!=null){
	        if(jsonResult.has("pagination")) {
	        	try {
		            // Example: total_records "45" with 20 places loaded keeps loadingMore true for
		            // the next scroll; once 45 are loaded, the second branch ends paging and shows
		            // "no places".
		            totalItems = Integer.valueOf(jsonResult.getJSONObject("pagination").getString("total_records"));
		            if (totalItems > myPlaces.size()){
		            	loadingMore = true;
		            	loadMoreText.setText(R.string.load_more_yep);
		            }else if (totalItems >= myPlaces.size()){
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
        	// Database results arrive all at once, so the total equals what was loaded and no
        	// further page is requested.
        	totalItems = myPlaces.size();
        	loadingMore = false;
        	loadMoreSpinner.setVisibility(View.GONE);
        	loadMoreHeader.setVisibility(View.VISIBLE);
        	loadMoreText.setText(R.string.load_more_no_places);
        }
        
        // In map mode with places, the markers are rebuilt from the full list; otherwise any
        // markers from an earlier map view are removed.
        if (this.btnWorld.isSelected() && myPlaces.size() > 0){
        	setUpMapIfNeeded();
        }else{
	         if(mMap!=null){
	        	 mMap.clear();
	         }
        }
        
        // The compass starts only after a server reply. Each such reply creates a new Handler and
        // posts processSensors again, which starts the PERIOD tick that lets sensor events
        // through.
        if(jsonResult!=null){
			handler = new Handler();
			
	        CBList.sensorService = (SensorManager) getSystemService(SENSOR_SERVICE);
	        
	        // For TYPE_ORIENTATION, values[0] of each event is the azimuth in degrees, which
	        // onSensorChanged passes to the adapter.
	        sensor = CBList.sensorService.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	        
		    
	        if (sensor != null) {
		        CBList.sensorService.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		        
		        if (CBConstant.inDebug){
		        	Log.i("Compass MainActivity", "Registerered for ORIENTATION Sensor");
		        }
	        } else {
		        if (CBConstant.inDebug){
			        Log.e("Compass MainActivity", "Registerered for ORIENTATION Sensor");
			        Toast.makeText(this, "ORIENTATION Sensor not found", Toast.LENGTH_LONG).show();
		        }
	        }
	        CBList.sensorService.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	        
			handler.post(processSensors);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		if (CBList.sensorService != null) {
			CBList.sensorService.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			if (handler != null && processSensors != null){
				handler.post(processSensors);
			}
        }
	}
	
	@Override
	public void onPause() {
	    // Stopping the tick and the sensor while paused means no further compass updates reach the
	    // adapter until onResume starts them again.
	    if (handler != null && processSensors != null){  
	    	handler.removeCallbacks(processSensors);  
	    }
	    if (CBList.sensorService != null) {
	    	CBList.sensorService.unregisterListener(this);
	    }
	    super.onPause();
	} 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (tascaActual != null && !tascaActual.getStatus().equals(Status.FINISHED)){
			tascaActual.cancel(true);
			// A cancelled task never reaches onPostExecute, so its map dialog is closed here.
			if (tascaActual.dialog != null && tascaActual.dialog.isShowing()) {
				tascaActual.dialog.dismiss();
			}
		}
		if (sensor != null) {
			CBList.sensorService.unregisterListener(this);
			CBList.sensorService = null;
        }
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
		int i;
			switch(parent.getId()){
				case R.id.CBList_list: 
					// The load-more footer sits at the position after the last place and opens
					// nothing.
					if (position >= adapterPlaces.getCount())
						break;
					Intent intent = new Intent(this,CBPoi.class);
					// position indexes the adapter directly, since the footer is the only extra
					// row and it sits after the places.
					intent.putExtras(adapterPlaces.getItem(position).getBundle());
					startActivity(intent);
					break;
				case R.id.CBList_list_filter: 
					// A category pick counts only while the filter panel is open and no query is
					// running. The tapped row's category becomes the only selected one, and its id
					// becomes idCategory.
					if (btnFilter.isSelected() 
							&& (tascaActual == null || (tascaActual != null && tascaActual.getStatus() != AsyncTask.Status.RUNNING))) {
						listShadow.setVisibility(View.GONE);
						listFilterBottom.setVisibility(View.GONE);
						btnFilter.setSelected(false);
						for(i = 0;i<myCategories.size();i++){
			        		// position is a row in the category list, so
			        		// myCategories.get(position) is the tapped entry; the loop marks it
			        		// and clears every other entry.
			        		if (myCategories.get(position).equals(myCategories.get(i))) {
			        			myCategories.get(i).setSelected(true);
			            		idCategory = myCategories.get(i).getId();
			        		} else {
			            		myCategories.get(i).setSelected(false);
			        		}
			        	}
						adapterCategories.notifyDataSetChanged();
						loadMoreText.setText(R.string.load_more_yep);
				        loadMoreSpinner.setVisibility(View.VISIBLE);

						// The list is emptied and paging starts over at page 0 with the new
						// filter, with the footer already in its loading state.
						adapterPlaces.clear();
						totalItems = 0;
				        loadingMore = true;
						actualPage = 0;
						tascaActual = new CBQuery(myActivity, actualPage, loadMoreSpinner, selectedType.getId(), idCategory, idCity);
						tascaActual.execute();
						// The next map open must clear the list and request all places again for
						// the new filter.
						update = true;
			   			break;
					}
				case R.id.CBList_list_city: 
					// Same steps as the category pick, applied to idCity and the city panel.
					if (btnCity.isSelected() 
							&& (tascaActual == null || (tascaActual != null && tascaActual.getStatus() != AsyncTask.Status.RUNNING))) {
						listShadow.setVisibility(View.GONE);
						listCityBottom.setVisibility(View.GONE);
						btnCity.setSelected(false);
						for(i = 0;i<myCities.size();i++){
			        		if (myCities.get(position).equals(myCities.get(i))) {
			        			myCities.get(i).setSelected(true);
			            		idCity = myCities.get(i).getId();
			        		} else {
			            		myCities.get(i).setSelected(false);
			        		}
			        	}
						adapterCities.notifyDataSetChanged();
						
						loadMoreText.setText(R.string.load_more_yep);
				        loadMoreSpinner.setVisibility(View.VISIBLE);

						adapterPlaces.clear();
						totalItems = 0;
				        loadingMore = true;
						actualPage = 0;
						tascaActual = new CBQuery(myActivity, actualPage, loadMoreSpinner, selectedType.getId(), idCategory, idCity);
						tascaActual.execute();
						update = true;
			   			break;
					}
				break;
			}
	}
	
	// Method of interface SensorEventListener
	// Called by the system if the values of the compass sensor have changed
	public void onSensorChanged(SensorEvent event) {
		// Events at SENSOR_DELAY_NORMAL arrive more often than the tick, so only the first event
		// after each processSensors run reaches the adapter. With PERIOD 200, that is at most
		// about five compass updates per second.
		if (flag) {
			float azimuth = event.values[0];
			adapterPlaces.updateCompass(azimuth);
			flag = false;
		}
	}
	
	// Method of interface SensorEventListener
	// Called by the system if the accuracy of the compass sensor have changed
	@Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignored
    }

	// set by processSensors; lets the next sensor event update the compass, then cleared
    boolean flag = false;
    // in ms. Updates the refreshing rate for getting a new azimuth value
	int PERIOD = 200;
	boolean isHandlerLive = false;
	
	/**
	 * Raises flag and reposts itself every PERIOD ms while handler exists; onPause removes it and
	 * onResume or the next server reply posts it again.
	 */
	private final Runnable processSensors = new Runnable() {
		public void run() {
			if (handler != null) {
				flag = true;
				// rerun this runnable in PERIOD ms
				handler.postDelayed(this, PERIOD);
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean done = super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (btnWorld.isSelected()) {
				if (btnWorld.isSelected() && !btnFilter.isSelected() && !btnCity.isSelected()){
					btnCity.setVisibility(View.VISIBLE);
					btnWorldIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_world));
					btnWorld.setSelected(false);
					CBList.runSlideAnimationOutMap(myActivity, listViewPlaces, listMap);
				}
				if (btnFilter.isSelected()) {
					listShadow.setVisibility(View.GONE);
					listFilterBottom.setVisibility(View.GONE);
					btnFilter.setSelected(false);
				}
				if (btnCity.isSelected()) {
					listShadow.setVisibility(View.GONE);
					listCityBottom.setVisibility(View.GONE);
					btnCity.setSelected(false);
				}
				return false;
			} else {
				if (btnCity.isSelected()) {
					listShadow.setVisibility(View.GONE);
					listCityBottom.setVisibility(View.GONE);
					btnCity.setSelected(false);
					return false;
				} else {
					if (btnFilter.isSelected()) {
						listShadow.setVisibility(View.GONE);
						listFilterBottom.setVisibility(View.GONE);
						btnFilter.setSelected(false);
						return false;
					}
				}
			}
		}
		return done;
    }
	
	/**
	 * Slides itemToHide out to the left and hides it, then 200 ms later slides itemToSlide in from
	 * the right and shows it. The world button calls it with the map as itemToSlide and the list
	 * as itemToHide. Returns the outgoing animation.
	 */
	private static Animation runSlideAnimationInMap(Activity myActivity,final View itemToSlide,final View itemToHide){
		Animation out = AnimationUtils.loadAnimation(myActivity,R.animator.slide_out_left);
		itemToHide.startAnimation(out);
		itemToHide.setVisibility(View.INVISIBLE);
		final Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() { 
		    @Override 
		    public void run() { 
		    	Animation in = AnimationUtils.loadAnimation(myActivity,R.animator.slide_in_right);
				itemToSlide.startAnimation(in);
				itemToSlide.setVisibility(View.VISIBLE);
		    } 
		}, 200);
		
		return out;
	}
	
	/**
	 * Reverse of runSlideAnimationInMap: the outgoing view leaves to the right, and after 200 ms
	 * the other view enters from the left. It is used to bring the list back over the map.
	 */
	private static Animation runSlideAnimationOutMap(Activity myActivity,final View itemToSlide,final View itemToHide){
		Animation out = AnimationUtils.loadAnimation(myActivity,R.animator.slide_out_right);
		itemToHide.startAnimation(out);
		itemToHide.setVisibility(View.INVISIBLE);
		final Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() { 
		    @Override 
		    public void run() { 
		    	Animation in = AnimationUtils.loadAnimation(myActivity,R.animator.slide_in_left);
				itemToSlide.startAnimation(in);
				itemToSlide.setVisibility(View.VISIBLE);
		    } 
		}, 200);
		
		return out;
	}
	
	/**
	 * One inflated view is reused for every marker, so each getInfoWindow call must reset the
	 * image, title and snippet it may have changed before.
	 */
	public class InfoWindowAdapterCBC implements GoogleMap.InfoWindowAdapter {
	    private  View view;
	    // true while getInfoWindow draws; a thumbnail already in the memory cache completes then,
	    // and needs no refresh of a window that is being drawn
	    private boolean drawing = false;

	    public InfoWindowAdapterCBC() {
	    	view = getLayoutInflater().inflate(R.layout.info_window_layout_now, null);
	    }
        @Override
        public  View getInfoContents(Marker marker) {
        	if (CBList.this.marker != null && CBList.this.marker.isInfoWindowShown()) {
    			CBList.this.marker.hideInfoWindow();
    			CBList.this.marker.showInfoWindow();
    	    }
	    	
            return null;
        }

        @Override
        public  View getInfoWindow(Marker marker) {
	    	// Remembered so getInfoContents can refresh this window after an asynchronous
	    	// thumbnail load finishes.
	    	CBList.this.marker = marker;
	    	drawing = true;
	    	
	    	String url = null;
	        boolean trobat = false;
	    	CBPlace myPointOfInterest = null;
	    	// Finds the place by marker title, stopping at the first match; the user's own marker
	    	// normally matches no place and so gets no image.
	    	for(int i = 0; i<myPlaces.size() && !trobat;i++){
	    		if (myPlaces.get(i).getName().equals(marker.getTitle())){
	    			trobat = true;
	    			myPointOfInterest = myPlaces.get(i);
	    		}
	    	}
	    	
	    	if (myPointOfInterest != null && myPointOfInterest.getGallery() != null){
	    		// The thumbnail comes from the first gallery entry of the matched place.
	    		url = myPointOfInterest.getGallery().get(0).getImgThumb();
	    	}
	    	
	    	ImageView image = ((ImageView) view.findViewById(R.id.badge));
		    // No image is shown for a missing URL, the text "null", an empty string or a URL
		    // containing default_x128.
		    if (url == null || url.equalsIgnoreCase("null") || url.equalsIgnoreCase("") || url.contains("default_x128")){
		    	image.setVisibility(ImageView.GONE);
		    }else{
		    	image.setVisibility(ImageView.VISIBLE);
	    		if (imageLoader.isInited()) {
	    			imageLoader.displayImage(url, image, imgDisplayOptions, new SimpleImageLoadingListener(){
	    				@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	    					super.onLoadingComplete(imageUri, view, loadedImage);
    						// Refreshes the window once the image is in cache; the second
    						// getInfoWindow call then finds it in the cache and draws it at once.
    						if (!drawing) {
    							getInfoContents(marker);
    						}
	    				};
	    			});
				}else{
					image.setVisibility(ImageView.GONE);
				}
	    	}
	    		
            String title = marker.getTitle();
            // Missing titles and snippets are set to empty text, so nothing from the previous
            // marker stays in the reused view.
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
                // The view is reused between markers, so a snippet hidden for the user's
                // position is shown again here.
                snippetUi.setVisibility(View.VISIBLE);
            } else {
            	snippetUi.setText("");
            	snippetUi.setVisibility(View.GONE);
            }
            // Reset before returning, so a thumbnail that finishes loading later triggers a
            // refresh through getInfoContents.
            drawing = false;
            return view;
        }
    }
}
