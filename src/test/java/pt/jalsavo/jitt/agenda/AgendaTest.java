/*
 * Robolectric tests of the agenda's feed parsers, event database handler and list adapter. They
 * run against feeds that a local server serves, and against a temporary feed file. Each parser
 * test follows the same steps: it opens the parser's database, parses, and waits with await until
 * the parser's background tasks end. It then shuts the parser's pool, closes the database and
 * reads the stored rows back through a fresh DBHandler in assertStored. Expected dates come from
 * date(), so each is a minute in the default time zone.
 */
package pt.jalsavo.jitt.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.jalsavo.jitt.R;
import pt.jalsavo.jitt.agenda.db.DBHandler;
import pt.jalsavo.jitt.agenda.entities.Event;
import pt.jalsavo.jitt.agenda.entities.Section;
import pt.jalsavo.jitt.agenda.utils.BarcelonaturismeParser;
import pt.jalsavo.jitt.agenda.utils.EventParser;
import pt.jalsavo.jitt.agenda.utils.EventsAdapter;
import pt.jalsavo.jitt.agenda.utils.FeedParser;
import pt.jalsavo.jitt.agenda.utils.XmlPullFeedParser;

/** The agenda's public calls, against the sample event feeds of the local server. */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

	/**
	 * Rebuilt in setUp for each test. Its resources give the feed URLs and strings, and it is the
	 * Context handed to the parsers, DBHandler and adapter.
	 */
	private Activity act;

	@Before
	public void setUp() throws Exception {
		host.LocalServer.start();
		act = Robolectric.buildActivity(Activity.class).create().get();
	}

	private static Date date(String s) throws Exception {
		// The pattern is all digits, so the Portuguese default locale set in
		// parsersReadEnglishDatesUnderAnotherLocale does not change what these expected dates are.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s);
	}

	private static Event event(String title, String start, String end) throws Exception {
		Event e = new Event();
		e.setTitle(title);
		e.setStart_date(date(start));
		// A null end leaves the end date unset, as for Market and Concert below.
		if (end != null) e.setEnd_date(date(end));
		return e;
	}

	private static List<String> titles(List<Event> events) {
		return events.stream().map(Event::getTitle).collect(Collectors.toList());
	}

	/**
	 * Index 0 is the feed that the XmlPullFeedParser and EventParser tests read; index 1 is the
	 * one that FeedParser and BarcelonaturismeParser read.
	 */
	private String feed(int i) {
		return act.getResources().getStringArray(R.array.feeds_urls)[i];
	}

	/** tasksRemaining() counts running tasks only, so queued ones get a moment to start. */
	private static void await(IntSupplier tasksRemaining) throws InterruptedException {
		// Sleeps 200 ms before each check and loops until the count is zero, with no time limit of
		// its own.
		do Thread.sleep(200); while (tasksRemaining.getAsInt() > 0);
	}

	/** Of the feed's two items only the one whose page could be read is stored, with the page's details. */
	private void assertStored() throws Exception {
		// Closed before the asserts, so a failing assert leaves no handle open.
		DBHandler db = new DBHandler(act);
		db.open();
		List<Event> all = db.getAllEvents();
		db.close();
		assertEquals(1, all.size());
		Event e = all.get(0);
		assertEquals("Fado night", e.getTitle());
		assertEquals(date("2014-05-12 00:00"), e.getStart_date());
		// Here start and end carry no time of day, unlike EventParser's start of 21:30 for the
		// same event.
		assertEquals(date("2014-05-14 00:00"), e.getEnd_date());
		assertEquals("Alfama", e.getWhere());
		assertEquals(act.getString(R.string.site_url) + "/agenda/event/1?lang=en", e.getLink());
		// The image field holds a local file path, and the file must already exist; this is why
		// every caller waits for the parser's tasks first.
		assertTrue(new File(e.getImage()).isFile());
	}

	@Test
	public void xmlPullFeedParserStoresNewEvents() throws Exception {
		XmlPullFeedParser p = new XmlPullFeedParser(feed(0), act, 0, 0);
		p.openDB();
		// Both items are returned, though assertStored finds only one of them stored.
		assertEquals(2, p.parse().size());
		await(p::tasksRemaining);
		// Each parser test keeps the order wait, shut down, close, so the database stays open
		// while tasks may still use it.
		p.shutdownPool();
		p.closeDB();
		assertStored();
		// nothing newer than the newest event already read
		assertEquals(0, new XmlPullFeedParser(feed(0), act, 0, p.getLastEventBuildDate()).parse().size());
	}

	@Test
	public void feedParserStoresEvents() throws Exception {
		FeedParser p = new FeedParser(feed(1), act);
		p.openDB();
		assertEquals(2, p.parseEvents().size());
		await(p::tasksRemaining);
		p.shutdownPool();
		p.closeDB();
		assertStored();
	}

	@Test
	public void barcelonaturismeParserStoresEvents() throws Exception {
		BarcelonaturismeParser p = new BarcelonaturismeParser(feed(1), act);
		p.openDB();
		assertEquals(2, p.parseEvents().size());
		await(p::tasksRemaining);
		p.shutdownPool();
		p.closeDB();
		assertStored();
		// The published time is compared in milliseconds with 13 May 2014, 12:00 local.
		assertEquals(date("2014-05-13 12:00").getTime(), p.getPublished());
	}

	@Test
	public void eventParserReadsTheDescriptions() throws Exception {
		EventParser p = new EventParser(act.getString(R.string.feed_url));
		List<Event> events = p.parseEvents();
		assertEquals(List.of("Fado night", "Street market"), titles(events));
		Event fado = events.get(0);
		assertEquals(date("2014-05-12 21:30"), fado.getStart_date());
		assertEquals("21:30", fado.getOpeningTime());
		// The end is midnight of 14 May, while the start keeps its 21:30, which is also returned
		// as the opening-time text.
		assertEquals(date("2014-05-14 00:00"), fado.getEnd_date());
		assertEquals("Music", fado.getCategory());
		assertEquals("22:00", events.get(1).getClosingTime());
		assertEquals(date("2014-05-13 12:00").getTime(), p.getPublished());
	}

	@Test
	public void dbHandlerListsDayNearbyAndAllEvents() throws Exception {
		DBHandler db = new DBHandler(act);
		db.open();
		db.insertEvent(event("Market", "2014-05-20 09:00", null));
		db.insertEvent(event("Concert", "2014-05-13 20:00", null));
		db.insertEvent(event("Fado night", "2014-05-12 21:30", "2014-05-14 00:00"));
		assertEquals(3, db.getAllEvents().size());
		// For 13 May, Fado night (12 to 14 May) spans the day and Concert starts on it, while
		// Market (20 May) is left out; the two are expected in start order.
		assertEquals(List.of("Fado night", "Concert"), titles(db.getDayEvents(date("2014-05-13 00:00"))));
		// No event has coordinates yet, and the expected answer is null, not an empty list.
		assertNull(db.getNearByEvents(41.3851, 2.1734, 1000));
		db.updateCoordinates("Concert", "41.3870", "2.1700");
		db.updateCoordinates("Market", "41.4036", "2.1744");
		// Concert is about 210 m north and 290 m west of the query point (some 350 m in all),
		// Market about 2 km north, and Fado night has no coordinates. Only Concert is expected
		// within 1000.
		assertEquals(List.of("Concert"), titles(db.getNearByEvents(41.3851, 2.1734, 1000)));
		db.close();
	}

	@Test
	public void dbHandlerListsEventsOngoingSinceTheDayBeforeAndWestOfGreenwich() throws Exception {
		DBHandler db = new DBHandler(act);
		db.open();
		db.insertEvent(event("Late show", "2014-05-12 22:00", "2014-05-13 01:00"));
		// An event from 22:00 on 12 May to 01:00 on 13 May is expected in the 13 May list.
		assertEquals(List.of("Late show"), titles(db.getDayEvents(date("2014-05-13 00:00"))));
		db.updateCoordinates("Late show", "38.7139", "-9.1394");
		// The query point lies about 100 m south and 50 m west of the event, both at negative
		// longitude.
		assertEquals(List.of("Late show"), titles(db.getNearByEvents(38.7130, -9.1400, 1000)));
		db.close();
	}

	@Test
	public void eventsAdapterShowsRowsAndSectionHeaders() throws Exception {
		Event e = event("Fado night", "2014-05-12 21:30", null);
		e.setCategory("<b>Music</b>");
		// Position 0 is a Section header row and position 1 an event row, taken from one mixed
		// list.
		EventsAdapter a = new EventsAdapter(act, List.of(new Section("Monday"), e));
		ListView parent = new ListView(act);
		assertEquals("Monday", ((TextView) a.getView(0, null, parent).findViewById(R.id.section_title)).getText().toString());
		View row = a.getView(1, null, parent);
		assertEquals("Fado night", ((TextView) row.findViewById(R.id.event_title)).getText().toString());
		TextView description = row.findViewById(R.id.event_description);
		// The bold tags are expected to be gone from the shown category text.
		assertEquals("Music", description.getText().toString());
		assertEquals(View.VISIBLE, description.getVisibility());
		// The event has no image set, yet the row's image view is expected to hold a drawable.
		assertNotNull(((ImageView) row.findViewById(R.id.event_img)).getDrawable());
	}

	/** A feed file: a dated item with a category and link, then one with neither and no end date. */
	private static String feedFile() throws Exception {
		// Item B has no link, category, pubDate or end date, so a value of item A seen on B would
		// have been carried over.
		File f = File.createTempFile("feed", ".xml");
		java.nio.file.Files.writeString(f.toPath(), "<rss><channel><item><title>A</title>"
				+ "<link>http://127.0.0.1:18080/agenda/event/2</link><category>Music</category>"
				+ "<pubDate>2014-05-13 10:00:00</pubDate><description><![CDATA[<font>Start date:</font>2014-05-12"
				+ "<br><font>End date:</font>2014-05-14<br><font>Type:</font>Music<br>]]></description></item>"
				+ "<item><title>B</title><description>Free</description></item></channel></rss>");
		return f.toURI().toString();
	}

	@Test
	public void barcelonaturismeParserParsesAgainAndKeepsNoValuesOfThePreviousItem() throws Exception {
		BarcelonaturismeParser p = new BarcelonaturismeParser(feed(1), act);
		p.openDB();
		assertEquals(2, p.parseEvents().size());
		// A second parse with the same parser again returns two events, not four.
		assertEquals(2, p.parseEvents().size());
		await(p::tasksRemaining);
		p.shutdownPool();
		p.closeDB();
		BarcelonaturismeParser f = new BarcelonaturismeParser(feedFile(), act);
		Event b = f.parseEvents().get(1);
		await(f::tasksRemaining);
		f.shutdownPool();
		assertNull(b.getLink());
		assertNull(b.getCategory());
		assertNull(b.getPublished());
	}

	@Test
	public void eventParserKeepsNoValuesOfThePreviousItem() throws Exception {
		EventParser p = new EventParser(feedFile());
		// Expected to be 0 both before and after parsing, even though item A carries a pubDate.
		assertEquals(0, p.getPublished());
		Event b = p.parseEvents().get(1);
		assertNull(b.getLink());
		assertNull(b.getEnd_date());
		assertEquals(0, p.getPublished());
	}

	@Test
	public void parsersReadEnglishDatesUnderAnotherLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// Restored in finally, so later tests run under the original locale.
		Locale.setDefault(new Locale("pt", "PT"));
		try {
			EventParser e = new EventParser(feed(0));
			e.parseEvents();
			assertEquals(date("2014-05-13 12:00").getTime(), e.getPublished());
			xmlPullFeedParserStoresNewEvents();
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void parseContentReadsTheCdataSection() throws Exception {
		// An anonymous subclass in the same package, so the test can call parseContent.
		var p = new EventParser(feed(0)) {
			String cdata(String s) {
				return parseContent(s);
			}
		};
		// The tags and CDATA markers are expected to be removed and the surrounding spaces
		// trimmed.
		assertEquals("Music", p.cdata("<b><![CDATA[ Music ]]></b>"));
	}
}
