/*
 * Stores the app's contacts and call log in a local SQLite database and answers lookups against
 * it. SQLiteOpenHelper creates four tables on the first open: contacts, callhistory, allcontacts
 * (one row per contact with its joy/favourite flags and photo URL) and subcontacts (one row per
 * phone number, linked back by contact_id). Each public method opens the writable database, runs
 * one insert, update, delete or query, and closes it again. Readers take columns by position, so
 * they depend on the column order set in onCreate. Most methods catch exceptions, print them, and
 * return a fallback value.
 */
package com.lanvazo.aviv.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanvazo.aviv.dto.AllContacts;
import com.lanvazo.aviv.dto.Callhistory;
import com.lanvazo.aviv.dto.SubContact;
import com.lanvazo.aviv.utils.GlobalVariable;

import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper {
	
	/**
	 * Log tag for the diagnostic messages written when a query finds no rows or returns a row
	 * count.
	 */
	private static final String TAG = DatabaseHandler.class.getCanonicalName();

	 // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 2;
 
    // Database Name
    private static final String DATABASE_NAME = "contactsManager";
 
    // All Table name
    private static final String TABLE_CONTACTS = "contacts";
    
    // Call History Table Name
    private static final String TABLE_HISTORY ="callhistory";
    
    // for Displaying all contacts
    private static final String TABLE_ALL_CONTACTS = "allcontacts";
    
    //for Storing JOY contacts all Details
    private static final String TABLE_SUB_CONTACTS = "subcontacts";
    
    // Contacts Table Columns names
    private static final String KEY_ID = "id";
    /**
     * Names of the contacts table's columns. KEY_ID shares the string "id" with PRIM_CONTACT_ID,
     * HIS_ID and PRIM_SUB_CONTACT_ID, because each table has its own primary key column called id.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_PH_NO = "phone_number";
    private static final String KEY_FLAG="flag";
    private static final String KEY_FAVORITE="is_favorite";
    private static final String KEY_TYPE="number_type";
    private static final String KEY_IS_VALID="is_valid";
    
    //call_History columns
    private static final String HIS_NAME="name";
    /**
     * Names of the callhistory table's columns. Duration and both times are declared TEXT, so they
     * are stored and returned as whatever strings the Callhistory object holds.
     */
    private static final String HIS_DURATION="duration";
    private static final String HIS_START_TIME="start_time";
    private static final String HIS_END_TIME="end_time";
    private static final String HIS_PH_NO="phone_number";
    private static final String HIS_ID="id";
    private static final String HIS_CALLTYPE="calltype";
    
    //Allcontacts table columns
    private static final String CONTACT_ID="contact_id";
   /**
    * Names of the allcontacts table's columns. contact_id links a row to its subcontacts rows, and
    * primary_number is the key that storePhotoURL and getStoredPhotoURL use.
    */
   private static final String CONTACT_NAME="contact_name";
   private static final String PRIMARY_NUMBER="primary_number";
   private static final String HAVE_JOY="have_joy";
    private static final String IS_FAV="is_fav";
    private static final String PRIM_CONTACT_ID="id";
    private static final String CONTACT_PICTURE = "display_pic";
    
    
    
  //subcontacts table columns
    private static final String SUB_CON_IS_JOY="is_joy";
    private static final String PRIM_SUB_CONTACT_ID = "id";
    /**
     * This is the same string as CONTACT_ID. getContactDetails builds its subcontacts WHERE clause
     * with CONTACT_ID, and that works only because both constants name the column "contact_id".
     */
    private static final String MAIN_CONTACT_ID = "contact_id";
    private static final String SUB_CON_IS_VALID = "is_valid_number";
    private static final String SUB_CON_RAW_NUMBER = "raw_number";
    private static final String SUB_CON_COUNTRY_CODE = "country_code";
    private static final String SUB_CON_MOBILE_NUMBER = "mobile_number";
    private static final String SUB_CON_NUMBER_TYPE = "number_type";
    private static final String SUB_CONTACT_ID = "sub_contact_id";
    
    
    /**
     * The database file is not opened here. SQLiteOpenHelper opens it, and runs onCreate or
     * onUpgrade if needed, on the first getWritableDatabase call made by any method below.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        
    }       
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order is id(0), name(1), phone_number(2), flag(3), is_favorite(4),
        // number_type(5), is_valid(6). getContactName and get_diallername read the name at index
        // 1.
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_CONTACTS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT,"
                + KEY_PH_NO + " TEXT,"+KEY_FLAG+" INTEGER,"+KEY_FAVORITE+" INTEGER,"+KEY_TYPE+" TEXT,"+KEY_IS_VALID+" INTEGER"+")";
        
        // Column order is id(0), name(1), phone_number(2), duration(3), start_time(4),
        // end_time(5), calltype(6), which getAllCallHistory reads by index. Because id is INTEGER
        // PRIMARY KEY, SQLite assigns it on insert.
        String CREATE_HISTORY_TABLE = "CREATE TABLE " + TABLE_HISTORY + "("
                + HIS_ID + " INTEGER PRIMARY KEY," + HIS_NAME + " TEXT,"
                + HIS_PH_NO + " TEXT,"+HIS_DURATION+" TEXT,"+HIS_START_TIME+" TEXT,"+HIS_END_TIME+" TEXT,"+HIS_CALLTYPE+" TEXT"+")";
        
        // The allcontacts order is id(0), contact_id(1), contact_name(2), primary_number(3),
        // have_joy(4), is_fav(5), display_pic(6). The list readers and getStoredPhotoURL depend on
        // it.
        String CREATE_ALL_CONTACTS_TABLE = "CREATE TABLE " + TABLE_ALL_CONTACTS + "("
                + PRIM_CONTACT_ID + " INTEGER PRIMARY KEY," + CONTACT_ID + " TEXT,"
                + CONTACT_NAME + " TEXT,"+PRIMARY_NUMBER+" TEXT,"+HAVE_JOY+" INTEGER,"+IS_FAV+" INTEGER,"+CONTACT_PICTURE+" TEXT"+")";
        
        // Column order is id(0), sub_contact_id(1), raw_number(2), country_code(3),
        // mobile_number(4), number_type(5), is_valid_number(6), is_joy(7), contact_id(8).
        // getContactDetails and getNameFromJoyDb read these positions.
        String CREATE_SUB_CONTACTS_TABLE = "CREATE TABLE " + TABLE_SUB_CONTACTS + "("
                + PRIM_SUB_CONTACT_ID + " INTEGER PRIMARY KEY," + SUB_CONTACT_ID + " TEXT,"
                + SUB_CON_RAW_NUMBER + " TEXT,"+SUB_CON_COUNTRY_CODE+" TEXT,"+SUB_CON_MOBILE_NUMBER+" TEXT,"+SUB_CON_NUMBER_TYPE+" TEXT,"+SUB_CON_IS_VALID+" INTEGER,"+SUB_CON_IS_JOY+" INTEGER,"+MAIN_CONTACT_ID+" TEXT"+")";
        
        // onCreate runs only when no database file exists yet, or again from onUpgrade after the
        // drops. The tables are independent, so their creation order does not matter.
        db.execSQL(CREATE_CONTACTS_TABLE);
        db.execSQL(CREATE_HISTORY_TABLE);
        db.execSQL(CREATE_ALL_CONTACTS_TABLE);
        db.execSQL(CREATE_SUB_CONTACTS_TABLE);
        
    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        // oldVersion and newVersion are not looked at. Any version change wipes all four tables,
        // not only the tables that changed.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALL_CONTACTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUB_CONTACTS);
        
 
        // Create tables again
        onCreate(db);
    }
 
    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */
    
    //set contact as fav
    public void setContactAsFav(String contactId) {
    	// Updates every allcontacts row with this contact_id. There can be several, since
    	// addAllContacts allows duplicates. If nothing matches, update changes nothing and raises
    	// no error.
    	try{
    	SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        
        // The string "1" goes into an INTEGER column. SQLite's type affinity stores it as the
        // integer 1, so "is_fav = 1" in getFavContactsOnly matches it.
        values.put(IS_FAV, "1"); // update fav is_fav column from 0 to 1
        
        db.update(TABLE_ALL_CONTACTS, values, CONTACT_ID + " = ?",
                new String[] { String.valueOf(contactId) });
        db.close(); // Closing database connection
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    //check whether contact is marked as fav
    public boolean isFavContact(String contactId) {
    	// Stays false when no row matches, when the first row's is_fav is anything but 1, or when
    	// the lookup throws.
    	boolean isFav=false;
    	try{
    	String selectQuery = "SELECT  * FROM " + TABLE_ALL_CONTACTS + " WHERE "+CONTACT_ID+" = ?";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(contactId) });
        // The database is closed in both branches rather than once afterwards, because the code
        // after the if/else does not close it.
        if(cursor.getCount() <= 0) {
        	Log.i(TAG, "No contacts details stored in Joy Database for particular contact to take name ");
        	cursor.close();
        	db.close();
        }else{
        	if(cursor.moveToFirst()) {
        		// Index 5 is is_fav. Only the first matching row counts, so if duplicate rows
        		// disagree, the earliest row SQLite returns decides. A null column value makes
        		// parseInt throw, and the catch then returns false.
        		int fav=Integer.parseInt(cursor.getString(5));
        		if(fav==1){
        			isFav=true;
        		}
        	}
        	cursor.close();
        	db.close();
        }
    	}catch(Exception e){
    		e.printStackTrace();
    		isFav=false;
    	}
    	return isFav;
    }
    
  //set contact as unfav
    public void setContactAsUnFav(String contactId) {
    	try{
    	// Mirror of setContactAsFav. It sets is_fav to 0 on every row with this contact_id.
    	SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        
        values.put(IS_FAV, "0"); // update fav
        
        db.update(TABLE_ALL_CONTACTS, values, CONTACT_ID + " = ?",
                new String[] { String.valueOf(contactId) });
        db.close(); // Closing database connection
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    // Adding new contact
    public void addAllContacts(AllContacts contact) {
    	// Inserts a new row on every call, since contact_id has no unique constraint; calling it
    	// twice for one contact stores two rows. display_pic is left null until
    	// storePhotoURL sets it.
    	try{
       // If getWritableDatabase or insert throws, the catch only prints the stack trace. The
       // caller gets no sign that the row was not written.
       SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        values.put(CONTACT_ID, contact.getContactId()); // Contact ID
        values.put(CONTACT_NAME, contact.getContactName() ); // Contact Name
        values.put(PRIMARY_NUMBER, contact.getPrimaryNumber()); // Contact Phone Number
        
        // Booleans are stored as "1" or "0" strings. The readers turn them back with
        // Integer.parseInt(...) == 1, so any other value reads as false.
        if(contact.isHaveJoy()){
        	values.put(HAVE_JOY, "1");
        }else{
        	values.put(HAVE_JOY, "0");
        }
        if(contact.isFav()){
        	values.put(IS_FAV, "1");
        }else{
        	values.put(IS_FAV, "0");
        }
        
        // Inserting Row
        db.insert(TABLE_ALL_CONTACTS, null, values);
		
        db.close(); // Closing database connection
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    //get All Contacts Count
    public int getAllContactsCount() {
    	try{
    	// The outer try catches a failure to open the database. The inner finally closes the
    	// handle on every path out of the inner block, including both return statements.
    	SQLiteDatabase db = this.getWritableDatabase();
    	try{
    	// The ORDER BY does not change getCount, so the count is the plain number of allcontacts
    	// rows, duplicates included.
    	String selectQuery = "SELECT  * FROM " + TABLE_ALL_CONTACTS + " ORDER BY "+ CONTACT_NAME + " ASC" ;
        Cursor cursor = db.rawQuery(selectQuery, null);
        int count=cursor.getCount();
        if(count <= 0) {
        	Log.i(TAG, "No contacts stored in Joy Database ");
        	cursor.close();
        	// A return inside the try still runs the finally block, so the database is closed
        	// before 0 is returned.
        	return 0;
        }
        cursor.close();
        return count;
    	}catch(Exception e){
    		e.printStackTrace();
    	}finally{
    		if(db != null){
    			db.close();
    		}
    	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return 0;
    }
    
    /**
     * Inserts one phone-number row for a contact. Its main contact id is stored in contact_id
     * (index 8), which is how getContactDetails and getNameFromJoyDb find the owning allcontacts
     * row. Calling this twice with the same data stores two rows.
     */
    public void addsubContact(SubContact contact) {
    	try{
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        values.put(SUB_CONTACT_ID, contact.getSubContactId()); // Contact ID
        values.put(SUB_CON_RAW_NUMBER, contact.getRawNumber() ); // raw namber
        values.put(SUB_CON_COUNTRY_CODE, contact.getCountryCode()); // country code
        values.put(SUB_CON_MOBILE_NUMBER, contact.getMobileNumber()); // Mobile Number
        values.put(SUB_CON_NUMBER_TYPE, contact.getNumberType());
        values.put(MAIN_CONTACT_ID, contact.getMainContactId());
        
        if(contact.isJoy()){
        	values.put(SUB_CON_IS_JOY, "1");
        }else{
        	values.put(SUB_CON_IS_JOY, "0");
        }
        if(contact.isValid()){
        	values.put(SUB_CON_IS_VALID, "1");
        }else{
        	values.put(SUB_CON_IS_VALID, "0");
        }
        
        // Inserting Row
        db.insert(TABLE_SUB_CONTACTS, null, values);
        db.close(); // Closing database connection
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Returns the subcontacts rows for one contact, in the order SQLite returns them. The result
     * is null, not an empty list, both when nothing matches and when any exception occurs, so
     * callers must check for null.
     */
    public ArrayList<SubContact> getContactDetails(String contactId) {
    	
    	try{
    	ArrayList<SubContact> contactList= new ArrayList<SubContact>();
    	
    	String selectQuery = "SELECT  * FROM " + TABLE_SUB_CONTACTS + " WHERE "+CONTACT_ID+" = ?";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(contactId) });
        // With no rows, the early close-and-null path runs, and the loop below is skipped.
        if(cursor.getCount() <= 0) {
        	Log.i(TAG, "No contacts details stored in Joy Database for particular contact ");
        	if(cursor != null){
        		cursor.close();
        		db.close();
        	}
        	contactList= null;
        }else{
 
        // looping through all rows and adding to list
	        if (cursor.moveToFirst()) {
	        	
	        	
	            do {
	
	            	SubContact myContact = new SubContact();
	            	String subContactID =cursor.getString(1);
	                String subConRawNumber = cursor.getString(2);
	                String subConCountryCode = cursor.getString(3);
	                String subConMobileNumber = cursor.getString(4);
	                String subConNumberType = cursor.getString(5);
	                
	                boolean isJoy=false,isVaild=false;    
	                
	                // Index 6 is is_valid_number and index 7 is is_joy. A null in either column
	                // makes parseInt throw, and the whole call then returns null through the
	                // catch.
	                int valid=Integer.parseInt(cursor.getString(6));
	                int joy=Integer.parseInt(cursor.getString(7));
	                
	                if(joy==1){
	                	isJoy=true;
	                }if( valid ==1){
	                	isVaild=true;
	                }
	                
	                String subConMainContactId = cursor.getString(8);
	                
	                myContact.setSubContactId(subContactID);
	                myContact.setRawNumber(subConRawNumber);
	                myContact.setCountryCode(subConCountryCode);
	                myContact.setMobileNumber(subConMobileNumber);
	                myContact.setNumberType(subConNumberType);
	                myContact.setIsValid(isVaild);
	                myContact.setIsJoy(isJoy);
	                myContact.setMainContactId(subConMainContactId);
	              
	                // Adding contact to list
	                contactList.add(myContact);
	            } while (cursor.moveToNext());
	        }
	     
	        
	        if(cursor!=null){
            cursor.close();
            db.close();
	        }
        }
		
        // return contact list
            return contactList;
    	}catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * There is no try/catch here, unlike most writers in this class. A failure to open the
     * database or build the values reaches the caller.
     */
    public void AddCallHistory(Callhistory  history_event){
    	
    	 SQLiteDatabase db = this.getWritableDatabase();
    	  ContentValues values = new ContentValues();
    	  values.put(HIS_NAME, history_event.getCaller_name());
    	  values.put(HIS_PH_NO, history_event.getRemotePartyNumber());
    	  values.put(HIS_DURATION, history_event.getDuration());
    	  values.put(HIS_START_TIME, history_event.getStarttime());
    	  values.put(HIS_END_TIME, history_event.getEndtime());
    	  values.put(HIS_CALLTYPE, history_event.getCalltype());
    	
    	 // id is not put into the values, so SQLite assigns the next rowid. Each call adds a new
    	 // history row.
    	 db.insert(TABLE_HISTORY, null, values);
    	 db.close();
    }
    
    // Getting All Call_History
    public ArrayList<Callhistory> getAllCallHistory() {
    	// An empty table gives an empty list, while an exception gives null. There is no ORDER BY,
    	// so rows come back in whatever order SQLite scans them.
    	try {
    		ArrayList<Callhistory> history = new ArrayList<Callhistory>();
    		
    		String selectQuery = "SELECT  * FROM " + TABLE_HISTORY;
            
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Callhistory myhistory = new Callhistory();
                    
                    // Indices 1 to 6 follow the callhistory column order from onCreate. Index 0,
                    // the id, is not copied into the Callhistory object.
                    myhistory.setCaller_name(cursor.getString(1));
                    myhistory.setRemotePartyNumber(cursor.getString(2));
                    myhistory.setDuration(cursor.getString(3));
                    myhistory.setStarttime(cursor.getString(4));
                    myhistory.setEndtime(cursor.getString(5));
                    myhistory.setCalltype(cursor.getString(6));
                    
                    // Adding Call History to list
                    history.add(myhistory);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
    		return history;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
    }
    
    //clear call histroy Table data
    public void clearTable() {
    	// Passing null as the where clause deletes every callhistory row. The contact tables are
    	// left as they are.
    	SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_HISTORY, null, null);
    }
    
    //delete TABLE_ALL_CONTACTS and TABLE_SUB_CONTACTS DATA
    public void deleteAllANDJOYContacts() {
    	// The two deletes are separate statements. If the first succeeds and the second throws,
    	// the catch prints the error and allcontacts stays empty while subcontacts keeps its rows.
    	try{
    	SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from "+ TABLE_ALL_CONTACTS);
        db.execSQL("delete from "+ TABLE_SUB_CONTACTS);
        db.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
  //get Joy Contact Count from local database

    public int getJoyContactsCount() {
    	// Counts allcontacts rows whose have_joy is 1. Zero rows and any exception both give 0.
    	int count=0;
    	try{
    	
    	String selectQuery = "SELECT  * FROM " + TABLE_ALL_CONTACTS + " WHERE "+HAVE_JOY+" = 1";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        count=cursor.getCount();
        if(count <= 0) {
        	Log.i(TAG, "No JOY contacts stored in JOY Database ");
        	if(cursor != null){
        		cursor.close();
        		db.close();
        	}
        	count=0;
        }else{
        	cursor.close();
    		db.close();
        	
        }
     
    	}catch(Exception e){
    		e.printStackTrace();
    		count=0;
    	}
		
        // return count
        return count;
       
    }
    
  //get Fav Contacts Only

    public ArrayList<AllContacts> getFavContactsOnly() {
      
    	try{
    	// Returns contacts with is_fav = 1, sorted by name with SQLite's default BINARY collation,
    	// so uppercase names come before lowercase ones. It returns null when there are none or on
    	// error. photo_url is not read, so it stays unset on these objects.
    	ArrayList<AllContacts> contactList= new ArrayList<AllContacts>();
        // Select All Query
    	String selectQuery = "SELECT  * FROM " + TABLE_ALL_CONTACTS + " WHERE "+IS_FAV+" = 1" + " ORDER BY "+ CONTACT_NAME + " ASC" ;
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(cursor.getCount() <= 0) {
        	Log.i(TAG, "No contacts stored in Joy Database ");
        	if(cursor != null){
        		cursor.close();
        		db.close();
        	}
        	contactList= null;
        }else{
        Log.i(TAG, "Get JOY contact list from joy contact database "+ cursor.getCount());
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	AllContacts myContact = new AllContacts();
                
                String contactId =cursor.getString(1);
                String contactName = cursor.getString(2);
                String primaryNumber = cursor.getString(3);
                
                //for HAVE_JOY 
                int joy=Integer.parseInt(cursor.getString(4));
                // Index 4 is have_joy and index 5 is is_fav. Both were written as "1" or "0" by
                // addAllContacts or the fav setters, and a null in either ends in a null return
                // through the catch.
                int fav=Integer.parseInt(cursor.getString(5));
                
                boolean haveJoy=false,isFav=false;
                if(joy==1){
                	haveJoy=true;
                }
                if( fav ==1){
                	isFav=true;
                }
                
                myContact.setContactId(contactId);
                myContact.setContactName(contactName);
                myContact.setPrimaryNumber(primaryNumber);
                myContact.setHaveJoy(haveJoy);
                myContact.setIsFav(isFav);
              
                // Adding contact to list
                contactList.add(myContact);
            } while (cursor.moveToNext());
        }
     
        
        if(cursor!=null){
            cursor.close();
            db.close();
	        }
        }
		
        // return contact list
        return contactList;
    	
       
    	}catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    }
    
 // get Contacts Only Joy
        public ArrayList<AllContacts> getJoyContactsOnly() {
          
        	try{
        	// Same row mapping as getFavContactsOnly, but filtered on have_joy = 1. It returns
        	// null for no rows or on error.
        	ArrayList<AllContacts> contactList= new ArrayList<AllContacts>();
            // Select All Query
        	String selectQuery = "SELECT  * FROM " + TABLE_ALL_CONTACTS + " WHERE "+HAVE_JOY+" = 1" + " ORDER BY "+ CONTACT_NAME + " ASC" ;
	            
	            SQLiteDatabase db = this.getWritableDatabase();
	            Cursor cursor = db.rawQuery(selectQuery, null);
	            if(cursor.getCount() <= 0) {
	            	Log.i(TAG, "No contacts stored in Joy Database ");
	            	if(cursor != null){
	            		cursor.close();
	            		db.close();
	            	}
	            	contactList= null;
	            }else{
	            Log.i(TAG, "Get JOY contact list from joy contact database "+ cursor.getCount());
	            // looping through all rows and adding to list
	            if (cursor.moveToFirst()) {
	                do {
	                	AllContacts myContact = new AllContacts();
	                    
	                    String contactId =cursor.getString(1);
	                    String contactName = cursor.getString(2);
	                    String primaryNumber = cursor.getString(3);
	                    
	                    //for HAVE_JOY 
	                    int joy=Integer.parseInt(cursor.getString(4));
	                    int fav=Integer.parseInt(cursor.getString(5));
	                    
	                    boolean haveJoy=false,isFav=false;
	                    if(joy==1){
	                    	haveJoy=true;
	                    }
	                    if( fav ==1){
	                    	isFav=true;
	                    }
	                    
	                    myContact.setContactId(contactId);
	                    myContact.setContactName(contactName);
	                    myContact.setPrimaryNumber(primaryNumber);
	                    myContact.setHaveJoy(haveJoy);
	                    myContact.setIsFav(isFav);
	                  
	                    // Adding contact to list
	                    contactList.add(myContact);
	                } while (cursor.moveToNext());
	            }
	         
	            
	            if(cursor!=null){
	                cursor.close();
	                db.close();
		        }
	            }
			
	            // return contact list
	            return contactList;
	        	
	       
	        	}catch(Exception e){
	        		e.printStackTrace();
	        		return null;
	        	}
        }
     //get All Contacts Name
 		public ArrayList<AllContacts> getAllJoyContacts() {
            
          	try{
          	// Not filtered by have_joy: it returns every allcontacts row sorted by name, and it is
          	// the only list reader here that also fills photo_url from column 6. It returns null
          	// for an empty table or on error.
          	ArrayList<AllContacts> contactList= new ArrayList<AllContacts>();
              // Select All Query
          	String selectQuery = "SELECT  * FROM " + TABLE_ALL_CONTACTS + " ORDER BY "+ CONTACT_NAME + " ASC" ;
  	            
  	            SQLiteDatabase db = this.getWritableDatabase();
  	            Cursor cursor = db.rawQuery(selectQuery, null);
  	            if(cursor.getCount() <= 0) {
  	            	Log.i(TAG, "No contacts stored in Joy Database ");
  	            	if(cursor != null){
  	            		cursor.close();
  	            		db.close();
  	            	}
  	            	contactList= null;
  	            }else{
  	            Log.i(TAG, "Get all contact list from joy contact database "+ cursor.getCount());
  	            // looping through all rows and adding to list
  	            if (cursor.moveToFirst()) {
  	                do {
  	                	AllContacts myContact = new AllContacts();
  	                    
  	                    String contactId =cursor.getString(1);
  	                    String contactName = cursor.getString(2);
  	                    String primaryNumber = cursor.getString(3);
  	                    
  	                    //for HAVE_JOY 
  	                    int joy=Integer.parseInt(cursor.getString(4));
  	                    int fav=Integer.parseInt(cursor.getString(5));
  	                    // This stays null for a contact until storePhotoURL has written a URL for
  	                    // its primary number.
  	                    String photo_url=cursor.getString(6);
  	                    
  	                    boolean haveJoy=false,isFav=false;
  	                    if(joy==1){
  	                    	haveJoy=true;
  	                    }
  	                    if( fav ==1){
  	                    	isFav=true;
  	                    }
  	                    
  	                    myContact.setContactId(contactId);
  	                    myContact.setContactName(contactName);
  	                    myContact.setPrimaryNumber(primaryNumber);
  	                    myContact.setHaveJoy(haveJoy);
  	                    myContact.setIsFav(isFav);
  	                    myContact.setPhoto_url(photo_url);
  	                    
  	                  
  	                    // Adding contact to list
  	                    contactList.add(myContact);
  	                } while (cursor.moveToNext());
  	            }
  	         
  	            
  	            if(cursor!=null){
  	                cursor.close();
  	                db.close();
  		        }
  	            }
  			
  	            // return contact list
  	            return contactList;
  	        	
  	       
  	        	}catch(Exception e){
  	        		e.printStackTrace();
  	        		return null;
  	        	}
          }
    	
    //get contact name for a mobile number from joy database
        public String getNameFromJoyDb(String number){
        	 try{
        		 	// Two-step lookup. The first subcontacts row whose mobile_number equals the
        		 	// argument gives a contact_id, and the first allcontacts row with that
        		 	// contact_id gives the name. For example, a mobile_number "555" stored under
        		 	// contact_id "7", with allcontacts row "7" named "Ann", returns "Ann".
        		 	String contactId = "";
        		 	String contactName = number;
        	    	String selectQuery = "SELECT  * FROM " + TABLE_SUB_CONTACTS + " WHERE "+SUB_CON_MOBILE_NUMBER+" = ?";
        	        
        	        SQLiteDatabase db = this.getWritableDatabase();
        	        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(number) });
        	        if(cursor.getCount() <= 0) {
        	        	Log.i(TAG, "No contacts details stored in Joy Database for particular contact to take name "+number);
        	        	cursor.close();
        	        	db.close();
        	        	
        	        }else{
        	        	Log.i(TAG, "Get all contact list from joy contact database "+ cursor.getCount());
        	        	if(cursor.moveToFirst()) {
        	    	
        	        		// Index 8 is the subcontacts contact_id column that links to
        	        		// allcontacts.
        	        		contactId =cursor.getString(8);
        	        	}
        	        	cursor.close();
        	        
        	        String selectNameQuery = "SELECT  * FROM " + TABLE_ALL_CONTACTS + " WHERE "+CONTACT_ID+" = ?";
        	        // The same open handle is reused for the second query. It is closed only
        	        // inside the branches below, after the second cursor is done.
        	        Cursor name_cursor = db.rawQuery(selectNameQuery, new String[] { String.valueOf(contactId) });
        	        
        	        if(name_cursor.getCount() <= 0) {
        	        	Log.i(TAG, "No contacts details stored in Joy Database for particular contact to take name "+number);
        	        	name_cursor.close();
        	        	db.close();
        	        	
        	        }else{
        	        
        	        if (name_cursor.moveToFirst()) {
        	            contactName = name_cursor.getString(2);
        	        }
        	        
        	        	name_cursor.close();
        	        	db.close();
        	        	// The parameter is overwritten only when an allcontacts row was found. So
        	        	// the method returns the name on a full match and the unchanged number
        	        	// otherwise.
        	        	number = contactName;
        	        
        	        }
        	        }
        	        
				
				} catch (Exception e) {
					e.printStackTrace();
				}
        	 
        	 // Returns the input number when there is no subcontacts match, no allcontacts match,
        	 // or an exception.
        	 return number;
        }
    
  
  //get is this number is stored in subcontacts table
    
    public boolean isNumberStored(String number) {
    	
    	boolean isStored=false;
    	
    	try{
    	
    	// Matches raw_number, while getNameFromJoyDb matches mobile_number. A number kept in one
    	// format may be found by one method and not by the other.
    	String selectQuery = "SELECT  * FROM " + TABLE_SUB_CONTACTS + " WHERE "+SUB_CON_RAW_NUMBER+" = ?";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(number) });
        
        if(cursor.getCount() <= 0) {
        	Log.i(TAG, "No contacts stored in Joy Database for this number : "+number);
        	if(cursor != null){
        		cursor.close();
        		db.close();
        	}
        }else{
        	isStored=true;
        	cursor.close();
    		db.close();
        	
        }
     
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		
       return isStored;
       
    }
    
  //get all Contacts

    public ArrayList<AllContacts> getContactPhotoSearch() {
      
    	// Maps rows the same way as getAllJoyContacts but leaves photo_url unset. It returns null
    	// for an empty table or on error.
    	try{
    	ArrayList<AllContacts> contactList= new ArrayList<AllContacts>();
        // Select All Query
    	String selectQuery = "SELECT  * FROM " + TABLE_ALL_CONTACTS + " ORDER BY "+ CONTACT_NAME + " ASC" ;
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(cursor.getCount() <= 0) {
        	Log.i(TAG, "No contacts stored in Joy Database ");
        	if(cursor != null){
        		cursor.close();
        		db.close();
        	}
        	contactList= null;
        }else{
        Log.i(TAG, "Get all contact list from joy contact database "+ cursor.getCount());
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	AllContacts myContact = new AllContacts();
                
                String contactId =cursor.getString(1);
                String contactName = cursor.getString(2);
                String primaryNumber = cursor.getString(3);
                
                //for HAVE_JOY 
                int joy=Integer.parseInt(cursor.getString(4));
                int fav=Integer.parseInt(cursor.getString(5));
                
                boolean haveJoy=false,isFav=false;
                if(joy==1){
                	haveJoy=true;
                }
                if( fav ==1){
                	isFav=true;
                }
                
                myContact.setContactId(contactId);
                myContact.setContactName(contactName);
                myContact.setPrimaryNumber(primaryNumber);
                myContact.setHaveJoy(haveJoy);
                myContact.setIsFav(isFav);
              
                // Adding contact to list
                contactList.add(myContact);
            } while (cursor.moveToNext());
        }
     
        
        if(cursor!=null){
            cursor.close();
            db.close();
	        }
        }
		
        // return contact list
        return contactList;
    	
       
    	}catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    }
	
    
    //Store PhotoURL for the contact with this primary number
    public void storePhotoURL(String number,String photo_url) {
    	// Sets display_pic on every allcontacts row whose primary_number equals number. If no row
    	// has that number, nothing is stored.
    	try{
    	SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        

        values.put(CONTACT_PICTURE, photo_url);
        
        db.update(TABLE_ALL_CONTACTS, values, PRIMARY_NUMBER + " = ?",
                new String[] { String.valueOf(number) });
        db.close(); // Closing database connection
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    
  //get stored PhotoURL for this primary number
    
    public String getStoredPhotoURL(String number) {
    	
    	// Returns "" when no row matches or the query fails. A matching row whose display_pic was
    	// never set makes it return null instead.
    	String photo_url="";
    	try{
    	
    	String selectQuery = "SELECT  * FROM " + TABLE_ALL_CONTACTS + " WHERE "+PRIMARY_NUMBER+" = ?";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(number) });
        
                if (cursor.moveToFirst()) {
        	        	
        	            do {
        	            	// The loop overwrites the value on each row, so with duplicate primary
        	            	// numbers the last row returned wins.
        	            	photo_url = cursor.getString(6);
        	            
        	            
        	            } while (cursor.moveToNext());
        	        }
        	        
        	if(cursor!=null){
        	   		cursor.close();
        	   		db.close();
        	 }
     
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		
       return photo_url;
       
    }
    
    //get Contacts Name
    public String getContactName(String number) {
    	// Looks the number up in the contacts table, not in allcontacts or subcontacts. It returns
    	// the stored name, or the number itself when there is no match or an exception.
    	Cursor cursor_name = null;
    	try{
    	String selectQuery = "SELECT  * FROM " + TABLE_CONTACTS + " WHERE "+KEY_PH_NO+" = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        cursor_name = db.rawQuery(selectQuery, new String[] { String.valueOf(number) });
        if(cursor_name.getCount() <= 0) {
        	Log.i(TAG, "No contacts Name found for : "+number);
        	db.close();
        	cursor_name.close();
        }else{
        if (cursor_name != null  && cursor_name.moveToFirst()) {
        	 // Index 1 is the contacts name column. Reusing the parameter as the result is what
        	 // makes a miss fall back to the original number.
        	 number=cursor_name.getString(1);
            	      db.close();
                  	cursor_name.close();
        }
       
    	}//try end
    	}catch(Exception e){
    		e.printStackTrace();
    	}//catch end
		return number;
    	
    }
    
    //look up dialler name for this phone number
    
    public void get_diallername(String phone_number){
    	
    	// The result goes into the shared static GlobalVariable.dialler_name instead of being
    	// returned. It is reset first, so a miss or an exception leaves "" rather than the name
    	// from an earlier lookup.
    	GlobalVariable.dialler_name="";
    	try{
    	String selectVivaQuery = "SELECT  * FROM " + TABLE_CONTACTS + " WHERE "+KEY_PH_NO+" = ?";
    	SQLiteDatabase db = this.getWritableDatabase();
	      Cursor cursor_viva = db.rawQuery(selectVivaQuery, new String[] { String.valueOf(phone_number) });
	      // This check only logs. The loop below still runs, and it does nothing when there are no
	      // rows.
	      if(cursor_viva.getCount() <= 0) {
	      	Log.i(TAG, "No favotite contacts stored  Database ");
	      }
	      Log.i(TAG, "favotite contacts stored  Database"+cursor_viva.getCount());
	        // looping through all rows and adding to list
	      if (cursor_viva.moveToFirst()) {
	          
	              do {
	                  // Each matching row overwrites the global, so with duplicate phone numbers
	                  // the name from the last row returned is kept.
	                  GlobalVariable.dialler_name = cursor_viva.getString(1);
	          } while (cursor_viva.moveToNext());
	      }
	      cursor_viva.close();
	      db.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    }
    
}
