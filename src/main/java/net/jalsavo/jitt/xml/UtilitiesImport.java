/*
 * Loads utility entries from the bundled asset utilities.osm by streaming it through a SAX reader
 * whose content handler builds the list. A caller builds the importer with a Context, calls
 * Import, then reads the result with getUtilitiesArray. Before Import, or after a failed parse,
 * the getter returns the earlier list, which starts out empty.
 */
package net.jalsavo.jitt.xml;

import android.content.Context;
import android.location.LocationManager;
import android.os.Messenger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import pt.jalsavo.jitt.utils.MyLog;

public class UtilitiesImport {
	
	static final String TAG = "UtilitiesImport";
	private Context context;
	private LocationManager locationManager;
	private Messenger messenger;
	
	
	/** Constructor */
	public UtilitiesImport( Context ctx ){		
		// The application Context.
		this.context = ctx;
	}
	
	/**
	 * A successful parse replaces this with the handler's list, so calling Import again does not
	 * append to it.
	 */
	private ArrayList<Utilities> utilitiesArray = new ArrayList<Utilities>();
	private Utilities utilities;

	public void Import(){
		
		/* parsing the xml file */
		InputStream fileUtilities = null;
		
		try {
			// Open the asset file
			fileUtilities = context.getAssets().open("utilities.osm");
		}
		catch(IOException e){
			MyLog.e("message: ", e.getMessage());
		}
		
		try{
			// XMLReaderFactory reads this property to choose the reader class, so it must be set
			// before createXMLReader runs.
			System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
			
			// Create a new XMLReader
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();		
			// Create our UtilitiesXMLFileContentHandler and set it as ContentHandler		
			UtilitiesXMLFileContentHandler utilitiesXmlFileContentHandler = new UtilitiesXMLFileContentHandler(context);
			xmlReader.setContentHandler(utilitiesXmlFileContentHandler);									
			InputSource inputSource = new InputSource(fileUtilities);
			// Parse the XML File								 
			xmlReader.parse(inputSource);
			// Here ends the parsing of the utilities.osm
			utilitiesArray = utilitiesXmlFileContentHandler.getUtilitiesArray();								
		}
	    catch (IOException e) {
	    	// If parsing throws, the assignment above is skipped and the previous list stays in
	    	// place.
	    	e.printStackTrace();
	    	MyLog.e(TAG, "Error parsing: " + e);
	    }
	    catch (SAXException e) {
	    	e.printStackTrace();
	    }
	    finally {
	    	// Runs on every path, and any error while closing is ignored.
	    	try { if (fileUtilities != null) fileUtilities.close(); } catch (IOException e) { }
	    }
		
	}
	/**
	 * Returns the field itself rather than a copy, so callers share one list.
	 */
	public ArrayList<Utilities> getUtilitiesArray(){
		return utilitiesArray;
	}
}
