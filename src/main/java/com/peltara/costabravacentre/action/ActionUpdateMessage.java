/*
 * Offers a data update in a dialog and also serves as the target of the notification that tracks
 * that update. onCreate applies the saved locale, reads the "pushMessage" text and an optional
 * list of table names from the extras, and wires the buttons. OK either cancels the notification,
 * when the text is the update_cancel string, or opens the local database and, if a network is
 * present, calls startUpdatingProces. That method posts a progress notification, fetches changes
 * through CBApi.cbUPDATE_TABLE on a background thread and applies them with updateMyDataBase. The
 * notification's tap intent brings this activity back with update_cancel while the update runs and
 * with "finish" once it ends or fails.
 */
package com.peltara.costabravacentre.action;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.peltara.costabravacentre.CBApi;
import com.peltara.costabravacentre.R;
import com.peltara.costabravacentre.common.Common;
import com.peltara.costabravacentre.sqlite.MySQLiteHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class ActionUpdateMessage extends Activity{
	TextView titleText;
	String message;
	Button okButton;
	Button dismissButton;
	Activity myActivity;
	Context context;
	TextView pushMessage;
	/**
	 * A single id is used to post, update and cancel the progress notification, so every notify
	 * call replaces the same entry.
	 */
	int mNotificationId = 555;
	NotificationManager mNotifyManager;
	NotificationCompat.Builder mBuilder;
	/**
	 * Created on the OK click; whichever path ends the update closes it: no network, an empty
	 * result, updateMyDataBase, or the JSON failure branch.
	 */
	MySQLiteHelper myDbHelper;
	/**
	 * Stays null unless the intent carries "resultUpdateCount"; it is passed to CBApi and then
	 * walked in updateMyDataBase.
	 */
	ArrayList<String> updateData = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.dialog_push);
        
        context = this;
        
     	Locale myLocale = new Locale(Common.getLocation(this)); 
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        
        myActivity = this;
        message = getIntent().getStringExtra("pushMessage");
        
        // "finish" arrives from the tap intent of the ended notification. finish() does not return
        // from onCreate, so the views below are still set up.
        if(message.equals("finish")){
        	NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        	mNotifyMgr.cancel(mNotificationId);
        	finish();
        }

        // With resultUpdateCount 2, the keys "resultUpdate0" and "resultUpdate1" of the
        // "resultUpdate" bundle are read in that order; a count of 0 leaves an empty list rather
        // than null.
        if(getIntent().getExtras().containsKey("resultUpdateCount")){
        	updateData = new ArrayList<String>();
        	int resultUpdateCount = getIntent().getIntExtra("resultUpdateCount", 0);
        			if(resultUpdateCount > 0 ){
        				for(int i=0; i<resultUpdateCount;i++){
        					updateData.add(getIntent().getBundleExtra("resultUpdate").getString("resultUpdate" + i));
        				}
        			}
        }
        
    	pushMessage = (TextView)findViewById(R.id.push_result_txt);
    	pushMessage.setText(message);
        
        okButton = (Button)findViewById(R.id.buttonSend);
        dismissButton = (Button)findViewById(R.id.buttonDismiss);
        
        okButton.setOnClickListener(
        		new OnClickListener() {			
					public void onClick(View view) {
						// The text equals update_cancel only when the dialog was opened from the
						// notification of a running update, so OK here just removes that
						// notification.
						if(message.equals(context.getResources().getString(R.string.update_cancel))){
							NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				        	mNotifyMgr.cancel(mNotificationId);
							finish();
						}else{
					        myDbHelper = new MySQLiteHelper(ActionUpdateMessage.this.getBaseContext()); 
					        try {
					        	// The database is created before it is opened; an IOException
					        	// turns into an Error that the click does not catch.
					        	myDbHelper.createDataBase(); 
					    	}catch (IOException ioe){
					    		throw new Error("Unable to create database");
					    	}
					        
					    	try {
					    		myDbHelper.openDataBase();
					    		// Without a network the click does nothing further than closing the
					    		// database again, and the dialog stays open.
					    		if(Common.isNetworkAvailable(ActionUpdateMessage.this.getBaseContext())){ startUpdatingProces();}
					    		else myDbHelper.close();
					        }catch(SQLException sqle){
					        	// The dialog closes before the SQLException is rethrown.
					        	finish();
					        	throw sqle;
					    	}
						}
					}
				});
        dismissButton.setOnClickListener(
        		new OnClickListener() {			
					public void onClick(View view) {
						finish();
					}
				});
	}
	
	/**
	 * Builds the notification on the UI thread and hands the network work to a new thread.
	 * finish() at the end closes the dialog at once while that thread keeps working.
	 */
	private void startUpdatingProces(){
		mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(getBaseContext().getResources().getString(R.string.app_label))
		    .setContentText(getBaseContext().getResources().getString(R.string.update_inprogress))
		    .setSmallIcon(R.drawable.ic_stat_gcm);
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				HashMap<String, JSONArray> resultMap;
				Context cxt = getBaseContext();
				SharedPreferences settings = cxt.getSharedPreferences("perfil", Context.MODE_PRIVATE);
				// With no stored "last_update", the request asks for changes since that fixed
				// default time.
				String lastUpdate = settings.getString("last_update", "2015-03-15 01:00:00");	
				try {
					Intent myIntent = new Intent(ActionUpdateMessage.this.getBaseContext(), ActionUpdateMessage.class);
					myIntent.putExtra("pushMessage", ActionUpdateMessage.this.getBaseContext().getResources().getString(R.string.update_cancel));
					myIntent.putExtra("mNotificationId", mNotificationId);
					// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent
					// for this activity, so only the newest extras reach a tap.
					PendingIntent contentIntent = PendingIntent.getActivity(ActionUpdateMessage.this.getBaseContext(), 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					mBuilder.setContentIntent(contentIntent);
					
					// Zero max and progress with indeterminate set to true show a moving bar with
					// no percentage.
					mBuilder.setProgress(0, 0, true);
					mNotifyManager.notify(mNotificationId, mBuilder.build());
					
					// The result is keyed by table name; null or empty means there is nothing to
					// apply, so only the database is closed.
					resultMap = CBApi.cbUPDATE_TABLE(cxt, lastUpdate, updateData);
		            if(resultMap != null && !resultMap.isEmpty()){
		            	updateMyDataBase(resultMap, updateData);
		            } else if (myDbHelper != null) myDbHelper.close();
		            // setProgress(0,0,false) removes the bar from the finished notification.
		            mBuilder.setContentText(ActionUpdateMessage.this.getBaseContext().getResources().getString(R.string.update_complete))
		            	.setProgress(0,0,false);
		            // myIntent now carries "finish", so a tap on the finished notification
		            // opens this activity with it.
		            myIntent.putExtra("pushMessage", "finish");
		            myIntent.putExtra("mNotificationId", mNotificationId);
					contentIntent = PendingIntent.getActivity(ActionUpdateMessage.this.getBaseContext(), 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		            mBuilder.setContentIntent(contentIntent);
					mNotifyManager.notify(mNotificationId, mBuilder.build());
					
				} catch (JSONException e) {
					e.printStackTrace();
					// The notification ends its progress and tells of the failure; a tap on it
					// removes it, as on a finished update.
					if (myDbHelper != null) myDbHelper.close();
					Intent failed = new Intent(cxt, ActionUpdateMessage.class);
					failed.putExtra("pushMessage", "finish");
					mBuilder.setContentText(cxt.getResources().getString(R.string.update_failed))
						.setProgress(0,0,false)
						.setContentIntent(PendingIntent.getActivity(cxt, 0, failed, PendingIntent.FLAG_CANCEL_CURRENT));
					mNotifyManager.notify(mNotificationId, mBuilder.build());
				}
			}
		}).start();
		finish();
	}
	
	/**
	 * Writes each requested table's result through MySQLiteHelper.updateTable and only then stores
	 * the current time as "last_update" in dateFormatComplet, so the next request asks only for
	 * later changes. A JSONException skips that timestamp, so the same period is asked for again.
	 * A SQLException propagates before the close below.
	 */
	public void updateMyDataBase(HashMap<String, JSONArray> resultMap, ArrayList<String> updateData){
		try {
			// Each requested table takes its own result by name; a table the server returned
			// nothing for has none, and updateTable leaves it as it is.
			for(int i=0;i<updateData.size();i++){
				MySQLiteHelper.updateTable(updateData.get(i), resultMap.get(updateData.get(i)), myDbHelper);
			}
			SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			String updateDate = Common.getCalendarString(Calendar.getInstance(), Common.dateFormatComplet);
			editor.putString("last_update", updateDate);
			// commit() writes the preference before returning.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (SQLException sqle) {
			throw sqle;
		}
		if (myDbHelper != null) myDbHelper.close();
	}
}
