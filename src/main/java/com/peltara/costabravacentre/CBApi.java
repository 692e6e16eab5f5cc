/*
 * Builds a parameter list for each server endpoint, posts it through RestJsonClient.connectPost
 * and returns the JSON object it gets back without looking into it. Most request methods add the
 * user's language code from Common. Optional filters are added only when an id is not -1, a flag
 * is true or a date is present. Place and event lookups also send the position stored in the
 * "perfil" preferences. cbLAST_UPDATE posts a last-update value to the database check endpoint,
 * and cbUPDATE_TABLE posts the same value to one update endpoint per requested table name,
 * collecting only successful non-empty replies.
 */
package com.peltara.costabravacentre;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltara.costabravacentre.common.Common;
import com.peltara.costabravacentre.common.RestJsonClient;
import com.peltara.costabravacentre.object.CBConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CBApi {

	/**
	 * Sent as device_type, and only by cbREGISTER_DEVICE.
	 */
	static String DEVICE_TYPE 						= "1";
	/**
	 * Every path here is passed as-is as the second argument of RestJsonClient.connectPost.
	 */
	static String user_register_device				= "/user/register_device.php";
	static String places_get_places					= "/places/get_places.php";
	static String places_get_place					= "/places/get_place_v2.php";
	static String events_cities						= "/initials/get_cities.php";
	static String events_get_events					= "/events/get_events.php";
	static String events_get_event					= "/events/get_event.php";

	static String places_get_categories             = "/places/get_categories.php";
	static String places_get_types                  = "/places/get_types.php";
	static String places_get_types_kids             = "/places/get_types_kids.php";
	
	/**
	 * The initials update paths are picked by table name in cbUPDATE_TABLE. initials_check_db is
	 * used only by cbLAST_UPDATE.
	 */
	static String initials_check_db					= "/initials/check_db.php";
	static String initials_get_type_update			= "/initials/get_type_update.php";
	static String initials_get_city_update			= "/initials/get_city_update.php";
	static String initials_get_category_update		= "/initials/get_category_update.php";
	static String initials_get_calendar_type_update	= "/initials/get_calendar_type_update.php";
	static String initials_get_calendar_lang_update	= "/initials/get_calendar_lang_update.php";
	static String initials_get_calendar_update		= "/initials/get_calendar_update.php";
	static String initials_get_business_type_update	= "/initials/get_business_type_update.php";
	static String initials_get_business_lang_update	= "/initials/get_business_lang_update.php";
	static String initials_get_business_update		= "/initials/get_business_update.php";
	
	/**
	 * The only request that passes true as the fourth argument of connectPost. It sends a fixed
	 * device type, the device id and language from Common, and the token exactly as given.
	 */
	public static JSONObject cbREGISTER_DEVICE(Context context, String token){

		// The capacity 2 is only an initial size hint. The list grows past it, here to four pairs,
		// and the same holds in every method below.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("device_type", DEVICE_TYPE));
		nameValuePairs.add(new BasicNameValuePair("device_id", Common.getDeviceId(context)));
		nameValuePairs.add(new BasicNameValuePair("id_language", Common.getMyLanguageCode(context)));
		nameValuePairs.add(new BasicNameValuePair("device_token", token));

		JSONObject jResult = RestJsonClient.connectPost(context, user_register_device, nameValuePairs, true, false);			
		return jResult;
	}
	
	/**
	 * -1 means "no filter" for both ids. For example, idType 3 with idCity -1 posts only
	 * id_language and id_type=3.
	 */
	public static JSONObject cbCATEGORIES(Context context, int idType, int idCity){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("id_language", Common.getMyLanguageCode(context)));
		if(idType != -1)
			nameValuePairs.add(new BasicNameValuePair("id_type", String.valueOf(idType)));
		if(idCity != -1)
			nameValuePairs.add(new BasicNameValuePair("id_city", String.valueOf(idCity)));
		
		JSONObject jResult = RestJsonClient.connectPost(context, places_get_categories, nameValuePairs, false, false);			
		return jResult;
	}
	
	public static JSONObject cbTYPES(Context context){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("id_language", Common.getMyLanguageCode(context)));
		
		JSONObject jResult = RestJsonClient.connectPost(context, places_get_types, nameValuePairs, false, false);			
		return jResult;
	}
	
	
	/**
	 * Same as cbTYPES, but the city filter is added when idCity is not -1.
	 */
	public static JSONObject cbTYPES_KIDS(Context context, int idCity){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("id_language", Common.getMyLanguageCode(context)));
		if(idCity != -1)
			nameValuePairs.add(new BasicNameValuePair("id_city", String.valueOf(idCity)));
		
		JSONObject jResult = RestJsonClient.connectPost(context, places_get_types_kids, nameValuePairs, false, false);			
		return jResult;
	}
	
	/**
	 * Each filter is optional in the same -1 / false / null way, while language, page size, page
	 * and position are always sent.
	 */
	public static JSONObject cbPLACES(Context context, int idType, int idCategory, int idCity, int pagina, boolean forKids, String date, boolean allplaces){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		SharedPreferences settings = context.getSharedPreferences("perfil", Context.MODE_PRIVATE);
		nameValuePairs.add(new BasicNameValuePair("id_language", Common.getMyLanguageCode(context)));
		// allplaces asks for 10000 records per page so that one page can hold the whole list;
		// otherwise the page size is the CBConstant.NUM_RESULTS string.
		if(allplaces){
			nameValuePairs.add(new BasicNameValuePair("records_per_page", "10000"));
		}else{
			nameValuePairs.add(new BasicNameValuePair("records_per_page", CBConstant.NUM_RESULTS));
		}
		// pagina is sent exactly as given, with no range check here.
		nameValuePairs.add(new BasicNameValuePair("set_page", String.valueOf(pagina)));
		// Only null is skipped, so an empty date string is still sent as set_date, whereas
		// cbEVENTS also drops the empty string.
		if(date != null)
			nameValuePairs.add(new BasicNameValuePair("set_date", date));
		if(idType != -1)
			nameValuePairs.add(new BasicNameValuePair("id_type", String.valueOf(idType)));
		if(idCategory != -1)
			nameValuePairs.add(new BasicNameValuePair("id_category", String.valueOf(idCategory)));
		if(idCity != -1)
			nameValuePairs.add(new BasicNameValuePair("id_city", String.valueOf(idCity)));
		// The flag is sent only as "true"; false omits the field rather than sending "false".
		if(forKids)
			nameValuePairs.add(new BasicNameValuePair("for_kids", "true"));

		// lat/lon come from the "perfil" preferences as strings. When nothing is stored, the fixed
		// coordinates CBConstant.DEFAULT_LAT/DEFAULT_LON are sent instead, so results are always
		// ordered from some position.
		nameValuePairs.add(new BasicNameValuePair("lat", settings.getString("lat", String.valueOf(CBConstant.DEFAULT_LAT))));
		nameValuePairs.add(new BasicNameValuePair("lon", settings.getString("lon", String.valueOf(CBConstant.DEFAULT_LON))));
		
		JSONObject jResult = RestJsonClient.connectPost(context, places_get_places, nameValuePairs, false, false);			
		return jResult;
	}
	
	/**
	 * id is passed through unchanged as id_place, and the position comes from the same preferences
	 * and defaults as in cbPLACES.
	 */
	public static JSONObject cbONE_PLACE(Context context, String id){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		SharedPreferences settings = context.getSharedPreferences("perfil", Context.MODE_PRIVATE);
		nameValuePairs.add(new BasicNameValuePair("id_language", Common.getMyLanguageCode(context)));	
		nameValuePairs.add(new BasicNameValuePair("id_place", id));
		nameValuePairs.add(new BasicNameValuePair("lat", settings.getString("lat", String.valueOf(CBConstant.DEFAULT_LAT))));
		nameValuePairs.add(new BasicNameValuePair("lon", settings.getString("lon", String.valueOf(CBConstant.DEFAULT_LON))));


		
		JSONObject jResult = RestJsonClient.connectPost(context, places_get_place, nameValuePairs, false, false);			
		return jResult;
	}
	
	/**
	 * Always paged by CBConstant.NUM_RESULTS; unlike cbPLACES there is no all-records switch and
	 * no position.
	 */
	public static JSONObject cbEVENTS(Context context, int pagina, String date, int idCity){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("id_language", Common.getMyLanguageCode(context)));
		nameValuePairs.add(new BasicNameValuePair("records_per_page", CBConstant.NUM_RESULTS));
		nameValuePairs.add(new BasicNameValuePair("set_page", String.valueOf(pagina)));
		if(date != null && !date.equals(""))
			nameValuePairs.add(new BasicNameValuePair("set_date", date));
		if(idCity != -1)
			nameValuePairs.add(new BasicNameValuePair("id_city", String.valueOf(idCity)));
		
		JSONObject jResult = RestJsonClient.connectPost(context, events_get_events, nameValuePairs, false, false);			
		return jResult;
	}
	
	/**
	 * Sends no language code. With idType and idCategory both -1 and forKids false, the request
	 * carries no parameters at all.
	 */
	public static JSONObject cbCITIES(Context context, int idType, int idCategory, boolean forKids){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		if(idType != -1)
			nameValuePairs.add(new BasicNameValuePair("id_type", String.valueOf(idType)));
		if(idCategory != -1)
			nameValuePairs.add(new BasicNameValuePair("id_category", String.valueOf(idCategory)));	
		if(forKids)
			nameValuePairs.add(new BasicNameValuePair("for_kids", "true"));
			
		JSONObject jResult = RestJsonClient.connectPost(context, events_cities, nameValuePairs, false, false);			
		return jResult;
	}
	
	/**
	 * Mirrors cbONE_PLACE, but the id is sent as id_event to the single-event endpoint.
	 */
	public static JSONObject cbONE_EVENT(Context context, String id){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		SharedPreferences settings = context.getSharedPreferences("perfil", Context.MODE_PRIVATE);
		nameValuePairs.add(new BasicNameValuePair("id_language", Common.getMyLanguageCode(context)));	
		nameValuePairs.add(new BasicNameValuePair("id_event", id));
		nameValuePairs.add(new BasicNameValuePair("lat", settings.getString("lat", String.valueOf(CBConstant.DEFAULT_LAT))));
		nameValuePairs.add(new BasicNameValuePair("lon", settings.getString("lon", String.valueOf(CBConstant.DEFAULT_LON))));
		
		JSONObject jResult = RestJsonClient.connectPost(context, events_get_event, nameValuePairs, false, false);			
		return jResult;
	}
	
	
	/**
	 * String.valueOf turns a null lastUpdate into the text "null", so a value is always posted.
	 */
	public static JSONObject cbLAST_UPDATE(Context context, String lastUpdate){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("last_update", String.valueOf(lastUpdate)));
		JSONObject jResult = RestJsonClient.connectPost(context, initials_check_db, nameValuePairs, false, false);
		return jResult;
	}
	
	/**
	 * Returns a map from table name to the rows received for it. A JSONException from reading a
	 * reply ends the whole call, so tables later in the list are not fetched.
	 */
	public static HashMap<String, JSONArray> cbUPDATE_TABLE(Context context, String lastUpdate, ArrayList<String> table) throws JSONException{
		List<NameValuePair> nameValuePairs;
		JSONObject jResultUpdate;
		HashMap<String, JSONArray> mapResult = new HashMap<String, JSONArray>();	
		// An empty list gives an empty map without any request; both branches return the same map
		// object.
		if(table.size()  > 0){		
			for(int i=0;i<table.size();i++){
				// Each table gets its own parameter list, so no pair from an earlier post is
				// carried into the next one.
				nameValuePairs = new ArrayList<NameValuePair>(2);			
				nameValuePairs.add(new BasicNameValuePair("last_update", String.valueOf(lastUpdate)));
				String query = "";
				String tableString = table.get(i);
				// Maps each known table name to its update endpoint. A name not listed leaves
				// query as the empty string, which is still passed to connectPost.
				if(tableString.equals("cb_business")){
					query = initials_get_business_update;
				}else if(tableString.equals("cb_business_lang")){
					query = initials_get_business_lang_update;
				}else if(tableString.equals("cb_business_type")){
					query = initials_get_business_type_update;
				}else if(tableString.equals("cb_calendar")){
					query = initials_get_calendar_update;
				}else if(tableString.equals("cb_calendar_lang")){
					query = initials_get_calendar_lang_update;
				}else if(tableString.equals("cb_calendar_type")){
					query = initials_get_calendar_type_update;
				}else if(tableString.equals("cb_category")){
					query = initials_get_category_update;
				}else if(tableString.equals("cb_city")){
					query = initials_get_city_update;
				}else if(tableString.equals("cb_type")){
					query = initials_get_type_update;
				}
				jResultUpdate = RestJsonClient.connectPost(context, query, nameValuePairs, false, false);			
				// A reply is kept only when it is non-null, has "request", its request.error ends
				// with "00" and its data array is non-empty. For example, "000" passes but "001"
				// does not. If "request" is present but "error" or "data" is missing, the get
				// calls throw JSONException.
				if(jResultUpdate != null && jResultUpdate.has("request") && jResultUpdate.getJSONObject("request").getString("error").endsWith("00") && jResultUpdate.getJSONArray("data").length() > 0){
					// If a table name appears twice in the list, the later reply replaces the
					// earlier entry.
					mapResult.put(tableString, jResultUpdate.getJSONArray("data"));
				}		
			}
			return mapResult;	
		}else return mapResult;
	}
	
}
