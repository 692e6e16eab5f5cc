/*
 * Shows the detail screen of one place passed in the launching intent. A first record is built
 * from the intent extras, then CBQuery loads the full record from the network API, or from the
 * local SQLite copy when there is no connection, and paintContent fills texts, hotel stars,
 * promotion, schedule, gallery, payment icons, contact buttons and the compass. A small map with
 * the place and the saved user position is set up in onCreate or onResume. The compass arrow
 * follows the orientation sensor, throttled by a Handler runnable that raises a flag every PERIOD
 * ms, and the lifecycle methods stop and restart sensor and throttle. Taps on buttons, the map or
 * the marker open dialer, mail, browser or navigation intents.
 */
package com.peltara.costabravacentre;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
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
import com.peltara.costabravacentre.adapter.PagerAdapterGallery;
import com.peltara.costabravacentre.common.Common;
import com.peltara.costabravacentre.common.MyMapFragment;
import com.peltara.costabravacentre.object.CBConstant;
import com.peltara.costabravacentre.object.CBPlace;
import com.peltara.costabravacentre.sqlite.MySQLiteHelper;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the contact, social and deploy buttons and as sensor listener for the
 * compass arrow.
 */
public class CBPoi extends FragmentActivity implements View.OnClickListener, SensorEventListener{
	
	 protected CirclePageIndicator mIndicatorGallery;
	 /**
	  * Passed to setOffscreenPageLimit, so up to this many gallery pages on each side of the
	  * current one stay built.
	  */
	 private static int NUM_GALLERY_VIEWS = 10; 
	 
	private PagerAdapterGallery galleryPagerAdapter;
	private ViewPager galleryPager;
	
	private RelativeLayout actionBarColor;
	private TextView actionBarText;
	private LinearLayout actionBarBackBtn;

	/**
	 * Obtained from the map fragment in setUpMapIfNeeded; while it stays null, each onResume tries
	 * again.
	 */
	private GoogleMap mMap;
	
	LinearLayout poiMap;
	RelativeLayout galleryLayout;
	
	TableRow hotelStars;
	ImageView star1;
	ImageView star2;
	ImageView star3;
	ImageView star4;
	ImageView star5;
	
	/**
	 * Smallest box holding the user marker and the place marker, built in setUpMap and read by the
	 * first camera-change callback to fit both on screen.
	 */
	LatLngBounds bounds = null;
	/**
	 * Running load of the place record; onDestroy cancels it and closes its dialog if it has not
	 * finished.
	 */
	CBQuery tascaActual = null;
	
	TextView offLine;
	
    /**
     * Static, so it belongs to the class rather than to one screen; set when paintContent sets up
     * a compass and cleared in onDestroy, and onResume only re-registers while it is non-null.
     */
    private static SensorManager sensorService;
    private Sensor sensor;
    
    /**
     * Saved user position read from preferences; the origin of the bearing and the position for
     * the magnetic declination.
     */
    private Location myLocation;
    /**
     * Place position the arrow points to.
     */
    private Location target;
    private ImageView compass;
    /**
     * Last arrow angle in degrees, kept in 0..360; 0 means no reading yet, so the next reading is
     * set without animation.
     */
    private double mCurrAngle = 0;
    private double mPrevAngle = 0;

    /**
     * Throttle interval in milliseconds; processSensors reposts itself with this delay.
     */
    int PERIOD = 200;
    /**
     * Created only when the place has a compass, so the null checks in onResume, onPause and
     * processSensors skip the throttle for other places.
     */
    Handler handler;
    
    /**
     * Starts as the record built from the intent extras and is replaced in paintContent by the
     * fetched or stored version, which the click handlers then read.
     */
    private CBPlace selectedPlace;
    
    LinearLayout contentPlace;
    
	LinearLayout poiPromoted;
	LinearLayout poiDetails;
	LinearLayout poiContact;
	
	RelativeLayout poiContactDetails;
	
	ImageView deployDetails;
	
	ImageView iconAddress;
	ImageView iconSchedule;
	ImageView iconPayment;
	
	ImageButton btnPhone;
	ImageButton btnMail;
	ImageButton btnSite;
	
	ImageButton btnFacebook;
	ImageButton btnGooglePlus;
	ImageButton btnTwitter;
	
	/**
	 * Place coordinates parsed in onCreate; they stay 0 when parsing fails and feed the markers
	 * and navigation intents.
	 */
	double lat;
	double lon;
	
	TextView textTitle;
	TextView textCategory;
	TextView textDescription;
	TextView textDistance;
	TextView textPhone;
	
