/*
 * Downloads one event page when constructed and answers queries against it with regular
 * expressions taken from string resources. The page is fetched once by getPage, its HTML entities
 * are decoded, and the result is kept in html_page. Each parse method compiles its pattern with
 * multiline, case-insensitive and dot-all flags and returns the trimmed last capturing group of
 * the first match. If the download failed, html_page is null, prepareMatcher returns null and
 * every parse method returns null. Because construction blocks on network I/O, ContentParser
 * creates this on a pool thread.
 */
package pt.jalsavo.jitt.agenda.utils;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.jalsavo.jitt.R;
import pt.jalsavo.jitt.utils.MyLog;

/**
 * Downloads the page of an event and extracts its details with the regular
 * expressions defined in the resources.
 */
public class Crowler {

	private String url;
	private String html_page;
	private String web_link = null;
	private String description_pattern = null;
	private String event_start_date_pattern = null;
	private String event_end_date_pattern = null;
	private String event_date_pattern = null;
	private String event_img_pattern = null;
	private String event_place_pattern = null;
	private String event_hour_pattern = null;
	/**
	 * A prefix put in front of the image path matched on the page, which makes it a full URL for
	 * downloading.
	 */
	private String event_img_url = null;
	/**
	 * Filled from the language_pattern resource each time parseLink runs, not in the constructor.
	 */
	private String link_pattern=null;
	private Activity activity;
	/**
	 * Entities are replaced in array order, so "&amp;" is decoded after "&lt;" and "&gt;";
	 * "&amp;lt;" therefore ends as "&lt;", not "<".
	 */
	private String[][] htmlEscape = {
			{ "&lt;", "<" },
			{ "&gt;", ">" },
			{ "&amp;", "&" },
			{ "&quot;", "\"" },
			{ "&agrave;", "\ufffd" },
			{ "&Agrave;", "\ufffd" },
			{ "&acirc;", "\ufffd" },
			{ "&auml;", "\ufffd" },
			{ "&Auml;", "\ufffd" },
			{ "&Acirc;", "\ufffd" },
			{ "&aring;", "\ufffd" },
			{ "&Aring;", "\ufffd" },
			{ "&aelig;", "\ufffd" },
			{ "&AElig;", "\ufffd" },
			{ "&ccedil;", "\ufffd" },
			{ "&Ccedil;", "\ufffd" },
			{ "&eacute;", "\ufffd" },
			{ "&Eacute;", "\ufffd" },
			{ "&egrave;", "\ufffd" },
			{ "&Egrave;", "\ufffd" },
			{ "&ecirc;", "\ufffd" },
			{ "&Ecirc;", "\ufffd" },
			{ "&euml;", "\ufffd" },
			{ "&Euml;", "\ufffd" },
			{ "&iuml;", "\ufffd" },
			{ "&Iuml;", "\ufffd" },
			{ "&ocirc;", "\ufffd" },
			{ "&Ocirc;", "\ufffd" },
			{ "&ouml;", "\ufffd" },
			{ "&Ouml;", "\ufffd" },
			{ "&oslash;", "\ufffd" },
			{ "&Oslash;", "\ufffd" },
			{ "&szlig;", "\ufffd" }, 
			{ "&ugrave;", "\ufffd" },
			{ "&Ugrave;", "\ufffd" },
			{ "&ucirc;", "\ufffd" },
			{ "&Ucirc;", "\ufffd" },
			{ "&uuml;", "\ufffd" },
			{ "&Uuml;", "\ufffd" },
			{ "&nbsp;", " " },
			{ "&copy;", "\u00a9" },
			{ "&reg;", "\u00ae" }, 
			{ "&euro;","\u20ac" } };

	public Crowler(String url,Activity activity) {
		this.url = url;

		this.event_start_date_pattern = activity.getResources().getString(
				R.string.event_start_date_pattern);
		this.event_end_date_pattern = activity.getResources().getString(
				R.string.event_end_date_pattern);
		this.event_date_pattern = activity.getResources().getString(
				R.string.event_date_pattern);
		this.event_img_pattern = activity.getResources().getString(
				R.string.event_img_pattern);
		this.event_place_pattern = activity.getResources().getString(
				R.string.event_place_pattern);
		this.event_hour_pattern = activity.getResources().getString(
				R.string.event_hour_pattern);
		this.event_img_url =activity.getResources().getString(
				R.string.event_img_url);
		this.activity = activity;
		// The page is fetched last, after every pattern has been loaded; the parse methods need
		// both.
		this.html_page = getPage();
		
	}

