/*
 * Holds a city's id, display name and selection flag, with conversions from JSON, Bundles and
 * copies. getCities puts a selected id -1 entry ahead of the JSON cities, and getCityNames gives
 * their names in list order.
 */
package com.peltara.costabravacentre.object;

import android.content.Context;
import android.os.Bundle;

import com.peltara.costabravacentre.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CBCity {
	private int id;
	private String name;
	private boolean selected;
	
	public CBCity(){
		id = 0;
		name = "";
		selected = false;
	}
	
	public CBCity(CBCity city){
		id = city.getId();
		name = city.getName();
		selected = city.isSelected();
	}
	
	/**
	 * The keys match those written by getBundle; if they are absent, the fields become 0, null and
	 * false.
	 */
	public CBCity(Bundle cbCityBundle){
		id = cbCityBundle.getInt("id");
		name = cbCityBundle.getString("name");
		selected = cbCityBundle.getBoolean("selected");
	}
	
	public CBCity(JSONObject jsonCity, boolean selected) throws JSONException{
		this.id = jsonCity.getInt("id");
		this.name = jsonCity.getString("name");
		this.selected = selected;
	}
	
	/**
	 * For two JSON cities the list holds three: the leading id -1 entry at index 0, then the
	 * cities unselected at 1 and 2. An empty array yields just the leading entry, and any entry
	 * lacking id or name throws JSONException.
	 */
	public static ArrayList<CBCity> getCities(JSONArray jCities, Context context) throws JSONException{
		ArrayList<CBCity> cityList = new ArrayList<CBCity>();
		
		CBCity firstCity = new CBCity(-1, context.getResources().getString(R.string.cb_all_cities), true);
		cityList.add(firstCity);
		
		for (int i=0; i<jCities.length(); i++){
			CBCity myCity = new CBCity(jCities.getJSONObject(i), false);
			cityList.add(myCity);
		}
		
		return cityList;
	}
	
	public static String[] getCityNames(ArrayList<CBCity> myCities){
		String[] myNames = new String[myCities.size()];
		
		// Index i of the array names index i of the list.
		for (int i=0; i<myNames.length; i++)
			myNames[i] = myCities.get(i).getName();
		
		return myNames; 
	}
	
	public CBCity(int id, String name, boolean selected) {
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
	 * The Bundle constructor reads back exactly these three keys.
	 */
	public Bundle getBundle(){
		Bundle cbCityBundle = new Bundle();
		cbCityBundle.putInt("id", getId());
		cbCityBundle.putString("name", getName());
		cbCityBundle.putBoolean("selected", isSelected());
		
		return cbCityBundle;
	}
}
