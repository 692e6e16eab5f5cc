/*
 * Shows a pushed message in a dialog layout with no title bar and offers two choices. onCreate
 * applies the saved locale, puts the "pushMessage" extra into the text view and then wires both
 * buttons. OK opens CBSplash and closes this screen, and Dismiss only closes it. Nothing is kept
 * beyond the activity's own life.
 */
package com.peltara.costabravacentre.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.peltara.costabravacentre.CBSplash;
import com.peltara.costabravacentre.R;
import com.peltara.costabravacentre.common.Common;

import java.util.Locale;

public class ActionPushMessage extends Activity{
	TextView titleText;
	String message;
	Button okButton;
	Button dismissButton;
	Activity myActivity;
	Context context;
	TextView pushMessage;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.dialog_push);
        
        context = this;
        
     	// The locale from Common.getLocation becomes both the JVM default and the resource
     	// configuration, so strings looked up after this point use the saved language.
     	Locale myLocale = new Locale(Common.getLocation(this)); 
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        
        myActivity = this;
        // The text comes only from the launching intent; this activity has no other source for it.
        message = getIntent().getStringExtra("pushMessage");
        
    	pushMessage = (TextView)findViewById(R.id.push_result_txt);
    	pushMessage.setText(message);
        
        okButton = (Button)findViewById(R.id.buttonSend);
        dismissButton = (Button)findViewById(R.id.buttonDismiss);
        
        okButton.setOnClickListener(
        		new OnClickListener() {			
					public void onClick(View view) {
						// The splash is started before finish(), so leaving this dialog lands the
						// user in the app rather than back where the notification was tapped.
						Intent intent = new Intent(ActionPushMessage.this.getBaseContext(), CBSplash.class);
						startActivity(intent);
						finish();
					}
				});
        dismissButton.setOnClickListener(
        		new OnClickListener() {			
					public void onClick(View view) {
						// Dismiss closes the dialog and starts nothing.
						finish();
					}
				});
	}
	
}
