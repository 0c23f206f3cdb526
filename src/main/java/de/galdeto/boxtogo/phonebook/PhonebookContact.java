/*
 * Groups the PhonebookEntry rows that make up one contact, one row per number, and turns them into
 * XML or vCard text. Contact-wide values such as name, category, email, ring settings, times and
 * ids are read from entry 0 and written to every entry. The list stays consistent only if callers
 * change those values through the setters here rather than on a single entry. On an empty list the
 * getters return -1, null or Integer.MAX_VALUE and the setters do nothing. Per-number values are
 * reached by list position, and positions out of range are ignored. Both serializers only read
 * this state through the getters.
 */
package de.galdeto.boxtogo.phonebook;

import android.graphics.Bitmap;

import de.galdeto.boxtogo.utils.Base64;
import de.galdeto.boxtogo.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * An instance of this class wraps a single contact of the FRITZ!Box phonebook.
 *
 * @see PhonebookEntry
 */
public class PhonebookContact extends ArrayList<PhonebookEntry> {

    /**
     * Fixed because ArrayList is Serializable, so serialized contacts stay readable while the
     * class shape matches.
     */
    private static final long serialVersionUID = -1528497725693169309L;

    /**
     * Writes each entry's own toString followed by a newline, so three entries give three lines
     * and an empty contact gives an empty string.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < this.size(); i++ ) {
            sb.append(get(i).toString()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Builds a single-line XML document with no whitespace between tags. The sections appear in
     * this order: category, person, telephony, services, setup, optional doorphone, mod_time and
     * optional uniqueid. The mod_time value is the contact's modTime in whole seconds, or the
     * current time when modTime is null. Integer division truncates, so 90,999 ms becomes 90.
     */
    public String toXmlString() {
        StringBuilder ret = new StringBuilder();
        // Each section gets its own builder so that, once its contents are known, it can be
        // wrapped in an opening and closing tag or replaced by a self-closing tag.
        StringBuilder retVoIP = new StringBuilder();
        StringBuilder retServices = new StringBuilder();
        StringBuilder retSetup = new StringBuilder();
        ret.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        ret.append("<contact>");
        // Any value of 0 or less, including the -1 an empty contact returns, produces the empty
        // tag; category 2 gives <category>2</category>.
        String category = "<category/>";
        if ( getCategory() > 0 ) {
            category = "<category>" + getCategory() + "</category>";
        }
        ret.append(category);
        StringBuilder retPerson = new StringBuilder();
        retPerson.append("<person>");
        retPerson.append("<realName>").append(Tools.escapeXMLString(getRealName())).append("</realName>");
        // The imageURL element is left out entirely when the URL is null or empty.
        if ( Tools.isNotEmpty(getImageUrl()) ) {
            retPerson.append("<imageURL>").append(Tools.escapeXMLString(getImageUrl())).append("</imageURL>");
        }
        retPerson.append("</person>");
        ret.append(retPerson);
        // nid is the entry count, and the loop below numbers the entries from 0, so three entries
        // give nid="3" and ids 0, 1 and 2.
        ret.append("<telephony nid=\"").append(size()).append("\">");
        // i and id advance together, so each number's id always equals its list position.
        for ( int i = 0, id = 0; i < size(); i++, id++ ) {
            // Empty by default so that no attribute is written. A quick dial of 5 becomes `
            // quickdial="5"`, and the leading space separates it from the previous attribute.
            String quickDial = "";
            if ( get(i).getQuickDial() > 0 ) {
                quickDial = " quickdial=\"" + get(i).getQuickDial() + "\"";
            }
            String vanity = "";
            // Like quickdial, the vanity attribute is written only when it is present, with its
            // own leading space.
            if ( Tools.isNotEmpty(get(i).getVanity()) ) {
                vanity = " vanity=\"" + get(i).getVanity() + "\"";
            }
            // Attributes come in the order id, type, prio, then the optional vanity and quickdial,
            // and the entry's number is the element's text content.
            retVoIP.append("<number id=\"").append(id).append("\" type=\"").append(Tools.unNull(get(i).getType())).append("\" prio=\"").append(get(i).getPrio()).append("\" ").append(vanity).append(quickDial).append(">").append(get(i).getNumber()).append("</number>");
        }
        ret.append(retVoIP);
        ret.append("</telephony>");
        // Email is the only service written, so services holds at most one element.
        if ( Tools.isNotEmpty(getEmail()) ) {
            retServices.append("<email>").append(Tools.escapeXMLString(getEmail())).append("</email>");
        }
        // if there are no services just write a self closing tag
        if ( Tools.isNotEmpty(retServices.toString()) ) {
            // insert(0, ...) wraps content that was already collected instead of building a second
            // buffer.
            retServices.insert(0, "<services>").append("</services>");
        } else {
            retServices.append("<services/>");
        }
        ret.append(retServices);
        // Ring tone and ring volume are each written only if non-empty; when both are empty the
        // setup section collapses to a self-closing tag below.
        if ( Tools.isNotEmpty(getRingTone()) ) {
            retSetup.append("<ringTone>").append(getRingTone()).append("</ringTone>");
        }
        if ( Tools.isNotEmpty(getRingVolume()) ) {
            retSetup.append("<ringVolume>").append(getRingVolume()).append("</ringVolume>");
        }
        // if there are no setup settings just write a self closing tag
        if ( Tools.isNotEmpty(retSetup.toString()) ) {
            retSetup.insert(0, "<setup>").append("</setup>");
        } else {
            retSetup.append("<setup/>");
        }
        ret.append(retSetup);
        // Appended only when a doorphone value is present; otherwise nothing at all is written for
        // it.
        if ( Tools.isNotEmpty(getFeaturesDoorphone()) ) {
            ret.append("<features doorphone=\"").append(getFeaturesDoorphone()).append("\"/>");
        }
        // modification time in seconds
        ret.append("<mod_time>").append(String.valueOf((getModTime() != null ? getModTime() : Calendar.getInstance()).getTimeInMillis() / 1000)).append("</mod_time>");
        // An empty contact reports -1 and gets no uniqueid element, while an id of 0 is still
        // written.
        if ( getUniqueId() >= 0 ) {
            ret.append("<uniqueid>").append(getUniqueId()).append("</uniqueid>");
        }
        ret.append("</contact>");
        return ret.toString();
    }

