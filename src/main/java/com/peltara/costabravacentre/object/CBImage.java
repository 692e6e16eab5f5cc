/*
 * Pairs a full-size image string with its thumbnail string, built from JSON, Bundles or a copy.
 * getImages reads an object of numbered entries in key order and drops those whose full-size
 * string contains the placeholder file name.
 */
package com.peltara.costabravacentre.object;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CBImage {
	
	String imgOriginal;
	String imgThumb;
	
	public CBImage(){}
	
	public CBImage(String imgOriginal, String imgThumb){
		this.imgOriginal = imgOriginal;
		this.imgThumb = imgThumb;
	}
	
	public CBImage(CBImage image){
		this.imgOriginal = image.getImgOriginal();
		this.imgThumb = image.getImgThumb();
	}

	public CBImage(JSONObject jsonImage) throws JSONException{
		// Both keys are required, and a missing one throws JSONException.
		this.imgOriginal = jsonImage.getString("img");
		this.imgThumb = jsonImage.getString("thumb");
	}
	
	public static ArrayList<CBImage> getImages(JSONObject jImages) throws JSONException{
		ArrayList<CBImage> imageList = new ArrayList<CBImage>();
		
		JSONArray imageListKeys = jImages.names();
		
		// names() is null for an empty object
		if (imageListKeys == null)
			return imageList;
		
		// images are keyed "1", "2", ...; the placeholder image is skipped
		for (int i=0; i<imageListKeys.length(); i++){
			// Only the key count is used: for three keys i runs 0 to 2 and reads "1" to "3", so a
			// gap or any other key name throws JSONException.
			CBImage myPlaceImage = new CBImage(jImages.getJSONObject(String.valueOf(i+1)));
			if (!myPlaceImage.getImgOriginal().contains("default_x512.jpg"))
				imageList.add(myPlaceImage);
		}
		
		return imageList;
	}
	
	/**
	 * These are the keys getBundle writes; absent keys leave the fields null.
	 */
	public CBImage(Bundle imageBundle){
		imgOriginal = imageBundle.getString("imgOriginal");
		imgThumb = imageBundle.getString("imgThumb");
	}

	public String getImgOriginal() {
		return imgOriginal;
	}

	public void setImgOriginal(String imgOriginal) {
		this.imgOriginal = imgOriginal;
	}

	public String getImgThumb() {
		return imgThumb;
	}

	public void setImgThumb(String imgThumb) {
		this.imgThumb = imgThumb;
	}
	
	public Bundle getBundle(){
		Bundle imageBundle = new Bundle();
		imageBundle.putString("imgOriginal", getImgOriginal());
		imageBundle.putString("imgThumb", getImgThumb());
		return imageBundle;
	}
}
