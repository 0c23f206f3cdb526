/*
 * Builds CallsListEntry objects from call-list XML during SAX parsing and appends them to the
 * CallsListArray passed in. startElement opens a fresh entry for every Call or Calls element and
 * clears the text buffer, characters collects element text, and endElement copies that text into
 * the current entry according to the closing child element's name. When the Call or Calls element
 * itself closes, the entry is finished and added to the array if its port passes the filter.
 * currentEntry and currentValue are shared between the callbacks, so child elements are only
 * meaningful once a Call or Calls element has opened.
 */
package de.galdeto.boxtogo.callslist;

import android.content.Context;
import android.text.format.DateFormat;

import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CallsListDataHandler extends DefaultHandler {
    private Context context;
    private int boxId;
    private CallsListArray array;
    /**
     * A null set keeps every entry; otherwise only entries whose port number is in the set are
     * added.
     */
    private Set<Integer> filterPort;

    /**
     * Text collected since the most recent element start; a leaf element's full text is here when
     * its endElement runs.
     */
    private String currentValue;
    /**
     * The entry being filled; it is replaced at each Call or Calls start and handed to the array
     * at its end.
     */
    private CallsListEntry currentEntry;
    private String countryCode;
    private String areaCode;

    /**
     * Konstruktor
     *
     * @param context     Kontext
     * @param boxId       Id der Fritz!Box
     * @param array       Array der Anrufliste
     * @param filterPort  Filter-Ports
     * @param countryCode Vorwahl-Landeskennzahl
     * @param areaCode    Vorwahl-Orstkennzahl
     */
    public CallsListDataHandler(Context context, int boxId, CallsListArray array, Set<Integer> filterPort, String countryCode, String areaCode) {
        super();
        Log.d("CallsListDataHandler.Constructor: boxId = " + boxId);
        this.context = context;
        this.boxId = boxId;
        this.array = array;
        this.filterPort = filterPort;
        this.areaCode = areaCode;
        this.countryCode = countryCode;
    }

    /**
     * @param uri        die URI des Elements oder Blanks
     * @param localName  der lokale Name: Name ohne Namespace
     * @param qName      der qName
     * @param attributes Liste der Attribute
     * @throws SAXException Sax-Exception
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("Calls") || localName.equals("Call")) {
            currentEntry = new CallsListEntry();

            String id = attributes.getValue("id");
            if (Tools.isNumeric(id)) {
                currentEntry.setCallId(Integer.parseInt(id));
            }

            // Every parsed call starts as unread; CallsListArray.setUnreadOrRemoveFromList can
            // change this later.
            currentEntry.setUnread(true);
        }

        // Cleared at every element start, including container elements, so text from a previous
        // sibling never carries into the next value.
        currentValue = "";
    }

    /**
     * @param uri       die URI des Elements oder Blanks
     * @param localName der lokale Name: Name ohne Namespace
     * @param qName     der qName
     * @throws SAXException Sax-Exception
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("Calls") || localName.equals("Call")) {

            // Filtering waits until the end because the port is only known after the child Port
            // element has closed.
            if ((filterPort == null) || filterPort.contains(currentEntry.getPort())) {
                // The line string is the duplicate key in CallsListArray.add, so a second call
                // with the same type, time, numbers and duration is dropped.
                currentEntry.setLine(currentEntry.getType() + ";" + DateFormat.format("dd.MM.yyyy kk:mm:ss", currentEntry.getTime()) + ";;" + currentEntry.getPhonenumber() + ";;" + currentEntry.getOwnPhonenumber() + ";" + currentEntry.getDuration());
                currentEntry.setBoxId(boxId);

                // Fax port with type 1 becomes type 6 and with type 3 becomes type 7, while a
                // mailbox port becomes type 5 whatever its type; the fax checks run first, so a
                // port that is both fax and mailbox with type 1 ends up as 6.
                boolean isPortFax = currentEntry.isPortFax();
                boolean isPortMailbox = currentEntry.isPortMailbox();

                // Typ fuer Fax- und Mailbox-Anrufe anpassen
                if (isPortFax && (currentEntry.getType() == 1)) {
                    currentEntry.setType(6);

                } else if (isPortFax && (currentEntry.getType() == 3)) {
                    currentEntry.setType(7);

                } else if (isPortMailbox) {
                    currentEntry.setType(5);
                }

                // Only Call elements get the number swap and the caller/called override; Calls
                // elements keep their numbers as parsed.
                if (localName.equals("Call")) {
                    if (currentEntry.isOutgoingCall()) {
                        // The values are copied before the setters overwrite them, so the two
                        // numbers can be swapped, and the extended number is then recomputed from
                        // the new phonenumber.
                        String phonenumber = new String(currentEntry.getPhonenumber());
                        String ownPhonenumber = new String(currentEntry.getOwnPhonenumber());

                        currentEntry.setPhonenumber(ownPhonenumber);
                        currentEntry.setExtendedPhonenumber(currentEntry.getExtendedPhonenumber(countryCode, areaCode));
                        currentEntry.setOwnPhonenumber(phonenumber);
                        currentEntry.setDisplayName(phonenumber);
                    }

                    // CallerNumber wins over CalledNumber, and either one replaces the own number
                    // set by the swap or by Called/Route.
                    if (Tools.isNotEmpty(currentEntry.getCallerNumber())) {
                        currentEntry.setOwnPhonenumber(currentEntry.getCallerNumber());

                    } else if (Tools.isNotEmpty(currentEntry.getCalledNumber())) {
                        currentEntry.setOwnPhonenumber(currentEntry.getCalledNumber());
                    }
                }

                array.add(currentEntry);
            }

        } else if (localName.equals("Id")) {
            if (Tools.isNumeric(currentValue)) {
                currentEntry.setCallId(Integer.parseInt(currentValue));
            }

        } else if (localName.equals("Type")) {
            if (Tools.isNumeric(currentValue)) {
                currentEntry.setType(Integer.parseInt(currentValue));
            }

        } else if (localName.equals("Date")) {
            currentEntry.setTime(currentValue);

        } else if (localName.equals("Caller") || localName.equals("Number")) {
            currentEntry.setPhonenumber(currentValue);
            // The extended number is derived at once from the country and area codes the handler
            // was given.
            currentEntry.setExtendedPhonenumber(currentEntry.getExtendedPhonenumber(countryCode, areaCode));

        } else if (localName.equals("Port")) {
            if (Tools.isNumeric(currentValue)) {
                currentEntry.setPort(Integer.parseInt(currentValue));
            }

        } else if (localName.equals("Duration")) {
            currentEntry.setDuration(currentValue);

        } else if (localName.equals("Called") || localName.equals("Route")) {
            // Called and Route both set the own number and the display name to the same text.
            currentEntry.setOwnPhonenumber(currentValue);
            currentEntry.setDisplayName(currentValue);

        } else if (localName.equals("Device") || localName.equals("PortName")) {
            currentEntry.setDevice(Tools.replaceUmlaut(currentValue));

        } else if (localName.equals("RouteType")) {
            if (Tools.isNumeric(currentValue)) {
                currentEntry.setRouteType(Integer.parseInt(currentValue));
            }

        } else if (localName.equals("Name")) {
            currentEntry.setName(Tools.replaceUmlaut(currentValue));

        } else if (localName.equals("Path")) {
            currentEntry.setPath(currentValue);

        } else if (localName.equals("CallerNumber")) {
            currentEntry.setCallerNumber(currentValue);

        } else if (localName.equals("CalledNumber")) {
            currentEntry.setCalledNumber(currentValue);
        }
    }

    /**
     * @param ch     der Zeichenstrom
     * @param start  Startposition
     * @param length Anzahl
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        String result = new String(ch, start, length);
        // A parser may split one element's text over several characters calls, so the text is
        // appended rather than assigned.
        this.currentValue += result;
    }

}
