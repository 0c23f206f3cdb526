/*
 * Holds the settings for one phonebook website, as read by ReverseLookup from a website element of
 * the control file. The lookup loop takes the URL template, the patterns, the encoding flag, the
 * user agent and the headers from it for each request.
 */
package de.galdeto.boxtogo.reverselookup;

import java.util.Map;

public class PhonebookWebsite {

	private String name;
	/**
	 * URL template; lookup replaces %s, %p, %c, %a and %l in it with forms of the phone number.
	 */
	private String url;
	/**
	 * Regular expression run against the downloaded page to pull out the name.
	 */
	private String searchPattern;
	private String userAgent;
	/**
	 * Null when the control file has no notfoundpattern attribute; otherwise it must match the
	 * whole page, since lookup uses String.matches with (?s).
	 */
	private String notFoundPattern;
	/**
	 * When true, lookup URL-encodes each number as UTF-8 before putting it into the URL.
	 */
	private boolean encodePhonenumber;
	/**
	 * Null when absent; when non-empty, lookup formats the match with Tools.matchAndFormat instead
	 * of Tools.match.
	 */
	private String outputFormat;
	/**
	 * The map reference is stored as given; headers are added to the first request only, not to a
	 * followed redirect.
	 */
	private Map<String, String> requestHeaders;

	public PhonebookWebsite(String name, String url, String searchPattern, String userAgent, String notFoundPattern, boolean encodePhonenumber, String outputFormat, Map<String, String> requestHeaders) {
		this.name = name;
		this.url = url;
		this.searchPattern = searchPattern;
		this.userAgent = userAgent;
		this.notFoundPattern = notFoundPattern;
		this.encodePhonenumber = encodePhonenumber;
		this.outputFormat = outputFormat;
		this.requestHeaders = requestHeaders;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSearchPattern() {
		return searchPattern;
	}

	public void setSearchPattern(String searchPattern) {
		this.searchPattern = searchPattern;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getNotFoundPattern() {
		return notFoundPattern;
	}

	public boolean isEncodePhonenumber() {
		return encodePhonenumber;
	}

	public String getOutputFormat() {
		return outputFormat;
	}

	public Map<String, String> getRequestHeaders() {
		return requestHeaders;
	}

	public void setRequestHeaders(Map<String, String> requestHeaders) {
		this.requestHeaders = requestHeaders;
	}

	@Override
	public String toString() {
		return "PhonebookWebsite{" +
						"name='" + name + '\'' +
						", url='" + url + '\'' +
						", searchPattern='" + searchPattern + '\'' +
						", userAgent='" + userAgent + '\'' +
						", notFoundPattern='" + notFoundPattern + '\'' +
						", encodePhonenumber=" + encodePhonenumber +
						", outputFormat='" + outputFormat + '\'' +
						", requestHeaders=" + requestHeaders +
						'}';
	}
}
