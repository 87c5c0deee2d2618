/*
 * Reads an RSS-style feed with an XML pull parser and turns each item into an Event. Each accepted
 * event goes to a ContentParser task on a private thread pool, together with a shared DBHandler,
 * the image directory and the activity. The constructor must store the activity before calling
 * init, because init reads its resources and package name. parse stops early when the channel
 * lastBuildDate is not newer than the stored one, or at the first item not newer than the newest
 * known event.
 */
package pt.jalsavo.jitt.agenda.utils;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;

import pt.jalsavo.jitt.R;
import pt.jalsavo.jitt.agenda.db.DBHandler;
import pt.jalsavo.jitt.agenda.entities.Event;
import pt.jalsavo.jitt.utils.MyLog;

public class XmlPullFeedParser extends BaseFeedParser {
	
	private String dirpath;
	private Activity activity; 
	private DBHandler dbAdapter;
	private int index;
	private RejectedExecutionHandler executionHandler;
	private ThreadPoolExecutor executor;
	private long recentEventBuildDate;
	/**
	 * Publish time of the first newer item in this parse. It stays at its default of 0 unless such
	 * an item appears or the setter is called.
	 */
	private long lastEventBuildDate;
	private long lastBuildDate;
	private long buildDate;
	private DateFormat dfm; 
	private BlockingQueue<Runnable> worksQueue;

	
	public XmlPullFeedParser(String feedUrl, Activity act, long lastBuildDate, long lastEventBuildDate) {
		super(feedUrl);

		activity = act;
		dbAdapter = new DBHandler(act.getApplicationContext());
		// The parameter is kept here as the comparison baseline; the field of the same name is
		// filled only by parse.
		recentEventBuildDate = lastEventBuildDate;
		this.lastBuildDate = lastBuildDate;
		init();
	}

	public List<Event> parse() {
		List<Event> events = null;
		XmlPullParser parser = Xml.newPullParser();

			// Any exception, including I/O and parser errors, is caught below and logged, and the
			// method returns the list it has so far. That list is null if the failure came before
			// START_DOCUMENT.
			try (InputStream in = getInputStream()) {
				parser.setInput(in, null);
				
				int eventType = parser.getEventType();
				Event currentEvent = null;
				boolean done = false;
				boolean was_update = true; 
				while (eventType != XmlPullParser.END_DOCUMENT && !done){
					String name = null;
					
					switch (eventType){
					case XmlPullParser.START_DOCUMENT:
						events = new ArrayList<Event>();
						index = 0;
						break;
					case XmlPullParser.START_TAG:
						name = parser.getName();
						if (name.equalsIgnoreCase("item")){
							currentEvent = new Event();
						} else if (currentEvent != null){
							if (name.equalsIgnoreCase("title")){
								currentEvent.setTitle(parser.nextText());
							} 
							else if (name.equalsIgnoreCase("link")){
								currentEvent.setLink(parser.nextText());
							}
							else if (name.equalsIgnoreCase("description")){
								currentEvent.setDescription(parser.nextText());
							}
							else if (name.equalsIgnoreCase("pubDate")){
								try {
									currentEvent.setPublished(dfm.parse(parser.nextText()));
								
								} catch (ParseException pe) {
									pe.printStackTrace();
								}
							}
							else if (name.equalsIgnoreCase("category")){
								currentEvent.setCategory(parser.nextText());
							}
						} 
						else {
							if (name.equalsIgnoreCase("lastBuildDate")){
								try {
									// If the date cannot be parsed, buildDate keeps its previous
									// value (0 after init), and that value goes into the
									// comparison below.
									buildDate = dfm.parse(parser.nextText()).getTime();
								} catch (ParseException pe) {
									pe.printStackTrace();
								}
								// Example: a stored lastBuildDate of 1000 and a feed value of 900
								// give false, so the check after the switch returns the still
								// empty list before any item is read.
								if (buildDate > lastBuildDate){
									was_update = true; //there possibly is an update
								} else {
									was_update = false;
								}
							}
							break;
						}
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						if (name.equalsIgnoreCase("item") && currentEvent != null){
							// Example: with a baseline of 5000 and items dated 7000, 6000 and
							// 4000, two events are added and lastEventBuildDate becomes 7000. The
							// item at 4000 stops the parse, so later items are never read.
							if (currentEvent.getPublished().getTime() > recentEventBuildDate) { //is there an update to the most recent event?
								
								/** 
								 * Only the first newer event sets the last event build date
								 */
								if (events.size() == 0) {
									lastEventBuildDate = currentEvent.getPublished().getTime();
								}
								
								events.add(currentEvent);
								MyLog.e("Name", "Name = "+ currentEvent.getTitle());
								// index always equals the position of the event just added,
								// because it is reset at START_DOCUMENT and raised after each add.
								// The task keeps running after parse returns.
								executor.execute(new ContentParser(events.get(index), dbAdapter, dirpath, activity));

								index++;
							} else {
								was_update = false; //there is no event that is newer 
							}
						}
						else if(name.equalsIgnoreCase("channel")){
							done = true;
						}
						break;
					}
					// Checked after every parser event, so a false value stops reading at once.
					if (!was_update)
						return events;
					eventType = parser.next();
				}
			} catch (Exception e) {
				Log.e("XmlPullFeedParser", " " + e.getMessage());
			}
		
		return events;
	}

	private void init() {
		index = 0;
		buildDate = 0;
		dirpath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+activity.getApplicationInfo().packageName+"/events/images/";
		// Date pattern comes from a string resource and must match the feed's pubDate and
		// lastBuildDate text, whose day and month names are English.
		dfm = new SimpleDateFormat(activity.getResources().getString(R.string.feed_date_format), Locale.ENGLISH);
		Log.i("XMLPull",activity.getResources().getString(R.string.feed_date_format));

		File dir = new File(dirpath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		worksQueue =  new ArrayBlockingQueue<Runnable>(MAX_QUEUE_SIZE);
		executionHandler = new RejectExecutionHandler();
		// Sizes, queue bound and timeout are constants inherited from BaseFeedParser. When all
		// threads are busy and the bounded queue is full, or after shutdown, extra tasks go to
		// RejectExecutionHandler.
		executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, TIMEOUT, TimeUnit.SECONDS, worksQueue, executionHandler);
		MyLog.i("parser ","a version " + android.os.Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			executor.allowCoreThreadTimeOut(true);
		}


	}

	public long getLastEventBuildDate() {
		return lastEventBuildDate;
	}

	public void setLastEventBuildDate(long lastEventBuildDate) {
		this.lastEventBuildDate = lastEventBuildDate;
	}

	public long getBuildDate() {
		return buildDate;
	}

	public void setBuildDate(long buildDate) {
		this.buildDate = buildDate;
	}

	public int tasksRemaining(){
		// Counts only threads running a task at this moment. Tasks still waiting in the queue are
		// not included, so 0 can be returned while work remains.
		return this.executor.getActiveCount();
	}

	public void closeDB() {
		dbAdapter.close();
	}

	public void openDB() {
		dbAdapter.open();
	}

	/**
	 * Shuts down the thread pool.
	 */
	public void shutdownPool(){
		try{
			// Queued and running tasks still finish, but new tasks are refused.
			this.executor.shutdown();
		}catch(SecurityException se){
			MyLog.e("XmlPullFeedParser", "shutdownPool Security exception");
		}
	}
	/**
	 * @return whether the thread pool has been shut down. 
	 */
	public boolean isShutdown(){
		return this.executor.isShutdown();
	}
	
}
