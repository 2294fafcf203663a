/*
 * Checks TACContactsModule through its package, as the bridge would. Each test gets a resumed
 * activity with READ_CONTACTS granted, seeds contacts through the in-memory provider where needed
 * and reads the Callback's arguments synchronously. The expected JSON pins down matching by word
 * prefix, visibility, name splitting, label names, deduplication by normalized number and
 * phone-before-email order. Other tests cover the silent cases (a short query, denied permission),
 * failing reads and the manifest's permission declarations.
 */
package co.obdania;

import static co.obdania.TACContactsExample.addContact;
import static co.obdania.TACContactsExample.addData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import android.text.TextUtils;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class TACContactsModuleTest {
    private static final String READ_CONTACTS = android.Manifest.permission.READ_CONTACTS;
    private Activity activity;
    private TACContactsModule module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(READ_CONTACTS);
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
        // Index 0 is the module because the package creates exactly one.
        module = (TACContactsModule) new TACContactsPackage().createNativeModules(context).get(0);
        context.onResume(activity);
    }

    /**
     * The provider is registered only when a test calls this.
     * failedReadOrNoActivityAnswersNullAndAMessage never calls it, so its query has no provider to
     * read from.
     */
    private ContentResolver contacts() {
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        return activity.getContentResolver();
    }

    /** What the callback received, or null when it was not called. */
    private Object[] search(String query) {
        // Stays null if the callback is not invoked before search returns, which is how the tests
        // detect that no answer came.
        final Object[][] answer = {null};
        module.search(query, new Callback() {
            @Override
            public void invoke(Object... args) {
                answer[0] = args;
            }
        });
        return answer[0];
    }

    @Test
    public void packageRegistersSearchThatAnswersMatchingVisibleContactsAsJson() {
        assertEquals("TACContacts", module.getName());
        assertTrue(module.getMethods().containsKey("search"));
        ContentResolver cr = contacts();
        // "Lima, Ana" matches "an" through its second word. The StructuredName row, not the
        // display name, supplies Ana as the given name and Lima as the family name.
        long ana = addContact(cr, "Lima, Ana");
        addData(cr, ana, StructuredName.CONTENT_ITEM_TYPE, "Lima, Ana", "Ana", "Lima", null);
        addData(cr, ana, Organization.CONTENT_ITEM_TYPE, "Obdania", null, null, null);
        // The expected entry shows the normalized +15550101 rather than "555 0101", labelled
        // Mobile.
        addData(cr, ana, Phone.CONTENT_ITEM_TYPE, "555 0101", Phone.TYPE_MOBILE, null, "+15550101");
        addData(cr, ana, Email.CONTENT_ITEM_TYPE, "ana@example.com", Email.TYPE_WORK, null, null);
        // Bob Stone has no word starting with "an", so he is absent from the answer.
        addData(cr, addContact(cr, "Bob Stone"), Phone.CONTENT_ITEM_TYPE, "555 0303", Phone.TYPE_HOME, null, "+15550303");
        ContentValues hidden = new ContentValues();
        hidden.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann Hidden");
        // An in_visible_group of 0 hides Ann, who would otherwise match, so the answer keeps only
        // Ana.
        hidden.put(ContactsContract.Contacts.IN_VISIBLE_GROUP, 0);
        long ann = ContentUris.parseId(cr.insert(ContactsContract.Contacts.CONTENT_URI, hidden));
        addData(cr, ann, Phone.CONTENT_ITEM_TYPE, "555 0404", Phone.TYPE_HOME, null, "+15550404");

        Object[] answer = search("an");

        assertEquals("[{\"familyName\":\"Lima\",\"givenName\":\"Ana\",\"organizationName\":\"Obdania\",\"phoneAndEmails\":["
                + "{\"label\":\"Mobile\",\"value\":\"+15550101\"},{\"label\":\"Work\",\"value\":\"ana@example.com\"}]}]", answer[0]);
        assertNull(answer[1]);
    }

    @Test
    public void noAnswerWithoutPermissionOrForAShortQuery() {
        // A single letter gets no callback at all, even with the permission granted.
        assertNull(search("a"));

        shadowOf(activity.getApplication()).denyPermissions(READ_CONTACTS);
        assertNull(search("an"));
        // Denied permission also gives no callback, but the module asks the current activity for
        // READ_CONTACTS.
        assertEquals(READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void entriesKeepEachNormalizedNumberOnceOrTheNumberWithoutOneWithGenericLabelsForOther() {
        ContentResolver cr = contacts();
        long antonio = addContact(cr, "Antonio Reis");
        // These two phones share +15550202 and are expected once. The numbers 0606 and 0707 have
        // no normalized form, so their raw text is kept. TYPE_OTHER is expected to read "Phone"
        // for phones and "Email" for emails.
        addData(cr, antonio, Phone.CONTENT_ITEM_TYPE, "(555) 0202", Phone.TYPE_OTHER, null, "+15550202");
        addData(cr, antonio, Phone.CONTENT_ITEM_TYPE, "+1 555 0202", Phone.TYPE_OTHER, null, "+15550202");
        // Inserted before 0606 but expected last, because emails follow phones in the answer.
        addData(cr, antonio, Email.CONTENT_ITEM_TYPE, "antonio@example.com", Email.TYPE_OTHER, null, null);
        addData(cr, antonio, Phone.CONTENT_ITEM_TYPE, "0606", Phone.TYPE_OTHER, null, null);
        addData(cr, antonio, Phone.CONTENT_ITEM_TYPE, "0707", Phone.TYPE_OTHER, null, null);
        // Andre matches "an" but has only a name row, so the expected answer omits him.
        addData(cr, addContact(cr, "Andre Nunes"), StructuredName.CONTENT_ITEM_TYPE, "Andre Nunes", "Andre", "Nunes", null);

        assertEquals("[{\"familyName\":\"Reis\",\"givenName\":\"Antonio\",\"organizationName\":\"\",\"phoneAndEmails\":["
                + "{\"label\":\"Phone\",\"value\":\"+15550202\"},{\"label\":\"Phone\",\"value\":\"0606\"},"
                + "{\"label\":\"Phone\",\"value\":\"0707\"},{\"label\":\"Email\",\"value\":\"antonio@example.com\"}]}]",
                search("an")[0]);
    }

    @Test
    public void displayNameSplitsAtFirstSpaceOrBecomesTheGivenName() {
        ContentResolver cr = contacts();
        // With no StructuredName row, "Ana Maria Silva" splits at the first space into given name
        // "Ana" and family name "Maria Silva". organizationName is an empty string, not null.
        addData(cr, addContact(cr, "Ana Maria Silva"), Phone.CONTENT_ITEM_TYPE, "555 0505", Phone.TYPE_MOBILE, null, "+15550505");
        // With no space, the whole display name becomes givenName and familyName is empty. The
        // TYPE_HOME email is labelled Home.
        addData(cr, addContact(cr, "Anabel"), Email.CONTENT_ITEM_TYPE, "anabel@example.com", Email.TYPE_HOME, null, null);

        assertEquals("[{\"familyName\":\"Maria Silva\",\"givenName\":\"Ana\",\"organizationName\":\"\",\"phoneAndEmails\":["
                + "{\"label\":\"Mobile\",\"value\":\"+15550505\"}]},{\"familyName\":\"\",\"givenName\":\"Anabel\","
                + "\"organizationName\":\"\",\"phoneAndEmails\":[{\"label\":\"Home\",\"value\":\"anabel@example.com\"}]}]",
                search("an")[0]);
    }

    @Test
    public void failedReadOrNoActivityAnswersNullAndAMessage() {
        // No provider is registered in this test, so the read fails. The test expects null
        // contacts and a non-empty message.
        Object[] answer = search("an");

        assertNull(answer[0]);
        assertFalse(TextUtils.isEmpty((String) answer[1]));

        // This context is never resumed and so has no current activity. The test expects the same
        // null-and-message answer.
        module = new TACContactsModule(new ReactApplicationContext(activity.getApplication()));
        answer = search("an");
        assertNull(answer[0]);
        assertFalse(TextUtils.isEmpty((String) answer[1]));
    }

    @Test
    public void manifestDeclaresReadContactsAndTheC2dMessagePermission() throws Exception {
        // The path is relative to the working directory, so this test must run from the project
        // root.
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");

        assertTrue(Pattern.compile("<uses-permission\\s+android:name=\"" + READ_CONTACTS + "\"").matcher(manifest).find());
        // Pattern.quote makes the name's dots match literally. This check wants a declaring
        // <permission> element, not a <uses-permission>.
        assertTrue(Pattern.compile("<permission\\s+android:name=\"" + Pattern.quote(Manifest.permission.C2D_MESSAGE) + "\"")
                .matcher(manifest).find());
    }
}
