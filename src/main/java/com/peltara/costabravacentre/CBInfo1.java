/*
 * Shows an information screen with five header and body pairs under an action bar coloured and
 * titled from the CBType in the launching intent's extras. Each header's text is replaced by its
 * string resource, made bold over its full length. Each body keeps the text from its layout and
 * only gets the app font. myActivity is set to this instance on each creation.
 */
package com.peltara.costabravacentre;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltara.costabravacentre.object.CBConstant;
import com.peltara.costabravacentre.object.CBType;

public class CBInfo1 extends Activity {

	private RelativeLayout actionBarColor;
	private TextView actionBarText;
	private CBType selectedType;
	
	static Activity myActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cbinfo_1);
		// A static field shared by every instance, holding whichever one was created last.
		myActivity = this;
	
		selectedType = new CBType(this.getIntent().getExtras());
		
		actionBarColor = (RelativeLayout) findViewById(R.id.actionbar_cblist);
		actionBarText = (TextView) findViewById(R.id.actionbar_title);
		
		actionBarColor.setBackgroundColor(this.getResources().getColor(selectedType.getColor()));
		// Line breaks in the type name are turned into spaces so the title fits on one line.
		actionBarText.setText(selectedType.getName().replace("\n", " "));
		
		Typeface faceBody = Typeface.createFromAsset(this.getAssets(),CBConstant.fontCostaBrava);
		
	
		
		actionBarText.setTypeface(faceBody);
		
		// INFO 0
		TextView text0 = (TextView) findViewById(R.id.info_1_txt_0_header);
		// The header's layout text is overwritten here by info_1_body0. The span covers index 0 up
		// to content.length(), so an empty resource string gives an empty, unstyled header.
		String content = getResources().getString(R.string.info_1_body0);
		SpannableStringBuilder sb = new SpannableStringBuilder(content); 
		StyleSpan b = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
		sb.setSpan(b, 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // make the whole text bold
		text0.setText(sb);
		text0.setTypeface(faceBody);
		
		// Body texts are not set in code; whatever the layout defines is shown, only in the app
		// font.
		TextView text01 = (TextView) findViewById(R.id.info_1_txt_0);
		text01.setTypeface(faceBody);
		
		// INFO 1
		
		TextView text1 = (TextView) findViewById(R.id.info_1_txt_1_header);
		// The same bold-header pattern follows for each section, pairing header n with the
		// resource info_1_body n. content, sb and b are reused, and each header gets a fresh span.
		content = getResources().getString(R.string.info_1_body1);
		sb = new SpannableStringBuilder(content); 
		b = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
		sb.setSpan(b, 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // make the whole text bold
		text1.setText(sb);
		text1.setTypeface(faceBody);
		
		TextView text11 = (TextView) findViewById(R.id.info_1_txt_1);
		text11.setTypeface(faceBody);

		// INFO 2
		
		TextView text2 = (TextView) findViewById(R.id.info_1_txt_2_header);
		content = getResources().getString(R.string.info_1_body2);
		sb = new SpannableStringBuilder(content); 
		b = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
		sb.setSpan(b, 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // make the whole text bold
		text2.setText(sb);
		text2.setTypeface(faceBody);
		
		TextView text21 = (TextView) findViewById(R.id.info_1_txt_2);
		text21.setTypeface(faceBody);
		
		// INFO 3
		
		TextView text3 = (TextView) findViewById(R.id.info_1_txt_3_header);
		content = getResources().getString(R.string.info_1_body3);
		sb = new SpannableStringBuilder(content); 
		b = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
		sb.setSpan(b, 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // make the whole text bold
		text3.setText(sb);
		text3.setTypeface(faceBody);
		
		TextView text31 = (TextView) findViewById(R.id.info_1_txt_3);
		text31.setTypeface(faceBody);
		
		// INFO 4
		
		TextView text4 = (TextView) findViewById(R.id.info_1_txt_4_header);
		// The last pair ends the screen; adding a section means a new header and body id in the
		// layout and a matching info_1_body string.
		content = getResources().getString(R.string.info_1_body4);
		sb = new SpannableStringBuilder(content); 
		b = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
		sb.setSpan(b, 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // make the whole text bold
		text4.setText(sb);
		text4.setTypeface(faceBody);
		
		TextView text41 = (TextView) findViewById(R.id.info_1_txt_4);
		text41.setTypeface(faceBody);
		
	}

	
	
}
