/*
 * A node element opens a pending entry, tag elements inside it may set the type, and the node's
 * end appends the entry to the list. A node without an amenity tag is still added, with a null
 * type.
 */
package net.jalsavo.jitt.xml;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import android.content.Context;

/**
 * Reads the nodes of an OSM file into public facilities: the node's lat/lon and, from its
 * "amenity" tag, the type.
 */
public class UtilitiesXMLFileContentHandler extends DefaultHandler {

	private final ArrayList<Utilities> utilitiesArray = new ArrayList<Utilities>();
	private Utilities current;

	public UtilitiesXMLFileContentHandler(Context context) {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		// Uses localName when the parser is namespace-aware and the qualified name otherwise, so
		// matching works either way.
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("node")) {
			current = new Utilities();
			// A node without lat or lon makes parseDouble throw, which stops the parse.
			current.setCoordinates(new GeoPoint(Double.parseDouble(atts.getValue("lat")), Double.parseDouble(atts.getValue("lon"))));
		} else if (name.equals("tag") && current != null && "amenity".equals(atts.getValue("k"))) {
			current.setType(atts.getValue("v"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("node") && current != null) {
			utilitiesArray.add(current);
			current = null;
		}
	}

	public ArrayList<Utilities> getUtilitiesArray() {
		return utilitiesArray;
	}
}
