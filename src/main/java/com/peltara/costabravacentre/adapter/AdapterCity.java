package com.peltara.costabravacentre.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.peltara.costabravacentre.R;
import com.peltara.costabravacentre.object.CBCity;
import com.peltara.costabravacentre.object.CBConstant;
import com.peltara.costabravacentre.object.CBType;

import java.util.ArrayList;

/**
 * Builds the rows of a city list with the same row_category layout and ids the category list uses.
 * The row takes the colour of the given CBType, and the title takes a bold asset font and a state
 * background. Each position sets only the city's name and selected state. A ViewHolder in the tag
 * avoids repeated inflation.
 */
public class AdapterCity extends ArrayAdapter<CBCity> implements SimpleAdapter.ViewBinder {

	private class ViewHolder {
		TextView text;
		LinearLayout row;
	}

	private ArrayList<CBCity> items;
	private Context context;
	private CBType mySelectedType;

	public AdapterCity(Context context, int textViewResourceId, ArrayList<CBCity> items, CBType mySelectedType) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
		this.mySelectedType = mySelectedType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ViewHolder vh;
		// A view whose tag is not a ViewHolder is not reused; a new row is inflated instead.
		if (v != null && v.getTag() instanceof ViewHolder) {
			vh = (ViewHolder) v.getTag();
		} else {
			LayoutInflater vi = LayoutInflater.from(context);
			v = vi.inflate(R.layout.row_category, null);

			vh = new ViewHolder();
			vh.text = (TextView) v.findViewById(R.id.row_category_title);
			vh.row = (LinearLayout) v.findViewById(R.id.row_category);
			
			// This colour is applied once per inflated row and never per bind, since the type does
			// not change.
			vh.row.setBackgroundColor(context.getResources().getColor(mySelectedType.getColor()));
			
			// Entries are checked in the order added. Pressed or selected gives pressed_grey, and
			// anything else falls to white.
			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, context.getResources().getDrawable(R.color.pressed_grey));
			stateListDrawable.addState(new int[] {android.R.attr.state_selected}, context.getResources().getDrawable(R.color.pressed_grey));
			stateListDrawable.addState(new int[] {-android.R.attr.state_selected}, context.getResources().getDrawable(R.color.white));
			stateListDrawable.addState(new int[] {-android.R.attr.state_pressed}, context.getResources().getDrawable(R.color.white));
			
			Typeface myTypeFaceTitle = Typeface.createFromAsset(context.getAssets(), CBConstant.fontCostaBravaTitleBold);
			vh.text.setBackgroundDrawable(stateListDrawable);
			vh.text.setTypeface(myTypeFaceTitle);

			v.setTag(vh);
		}

		CBCity c = items.get(position);

		if (c != null) {
			// Setting the selected state makes the title keep its grey background for the chosen
			// city.
			vh.text.setSelected(c.isSelected());
			vh.text.setText(c.getName());
		}

		return v;
	}

	/**
	 * Returning false leaves binding to the default path; the adapter binds in getView.
	 */
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		return false;
	}
}
