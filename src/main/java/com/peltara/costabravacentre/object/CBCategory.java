/*
 * Holds a category's id, display name and selection flag, and converts it to and from JSON,
 * Android Bundles and copies. getCategories builds the list a picker needs, and getCategoryNames
 * turns that list into a name array in the same order.
 */
package com.peltara.costabravacentre.object;

import android.content.Context;
import android.os.Bundle;

import com.peltara.costabravacentre.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CBCategory {
	private int id;
	private String name;
	private boolean selected;
	
	public CBCategory(){
		id = 0;
		name = "";
		selected = false;
	}
	
	public CBCategory(CBCategory category){
		id = category.getId();
		name = category.getName();
		selected = category.isSelected();
	}
	
	/**
	 * Reads the keys written by getBundle; a Bundle lacking them gives 0, null and false.
	 */
	public CBCategory(Bundle cbCategoryBundle){
		id = cbCategoryBundle.getInt("id");
		name = cbCategoryBundle.getString("name");
		selected = cbCategoryBundle.getBoolean("selected");
	}
	
	public CBCategory(JSONObject jsonCategory, boolean selected) throws JSONException{
		this.id = jsonCategory.getInt("id");
		this.name = jsonCategory.getString("name");
		this.selected = selected;
	}
	
	/**
	 * With three JSON entries the result has four items: index 0 is the selected entry with id -1,
	 * and list index i holds JSON entry i-1. An empty array gives only that leading entry.
	 */
	public static ArrayList<CBCategory> getCategories(JSONArray jCategories, Context context) throws JSONException{
		ArrayList<CBCategory> categoryList = new ArrayList<CBCategory>();
		
		// "All" entry, selected by default
		CBCategory firstCategory = new CBCategory(-1, context.getResources().getString(R.string.cb_all), true);
		categoryList.add(firstCategory);
		
		for (int i=0; i<jCategories.length(); i++){
			 // A JSON entry without an int id or a name aborts the whole call with JSONException.
			 CBCategory myCategory = new CBCategory(jCategories.getJSONObject(i), false);
			 categoryList.add(myCategory);
		}
		
		return categoryList;
	}
	
	public static String[] getCategoryNames(ArrayList<CBCategory> myCategories){
		String[] myNames = new String[myCategories.size()];
		
		// Names keep list order, so myNames[i] labels myCategories.get(i); an empty list gives an
		// empty array.
		for (int i=0; i<myNames.length; i++)
			myNames[i] = myCategories.get(i).getName();
		
		return myNames; 
	}
	
	public CBCategory(int id, String name, boolean selected) {
		this.id = id;
		this.name = name;
		this.selected = selected;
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
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * These keys must stay in step with the Bundle constructor.
	 */
	public Bundle getBundle(){
		Bundle cbCategoryBundle = new Bundle();
		cbCategoryBundle.putInt("id", getId());
		cbCategoryBundle.putString("name", getName());
		cbCategoryBundle.putBoolean("selected", isSelected());
		
		return cbCategoryBundle;
	}
}
