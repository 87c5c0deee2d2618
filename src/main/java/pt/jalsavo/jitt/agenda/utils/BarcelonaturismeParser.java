/*
 * Reads an RSS feed and turns each channel item into an Event, using Android SAX listeners that
 * fill one reusable Event. When an item ends, its copy is added to the result list and handed to a
 * ContentParser task on a fixed thread pool. The pool shares one DBHandler and an image directory
 * on external storage. getPublished fetches the feed separately to read only the channel build
 * date. The caller controls the pool and the database through openDB, closeDB, tasksRemaining and
 * shutdownPool.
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

public class BarcelonaturismeParser extends BaseFeedParser {


	private String lastBuildDate;
	private long buildDate;
	private DateFormat dfm;

	private DBHandler dbAdapter;

	/**
	 * Counts finished items in the current parse. It always equals the position of the copy just
	 * added, so messages.get(index) is that copy.
	 */
	private int index;

	private String dirpath;

	private BlockingQueue<Runnable> worksQueue;
	private RejectedExecutionHandler executionHandler;
	private ThreadPoolExecutor executor;

	private Activity activity;
	
	/**
	 * Creates the DBHandler but does not open it. openDB must be called to do that.
	 */
	public BarcelonaturismeParser(String feedUrl, Activity activity) {
		super(feedUrl);
		this.activity = activity;
		this.dbAdapter = new DBHandler(activity.getApplicationContext());
		this.dirpath = Environment.getExternalStorageDirectory().getAbsolutePath() + 
				"/Android/data/"+activity.getApplicationInfo().packageName+"/events/images/";
		init();
	}


	public List<Event> parseEvents() {


		// A single Event is reused for every item. Each item is copied on close and then cleared,
		// so no field carries over to the next item.
		final Event currentMessage = new Event();
		RootElement root = new RootElement(RSS);

		final List<Event> messages = new ArrayList<Event>();
		// Reset so that a second parse indexes its own new list from 0.
		index = 0;


		Element item = root.getChild(CHANNEL).getChild(ITEM);

		item.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {


				messages.add(currentMessage.copy());
				currentMessage.setTitle(null);
				currentMessage.setLink(null);
				currentMessage.setDescription(null);
				currentMessage.setPublished(null);
				currentMessage.setCategory(null);

				// Hand the finished message to a ContentParser on the pool
				executor.execute(new ContentParser(messages.get(index), dbAdapter, 
						dirpath, activity));

				index++;
			}
		});  

		item.getChild(TITLE).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentMessage.setTitle(body.trim());
			}
		});

		item.getChild(LINK).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentMessage.setLink(body.trim());
			}
		});

		item.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentMessage.setDescription(body.trim());
			}
		});

		item.getChild(PUBDATE).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				try {
					currentMessage.setPublished(dfm.parse(body.trim()));
				} catch (ParseException e) {
					// On a bad date the published value stays null, because the end listener
					// clears it after each item.
					e.printStackTrace();
				}
			}
		});
		item.getChild(CATEGORY).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentMessage.setCategory(body.trim());
			}
		});



		// Parsing runs on the calling thread. After an IO or SAX error, the items closed so far
		// are still returned.
		try (InputStream in = this.getInputStream()) {
			Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return messages;
	}

	/**
	 * Downloads the feed again and reads only channel/lastBuildDate. If that tag is absent,
	 * lastBuildDate and buildDate keep values from an earlier call. An unparsable date returns 0.
	 */
	public long getPublished() {

		RootElement root = new RootElement(RSS);

		root.getChild(CHANNEL).getChild(LAST_BUILD_DATE)
		.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {

				lastBuildDate = body;
			}
		});

		try (InputStream in = this.getInputStream()) {
			// getInputStream opens a new connection on each call; this one is closed after the parse.
			if(in != null)
				Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}


		try {
			if(lastBuildDate != null)
				buildDate = dfm.parse(lastBuildDate).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}

		return buildDate;
	}

	public long getBuildDate() {
		return buildDate;
	}


	private void init() {

		this.index = 0;
		this.lastBuildDate=null;

		// Pattern yyyy-MM-dd HH:mm:ss, read in the default time zone. The same formatter parses
		// item pubDate and the channel build date.
		this.dfm = new SimpleDateFormat(BT_DATE_FORMAT);

		// create directory if doesn't exists
		File dir = new File(dirpath);
		if(!dir.exists())
			dir.mkdirs();

		worksQueue = new ArrayBlockingQueue<Runnable>(MAX_QUEUE_SIZE);

		executionHandler = new RejectExecutionHandler();                
		// Core and maximum sizes are both 21 and the queue holds 20. Tasks submitted while 21 are
		// running and 20 are queued go to RejectExecutionHandler.
		executor = new ThreadPoolExecutor(      
				CORE_POOL_SIZE, 
				MAX_POOL_SIZE, 
				TIMEOUT,        
				TimeUnit.SECONDS,    
				worksQueue,                     
				executionHandler);
		MyLog.i("parser ", "a version " + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			
		}
			
	}

	/**
	 * Counts only tasks that are running now. Tasks still waiting in the queue are not included.
	 */
	public int tasksRemaining() {
		return executor.getActiveCount();
	}

	public void closeDB() {
		dbAdapter.close();
	}
	
	public void openDB(){
		dbAdapter.open();
	}
	/**
	 * Stops new submissions. Queued and running ContentParser tasks still finish.
	 */
	public void shutdownPool(){
		executor.shutdown();
	}
}
