/*
 * Holds one contact's family, given and organization names together with a list of labeled phone
 * or email entries; addEntry appends to the end, so entries keep the order in which they are
 * added.
 */
package co.obdania;

import java.util.ArrayList;

public class Contact {
    String familyName;
    String givenName;
    String organizationName;

    /**
     * Created empty by the constructor, so it is never null after construction.
     */
    ArrayList<phoneEmailEntry> phoneAndEmails;

    public Contact(String familyName, String givenName, String organizationName) {
        this.familyName = familyName;
        this.givenName = givenName;
        this.organizationName = organizationName;
        this.phoneAndEmails = new ArrayList<phoneEmailEntry>();
    }

    public void addEntry(String label, String value) {
        phoneAndEmails.add(new phoneEmailEntry(label, value));
    }

    public class phoneEmailEntry {
        private String label;
        private String value;

        public phoneEmailEntry(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }
}
