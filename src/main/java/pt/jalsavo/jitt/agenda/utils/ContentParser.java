/*
 * Runs on a worker thread for one feed item. It builds a Crowler on the item's link, which
 * downloads the page while it is being constructed, and then reads the date range, place, hour,
 * image and link from that page. The event is inserted into the database only when a date was
 * found. Images are cached under dirpath by file name, so dirpath must end with a path separator.
 */
package pt.jalsavo.jitt.agenda.utils;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pt.jalsavo.jitt.R;
import pt.jalsavo.jitt.agenda.db.DBHandler;
import pt.jalsavo.jitt.agenda.entities.Event;
import pt.jalsavo.jitt.utils.MyLog;

/**
 * Reads the page of an event from the events feed, finds its dates, place,
 * hour and image, and stores the event.
 */
public class ContentParser implements Runnable {

	private Event event;
	private DBHandler dbAdapter;
	private String dirpath;
	private Activity activity;

	public ContentParser(Event e, DBHandler db, String dirpath, Activity a) {
		this.event = e;
		this.dbAdapter = db;
		this.dirpath = dirpath;
		this.activity = a;
	}

	@Override
	public void run() {
		// An event whose page yields no date is never inserted.
		if (setDateTimePlaceImg(event)) {
			dbAdapter.insertEvent(event);
		}
	}

	@Override
	public String toString() {
		return this.event.getTitle();
	}

	private boolean setDateTimePlaceImg(Event event) {
		boolean hasDate = true;
		Crowler crowler = new Crowler(event.getLink(), activity);
		String date = crowler.parseDate();
		if (date != null) {
			// Crowler.parseDate joins the start and end dates with " To ". For example,
			// "12/03/2015 To 14/03/2015" splits into two parts, and each part is trimmed. The end
			// date is set only when there are exactly two parts.
			String[] tmp = date.split("To");
			Log.v("Content parser", "date = " + tmp[0] + " date 2 = " + date);
			event.setStart_date(formatDate(tmp[0].trim()));
			if (tmp.length == 2) {
				event.setEnd_date(formatDate(tmp[1].trim()));
			}
			event.setWhere(crowler.parsePlace());
			String hour = crowler.parseHour();
			event.setOpeningTime(hour);
			String img = crowler.parseImg();
			// downloadImage returns null when the page has no image or the download fails, so the
			// stored image path may be null.
			event.setImage(downloadImage(img));
			String link = crowler.parseLink();
			if (link != null) {
				// The matched link is relative, so the site_url resource is put in front of it.
				event.setLink(activity.getResources().getString(
						R.string.site_url)
						+ link);
			}
		}
		else{
			MyLog.e("ContentParser","Date is null");
			hasDate=false;
		}
		return hasDate;
	}

	private String downloadImage(String imgurl) {
		MyLog.e("ContentParser", "Download img: " + imgurl);
		if (imgurl != null) {

			// The file name is the text after the last slash, so ".../img/a.jpg" is saved as
			// dirpath + "a.jpg". Images from different paths that share a name therefore map to
			// the same cached file.
			String imagename = imgurl.substring(imgurl.lastIndexOf("/") + 1);
			File imgfile = new File(dirpath + imagename);
			// A file that already exists is returned without downloading it again.
			if (imgfile.exists()) {
				return dirpath + imagename;
			}
			try {
				URL url = new URL(imgurl);
				URLConnection conexion = url.openConnection();
				conexion.connect();
				// download the file
				try (InputStream input = new BufferedInputStream(url.openStream());
						OutputStream output = new FileOutputStream(dirpath + imagename)) {
					byte data[] = new byte[1024];
					int count;
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}

					output.flush();
				}
				return dirpath + imagename;
			} catch (Exception e) {
				// Any failure to connect, read or write is logged, and the method falls through to
				// return null.
				MyLog.e("ContentParser", "Exception Image not saved.... "
						+ dirpath + imagename);
			}

		}
		return null;

	}

	private Date formatDate(String date) {
		DateFormat df;
		Date outdate = null;
		String dateformat;
		// Text shorter than four characters returns null. Exactly four characters is read as a
		// year, so "2015" becomes 1 January 2015. Longer text uses the event_date_format resource,
		// and a parse failure also returns null.
		if (date.length() >= 4) {
			if (date.length() == 4) {
				dateformat = "yyyy";
			} else {
				dateformat = activity.getResources().getString(
						R.string.event_date_format);
			}

			df = new SimpleDateFormat(dateformat);
			try {
				outdate = df.parse(date);

			} catch (ParseException e) {
				MyLog.e("ContentParser",
						"ParseException problem fromating date "
								+ e.getMessage());
			}
		}
		return (outdate);
	}
}