    /**
     * Builds vCard 3.0 text with CRLF after every line: the formatted name, one TEL line per
     * entry, a PHOTO line when a bitmap is given, an EMAIL line when email is non-empty, then END.
     * No state is changed, and a null bitmap just omits the photo.
     */
    public String toVcfString(Bitmap bitmap) {
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VCARD\r\n");
        sb.append("VERSION:3.0\r\n");
        sb.append("FN:" + getRealName());
        sb.append("\r\n");
        // TEL uses each entry's naked number rather than getNumber, with the entry's type placed
        // as the TYPE parameter; entries are written in list order.
        for ( PhonebookEntry phonebookEntry : this ) {
            sb.append("TEL;TYPE=").append(phonebookEntry.getType()).append(":").append(phonebookEntry.getNakedNumber());
            sb.append("\r\n");
        }
        if ( bitmap != null ) {
            // The bitmap is compressed to JPEG at quality 100 in memory, and the whole byte array
            // is Base64-encoded onto a single PHOTO line.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            sb.append("PHOTO;ENCODING=B;TYPE=JPEG:").append(Base64.encodeToString(bos.toByteArray(), false));
            sb.append("\r\n");
        }
        // The EMAIL line is only added when an address is set, and it is always marked PREF and
        // INTERNET.
        if ( Tools.isNotEmpty(getEmail()) ) {
            sb.append("EMAIL;TYPE=PREF,INTERNET:").append(getEmail());
            sb.append("\r\n");
        }
        sb.append("END:VCARD\r\n");
        return sb.toString();
    }

    //CHECKSTYLE DISABLE
    ///////////////////////////////////////////////////////////////////////////
    // Getter + Setter
    ///////////////////////////////////////////////////////////////////////////
    /**
     * All PhonebookEntries of this PhonebookContact have the same id - returns the valid id when PhonebookEntries exists otherwise -1.
     *
     * @return the id
     */
    public long getId() {
        // Only entry 0 is consulted, so if entries disagree, the values in later entries are never
        // seen.
        return size() > 0 ? get(0).getId() : -1;
    }

