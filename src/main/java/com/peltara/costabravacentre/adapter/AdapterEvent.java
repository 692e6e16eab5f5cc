/*
 * Builds agenda rows for CBEvent items with a title, a description, the category in upper case, a
 * date range, an optional thumbnail and a month header. getView inflates row_event once per
 * recycled view and caches the lookups and fonts' targets in a ViewHolder. It then sets each field
 * from the event at that position. Thumbnails load asynchronously through the shared ImageLoader
 * with one set of display options.
 */
package com.peltara.costabravacentre.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.peltara.costabravacentre.R;
import com.peltara.costabravacentre.common.Common;
import com.peltara.costabravacentre.object.CBConstant;
import com.peltara.costabravacentre.object.CBEvent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AdapterEvent extends ArrayAdapter<CBEvent> implements SimpleAdapter.ViewBinder {

	private class ViewHolder {
		TextView textTitle;
		TextView textDescription;
		TextView textCategory;
		TextView textDate;
		ImageView imageEvent;
		TextView monthHeader;
		ImageView monthHeaderShadow;
		RelativeLayout row;
	}

	private ArrayList<CBEvent> items;
	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions imgDisplayOptions;

	public AdapterEvent(Context context, int textViewResourceId, ArrayList<CBEvent> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
		this.imageLoader = ImageLoader.getInstance();
		// Shows ic_stub while loading and clears the view first, so a recycled row does not flash
		// the previous event's image. Images are cached in memory and on disk.
		imgDisplayOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ViewHolder vh;
		if (v != null && v.getTag() instanceof ViewHolder) {
			vh = (ViewHolder) v.getTag();
		} else {
			LayoutInflater vi = LayoutInflater.from(context);
			v = vi.inflate(R.layout.row_event, null);

			vh = new ViewHolder();
			vh.textTitle = (TextView) v.findViewById(R.id.event_title);
			vh.textDescription = (TextView) v.findViewById(R.id.event_description);
			vh.textCategory = (TextView) v.findViewById(R.id.event_category);
			vh.textDate = (TextView) v.findViewById(R.id.event_date);
			vh.imageEvent = (ImageView) v.findViewById(R.id.event_image);
			
			vh.monthHeader = (TextView) v.findViewById(R.id.month_header);
			vh.monthHeaderShadow = (ImageView) v.findViewById(R.id.month_header_shadow);
			
			vh.row = (RelativeLayout) v.findViewById(R.id.row_event_layout);
			// The whole row, not just the title, switches to cb7_agenda_hard when pressed or
			// selected and stays white otherwise.
			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, context.getResources().getDrawable(R.color.cb7_agenda_hard));
			stateListDrawable.addState(new int[] {android.R.attr.state_selected}, context.getResources().getDrawable(R.color.cb7_agenda_hard));
			stateListDrawable.addState(new int[] {-android.R.attr.state_selected}, context.getResources().getDrawable(R.color.white));
			stateListDrawable.addState(new int[] {-android.R.attr.state_pressed}, context.getResources().getDrawable(R.color.white));
			vh.row.setBackgroundDrawable(stateListDrawable);
			
			Typeface myTypeFaceTitle = Typeface.createFromAsset(context.getAssets(), CBConstant.fontCostaBravaTitleBold);
			Typeface myTypeFaceSubTitle = Typeface.createFromAsset(context.getAssets(), CBConstant.fontCostaBravaTitle);
			Typeface myTypeFaceTextBody = Typeface.createFromAsset(context.getAssets(), CBConstant.fontCostaBrava);

			vh.monthHeader.setTypeface(myTypeFaceTitle);
			vh.textTitle.setTypeface(myTypeFaceTitle);
			vh.textDescription.setTypeface(myTypeFaceTextBody);
			vh.textCategory.setTypeface(myTypeFaceSubTitle);
			vh.textDate.setTypeface(myTypeFaceSubTitle);

			v.setTag(vh);
		}

		CBEvent e = items.get(position);

		if (e != null) {
			// An hour of 0 counts as having no time. A start at 18:30 is shown with
			// dateFormatCompletToShow, and a start at 00:00 with dateSimpleDay only.
			if(e.getDateStart().get(Calendar.HOUR_OF_DAY) != 0){
				vh.textDate.setText(Common.getCalendarString(e.getDateStart(), Common.dateFormatCompletToShow));
			}else{
				vh.textDate.setText(Common.getCalendarString(e.getDateStart(), Common.dateSimpleDay));
			}
			// When start and end fall on the same calendar day, only the end hour is added, and
			// only if it is not 0. A same-day event ending at 00:00 therefore shows just its
			// start.
			if(e.getDateStart().get(Calendar.YEAR) == e.getDateEnd().get(Calendar.YEAR) &&
					e.getDateStart().get(Calendar.MONTH) == e.getDateEnd().get(Calendar.MONTH) &&
					e.getDateStart().get(Calendar.DATE) == e.getDateEnd().get(Calendar.DATE)){
				if(e.getDateEnd().get(Calendar.HOUR_OF_DAY) != 0){
					vh.textDate.setText(vh.textDate.getText() + " - " + Common.getCalendarString(e.getDateEnd(), Common.dateSimpleHour));
				}
			}else{
				// On different days the end gets the same choice as the start: full format if it
				// has an hour, otherwise only the day. A 1st-to-3rd event with both times at 00:00
				// shows "day - day".
				if(e.getDateEnd().get(Calendar.HOUR_OF_DAY) != 0){
					vh.textDate.setText(vh.textDate.getText() + " - " + Common.getCalendarString(e.getDateEnd(), Common.dateFormatCompletToShow));
				}else{
					vh.textDate.setText(vh.textDate.getText() + " - " + Common.getCalendarString(e.getDateEnd(), Common.dateSimpleDay));
				}
			}
			// Only events flagged as header show the month title and its shadow; all others hide
			// both. That matters because recycled rows keep their old visibility.
			if(e.isHeader()){
				vh.monthHeader.setVisibility(View.VISIBLE);
				vh.monthHeaderShadow.setVisibility(View.VISIBLE);
				CharSequence month = getMonthForInt(e.getDateStart().get(Calendar.MONTH));
				// The month comes from the start date and is upper-cased in the default language.
				vh.monthHeader.setText(month.toString().toUpperCase(new Locale(Locale.getDefault().getLanguage())));
			}else if(!e.isHeader()){
				vh.monthHeader.setVisibility(View.GONE);
				vh.monthHeaderShadow.setVisibility(View.GONE);
			}

			vh.textTitle.setText(e.getName());
			vh.textCategory.setText(e.getCategory().toUpperCase(new Locale(Locale.getDefault().getLanguage())));
			vh.textDescription.setText(e.getDescription());
			
			// The thumbnail is hidden when there is no cover image or when its thumb URL contains
			// "default_x128.jpg"; otherwise it loads into the view and is made visible.
			if(e.getCoverImage() != null && !e.getCoverImage().getImgThumb().contains("default_x128.jpg")){
				imageLoader.displayImage(e.getCoverImage().getImgThumb(), vh.imageEvent, imgDisplayOptions, null);
				vh.imageEvent.setVisibility(View.VISIBLE);
			}else if(e.getCoverImage() == null || e.getCoverImage().getImgThumb().contains("default_x128.jpg")){
				vh.imageEvent.setVisibility(View.GONE);
			}
		}

		return v;
	}
	
	/**
	 * Maps a Calendar.MONTH value of 0 to 11 onto the month names of the default locale, so 2
	 * gives the third month. Any value outside that range returns "wrong".
	 */
	String getMonthForInt(int num) {
	    String month = "wrong";
	    DateFormatSymbols dfs = new DateFormatSymbols();
	    String[] months = dfs.getMonths();
	    if (num >= 0 && num <= 11 ) {
	        month = months[num];
	    }
	    return month;
	}


	public boolean setViewValue(View view, Object data, String textRepresentation) {
		return false;
	}
}
