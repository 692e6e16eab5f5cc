/*
 * Shows a fixed information screen whose action bar takes its colour and title from the CBType
 * built from the launching intent's extras. It then applies the app font to the title and both
 * body texts. myActivity is set to this instance on each creation.
 */
package com.peltara.costabravacentre;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltara.costabravacentre.object.CBConstant;
import com.peltara.costabravacentre.object.CBType;

public class CBInfo0 extends Activity {

	private RelativeLayout actionBarColor;
	private TextView actionBarText;
	private CBType selectedType;
	
	static Activity myActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cbinfo_0);
		myActivity = this;
	
		selectedType = new CBType(this.getIntent().getExtras());
		
		actionBarColor = (RelativeLayout) findViewById(R.id.actionbar_cblist);
		actionBarText = (TextView) findViewById(R.id.actionbar_title);
		
		actionBarColor.setBackgroundColor(this.getResources().getColor(selectedType.getColor()));
		// Line breaks in the type name become spaces so that the title reads as a single line.
		actionBarText.setText(selectedType.getName().replace("\n", " "));
		
		Typeface faceBody = Typeface.createFromAsset(this.getAssets(),CBConstant.fontCostaBrava);
		actionBarText.setTypeface(faceBody);
		
		// INFO 0
		TextView text0 = (TextView) findViewById(R.id.info_0_txt_0);
		text0.setTypeface(faceBody);
		
		TextView text1 = (TextView) findViewById(R.id.info_0_txt_1);
		text1.setTypeface(faceBody);

	}

	
	
}