	public String parseDescription() {
		Matcher match = prepareMatcher(html_page, description_pattern);
		String resp = null;
		if (match != null) {
			if (match.find())
				resp = match.group(match.groupCount()).trim();
		}
		return resp;

	}

	/**
	 * Each pair is applied with String.replace, which replaces every occurrence. A null page
	 * passes through unchanged.
	 */
	public String unescapeHTMLSP(String strHtml) {
		if (strHtml != null)
			for (int iterator = 0; iterator < htmlEscape.length; iterator++) {
				strHtml = strHtml.replace(htmlEscape[iterator][0],
						htmlEscape[iterator][1]);
			}
		return strHtml;
	}

	/**
	 * There are two modes. If the start-date pattern has at least four characters, start/end mode
	 * is used; otherwise the single event_date_pattern is used. In start/end mode, a matched end
	 * date is appended, so a start "12/03" and end "14/03" give "12/03 To 14/03", which
	 * ContentParser splits.
	 */
	public String parseDate() {
		Matcher match;
		if (event_start_date_pattern != null
				&& event_start_date_pattern.length() >= 4) {
			match = prepareMatcher(html_page, event_start_date_pattern);
			// When the start pattern does not match, null is returned, so the caller drops the
			// event as undated.
			String date = null;
			if (match != null) {
				if (match.find()) {
					date = match.group(match.groupCount()).trim();
					Matcher m2 = prepareMatcher(html_page,
							event_end_date_pattern);
					if (m2 != null) {
						if (m2.find()) {
							date = date
									+ " To "
									+ m2.group(m2.groupCount()).trim();
						}
					}
				} else {
					Log.v("Crowler", "start_date_pattern not found");
				}
				return (date);
			}

		} else {
			match = prepareMatcher(html_page, event_date_pattern);
			if (match != null) {
				if (match.find())
					return (match.group(match.groupCount()).trim());
				else
					return null;
			} else
				return null;

		}
		// Reached only in start/end mode when there is no page to match against.
		return null;

	}

	public String parseImg() {
		Matcher match = prepareMatcher(html_page, event_img_pattern);
		MyLog.i("Crowler", "Event img pattern "+event_img_pattern);
		if (match != null) {
			if (match.find())
				return event_img_url + match.group(match.groupCount()).trim();
			else
				return null;
		} else
			return null;

	}

	public String parsePlace() {
		String resp = null;
		Matcher match = prepareMatcher(html_page, event_place_pattern);
		if (match != null) {
			if (match.find())
				resp = (match.group(match.groupCount()).trim());
			else
				resp = null;
		} else
			resp = null;
		return resp;

	}

	public String parseHour() {
		Matcher match = prepareMatcher(html_page, event_hour_pattern);
		if (match != null) {
			if (match.find())
				return (match.group(match.groupCount()).trim());
			else
				return null;
		} else
			return null;

	}
	
	public String parseLink() {
		// The resource is read again on every call.
		link_pattern= activity.getResources().getString(
				R.string.language_pattern);
		Matcher match = prepareMatcher(html_page, link_pattern);
		if (match != null) {
			if (match.find())
				return (match.group(match.groupCount()).trim());
			else
				return null;
		} else
			return null;

	}

	/**
	 * An IOException is logged and the page stays null. Entities are decoded only on text that was
	 * downloaded successfully.
	 */
	private String getPage() {
		String page = null;
		try {
			HtmlParser itemPageDownloader = new HtmlParser();
			page = itemPageDownloader.getHtmlToString(url);
			page = unescapeHTMLSP(page);
		} catch (IOException ioe) {
			MyLog.e("Crowler", "IOException getPage " + ioe.getMessage());
		}
		return page;
	}

	/**
	 * The pattern is compiled anew on every call. DOTALL lets a lazy ".*?" group span line breaks
	 * in the page.
	 */
	public Matcher prepareMatcher(String inputText, String pattern) {
		if (inputText != null && pattern != null) {
			Pattern pt = Pattern.compile(pattern, Pattern.MULTILINE
					| Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			return pt.matcher(inputText);
		} else
			return null;
	}

	public String getWeb_link() {
		return web_link;
	}
}
