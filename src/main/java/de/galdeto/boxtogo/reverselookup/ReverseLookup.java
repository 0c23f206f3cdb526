/*
 * Finds names for phone numbers by querying the phonebook websites listed in an XML control file.
 * The constructor checks the country and area codes, then parses the file into a list of
 * PhonebookWebsite objects and fails if that list is empty. Each lookup overload ends in the list
 * version. For each number it builds several number forms, puts them into each site's URL, fetches
 * the page and matches the site's patterns. Results are collected as entries, and each outcome is
 * reported to an optional listener whose true return stops a loop early. The listener must be set
 * before lookup is called to get any callbacks.
 */
package de.galdeto.boxtogo.reverselookup;

import android.content.Context;

import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.exceptions.ReverseLookupException;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReverseLookup {

	public static final int CONTROL_FILE_REFRESHED = 1;
	public static final int CONTROL_FILE_UNCHANGED = 2;

	private ReverseLookupListener listener;

	private final String ERROR_NOT_FOUND_OR_EMPTY = "Reverse lookup control file \"%s\" not found, read error or empty";
	private final String ERROR_PARSING_CONTROL_FILE = "Error while parsing reverse lookup control file \"%s\"";
	/**
	 * The first %s is the missing tag and the second is the control file name.
	 */
	private final String ERROR_INCOMPLETE_CONTROL_FILE = "Missing tag \"%s\" in reverse lookup control file \"%s\"";
	private final String ERROR_EMPTY_COUNTRY_OR_AREA_CODE = "Empty country or area code. Please enter codes in BoxToGo - settings - credentials";

	/**
	 * Filled by parseControlFile in the order the website elements appear in the file.
	 */
	private final List<PhonebookWebsite> phonebookWebsites = new ArrayList<PhonebookWebsite>();
	private final String controlFilename, countryCode, areaCode;

	/**
	 * Both codes are required because lookup builds every number form from them. A file that
	 * parses but holds no website element leaves the list empty and also throws.
	 */
	public ReverseLookup(String controlFilename, String countryCode, String areaCode) throws ReverseLookupException {

		Log.d("ReverseLookup.Contructor: countryCode = " + countryCode + ", areaCode = " + areaCode);

		if (Tools.isEmpty(countryCode) || Tools.isEmpty(areaCode)) {
			throw new ReverseLookupException("ReverseLookup.Contructor.emptyCountryOrAreaCode", ERROR_EMPTY_COUNTRY_OR_AREA_CODE);
		}

		// Assigned before parsing because parseControlFile puts this.controlFilename into its
		// error messages.
		this.controlFilename = controlFilename;
		this.countryCode = countryCode;
		this.areaCode = areaCode;

		parseControlFile(controlFilename);

		if (phonebookWebsites.isEmpty()) {
			throw new ReverseLookupException("ReverseLookup.Contructor.notFoundOrEmpty", String.format(ERROR_NOT_FOUND_OR_EMPTY, controlFilename));
		}

	}

	public void setListener(ReverseLookupListener listener) {
		this.listener = listener;
	}

	public ReverseLookup(File controlFile, String countryCode, String areaCode) throws ReverseLookupException {

		// A null file is passed on as a null filename.
		this(controlFile != null ? controlFile.toString() : null, countryCode, areaCode);

	}

	/**
	 * Clears the list, so a second call replaces the sites rather than adding to them. Each
	 * website element must have name, url, searchpattern and useragent attributes, or parsing
	 * stops with a ReverseLookupException. Sites read before the failing element stay in the list.
	 */
	private void parseControlFile(String controlFilename) throws ReverseLookupException {

		Log.d("ReverseLookup.parseControlFile " + controlFilename);

		phonebookWebsites.clear();

		try {

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			Document doc = documentBuilderFactory.newDocumentBuilder().parse(new File(controlFilename));

			NodeList websites = doc.getElementsByTagName("website");

			for (int i=0;i < websites.getLength();i++) {

				Node node = websites.item(i);

				if (node.getAttributes().getNamedItem("name") == null) {
					String msg = String.format(ERROR_INCOMPLETE_CONTROL_FILE, "name", this.controlFilename);
					throw new ReverseLookupException("ReverseLookup.Contructor.parseControlFile.incompleteControlFileName", msg);
				}

				if (node.getAttributes().getNamedItem("url") == null) {
					String msg = String.format(ERROR_INCOMPLETE_CONTROL_FILE, "url", this.controlFilename);
					throw new ReverseLookupException("ReverseLookup.Contructor.parseControlFile.incompleteControlFileUrl", msg);
				}

				if (node.getAttributes().getNamedItem("searchpattern") == null) {
					String msg = String.format(ERROR_INCOMPLETE_CONTROL_FILE, "searchPattern", this.controlFilename);
					throw new ReverseLookupException("ReverseLookup.Contructor.parseControlFile.incompleteControlFileSearchPattern", msg);
				}

				if (node.getAttributes().getNamedItem("useragent") == null) {
					String msg = String.format(ERROR_INCOMPLETE_CONTROL_FILE, "userAgent", this.controlFilename);
					throw new ReverseLookupException("ReverseLookup.Contructor.parseControlFile.incompleteControlFileUserAgent", msg);
				}

				String name = node.getAttributes().getNamedItem("name").getNodeValue();
				String url = node.getAttributes().getNamedItem("url").getNodeValue();
				String searchPattern = node.getAttributes().getNamedItem("searchpattern").getNodeValue();
				String userAgent = node.getAttributes().getNamedItem("useragent").getNodeValue();

				// Optional attributes stay null when absent.
				String notFoundPattern = node.getAttributes().getNamedItem("notfoundpattern") != null ? node.getAttributes().getNamedItem("notfoundpattern").getNodeValue() : null;
				String encodePhonenumber = node.getAttributes().getNamedItem("encodephonenumber") != null ? node.getAttributes().getNamedItem("encodephonenumber").getNodeValue() : null;
				String outputFormat = node.getAttributes().getNamedItem("outputformat") != null ? node.getAttributes().getNamedItem("outputformat").getNodeValue() : null;

				Map<String, String> requestHeaders = new HashMap<String, String>();
				NodeList requestHeaderNodes = node.getChildNodes();
				if (requestHeaderNodes != null) {
					// Only child elements named requestheader are read; text nodes and other
					// children are skipped. A repeated header name keeps the last value because
					// HashMap.put overwrites.
					for (int j = 0;j < requestHeaderNodes.getLength();j++) {
						Node requestHeaderNode = requestHeaderNodes.item(j);
						if ("requestheader".equals(requestHeaderNode.getNodeName())) {
							if (requestHeaderNode.getAttributes().getNamedItem("name") == null || requestHeaderNode.getAttributes().getNamedItem("value") == null) {
								String msg = String.format(ERROR_INCOMPLETE_CONTROL_FILE, "requestheader", this.controlFilename);
								throw new ReverseLookupException("ReverseLookup.Contructor.parseControlFile.incompleteControlFileRequestHeader", msg);
							}
							requestHeaders.put(requestHeaderNode.getAttributes().getNamedItem("name").getNodeValue(), requestHeaderNode.getAttributes().getNamedItem("value").getNodeValue());
						}
					}
				}

				// A missing or empty attribute, or exactly "true", turns encoding on; any other
				// value, such as "false" or "TRUE", turns it off.
				boolean encodePhonenumberBoolean = Tools.isEmpty(encodePhonenumber) || encodePhonenumber.equals("true") ? true : false;

				PhonebookWebsite phonebookWebsite = new PhonebookWebsite(name, url, searchPattern, userAgent, notFoundPattern, encodePhonenumberBoolean, outputFormat, requestHeaders);

				Log.d("ReverseLookup.parseControlFile: " + phonebookWebsite);

				phonebookWebsites.add(phonebookWebsite);

			}

		} catch (DOMException e) {
			// Each parser failure is logged and rethrown as a ReverseLookupException whose key
			// names the stage.
			Log.w("ReverseLookup.Contructor.parsingControlFile.DOM", e);
			String msg = String.format(ERROR_PARSING_CONTROL_FILE, this.controlFilename);
			throw new ReverseLookupException("ReverseLookup.Contructor.parsingControlFile.DOM", msg);
		} catch (ParserConfigurationException e) {
			Log.w("ReverseLookup.Contructor.parsingControlFile.parserConfiguration", e);
			String msg = String.format(ERROR_PARSING_CONTROL_FILE, this.controlFilename);
			throw new ReverseLookupException("ReverseLookup.Contructor.parsingControlFile.parserConfiguration", msg);
		} catch (SAXException e) {
			Log.w("ReverseLookup.Contructor.parsingControlFile.SAX", e);
			String msg = String.format(ERROR_PARSING_CONTROL_FILE, this.controlFilename);
			throw new ReverseLookupException("ReverseLookup.Contructor.parsingControlFile.SAX", msg);
		} catch (IOException e) {
			// Read failures, including a missing file, get the not-found message rather than the
			// parse-error message.
			Log.w("ReverseLookup.Contructor.parsingControlFile.io", e);
			String msg = String.format(ERROR_NOT_FOUND_OR_EMPTY, this.controlFilename);
			throw new ReverseLookupException("ReverseLookup.Contructor.parsingControlFile.io", msg);
		}

	}

	/**
	 * Names come back in control file order.
	 */
	public List<String> reverseLookupWebsiteNames() {
		List<String> websiteNames = new ArrayList<String>();
		for (PhonebookWebsite phonebookWebsite : phonebookWebsites) {
			websiteNames.add(phonebookWebsite.getName());
		}
		return websiteNames;
	}

	/**
	 * When several sites match, only the first entry found is returned. Null comes back for a null
	 * number or when nothing matched.
	 */
	public ReverseLookupEntry lookup(Context context, String phonenumber) {
		if (phonenumber != null) {
			ReverseLookupEntries reverseLookupEntries = lookup(context, new String[] {phonenumber});
			return reverseLookupEntries.isEmpty() ? null : reverseLookupEntries.get(0);
		}
		return null;
	}

	public ReverseLookupEntries lookup(Context context, String[] phonenumberArray) {
		if (phonenumberArray != null) {
			// The number array is copied into an ArrayList before the list version of lookup is
			// called.
			return lookup(context, new ArrayList<String>(Arrays.asList(phonenumberArray)));
		}
		return null;
	}

	/**
	 * With the flag set, "+49 30" becomes "%2B49+30". If UTF-8 is reported as unsupported, the
	 * input comes back unchanged.
	 */
	private String encode(String str, boolean encodePhonenumber) {
		String result = str;
		if (encodePhonenumber) {
			try {
				result = URLEncoder.encode(str, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.w("ReverseLookup.encode", e);
			}
		}
		return result;
	}

	/**
	 * Returns an empty list for a null or empty input. A number can produce several entries, one
	 * for each site that matched, unless a listener stops the site loop early.
	 */
	public ReverseLookupEntries lookup(Context context, List<String> phonenumbers) {

		// Shared across both loops and reset after each site and each number. This keeps a failed
		// request from matching against the previous page.
		String responseBody = "";

		Log.d("ReverseLookup.lookup: phonenumbers = " + phonenumbers);

		final ReverseLookupEntries reverseLookupEntries = new ReverseLookupEntries();

		if (phonenumbers != null && !phonenumbers.isEmpty()) {

			// iterate over numbers
			for (int i = 0; i < phonenumbers.size(); i++) {

				String phonenumber = phonenumbers.get(i);

				// number variants for the url placeholders
				String phonenumberWithCountryCode = CallsListEntry.getExtendedPhonenumber(phonenumber, countryCode, areaCode);

				// Both shorter forms are derived from the form with country code, not from the raw
				// input.
				String phonenumberWithoutCountryCode = CallsListEntry.removeCountryCode(phonenumberWithCountryCode, countryCode);
				String phonenumberWithoutAreaCode = CallsListEntry.removeAreaCode(phonenumberWithCountryCode, countryCode, areaCode);

				Log.d("ReverseLookup.lookup: phonenumber = " + phonenumber + ", phonenumberWithCountryCode = " + phonenumberWithCountryCode + ", phonenumberWithAreaCode" + phonenumberWithoutCountryCode + ", phonenumberWithoutAreaCode = " + phonenumberWithoutAreaCode);

				String name = null;

				// Empty numbers skip every site, so they always go straight to the nothing-found
				// check below.
				if (Tools.isNotEmpty(phonenumber)) {	// dont call websites for emty numbers

					// iterate over phonebooks
					for (PhonebookWebsite website : phonebookWebsites) {

						Log.d("ReverseLookup.lookup: website = " + website.getName());

						HttpURLConnection conn = null;
						int responseCode = 0;
						try {

							// replace placeholders in url, go to website and get html
							String request = website.getUrl().replace("%s", encode(phonenumber, website.isEncodePhonenumber())).replace("%p", encode(phonenumber, website.isEncodePhonenumber())).replace("%c", encode(phonenumberWithCountryCode, website.isEncodePhonenumber())).replace("%a", encode(phonenumberWithoutCountryCode, website.isEncodePhonenumber())).replace("%l", encode(phonenumberWithoutAreaCode, website.isEncodePhonenumber())).replace("R%%C3%%BCckw%%C3%%A4rts-Suche", "R%C3%BCckw%C3%A4rts-Suche");

							Log.d("ReverseLookup.lookup: request = " + request);
							conn = (HttpURLConnection) new URL(request).openConnection();

							conn.setRequestProperty("User-agent", website.getUserAgent());
							if (website.getRequestHeaders() != null) {
								for (Map.Entry<String, String> requestHeader : website.getRequestHeaders().entrySet()) {
									conn.setRequestProperty(requestHeader.getKey(), requestHeader.getValue());
								}
							}
							conn.connect();

							responseCode = conn.getResponseCode();

							String location = conn.getHeaderField("Location");

							Log.d("ReverseLookup.lookup: responseCode = " + responseCode + ", location = " + location);

							// Only one redirect is followed, by hand. A missing Location header
							// makes the URL constructor throw, which lands in the catch block
							// below.
							if (responseCode == 302 || responseCode == 301 || responseCode == 303) {	// redirect
								conn.disconnect();

								// get html from location redirection
								Log.d("ReverseLookup.lookup: moved to " + location);
								conn = (HttpURLConnection) new URL(location).openConnection();
								// The redirected request gets the user agent but not the extra
								// request headers.
								conn.setRequestProperty("User-agent", website.getUserAgent());
							}

							// The body is always decoded as UTF-8, whatever charset the server
							// reports. When the logs preference is on, each page is also saved
							// under the site's name.
							responseBody = Tools.convertStreamToString(conn.getInputStream(), "UTF-8");
							if (Settings.getPreference(context, "logs", false)) {
								Tools.writeStringToSD(context, 0, "reverselookup_" + website.getName() + ".html", responseBody);
							}

							conn.disconnect();

						} catch (Exception e) {

							// The response code and message are read again for the log and the
							// listener. Any failure there, including a null conn, leaves the
							// message null.
							String responseMessage = null;
							try {
								responseCode = conn.getResponseCode();
								responseMessage = conn.getResponseMessage();
							} catch (Exception e2) {
								Log.w("ReverseLookup.lookup.getResponseCode", e2);
								responseMessage = null;
							}
							if (conn != null) {
								conn.disconnect();
							}
							Log.w("ReverseLookup.lookup.connection: " + e.getMessage() + ", responseMessage = " + responseMessage + ", responseCode = " + responseCode);

							// A 410 response counts as not found. A true return from the listener
							// skips the remaining sites for this number.
							if (responseCode == HttpURLConnection.HTTP_GONE) {	// HTTP 410 gone
								if (listener != null && listener.onNotFound(phonenumber, phonenumberWithCountryCode, website)) {
									break;
								}
							} else {
								if (listener != null) {
									String message = String.valueOf(e.getMessage());
									// The code and message are added only when known, e.g. "Read
									// timed out" followed by "\n\n500 Internal Server Error".
									if (responseCode > 0 || Tools.isNotEmpty(responseMessage)) {
										message += "\n\n" + responseCode + " " + responseMessage;
									}
									if (listener.onConnectionError(phonenumber, phonenumberWithCountryCode, message)) {
										break;
									}
								}
							}

						}

						// Stays empty after any failed request, so the matching step is skipped.
						if (Tools.isNotEmpty(responseBody)) {
							// match response html and pattern
							try {

								String regexpResult = Tools.isNotEmpty(website.getOutputFormat()) ? Tools.matchAndFormat(responseBody, website.getSearchPattern(), website.getOutputFormat(), (int)'\"', true) : Tools.match(responseBody, website.getSearchPattern());

								// call if name found at that website
								if (Tools.isNotEmpty(regexpResult) && Tools.isNotEmpty(regexpResult.trim())) {
									name = regexpResult.trim();
									name = Tools.replaceUmlaut(name);

									// One entry is added for each matching site, so the same
									// number can appear more than once.
									ReverseLookupEntry entry = new ReverseLookupEntry();
									entry.setPhonenumber(phonenumber);
									entry.setPhonenumerWithCountryCode(phonenumberWithCountryCode);
									entry.setName(name);
									reverseLookupEntries.add(entry);

									if (listener != null) {
										// Returning false keeps querying the next site, which may
										// add another entry.
										if (listener.onFound(phonenumber, phonenumberWithCountryCode, name, website)) {
											break;
										}
									}
								}

								// call if not found pattern occures
								if (website.getNotFoundPattern() != null && responseBody.matches("(?s)" + website.getNotFoundPattern())) {
									if (listener != null) {
										if (listener.onNotFound(phonenumber, phonenumberWithCountryCode, website)) {
											break;
										}
									}
								}

							} catch (Exception e) {
								// A bad pattern or a formatting failure is logged, and the loop
								// moves on to the next site.
								Log.w("ReverseLookup.lookup", e);
							}
						}

						responseBody = "";

					}

				}

				// name is set only by a match, so this also runs after connection errors, 410
				// responses and empty numbers. A true return stops all remaining numbers, not just
				// the sites.
				if (Tools.isEmpty(name)) {
					if (listener != null) {
						if (listener.onNothingFound(phonenumber, phonenumberWithCountryCode)) {
							break;
						}
					}
				}

				responseBody = "";

			}

		}

		return reverseLookupEntries;
	}

}
