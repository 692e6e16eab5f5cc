/*
 * Copies a prebuilt SQLite database from the app's assets into the app's database directory, then
 * reads places, types, categories, cities and calendar events from it, and writes JSON rows into
 * the business, type, category and city tables. Callers run createDataBase before the first query,
 * because onCreate builds no schema and every table comes from the copied file. Read methods use
 * getReadableDatabase and bind values through ? placeholders, collected in an ArrayList in the
 * order the clauses are appended. The static update methods take a helper instance, delete rows
 * whose status is 3, and otherwise update or insert by the JSON id stored as _id.
 */
package com.peltara.costabravacentre.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.peltara.costabravacentre.common.Common;
import com.peltara.costabravacentre.object.CBCategory;
import com.peltara.costabravacentre.object.CBCity;
import com.peltara.costabravacentre.object.CBEvent;
import com.peltara.costabravacentre.object.CBPlace;
import com.peltara.costabravacentre.object.CBType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Subclassing SQLiteOpenHelper makes getReadableDatabase and getWritableDatabase open
 * DATABASE_NAME in the context's database directory. That is the same file copyDataBase writes, so
 * the query and update methods see the copied data.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Read-only handle that only openDataBase sets. The query and update methods here go through
	 * getReadableDatabase or getWritableDatabase instead, and close() releases this handle before
	 * the helper's own connection.
	 */
	private SQLiteDatabase myDataBase; 
	/**
	 * Kept so that copyDataBase can open the bundled asset.
	 */
	private final Context myContext;

    //The Android's default system path of your application database; the constructor takes it from the context.
    private static String DB_PATH = "/data/data/com.peltara.costabravacentre/databases/";
    /**
     * Serves as both the asset name that copyDataBase reads and the file name under DB_PATH, so
     * the asset and the on-device file must share this name.
     */
    private static final String DATABASE_NAME = "costabrava.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the opened file and calls
     * onUpgrade when the file's version is lower.
     */
    private static final int DATABASE_VERSION = 1;
    
    //DB TABLES  
	public static final String TABLE_CITY = "cb_city";
	public static final String TABLE_TYPE = "cb_type";
	public static final String TABLE_CATEGORY = "cb_category";
	
	/**
	 * The three business tables spread one place across rows. cb_business holds the fixed data,
	 * cb_business_lang holds text rows with a language column, and cb_business_type holds type and
	 * category links, all tied to cb_business._id.
	 */
	public static final String TABLE_BUSINESS = "cb_business";
	public static final String TABLE_BUSINESS_LANG = "cb_business_lang";
	public static final String TABLE_BUSINESS_TYPE = "cb_business_type";
	
	/**
	 * getAllEvent and getEvent read the calendar tables, but updateTable has no write branch for
	 * them.
	 */
	public static final String TABLE_CALENDAR = "cb_calendar";
	public static final String TABLE_CALENDAR_LANG = "cb_calendar_lang";
	public static final String TABLE_CALENDAR_TYPE = "cb_calendar_type";

	// KEY ID
	public static final String KEY_ID = "_id";

	// TABLE CITY
	public static final String CB_CITY_NAME = "name";
	public static final String CB_CITY_STATUS = "status";

	// TABLE TYPE
	public static final String CB_TYPE_ID_TYPE = "id_type";
	/**
	 * Several tables reuse the column names name, language and ordre. Joined queries therefore
	 * qualify them with the table name, or give them aliases such as name_city, before reading by
	 * column name.
	 */
	public static final String CB_TYPE_NAME = "name";
	public static final String CB_TYPE_ORDRE = "ordre";
	public static final String CB_TYPE_LANGUAGE = "language";

	// TABLE CATEGORY
	public static final String CB_CATEGORY_ID_CATEGORY = "id_category";
	/**
	 * The category's own type link; getAllCategory keeps a category only when this equals the
	 * requested idType.
	 */
	public static final String CB_CATEGORY_ID_TYPE_FK = "id_type_FK";
	public static final String CB_CATEGORY_NAME = "name";
	public static final String CB_CATEGORY_LANGUAGE = "language";
	public static final String CB_CATEGORY_ORDRE = "ordre";

	// TABLE BUSINESS
	public static final String CB_BUSINESS_NAME = "name";
	public static final String CB_BUSINESS_SCHEDULE = "schedule";
	public static final String CB_BUSINESS_HOLIDAY_DAYS = "holiday_days";
	public static final String CB_BUSINESS_HOLIDAY_MONTHS = "holiday_months";
	public static final String CB_BUSINESS_SCHEDULE_NOTE = "schedule_note";
	public static final String CB_BUSINESS_ADDRESS = "address";
	public static final String CB_BUSINESS_POSTAL_CODE = "postal_code";
	/**
	 * Some category and city queries use this name unqualified. It resolves to cb_business there,
	 * because neither cb_business_type nor cb_city has a column of this name.
	 */
	public static final String CB_BUSINESS_ID_CITY_FK = "id_city_FK";
	public static final String CB_BUSINESS_TELEPHONE1 = "telephone1";
	public static final String CB_BUSINESS_TELEPHONE2 = "telephone2";
	public static final String CB_BUSINESS_EMAIL = "email";
	public static final String CB_BUSINESS_WEB = "web";
	public static final String CB_BUSINESS_FACEBOOK = "facebook";
	public static final String CB_BUSINESS_TWITTER = "twitter";
	public static final String CB_BUSINESS_GOOGLE_PLUS = "google_plus";
	public static final String CB_BUSINESS_LATITUDE = "latitude";
	public static final String CB_BUSINESS_LONGITUDE = "longitude";
	public static final String CB_BUSINESS_ORDRE = "ordre";
	/**
	 * updatePlaces writes -1 into all five gallery columns for every row it keeps.
	 */
	public static final String CB_BUSINESS_IMAGE_GALLERY_1 = "image_gallery_1";
	public static final String CB_BUSINESS_IMAGE_GALLERY_2 = "image_gallery_2";
	public static final String CB_BUSINESS_IMAGE_GALLERY_3 = "image_gallery_3";
	public static final String CB_BUSINESS_IMAGE_GALLERY_4 = "image_gallery_4";
	public static final String CB_BUSINESS_IMAGE_GALLERY_5 = "image_gallery_5";
	/**
	 * Stored as an integer flag. The kids filters compare it with 1, and getPlace turns it into a
	 * boolean through getBooleanValue(int), as it does the four card columns below.
	 */
	public static final String CB_BUSINESS_CHILDREN = "children";
	public static final String CB_BUSINESS_VISA = "visa";
	public static final String CB_BUSINESS_AMERICAN = "american";
	public static final String CB_BUSINESS_MASTERCARD = "mastercard";
	public static final String CB_BUSINESS_OTHER_CARD = "other_card";

	// TABLE BUSINESS LANG
	public static final String CB_BUSINESS_LANG_ID_BUSINESS_FK = "id_business_FK";
	public static final String CB_BUSINESS_LANG_LANGUAGE = "language";
	public static final String CB_BUSINESS_LANG_DESCRIPTION = "description";
	public static final String CB_BUSINESS_LANG_HIGHLIGHT = "highlight";

	// TABLE BUSINESS TYPE
	public static final String CB_BUSINESS_TYPE_ID_BUSINESS_FK = "id_business_FK";
	public static final String CB_BUSINESS_TYPE_ID_TYPE_FK = "id_type_FK";
	public static final String CB_BUSINESS_TYPE_ID_CATEGORY_FK = "id_category_FK";
	
	// TABLE CALENDAR
	public static final String CB_CALENDAR_NAME_PLACE = "name_place";
	public static final String CB_CALENDAR_ADDRESS = "address";
	public static final String CB_CALENDAR_POSTAL_CODE = "postal_code";
	/**
	 * Spelled in lower case, while cb_business uses id_city_FK. SQLite matches column names
	 * without regard to case, so both spellings reach the column in their own table.
	 */
	public static final String CB_CALENDAR_ID_CITY_FK = "id_city_fk";
	public static final String CB_CALENDAR_TELEPHONE1 = "telephone1";
	public static final String CB_CALENDAR_TELEPHONE2 = "telephone2";
	public static final String CB_CALENDAR_EMAIL = "email";
	public static final String CB_CALENDAR_WEB = "web";
	public static final String CB_CALENDAR_TWITTER = "twitter";
	public static final String CB_CALENDAR_FACEBOOK = "facebook";
	public static final String CB_CALENDAR_GOOGLE_PLUS = "google_plus";
	public static final String CB_CALENDAR_LATITUDE = "latitude";
	public static final String CB_CALENDAR_LONGITUDE = "longitude";
	public static final String CB_CALENDAR_ID_TYPE_FK = "id_type_fk";
	public static final String CB_CALENDAR_IMAGE = "image";
	/**
	 * Read as text. getAllEvent passes it to SQLite's STRFTIME, and both event methods parse it
	 * with Common.getCalendar and Common.dateFormatComplet, so the stored text has to suit both.
	 */
	public static final String CB_CALENDAR_DATE_START = "date_start";
	public static final String CB_CALENDAR_DATE_END = "date_end";
	public static final String CB_CALENDAR_STATUS = "status";

	// TABLE CALENDAR LANG
	public static final String CB_CALENDAR_LANG_ID_CALENDAR_FK = "id_calendar_FK";
	public static final String CB_CALENDAR_LANG_LANGUAGE = "language";
	public static final String CB_CALENDAR_LANG_NAME = "name";
	public static final String CB_CALENDAR_LANG_DESCRIPTION = "description";

	// TABLE CALENDAR TYPE
	public static final String CB_CALENDAR_TYPE_ID_TYPE_FK = "id_type_FK";
	public static final String CB_CALENDAR_TYPE_NAME = "name";
	public static final String CB_CALENDAR_TYPE_ORDRE = "ordre";
	public static final String CB_CALENDAR_TYPE_LANGUAGE = "language";

  
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to acces to the application assets and resources
     * @param context
     */
    public MySQLiteHelper(Context context) {
        
    	// Passes no cursor factory. SQLiteOpenHelper opens no file here, only on the first
    	// getReadableDatabase or getWritableDatabase call.
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.myContext = context;
        // Replaces the static default with the directory that holds this app's databases on the
        // running device. The trailing slash is needed because paths are built by appending
        // DATABASE_NAME directly. Being static, the value is shared by every instance.
        DB_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
    }	
    
    /**
     * Must run before the first query on a fresh install. When the file already exists it does
     * nothing, so a newer asset never replaces a database copied earlier.
     */
    public void createDataBase() throws IOException{
    	 
    	boolean dbExist = checkDataBase();
    	 
    	if(dbExist){
    		//do nothing - database already exist
    	}else{
    		//By calling this method and empty database will be created into the default system path of your application
            //so we are going to be able to overwrite that database with our database.
        	this.getReadableDatabase();
        	// closed before the copy, so no open connection keeps the empty database's pages
        	this.close();
        	 
        	try {
    			copyDataBase();
    		} catch (IOException e) {
        		// The IOException is rethrown as java.lang.Error, so it passes through catch
        		// blocks for IOException or Exception in callers.
        		throw new Error("Error copying database");
        	}
    	}
    }
    
    /**
     * Writes the asset's bytes over the file at DB_PATH + DATABASE_NAME. It relies on the database
     * directory existing, which the getReadableDatabase call in createDataBase ensures by creating
     * the empty database first.
     */
    private void copyDataBase() throws IOException{
    	//Open your local db as the input stream
    	InputStream myInput = myContext.getAssets().open(DATABASE_NAME);
    	// Path to the just created empty db
    	String outFileName = DB_PATH + DATABASE_NAME;
    	//Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);
    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	// read returns the number of bytes it filled, up to 1024, and -1 at the end of the stream,
    	// so each pass writes exactly that many bytes. A 2500-byte asset goes out as 1024, 1024
    	// and 452 bytes.
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
    	//Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
 
    }    
    /**
     * Tests only that a file exists at the target path, not its contents or schema.
     */
    private boolean checkDataBase(){
    	File dbFile = new File(DB_PATH + DATABASE_NAME);
    	return dbFile.exists();
    }
    
    /**
     * Opens a second, read-only connection stored in myDataBase. It throws SQLException when the
     * file cannot be opened, for example before createDataBase has copied it.
     */
    public void openDataBase() throws SQLException{
    	 //Open the database
        String myPath = DB_PATH + DATABASE_NAME;
    	// OPEN_READONLY makes writes through myDataBase fail; the update methods get their
    	// connection from getWritableDatabase instead.
    	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    }
    
    @Override
	public synchronized void close() {
    	    if(myDataBase != null)
    		    myDataBase.close();
    	    super.close();
	}
		
	/**
	 * Left empty because the tables arrive with the copied asset. If SQLiteOpenHelper calls it for
	 * a new empty file, that file has no tables until copyDataBase overwrites it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
		
	/**
	 * Logs the version change, runs a drop statement aimed at the city table, and calls onCreate.
	 * onCreate creates no tables, so nothing dropped here is rebuilt by this helper.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    Log.w("TaskDBAdapter", "Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		    db.execSQL("DROP TABLE IF IT EXISTS " + TABLE_CITY);
		    onCreate(db);
	}
	
	/**
	 * Counts every type row in the given language by loading the rows and reading the cursor's
	 * count. The filter is the same as in getAllType, so the result equals the size of that list.
	 */
	public int getTypeCount(String language) {
	    String countQuery = "SELECT * FROM " + TABLE_TYPE+ " WHERE " + CB_TYPE_LANGUAGE + " = ?";
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(countQuery,  new String[]{language});	         
	    int count = cursor.getCount();
	    cursor.close();
	    return count;
	}
	
	/**
	 * Returns the language's types sorted by name. Each carries id_type rather than the row's _id,
	 * so its id is the key that cb_business_type.id_type_FK refers to.
	 */
	public List<CBType> getAllType(String language) {
		
		List<CBType> listType = new ArrayList<CBType>();
 
        String selectQuery = "SELECT  * FROM " + TABLE_TYPE + " WHERE " + CB_TYPE_LANGUAGE + " = ? ORDER BY " + TABLE_TYPE + "." + CB_TYPE_NAME + " ASC";
        
        // Logs the SQL text at error level, as every query method here does; the bound values are
        // not part of the logged string.
        Log.e("TYPE", selectQuery); 
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery,  new String[]{language});        
 
        // moveToFirst is false for an empty result, so the list stays empty instead of reading
        // from a missing row.
        if (c.moveToFirst()) {
            do {
            	CBType myType = new CBType();
            	// getColumnIndex returns -1 for a name missing from the result, and reading index
            	// -1 throws, so these names must match the table's columns.
            	myType.setId(c.getInt((c.getColumnIndex(MySQLiteHelper.CB_TYPE_ID_TYPE))));       	
            	myType.setName(c.getString(c.getColumnIndex(MySQLiteHelper.CB_TYPE_NAME)));

            	listType.add(myType);
            } while (c.moveToNext());
        }
        // Only the cursor is closed. The helper's connection stays open for the next call.
        c.close();

		return listType;
		
	}	
	
	/**
	 * Counts the language's types that have at least one business with children = 1, limited to
	 * one city when idCity is positive. The subquery collects distinct id_type_FK values from
	 * cb_business_type joined to cb_business, and the outer query keeps the type rows whose
	 * id_type is among them.
	 */
	public int getTypeKidsCount(String language, int idCity) {
		
		String countQuery = "SELECT  * FROM " + MySQLiteHelper.TABLE_TYPE + " WHERE " + MySQLiteHelper.CB_TYPE_LANGUAGE + " = ?" +
							" AND " + MySQLiteHelper.CB_TYPE_ID_TYPE + " IN ( SELECT DISTINCT (" + MySQLiteHelper.CB_BUSINESS_TYPE_ID_TYPE_FK + ")" +
							" FROM " + MySQLiteHelper.TABLE_BUSINESS_TYPE +
							" LEFT JOIN " + MySQLiteHelper.TABLE_BUSINESS + " ON " + 
							MySQLiteHelper.TABLE_BUSINESS_TYPE + "." + MySQLiteHelper.CB_BUSINESS_TYPE_ID_BUSINESS_FK + "=" +
							MySQLiteHelper.TABLE_BUSINESS + "." + MySQLiteHelper.KEY_ID +
							" WHERE " + MySQLiteHelper.TABLE_BUSINESS + "." + MySQLiteHelper.CB_BUSINESS_CHILDREN + "= 1";
		 
		ArrayList<String> parameters = new ArrayList<String>();
		
		parameters.add(language);

        if(idCity > 0){
			
			// The subquery's closing parenthesis is added only after this clause, so the city test
			// lands inside the subquery. With idCity 7 the arguments are [language, "7"].
			countQuery += " AND " + MySQLiteHelper.CB_BUSINESS_ID_CITY_FK + " = ?";
			parameters.add(String.valueOf(idCity));
        	
        }
        
        countQuery += ")";
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(countQuery,  getStringArray(parameters));        
        
        int count = c.getCount();
        
        c.close();
        
		return count;
		
	}
	
	/**
	 * Uses the same type filter as getTypeKidsCount, but binds the children value as the second
	 * argument and sorts by name. Each matching type comes back as a CBCategory holding id_type
	 * and the type name.
	 */
	public List<CBCategory> getAllTypeKids(String language, int idCity) {
			
			List<CBCategory> listType = new ArrayList<CBCategory>();
	 
	        String selectQuery = "SELECT  * FROM " + MySQLiteHelper.TABLE_TYPE + " WHERE " + MySQLiteHelper.CB_TYPE_LANGUAGE + " = ?" +
	        					" AND " + MySQLiteHelper.CB_TYPE_ID_TYPE + " IN ( SELECT DISTINCT (" + MySQLiteHelper.CB_BUSINESS_TYPE_ID_TYPE_FK + ")" +
								" FROM " + MySQLiteHelper.TABLE_BUSINESS_TYPE +
								" LEFT JOIN " + MySQLiteHelper.TABLE_BUSINESS + " ON " + 
								MySQLiteHelper.TABLE_BUSINESS_TYPE + "." + MySQLiteHelper.CB_BUSINESS_TYPE_ID_BUSINESS_FK + "=" +
								MySQLiteHelper.TABLE_BUSINESS + "." + MySQLiteHelper.KEY_ID +
								" WHERE " + MySQLiteHelper.TABLE_BUSINESS + "." + MySQLiteHelper.CB_BUSINESS_CHILDREN + "= ?";
	        
	        
	        ArrayList<String> parameters = new ArrayList<String>();
			
			parameters.add(language); //0
			parameters.add("1"); //1
	        
	        // With idCity 7 the arguments become [language, "1", "7"], matching the three ? in
	        // order of appearance. With 0 or less, the city test is left out.
	        if(idCity > 0){
				
				selectQuery += " AND " + MySQLiteHelper.CB_BUSINESS_ID_CITY_FK + " = ?";
				parameters.add(String.valueOf(idCity));
				
	        }
	        
	        // The parenthesis closes the IN subquery before ORDER BY, so the sort applies to the
	        // outer type rows.
	        selectQuery += ") " +
	        				" ORDER BY " + MySQLiteHelper.TABLE_TYPE + "." + MySQLiteHelper.CB_TYPE_NAME + " ASC";
	        
	        
	        Log.e("TYPE_KIDS", selectQuery);
	        
	        SQLiteDatabase db = this.getReadableDatabase();
	        Cursor c = db.rawQuery(selectQuery, getStringArray(parameters));        
	 
	        if (c.moveToFirst()) {
	            do {
	            	CBCategory myType = new CBCategory();
	            	
	            	myType.setId(c.getInt((c.getColumnIndex(MySQLiteHelper.CB_TYPE_ID_TYPE))));    
	            	myType.setName(c.getString(c.getColumnIndex(MySQLiteHelper.CB_TYPE_NAME)));
	            	
	            	listType.add(myType);
	            } while (c.moveToNext());
	        }
	        
	        c.close();

			return listType;
			
		}
	
	/**
	 * Takes each category in the language that is linked to idType in cb_business_type, and runs a
	 * second query looking for a business in idCity with that category. The result counts
	 * categories with at least one hit. Example: categories 4 and 5 qualify and only 4 has a
	 * business in city 7, so the result is 1.
	 */
	public int getCategoryCount(int idType, int idCity, String language) {
		
		String countQuery = "SELECT * FROM " + TABLE_CATEGORY + " WHERE " + CB_CATEGORY_LANGUAGE + " = ?" +
							" AND " + CB_CATEGORY_ID_CATEGORY + " IN " +
							" (SELECT DISTINCT (" + CB_BUSINESS_TYPE_ID_CATEGORY_FK + ") FROM " + TABLE_BUSINESS_TYPE +
							" WHERE " + CB_BUSINESS_TYPE_ID_TYPE_FK + " = ?)";
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(countQuery,  new String[]{language, String.valueOf(idType)});	         
		int count = cursor.getCount();
		
		int newCount = 0;
		
		if (cursor.moveToFirst()) {
			
            do {
            	
            	// idCity is always bound in this query, so 0 matches only businesses whose
            	// id_city_FK is 0, while getAllCategory drops the city test for 0.
            	String newCountQuery = "SELECT " + TABLE_BUSINESS + "." + KEY_ID + " FROM " + TABLE_BUSINESS + " LEFT JOIN " + TABLE_BUSINESS_TYPE +
						  " ON " + TABLE_BUSINESS + "." + KEY_ID + " = " + TABLE_BUSINESS_TYPE + "." + CB_BUSINESS_TYPE_ID_BUSINESS_FK +
						  " WHERE " + CB_BUSINESS_ID_CITY_FK + "= ?" + " AND " + TABLE_BUSINESS_TYPE + "." +
						  CB_BUSINESS_TYPE_ID_CATEGORY_FK + "= ?";
            	
            	String idCategory = String.valueOf(cursor.getInt((cursor.getColumnIndex(CB_CATEGORY_ID_CATEGORY))));
            	
            	Cursor newCursor = db.rawQuery(newCountQuery,  new String[]{String.valueOf(idCity), idCategory});	         
        		
            	// One matching business is enough; the rows of this query are not otherwise read.
            	if(newCursor.getCount() > 0){
            		
            		newCount++;
            		
            	} 
            	
            	newCursor.close();
            	
            } while (cursor.moveToNext());
            
		} 
		
		cursor.close();
		
		return newCount;

	}
		
	/**
	 * Returns the language's categories linked to idType in cb_business_type, sorted by name. It
	 * keeps only those with at least one business, within idCity when idCity is positive. Each
	 * category is built with its id_category, its name and selected set to false.
	 */
	public List<CBCategory> getAllCategory(int idType, int idCity, String language) {
		
		List<CBCategory> listCategory = new ArrayList<CBCategory>();
		 
		String selectQuery = "SELECT * FROM " + TABLE_CATEGORY + " WHERE " + CB_CATEGORY_LANGUAGE + " = ?" +
							" AND " + CB_CATEGORY_ID_CATEGORY + " IN " +
							" (SELECT DISTINCT (" + CB_BUSINESS_TYPE_ID_CATEGORY_FK + ") FROM " + TABLE_BUSINESS_TYPE +
							" WHERE " + CB_BUSINESS_TYPE_ID_TYPE_FK + " = ?)" +
							" ORDER BY " +
							TABLE_CATEGORY + "." + MySQLiteHelper.CB_CATEGORY_NAME + " ASC";
		   
        Log.e("CATEGORY", selectQuery); 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery,  new String[]{language, String.valueOf(idType)});
 
        
        if (c.moveToFirst()) {
            do {
                // Get the cursor's data
            	
            	if(c.getInt(c.getColumnIndex(CB_CATEGORY_ID_TYPE_FK)) == idType){
            		
            		// Reached only for rows whose own id_type_FK equals idType. The IN subquery
            		// alone also admits categories filed under another type but linked to idType
            		// by some business.
            		String newSelectQuery = "SELECT " + TABLE_BUSINESS + "." + KEY_ID + 
            				" FROM " + TABLE_BUSINESS + " LEFT JOIN " + TABLE_BUSINESS_TYPE + 
            				" ON " + TABLE_BUSINESS + "." + KEY_ID + " = " + TABLE_BUSINESS_TYPE + "." + MySQLiteHelper.CB_BUSINESS_TYPE_ID_BUSINESS_FK +
            				" WHERE " + TABLE_BUSINESS_TYPE + "." + MySQLiteHelper.CB_BUSINESS_TYPE_ID_CATEGORY_FK + "= ?"; 
            		
            		ArrayList<String> parameters = new ArrayList<String>();

            		parameters.add(String.valueOf(c.getInt(c.getColumnIndex(CB_CATEGORY_ID_CATEGORY))));

            		// Example: category 4 and idCity 7 give ["4", "7"]. With idCity 0 only the
            		// category argument remains, and businesses in any city match.
            		if(idCity > 0){
						
            			newSelectQuery += " AND " + MySQLiteHelper.CB_BUSINESS_ID_CITY_FK + "= ?";
            			parameters.add(String.valueOf(idCity));
            			
            		}
            		
            		Cursor newCursor = db.rawQuery(newSelectQuery,  getStringArray(parameters));	         
            		if(newCursor.getCount() > 0){
            			
            			CBCategory myCategory = new CBCategory();
            			
            			myCategory.setId(c.getInt(c.getColumnIndex(CB_CATEGORY_ID_CATEGORY)));  
            			myCategory.setName(c.getString(c.getColumnIndex(CB_CATEGORY_NAME)));
            			
            			myCategory.setSelected(false);
            			
            			listCategory.add(myCategory);
            			
            		} 
            		newCursor.close();
            		
            	}            	
            	

            } while (c.moveToNext());
        }
        
        c.close();

		return listCategory;
		
	}

	/**
	 * Counts cities with at least one business matching the filters. idType and idCategory apply
	 * only when positive, and forKids only when true, so false means no children filter rather
	 * than children = 0. The id_city_FK > 0 test drops businesses without a city. Example: idType
	 * 2, idCategory 0 and forKids true bind ["2", "1"].
	 */
	public int getCityCount(int idType, int idCategory, boolean forKids) {
	    
		String countQuery = "SELECT  * FROM " + TABLE_CITY + " WHERE " + KEY_ID + " IN " +
				"(SELECT DISTINCT (" + CB_BUSINESS_ID_CITY_FK + ") FROM " + TABLE_BUSINESS +
				" LEFT JOIN " + TABLE_BUSINESS_TYPE + " ON " +
				TABLE_BUSINESS + "." + KEY_ID + "=" + TABLE_BUSINESS_TYPE + "." + CB_BUSINESS_TYPE_ID_BUSINESS_FK +
				" WHERE " + CB_BUSINESS_ID_CITY_FK + ">0";

		ArrayList<String> parameters = new ArrayList<String>();
		
        if(idType > 0){
        	
			countQuery += " AND " + TABLE_BUSINESS_TYPE + "." + CB_BUSINESS_TYPE_ID_TYPE_FK + " = ?";
			parameters.add(String.valueOf(idType));
        	
        }
        
        if(idCategory > 0){
        	
        	countQuery += " AND " + TABLE_BUSINESS_TYPE + "." + CB_BUSINESS_TYPE_ID_CATEGORY_FK + " = ?";
			parameters.add(String.valueOf(idCategory));	
			
        }
		
        if(forKids){
			
			countQuery += " AND " + TABLE_BUSINESS + "." + CB_BUSINESS_CHILDREN + " = ?";
			parameters.add(getBooleanValue(forKids));	
        	
        }
        
        // Closes the IN subquery after the optional clauses, so each filter applies to the
        // businesses and not to the city rows.
        countQuery += ")";
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery,  getStringArray(parameters));	         
        int count = cursor.getCount();
        cursor.close();
        
		return count;

	}
	/**
	 * Copies the arguments into an array in insertion order, which must match the order in which
	 * the ? placeholders were appended. An empty list yields a zero-length array, used when no ?
	 * was added.
	 */
	private String[] getStringArray(ArrayList<String> parameters){
		
		
		   return parameters.toArray(new String[parameters.size()]);
		   
	}
	/**
	 * Every caller reaches this only inside if (forKids), so in this class it returns "1".
	 */
	private String getBooleanValue(boolean forKids){
		
		 return (forKids ? "1" : "0");
		
	}
	/**
	 * Only exactly 1 counts as true; 0, 2 and -1 all give false.
	 */
	private boolean getBooleanValue(int myBoolean){
		
		 return (myBoolean == 1);
		
	}

	/**
	 * Uses the same filter as getCityCount and sorts by city name, so getCityCount equals the size
	 * of this list. The outer query reads only cb_city, so _id and name are the city's own.
	 */
	public List<CBCity> getAllCity(int idType, int idCategory, boolean forKids) {
		
		List<CBCity> listCity = new ArrayList<CBCity>();
		 
		String selectQuery = "SELECT  * FROM " + TABLE_CITY + " WHERE " + KEY_ID + " IN " +
				"(SELECT DISTINCT (" + CB_BUSINESS_ID_CITY_FK + ") FROM " + TABLE_BUSINESS +
				" LEFT JOIN " + TABLE_BUSINESS_TYPE + " ON " +
				TABLE_BUSINESS + "." + KEY_ID + "=" + TABLE_BUSINESS_TYPE + "." + CB_BUSINESS_TYPE_ID_BUSINESS_FK +
				" WHERE " + CB_BUSINESS_ID_CITY_FK + ">0";
		
		ArrayList<String> parameters = new ArrayList<String>();
		
        if(idType > 0){
        	
			selectQuery += " AND " + TABLE_BUSINESS_TYPE + "." + CB_BUSINESS_TYPE_ID_TYPE_FK + " = ?";
			parameters.add(String.valueOf(idType));
        	
        }
        
        if(idCategory > 0){
        	
			selectQuery += " AND " + TABLE_BUSINESS_TYPE + "." + CB_BUSINESS_TYPE_ID_CATEGORY_FK + " = ?";
			parameters.add(String.valueOf(idCategory));	
        	
        }
		
        if(forKids){
			
			selectQuery += " AND " + TABLE_BUSINESS + "." + CB_BUSINESS_CHILDREN + " = ?";
			parameters.add(getBooleanValue(forKids));	
        	
        }
       
        selectQuery += ")" +
        			   " ORDER BY " + 
        			   TABLE_CITY + "." + MySQLiteHelper.CB_CITY_NAME + " ASC";
        
        Log.e("CITY", selectQuery); 

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery,  getStringArray(parameters));
 
        if (c.moveToFirst()) {
            do {
                // Get the cursor's data
            	CBCity myCity = new CBCity();
            	
            	myCity.setId(c.getInt((c.getColumnIndex(MySQLiteHelper.KEY_ID))));       	
            	myCity.setName(c.getString(c.getColumnIndex(MySQLiteHelper.CB_CITY_NAME)));
            	
            	listCity.add(myCity);
            	
            } while (c.moveToNext());
        }
        c.close();

		return listCity;		
		
	}
	
	/**
	 * Lists businesses matching the optional filters, sorted by name, each with its city name and
	 * one type and category link in the given language. A second query per business supplies that
	 * link. Businesses without such a link in the language are left out. context is passed on only
	 * to CBType.setData.
	 */
	public List<CBPlace> getAllPlace(int idType, int idCategory, int idCity, boolean forKids, String language, Context context) {
		
		List<CBPlace> listPlaces = new ArrayList<CBPlace>();

		// DISTINCT covers all seven selected columns. None of them comes from cb_business_type, so
		// the rows produced by a business's several links collapse to one.
		String selectQuery = "SELECT DISTINCT " + TABLE_BUSINESS + "." + KEY_ID + ", " + 
								TABLE_BUSINESS + "." + CB_BUSINESS_NAME + ", " +
        						CB_BUSINESS_ADDRESS + ", " + 
        						CB_BUSINESS_LATITUDE + ", " +  
        						CB_BUSINESS_LONGITUDE + ", " +
        						CB_BUSINESS_IMAGE_GALLERY_1 + ", " +
        						TABLE_CITY + "." + MySQLiteHelper.CB_CITY_NAME + " AS name_city " +
        						
        						" FROM " + TABLE_BUSINESS + 
        						
        						" LEFT JOIN " + TABLE_BUSINESS_TYPE +
        						" ON " + TABLE_BUSINESS + "." + KEY_ID + " = " +
        						
        							TABLE_BUSINESS_TYPE + "." + MySQLiteHelper.CB_BUSINESS_TYPE_ID_BUSINESS_FK +
        						" LEFT JOIN " + TABLE_CITY +	
        						" ON " + TABLE_BUSINESS + "." + CB_BUSINESS_ID_CITY_FK + " = " +
        							TABLE_CITY + "." + MySQLiteHelper.KEY_ID;
        			
		
		ArrayList<String> parameters = new ArrayList<String>();
		
        if(forKids){
        	
        	// The base query has no WHERE, so the first active filter opens it and each later one
        	// adds AND. Example: forKids false, idType 2 and idCity 7 give "WHERE
        	// cb_business_type.id_type_FK = ? AND cb_business.id_city_FK = ?" with ["2", "7"].
        	if(selectQuery.contains(" WHERE ")){
        		
				selectQuery += " AND ";
				
        	} else {
        		
        		selectQuery += " WHERE ";
        		
        	}
        	
        	// Filters are added in the order kids, type, city, category, and the parameters follow
        	// that same order.
        	selectQuery += TABLE_BUSINESS + "." + CB_BUSINESS_CHILDREN + " = ?";
        	
			parameters.add(getBooleanValue(forKids));	
        	
        }
		
        if(idType > 0){
        	
        	if(selectQuery.contains(" WHERE ")){
        		
				selectQuery += " AND ";
				
        	} else {
        		
        		selectQuery += " WHERE ";
        		
        	}
        	
        	selectQuery += TABLE_BUSINESS_TYPE + "." + CB_BUSINESS_TYPE_ID_TYPE_FK + " = ?";
			parameters.add(String.valueOf(idType));
        	
        }
        
        if(idCity > 0){
        	
        	if(selectQuery.contains(" WHERE ")){
        		
				selectQuery += " AND ";
				
        	} else {
        		
        		selectQuery += " WHERE ";
        		
        	}
			
        	selectQuery += TABLE_BUSINESS + "." + CB_BUSINESS_ID_CITY_FK + " = ?";
			parameters.add(String.valueOf(idCity));
        	
        }
        
        if(idCategory > 0){
        	
        	if(selectQuery.contains(" WHERE ")){
        		
				selectQuery += " AND ";
				
        	} else {
        		
        		selectQuery += " WHERE ";
        		
        	}
        	
        	selectQuery += TABLE_BUSINESS_TYPE + "." + CB_BUSINESS_TYPE_ID_CATEGORY_FK + " = ?";
			parameters.add(String.valueOf(idCategory));	
			
        }
		
        selectQuery += " ORDER BY " + 
        			   TABLE_BUSINESS + "." + MySQLiteHelper.CB_BUSINESS_NAME + " ASC";
        
        Log.e("PLACES", selectQuery); 

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery,  getStringArray(parameters));
        
        if (c.moveToFirst()) {
            do {
               
            	// The WHERE tests on the type and category language make these LEFT JOINs act as
            	// inner joins: a link whose type or category has no row in the language yields no
            	// row.
            	String newSelectQuery = "SELECT " + 
            					TABLE_BUSINESS_TYPE + "." + MySQLiteHelper.CB_BUSINESS_TYPE_ID_TYPE_FK + ", " +
            					TABLE_BUSINESS_TYPE + "." + MySQLiteHelper.CB_BUSINESS_TYPE_ID_CATEGORY_FK + ", " +
            					TABLE_TYPE + "." + MySQLiteHelper.CB_TYPE_NAME + " AS name_type, " +
                				TABLE_CATEGORY + "." + MySQLiteHelper.CB_CATEGORY_NAME + " AS name_category " +
                			" FROM " + TABLE_BUSINESS_TYPE +
                			" LEFT JOIN " + TABLE_TYPE + " ON " + TABLE_BUSINESS_TYPE + "." + CB_BUSINESS_TYPE_ID_TYPE_FK + " = " + TABLE_TYPE + "." + CB_TYPE_ID_TYPE + 
                			" LEFT JOIN " + TABLE_CATEGORY + " ON " + TABLE_BUSINESS_TYPE + "." + CB_BUSINESS_TYPE_ID_CATEGORY_FK + " = " + TABLE_CATEGORY + "." + CB_CATEGORY_ID_CATEGORY +
            			" WHERE " + TABLE_BUSINESS_TYPE + "." + MySQLiteHelper.CB_BUSINESS_TYPE_ID_BUSINESS_FK + "= ?";
            	 
            	ArrayList<String> newParameters = new ArrayList<String>();
            	
            	String idBusiness = String.valueOf(c.getInt(c.getColumnIndex(MySQLiteHelper.KEY_ID))); 
            	
            	newParameters.add(idBusiness);
            	
        		// Repeating the type and category filters makes the reported link one that matched
        		// the outer filter, not just any link of the business.
        		if(idType > 0){
					
        			newSelectQuery += " AND " + TABLE_BUSINESS_TYPE + "." + CB_BUSINESS_TYPE_ID_TYPE_FK + " = ?";
        			newParameters.add(String.valueOf(idType));
        			
        		}
        		
        		if(idCategory > 0){
					
        			newSelectQuery += " AND " + TABLE_BUSINESS_TYPE + "." + CB_BUSINESS_TYPE_ID_CATEGORY_FK + " = ?";
        			newParameters.add(String.valueOf(idCategory));	
        			
        		}
        		
            	newSelectQuery += " AND " + TABLE_TYPE + "." + CB_TYPE_LANGUAGE + " = ? AND " + 
            	TABLE_CATEGORY + "." + CB_CATEGORY_LANGUAGE + "= ?";   
            	
            	// Language is bound twice, first for the type condition and then for the category
            	// condition, after any type and category arguments, matching the placeholder
            	// order.
            	newParameters.add(language);
            	newParameters.add(language);
            	
            	// There is no ORDER BY, so when a business has several matching links, SQLite
            	// picks which one is returned.
            	newSelectQuery += " LIMIT 1";
            	
            	Cursor newCursor = db.rawQuery(newSelectQuery,  getStringArray(newParameters));	         
        		
            	// A business whose links all fail the language test produces no row here and is
            	// skipped, even though the outer query returned it.
            	if(newCursor.getCount() > 0 && newCursor.moveToFirst()){

    				CBPlace myPlace = new CBPlace();
					myPlace.setId(c.getInt((c.getColumnIndex(MySQLiteHelper.KEY_ID))));
					// The city name is aliased name_city, so the column called name in this result
					// is the business name.
					myPlace.setName(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_NAME)));
					myPlace.setAddress(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_ADDRESS)));
					// Coordinates are read in their stored text form here, while getPlace reads
					// them as doubles and formats them back.
					myPlace.setLatitude(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_LATITUDE)));
					myPlace.setLongitude(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_LONGITUDE)));
					myPlace.setCity(c.getString(c.getColumnIndex("name_city")));
					
					myPlace.setCategory(new CBCategory(newCursor.getInt(newCursor.getColumnIndex(MySQLiteHelper.CB_BUSINESS_TYPE_ID_CATEGORY_FK)),
							newCursor.getString(newCursor.getColumnIndex("name_category")), false));
					
					// The type is built from the link row's id and localized name; setData then
					// receives that same id together with the caller's context.
					CBType selectedType = new CBType(newCursor.getInt(newCursor.getColumnIndex(MySQLiteHelper.CB_BUSINESS_TYPE_ID_TYPE_FK)),
							newCursor.getString(newCursor.getColumnIndex("name_type")), -1, -1, -1);
					
					selectedType.setData(selectedType.getId(), context);
					
					myPlace.setType(selectedType);
            		
					listPlaces.add(myPlace);
					
            	}
            	newCursor.close();
            	
            } while (c.moveToNext());
        }
        
        c.close();

		return listPlaces;		
		
	}	
	
	/**
	 * Loads one place with its text in the given language. The WHERE tests
	 * cb_business_lang.language, so a place with no text row in that language yields no row, and
	 * the CBPlace created at the start is returned with no setter called. If several text rows
	 * match, each pass overwrites the fields and the last row wins.
	 */
	public CBPlace getPlace(int idPlace, String language, Context context) {
		
		CBPlace myPlace = new CBPlace();
		 
        String selectQuery = "SELECT " + TABLE_BUSINESS + ".*, " +
        					TABLE_BUSINESS_LANG + "." + MySQLiteHelper.CB_BUSINESS_LANG_DESCRIPTION + ", " +
        					TABLE_BUSINESS_LANG + "." + MySQLiteHelper.CB_BUSINESS_LANG_HIGHLIGHT + ", " +
        					TABLE_CITY + "." + MySQLiteHelper.CB_CITY_NAME + " AS name_city" + 
        					" FROM " + TABLE_BUSINESS +
        					" LEFT JOIN " + TABLE_BUSINESS_LANG +
        					" ON " + TABLE_BUSINESS + "." + KEY_ID + " = " +
        							TABLE_BUSINESS_LANG + "." + MySQLiteHelper.CB_BUSINESS_LANG_ID_BUSINESS_FK +
        					
        					" LEFT JOIN " + TABLE_CITY +
        					" ON " + TABLE_BUSINESS + "." + CB_BUSINESS_ID_CITY_FK + "=" +
        					TABLE_CITY + "." + KEY_ID +        					        							
        					
        					" WHERE " + TABLE_BUSINESS_LANG + "." + MySQLiteHelper.CB_BUSINESS_LANG_LANGUAGE + "= ?" 
        					+ " AND " + TABLE_BUSINESS + "." + KEY_ID + "= ?";

        ArrayList<String> parameters = new ArrayList<String>();
		
		parameters.add(language);
		parameters.add(String.valueOf(idPlace));
		
        Log.e("PLACE", selectQuery);
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c =  db.rawQuery(selectQuery, getStringArray(parameters));

        if (c.moveToFirst()) {
            do {
                // Get the cursor's data
            	
            	String newSelectQuery = "SELECT " + 
            			TABLE_BUSINESS_TYPE + "." + MySQLiteHelper.CB_BUSINESS_TYPE_ID_TYPE_FK + ", " +
            			TABLE_BUSINESS_TYPE + "." + MySQLiteHelper.CB_BUSINESS_TYPE_ID_CATEGORY_FK + ", " +
            			TABLE_TYPE + "." + MySQLiteHelper.CB_TYPE_NAME + " AS name_type, " +
        				TABLE_CATEGORY + "." + MySQLiteHelper.CB_CATEGORY_NAME + " AS name_category " +
        			" FROM " + TABLE_BUSINESS_TYPE + ", " + TABLE_TYPE + ", " + TABLE_CATEGORY +
        			" WHERE " + TABLE_BUSINESS_TYPE + "." + MySQLiteHelper.CB_BUSINESS_TYPE_ID_TYPE_FK + "=" + TABLE_TYPE + "." + MySQLiteHelper.CB_TYPE_ID_TYPE +
        			" AND " + TABLE_BUSINESS_TYPE + "." + MySQLiteHelper.CB_BUSINESS_TYPE_ID_CATEGORY_FK + "=" + TABLE_CATEGORY + "." + MySQLiteHelper.CB_CATEGORY_ID_CATEGORY +
        			" AND " + TABLE_BUSINESS_TYPE + "." + MySQLiteHelper.CB_BUSINESS_TYPE_ID_BUSINESS_FK + " = ?" + 
        			" AND " + TABLE_TYPE + "." + CB_TYPE_LANGUAGE + " = ? " +
        			" AND " + TABLE_CATEGORY + "." + CB_CATEGORY_LANGUAGE + "= ?" +
        			" ORDER BY " + TABLE_BUSINESS_TYPE + "." + KEY_ID +
        			" LIMIT 1";
            		 
            	// The query above picks, by lowest cb_business_type._id, a link whose type and
            	// category both have rows in the language. The comma joins make it an inner join.
            	ArrayList<String> newParameters = new ArrayList<String>();
            	
            	String idBusiness = String.valueOf(c.getInt(c.getColumnIndex(MySQLiteHelper.KEY_ID))); 
            	
            	newParameters.add(idBusiness);
            	newParameters.add(language);
            	newParameters.add(language);
            	
            	Cursor newCursor = db.rawQuery(newSelectQuery,  getStringArray(newParameters));	         
        		
        		myPlace.setId(c.getInt((c.getColumnIndex(MySQLiteHelper.KEY_ID))));
        		myPlace.setName(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_NAME)));
        		myPlace.setSchedule(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_SCHEDULE)));
        		myPlace.setClosedDays(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_HOLIDAY_DAYS)));
        		myPlace.setScheduleNote(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_SCHEDULE_NOTE)));
        		myPlace.setAddress(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_ADDRESS)));
        		myPlace.setPostalCode(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_POSTAL_CODE)));
        		myPlace.setCity(c.getString(c.getColumnIndex("name_city")));
        		// The gallery is not loaded from the database here; the field is set to null.
        		myPlace.setGallery(null);
        		myPlace.setPhone(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_TELEPHONE1)));
        		myPlace.setPhoneOptional(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_TELEPHONE2)));
        		myPlace.setEmail(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_EMAIL)));
        		myPlace.setSite(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_WEB)));
        		myPlace.setFacebook(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_FACEBOOK)));
        		myPlace.setTwitter(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_TWITTER)));
        		myPlace.setGooglePlus(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_GOOGLE_PLUS)));
        		// Coordinates pass through getDouble and String.valueOf, so a stored 2.25 comes
        		// back as "2.25" and a stored integer 3 as "3.0".
        		myPlace.setLatitude(String.valueOf(c.getDouble((c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_LATITUDE)))));
        		myPlace.setLongitude(String.valueOf(c.getDouble(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_LONGITUDE))));
        		
        		// Each flag becomes true only when the stored integer is exactly 1.
        		myPlace.setForKids(getBooleanValue(c.getInt(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_CHILDREN))));
        		myPlace.setVisa(getBooleanValue(c.getInt(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_VISA))));
        		myPlace.setAmerican(getBooleanValue(c.getInt(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_AMERICAN))));
        		myPlace.setMastercard(getBooleanValue(c.getInt(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_MASTERCARD))));
        		myPlace.setOtherPayment(getBooleanValue(c.getInt(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_OTHER_CARD))));
        		
        		// The regex matches the four stored characters backslash, r, backslash, n, and
        		// turns each occurrence into a real newline. So text stored as a, that sequence,
        		// and b becomes a and b on two lines.
        		myPlace.setDescription(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_LANG_DESCRIPTION)).replaceAll("\\\\r\\\\n", "\n"));	
    			myPlace.setPromoted(c.getString(c.getColumnIndex(MySQLiteHelper.CB_BUSINESS_LANG_HIGHLIGHT)).replaceAll("\\\\r\\\\n", "\n"));
				
				// When there is no link in the language, category and type stay unset on the
				// returned place.
				if(newCursor.getCount() > 0 && newCursor.moveToFirst()){
					
            		myPlace.setCategory(new CBCategory(newCursor.getInt(newCursor.getColumnIndex(CB_BUSINESS_TYPE_ID_CATEGORY_FK)),
							newCursor.getString(newCursor.getColumnIndex("name_category")), false));
            		
            		CBType selectedType = new CBType(newCursor.getInt(newCursor.getColumnIndex(CB_BUSINESS_TYPE_ID_TYPE_FK)),
							newCursor.getString(newCursor.getColumnIndex("name_type")), -1, -1, -1);
            		
					selectedType.setData(selectedType.getId(), context);
					
					myPlace.setType(selectedType);

            	}
            	newCursor.close();
            	
				
            } while (c.moveToNext());
        }    
        
        c.close();

		return myPlace;		
		
	}
	
	/**
	 * Routes a JSON array to the writer for the named table. It returns -1 when data is null or
	 * when no branch writes the table, which covers the three calendar tables and any other name.
	 * Otherwise it returns the writer's result.
	 */
	public static int updateTable(String table, JSONArray data, MySQLiteHelper myDbHelper) throws JSONException {
		
		int result = -1;

		if ((data != null)) {
			
			if (table.equals(TABLE_BUSINESS)) {  
				
				result = updatePlaces(data, myDbHelper);
				
			} else if (table.equals(TABLE_BUSINESS_LANG)) {
				
				result = updatePlacesLang(data, myDbHelper);
				
			} else if (table.equals(TABLE_BUSINESS_TYPE)) {
				
				result = updatePlacesType(data, myDbHelper);
				
			} else if (table.equals(TABLE_CALENDAR)) {
				
				// calendar tables are not synchronised
				
			} else if (table.equals(TABLE_CALENDAR_LANG)) {
				
				// calendar tables are not synchronised
				
			} else if (table.equals(TABLE_CALENDAR_TYPE)) {
				
				// calendar tables are not synchronised
				
			} else if (table.equals(TABLE_CATEGORY)) {
				
				result = updateCategory(data, myDbHelper);
				
			} else if (table.equals(TABLE_CITY)) {
				
				result = updateCity(data, myDbHelper);
				
			} else if (table.equals(TABLE_TYPE)) {

				result = updateType(data, myDbHelper);
			}
		}
		
		return result;
		
	}
	/**
	 * Applies each JSON object to cb_business. Status 3 deletes the row whose _id equals the
	 * object's id. Any other status writes the fields, updating when that _id exists and inserting
	 * with it otherwise. There is no transaction, so a JSONException from a missing key stops the
	 * loop with the earlier rows already applied.
	 */
	private static int updatePlaces(JSONArray data, MySQLiteHelper myDbHelper) throws JSONException{
				
    	int result = 0;
    	
    	ArrayList<int[]> resultUpdateArray = new ArrayList<int[]>();
    	
    	SQLiteDatabase db = myDbHelper.getWritableDatabase();
    	
    	for(int i = 0; i < data.length(); i++){

			int deleteItem = -1, updateItem = -1;
			
			long insertItem = -1;

			// status 3 marks a deleted record
			if(data.getJSONObject(i).getInt("status") == 3){
				
		    	String key_id = String.valueOf(data.getJSONObject(i).getInt("id"));
		    	
		    	deleteItem = db.delete(TABLE_BUSINESS, MySQLiteHelper.KEY_ID + " = ?", new String[]{key_id});
		    	
			} else {
								
				ContentValues values = new ContentValues();
				
				// The JSON keys are the column names themselves, so renaming a column constant
				// also changes the key looked up in the incoming data.
				values.put(MySQLiteHelper.CB_BUSINESS_NAME, data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_NAME));
		        values.put(MySQLiteHelper.CB_BUSINESS_SCHEDULE, data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_SCHEDULE));
		        values.put(MySQLiteHelper.CB_BUSINESS_HOLIDAY_DAYS, data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_HOLIDAY_DAYS));
		        values.put(MySQLiteHelper.CB_BUSINESS_HOLIDAY_MONTHS, data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_HOLIDAY_MONTHS));	        
		        values.put(MySQLiteHelper.CB_BUSINESS_SCHEDULE_NOTE, data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_SCHEDULE_NOTE));	        
		        values.put(MySQLiteHelper.CB_BUSINESS_ADDRESS, data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_ADDRESS));
		        values.put(MySQLiteHelper.CB_BUSINESS_POSTAL_CODE, data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_POSTAL_CODE));	        
		        values.put(MySQLiteHelper.CB_BUSINESS_ID_CITY_FK, data.getJSONObject(i).getInt(MySQLiteHelper.CB_BUSINESS_ID_CITY_FK));
				values.put(MySQLiteHelper.CB_BUSINESS_TELEPHONE1, data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_TELEPHONE1));
				values.put(MySQLiteHelper.CB_BUSINESS_TELEPHONE2, data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_TELEPHONE2));
		        values.put(MySQLiteHelper.CB_BUSINESS_EMAIL, data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_EMAIL));
		        values.put(MySQLiteHelper.CB_BUSINESS_WEB, data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_WEB));
		        values.put(MySQLiteHelper.CB_BUSINESS_FACEBOOK, data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_FACEBOOK));
				values.put(MySQLiteHelper.CB_BUSINESS_TWITTER, data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_TWITTER));	        
				values.put(MySQLiteHelper.CB_BUSINESS_GOOGLE_PLUS, data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_GOOGLE_PLUS));	
		        // Latitude and longitude arrive as strings and are parsed with Double.parseDouble,
		        // which throws NumberFormatException, not JSONException, for text that is not a
		        // number.
		        values.put(MySQLiteHelper.CB_BUSINESS_LATITUDE, Double.parseDouble(data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_LATITUDE)));
				values.put(MySQLiteHelper.CB_BUSINESS_LONGITUDE, Double.parseDouble(data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_LONGITUDE)));
				values.put(MySQLiteHelper.CB_BUSINESS_ORDRE, data.getJSONObject(i).getInt(MySQLiteHelper.CB_BUSINESS_ORDRE));
		        values.put(MySQLiteHelper.CB_BUSINESS_CHILDREN, data.getJSONObject(i).getInt(MySQLiteHelper.CB_BUSINESS_CHILDREN));
		        values.put(MySQLiteHelper.CB_BUSINESS_VISA, data.getJSONObject(i).getInt(MySQLiteHelper.CB_BUSINESS_VISA));
		        values.put(MySQLiteHelper.CB_BUSINESS_AMERICAN, data.getJSONObject(i).getInt(MySQLiteHelper.CB_BUSINESS_AMERICAN));
		        values.put(MySQLiteHelper.CB_BUSINESS_MASTERCARD, data.getJSONObject(i).getInt(MySQLiteHelper.CB_BUSINESS_MASTERCARD));
		        values.put(MySQLiteHelper.CB_BUSINESS_OTHER_CARD, data.getJSONObject(i).getInt(MySQLiteHelper.CB_BUSINESS_OTHER_CARD));

		        // Every written row gets -1 in the five gallery columns, replacing whatever an
		        // update finds there.
		        values.put(MySQLiteHelper.CB_BUSINESS_IMAGE_GALLERY_1, -1);
		        values.put(MySQLiteHelper.CB_BUSINESS_IMAGE_GALLERY_2, -1);
		        values.put(MySQLiteHelper.CB_BUSINESS_IMAGE_GALLERY_3, -1);
		        values.put(MySQLiteHelper.CB_BUSINESS_IMAGE_GALLERY_4, -1);
		        values.put(MySQLiteHelper.CB_BUSINESS_IMAGE_GALLERY_5, -1);
		        		        		        
		        // exsist looks the id up by _id, so the incoming id doubles as the local primary
		        // key.
		        if(exsist(MySQLiteHelper.TABLE_BUSINESS, data.getJSONObject(i).getInt("id"), myDbHelper)){
					
		            
					updateItem = db.update(TABLE_BUSINESS, values, MySQLiteHelper.KEY_ID + " = ?", new String[]{String.valueOf(data.getJSONObject(i).getInt("id"))});					
            	
				} else {

					// On insert, the incoming id becomes _id, so the next sync with the same id
					// takes the update branch.
					values.put(MySQLiteHelper.KEY_ID, data.getJSONObject(i).getString("id"));
					insertItem = db.insert(TABLE_BUSINESS, null, values);
		            
				}
		        
			} 

			// Records the row's outcome as delete count, update count and inserted row id, with -1
			// for branches not taken. For example, an update that changes one row gives [-1, 1,
			// -1].
			int[] resultUpdate = new int[]{deleteItem, updateItem, (int) insertItem};
			
			resultUpdateArray.add(resultUpdate);

        } 

    	return result;

	}
	/**
	 * Applies the same delete, update or insert pattern as updatePlaces to cb_business_lang,
	 * writing the business link, language, description and highlight.
	 */
	private static int updatePlacesLang(JSONArray data, MySQLiteHelper myDbHelper) throws JSONException{
		
    	int result = 0;
    	
    	ArrayList<int[]> resultUpdateArray = new ArrayList<int[]>();
    	
    	SQLiteDatabase db = myDbHelper.getWritableDatabase();
    	
    	for(int i = 0; i < data.length(); i++){

			int deleteItem = -1, updateItem = -1;
			
			long insertItem = -1;
			
			// Status 3 removes the row by _id, which holds the id given at insert.
			if(data.getJSONObject(i).getInt("status") == 3){
				
		    	String key_id = String.valueOf(data.getJSONObject(i).getInt("id"));	    	
		    	// Deleting tuple
		    	deleteItem = db.delete(TABLE_BUSINESS_LANG, MySQLiteHelper.KEY_ID + " = ?", new String[]{key_id});
		    	
			} else  {
		    	
				ContentValues values = new ContentValues();
		        
				values.put(MySQLiteHelper.CB_BUSINESS_LANG_ID_BUSINESS_FK, data.getJSONObject(i).getInt(MySQLiteHelper.CB_BUSINESS_LANG_ID_BUSINESS_FK));
		        values.put(MySQLiteHelper.CB_BUSINESS_LANG_LANGUAGE, data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_LANG_LANGUAGE));
		        values.put(MySQLiteHelper.CB_BUSINESS_LANG_DESCRIPTION, data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_LANG_DESCRIPTION));
		        values.put(MySQLiteHelper.CB_BUSINESS_LANG_HIGHLIGHT, data.getJSONObject(i).getString(MySQLiteHelper.CB_BUSINESS_LANG_HIGHLIGHT));
		        		        		        
		        if(exsist(MySQLiteHelper.TABLE_BUSINESS_LANG, data.getJSONObject(i).getInt("id"), myDbHelper)){
		        	
					db.update(TABLE_BUSINESS_LANG, values, MySQLiteHelper.KEY_ID + " = ?", new String[]{String.valueOf(data.getJSONObject(i).getInt("id"))});
					
				} else {

					// The server id becomes the local _id, so later syncs find the row by it.
					values.put(MySQLiteHelper.KEY_ID, data.getJSONObject(i).getString("id"));
					db.insert(TABLE_BUSINESS_LANG, null, values);
				}
		        
			} 

			int[] resultUpdate = new int[]{deleteItem, updateItem, (int) insertItem};
			
			resultUpdateArray.add(resultUpdate);
        }

    	return result;
		
	}
	/**
	 * Applies the same pattern to cb_business_type, writing each row's business, type and category
	 * links.
	 */
	private static int updatePlacesType(JSONArray data, MySQLiteHelper myDbHelper) throws JSONException{
		
    	int result = 0;
    	
    	ArrayList<int[]> resultUpdateArray = new ArrayList<int[]>();
    	
    	SQLiteDatabase db = myDbHelper.getWritableDatabase();
    	
    	for(int i = 0; i < data.length(); i++){

			int deleteItem = -1, updateItem = -1;
			
			long insertItem = -1;
			
			if(data.getJSONObject(i).getInt("status") == 3){
				
		    	String key_id = String.valueOf(data.getJSONObject(i).getInt("id"));	    	
		    	// Deleting tuple
		    	deleteItem = db.delete(TABLE_BUSINESS_TYPE, MySQLiteHelper.KEY_ID + " = ?", new String[]{key_id});
		    	
			} else  {
		    	
				ContentValues values = new ContentValues();
		        
				values.put(MySQLiteHelper.CB_BUSINESS_TYPE_ID_BUSINESS_FK, data.getJSONObject(i).getInt(MySQLiteHelper.CB_BUSINESS_TYPE_ID_BUSINESS_FK));
		        values.put(MySQLiteHelper.CB_BUSINESS_TYPE_ID_TYPE_FK, data.getJSONObject(i).getInt(MySQLiteHelper.CB_BUSINESS_TYPE_ID_TYPE_FK));
		        values.put(MySQLiteHelper.CB_BUSINESS_TYPE_ID_CATEGORY_FK, data.getJSONObject(i).getInt(MySQLiteHelper.CB_BUSINESS_TYPE_ID_CATEGORY_FK));
		        		        		        
		        if(exsist(MySQLiteHelper.TABLE_BUSINESS_TYPE, data.getJSONObject(i).getInt("id"), myDbHelper)){
		        	
					db.update(TABLE_BUSINESS_TYPE, values, MySQLiteHelper.KEY_ID + " = ?", new String[]{String.valueOf(data.getJSONObject(i).getInt("id"))});
					
				} else {

					// As with the lang table, the server id becomes the local _id.
					values.put(MySQLiteHelper.KEY_ID, data.getJSONObject(i).getString("id"));
					db.insert(TABLE_BUSINESS_TYPE, null, values);
				}
		        
			} 

			int[] resultUpdate = new int[]{deleteItem, updateItem, (int) insertItem};
			
			resultUpdateArray.add(resultUpdate);
        }

    	return result;
		
	}
	/**
	 * Returns true when TABLE has at least one row whose _id equals id_key. TABLE is concatenated
	 * into the SQL while id_key is bound, so callers pass the class's table constants.
	 */
	private static boolean exsist(String TABLE, int id_key, MySQLiteHelper myDbHelper){
        
		boolean result = false;
		
		SQLiteDatabase db = myDbHelper.getReadableDatabase();

		String Query = "SELECT * FROM " + TABLE + " where " + MySQLiteHelper.KEY_ID + "= ?";
		
		Cursor c = db.rawQuery(Query, new String[]{String.valueOf(id_key)});
        
		if (c.getCount() <= 0){
            c.close();
            result = false;
		} else {
		    c.close();
			result = true;
		}
	
		c.close();
		
    	return result;
	    
	}	
	/**
	 * Applies the same pattern to cb_category. id_category is written from the JSON separately
	 * from _id: _id identifies the row, and id_category is the key that
	 * cb_business_type.id_category_FK refers to.
	 */
	private static int updateCategory(JSONArray data, MySQLiteHelper myDbHelper) throws JSONException {

    	int result = 0;
    	
    	ArrayList<int[]> resultUpdateArray = new ArrayList<int[]>();
    	
    	SQLiteDatabase db = myDbHelper.getWritableDatabase();
    	
    	for(int i = 0; i < data.length(); i++){

			int deleteItem = -1, updateItem = -1;
			
			long insertItem = -1;

			if(data.getJSONObject(i).getInt("status") == 3){
				
		    	String key_id = String.valueOf(data.getJSONObject(i).getInt("id"));	    	
		    	// Deleting tuple
		    	deleteItem = db.delete(TABLE_CATEGORY, MySQLiteHelper.KEY_ID + " = ?", new String[]{key_id});
		    	
			} else  {
		    	
				ContentValues values = new ContentValues();
		        
				values.put(MySQLiteHelper.CB_CATEGORY_ID_CATEGORY, data.getJSONObject(i).getInt(MySQLiteHelper.CB_CATEGORY_ID_CATEGORY));		        
				values.put(MySQLiteHelper.CB_CATEGORY_ID_TYPE_FK, data.getJSONObject(i).getInt(MySQLiteHelper.CB_CATEGORY_ID_TYPE_FK));
				values.put(MySQLiteHelper.CB_CATEGORY_NAME, data.getJSONObject(i).getString(MySQLiteHelper.CB_CATEGORY_NAME));
				values.put(MySQLiteHelper.CB_CATEGORY_LANGUAGE, data.getJSONObject(i).getString(MySQLiteHelper.CB_CATEGORY_LANGUAGE));
				values.put(MySQLiteHelper.CB_CATEGORY_ORDRE, data.getJSONObject(i).getInt(MySQLiteHelper.CB_CATEGORY_ORDRE));
		        
		        
		        if(exsist(MySQLiteHelper.TABLE_CATEGORY, data.getJSONObject(i).getInt("id"), myDbHelper)){

		            
					updateItem = db.update(TABLE_CATEGORY, values, MySQLiteHelper.KEY_ID + " = ?", new String[]{String.valueOf(data.getJSONObject(i).getInt("id"))});					
            	
				} else {

					values.put(MySQLiteHelper.KEY_ID, data.getJSONObject(i).getString("id"));
					insertItem = db.insert(TABLE_CATEGORY, null, values);
		            
				}
			} 

			int[] resultUpdate = new int[]{deleteItem, updateItem, (int) insertItem};
			
			resultUpdateArray.add(resultUpdate);
        
		}

    	return result;
	}
	/**
	 * Applies the same pattern to cb_city. The object's status decides deletion when it is 3, and
	 * is otherwise stored in the city's status column, so a kept city holds the status value it
	 * arrived with.
	 */
	private static int updateCity(JSONArray data, MySQLiteHelper myDbHelper) throws JSONException{

    	int result = 0;
    	
    	ArrayList<int[]> resultUpdateArray = new ArrayList<int[]>();
    	
    	SQLiteDatabase db = myDbHelper.getWritableDatabase();
    	
    	for(int i = 0; i < data.length(); i++){

			int deleteItem = -1, updateItem = -1;
			
			long insertItem = -1;

			if(data.getJSONObject(i).getInt("status") == 3){
				
		    	String key_id = String.valueOf(data.getJSONObject(i).getInt("id"));
		    	
		    	deleteItem = db.delete(TABLE_CITY, MySQLiteHelper.KEY_ID + " = ?", new String[]{key_id});
		    	
			} else {
		    	
				ContentValues values = new ContentValues();
		        
				values.put(MySQLiteHelper.CB_CITY_NAME, data.getJSONObject(i).getString(MySQLiteHelper.CB_CITY_NAME));
		        values.put(MySQLiteHelper.CB_CITY_STATUS, data.getJSONObject(i).getInt(MySQLiteHelper.CB_CITY_STATUS));
		        		        		        
		        if(exsist(MySQLiteHelper.TABLE_CITY, data.getJSONObject(i).getInt("id"), myDbHelper)){
		            
					updateItem = db.update(TABLE_CITY, values, MySQLiteHelper.KEY_ID + " = ?", new String[]{String.valueOf(data.getJSONObject(i).getInt("id"))});					
            	
				} else {

					values.put(MySQLiteHelper.KEY_ID, data.getJSONObject(i).getString("id"));
					insertItem = db.insert(TABLE_CITY, null, values);
		            
				}
			} 

			int[] resultUpdate = new int[]{deleteItem, updateItem, (int) insertItem};
			
			resultUpdateArray.add(resultUpdate);

		}

    	return result;
    	
	}
	/**
	 * Applies the same pattern to cb_type, writing id_type, name, language and ordre; id_type is
	 * the key that getAllType returns as the type id.
	 */
	private static int updateType(JSONArray data, MySQLiteHelper myDbHelper) throws JSONException{

    	int result = 0;
    	
    	ArrayList<int[]> resultUpdateArray = new ArrayList<int[]>();
    	
    	SQLiteDatabase db = myDbHelper.getWritableDatabase();
    	
    	for(int i = 0; i < data.length(); i++){

			int deleteItem = -1, updateItem = -1;
			
			long insertItem = -1;

			if(data.getJSONObject(i).getInt("status") == 3){
				
		    	String key_id = String.valueOf(data.getJSONObject(i).getInt("id"));
		    	
		    	deleteItem = db.delete(TABLE_TYPE, MySQLiteHelper.KEY_ID + " = ?", new String[]{key_id});
		    	
			} else {
		    	
				ContentValues values = new ContentValues();
		        
				values.put(MySQLiteHelper.CB_TYPE_ID_TYPE, data.getJSONObject(i).getInt(MySQLiteHelper.CB_TYPE_ID_TYPE));
				values.put(MySQLiteHelper.CB_TYPE_NAME, data.getJSONObject(i).getString(MySQLiteHelper.CB_TYPE_NAME));
		        values.put(MySQLiteHelper.CB_TYPE_LANGUAGE, data.getJSONObject(i).getString(MySQLiteHelper.CB_TYPE_LANGUAGE));
		        values.put(MySQLiteHelper.CB_TYPE_ORDRE, data.getJSONObject(i).getInt(MySQLiteHelper.CB_TYPE_ORDRE));
		        		        		        
		        if(exsist(MySQLiteHelper.TABLE_TYPE, data.getJSONObject(i).getInt("id"), myDbHelper)){
		            
					updateItem = db.update(TABLE_TYPE, values, MySQLiteHelper.KEY_ID + " = ?", new String[]{String.valueOf(data.getJSONObject(i).getInt("id"))});					
            	
				} else {

					values.put(MySQLiteHelper.KEY_ID, data.getJSONObject(i).getString("id"));
					insertItem = db.insert(TABLE_TYPE, null, values);
		            
				}
			} 

			int[] resultUpdate = new int[]{deleteItem, updateItem, (int) insertItem};
			
			resultUpdateArray.add(resultUpdate);

		}

    	return result;
    	
	}
	
	/**
	 * Lists events whose type and text both have rows in the given language, optionally in one
	 * city, sorted by the raw start value. When date_start equals date_end, the call asks for a
	 * single day; otherwise it asks for events starting after date_start.
	 */
	public List<CBEvent> getAllEvent(int idCity, String date_start, String date_end, String language, Context context) {
		
		List<CBEvent> listEvents = new ArrayList<CBEvent>();
		
        // DISTINCT covers every selected column, including the formatted start day aliased tall
        // and the description, so only rows equal in all of them collapse.
        String selectQuery = "SELECT DISTINCT STRFTIME('%Y-%m-%d', " + TABLE_CALENDAR + "." + CB_CALENDAR_DATE_START + ") AS tall, " +
		TABLE_CALENDAR + "." + KEY_ID + ", " +
		TABLE_CALENDAR + "." + CB_CALENDAR_DATE_START + ", " +
		TABLE_CALENDAR + "." + CB_CALENDAR_DATE_END + ", " +
		TABLE_CALENDAR_TYPE + "." + CB_CALENDAR_TYPE_NAME + ", " +
		TABLE_CALENDAR_LANG + "." + MySQLiteHelper.CB_CALENDAR_LANG_NAME + " AS name_event, " +
		TABLE_CALENDAR_LANG + "." + MySQLiteHelper.CB_CALENDAR_LANG_DESCRIPTION + ", " +        					 
		TABLE_CALENDAR_TYPE + "." + MySQLiteHelper.CB_CALENDAR_TYPE_NAME + " AS type_name" +        					
		" FROM " + TABLE_CALENDAR +
		" LEFT JOIN " + TABLE_CALENDAR_TYPE +
		" ON " + TABLE_CALENDAR + "." + CB_CALENDAR_ID_TYPE_FK + " = " +
		TABLE_CALENDAR_TYPE + "." + MySQLiteHelper.CB_CALENDAR_TYPE_ID_TYPE_FK +        							
		" LEFT JOIN " + TABLE_CALENDAR_LANG +
		" ON " + TABLE_CALENDAR + "." + KEY_ID + " = " +
		TABLE_CALENDAR_LANG + "." + MySQLiteHelper.CB_CALENDAR_LANG_ID_CALENDAR_FK +        					
		" WHERE " + TABLE_CALENDAR_TYPE + "." + MySQLiteHelper.CB_CALENDAR_TYPE_LANGUAGE + " = ? AND " +
		TABLE_CALENDAR_LANG + "." + MySQLiteHelper.CB_CALENDAR_LANG_LANGUAGE + " = ?";

        
		ArrayList<String> parameters = new ArrayList<String>();
		
		parameters.add(language);
		parameters.add(language);

        // An idCity of 0 or less keeps events from every city.
        if(idCity > 0){
        	
        	selectQuery += " AND " + TABLE_CALENDAR + "." + CB_CALENDAR_ID_CITY_FK + " = ?";
			parameters.add(String.valueOf(idCity));	
			
        }
		// Single-day case: an event qualifies when its start day is on or before the day and its
		// end day is on or after it, so an event running from the day before to the day after is
		// included. STRFTIME yields YYYY-MM-DD text, so the arguments must be in that form for the
		// text comparison to order correctly.
		if(date_start.equals(date_end)){

			selectQuery += " AND (STRFTIME('%Y-%m-%d', " + MySQLiteHelper.TABLE_CALENDAR + "." + CB_CALENDAR_DATE_START + ")" +
							" <= " + "?" +
							" AND " +
							" STRFTIME('%Y-%m-%d', " + MySQLiteHelper.TABLE_CALENDAR + "." + CB_CALENDAR_DATE_END + ")" +
							" >= " + "?)";	
			
			parameters.add(date_start);
			parameters.add(date_end);
			
		} else {

			// Here the raw stored date_start is compared as text with the argument, without
			// STRFTIME, so the argument must follow the stored layout; only date_start is bound in
			// this branch.
			selectQuery += " AND " + TABLE_CALENDAR + "." + CB_CALENDAR_DATE_START + "> ?";
			parameters.add(date_start);
			
		}
		
        // The sort uses the raw stored date_start, so its text format decides the order; a leading
        // YYYY-MM-DD sorts by date.
        selectQuery += " ORDER BY " + TABLE_CALENDAR + "." + CB_CALENDAR_DATE_START + " ASC";

        Log.e("EVENTS", selectQuery); 

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, getStringArray(parameters));
        
        if (c.moveToFirst()) {
            do {
                // Get the cursor's data
            	CBEvent myEvent = new CBEvent();
            	
            	myEvent.setId(c.getInt((c.getColumnIndex(MySQLiteHelper.KEY_ID))));       	
            	// name_event and type_name are aliases, needed because the calendar lang and
            	// calendar type tables both have a column called name.
            	myEvent.setName(c.getString(c.getColumnIndex("name_event")));
            	myEvent.setDescription(c.getString(c.getColumnIndex(MySQLiteHelper.CB_CALENDAR_LANG_DESCRIPTION)));
            	
            	String stringDateStart = c.getString(c.getColumnIndex(MySQLiteHelper.CB_CALENDAR_DATE_START));
            	String stringDateEnd = c.getString(c.getColumnIndex(MySQLiteHelper.CB_CALENDAR_DATE_END));
            	
            	// Both dates go through Common.getCalendar with the same format constant.
            	myEvent.setDateStart(Common.getCalendar(stringDateStart, Common.dateFormatComplet));
            	myEvent.setDateEnd(Common.getCalendar(stringDateEnd, Common.dateFormatComplet));
            	myEvent.setCategory(c.getString(c.getColumnIndex("type_name")));
            	
            	listEvents.add(myEvent);
            	
            } while (c.moveToNext());
        }
        
        c.close();

		return listEvents;		
		
	}
	
	/**
	 * Loads one event with its type name, its text in the given language and its city name. As in
	 * getPlace, a missing type or text row in the language leaves the CBEvent created at the start
	 * unfilled. If several rows match, the last one wins.
	 */
	public CBEvent getEvent(int idEvent, String language, Context context) {
		
		CBEvent myEvent = new CBEvent();

        String selectQuery =   "SELECT " + TABLE_CALENDAR + ".*, " +
        					   TABLE_CALENDAR_TYPE + "." + MySQLiteHelper.CB_CALENDAR_TYPE_NAME + ", " +        					 
        					   TABLE_CALENDAR_LANG + "." + MySQLiteHelper.CB_CALENDAR_LANG_NAME + " AS name_event, " +
        					   TABLE_CALENDAR_LANG + "." + MySQLiteHelper.CB_CALENDAR_LANG_DESCRIPTION + ", " +        					 
        					   TABLE_CALENDAR_TYPE + "." + MySQLiteHelper.CB_CALENDAR_TYPE_NAME + " AS type_name, " +
        					   TABLE_CITY + "." + MySQLiteHelper.CB_CITY_NAME + " AS city_name" +        					
        					" FROM " + TABLE_CALENDAR + 
							" LEFT JOIN " + TABLE_CALENDAR_TYPE + 
							" ON " + TABLE_CALENDAR + "." + CB_CALENDAR_ID_TYPE_FK + " = " + 
							TABLE_CALENDAR_TYPE + "." + CB_CALENDAR_TYPE_ID_TYPE_FK + 
							
							" LEFT JOIN " + TABLE_CALENDAR_LANG + 
							" ON " + TABLE_CALENDAR + "." + KEY_ID + " = " + 
							TABLE_CALENDAR_LANG + "." + CB_CALENDAR_LANG_ID_CALENDAR_FK +  

							" LEFT JOIN " + TABLE_CITY + 
							" ON " + TABLE_CALENDAR + "." + CB_CALENDAR_ID_CITY_FK + " = " + 
							TABLE_CITY + "." + KEY_ID +       							
							" WHERE " + 
							TABLE_CALENDAR_TYPE + "." + MySQLiteHelper.CB_CALENDAR_TYPE_LANGUAGE + " = ? AND " +
							TABLE_CALENDAR_LANG + "." + MySQLiteHelper.CB_CALENDAR_LANG_LANGUAGE + " = ? AND " + 
							TABLE_CALENDAR + "." + KEY_ID + " = ?";
        
		ArrayList<String> parameters = new ArrayList<String>();
		
		// Language is bound twice, once for the type table and once for the text table, followed
		// by the event id.
		parameters.add(language);
		parameters.add(language);
		parameters.add(String.valueOf(idEvent));

        
        Log.e("EVENT", selectQuery);
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, getStringArray(parameters));

        if (c.moveToFirst()) {
            do {
                // Get the cursor's data
            	
        		myEvent.setId(c.getInt((c.getColumnIndex(MySQLiteHelper.KEY_ID))));
        		myEvent.setAddress(c.getString(c.getColumnIndex(MySQLiteHelper.CB_CALENDAR_ADDRESS)));
        		myEvent.setPostalCode(c.getString(c.getColumnIndex(MySQLiteHelper.CB_CALENDAR_POSTAL_CODE)));
        		// city_name comes from a LEFT JOIN with no WHERE test on cb_city, so an event
        		// whose city id has no city row still loads, with a null city name.
        		myEvent.setCity(c.getString(c.getColumnIndex("city_name")));
        		myEvent.setName(c.getString(c.getColumnIndex("name_event")));
        		// Unlike getPlace, this method reads coordinates with getString, as stored.
        		myEvent.setLatitude(c.getString(c.getColumnIndex(MySQLiteHelper.CB_CALENDAR_LATITUDE)));
        		myEvent.setLongitude(c.getString(c.getColumnIndex(MySQLiteHelper.CB_CALENDAR_LONGITUDE)));
        		// The cover image is not read from the database; it is set to null.
        		myEvent.setCoverImage(null);
        		myEvent.setPhone(c.getString(c.getColumnIndex(MySQLiteHelper.CB_CALENDAR_TELEPHONE1)));
        		myEvent.setPhoneOptional(c.getString(c.getColumnIndex(MySQLiteHelper.CB_CALENDAR_TELEPHONE2)));
        		myEvent.setEmail(c.getString(c.getColumnIndex(MySQLiteHelper.CB_CALENDAR_EMAIL)));
        		myEvent.setSite(c.getString(c.getColumnIndex(MySQLiteHelper.CB_CALENDAR_WEB)));
				myEvent.setFacebook(c.getString(c.getColumnIndex(MySQLiteHelper.CB_CALENDAR_FACEBOOK)));
				myEvent.setTwitter(c.getString(c.getColumnIndex(MySQLiteHelper.CB_CALENDAR_TWITTER)));
				myEvent.setGooglePlus(c.getString(c.getColumnIndex(MySQLiteHelper.CB_CALENDAR_GOOGLE_PLUS)));     

				myEvent.setDescription(c.getString(c.getColumnIndex(MySQLiteHelper.CB_CALENDAR_LANG_DESCRIPTION)));	
				
            	String stringDateStart = c.getString(c.getColumnIndex(MySQLiteHelper.CB_CALENDAR_DATE_START));
            	String stringDateEnd = c.getString(c.getColumnIndex(MySQLiteHelper.CB_CALENDAR_DATE_END));
            	
        		myEvent.setDateStart(Common.getCalendar(stringDateStart, Common.dateFormatComplet));
        		myEvent.setDateEnd(Common.getCalendar(stringDateEnd, Common.dateFormatComplet));
        		
        		myEvent.setCategory(c.getString(c.getColumnIndex("type_name")));
 
				 
            } while (c.moveToNext());
        }    
        
        c.close();

		return myEvent;		
		
	}
}
