package com.lanvazo.aviv.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * SQLite storage for chat messages
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String TAG = DatabaseHandler.class.getCanonicalName();

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 2;

	// Database Name
	private static final String DATABASE_NAME = "smsManager.db";

	// Messages table name
	private static final String TABLE_SMS = "sms_details";
	// Messages table column names

	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_PH_NO = "remote_party_no";
	private static final String KEY_DATE_TIME = "date_time";
	private static final String KEY_SMS_CONTENT = "content";
	private static final String KEY_CHAT_TYPE = "chat_type";
	private static final String KEY_IS_SEEN = "is_seen";
	private static final String KEY_IS_INCOMING = "is_incoming";
	private static final String KEY_CHAT_ID = "chat_id";
	private static final String KEY_CHAT_STATUS = "chat_status";
	private static final String KEY_CHAT_DELIVERED_TIME = "delivered_time";
	private static final String KEY_REACHED_SERVER_TIME = "sent_server_time";
	private static final String KEY_CHAT_READ_TIME = "chat_read_time";

	/**
	 * Every method below opens and closes its own connection to smsManager.db.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Readers use column positions: id 0, name 1, remote_party_no 2, content 3, chat_type 4,
		// is_seen 5, is_incoming 6, date_time 7, chat_id 8, chat_status 9. Add new columns only at
		// the end. date_time defaults to CURRENT_TIMESTAMP, which SQLite writes as UTC text
		// "yyyy-MM-dd HH:mm:ss".
		String CREATE_SMS_TABLE = "CREATE TABLE " + TABLE_SMS + "(" + KEY_ID + " INTEGER PRIMARY KEY," 
				 + KEY_NAME + " TEXT," + KEY_PH_NO + " TEXT," 
				 + KEY_SMS_CONTENT + " TEXT," + KEY_CHAT_TYPE+ " INTEGER,"
				 + KEY_IS_SEEN + " INTEGER,"+ KEY_IS_INCOMING + " INTEGER,"+KEY_DATE_TIME+" DATETIME DEFAULT CURRENT_TIMESTAMP,"+KEY_CHAT_ID + " TEXT," + KEY_CHAT_STATUS + " INTEGER,"
				 + KEY_REACHED_SERVER_TIME+ " INTEGER," + KEY_CHAT_DELIVERED_TIME + " INTEGER," + KEY_CHAT_READ_TIME+ " INTEGER)";
		
		db.execSQL(CREATE_SMS_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SMS);
		// Create tables again
		onCreate(db);
	}

	public void updateDeliveryEvent(String recepitId) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				ContentValues values = new ContentValues();
				// Status 2 is set on every row sharing this chat id.
				values.put(KEY_CHAT_STATUS, 2);
				db.update(TABLE_SMS, values, KEY_CHAT_ID + " = ?", new String[] { recepitId });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns outgoing messages with chat status 4 or 0, oldest first.
	 * Messages with status 0 are only returned once they are older than 20 seconds.
	 */
	public ArrayList<IMEvent> getUndeliveredMessages() {
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			try {
				ArrayList<IMEvent> imEventList = null;
				// Rows with NULL chat_status match neither value, so messages inserted without a
				// receipt id never appear here.
				String getUndeliveredQuery = "SELECT * FROM " + TABLE_SMS + " Where "+KEY_CHAT_STATUS+" = " + 4
						+ " OR "+KEY_CHAT_STATUS+" = " + 0 + " order by " + KEY_DATE_TIME + " ASC";
				Log.i(TAG, "getUndeliveredQuery for database is : " + getUndeliveredQuery);
				imEventList = new ArrayList<IMEvent>();
				Cursor cursor = db.rawQuery(getUndeliveredQuery, null);
				if (cursor.moveToFirst()) {
					do {
						IMEvent imEvent = new IMEvent();
						// Incoming rows are read but dropped; only outgoing (0) messages are
						// returned.
						int isChatIncoming = Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_IS_INCOMING))); // column is 6
						if (isChatIncoming == 0) { // 0 - outgoing , 1 - incoming
							String remotePartyNumber = cursor.getString(cursor.getColumnIndex(KEY_PH_NO));
							String content = cursor.getString(cursor.getColumnIndex(KEY_SMS_CONTENT));
							String chatID = cursor.getString(cursor.getColumnIndex(KEY_CHAT_ID));
							int chatStatus = Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_CHAT_STATUS)));
							if(chatStatus == 0){
								String dateTime = cursor.getString(cursor.getColumnIndex(KEY_DATE_TIME));
								// Timestamp.valueOf reads the UTC text as device-local time;
								// getTimeMills adds the zone offset back so it can be compared
								// with currentTimeMillis. Example: in UTC+2, stored "10:00:00"
								// parses as 08:00 UTC, plus 2 h gives 10:00 UTC.
								Timestamp timeStamp = Timestamp.valueOf(dateTime);
								long convertedDateMills = getTimeMills(timeStamp.getTime());
								long currentTime = System.currentTimeMillis();
								if ((currentTime - convertedDateMills) <= 20000) {
									// In a do-while, continue jumps to the condition, so
									// moveToNext still advances.
									continue; // saved less than 20 sec ago, so skip it for now
								}
							}
							imEvent.setRemotePartyNumber(remotePartyNumber);
							imEvent.setChatContent(content);
							imEvent.setReceiptId(chatID);
							imEvent.setChatStatus(chatStatus);
							imEventList.add(imEvent);
						}
					} while (cursor.moveToNext());
				}else{
					Log.i(TAG, "No undelivered messages found");
				}
				if (cursor != null)
					cursor.close();
				// An empty list means nothing is pending; null means the query threw.
				return imEventList;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void updateChatStatus(String chatId, int newStatus) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				ContentValues values = new ContentValues();
				values.put(KEY_CHAT_STATUS, newStatus);
				db.update(TABLE_SMS, values, KEY_CHAT_ID + " = ?", new String[] { chatId });
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateChatIDAndStatus(String oldChatId, String newChatId, int chatStatus) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				ContentValues values = new ContentValues();
				values.put(KEY_CHAT_STATUS, chatStatus);
				values.put(KEY_CHAT_ID, newChatId);
				db.update(TABLE_SMS, values, KEY_CHAT_ID + " = ?", new String[] { oldChatId });
			}catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setMessageAsSeen(String chatID) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				ContentValues values = new ContentValues();
				values.put(KEY_IS_SEEN, 1); // column 5
				db.update(TABLE_SMS, values, KEY_CHAT_ID + " = ?", new String[] { chatID });
			}  catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts distinct remote numbers (column 2) that have at least one unseen message.
	 */
	public int getTotalUnreadPeopleCount() {
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			try {
				String countQuery = "SELECT * FROM " + TABLE_SMS + " Where " + KEY_IS_SEEN + " = 0 "; // column is 5
				Cursor cursor = db.rawQuery(countQuery, null);
				HashSet<String> uniquePeopleList = new HashSet<String>();
				if (cursor.moveToFirst()) {
					do {
						String mobileNumber = cursor.getString(2);
						uniquePeopleList.add(mobileNumber);
					} while (cursor.moveToNext());
				}
				if(cursor!=null){
					cursor.close();
				}
				return uniquePeopleList.size();
			}  catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int getUnreadMessageCount(String contactNumber) {
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			try {
				String countQuery = "SELECT * FROM " + TABLE_SMS + " Where " + KEY_PH_NO + " = ?";
				Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(contactNumber) });
				int unreadCounter = 0;
				if (cursor.moveToFirst()) {
					do {
						// is_seen is column 5; any value other than 0 counts as seen.
						int isSeen = Integer.parseInt(cursor.getString(5)); // column is 5
						if (isSeen == 0) {
							unreadCounter++;
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
				return unreadCounter;
			}  catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public void insertSMS(IMEvent imEvent) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				int isIncoming = 0;
				if(imEvent.isIncoming()){
					isIncoming = 1;
				}
				String remotePartyNumber = imEvent.getRemotePartyNumber();
				// Stored numbers are normalized here, so lookups by remote_party_no must pass the
				// same form.
				remotePartyNumber = IMUtils.getNumberOnly(remotePartyNumber);
				ContentValues values = new ContentValues();
				values.put(KEY_NAME, imEvent.getContactName()); // Contact Name
				values.put(KEY_PH_NO, remotePartyNumber); // Contact Phone
				values.put(KEY_SMS_CONTENT, imEvent.getChatContent());
				values.put(KEY_CHAT_TYPE, imEvent.getChatType()); // chat type
				if (imEvent.isSeen()) {
					values.put(KEY_IS_SEEN, 1);
				} else {
					values.put(KEY_IS_SEEN, 0); // un-seen
				}
				values.put(KEY_IS_INCOMING, isIncoming); // incoming
				// Without a receipt id, chat_id and chat_status stay NULL; getChatsByNumber reads
				// that status as 0.
				if(imEvent.getReceiptId()!=null){
					values.put(KEY_CHAT_ID, imEvent.getReceiptId()); // column 8
					values.put(KEY_CHAT_STATUS, imEvent.getChatStatus()); // column 9
				}
				// date_time is not set here, so it takes the UTC column default.
				db.insert(TABLE_SMS, null, values);
				Log.i(TAG, "Insert chat message in database successfully");
			}  catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getMessageCount() {
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			try {
				String countQuery = "SELECT  * FROM " + TABLE_SMS;
				Cursor cursor = db.rawQuery(countQuery, null);
				int mCount = cursor.getCount();
				if (cursor != null)
					cursor.close();
				return mCount;
			}  catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	private String getDateTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * To get all chats
	 * @return
	 */
	public ArrayList<IMEvent> getAllChats() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				ArrayList<IMEvent> chatList = new ArrayList<IMEvent>();
				// Newest first. A NULL chat_type or is_incoming makes parseInt throw, and the
				// whole call returns null.
				String selectQuery = "SELECT  * FROM " + TABLE_SMS + " ORDER BY " + KEY_DATE_TIME + " DESC";
				Cursor cursor = db.rawQuery(selectQuery, null);
				if (cursor.moveToFirst()) {
					do {
						IMEvent imEvent = new IMEvent();
						imEvent.setId(Integer.parseInt(cursor.getString(0)));
						imEvent.setRemotePartyNumber(cursor.getString(2));
						imEvent.setChatContent(cursor.getString(3));
						int chatType = Integer.parseInt(cursor.getString(4));
						imEvent.setChatType(chatType);
						int isIncoming = Integer.parseInt(cursor.getString(6));
						boolean isIncom = false;;
						if (isIncoming == 1) {
							isIncom = true;
						}
						imEvent.setIsIncoming(isIncom); // incoming
						String dateTime = cursor.getString(7);
						Timestamp timeStamp = Timestamp.valueOf(dateTime);
						long convertedDateMills = getTimeMills(timeStamp.getTime());
						imEvent.setDateTime(convertedDateMills);
						chatList.add(imEvent);
					} while (cursor.moveToNext());
				}
				if (cursor != null)
					cursor.close();
				return chatList;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void deleteChatById(int rowId) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				// rowId is the row's primary key id, not chat_id.
				String deleteQuery = "DELETE FROM " + TABLE_SMS + " WHERE " + KEY_ID + "=" + rowId;
				db.execSQL(deleteQuery);
			}  catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteEntireChatByNum(String remoteNumber) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				// Removes every stored message for this number, in both directions.
				String deleteQuery = "DELETE FROM " + TABLE_SMS + " WHERE " + KEY_PH_NO + "= ?";
				db.execSQL(deleteQuery, new Object[] { String.valueOf(remoteNumber) });
			}  catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ArrayList<IMEvent> getChatsByNumber(String remNumber) {
		ArrayList<IMEvent> chatList = new ArrayList<IMEvent>();
		String selectQuery = "SELECT  * FROM " + TABLE_SMS + " WHERE " + KEY_PH_NO + "=?";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(remNumber) });
		if (cursor.moveToFirst()) {
			do {
				IMEvent imEvent = new IMEvent();
				imEvent.setId(Integer.parseInt(cursor.getString(0)));
				imEvent.setRemotePartyNumber(cursor.getString(2));
				imEvent.setChatContent(cursor.getString(3));
				int chatType = Integer.parseInt(cursor.getString(4));
				imEvent.setChatType(chatType);
				int isIncoming = Integer.parseInt(cursor.getString(6));
				boolean isIncom = false;;
				if (isIncoming == 1) {
					isIncom = true;
				}
				imEvent.setIsIncoming(isIncom); // incoming
				String dateTime = cursor.getString(7);
				imEvent.setReceiptId(cursor.getString(8)); // if saving for self chat its value not set, so it is null
				int chatStatus = 0;
				// A NULL or non-numeric status is read as 0.
				String chatStatusStr = cursor.getString(9);
				if (chatStatusStr != null) {
					try {
						chatStatus = Integer.parseInt(chatStatusStr);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				imEvent.setChatStatus(chatStatus);
				Timestamp timeStamp = Timestamp.valueOf(dateTime);
				long convertedDateMills = getTimeMills(timeStamp.getTime());
				imEvent.setDateTime(convertedDateMills);
				chatList.add(imEvent);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return chatList;
	}

	private String getDate(long milliSeconds) {
		Date localTime = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat(GeneralSettings.CHAT_DATE_FORMAT);
		Date fromGmt = new Date(milliSeconds + TimeZone.getDefault().getOffset(localTime.getTime()));
		return sdf.format(fromGmt);
	}

	// GMT to Local TimeZone
	private long getTimeMills(long milliSeconds) {
		Date localTime = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat(GeneralSettings.CHAT_DATE_FORMAT);
		Date fromGmt = new Date(milliSeconds + TimeZone.getDefault().getOffset(localTime.getTime()));
		// Uses the zone offset in effect now, not at the given instant. Example: UTC+5:30 adds
		// 19,800,000 ms.
		return milliSeconds + TimeZone.getDefault().getOffset(localTime.getTime());
	}

}
