/*
 * Runs one search end to end and prints the callback's arguments instead of asserting them. It
 * registers StandInContactsProvider under the contacts authority, inserts three contacts through
 * the ContentResolver, finds the module by its name and resumes the context with the activity
 * before searching. TACContactsModuleTest reuses the addContact and addData helpers to seed its
 * rows.
 */
package co.obdania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the React Native bridge's part: builds an activity, fills the stand-in contacts provider, takes the module from
 * TACContactsPackage and calls search as JavaScript would. Run it with
 * {@code mvn -B -q test -Dtest=TACContactsExample -Dquery=an}.
 */
@RunWith(RobolectricTestRunner.class)
public class TACContactsExample {

    @Test
    public void search() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted before the search because the module tests expect no callback, and a permission
        // request, when READ_CONTACTS is denied.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // Must run before the inserts below, since every insert and query goes through this
        // provider's in-memory tables.
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        ContentResolver cr = activity.getContentResolver();

        long ana = addContact(cr, "Ana Lima");
        addData(cr, ana, StructuredName.CONTENT_ITEM_TYPE, "Ana Lima", "Ana", "Lima", null);
        addData(cr, ana, Organization.CONTENT_ITEM_TYPE, "Obdania", null, null, null);
        addData(cr, ana, Phone.CONTENT_ITEM_TYPE, "555 0101", Phone.TYPE_MOBILE, null, "+15550101");
        addData(cr, ana, Email.CONTENT_ITEM_TYPE, "ana@example.com", Email.TYPE_WORK, null, null);
        // "Antunes" starts with "an", so Daniel matches. His two phones share the normalized
        // number +15550202, and the module tests expect one entry for such a pair.
        long dan = addContact(cr, "Daniel Antunes Costa");
        addData(cr, dan, Phone.CONTENT_ITEM_TYPE, "(555) 0202", Phone.TYPE_HOME, null, "+15550202");
        addData(cr, dan, Phone.CONTENT_ITEM_TYPE, "+1 555 0202", Phone.TYPE_HOME, null, "+15550202");
        // Matches "an" but has no phone or email, a case the module tests expect to be left out of
        // the answer.
        long andre = addContact(cr, "Andre Nunes");
        addData(cr, andre, StructuredName.CONTENT_ITEM_TYPE, "Andre Nunes", "Andre", "Nunes", null);

        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
        TACContactsModule module = null;
        for (NativeModule candidate : new TACContactsPackage().createNativeModules(context)) {
            if ("TACContacts".equals(candidate.getName())) {
                module = (TACContactsModule) candidate;
            }
        }
        // Gives the context a current activity. The module test that builds an unresumed context
        // expects a null result and an error message instead.
        context.onResume(activity);

        // A one-element array lets the anonymous callback record that it ran. The check below
        // relies on the callback running before search returns.
        final boolean[] answered = {false};
        // The query comes from the "query" system property and defaults to "an". A one-letter
        // query gets no answer at all.
        module.search(System.getProperty("query", "an"), new Callback() {
            @Override
            public void invoke(Object... args) {
                answered[0] = true;
                // args[0] is the JSON array string of matches and args[1] is the error message,
                // and the tests expect one of them to be null.
                System.out.println("contacts: " + args[0]);
                System.out.println("error: " + args[1]);
            }
        });
        if (!answered[0]) {
            System.out.println("no answer came");
        }
    }

    static long addContact(ContentResolver cr, String displayName) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, displayName);
        // The provider builds the returned URI from the new row id, so parseId yields the contact
        // id that addData needs.
        return ContentUris.parseId(cr.insert(ContactsContract.Contacts.CONTENT_URI, values));
    }

    /** data2 is the type of a phone or email, or the given name; data3 the label or family name. */
    static void addData(ContentResolver cr, long contactId, String mimetype, String data1, Object data2, String data3,
                        String data4) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, contactId);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        values.put(ContactsContract.Data.DATA1, data1);
        // Integer types such as Phone.TYPE_MOBILE are stored as their text, and null stays null
        // rather than becoming "null".
        values.put(ContactsContract.Data.DATA2, data2 == null ? null : data2.toString());
        values.put(ContactsContract.Data.DATA3, data3);
        // For phones, data4 holds the normalized number, which the tests expect as the entry's
        // value when it is present.
        values.put(ContactsContract.Data.DATA4, data4);
        cr.insert(ContactsContract.Data.CONTENT_URI, values);
    }
}