	/**
	 * Raised by processSensors and lowered by onSensorChanged after one update, so at most one
	 * compass update runs per PERIOD.
	 */
	boolean flag = false;
	boolean isHandlerLive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cbpoi);
		
		compass = (ImageView) findViewById(R.id.place_compass);
		offLine = (TextView) findViewById(R.id.text_offline);
		
		// The extras give the id, type, category and coordinates used before the full record
		// arrives.
		selectedPlace = new CBPlace(getIntent().getExtras());
		
		contentPlace = (LinearLayout) findViewById(R.id.CBPoi_content);
		// Hidden until paintContent fills it after the load finishes.
		contentPlace.setVisibility(View.GONE);
		
		iconAddress = (ImageView) findViewById(R.id.contact_address_icon);
		iconSchedule = (ImageView) findViewById(R.id.contact_schedule_icon);
		iconPayment = (ImageView) findViewById(R.id.contact_payment_icon);
		
		// Tints the three contact icons with the place type color, each channel brightened by 10.
		setColorFilter(iconAddress, 10);
		setColorFilter(iconSchedule, 10);
		setColorFilter(iconPayment, 10);
		
		
		poiPromoted = (LinearLayout) findViewById(R.id.CBPoi_promotion);
		poiDetails = (LinearLayout) findViewById(R.id.CBPoi_details);
		poiContact = (LinearLayout) findViewById(R.id.CBPoi_contact);
		
		poiMap = (LinearLayout) findViewById(R.id.CBPoi_map);
		
		poiContactDetails = (RelativeLayout) findViewById(R.id.place_contact);
		// Contact details start collapsed; a click on deploy_contact reveals them.
		poiContactDetails.setVisibility(View.GONE);
		
		deployDetails = (ImageView) findViewById(R.id.deploy_contact);
		deployDetails.setOnClickListener(this);
		
		galleryLayout = (RelativeLayout) findViewById(R.id.place_gallery);
		
		//Barra de colores por todos lados
		FrameLayout separatorBar0 = (FrameLayout) findViewById(R.id.poi_line_type_0);
		FrameLayout separatorBar1 = (FrameLayout) findViewById(R.id.poi_line_type_1);
		FrameLayout separatorBar2 = (FrameLayout) findViewById(R.id.poi_line_type_2);
		FrameLayout separatorBar3 = (FrameLayout) findViewById(R.id.poi_line_type_3);
		
		// All four separators and the action bar take the same type color resource.
		separatorBar0.setBackgroundColor(getResources().getColor(selectedPlace.getType().getColor()));
		separatorBar1.setBackgroundColor(getResources().getColor(selectedPlace.getType().getColor()));
		separatorBar2.setBackgroundColor(getResources().getColor(selectedPlace.getType().getColor()));
		separatorBar3.setBackgroundColor(getResources().getColor(selectedPlace.getType().getColor()));
		
		actionBarColor = (RelativeLayout) findViewById(R.id.actionbar_cblist);
		actionBarText = (TextView) findViewById(R.id.actionbar_title);
		actionBarBackBtn = (LinearLayout) findViewById(R.id.btn_back);
		
		
		//poner el color y el tipo
		actionBarColor.setBackgroundColor(getResources().getColor(selectedPlace.getType().getColor()));
		actionBarText.setText(selectedPlace.getCategory().getName());
		
		actionBarBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
		textTitle = (TextView) findViewById(R.id.place_title);
		
		textCategory = (TextView) findViewById(R.id.place_category);
		textDescription = (TextView) findViewById(R.id.place_description);
		textDistance = (TextView) findViewById(R.id.place_distance);
		textPhone = (TextView) findViewById(R.id.place_phone);

		
		hotelStars = (TableRow) findViewById(R.id.place_category_stars);
	    star1 = (ImageView) findViewById(R.id.star_1);
	    star2 = (ImageView) findViewById(R.id.star_2);
	    star3 = (ImageView) findViewById(R.id.star_3);
	    star4 = (ImageView) findViewById(R.id.star_4);
	    star5 = (ImageView) findViewById(R.id.star_5);
		
	    Typeface faceTitle = Typeface.createFromAsset(this.getAssets(), CBConstant.fontCostaBravaTitleBold);	
	    Typeface faceSubTitle = Typeface.createFromAsset(this.getAssets(), CBConstant.fontCostaBravaTitle);
	    Typeface faceBody = Typeface.createFromAsset(this.getAssets(), CBConstant.fontCostaBrava);	
		 
	    actionBarText.setTypeface(faceBody);
	    textTitle.setTypeface(faceTitle);
	    textDescription.setTypeface(faceBody);
	    
	    textCategory.setTypeface(faceSubTitle);
	    textDistance.setTypeface(faceSubTitle);
	    textPhone.setTypeface(faceSubTitle);
	    
	    // Starts the load before the map is built; the progress dialog from onPreExecute covers
	    // the screen until onPostExecute or a cancellation dismisses it.
	    tascaActual = (CBQuery) new CBQuery(CBPoi.this,  String.valueOf(selectedPlace.getId())).execute();
	    
	    // The coordinates must be set before setUpMapIfNeeded, because setUpMap places the marker
	    // at lat/lon. A place with an empty, missing or non-numeric coordinate shows no map.
	    try {
	    	lat = Double.parseDouble(selectedPlace.getLatitude());
	    	lon = Double.parseDouble(selectedPlace.getLongitude());
	    } catch (NumberFormatException | NullPointerException e) {
	    	poiMap.setVisibility(View.GONE);
	    }
	    
	    // Builds the map only while mMap is null; onResume calls it again in case the map was not
	    // ready here.
	    setUpMapIfNeeded();
	    
	    btnPhone = (ImageButton) findViewById(R.id.place_phone_icon);
	    btnMail = (ImageButton) findViewById(R.id.btn_mail);
	    btnSite = (ImageButton) findViewById(R.id.btn_site);

	    
	    btnFacebook = (ImageButton) findViewById(R.id.btn_facebook);
	    btnGooglePlus = (ImageButton) findViewById(R.id.btn_googleplus);
	    btnTwitter = (ImageButton) findViewById(R.id.btn_twitter);
	   
	}
	
	/**
	 * Makes a color matrix that multiplies each RGB channel of the icon by the matching channel of
	 * the type color, raised by brightnessIncrement and capped at 255, with alpha kept. For a
	 * color string "#FF204080" the digits are "204080", red becomes 32+10=42 or 0.165, so a white
	 * pixel turns into (42,74,138).
	 */
	private void setColorFilter(ImageView iv, int brightnessIncrement){
		
		 // Get the Hex Value into an integer
		 String myColorString = getResources().getString(selectedPlace.getType().getColor());
		 // The resource is read as text; substring(3) drops the leading '#' and the two alpha
		 // digits, so the value is expected in "#AARRGGBB" form.
		 int color = (int) Long.parseLong(myColorString.substring(3, myColorString.length()), 16);

		 // separate the 3 hex components of the color in separate integers 
		 // (as we are in the default mode ARGB, we omit the alpha value which 
		 // is the first 2 digits)
		 int r = ( color >> 16 ) & 0xFF;
		 int g = ( color >> 8 ) & 0xFF;
		 int b = ( color >> 0) & 0xFF;

		 // Sum up the values
		 r += brightnessIncrement;
		 g += brightnessIncrement;
		 b += brightnessIncrement;

		 // Capping keeps every scale factor at or below 1.0, so the filter never makes a channel
		 // brighter than the source pixel.
		 r = r > 255 ? 255 : r;
		 g = g > 255 ? 255 : g;
		 b = b > 255 ? 255 : b;

		 float redValue = r / 255f;
		 float greenValue = g / 255f;
		 float blueValue = b / 255f;

		 // Diagonal matrix: output red is source red times redValue, likewise green and blue,
		 // alpha passes through, no offsets.
		 float[] colorMatrix = new float[]{
				    redValue, 0, 0, 0, 0,
				    0, greenValue, 0, 0, 0,
				    0, 0, blueValue, 0, 0,
				    0, 0, 0, 1, 0
				};
		 ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
		 iv.setColorFilter(colorFilter);
	}
	

	@Override
	protected void onResume(){
		super.onResume();	
		setUpMapIfNeeded();
		// sensorService is only non-null after paintContent set up a compass, so places without
		// one register nothing here.
		if(sensorService != null){
			
			sensorService.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);		
			if(handler!= null && processSensors!=null){
				// Restarts the throttle loop that onPause removed.
				handler.post(processSensors);
			}
		}
	}
	
	@Override
	public void onPause() {
		// The throttle runnable reposts itself, so it has to be removed here or it keeps running
		// while the activity is paused. The sensor stops too; onResume registers it again.
		if(handler!= null && processSensors!=null){
			handler.removeCallbacks(processSensors);
		}
		if(sensorService != null){
			sensorService.unregisterListener(this);
		}
		
		super.onPause();
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running arrow rotation.
        compass.clearAnimation();
        
        if (tascaActual != null && !tascaActual.getStatus().equals(AsyncTask.Status.FINISHED)) {
        	tascaActual.cancel(true);
        	// onCancelled comes only later, so the loading dialog is closed with the activity.
        	tascaActual.dialog.dismiss();
        }
        // Clearing the static manager means a later onResume registers nothing until paintContent
        // sets up a compass again.
        if (sensor != null) {
            sensorService.unregisterListener(this);
            sensorService = null;
        }
    }
	
	/**
	 * Fills the screen either from the API response, when jsonPlace is non-null and myPlace is
	 * ignored, or from a stored place when jsonPlace is null, then sets up the compass if the
	 * place has one. The type and closed flag of the intent record are carried into the rebuilt
	 * place.
	 */
	private void paintContent(JSONObject jsonPlace, CBPlace myPlace) throws JSONException{
		
		if (jsonPlace != null) {
			selectedPlace = new CBPlace(jsonPlace.getJSONObject("data"), selectedPlace.getType(), getBaseContext(), false, selectedPlace.isClosed());
		}
		else{
			selectedPlace = myPlace;
			// Records from the local database hide the map.
			poiMap.setVisibility(View.GONE);
		}
		
		contentPlace.setVisibility(View.VISIBLE);
	    
	    //Meto textos
	    textTitle.setText(selectedPlace.getName());
	    textPhone.setText(selectedPlace.getPhone());
	    textDescription.setText(selectedPlace.getDescription());
	    
        // The category is upper-cased with the rules of the device language.
        textCategory.setText(selectedPlace.getCategory().getName().toUpperCase(new Locale(Locale.getDefault().getLanguage())));
        
        // A distance of 0 is shown as "---". Below 1 it is taken as kilometres and shown in whole
        // metres, e.g. 0.25 becomes "250m."; from 1 up it keeps one decimal, e.g. 2.37 becomes
        // "2.4km.", with the decimal separator of the default locale.
        if(selectedPlace.getDistance()!=0){
        	double distance = selectedPlace.getDistance();
        	
        	if(selectedPlace.getDistance()<1){
        		//Metros
        		distance = selectedPlace.getDistance()*1000;
        		textDistance.setText((int) distance + "m.");
        	}
        	else{
        		//Kilometros
        		textDistance.setText(this.decimalDigits(1, (float) distance) + "km.");
        	}
        }
        else{
        	textDistance.setText("---");
        }
        
        //examinamos si el nombre de la categoria tiene la palabra hotel
        if(selectedPlace.getCategory().getName().contains("otel") ||
           selectedPlace.getCategory().getName().contains("\u00f4tel")){
        	
        	hotelStars.setVisibility(View.VISIBLE);
            int starCounter = 0;
            
            if(selectedPlace.getCategory().getName().contains("1")){
            	//si incluye un 1,2,3,4,5
            	starCounter = 1;
            	star1.setVisibility(View.VISIBLE);
    	        star2.setVisibility(View.GONE);
    	        star3.setVisibility(View.GONE);
    	        star4.setVisibility(View.GONE);
    	        star5.setVisibility(View.GONE);
            }
            else{
	            if(selectedPlace.getCategory().getName().contains("2")){
	            	starCounter = 2;
	            	star1.setVisibility(View.VISIBLE);
	    	        star2.setVisibility(View.VISIBLE);
	    	        star3.setVisibility(View.GONE);
	    	        star4.setVisibility(View.GONE);
	    	        star5.setVisibility(View.GONE);
	            }
	            else{
	            	if(selectedPlace.getCategory().getName().contains("3")){
	            		starCounter = 3;
	            		
	            		star1.setVisibility(View.VISIBLE);
	            		star2.setVisibility(View.VISIBLE);
	            		star3.setVisibility(View.VISIBLE);
	            		star4.setVisibility(View.GONE);
	            		star5.setVisibility(View.GONE);
	            	}
	            	else{
	            		if(selectedPlace.getCategory().getName().contains("4")){
	            			starCounter = 4;
	            			
	            			star1.setVisibility(View.VISIBLE);
	            			star2.setVisibility(View.VISIBLE);
	            			star3.setVisibility(View.VISIBLE);
	            			star4.setVisibility(View.VISIBLE);
	            			star5.setVisibility(View.GONE);
	            		}
	            		else{
	            			if(selectedPlace.getCategory().getName().contains("5")){
	            				starCounter = 5;
	            				
	            				star1.setVisibility(View.VISIBLE);
	            				star2.setVisibility(View.VISIBLE);
	            				star3.setVisibility(View.VISIBLE);
	            				star4.setVisibility(View.VISIBLE);
	            				star5.setVisibility(View.VISIBLE);
	            			}
	            			else{
	            				//no se pone nada
	            			}
	            		}
	            	}
	            }
            }
            // When stars are shown, the category text is replaced by the hotel string, held to one
            // line.
            if(starCounter>0){
            	//ha puesto HOTEL y estrellas. ponemos hotel
            	textCategory.setText(this.getResources().getString(R.string.hotel));
            	textCategory.setLines(1);
                textCategory.setMaxLines(1);
                textCategory.setMinLines(1);
            }
            else{
            	if(starCounter<0){
            		hotelStars.setVisibility(View.GONE);
            	}
            }
            
            
            
        }
        else{
        	// Other categories hide the star row unless the name contains "Hot" in either
        	// spelling.
        	if(!selectedPlace.getCategory().getName().contains("Hot") &&
        	   !selectedPlace.getCategory().getName().contains("H\u00f4t")){
        		hotelStars.setVisibility(View.GONE);
        	}
        }
	    
	    Typeface faceTitle = Typeface.createFromAsset(this.getAssets(), CBConstant.fontCostaBravaTitleBold);	
	    Typeface faceBody = Typeface.createFromAsset(this.getAssets(), CBConstant.fontCostaBrava);	
	    
	    //promocion
		if(selectedPlace.getPromoted()!=null && !selectedPlace.getPromoted().equals("")){
			//tiene promocion
			poiPromoted.setVisibility(View.VISIBLE);
		    
		    poiPromoted.setBackgroundColor(getResources().getColor(selectedPlace.getType().getColorHard()));
		    TextView promotedTextTitle = (TextView) findViewById(R.id.promotion_title);
		    TextView promotedText = (TextView) findViewById(R.id.promotion_description);
		    promotedText.setText(selectedPlace.getPromoted());
		    
		    promotedTextTitle.setTypeface(faceTitle);
		    promotedText.setTypeface(faceBody);
		    
		}else{
			poiPromoted.setVisibility(View.GONE);
		}
		
		
		//Contacto
		TextView txtAddress = (TextView) findViewById(R.id.contact_address);
		TextView txtSchedule = (TextView) findViewById(R.id.contact_schedule);
		TextView txtClosedDays = (TextView) findViewById(R.id.contact_closed_days);
		TextView txtScheduleNote = (TextView) findViewById(R.id.contact_schedule_note);
		
		txtAddress.setTypeface(faceBody);
		// With a postal code the address reads "address,code" and the city on a new line; without
		// one the city is left out.
		if(selectedPlace.getPostalCode()!=null && !selectedPlace.getPostalCode().equals("")){
			//hay cp
			txtAddress.setText(selectedPlace.getAddress() + "," + selectedPlace.getPostalCode() + "\n" + selectedPlace.getCity());	
		}
		else{
			//no hay cp
			txtAddress.setText(selectedPlace.getAddress());
		}
		
        // Each of these three lines is its layout label, a space and the place value; the bold
        // span covers only the label's length, e.g. a 9-character label bolds characters 0 to 9.
        String content = selectedPlace.getScheduleParsed(this);
        SpannableStringBuilder sb = new SpannableStringBuilder(txtSchedule.getText() + " " + content);
        StyleSpan b = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
        sb.setSpan(b, 0, txtSchedule.getText().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        txtSchedule.setText(sb);
        txtSchedule.setTypeface(faceBody);
        
        
        content = selectedPlace.getClosedDaysParsed(this);
        SpannableStringBuilder sb1 = new SpannableStringBuilder(txtClosedDays.getText() + " " + content);
        StyleSpan b1 = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
        sb1.setSpan(b1, 0, txtClosedDays.getText().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        txtClosedDays.setText(sb1);
        txtClosedDays.setTypeface(faceBody);
        
        content = selectedPlace.getScheduleNote();
        SpannableStringBuilder sb2 = new SpannableStringBuilder(txtScheduleNote.getText() + " " + content);
        StyleSpan b2 = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
        sb2.setSpan(b2, 0, txtScheduleNote.getText().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        txtScheduleNote.setText(sb2);
        txtScheduleNote.setTypeface(faceBody);
		
		//Galeria
		if(selectedPlace.getGallery()!=null && selectedPlace.getGallery().size()!=0){
			//tiene galeria
			galleryPagerAdapter = new PagerAdapterGallery(this, selectedPlace.getGallery());
			galleryPager = (ViewPager) findViewById(R.id.pager_gallery);
			galleryPager.setOffscreenPageLimit(NUM_GALLERY_VIEWS);
			galleryPager.setAdapter(galleryPagerAdapter);
			int pagerHeight = (int) Common.dipToPixels(this.getBaseContext(), 245);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,pagerHeight);
			galleryPager.setLayoutParams(lp);
			
			mIndicatorGallery = (CirclePageIndicator)findViewById(R.id.indicator_gallery);
			mIndicatorGallery.setViewPager(galleryPager);
			
			galleryLayout.setVisibility(View.VISIBLE);
			
			mIndicatorGallery.setPageColor(getResources().getColor(selectedPlace.getType().getColorHard()));
			
			mIndicatorGallery.setFillColor(getResources().getColor(selectedPlace.getType().getColor()));
			
			// A single picture needs no page dots.
			if(selectedPlace.getGallery().size()==1){
				mIndicatorGallery.setVisibility(View.GONE);
			}
		}
		else{
			//no tiene galeria
			galleryLayout.setVisibility(View.GONE);
		}
		
		//Datos de pago
        RelativeLayout paymentVisa = (RelativeLayout) findViewById(R.id.payment_visa);
        RelativeLayout paymentMastercard = (RelativeLayout) findViewById(R.id.payment_mastercard);
        RelativeLayout paymentAmerican = (RelativeLayout) findViewById(R.id.payment_american);
        RelativeLayout paymentOthers = (RelativeLayout) findViewById(R.id.payment_others);
        TextView paymentOthersTxt = (TextView) findViewById(R.id.ic_pay_others_icon);
        
        paymentOthersTxt.setTypeface(faceBody);
        
        // Payment icons start visible in the layout; each method the place does not accept is
        // hidden.
        if(!selectedPlace.isVisa()){
        	//no tiene visa
        	paymentVisa.setVisibility(View.GONE);
        }
        if(!selectedPlace.isMastercard()){
        	//no tiene mastercard
        	paymentMastercard.setVisibility(View.GONE);
        }
        if(!selectedPlace.isAmerican()){
        	//no tiene american express
        	paymentAmerican.setVisibility(View.GONE);
        }
        if(!selectedPlace.isOtherPayment()){
        	//no tiene otros pagos
        	paymentOthers.setVisibility(View.GONE);
        }
		
		//Click en el telefono
		if(selectedPlace.getPhone()!=null && !selectedPlace.getPhone().equals("")){
			btnPhone.setOnClickListener(this);
		}else{
			btnPhone.setVisibility(View.GONE);
		}
		
		//Click en mail
		if(selectedPlace.getEmail()!=null && !selectedPlace.getEmail().equals("")){
			btnMail.setOnClickListener(this);
		}else{
			btnMail.setVisibility(View.GONE);
		}
		
		//Click en sites
		if(selectedPlace.getSite()!=null && !selectedPlace.getSite().equals("")){
			btnSite.setOnClickListener(this);
		}else{
			btnSite.setVisibility(View.GONE);
		}
		
		 
	    if(selectedPlace.getFacebook()!=null && !selectedPlace.getFacebook().equals("")){
	    	btnFacebook.setOnClickListener(this);
	    }else{
	    	btnFacebook.setVisibility(View.GONE);
	    }
	    if(selectedPlace.getGooglePlus()!=null && !selectedPlace.getGooglePlus().equals("")){
	    	btnGooglePlus.setOnClickListener(this);
	    }else{
	    	btnGooglePlus.setVisibility(View.GONE);
	    }
	    if(selectedPlace.getTwitter()!=null && !selectedPlace.getTwitter().equals("")){
	    	btnTwitter.setOnClickListener(this);
	    }else{
	    	btnTwitter.setVisibility(View.GONE);
	    }
	    
	 //inicio brujula
		if(selectedPlace.getMyCompass()!=null){
			//tiene brujula
			
			SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
		    String myLatString = settings.getString("lat", String.valueOf(CBConstant.DEFAULT_LAT));
		    String myLonString = settings.getString("lon", String.valueOf(CBConstant.DEFAULT_LON));
		    
			myLocation = new Location("myLocation");
			
			myLocation.setLatitude(Double.parseDouble(myLatString));
			myLocation.setLongitude(Double.parseDouble(myLonString));
			
			myLocation.setTime(new Date().getTime());
			
			target = new Location("Target");
			target.setLatitude(Double.parseDouble(selectedPlace.getLatitude()));
			target.setLongitude(Double.parseDouble(selectedPlace.getLongitude()));
			target.setTime(new Date().getTime());
	        
			// Creating the handler and sensor manager here turns on the throttle and sensor
			// handling in onResume, onPause and onDestroy.
			handler = new Handler();
	        sensorService = (SensorManager) getSystemService(SENSOR_SERVICE);
	        sensor = sensorService.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	        
	        // Without an orientation sensor the arrow never turns; the problem is only reported in
	        // debug builds.
	        if (sensor != null) {
	            sensorService.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	            if(CBConstant.inDebug)
	            Log.i("Compass MainActivity", "Registerered for ORIENTATION Sensor");
	        } else {
	        	if(CBConstant.inDebug){
		            Log.e("Compass MainActivity", "Registerered for ORIENTATION Sensor");
		            Toast.makeText(this, "ORIENTATION Sensor not found", Toast.LENGTH_LONG).show();
	        	}
	        }
	        
	        sensorService.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	        // Starts the throttle loop that raises flag every PERIOD ms.
	        handler.post(processSensors);
		}
		else{
			//no tiene brujula
			compass.setVisibility(View.INVISIBLE);
		}
		//fin brujula

	}
	
    // Enables one compass update per PERIOD milliseconds
    private final Runnable processSensors = new Runnable()
    {
        @Override
        public void run()
        {	
        	flag = true;
        	// One post keeps the loop going, since each run schedules the next; onPause removes it
        	// with removeCallbacks.
        	if(handler!=null){
        		handler.postDelayed(this, PERIOD);	
        	}
        }
    };
    
    
    
    
	/**
	 * Loads one place by id off the main thread: onPreExecute shows a modal progress dialog,
	 * doInBackground calls the API only when a network is available, and onPostExecute paints on
	 * the main thread. The String result is a fixed marker; the data travels in jsonResult.
	 */
	public class CBQuery extends AsyncTask <String, Void, String>{

		/**
		 * Stays null when offline or when the API returned nothing, which sends onPostExecute to
		 * the local database.
		 */
		private JSONObject jsonResult;
		/**
		 * Also dismissed by CBPoi.onDestroy while the task is still running.
		 */
		private ProgressDialog dialog;
		
		private String idPlace;
		
	    private Context context;
	    
		public CBQuery(Context context, String idPlace){
			
			this.context = context;
			this.idPlace = idPlace;
			this.jsonResult = null;
			
		}
		
		@Override
		protected void onPreExecute() {
			
			//Barra de progreso;
			dialog = ProgressDialog.show(CBPoi.this, "",
					getString(R.string.load_more_yep), true);
					// Touches outside the indeterminate dialog do not close it.
					dialog.setCanceledOnTouchOutside(false);
			
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			if(Common.isNetworkAvailable(context)){
				//hay conexion
				this.jsonResult = CBApi.cbONE_PLACE(context, this.idPlace);
				
			}
			 
			return "end";
		}
	
		@Override
		protected void onPostExecute(String result){
			
			try{
				
				// The offline banner shows when there is no network at the time of painting.
				if (!Common.isNetworkAvailable(context)) offLine.setVisibility(View.VISIBLE);
				if (jsonResult != null){
						
					// A response is painted only when it has a request object whose error code
					// ends in "00"; otherwise any exception text is toasted and the content stays
					// hidden. A missing error field throws JSONException, caught below.
					if (jsonResult.has("request") && ( jsonResult.getJSONObject("request").getString("error").endsWith("00"))  ) {
						paintContent(jsonResult, null);			
					} else {
						
						if(jsonResult.has("exception")){	
							Toast.makeText(context.getApplicationContext(), jsonResult.get("exception").toString(), Toast.LENGTH_LONG).show();
						}
						
					}
					
				} else {
					
					//// Offline
					MySQLiteHelper myDbHelper = new MySQLiteHelper(context);
					try {
						myDbHelper.createDataBase();
					} catch (IOException ioe) {
						// A failure to create the database becomes an Error that nothing here
						// catches.
						throw new Error("Unable to create database");
					}
					myDbHelper.openDataBase();
					
					// Create the place
					CBPlace myPlace = myDbHelper.getPlace(Integer.valueOf(idPlace),Common.getMyLanguageCode(context), context);
					// jsonResult is null on this path, so paintContent uses myPlace and hides the
					// map.
					paintContent(jsonResult, myPlace);
					
					if (myDbHelper != null)	myDbHelper.close();
					
				}
				
				
			}catch (JSONException e){
				// A malformed response leaves the content hidden; the dialog is still dismissed
				// below.
				jsonResult = null;
				e.printStackTrace();
			}
			
			dialog.dismiss();
		}

		@Override
		protected void onCancelled() {
			
			cancel(true);
			dialog.dismiss();
			
		}
		

	}
	
	/**
	 * Formats x with the default locale's number format, at most decimaldigits fraction digits and
	 * no trailing zeros, e.g. (1, 2.37f) gives "2.4" and (1, 3.0f) gives "3"; grouping may appear,
	 * e.g. "1,234.5" in an English locale.
	 */
	public String decimalDigits(int decimaldigits, float x){
		NumberFormat numFormat = NumberFormat.getNumberInstance();

		numFormat.setMaximumFractionDigits(decimaldigits);
		String resultS = numFormat.format(x);
		
		return resultS;
	}
	
    /**
     * Fetches the map from the MyMapFragment while mMap is null and configures it; the
     * camera-change listener acts on the first camera change only.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the map fragment.
        	
        	mMap = ((MyMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        	
        	
        	// Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
                // On the first camera change, fits both markers with 50 px padding, then zooms out
                // half a level over 500 ms when still above the minimum zoom, e.g. a fitted zoom
                // of 15 becomes 14.5.
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                    @Override
                    public void onCameraChange(CameraPosition arg0) {
                        // Move camera.
                        int padding = 50; // offset from edges of the map in pixels
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                        float zoom = mMap.getCameraPosition().zoom-0.5f;
                        if(mMap.getMinZoomLevel()<zoom){
                            mMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), 500, null);	
                        }
                        // Remove listener to prevent position reset on camera move.
                        mMap.setOnCameraChangeListener(null);
                    }
                });
            }
        }
    }

    /**
     * Adds the place marker at lat/lon and a user marker at the saved position, animates to the
     * place at zoom 16 with scroll and zoom gestures off, and records the bounds of both markers
     * for the camera listener.
     */
    private void setUpMap() {
    	
         Marker place  = mMap.addMarker(new MarkerOptions()
             .position(new LatLng(lat, lon))
             .title(selectedPlace.getName())
             .icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_poi)));
         
         CameraUpdate camUpd1 = CameraUpdateFactory.newLatLng(new LatLng(lat, lon));
         mMap.moveCamera(camUpd1);
         
         // Same saved position and defaults as the compass setup in paintContent.
         SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
         String myLatString = settings.getString("lat", String.valueOf(CBConstant.DEFAULT_LAT));
         String myLonString = settings.getString("lon", String.valueOf(CBConstant.DEFAULT_LON));
         
         LatLng myPos = new LatLng(Double.parseDouble(myLatString), Double.parseDouble(myLonString));       
         Marker myposmarker = mMap.addMarker(new MarkerOptions()
         .position(myPos)
         .icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_user))
         .title(getResources().getString(R.string.my_pos)));
	
         LatLng poiPosition = new LatLng(lat, lon);    
         CameraPosition camPos = new CameraPosition.Builder()
         .target(poiPosition)
         .zoom(16)
         .build();
         
         CameraUpdate camUpd3 = CameraUpdateFactory.newCameraPosition(camPos);
         mMap.getUiSettings().setScrollGesturesEnabled(false);
         mMap.getUiSettings().setZoomControlsEnabled(false);
         
         mMap.getUiSettings().setMyLocationButtonEnabled(false);
         mMap.getUiSettings().setZoomGesturesEnabled(false);
         
         
         mMap.animateCamera(camUpd3);
         
         LatLngBounds.Builder builder = new LatLngBounds.Builder();
         builder.include(myposmarker.getPosition());
         builder.include(place.getPosition());
         
         bounds = builder.build();
         
		 // Tapping the marker or the map starts navigation to the place through a
		 // google.navigation URI with "lat,lon"; if starting it throws, a toast appears. Returning
		 // true consumes the marker tap, so the default info window does not open.
		 mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			    @Override
			    public boolean onMarkerClick(Marker marker) {
	            	String location = lat + "," + lon;
	            	
	        		Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
	        	            Uri.parse("google.navigation:q="+location));
	        		try {
	        			startActivity(i);
	        		}catch (Exception e) {
	        			Toast.makeText(getBaseContext(), R.string.no_navigation, Toast.LENGTH_SHORT).show();
	        		}
	        	    return true;
					}});
        	
        	mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng point) {
	            	String location = lat + "," + lon;
	            	
	        		Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
	        	            Uri.parse("google.navigation:q="+location));
	        		try {
	        			startActivity(i);
	        		}catch (Exception e) {
	        			Toast.makeText(getBaseContext(), R.string.no_navigation, Toast.LENGTH_SHORT).show();
	        		}
					
				}
				});
        
    }

	@SuppressWarnings("ResourceType")
	@Override
	public void onClick(View v) {
		Intent fbsite;
		Intent twtintent;
		
		switch (v.getId()) {
		
		case R.id.place_phone_icon:
			
			// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
			final Intent intentCall = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selectedPlace.getPhone()));
			startActivity(intentCall);
			break;
				
		case R.id.btn_mail:
			
			Intent email = new Intent(Intent.ACTION_SENDTO);
			// The subject is percent-encoded, so its spaces stay spaces in the mail app.
			String uriText = "mailto:" + selectedPlace.getEmail() + "?subject=" + Uri.encode(getResources().getString(R.string.app_label));
			email.setData(Uri.parse(uriText));

			try{
				startActivity(email);
			}catch(Exception e){
				Toast.makeText(CBPoi.this, R.string.no_email, Toast.LENGTH_SHORT).show();
			}
			
			break;
			
		case R.id.btn_site:
			
			try {
				
				Intent launchBrowser;
				Uri uriUrl;
				
				if(selectedPlace.getSite().contains("http://") || selectedPlace.getSite().contains("https://"))
					uriUrl = Uri.parse(selectedPlace.getSite());
				else
					uriUrl = Uri.parse("http://" + selectedPlace.getSite());
				
				launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);
				
			} catch (Exception e) {
				Toast.makeText(getBaseContext(), R.string.no_site, Toast.LENGTH_SHORT).show();
			}
			
			break;
			
		case R.id.btn_facebook:
			
			try {
			    // The package lookup only decides which branch runs; both build the same view
			    // intent for the stored Facebook address, which is started after the try.
			    getBaseContext().getPackageManager().getPackageInfo("com.facebook.katana", 0); //Checks if FB is even installed.
			    fbsite = new Intent (Intent.ACTION_VIEW, Uri.parse(selectedPlace.getFacebook()));
			}catch (Exception e) {
			    fbsite = new Intent (Intent.ACTION_VIEW, Uri.parse(selectedPlace.getFacebook()));
			}

			startActivity(fbsite);

			break;
		case R.id.btn_twitter:
			
			try {
			    // Opens the mobile Twitter page for the stored user name; if starting it throws,
			    // the stored Twitter address is opened instead.
			    twtintent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.twitter.com/" + selectedPlace.getTwitterUser() )); 
			    startActivity(twtintent);
			} catch (Exception e) {
			    twtintent = new Intent (Intent.ACTION_VIEW, Uri.parse(selectedPlace.getTwitter()));
			    startActivity(twtintent);
			}
			
			break;
			
		case R.id.btn_googleplus:
			
			try {
				
				Intent launchBrowser;
				Uri uriUrl;
				
				// Same scheme rule as the site button.
				if(selectedPlace.getGooglePlus().contains("http://") || selectedPlace.getGooglePlus().contains("https://"))
					uriUrl = Uri.parse(selectedPlace.getGooglePlus());
				else
					uriUrl = Uri.parse("http://" + selectedPlace.getGooglePlus());
				
				launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);
				
			} catch (Exception e) {
				Toast.makeText(getBaseContext(), R.string.no_site, Toast.LENGTH_SHORT).show();
			}
			
			break;
		
		// Reveals the contact block and hides its own button, so it only works one way.
		case R.id.deploy_contact:
			poiContactDetails.setVisibility(View.VISIBLE);
			deployDetails.setVisibility(View.GONE);
			break;
		}
		
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
		
	/**
	 * Ignores readings until processSensors raises flag, then turns the azimuth into a true-north
	 * heading, computes the angle toward the place and rotates the arrow there.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

        if(flag){
        	// values[0] is in degrees for this sensor; the declination below turns it into the
        	// heading from true north, the north of the bearing.
        	float azimuth = event.values[0]; // degrees
	    	
	        // The declination depends on the saved position and the current time; the altitude is
	        // the Location default of 0, since none is set.
	        GeomagneticField geoField = new GeomagneticField(Double.valueOf(myLocation.getLatitude()).floatValue(),
	                Double.valueOf(myLocation.getLongitude()).floatValue(),
	                Double.valueOf(myLocation.getAltitude()).floatValue(),
	                System.currentTimeMillis());
	        azimuth += geoField.getDeclination(); // converts magnetic north into true north
	        
	        float bearing = myLocation.bearingTo(target); // (it's already in degrees)
	        
	        // The direction is the angle from the device heading to the bearing of the target,
	        // clockwise as the arrow turns. Negative values are wrapped into 0..360, for example
	        // -30 becomes 330.
	        float direction = (bearing - azimuth) % 360;
	
	        if (direction < 0) {
	            direction = 360 + direction;
	        }
	
	        // The first reading sets the angle without animating; a reading of exactly 0 degrees
	        // is handled the same way.
	        if (mCurrAngle == 0) {
	            compass.clearAnimation();
	            mCurrAngle=direction;
	            mPrevAngle = direction;
	        } else {
	            mPrevAngle = mCurrAngle;
	            mCurrAngle = direction;
	            
	            // Rotates from the previous to the new angle with duration 0, so the arrow jumps.
	            animate(mPrevAngle, mCurrAngle, 0);
	        }
	
	        // Consumes the flag until the next PERIOD tick.
	        flag=false;
        }

	}
	
	/**
	 * Rotates the arrow about its centre from fromDegrees to toDegrees; fill-after keeps it at the
	 * end angle, since a view animation does not move the view itself.
	 */
	private void animate(double fromDegrees, double toDegrees, long durationMillis) {
		final RotateAnimation rotate = new RotateAnimation((float) fromDegrees, (float) toDegrees, Animation.RELATIVE_TO_SELF,
	            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    rotate.setDuration(durationMillis);
	    rotate.setFillEnabled(true);
	    rotate.setFillAfter(true);
	    compass.startAnimation(rotate);
	}


	
}
