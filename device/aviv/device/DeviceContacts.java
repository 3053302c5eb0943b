// Stands in for the phone's contacts provider (ContactsContract), which Robolectric lacks: the device's part, filled by
// the start's console and the tests. It answers the contacts, phone-number and phone-lookup queries that the app makes.
package aviv.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Registered under the contacts authority by install, so the app's ContentResolver queries for
 * contacts, phone numbers and phone lookups all reach query. Writes through the resolver change
 * nothing; contacts come only from add.
 */
public class DeviceContacts extends ContentProvider {
    /**
     * Static so that the console, the tests and the provider instance Robolectric builds all share
     * one list. A contact's id is its 1-based position, and its numbers are kept joined, e.g.
     * {"2", "Ann", "555,556"}.
     */
    private static final List<String[]> contacts = new ArrayList<>(); // {id, name, numbers joined by ','}

    /** Puts the provider on the phone (once a test or the console runs). */
    public static void install() {
        // Cleared first so each run starts with no contacts and ids restart at 1.
        contacts.clear();
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** Saves a contact on the phone; its address in the provider. */
    public static Uri add(String name, String... numbers) {
        // The id is the size before adding plus one, and the returned Uri ends in that same value,
        // now the size. For example, the first contact gets id "1" and the Uri
        // Contacts.CONTENT_URI/1.
        contacts.add(new String[] {String.valueOf(contacts.size() + 1), name, String.join(",", numbers)});
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contacts.size()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Every answer lists contacts by name, ignoring case. Sorting a copy leaves the stored
        // order, which fixes the ids, as it is. projection, selection and sortOrder are not used.
        List<String[]> sorted = new ArrayList<>(contacts);
        sorted.sort(Comparator.comparing(c -> c[1].toLowerCase()));
        String path = uri.toString();
        // The URI's prefix picks the table: phone lookup first, then phone numbers, else the
        // contact list.
        if (path.startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())) {
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI});
            // Only digits are compared, and a number matches when either digit string ends with
            // the other. A lookup of "555-0100" finds a stored "+1 555 0100", since "5550100" ends
            // "15550100". An empty lookup matches nothing, and a contact gets one row per matching
            // number.
            String wanted = digits(uri.getLastPathSegment());
            for (String[] contact : sorted)
                for (String n : contact[2].split(","))
                    if (!wanted.isEmpty() && (digits(n).endsWith(wanted) || wanted.endsWith(digits(n))))
                        c.addRow(new Object[] {contact[0], contact[1], null});
            return c;
        }
        if (path.startsWith(Phone.CONTENT_URI.toString())) {
            MatrixCursor c = new MatrixCursor(new String[] {Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE});
            for (String[] contact : sorted)
                if (args == null || args.length == 0 || contact[0].equals(args[0]))
                    for (String n : contact[2].split(","))
                        c.addRow(new Object[] {contact[0], contact[0], contact[1], n, Phone.TYPE_MOBILE});
            return c;
        }
        MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.PHOTO_URI});
        for (String[] contact : sorted)
            c.addRow(new Object[] {contact[0], contact[1], contact[2].isEmpty() ? "0" : "1", null});
        return c;
    }

    private static String digits(String s) {
        // Keeps only the digits: "+1 (555) 0100" gives "15550100", and null gives "".
        return s == null ? "" : s.replaceAll("[^\\d]", "");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
