/*
 * Builds the main menu's grid cells from a list of CBType. getView reuses a recycled cell when its
 * tag holds a ViewHolder. Otherwise it inflates row_type and caches the logo, name and cell views,
 * with the custom font, in a new holder. Either way it then binds the type at that position: its
 * logo, its name and a two-state background made from its colour resources.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltara.costabravacentre.R;
import com.peltara.costabravacentre.object.CBConstant;
import com.peltara.costabravacentre.object.CBType;

import java.util.ArrayList;

/**
 * Grid adapter of the main menu: each cell shows a type's logo and name on its colour, and its
 * harder colour while pressed.
 */
public class TypeAdapter extends ArrayAdapter<CBType> {

	private class ViewHolder {
		ImageView logo;
		TextView name;
		LinearLayout cell;
	}

	private ArrayList<CBType> items;
	private Context context;

	public TypeAdapter(Context context, ArrayList<CBType> items) {
		super(context, R.layout.row_type, items);
		this.items = items;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ViewHolder vh;
		// A recycled view whose tag is anything else is dropped and a fresh row inflated, so the
		// cast below never meets a foreign tag.
		if (v != null && v.getTag() instanceof ViewHolder) {
			vh = (ViewHolder) v.getTag();
		} else {
			v = LayoutInflater.from(context).inflate(R.layout.row_type, parent, false);

			vh = new ViewHolder();
			vh.logo = (ImageView) v.findViewById(R.id.row_type_logo);
			vh.name = (TextView) v.findViewById(R.id.row_type_name);
			vh.cell = (LinearLayout) v.findViewById(R.id.row_type);
			// The font is loaded from assets only when a row is inflated, not on each bind.
			vh.name.setTypeface(Typeface.createFromAsset(context.getAssets(), CBConstant.fontCostaBrava));

			v.setTag(vh);
		}

		CBType t = items.get(position);

		if (t != null) {
			// Colours differ per cell, so the background is set on every bind, not once per row.
			StateListDrawable stateListDrawable = new StateListDrawable();
			// The pressed state must go in first: a StateListDrawable takes the first entry that
			// matches, and the empty state set matches every state, so added first it would hide
			// the pressed colour.
			stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, context.getResources().getDrawable(t.getColorHard()));
			stateListDrawable.addState(new int[] {}, context.getResources().getDrawable(t.getColor()));
			vh.cell.setBackgroundDrawable(stateListDrawable);

			vh.logo.setImageResource(t.getLogo());
			vh.name.setText(t.getName());
		}

		return v;
	}
}
