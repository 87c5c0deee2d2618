/*
 * Loads Wi-Fi hotspot entries from the bundled asset wifi.osm by passing the stream to a SAX
 * reader with a hotspot content handler. Import opens the asset, parses it, stores the handler's
 * list and closes the stream, and getWifiArray then hands that list out. Import must run before
 * the getter for it to return parsed data; until then it returns an empty list.
 */
package net.jalsavo.jitt.xml;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Messenger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import pt.jalsavo.jitt.utils.MyLog;

public class WifiHotspotsImport {
	
	static final String TAG = "WifiHotspotsImport";
	private Context context;
	private LocationManager locationManager;
	private Messenger messenger;
	
	/** Constructor */
	public WifiHotspotsImport( Context ctx ){		
		// The application Context.
		this.context = ctx;
	}
	
	/**
	 * A successful parse replaces this list outright rather than adding to it.
	 */
	private ArrayList<WifiHotspots> arrayWifiSpots = new ArrayList<WifiHotspots>();
	private List<Location> locationList;
	private List<Location> locationList2;
	private WifiHotspots wifiHotspots;

	public void Import(){
		
		/* parsing the xml file */
		InputStream fileWifiHotspot = null;		
		
		// If the asset cannot be opened, only the exception message is logged and the method still
		// goes on to the parse step.
		try {
			// Open the asset file
			fileWifiHotspot = context.getAssets().open("wifi.osm");
		}
		catch(IOException e){
			MyLog.e("message: ", e.getMessage());
		}
		 		
		try{
			// The factory picks the reader implementation from this property, so it must be set
			// before the reader is created.
			System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
			
			// Create a new XMLReader
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();		
			// Create our WifiXmlFileContentHandler and set it as ContentHandler		
			WifiXmlFileContentHandler wifiXmlFileContentHandler = new WifiXmlFileContentHandler(context);
			// The handler collects hotspots as the parse runs, and its list is read only after
			// parse returns.
			xmlReader.setContentHandler(wifiXmlFileContentHandler);									
			InputSource inputSource = new InputSource(fileWifiHotspot);
			// Parse the XML File								 
			xmlReader.parse(inputSource);
			// Here ends the parsing of the wifi.osm
			arrayWifiSpots = wifiXmlFileContentHandler.getWifiArray();								
		}
	    catch (IOException e) {
	    	e.printStackTrace();
	    	MyLog.e(TAG, "Error parsing: " + e);
	    }
	    catch (SAXException e) {
	    	// A SAXException only prints its stack trace and is not written through MyLog.
	    	e.printStackTrace();
	    }
	    finally {
	    	// Closing runs whether or not parsing succeeded, and a failure to close is ignored.
	    	try { if (fileWifiHotspot != null) fileWifiHotspot.close(); } catch (IOException e) { }
	    }
		
	}

	/**
	 * Returns the stored list itself, so changes made by a caller are seen by every holder of it.
	 */
	public ArrayList<WifiHotspots> getWifiArray(){

		return arrayWifiSpots;
	}
}
