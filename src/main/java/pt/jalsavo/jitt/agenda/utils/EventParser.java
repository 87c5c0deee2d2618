package pt.jalsavo.jitt.agenda.utils;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xml.sax.SAXException;

import pt.jalsavo.jitt.agenda.entities.Event;
import pt.jalsavo.jitt.utils.MyLog;

public class EventParser extends BaseFeedParser {
	private DateFormat dfm;
	/**
	 * A one-element array lets the anonymous listener write the build date while the field stays
	 * final.
	 */
	private final String[] published = new String[1];

	public EventParser(String feedUrl) {
		super(feedUrl);
		dfm = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZ", Locale.ENGLISH);
	}

	public List<Event> parseEvents() {

		// Temporary holders

		Event currentMessage = new Event();
		RootElement root = new RootElement("rss");
		final List<Event> messages = new ArrayList<Event>();
		Element channel = root.getChild("channel");
		Element item = channel.getChild("item");
		Element lbdate = channel.getChild("lastBuildDate");
		lbdate.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				published[0] = body;
				MyLog.v("Last Build Date", "" + published[0]);
			}
		});
		item.setEndElementListener(new EndElementListener() {
			public void end() {
				messages.add(currentMessage.copy());
				// Cleared so the next item keeps none of this item's values.
				currentMessage.setTitle(null);
				currentMessage.setLink(null);
				currentMessage.setPublished(null);
				currentMessage.setStart_date(null);
				currentMessage.setEnd_date(null);
				currentMessage.setOpeningTime(null);
				currentMessage.setClosingTime(null);
				currentMessage.setCategory(null);
			}
		});
		item.getChild("title").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						// Apostrophes in titles are replaced before storage.
						currentMessage.setTitle(body.replace("'", "\ufffd"));
						MyLog.v("EventsParser", "title: " + body);
					}
				});
		item.getChild("link").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentMessage.setLink(body);
						MyLog.v("EventsParser", "Link: " + body);
					}
				});

		item.getChild("description").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						parseDescription(body, currentMessage);
					}
				});

		item.getChild("pubDate").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						try {
							// A pubDate that does not fit the RFC 822 style format is logged and
							// leaves the item unpublished.
							currentMessage.setPublished(dfm.parse(body));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				});

		try (InputStream in = this.getInputStream()) {
			Xml.parse(in, Xml.Encoding.UTF_8,
					root.getContentHandler());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return messages;
	}

	public long getPublished() {

		long time = 0;
		Date outdate = null;
		// 0 if parseEvents has not run or the feed had no lastBuildDate.
		if (published[0] == null)
			return time;
		try {
			outdate = dfm.parse(published[0]);
			time = outdate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	private void parseDescription(String description, Event currentMessage) {
		Date start_date;
		Date end_date;
		String type;
		// The description is HTML; each field is read from between its label's closing font tag
		// and the next line break, trimmed, or is null when its label is missing.
		start_date = formatDate(parseContent(description,
				"Start date:</font>(.*?)<br>"), currentMessage, OPENING);

		end_date = formatDate(parseContent(description,
				"End date:</font>(.*?)<br>"), currentMessage, CLOSING);

		type = parseContent(description, "Type:</font>(.*?)<br>");
		
		if (start_date != null) {
			currentMessage.setStart_date(start_date);
		}
		if (end_date != null) {
			currentMessage.setEnd_date(end_date);
		}
		currentMessage.setCategory(type);
	}

	/**
	 * "yyyy-MM-dd HH:mm" also sets the time from its second part; ten characters are a bare date;
	 * anything else is taken as "HH:mm". Period OPENING sets the opening time, CLOSING the closing time.
	 */
	private Date formatDate(String date, Event currentMessage, int period) {
		DateFormat df;
		String dateformat;
		Date outdate = null;
		if (date != null && date.length() >= 2) {
			if (date.split(" ").length >= 2) {
				dateformat = "yyyy-MM-dd HH:mm";
				String[] tmp = date.split(" ");
				if (period == OPENING)
					currentMessage.setOpeningTime(tmp[1]);
				else
					currentMessage.setClosingTime(tmp[1]);
			} else {
				if (date.length() == 10) {
					dateformat = "yyyy-MM-dd";
				} else {
					dateformat = "HH:mm";
					if (period == OPENING)
						currentMessage.setOpeningTime(date);
					else
						currentMessage.setClosingTime(date);
				}
			}

			df = new SimpleDateFormat(dateformat);
			try {
				outdate = df.parse(date);

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return (outdate);
	}
}
