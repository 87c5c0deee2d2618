/*
 * Reads an RSS feed with SAX listeners and turns each item into an Event. A copy of each event is
 * handed to a thread pool, where ContentParser fetches the item's page and stores the event
 * through the shared DBHandler. One mutable Event collects the current item's child texts and is
 * copied and partly cleared at the end of each item. getPublished parses the feed again, only to
 * read the channel's lastBuildDate. The caller manages the pool's and the database's lifecycle
 * through openDB, closeDB, tasksRemaining and shutdownPool.
 */
package pt.jalsavo.jitt.agenda.utils;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.xml.sax.SAXException;

import pt.jalsavo.jitt.agenda.db.DBHandler;
import pt.jalsavo.jitt.agenda.entities.Event;
import pt.jalsavo.jitt.utils.MyLog;

public class FeedParser extends BaseFeedParser {
	private DateFormat dfm;
	private Activity activity;
	private ThreadPoolExecutor executor;
	private RejectedExecutionHandler executionHandler;
	private BlockingQueue<Runnable> worksQueue;
	private DBHandler dbAdapter;
	private String dirpath;
	private int index;
	/**
	 * Keeps its last parsed value between calls and starts at 0.
	 */
	private long buildDate;
	private String lastBuildDate;
	private static final String TAG = "FeedParser";

	public FeedParser(String feedUrl, Activity a) {
		super(feedUrl);
		activity = a;
		dbAdapter = new DBHandler(a.getApplicationContext());
		// Ends with a slash because ContentParser appends image file names directly.
		dirpath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/"
				+ a.getApplicationInfo().packageName
				+ "/events/images/";
		init();
	}

	public List<Event> parseEvents() {
		// Temporary holders

		final Event currentMessage = new Event();
		RootElement root = new RootElement("rss");
		final List<Event> messages = new ArrayList<Event>();
		index = 0;
		Element channel = root.getChild("channel");
		Element item = channel.getChild("item");
		item.setEndElementListener(new EndElementListener() {
			public void end() {
				messages.add(currentMessage.copy());
				// Cleared so the next item keeps none of this item's values.
				currentMessage.setTitle(null);
				currentMessage.setLink(null);
				currentMessage.setDescription(null);
				currentMessage.setPublished(null);
				currentMessage.setCategory(null);
				// index counts the items added during this parse, so messages.get(index) is the
				// copy that was just added. If the queue is full and every thread is busy, the
				// handler only logs the task. That event is then neither crawled nor stored, yet
				// it stays in the returned list.
				executor.execute(new ContentParser(messages.get(index),
						dbAdapter, dirpath, activity));
				// The index is reset at the start of each parseEvents.
				index++;
			}
		});
		item.getChild("title").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentMessage.setTitle(body.trim());
					}
				});
		item.getChild("link").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentMessage.setLink(body.trim());
					}
				});

		item.getChild("description").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentMessage.setDescription(body.trim());
					}
				});
		item.getChild("pubDate").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {

						try {
							// Uses the "yyyy-MM-dd HH:mm:ss" format. A pubDate in any other format
							// is logged, and published stays null.
							currentMessage.setPublished(dfm.parse(body.trim()));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				});
		item.getChild("category").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentMessage.setCategory(body.trim());
					}

				});

		// Parsing returns once every item has been queued; ContentParser tasks may still be
		// running afterwards.
		try (InputStream in = this.getInputStream()) {
			Xml.parse(in, Xml.Encoding.UTF_8,
					root.getContentHandler());
		} catch (IOException ioe) {
			MyLog.e(TAG, "ParseEvents IOException " + ioe.getMessage());
		} catch (SAXException saxe) {
			MyLog.e(TAG, "ParseEvents SAXException " + saxe.getMessage());
		}

		return messages;
	}

	public long getPublished() {
		RootElement root = new RootElement("rss");

		final Element channel = root.getChild("channel");
		Element lbdate = channel.getChild("lastBuildDate");
		lbdate.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				lastBuildDate = body;
			}
		});
		try (InputStream in = this.getInputStream()) {
			Xml.parse(in, Xml.Encoding.UTF_8,
					root.getContentHandler());

		} catch (IOException ioe) {
			MyLog.e(TAG, "getPublished IOException " + ioe.getMessage());
		} catch (SAXException saxe) {
			MyLog.e(TAG, "getPublished SAXException " + saxe.getMessage());
		}

		try {
			// If the feed has no lastBuildDate, the value left from an earlier call is used, or
			// buildDate is returned unchanged. A parse failure returns 0 but leaves buildDate as
			// it was.
			if (lastBuildDate != null)
				buildDate = dfm.parse(lastBuildDate).getTime();
			return (buildDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public long getBuildDate() {
		return buildDate;
	}

	/** Prepares the image directory and the worker pool. */
	private void init() {
		index = 0;
		lastBuildDate = null;
		dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		File dir = new File(dirpath);
		if (dir.exists() == false)
			dir.mkdirs();
		worksQueue = new ArrayBlockingQueue<Runnable>(MAX_QUEUE_SIZE);
		executionHandler = new RejectExecutionHandler();
		executor = new ThreadPoolExecutor(CORE_POOL_SIZE,
				MAX_POOL_SIZE,
				TIMEOUT, // Keep-alive time for idle threads
				TimeUnit.SECONDS, worksQueue, executionHandler);
		MyLog.i("parser ", "a version " + android.os.Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		}
	}

	public int tasksRemaining() {
		// getActiveCount counts only threads that are running tasks, not queued ones, and is an
		// approximation. A result of 0 does not prove that the queue is empty.
		return (executor.getActiveCount());
	}

	public void closeDB() {
		dbAdapter.close();
	}

	public void openDB() {
		dbAdapter.open();
	}

	public void shutdownPool() {
		// Queued tasks still run after shutdown, but any later execute call is rejected and only
		// logged by the handler.
		executor.shutdown();
	}

}
