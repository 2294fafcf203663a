/*
 * Exposes a contact search to React Native JavaScript under the name returned by getName. The
 * search needs a current activity and the READ_CONTACTS permission; if the permission is missing
 * it requests it and returns without calling the callback. For each matching visible contact it
 * runs a second query over that contact's data rows, collects names, the company and unique phone
 * numbers and emails, and builds Contact objects that Gson turns into a JSON array. The callback
 * receives the JSON and a null error on success, or a null result and a message on failure.
 */
package co.obdania;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;

import java.util.ArrayList;

class TACContactsModule extends ReactContextBaseJavaModule {

    TACContactsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "TACContacts";
    }

    @ReactMethod
    public void search(String searchString, Callback callback) {
        String contactString = null;
        String errorMessage = null;
        Cursor cursor = null, c = null;

        // The activity supplies the permission check, the content resolver and the resources used
        // for labels, so without one the call ends at once with an error.
        if (this.getCurrentActivity() == null) {
            callback.invoke(null, "No current activity.");
            return;
        }
        if (ActivityCompat.checkSelfPermission(this.getCurrentActivity(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permissions so we ask for them.
            // TODO: Take care of rejecting the permission too.
            ActivityCompat.requestPermissions(this.getCurrentActivity(), new String[]{android.Manifest.permission.READ_CONTACTS}, 0);
            // The callback is not invoked on this path, so the JavaScript caller gets no reply for
            // this call even if the user later grants the permission.
            return;
        }
        // Search strings shorter than two characters also return without invoking the callback.
        if (searchString.length() < 2) {
            return;
        }
        try {
            ArrayList<Contact> contactList = new ArrayList<Contact>();
            ContentResolver cr = this.getCurrentActivity().getContentResolver();
            // The encoded search string is appended as a path segment of the filter URI, so
            // characters such as spaces or slashes stay part of the search text.
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                    Uri.encode(searchString));
            String[] PROJECTION = new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,};
            String SELECTION = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
            // Rows are sorted by display name, so the resulting JSON array follows that order.
            cursor = cr.query(uri, PROJECTION, SELECTION, null, ContactsContract.Contacts.DISPLAY_NAME);
            while (cursor.moveToNext()) {
                String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                // Starting from empty strings lets the TextUtils.isEmpty checks below treat a
                // field as unset until the first row with a non-empty value fills it.
                String givenName = "", familyName = "", organizationName = "";
                ArrayList<String> phoneOrEmailValues = new ArrayList<String>();
                // Kept parallel to phoneOrEmailValues: a label is added only together with a new
                // value, so index i in both lists describes the same entry.
                ArrayList<String> phoneOrEmailLabels = new ArrayList<String>();
                final String[] projection = {
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Email.ADDRESS,
                        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME};
                String where = ContactsContract.Data.CONTACT_ID + " = ? AND (" + ContactsContract.Data.MIMETYPE + " = ? OR " + ContactsContract.Data.MIMETYPE + " = ? OR " + ContactsContract.Data.MIMETYPE + " = ? OR " + ContactsContract.Data.MIMETYPE + " = ?)";
                // The arguments fill the five placeholders of the where clause in order: the
                // contact id, then the name, organization, phone and email MIME types.
                String[] selectionArgs = {contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
                c = cr.query(ContactsContract.Data.CONTENT_URI, projection, where, selectionArgs, ContactsContract.Data.DATA1);
                while (c.moveToNext()) {
                    /* Everything is read for every contact; contacts without a phone or email
                       are filtered out afterwards. */
                    if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndex(ContactsContract.Data.MIMETYPE)))) {
                        // Each name field takes the first non-empty value seen; later name rows
                        // only fill fields that are still empty, and displayName from the outer
                        // query is replaced only if it was empty.
                        if (TextUtils.isEmpty(givenName)) {
                            givenName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                        }
                        if (TextUtils.isEmpty(familyName)) {
                            familyName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                        }
                        if (TextUtils.isEmpty(displayName)) {
                            displayName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                        }

                    } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndex(ContactsContract.Data.MIMETYPE)))) {
                        if (TextUtils.isEmpty(organizationName)) {
                            organizationName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                        }
                    } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndex(ContactsContract.Data.MIMETYPE)))) {
                        // Duplicates are detected on the normalized number, so the same number
                        // stored in different formats is kept once; without one, the number as stored.
                        String phone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                        if (TextUtils.isEmpty(phone)) {
                            phone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        }
                        // Phones and emails share one list, so a value already present from either
                        // kind is skipped along with its label.
                        if (!phoneOrEmailValues.contains(phone)) {
                            phoneOrEmailValues.add(phone);
                            // DATA2 holds the numeric type for both phone and email rows;
                            // getTypeLabelResource maps it to a string resource, localized by the
                            // activity's resources.
                            int type = c.getInt(c.getColumnIndex(ContactsContract.Data.DATA2));
                            String label = this.getCurrentActivity().getResources().getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
                            // An empty label or one equal to "other" in any letter case becomes
                            // the generic "Phone".
                            if (TextUtils.isEmpty(label) || "other".equalsIgnoreCase(label)) {
                                label = "Phone";
                            }
                            phoneOrEmailLabels.add(label);
                        }
                    } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndex(ContactsContract.Data.MIMETYPE)))) {
                        String email = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                        if (!phoneOrEmailValues.contains(email)) {
                            phoneOrEmailValues.add(email);
                            int type = c.getInt(c.getColumnIndex(ContactsContract.Data.DATA2));
                            String label = this.getCurrentActivity().getResources().getString(ContactsContract.CommonDataKinds.Email.getTypeLabelResource(type));
                            // Same fallback as for phones, with "Email" as the generic label.
                            if (TextUtils.isEmpty(label) || "other".equalsIgnoreCase(label)) {
                                label = "Email";
                            }
                            phoneOrEmailLabels.add(label);
                        }
                    }
                }
                c.close();
                // A contact is kept only when it has at least one phone or email and some
                // non-empty name; one with only a company name is dropped.
                if ((phoneOrEmailValues.size() > 0) && (!TextUtils.isEmpty(familyName) || !TextUtils.isEmpty(givenName) || !TextUtils.isEmpty(displayName))) {
                    if (TextUtils.isEmpty(familyName) && TextUtils.isEmpty(givenName)) {
                        // The name is split at the first space: "Ana Maria Silva" gives index 3,
                        // so givenName is "Ana" and familyName is " Maria Silva" trimmed to "Maria
                        // Silva".
                        if (displayName.contains(" ")) {
                            // We assume <first name> <last name> to be the norm.
                            givenName = displayName.substring(0, displayName.indexOf(" ")).trim();
                            familyName = displayName.substring(displayName.indexOf(" ")).trim();
                        } else {
                            // If we can't dissect more from the name then we just call
                            // the givenName whatever the display name is.
                            givenName = displayName;
                        }
                    }

                    Contact parsedContact = new Contact(familyName, givenName, organizationName);
                    // Labels and values are paired by index, relying on the two lists growing
                    // together.
                    for (int i = 0; i < phoneOrEmailValues.size(); i++) {
                        parsedContact.addEntry(phoneOrEmailLabels.get(i), phoneOrEmailValues.get(i));
                    }
                    contactList.add(parsedContact);
                }
            }
            cursor.close();
            // When no contact matches, the JSON is an empty array rather than null.
            contactString = new Gson().toJson(contactList);
        } catch (Exception e) {
            // Either cursor may still be open when a query or read throws, so each one that was
            // assigned is closed here.
            if (cursor != null) {
                cursor.close();
            }
            if (c != null) {
                c.close();
            }
            // An exception whose message is null or empty falls back to a generic error text, so
            // the callback always gets a non-empty error on failure.
            if (TextUtils.isEmpty(e.getMessage())) {
                errorMessage = "Error retrieving contacts.";
            } else {
                errorMessage = e.getMessage();
            }
        }
        // Passing callback
        callback.invoke(contactString, errorMessage);
    }
}
