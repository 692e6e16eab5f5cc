/*
 * Shows a contact screen under an action bar coloured and titled from the CBType in the launching
 * intent's extras. It styles five rows of text and gives the location and phone titles bold text
 * from string resources. All five rows share this activity as click listener, and onClick picks an
 * external action by view id: navigation to the default position, the dialer, a web page, an email
 * draft or a social page. Where a launch is wrapped in try, failure shows a short toast instead of
 * stopping the activity.
 */
package com.peltara.costabravacentre;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.peltara.costabravacentre.object.CBConstant;
import com.peltara.costabravacentre.object.CBType;


public class CBInfo2 extends Activity implements View.OnClickListener {

	private RelativeLayout actionBarColor;
	private TextView actionBarText;
	
	TableRow cbLocation;
	TableRow cbPhone;
	TableRow cbSite;
	TableRow cbMail;
	TableRow cbFacebook;
	
	private CBType selectedType;
	
	static Activity myActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cbinfo_2);
		myActivity = this;
		
		selectedType = new CBType(this.getIntent().getExtras());
		
		actionBarColor = (RelativeLayout) findViewById(R.id.actionbar_cblist);
		actionBarText = (TextView) findViewById(R.id.actionbar_title);
		
		actionBarColor.setBackgroundColor(this.getResources().getColor(selectedType.getColor()));
		actionBarText.setText(selectedType.getName().replace("\n", " "));
		

		Typeface faceBody = Typeface.createFromAsset(this.getAssets(),CBConstant.fontCostaBrava);
		// A second, bold title font used only for the location and phone section titles; the other
		// texts use faceBody.
		Typeface faceSubTitle = Typeface.createFromAsset(this.getAssets(),CBConstant.fontCostaBravaTitleBold);
		actionBarText.setTypeface(faceBody);

		TextView text1 = (TextView) findViewById(R.id.cb_location_txt1);
		text1.setTypeface(faceBody);
		
		TextView text2 = (TextView) findViewById(R.id.cb_phone_txt1);
		text2.setTypeface(faceBody);
		
		TextView text3 = (TextView) findViewById(R.id.cb_site_txt);
		text3.setTypeface(faceBody);
		
		TextView text4 = (TextView) findViewById(R.id.cb_mail_txt);
		text4.setTypeface(faceBody);
		
		TextView text5 = (TextView) findViewById(R.id.cb_facebook_txt);
		text5.setTypeface(faceBody);
		
		// Only these two titles are replaced in code with a bold span over the whole resource
		// string; the other rows keep their layout text.
		TextView text1Title = (TextView) findViewById(R.id.cb_location_txt0);
		String content = getResources().getString(R.string.contact_location_title);
		SpannableStringBuilder sb = new SpannableStringBuilder(content); 
		StyleSpan b = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
		sb.setSpan(b, 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // make the whole text bold
		text1Title.setText(sb);
		text1Title.setTypeface(faceSubTitle);
		
		TextView text2Title = (TextView) findViewById(R.id.cb_phone_txt0);
		content = getResources().getString(R.string.contact_phone_title);
		sb = new SpannableStringBuilder(content); 
		b = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
		sb.setSpan(b, 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // make the whole text bold
		text2Title.setText(sb);
		text2Title.setTypeface(faceSubTitle);
	
		cbLocation = (TableRow) findViewById(R.id.cb_location);
		cbPhone = (TableRow) findViewById(R.id.cb_phone);
		cbSite = (TableRow) findViewById(R.id.cb_site);
		cbMail = (TableRow) findViewById(R.id.cb_mail);
		cbFacebook = (TableRow) findViewById(R.id.cb_facebook);
		
		// Registering this activity for all five rows means onClick must handle each row id. A row
		// id missing from the switch would do nothing on click.
		cbLocation.setOnClickListener(this);
		cbPhone.setOnClickListener(this);
		cbSite.setOnClickListener(this);
		cbMail.setOnClickListener(this);
		cbFacebook.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.cb_location:
        	// The navigation target is fixed: the default position of CBConstant, also used by
        	// CBApi.
        	double myLat,myLon;
			myLat = CBConstant.DEFAULT_LAT;
			myLon = CBConstant.DEFAULT_LON;
			
			// Double concatenation uses Java's default double formatting; for example, 41.9 and
			// 2.8 give "41.9,2.8".
			String location = myLat + "," + myLon;
			Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q="+location));
			// When no installed app handles the navigation URI, startActivity throws, and the
			// toast is shown instead.
			try {
				startActivity(i);
			}catch (Exception e) {
				Toast.makeText(getBaseContext(),R.string.no_navigation, Toast.LENGTH_SHORT).show();
			}
			break;
        case R.id.cb_phone:
        	// Spaces are stripped from the phone resource before building the tel: URI, for
        	// example "12 34 56" becomes "123456". ACTION_DIAL only opens the dialer with the
        	// number filled in, and this launch is not wrapped in try.
        	Intent intentCall = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + this.getResources().getString(R.string.contact_phone).replace(" ", "")));
        	startActivity(intentCall);
            break;
        case R.id.cb_site:
        	try {
	    		// A fixed site address; a failure to find a browser is caught and reported with
	    		// the no_site toast.
	    		Uri uriUrl = Uri.parse("http://www.tourism-group.example");
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);
			}catch (Exception e) {
				Toast.makeText(getBaseContext(),R.string.no_site, Toast.LENGTH_SHORT).show();
			}
            break;
        case R.id.cb_mail:
        	Intent email = new Intent(Intent.ACTION_SENDTO);
        	// The subject is the app label passed through Uri.encode, so spaces or other reserved
        	// characters in it cannot break the mailto URI.
        	final String uriText = "mailto:info@tourism-group.example" +  
        	              "?subject=" + Uri.encode(this.getResources().getString(R.string.app_label));
        	// ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email; if
        	// none does, the exception is caught below.
        	email.setData(Uri.parse(uriText));
        	try{
        		startActivity(email);
        	}catch (Exception e) {
        		Toast.makeText(this,R.string.no_email, Toast.LENGTH_SHORT).show();
			}
            break;
        case R.id.cb_facebook:
        	Intent fbsite;
    		try {
    		    // The package lookup throws when the named app is not installed, but both branches
    		    // build the same web page intent, and startActivity itself is outside the try.
    		    getBaseContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
    		    fbsite = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampletourismgroup"));
    		} catch (Exception e) {
    			fbsite = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampletourismgroup"));
    		}
    		startActivity(fbsite);
            break;
		}
	}
  
}
