/*
 * Describes a main-menu type as an id plus a name, logo and two colour resource ids, with -1
 * meaning no resource. Instances are copied or carried through Bundles. setData fills every field
 * but id by finding idType among the string resources of the mainmenu_id array and reading the
 * same index of the parallel tag, img, color and color_hard arrays. Those arrays must be in the
 * same order and at least as long as mainmenu_img.
 */
package com.peltara.costabravacentre.object;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;

import com.peltara.costabravacentre.R;

public class CBType {
	
	private int id;
	private String name;
	private int logo;
	private int color;
	private int colorHard;
	
	public CBType(){
		this.id = 0;
		this.name = "";
		this.logo = -1;
		this.color = -1;
		this.colorHard = -1;
	}
	
	public CBType(CBType type){
		this.id = type.getId();
		this.name = type.getName();
		this.logo = type.getLogo();
		this.color = type.getColor();
		this.colorHard = type.getColorHard();
	}
	
	public CBType(Bundle cbTypeBundle){
		this.id = cbTypeBundle.getInt("id");
		this.name = cbTypeBundle.getString("name");
		// Missing resource keys fall back to -1, as in the default constructor, while a missing id
		// reads as 0.
		this.logo = cbTypeBundle.getInt("logo", -1);
		this.color = cbTypeBundle.getInt("color", -1);
		this.colorHard = cbTypeBundle.getInt("colorHard", -1);
	}
	
	public CBType(int id, String name, int logo, int color, int colorHard) {
		this.id = id;
		this.name = name;
		this.logo = logo;
		this.color = color;
		this.colorHard = colorHard;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLogo() {
		return logo;
	}

	public void setLogo(int logo) {
		this.logo = logo;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColorHard() {
		return colorHard;
	}

	public void setColorHard(int colorHard) {
		this.colorHard = colorHard;
	}
	
	public Bundle getBundle(){
		Bundle cbTypeBundle = new Bundle();
		cbTypeBundle.putInt("id", getId());
		cbTypeBundle.putString("name", getName());
		cbTypeBundle.putInt("logo", getLogo());
		cbTypeBundle.putInt("color", getColor());
		cbTypeBundle.putInt("colorHard", getColorHard());
		
		return cbTypeBundle;
	}
	
	public void setData(int idType, Context context){
		TypedArray typeIds = context.getResources().obtainTypedArray(R.array.mainmenu_id);
		TypedArray typeTag = context.getResources().obtainTypedArray(R.array.mainmenu_tag);
		TypedArray typeImg = context.getResources().obtainTypedArray(R.array.mainmenu_img);
		TypedArray typeClr = context.getResources().obtainTypedArray(R.array.mainmenu_color);
		TypedArray typeClrHard = context.getResources().obtainTypedArray(R.array.mainmenu_color_hard);
		
		boolean found = false;
		
		// The loop stops at the first match. For example, idType 7 matches the entry whose id
		// string is "7", and that index is then read from the other four arrays.
		for (int i=0; i<typeImg.length() && !found; i++){
			if (String.valueOf(idType).equals(context.getResources().getString(typeIds.getResourceId(i, -1)))){
				this.logo = typeImg.getResourceId(i, -1);
				this.color = typeClr.getResourceId(i, -1);
				this.colorHard = typeClrHard.getResourceId(i, -1);
				this.name = context.getResources().getString(typeTag.getResourceId(i, -1));
				
				found = true;
			}
		}
		
		// With no match, earlier values are cleared rather than kept; id is left unchanged either
		// way.
		if (!found){
			this.logo = -1;
			this.color = -1;
			this.colorHard = -1;
			this.name = "";
		}
		
		// Each TypedArray is released once read, as the platform requires, and must not be used
		// afterwards.
		typeIds.recycle();
		typeTag.recycle();
		typeImg.recycle();
		typeClr.recycle();
		typeClrHard.recycle();
	}
	
}