    /**
     * Sets the id of the PhonebookContact and all PhonebookEntries to the given id.
     *
     * @param id the id to set
     */
    public void setId(long id) {
        // Every entry is updated, which keeps getId consistent; called on an empty contact it has
        // no effect, so set ids after adding entries.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setId(id);
        }
    }

    /**
     * All PhonebookEntries of this PhonebookContact have the same boxId - returns the valid boxId when PhonebookEntries exists otherwise Integer.MAX_VALUE (invalid).
     *
     * @return the boxId
     */
    public int getBoxId() {
        // The empty-contact sentinel here is Integer.MAX_VALUE, not -1 as in the other id getters,
        // so callers must test against that value.
        return size() > 0 ? get(0).getBoxId() : Integer.MAX_VALUE;
    }

    /**
     * Sets the boxId of the PhonebookContact and all PhonebookEntries to the given boxId.
     *
     * @param boxId the boxId to set
     */
    public void setBoxId(int boxId) {
        // Updates every entry in place; entries added later keep their own boxId until this is
        // called again.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setBoxId(boxId);
        }
    }

    /**
     * All PhonebookEntries of this PhonebookContact have the same phonebookId - returns the valid phonebookId when PhonebookEntries exists otherwise -1.
     *
     * @return the phonebookId
     */
    public int getPhonebookId() {
        // Returns -1 for an empty contact, the same value an entry might hold, so the two cases
        // cannot be told apart here.
        return size() > 0 ? get(0).getPhonebookId() : -1;
    }

    /**
     * Sets the phonebookId of the PhonebookContact and all PhonebookEntries to the given phonebookId.
     *
     * @param phonebookId the phonebookId to set
     */
    public void setPhonebookId(int phonebookId) {
        // Loops over all entries; with none present the call is a no-op.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setPhonebookId(phonebookId);
        }
    }

    /**
     * All PhonebookEntries of this PhonebookContact have the same phonebookOrderedId - returns the valid phonebookOrderedId when PhonebookEntries exists otherwise -1.
     *
     * @return the phonebookOrderedId
     */
    public int getPhonebookOrderedId() {
        // Reads entry 0 only; -1 marks an empty contact.
        return size() > 0 ? get(0).getPhonebookOrderedId() : -1;
    }

    /**
     * Sets the phonebookOrderedId of the PhonebookContact and all PhonebookEntries to the given phonebookOrderedId.
     *
     * @param phonebookOrderedId the phonebookOrderedId to set
     */
    public void setPhonebookOrderedId(int phonebookOrderedId) {
        // Applies the value to all current entries.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setPhonebookOrderedId(phonebookOrderedId);
        }
    }

    /**
     * All PhonebookEntries of this PhonebookContact have the same phonebookName - returns the valid phonebookName when PhonebookEntries exists otherwise null.
     *
     * @return the phonebookName
     */
    public String getPhonebookName() {
        // null both for an empty contact and for an entry with no name set.
        return size() > 0 ? get(0).getPhonebookName() : null;
    }

    /**
     * Sets the phonebookName of the PhonebookContact and all PhonebookEntries to the given phonebookName.
     *
     * @param phonebookName the phonebookName to set
     */
    public void setPhonebookName(String phonebookName) {
        // Updates every entry; later additions are not touched.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setPhonebookName(phonebookName);
        }
    }

    /**
     * All PhonebookEntries of this PhonebookContact have the same category - returns the valid category when PhonebookEntries exists otherwise -1.
     *
     * @return the category
     */
    public int getCategory() {
        // toXmlString relies on this: the -1 from an empty contact is at or below 0 and so yields
        // <category/>.
        return size() > 0 ? get(0).getCategory() : -1;
    }

    /**
     * Sets the category of the PhonebookContact and all PhonebookEntries to the given category.
     *
     * @param category the category to set
     */
    public void setCategory(int category) {
        // Keeps the category identical across entries so getCategory's entry-0 read stays
        // representative.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setCategory(category);
        }
    }

    /**
     * All PhonebookEntries of this PhonebookContact have the same realName - returns the valid realName when PhonebookEntries exists otherwise null.
     *
     * @return the realName
     */
    public String getRealName() {
        // Feeds both the XML realName element and the vCard FN line.
        return size() > 0 ? get(0).getRealName() : null;
    }

    /**
     * Sets the realName of the PhonebookContact and all PhonebookEntries to the given realName.
     *
     * @param realName the realName to set
     */
    public void setRealName(String realName) {
        // Writing to every entry keeps the name returned by getRealName the same whichever entry
        // is first.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setRealName(realName);
        }
    }

    /**
     * Returns the first name of the first PhonebookEntry when PhonebookEntries exists otherwise null.
     *
     * @return the first name
     */
    public String getFirstName() {
        // Unlike the contact-wide values, first and last name are not documented as shared, but
        // they are still read from entry 0 only.
        return size() > 0 ? get(0).getFirstName() : null;
    }

    /**
     * Sets the first name of all PhonebookEntries to the given first name.
     *
     * @param firstName the first name
     */
    public void setFirstName(String firstName) {
        // Sets the same first name on every entry.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setFirstName(firstName);
        }
    }

    /**
     * Returns the last name of the first PhonebookEntry when PhonebookEntries exists otherwise null.
     *
     * @return the last name
     */
    public String getLastName() {
        // Read from entry 0 only; null for an empty contact.
        return size() > 0 ? get(0).getLastName() : null;
    }

    /**
     * Sets the last name of all PhonebookEntries to the given last name.
     *
     * @param lastName the last name
     */
    public void setLastName(String lastName) {
        // Sets the same last name on every entry.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setLastName(lastName);
        }
    }

    /**
     * Sets the first and last name of all PhonebookEntries from the given name.
     *
     * @param firstAndLastName the new name of the phonebook contact
     */
    public void setFirstAndLastName(String firstAndLastName) {
        // Each entry splits the combined name itself via its own setFirstAndLastName; this method
        // only forwards the same string to all of them.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setFirstAndLastName(firstAndLastName);
        }
    }

    /**
     * All PhonebookEntries of this PhonebookContact have the same imageUrl - returns the valid imageUrl when PhonebookEntries exists otherwise null.
     *
     * @return the imageUrl
     */
    public String getImageUrl() {
        // Used by toXmlString, which writes imageURL only when this is non-empty.
        return size() > 0 ? get(0).getImageUrl() : null;
    }

    /**
     * Sets the imageUrl of the PhonebookContact and all PhonebookEntries to the given imageUrl.
     *
     * @param imageUrl the imageUrl to set
     */
    public void setImageUrl(String imageUrl) {
        // Applied to every entry so the contact reports one image URL.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setImageUrl(imageUrl);
        }
    }

    /**
     * Returns the number of the PhonebookEntry stored at position. If position is whithin bounds of this PhonebookContact the valid number will be returned
     * otherwise null.
     *
     * @param position the position of the PhonebookEntry whichs number should be returned
     * @return the number when position is in bounds otherwise null
     */
    public String getNumber(int position) {
        // The range check replaces ArrayList's IndexOutOfBoundsException with null. For a contact
        // of size 2, positions 0 and 1 return numbers, while 2 and -1 return null.
        return position >= 0 && position < size() ? get(position).getNumber() : null;
    }

    /**
     * Sets the number of the PhonebookEntry stored at position to the given number.
     *
     * @param position the position of the PhonebookEntry whichs number should be set
     * @param number   the number to set
     */
    public void setNumber(int position, String number) {
        // A position outside the list is ignored without any error, so a failed write leaves no
        // trace.
        if ( position >= 0 && position < size() ) {
            get(position).setNumber(number);
        }
    }

    /**
     * Returns the naked number of the PhonebookEntry stored at position. If position is whithin bounds of this PhonebookContact the valid naked number will be returned
     * otherwise null.
     *
     * @param position the position of the PhonebookEntry whichs naked number should be returned
     * @return the naked number
     */
    public String getNakedNumber(int position) {
        // Same bounds rule as getNumber; out-of-range positions return null.
        return position >= 0 && position < size() ? get(position).getNakedNumber() : null;
    }

    /**
     * Sets the nakedNumber of the PhonebookEntry stored at position to the given naked number.
     *
     * @param position    the position of the PhonebookEntry whichs naked number should be set
     * @param nakedNumber the nakedNumber to set
     */
    public void setNakedNumber(int position, String nakedNumber) {
        // Silently ignored outside 0 to size-1.
        if ( position >= 0 && position < size() ) {
            get(position).setNakedNumber(nakedNumber);
        }
    }

    /**
     * Returns the extended number of the PhonebookEntry stored at position. If position is whithin bounds of this PhonebookContact the valid extended number will be returned
     * otherwise null.
     *
     * @param position the position of the PhonebookEntry whichs extended number should be returned
     * @return the number when position is in bounds otherwise null
     */
    public String getExtendedNumber(int position) {
        // Out-of-range positions return null rather than throwing.
        return position >= 0 && position < size() ? get(position).getExtendedNumber() : null;
    }

    /**
     * Sets the extendedNumber of the PhonebookEntry stored at position to the given extendedNumber.
     *
     * @param position       the position of the PhonebookEntry whichs extendedNumber should be set
     * @param extendedNumber the extendedNumber to set
     */
    public void setExtendedNumber(int position, String extendedNumber) {
        // Writes only when the position exists.
        if ( position >= 0 && position < size() ) {
            get(position).setExtendedNumber(extendedNumber);
        }
    }

    /**
     * Returns the type of the PhonebookEntry stored at position. If position is whithin bounds of this PhonebookContact the valid type will be returned otherwise null.
     *
     * @param position the position of the PhonebookEntry whichs type should be returned
     * @return the type when position is in bounds otherwise null
     */
    public String getType(int position) {
        // null for an out-of-range position; toXmlString reads the type directly from each entry
        // instead.
        return position >= 0 && position < size() ? get(position).getType() : null;
    }

    /**
     * Sets the type of the PhonebookEntry stored at position to the given type.
     *
     * @param position the position of the PhonebookEntry whichs type should be set
     * @param type     the type to set
     */
    public void setType(int position, String type) {
        // Out-of-range writes are dropped.
        if ( position >= 0 && position < size() ) {
            get(position).setType(type);
        }
    }

    /**
     * Returns the numberId of the PhonebookEntry stored at position. If position is whithin bounds of this PhonebookContact the valid numberId will be returned
     * otherwise -1.
     *
     * @param position the position of the PhonebookEntry whichs numberId should be returned
     * @return the numberId
     */
    public int getNumberId(int position) {
        // The -1 returned for a bad position cannot be told apart from an entry whose numberId is
        // -1.
        return position >= 0 && position < size() ? get(position).getNumberId() : -1;
    }

    /**
     * Sets the numberId of the PhonebookEntry stored at position to the given numberId.
     *
     * @param position the position of the PhonebookEntry whichs numberId should be set
     * @param numberId the numberId to set
     */
    public void setNumberId(int position, int numberId) {
        // No effect for positions outside the list.
        if ( position >= 0 && position < size() ) {
            get(position).setNumberId(numberId);
        }
    }

    /**
     * Returns the quickDial of the PhonebookEntry stored at position. If position is whithin bounds of this PhonebookContact the valid quickDial will be returned
     * otherwise -1.
     *
     * @param position the position of the PhonebookEntry whichs quickDial should be returned
     * @return the quickDial
     */
    public int getQuickDial(int position) {
        // A bad position gives -1, which toXmlString would treat like "no quick dial" because it
        // writes the attribute only when the value is above 0.
        return position >= 0 && position < size() ? get(position).getQuickDial() : -1;
    }

    /**
     * Sets the quickDial of the PhonebookEntry stored at position to the given quickDial.
     *
     * @param position  the position of the PhonebookEntry whichs quickDial should be set
     * @param quickDial the quickDial to set
     */
    public void setQuickDial(int position, int quickDial) {
        // Ignored when the position is outside the list.
        if ( position >= 0 && position < size() ) {
            get(position).setQuickDial(quickDial);
        }
    }

    /**
     * Returns the quickDialType of the PhonebookEntry stored at position. If position is whithin bounds of this PhonebookContact the valid quickDialType will be returned
     * otherwise null.
     *
     * @param position the position of the PhonebookEntry whichs quickDialType should be returned
     * @return the quickDialType when position is in bounds otherwise null
     */
    public String getQuickDialType(int position) {
        // null when the position is outside the list.
        return position >= 0 && position < size() ? get(position).getQuickDialType() : null;
    }

    /**
     * Sets the quickDialType of the PhonebookEntry stored at position to the given quickDialType.
     *
     * @param position      the position of the PhonebookEntry whichs quickDialType should be set
     * @param quickDialType the quickDialType to set
     */
    public void setQuickDialType(int position, String quickDialType) {
        // Written only for an existing position.
        if ( position >= 0 && position < size() ) {
            get(position).setQuickDialType(quickDialType);
        }
    }

    /**
     * Returns the priority of the PhonebookEntry stored at position. If position is whithin bounds of this PhonebookContact the valid priority will be returned
     * otherwise -1.
     *
     * @param position the position of the PhonebookEntry whichs priority should be returned
     * @return the priority
     */
    public int getPrio(int position) {
        // Returns -1 for an out-of-range position; the value is written as the prio attribute in
        // toXmlString.
        return position >= 0 && position < size() ? get(position).getPrio() : -1;
    }

    /**
     * Sets the priority of the PhonebookEntry stored at position to the given priority.
     *
     * @param position the position of the PhonebookEntry whichs priority should be set
     * @param prio     the prio to set
     */
    public void setPrio(int position, int prio) {
        // Out-of-range positions are skipped.
        if ( position >= 0 && position < size() ) {
            get(position).setPrio(prio);
        }
    }

    /**
     * Returns the vanity String of the PhonebookEntry stored at position. If position is whithin bounds of this PhonebookContact the valid vanity String will be returned
     * otherwise null.
     *
     * @param position the position of the PhonebookEntry whichs vanity String should be returned
     * @return the vanity String when position is in bounds otherwise null
     */
    public String getVanity(int position) {
        // null for a bad position; an empty vanity suppresses the vanity attribute in XML.
        return position >= 0 && position < size() ? get(position).getVanity() : null;
    }

    /**
     * Sets the vanity String of the PhonebookEntry stored at position to the given vanity String.
     *
     * @param position the position of the PhonebookEntry whichs vanity String should be set
     * @param vanity   the vanity String to set
     */
    public void setVanity(int position, String vanity) {
        // Dropped silently when the position is out of range.
        if ( position >= 0 && position < size() ) {
            get(position).setVanity(vanity);
        }
    }

    /**
     * All PhonebookEntries of this PhonebookContact have the same email - returns the valid email when PhonebookEntries exists otherwise null.
     *
     * @return the email
     */
    public String getEmail() {
        // Source of the XML email service and of the vCard EMAIL line; both are skipped when this
        // is null or empty.
        return size() > 0 ? get(0).getEmail() : null;
    }

    /**
     * Sets the email of the PhonebookContact and all PhonebookEntries to the given email.
     *
     * @param email the email to set
     */
    public void setEmail(String email) {
        // Sets the same address on all entries.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setEmail(email);
        }
    }

    /**
     * All PhonebookEntries of this PhonebookContact have the same ringTone - returns the valid ringTone when PhonebookEntries exists otherwise null.
     *
     * @return the ringTone
     */
    public String getRingTone() {
        // Source of the XML ringTone element, which is omitted when this is empty.
        return size() > 0 ? get(0).getRingTone() : null;
    }

    /**
     * Sets the ringTone of the PhonebookContact and all PhonebookEntries to the given ringTone.
     *
     * @param ringTone the ringTone to set
     */
    public void setRingTone(String ringTone) {
        // Applied to every entry.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setRingTone(ringTone);
        }
    }

    /**
     * All PhonebookEntries of this PhonebookContact have the same ringVolume - returns the valid ringVolume when PhonebookEntries exists otherwise null.
     *
     * @return the ringVolume
     */
    public String getRingVolume() {
        // Returned as a String and written unchanged into the ringVolume element.
        return size() > 0 ? get(0).getRingVolume() : null;
    }

    /**
     * Sets the ringVolume of the PhonebookContact and all PhonebookEntries to the given ringVolume.
     *
     * @param ringVolume the ringVolume to set
     */
    public void setRingVolume(String ringVolume) {
        // Applied to every entry.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setRingVolume(ringVolume);
        }
    }

    /**
     * All PhonebookEntries of this PhonebookContact have the same modTime - returns the valid modTime when PhonebookEntries exists otherwise null.
     *
     * @return the modTime
     */
    public Calendar getModTime() {
        // A null result, from an empty contact or an unset time, makes toXmlString substitute the
        // current time.
        return size() > 0 ? get(0).getModTime() : null;
    }

    /**
     * Sets the modTime of the PhonebookContact and all PhonebookEntries to the given modTime.
     *
     * @param modTime the modTime to set
     */
    public void setModTime(Calendar modTime) {
        // Every entry is given the same value.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setModTime(modTime);
        }
    }

    /**
     * All PhonebookEntries of this PhonebookContact have the same uniqueId - returns the valid uniqueId when PhonebookEntries exists otherwise -1.
     *
     * @return the uniqueId
     */
    public long getUniqueId() {
        // Returns -1 when there are no entries, and toXmlString omits uniqueid for any negative
        // value.
        return size() > 0 ? get(0).getUniqueId() : -1;
    }

    /**
     * Sets the uniqueId of the PhonebookContact and all PhonebookEntries to the given uniqueId.
     *
     * @param uniqueId the uniqueId to set
     */
    public void setUniqueId(long uniqueId) {
        // Propagates the id to all entries.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setUniqueId(uniqueId);
        }
    }

    /**
     * All PhonebookEntries of this PhonebookContact have the same orderedId - returns the valid orderedId when PhonebookEntries exists otherwise -1.
     *
     * @return the orderedId
     */
    public long getOrderedId() {
        // Entry 0 decides; -1 marks an empty contact.
        return size() > 0 ? get(0).getOrderedId() : -1;
    }

    /**
     * Sets the orderedId of the PhonebookContact and all PhonebookEntries to the given orderedId.
     *
     * @param orderedId the orderedId to set
     */
    public void setOrderedId(long orderedId) {
        // Updates every entry.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setOrderedId(orderedId);
        }
    }

    /**
     * All PhonebookEntries of this PhonebookContact have the same doorphone - returns the valid doorphone when PhonebookEntries exists otherwise null.
     *
     * @return the doorphone
     */
    public String getFeaturesDoorphone() {
        // The doorphone value is written to XML only when this is non-empty.
        return size() > 0 ? get(0).getFeaturesDoorphone() : null;
    }

    /**
     * Sets the doorphone of the PhonebookContact and all PhonebookEntries to the given doorphone.
     *
     * @param featuresDoorphone the doorphone to set
     */
    public void setFeaturesDoorphone(String featuresDoorphone) {
        // Applied to every entry.
        for ( PhonebookEntry phonebookEntry : this ) {
            phonebookEntry.setFeaturesDoorphone(featuresDoorphone);
        }
    }

    //CHECKSTYLE ENABLE

    /**
     * Check a given number against all phonebook numbers.
     *
     * @param number the number to check
     * @return true if number provided is a known contact number
     */
    public boolean containsNumber(String number) {
        // Compares against each entry's naked number with exact String.equals, so "12345" does not
        // match "123 45". Entries whose naked number is null or empty are skipped, and a null
        // argument never matches.
        for ( PhonebookEntry phonebookEntry : this ) {
            if ( Tools.isNotEmpty(phonebookEntry.getNakedNumber()) && phonebookEntry.getNakedNumber().equals(number) ) {
                return true;
            }
        }
        // Reached when no entry matched, including for an empty contact.
        return false;
    }

}
