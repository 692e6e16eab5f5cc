/*
 * Builds the app's main menu as a grid of entries read from resource arrays, and opens a list,
 * kids or agenda screen depending on which entry is tapped. An info button shows or hides a row of
 * three links, each opening its own info screen. When the network is available, onCreate starts a
 * CBQuery task that asks CBApi what has changed since the stored last-update time. If any tables
 * are reported, the task opens ActionUpdateMessage with their names. onDestroy cancels the task if
 * it is still running.
 */
package com.peltara.costabravacentre;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltara.costabravacentre.action.ActionUpdateMessage;
import com.peltara.costabravacentre.adapter.TypeAdapter;
import com.peltara.costabravacentre.common.Common;
import com.peltara.costabravacentre.object.CBConstant;
import com.peltara.costabravacentre.object.CBType;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CBMain extends Activity {

	protected static final String TAG = null;
	TextView mainTitle;
	LinearLayout infoRow;
	ImageButton infoButton;
	TextView infoAboutUs;
	TextView infoConditions;
	TextView infoContact;
	GridView typeGrid;
	
	ArrayList<CBType> typeArray;
	TypeAdapter typeAdapter;

	/**
	 * Holds the running update task so onDestroy can cancel it; it stays null when no network was
	 * available at creation.
	 */
	CBQuery tascaActual;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_cbmain);
		
		// ********************* FUENTES
		
 		mainTitle = (TextView) findViewById(R.id.CBMain_title);
 		
 		// The typeface is loaded once and reused for the title and the three info links.
 		final Typeface faceBody = Typeface.createFromAsset(getAssets(),CBConstant.fontCostaBrava);
 		mainTitle.setTypeface(faceBody);
 
 		
		typeGrid = (GridView) findViewById(R.id.CBMain_grid);

		
		// ********************* INFO
		infoRow = (LinearLayout)findViewById(R.id.CBMain_info_layout);
		infoButton = (ImageButton)findViewById(R.id.CBMain_info_icon);
		
        infoAboutUs = (TextView) findViewById(R.id.info_button_0);
        infoConditions = (TextView) findViewById(R.id.info_button_1);
        infoContact = (TextView) findViewById(R.id.info_button_2);
        
        infoAboutUs.setTypeface(faceBody);
        infoConditions.setTypeface(faceBody);
        infoContact.setTypeface(faceBody);
        
		// The info row starts hidden and the button unselected, because the click handler treats
		// the button's selected state as the only record of whether the row is showing.
		infoRow.setVisibility(View.GONE);
		infoButton.setSelected(false);
		
		infoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (infoButton.isSelected()) {
					infoRow.setVisibility(View.GONE);
					infoButton.setSelected(false);
				} else {
					infoRow.setVisibility(View.VISIBLE);
					infoButton.setSelected(true);
				}
			}
		});

		
		infoAboutUs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(CBMain.this, CBInfo0.class);
					// Info screens get a CBType built like a grid entry, with id -10 and the same
					// colour twice, so they receive the same kind of extras bundle as the list
					// screens.
					CBType infoType = new CBType(-10, getResources().getString(R.string.info_0), R.drawable.ic_launcher, R.color.cb_info, R.color.cb_info);
					intent.putExtras(infoType.getBundle());
					startActivity(intent);
				}
		});
		
		infoConditions.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(CBMain.this, CBInfo1.class);
					CBType infoType = new CBType(-10, getResources().getString(R.string.info_1), R.drawable.ic_launcher, R.color.cb_info, R.color.cb_info);
					intent.putExtras(infoType.getBundle());
					startActivity(intent);
				}
		});
		
		infoContact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(CBMain.this, CBInfo2.class);
					CBType infoType = new CBType(-10, getResources().getString(R.string.info_2), R.drawable.ic_launcher, R.color.cb_info, R.color.cb_info);
					intent.putExtras(infoType.getBundle());
					startActivity(intent);
				}
		});

		
		// ********************** ARRAY DATOS
		TypedArray typeIds = getResources().obtainTypedArray(R.array.mainmenu_id);
		TypedArray typeTag = getResources().obtainTypedArray(R.array.mainmenu_tag);
		TypedArray typeImg = getResources().obtainTypedArray(R.array.mainmenu_img);
		TypedArray typeClr = getResources().obtainTypedArray(R.array.mainmenu_color);
		TypedArray typeClrHard = getResources().obtainTypedArray(R.array.mainmenu_color_hard);
		
		typeArray = new ArrayList<CBType>();
		
		// The loop runs over the image array's length and reads the other four arrays at the same
		// index, so all five arrays must be in the same order and at least as long. Each id entry
		// is a string resource parsed by Integer.valueOf, so non-numeric text throws
		// NumberFormatException.
		for (int i=0; i < typeImg.length(); i++) {

				
				CBType actual = new CBType(Integer.valueOf(getResources().getString(typeIds.getResourceId(i, -1))),
						getResources().getString(typeTag.getResourceId(i, -1)),
						typeImg.getResourceId(i, -1),
						typeClr.getResourceId(i, -1),
						typeClrHard.getResourceId(i, -1));

				typeArray.add(actual);
				
		}
		
		// The typed arrays are no longer needed once the CBType list is built, so they are
		// released here.
		typeIds.recycle();
		typeTag.recycle();
		typeImg.recycle();
		typeClr.recycle();
		typeClrHard.recycle();
		

		typeAdapter = new TypeAdapter (this, typeArray);
		
		typeGrid.setAdapter(typeAdapter);
		
		typeGrid.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The tapped entry's id is compared with ids parsed from string resources on each
				// tap. An id equal to the kids id opens CBListKids, one equal to the agenda id
				// opens CBAgenda, and any other id opens CBList. Each screen receives the tapped
				// entry's bundle.
				if (typeArray.get(position).getId() == Integer.valueOf(getBaseContext().getResources().getString(R.string.cb5_id_kids)).intValue()) {

					Intent intent = new Intent(CBMain.this, CBListKids.class);
					intent.putExtras(typeArray.get(position).getBundle());
					startActivity(intent);
					
				} else if (typeArray.get(position).getId() == Integer.valueOf(getBaseContext().getResources().getString(R.string.cb7_id_agenda)).intValue()) { 

					Intent intent = new Intent(CBMain.this, CBAgenda.class);
					intent.putExtras(typeArray.get(position).getBundle());
					startActivity(intent);

				} else {

					Intent intent = new Intent(CBMain.this, CBList.class);
					intent.putExtras(typeArray.get(position).getBundle());
					startActivity(intent);
	
				}
				
				
			}
		});


		
		// ********************** QUERY DATOS
		if (Common.isNetworkAvailable(this)) {
			
        	    // The base context is passed so the task does not keep a reference to this
        	    // Activity. No arguments are needed because doInBackground reads its input from
        	    // preferences.
        	    tascaActual = (CBQuery) new CBQuery(getBaseContext()).execute();

		}

		
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    if (tascaActual != null) {
	        // A task that has already finished is left alone. cancel(true) may interrupt the
	        // background thread, and AsyncTask then skips onPostExecute, so no update prompt
	        // appears after the menu is gone.
	        if (! tascaActual.getStatus().equals(AsyncTask.Status.FINISHED))
	            tascaActual.cancel(true);
	    }
	}
	
	public class CBQuery extends AsyncTask<String, Void, String> {
		
	    private Context context;
	    /**
	     * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
	     */
	    private JSONObject resultUpdate;
	    
	    public CBQuery(Context context) {
	        this.context = context;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	    }
	    protected String doInBackground(String... strings){
					// Reads the "last_update" value from the private "perfil" preferences, falling
					// back to a fixed default timestamp when none is stored.
					SharedPreferences settings = context.getSharedPreferences("perfil", Context.MODE_PRIVATE);

					 resultUpdate = CBApi.cbLAST_UPDATE(context, settings.getString("last_update", "2015-03-15 01:00:00"));


			// The returned string is only a completion marker; the actual response travels in
			// resultUpdate.
			return "end";
	    }
	    
	    protected void onPostExecute(String result) {
				try {
					// The prompt is considered only when the response has a "request" object whose
					// "error" equals this code. Any JSONException from a missing key or a wrong
					// type ends the handling in the catch below, with no prompt.
					if ((resultUpdate.has("request") && 
							resultUpdate.getJSONObject("request").getString("error").equals("0x1200"))) {
						ArrayList<String> updateData = new ArrayList<String>();
						int i=0;
						// Collects the "table_name" of each object in the "data" array, in array
						// order.
						while (i< resultUpdate.getJSONArray("data").length()) {
							updateData.add(resultUpdate.getJSONArray("data").getJSONObject(i).getString("table_name"));
							i++;
						}
						// The prompt opens only when at least one table name was collected.
						if (updateData.size()>0) {
							// The context is the base context, not this Activity, so
							// FLAG_ACTIVITY_NEW_TASK is required to start an Activity from it.
							Intent myIntent = new Intent(context, ActionUpdateMessage.class);
							myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							myIntent.putExtra("pushMessage", context.getResources().getString(R.string.update_question));
							// The count tells the receiver how many numbered keys to read. For
							// example, two tables give resultUpdateCount 2 and bundle keys
							// resultUpdate0 and resultUpdate1.
							myIntent.putExtra("resultUpdateCount", updateData.size());
							Bundle resultUpdateBundle = new Bundle();
							
							for (int j=0; j<updateData.size(); j++) {
								resultUpdateBundle.putString("resultUpdate"+j, updateData.get(j));
							}
							myIntent.putExtra("resultUpdate", resultUpdateBundle);
	                    	
	                    	context.startActivity(myIntent);
						}
					}
				} catch (JSONException e) {
					
				}	    		
	        

	    }
	    
	    @Override
	    protected void onCancelled() {
	        cancel(true);

	    }
	}

}
