/*
 * Shared base for feed parsers: it keeps the feed URL, the XML tag names, regex patterns for
 * extracting values from HTML, pool sizes and date formats. A subclass reads the feed through
 * getInputStream, which opens a fresh connection on each call. It then pulls values out of text
 * with the two parseContent helpers.
 */
package pt.jalsavo.jitt.agenda.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.jalsavo.jitt.utils.MyLog;

public abstract class BaseFeedParser {

	private final static String TAG = "BaseFeedParser";

	final URL feedUrl;

	// tags
	static final String RSS = "rss";
	static final String ENTRY = "entry";
	static final String CHANNEL = "channel";
	static final String PUBDATE = "pubDate";	
	static final String DESCRIPTION = "description";
	static final String LINK = "link";
	static final String CATEGORY = "category";
	static final String TITLE = "title";
	static final String ITEM = "item";	
	static final String PUBLISHED = "published";
	static final String UPDATED = "updated";
	static final String LAST_BUILD_DATE = "lastBuildDate";
	static final String CONTENT = "content";
	static final String SUMMARY = "summary";
	static final String FEED = "feed";

	static final String ICAL_CONTENT_NAMESPACE = "html";
	static final String ICAL_NAMESPACE = "http://www.w3.org/2005/Atom";
	static final String ICAL_ID = "id";

	// feed requested
	static final String pattern_start_date = "Start date:</font>(.*?)<br>";
	/**
	 * Each pattern captures the reluctant text between a label and the next <br>. For example,
	 * "Type:</font> Music <br>" yields " Music ", which parseContent trims to "Music".
	 */
	static final String pattern_end_date = "End date:</font>(.*?)<br>";
	static final String pattern_type = "Type:</font>(.*?)<br>";
	/**
	 * The brackets are escaped, so this matches a literal CDATA section and captures its text.
	 */
	static final String pattern = "<!\\[CDATA\\[(.*?)\\]\\]>";

	// thread pool
	static final int MAX_QUEUE_SIZE = 20;
	/**
	 * Equal core and maximum sizes keep the pool at exactly 21 threads.
	 */
	static final int CORE_POOL_SIZE = 21; 
	static final int MAX_POOL_SIZE = 21;
	/**
	 * Used as seconds by the pool that reads it.
	 */
	static final int TIMEOUT = 10;

	// open , closing
	static final int OPENING = 0;
	static final int CLOSING = 1;

	// date format
	static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss ZZZZ";
	static final String BT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	static final Charset utf8charset = Charset.forName("UTF-8");

	/**
	 * Constructor
	 * 
	 * @param feedUrl - url for requesting data
	 */
	protected BaseFeedParser(String feedUrl){
		// A malformed URL is logged and rethrown unchecked, so construction fails instead of
		// leaving feedUrl unset.
		try {
			this.feedUrl = new URL(feedUrl);
		} catch (MalformedURLException e) {
			MyLog.e("Base feed parser", e.getMessage());
			throw new RuntimeException(e);
		}
	}

	protected InputStream getInputStream() throws IOException {
		URLConnection con = this.feedUrl.openConnection();
		return con.getInputStream();
	}
	
	/**
	 * Compiles the pattern on every call and returns the trimmed first group of the first match,
	 * or null if nothing matches. Without DOTALL, "." does not cross line breaks, so a value
	 * spanning lines is not found.
	 */
	protected String parseContent(String content, String pattern){
		
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(content);

		if (m.find()) {

			return m.group(1).trim();
		}else 
			return null;
	}
	
	// Method to parse the content of message tags
	protected String parseContent(String content){

		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(content);
	
		String tmp = "";
		if (m.find())
			tmp +=  m.group(1).trim();

		return tmp;
	}

}
