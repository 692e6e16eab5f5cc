/*
 * Shows the full detail screen for one agenda event: it opens with the event taken from the
 * launching intent's extras, then fetches the full record in the background. The CBQuery task
 * fetches the event from the remote API when a network is available, or reads it from the local
 * SQLite database, and hands the result to paintContent on the main thread. paintContent fills the
 * text, schedule, image, phone and social-link views, and stores the coordinates in lat and lon.
 * When both coordinates are non-zero, it builds a fixed map showing the event and the user's
 * stored position. Button taps are routed through the activity's single onClick, which launches
 * mail, browser, dialer or social intents from the event's fields.
 */
package com.peltara.costabravacentre;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.peltara.costabravacentre.common.Common;
import com.peltara.costabravacentre.common.MyMapFragment;
import com.peltara.costabravacentre.object.CBConstant;
import com.peltara.costabravacentre.object.CBEvent;
import com.peltara.costabravacentre.sqlite.MySQLiteHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CBPoiEvent extends FragmentActivity implements View.OnClickListener{

	/**
	 * Set once by setUpMapIfNeeded and kept, so later calls from onResume do not add markers
	 * again.
	 */
	private 		GoogleMap		mMap; // Might be null if Google Play services APK is not available.
	/**
	 * Zero doubles as "no coordinates": both lat and lon must be non-zero before any map is built.
	 */
	double  		lat = 0;
	double 			lon = 0;
	/**
	 * Holds both the event and the user position; built in setUpMap and read by the one-shot
	 * camera listener.
	 */
	LatLngBounds 	bounds = null;
	/**
	 * Kept so onDestroy can cancel the query and close its dialog if the activity goes away first.
	 */
	CBQuery 		tascaActual = null;
	TextView 		offLine;
	
	private RelativeLayout actionBarColor;
	private TextView  actionBarText;

	/**
	 * Starts as the event built from the intent extras, which supplies the id and header flag;
	 * paintContent replaces it with the full record.
	 */
	private CBEvent			selectedEvent;
	
	LinearLayout btnPhone1;
	TextView btnPhone1Txt;
	LinearLayout btnPhone2;
	TextView btnPhone2Txt;
	FrameLayout phoneSeparator;
	LinearLayout contentPlace;

	ImageView coverImage;
	ImageView iconAddress;
	ImageView iconSchedule;
	
	ImageButton btnMail, btnSite, btnFacebook, btnTwitter, btnGooglePlus;
	
	LinearLayout poiDetails;
	LinearLayout poiContact;
	LinearLayout poiMap;
	private LinearLayout actionBarBackBtn;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions imgDisplayOptions;

	TextView eventDate;
	TextView eventTitle;
	TextView eventDescription;
	TextView eventCategory;
	ImageView deployDetails;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cbpoievent);
		
		offLine 			= (TextView) 	findViewById(R.id.text_offline);
		// Until the query finishes, only the id and header flag of this event are used.
		selectedEvent = new CBEvent(getIntent().getExtras());
		contentPlace = (LinearLayout) findViewById(R.id.CBPoiEvent_content);
		// Hidden until paintContent has data, so the user never sees empty views behind the
		// loading dialog.
		contentPlace.setVisibility(View.GONE);
		iconAddress = (ImageView) findViewById(R.id.contact_address_icon);
		iconSchedule = (ImageView) findViewById(R.id.contact_schedule_icon);
		
		// Brightens the tint by 10 per channel over the agenda colour so the icons stand out
		// slightly from it.
		setColorFilter(iconAddress,10);
		setColorFilter(iconSchedule,10);
		
		poiDetails = (LinearLayout) 	findViewById(R.id.CBPoiEvent_details);
		poiContact = (LinearLayout) 	findViewById(R.id.CBPoiEvent_contact);
		poiMap = (LinearLayout) 	findViewById(R.id.CBPoiEvent_map);
		coverImage = (ImageView) 	findViewById(R.id.event_image);
		actionBarBackBtn = (LinearLayout) 	findViewById(R.id.btn_back);
		actionBarBackBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		eventDate = (TextView) 	findViewById(R.id.event_date);
		eventTitle = (TextView) 	findViewById(R.id.event_title);
		eventDescription = (TextView) 	findViewById(R.id.event_description);
		eventCategory = (TextView) 	findViewById(R.id.event_category);
		
		
		Typeface faceTitle = Typeface.createFromAsset(getAssets(),CBConstant.fontCostaBravaTitleBold);
		Typeface faceSubTitle = Typeface.createFromAsset(getAssets(), CBConstant.fontCostaBravaTitle);
		Typeface faceBody = Typeface.createFromAsset(getAssets(), CBConstant.fontCostaBrava);
		
		
		actionBarText = (TextView) findViewById(R.id.actionbar_title);
		actionBarText.setTypeface(faceBody);		
		eventTitle.setTypeface(faceTitle);
		eventDescription.setTypeface(faceBody);
		eventCategory.setTypeface(faceSubTitle);
		eventDate.setTypeface(faceSubTitle);
		
		// The task's onPostExecute is posted to the main thread, so it runs after onCreate
		// returns; the buttons and image loader assigned below are therefore ready when
		// paintContent uses them.
		tascaActual = (CBQuery) new CBQuery(this,String.valueOf(selectedEvent.getId())).execute();


		
		btnMail = (ImageButton) findViewById(R.id.btn_mail);
		btnSite = (ImageButton) findViewById(R.id.btn_site);
		btnFacebook = (ImageButton) findViewById(R.id.btn_facebook);
		btnGooglePlus = (ImageButton) findViewById(R.id.btn_googleplus);
		btnTwitter = (ImageButton) findViewById(R.id.btn_twitter);
		
		imageLoader = ImageLoader.getInstance();

		imgDisplayOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
				
		
		
	}

	/**
	 * Builds a colour matrix that multiplies each RGB channel of the icon by the agenda colour
	 * plus brillo, leaving alpha unchanged, so white pixels take that colour.
	 */
	private void setColorFilter(ImageView iv,int brillo) {
		String myColorString = getResources().getString(R.color.cb7_agenda);
		// Drops the first three characters and parses the rest as hex; for a "#AARRGGBB" string
		// that leaves "ARRGGBB", and the shifts below still pick out RR, GG and BB.
		int color=(int) Long.parseLong(myColorString.substring(3, myColorString.length()), 16);
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = (color >> 0) & 0xFF;
        r = r+brillo;g = g+brillo;b = b+ brillo;
        // Clamping keeps each scale factor at most 1.0; for example r = 250 with brillo 10 gives
        // 260, clamped to 255, which becomes a factor of 1.0f.
        if(r > 255 ) {r= 255;}
        if(g > 255 ){g= 255;}
        if(b > 255){b= 255;}
        
		float redValue = r / 255.0f;
	    float greenValue = g / 255.0f;
	    float blueValue = b / 255.0f;

	    float[] matrix = { redValue, 0, 0, 0, 0, 0, greenValue, 0, 0, 0, 0, 0, blueValue, 0, 0, 0, 0, 0, 1, 0 };
	    ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
	    iv.setColorFilter(colorFilter);
	  }
	
	@Override
	protected void onResume(){
		super.onResume();
		// On the first resume the query has not finished, so lat and lon are still 0 and the map
		// waits for paintContent; on later resumes mMap is already set and nothing is redone.
		if(lat!=0 && lon!=0)setUpMapIfNeeded();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(tascaActual != null && !tascaActual.getStatus().equals(AsyncTask.Status.FINISHED)){
			tascaActual.cancel(true);
			// onCancelled comes only later, so the loading dialog is closed with the activity.
			tascaActual.dialog.dismiss();
		}
	}



		/**
		 * jsonPlace is the API response and is used when non-null; otherwise myEvent from the
		 * local database is shown and the map is hidden.
		 */
		private void paintContent(JSONObject jsonPlace, CBEvent myEvent) throws JSONException{

		if(jsonPlace != null){
			// Rebuilt from the response's "data" object, carrying over the header flag from the
			// intent-built event.
			selectedEvent = new CBEvent(jsonPlace.getJSONObject("data"),getBaseContext(),selectedEvent.isHeader());
		} else {
			selectedEvent = myEvent;
			poiMap.setVisibility(View.GONE);
		}
		
		contentPlace.setVisibility(View.VISIBLE);

		eventTitle.setText(selectedEvent.getName());
		eventDescription.setText(selectedEvent.getDescription());
		eventCategory.setText(selectedEvent.getCategory().toUpperCase(new Locale(Locale.getDefault().getLanguage())));

		Typeface faceTitle = Typeface.createFromAsset(getAssets(),CBConstant.fontCostaBravaTitleBold);
		Typeface faceSubTitle = Typeface.createFromAsset(getAssets(), CBConstant.fontCostaBravaTitle);
		Typeface faceBody = Typeface.createFromAsset(getAssets(), CBConstant.fontCostaBrava);

		// An event with an empty, missing or non-numeric coordinate keeps lat and lon at 0 and
		// shows no map.
		try {
			lat  = Double.parseDouble(selectedEvent.getLatitude());
			lon  = Double.parseDouble(selectedEvent.getLongitude());
		} catch (NumberFormatException | NullPointerException e) {
			lat = 0;
			lon = 0;
			poiMap.setVisibility(View.GONE);
		}


		TextView placeName = (TextView) findViewById(R.id.event_place_name);
		
		
		TextView txtAddress = (TextView) findViewById(R.id.contact_address);
		TextView txtSchedule = (TextView) findViewById(R.id.contact_schedule);
		txtAddress.setTypeface(faceBody);
		// With a postal code the address reads "Address, 17001 City"; without one it is "Address
		// City".
		if(selectedEvent.getPostalCode() != null   && !selectedEvent.getPostalCode().equals("")){
			txtAddress.setText(selectedEvent.getAddress() + ", " + selectedEvent.getPostalCode() + " " + selectedEvent.getCity() );
		} else {
			txtAddress.setText(selectedEvent.getAddress() + " " + selectedEvent.getCity() );
		}
		
		// A null place name hides the view entirely instead of showing an empty line.
		if(selectedEvent.getNamePlace() != null ){
			
			placeName.setText(selectedEvent.getNamePlace().toUpperCase(new Locale(Locale.getDefault().getLanguage())));
		
		} else 	placeName.setVisibility(View.GONE);
		
		placeName.setTypeface(faceSubTitle);
		
		String content;
		// A start hour of 0 is treated as a day-only event, so midnight starts show only the date.
		if(selectedEvent.getDateStart().get(Calendar.HOUR_OF_DAY)!=0){
			content = Common.getCalendarString(selectedEvent.getDateStart(), Common.dateFormatCompletToShow);
		} else content = Common.getCalendarString(selectedEvent.getDateStart(), Common.dateSimpleDay);
		
		// Same calendar day: only the end hour is appended, and only if non-zero. Different days:
		// the full end date, with or without time on the same midnight rule.
		if(selectedEvent.getDateStart().get(Calendar.YEAR) == selectedEvent.getDateEnd().get(Calendar.YEAR) &&
				selectedEvent.getDateStart().get(Calendar.MONTH) == selectedEvent.getDateEnd().get(Calendar.MONTH) &&
				selectedEvent.getDateStart().get(Calendar.DAY_OF_MONTH) == selectedEvent.getDateEnd().get(Calendar.DAY_OF_MONTH)){
			
			if(selectedEvent.getDateEnd().get(Calendar.HOUR_OF_DAY)!=0){
				content += " - " + Common.getCalendarString(selectedEvent.getDateEnd(), Common.dateSimpleHour);
			}
		} else {
			if(selectedEvent.getDateEnd().get(Calendar.HOUR_OF_DAY)!=0){
				content += " - " + Common.getCalendarString(selectedEvent.getDateEnd(), Common.dateFormatCompletToShow);
			} else content += " - " + Common.getCalendarString(selectedEvent.getDateEnd(), Common.dateSimpleDay);
		}
		
		// The schedule text is the layout's label followed by the date range; the span covers
		// exactly the label's length, so only the label is bold.
		Spannable sb = new SpannableStringBuilder(txtSchedule.getText() + " " + content);
		// set bold text style to the schedule label
		StyleSpan b = new StyleSpan(android.graphics.Typeface.BOLD);
		sb.setSpan(b, 0, txtSchedule.getText().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		txtSchedule.setText(sb);
		txtSchedule.setTypeface(faceBody);
		
		eventDate.setText(content);

		//Image
		if(selectedEvent.getCoverImage() != null && !selectedEvent.getCoverImage().getImgOriginal().contains("default_x512.jpg")){
			// Covers with no image, or with the default placeholder image, hide the image view;
			// loading is also skipped if the global ImageLoader was never initialised.
			coverImage.setVisibility(View.VISIBLE);
			if(imageLoader.isInited()){
				imageLoader.displayImage(selectedEvent.getCoverImage().getImgOriginal(), coverImage, imgDisplayOptions, null);
			}
		} else coverImage.setVisibility(View.GONE);



		LinearLayout phoneLayout = (LinearLayout) findViewById(R.id.place_phone_layout);
		btnPhone1 = (LinearLayout) findViewById(R.id.place_phone_1);
		btnPhone2 = (LinearLayout) findViewById(R.id.place_phone_2);
		phoneSeparator = (FrameLayout) findViewById(R.id.phone_separator);

		btnPhone1Txt = (TextView) findViewById(R.id.place_phone1_txt);
		btnPhone2Txt = (TextView) findViewById(R.id.place_phone2_txt);
		
		// A null phone number counts as none, as in the checks below.
		boolean noPhone = selectedEvent.getPhone() == null || selectedEvent.getPhone().equals("");
		boolean noPhoneOptional = selectedEvent.getPhoneOptional() == null || selectedEvent.getPhoneOptional().equals("");
		// The separator is shown only when both numbers are present, and the whole phone row is
		// hidden when neither is.
		if(noPhone && noPhoneOptional){
			phoneLayout.setVisibility(View.GONE);
		} else {
			phoneLayout.setVisibility(View.VISIBLE);
			if(noPhone || noPhoneOptional){
				phoneSeparator.setVisibility(View.GONE);
			} else  phoneSeparator.setVisibility(View.VISIBLE);
		}

		// Each contact button gets a listener only when its field is non-empty, so onClick never
		// handles a button whose value is missing; missing ones are hidden.
		if(selectedEvent.getPhone()!= null && !selectedEvent.getPhone().equals("")){
			btnPhone1.setOnClickListener(this);
			btnPhone1Txt.setText(selectedEvent.getPhone());
			btnPhone1Txt.setTypeface(faceSubTitle);
		} else btnPhone1.setVisibility(View.GONE);

		if(selectedEvent.getPhoneOptional()!= null && !selectedEvent.getPhoneOptional().equals("") ){
			btnPhone2.setOnClickListener(this);
			btnPhone2Txt.setText(selectedEvent.getPhoneOptional());
			btnPhone2Txt.setTypeface(faceSubTitle);
		} else btnPhone2.setVisibility(View.GONE);

		if(selectedEvent.getEmail()!= null && !selectedEvent.getEmail().equals("") ) btnMail.setOnClickListener(this);
		else btnMail.setVisibility(View.GONE);

		if(selectedEvent.getSite()!= null && !selectedEvent.getSite().equals("") ) btnSite.setOnClickListener(this);
		else btnSite.setVisibility(View.GONE);

		if(selectedEvent.getFacebook()!= null && !selectedEvent.getFacebook().equals("") ) btnFacebook.setOnClickListener(this);
		else btnFacebook.setVisibility(View.GONE);

		if(selectedEvent.getGooglePlus()!= null && !selectedEvent.getGooglePlus().equals("") ) btnGooglePlus.setOnClickListener(this);
		else btnGooglePlus.setVisibility(View.GONE);

		if(selectedEvent.getTwitter()!= null && !selectedEvent.getTwitter().equals("") ) btnTwitter.setOnClickListener(this);    		
		else btnTwitter.setVisibility(View.GONE);

		// Runs after lat and lon are set, since setUpMap places the event marker and builds the
		// bounds from them; as in onResume, an event without coordinates has no map.
		if(lat!=0 && lon!=0)setUpMapIfNeeded();

	}
	
	/**
	 * Obtains the map once, adds the markers, then installs a camera listener that fires once to
	 * fit both markers into view.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((MyMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();

				// Pan to see all markers on map:
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition arg0) {
						// Fits the bounds built by setUpMap, which has already run at this point,
						// so bounds is non-null here.
						int padding = 50; // offset from edges of the map in pixels

						mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));

						// Zoom out slightly from the fitted bounds
						float z = mMap.getCameraPosition().zoom;

						// Half a zoom level out gives the markers some margin, applied only while
						// still above the map's minimum zoom.
						z = z - 0.5f;

						if(mMap.getMinZoomLevel() < z){
							mMap.animateCamera(CameraUpdateFactory.zoomTo(z), 500, null);
						}
						// Remove listener to prevent position reset on camera move.
						mMap.setOnCameraChangeListener(null);							    
					}
				});

			}
		}
	} 

    /**
     * Adds the event marker and the user marker, freezes map gestures, records the bounds of both
     * points, and makes any tap start turn-by-turn navigation to the event.
     */
    private void setUpMap() {
        // Inserta una etiqueta en las coordenadas especificadas
        // Para agregar un marcador:
    	
    	Marker place = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(lat,lon))
                .title( selectedEvent.getName())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_poi))
        		);

		CameraUpdate camUpd1 = CameraUpdateFactory.newLatLng(new LatLng(
				lat ,
                lon ));
		mMap.moveCamera(camUpd1);



		// The user's position comes from the "perfil" preferences and falls back to the app's
		// default coordinates when none was stored.
		SharedPreferences settings = 
				getSharedPreferences("perfil", MODE_PRIVATE);
				String myLatString =settings.getString("lat", String.valueOf(CBConstant.DEFAULT_LAT));
				String myLonString =settings.getString("lon", String.valueOf(CBConstant.DEFAULT_LON));
				    
				LatLng myPos =  new LatLng(Double.parseDouble(myLatString),
				        Double.parseDouble(myLonString));

                Marker myposmarker =mMap.addMarker(new MarkerOptions().position(myPos) 
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_user))
                .title(getResources().getString(R.string.my_pos)));

                LatLng poiPosition = new LatLng( lat,lon);
		// Centres on the event at zoom 16; the camera listener installed afterwards then refits
		// the view to include the user marker.
		CameraPosition camPos = new CameraPosition.Builder()
                .target( poiPosition   )
                .zoom(16) // Sets the zoom
                .build(); // Creates a CameraPosition from the builder
		CameraUpdate camUpd3 = CameraUpdateFactory.newCameraPosition(camPos);
		
		// Para que no se pueda navegar por el mapa:
		mMap.getUiSettings().setScrollGesturesEnabled(false);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.getUiSettings().setZoomGesturesEnabled(false);

		mMap.animateCamera(camUpd3);
                
                


		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(myposmarker.getPosition());
		builder.include(place.getPosition());

		bounds = builder.build();

		//Listeners que abren la navegación hacia el evento
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			// Returning true consumes the marker tap, so the default info window is not shown and
			// only navigation is attempted.
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Builds the navigation target as "lat,lon", e.g. "41.98,2.82", read at tap time
				// from the fields.
				String location = lat + "," + lon;
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse("google.navigation:q=" + location));

				try {
					startActivity(i);
				}catch (Exception e) {
					// Shown when no app handles the navigation intent.
					Toast.makeText(getBaseContext(), R.string.no_navigation, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});

		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
				String location = lat  + "," + lon;
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse("google.navigation:q=" + location));

				try {
					startActivity(i);
				}catch (Exception e) {
					Toast.makeText(getBaseContext(), R.string.no_navigation, Toast.LENGTH_SHORT).show();
				}

			}
		});

    }
	
	@Override
	public void onClick(View v) {
	// Each case reads the current selectedEvent, so taps act on the fully loaded event painted by
	// paintContent.
	switch (v.getId()) {
	case R.id.btn_mail:
		Intent email = new Intent(Intent.ACTION_SENDTO);

		// The subject is the app label, URI-encoded so spaces and symbols survive in the mailto
		// query.
		String uriText = "mailto:" +selectedEvent.getEmail() + "?subject=" +  Uri.encode(getResources().getString(R.string.app_label));
		email.setData(Uri.parse(uriText));
		try{
		    startActivity(email);
		}catch(Exception e){
			Toast.makeText(this, R.string.no_email, Toast.LENGTH_SHORT).show();
		}

		break;
	case R.id.btn_site:
		Uri uriUrl;
		try {
		if(!selectedEvent.getSite().contains("http://") && !selectedEvent.getSite().contains("https://")){
			uriUrl = Uri.parse("http://"+selectedEvent.getSite());
		} else uriUrl = Uri.parse(selectedEvent.getSite());

		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		startActivity(launchBrowser);
		} catch(Exception e){
			Toast.makeText(getBaseContext(), R.string.no_site, Toast.LENGTH_SHORT).show();
		}

		break;
	case R.id.btn_facebook:
		Intent fbsite;
    	try{
    		getBaseContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
    		// Opens the stored Facebook URL with a plain view intent.
    		fbsite = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedEvent.getFacebook()));
    	}catch(Exception e){
    		fbsite = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedEvent.getFacebook()));
    	}
    	startActivity(fbsite);
		break;
	case R.id.btn_twitter:
		try {
		// Tries the mobile Twitter page for the event's user; if that launch throws, the stored
		// Twitter URL is opened instead.
		Intent twtintent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://mobile.twitter.com/"+selectedEvent.getTwitterUser()));
		startActivity(twtintent);
		} catch(Exception e){
		
			Intent twtintent = new Intent(Intent.ACTION_VIEW,Uri.parse(selectedEvent.getTwitter()));
		startActivity(twtintent);}
		break;
	case R.id.btn_googleplus:
		try {
			Uri uriUrl1;
		if(!selectedEvent.getGooglePlus().contains("http://") && !selectedEvent.getGooglePlus().contains("https://")){
			uriUrl1 = Uri.parse("http://"+selectedEvent.getGooglePlus());
		} else uriUrl1 = Uri.parse(selectedEvent.getGooglePlus());

		Intent launchBrowser1 = new Intent(Intent.ACTION_VIEW, uriUrl1);
		startActivity(launchBrowser1);
		} catch(Exception e){
			Toast.makeText(getBaseContext(), R.string.no_site, Toast.LENGTH_SHORT).show();
		}
		break;
	// The phone icon and the first phone button both dial the main number.
	case R.id.place_phone_icon:
	case R.id.place_phone_1:
		// ACTION_DIAL only pre-fills the dialer; the user still has to place the call.
		Intent intentCall = new Intent(Intent.ACTION_DIAL);
		intentCall.setData(Uri.parse("tel:"+selectedEvent.getPhone()));
    	startActivity(intentCall);
		break;
	case R.id.place_phone_2:
		Intent intentCall2 = new Intent(Intent.ACTION_DIAL);
		intentCall2.setData(Uri.parse("tel:"+selectedEvent.getPhoneOptional()));
		startActivity(intentCall2);
		break;
	default:
		break;
	}
	}

	/**
	 * Loads one event by id off the main thread; the fields it sets in doInBackground are read in
	 * onPostExecute on the main thread.
	 */
	public class CBQuery extends AsyncTask<String, Void, String> {

		private Context context;
		private ProgressDialog dialog;
		private String idEvent;
		private JSONObject jsonResult;

		public CBQuery(Context context,String idEvent) {
			this.context = context;
			this.idEvent = idEvent;
			jsonResult = null;
		}

		@Override
		protected void onPreExecute() {
			// The dialog blocks taps outside it until onPostExecute, onCancelled or onDestroy
			// dismisses it.
			dialog = ProgressDialog.show(CBPoiEvent.this, "",
					getString(R.string.load_more_yep), true);
			dialog.setCanceledOnTouchOutside(false);

		}

		@Override
		protected String doInBackground(String... params) {
			// Without a network, jsonResult stays null, which sends onPostExecute down the local
			// database path; the returned "end" is not used.
			if (Common.isNetworkAvailable(context)) {
				jsonResult = CBApi.cbONE_EVENT(context, idEvent);
				
			}
			return "end";
		}

		/* descargarnos los objetos JSON y tratarlos */
		@Override
		protected void onPostExecute(String result) {
			try {

				// The network is checked again here only to show the offline banner; it does not
				// change which data source is used.
				if(!Common.isNetworkAvailable(context)){
					offLine.setVisibility(View.VISIBLE);
				}
				
				if (jsonResult != null) {

					// Only a response whose request error code ends in "00" is painted; any other
					// response leaves the content hidden and shows its exception text if present.
					if (jsonResult.has("request") && jsonResult
								.getJSONObject("request").getString("error").endsWith("00")) {

							paintContent(jsonResult, null);

					} else {
						if (jsonResult.has("exception")) {
							Toast.makeText(context.getApplicationContext(),
									jsonResult.get("exception").toString(),
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					MySQLiteHelper myDbHelper;
					myDbHelper = new MySQLiteHelper(context);
					try {
						// Ensures the bundled database exists before opening it; a failure to
						// create it stops the app with an Error.
						myDbHelper.createDataBase();
					} catch (IOException ioe) {
						throw new Error("Unable to create database");
					}
					myDbHelper.openDataBase();
					//Evento
					CBEvent myEvent = myDbHelper.getEvent(Integer.valueOf(idEvent),Common.getMyLanguageCode(context),context);
					
				    paintContent(jsonResult, myEvent);
					
					
					if (myDbHelper != null)myDbHelper.close();
				}
			} catch (JSONException e) {
				// A malformed response is logged and nothing is painted, but the dialog below is
				// still dismissed.
				jsonResult = null;
				e.printStackTrace();
			}

			dialog.dismiss();
		}

		@Override
		protected void onCancelled() {
			// Dismisses the loading dialog when the task is cancelled before it finishes.
			cancel(true);
			dialog.dismiss();
		}

	}

}
