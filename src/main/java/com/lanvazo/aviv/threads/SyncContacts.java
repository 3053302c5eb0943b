package com.lanvazo.aviv.threads;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.dto.AllContacts;
import com.lanvazo.aviv.dto.SubContact;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.JSONParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background task that uploads the device's phone contacts as JSON, then replaces the locally
 * stored contacts with the server's reply.
 */
public class SyncContacts extends AsyncTask<Void, Void, Void> {

	private static final String TAG = SyncContacts.class.getCanonicalName();

	@Override
	protected Void doInBackground(Void... params) {
		// Null when the device has no contacts or reading them throws; that null is then passed on
		// as the request body.
		String arrayContact = getAndFormJsonContacts();
		JSONParser jParser = new JSONParser();
		String contactsPostUrl = "https://ws.app.example/contact/" + CommonUtils.getMyMobileNumber(AppController.getInstance());
		Log.i(TAG, "Contacts are posted in this URL : " + contactsPostUrl);
		JSONObject json = jParser.Jsonrequest_array(arrayContact, contactsPostUrl);
		// storeAllContacts catches every exception, so a null or malformed reply leaves the stored
		// contacts as they were.
		storeAllContacts(json);
		return null;
	}

	private synchronized String getAndFormJsonContacts() {
		try {
			JSONArray jaContacts = new JSONArray();
			ContentResolver cr = AppController.getInstance().getContentResolver();
			final String SORT = ContactsContract.Contacts.DISPLAY_NAME + " ASC";

			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, SORT);

			// With zero contacts this block is skipped and the method returns null rather than
			// "[]".
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					JSONObject contactJson = new JSONObject();
					String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
					String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					if (name != null) {
						// Quotes, apostrophes and backslashes are stripped from names; a null name
						// is sent as a single space so every entry has a "name".
						name = name.replace("\"", "").replace("'", "").replaceAll("\\\\", "");
					} else {
						name = " ";
					}
					contactJson.put("name", name);

					// Contacts with no phone number are never queried or sent.
					if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
						Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = ?", new String[] { id }, null);
						JSONArray numberArray = new JSONArray();
						while (pCur.moveToNext()) {
							JSONObject numberJson = new JSONObject();
							String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							// Example: "+1 (555) 010-2000" becomes "+15550102000".
							phoneNo = phoneNo.replaceAll("[^\\d+]", ""); // removes all chars except + and digits
							numberJson.put("rawNumber", phoneNo);
							numberArray.put(numberJson);
						}
						// A contact is sent only if at least one number row came back.
						if (numberArray.length() > 0) {
							contactJson.put("contacts", numberArray);
							jaContacts.put(contactJson);
						}
						pCur.close();
					}
				}
				cur.close();
				// The JSON writer's "\/" escapes turn back into "/"; the other escapes stay.
				String jsonFormattedString = jaContacts.toString().replace("\\/", "/");
				Log.i(TAG, "For json array to json contact to web : " + jsonFormattedString);
				return jsonFormattedString;
			}
			cur.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void storeAllContacts(JSONObject response) {
		DatabaseHandler db = new DatabaseHandler(AppController.getInstance());
		try {
			String status = response.getString("status");
			// Local contacts are cleared only after the server reports status "true" (any case);
			// otherwise existing rows stay.
			if (status.equalsIgnoreCase("true")) {
				db.deleteAllANDJOYContacts();
				JSONArray contacts = response.getJSONArray("content");
				for (int j = 0; j < contacts.length(); j++) {
					AllContacts myContact = new AllContacts();
					JSONObject json_data = contacts.getJSONObject(j);
					String contactName = (String) json_data.get("name");
					String primaryNumber = (String) json_data.get("primaryNumber");
					boolean haveJoy = (Boolean) json_data.get("haveJoy");
					// Contact ids are the position j in the reply, so they restart at 0 on each
					// sync; sub-contacts point back through the same j.
					myContact.setContactId(j + "");
					myContact.setContactName(contactName);
					myContact.setPrimaryNumber(primaryNumber);
					myContact.setHaveJoy(haveJoy);
					myContact.setIsFav(false);
					db.addAllContacts(myContact);

					// A missing "contacts" array throws to the outer catch and stops storing this
					// and all later contacts.
					JSONArray subContacts = json_data.getJSONArray("contacts");
					for (int k = 0; k < subContacts.length(); k++) {
						try {
							SubContact subContact = new SubContact();
							JSONObject numberJson = subContacts.getJSONObject(k);
							String rawNumber = (String) numberJson.get("rawNumber");
							String countryCode = (String) numberJson.get("countryCode");
							String mobileNumber = (String) numberJson.get("mobileNumber");
							String numberType = (String) numberJson.get("numberType");
							// The casts need JSON strings and booleans; any other value throws and
							// only this number is skipped.
							boolean isValid = (Boolean) numberJson.get("isValid");
							boolean isJoyCustomer = (Boolean) numberJson.get("isVivaTalkCustomer");
							// Unique only together with the main contact id, since k restarts for
							// each contact.
							subContact.setSubContactId(k + "");
							subContact.setRawNumber(rawNumber);
							subContact.setCountryCode(countryCode);
							subContact.setMobileNumber(mobileNumber);
							subContact.setNumberType(numberType);
							subContact.setIsValid(isValid);
							subContact.setIsJoy(isJoyCustomer);
							subContact.setMainContactId(j + "");
							db.addsubContact(subContact);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				Log.i(TAG, "Total contacts store in joy database : " + db.getAllContactsCount());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

}
