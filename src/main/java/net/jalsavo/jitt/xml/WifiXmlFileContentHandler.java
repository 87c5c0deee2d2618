/*
 * Builds WifiHotspots from an OSM XML document as a SAX parser streams it. startElement opens a
 * hotspot at each node and fills it from the tag elements inside. endElement appends the hotspot
 * to the list and clears the current one, so the list is complete only once parsing has ended.
 */
package net.jalsavo.jitt.xml;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import android.content.Context;

/**
 * Reads the nodes of an OSM file into hotspots: the node's lat/lon, its "name" tag and, from its
 * "internet_access" tag, the type ("wlan" is "wifi").
 */
public class WifiXmlFileContentHandler extends DefaultHandler {

	/**
	 * Filled in document order, one entry per node element, whatever tags the node has.
	 */
	private final ArrayList<WifiHotspots> wifiArray = new ArrayList<WifiHotspots>();
	/**
	 * The node being read. It is null outside a node, so tag elements that belong to anything else
	 * are ignored.
	 */
	private WifiHotspots current;

	public WifiXmlFileContentHandler(Context context) {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		// localName is empty when the parser is not namespace-aware, so the qualified name is used
		// instead.
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("node")) {
			current = new WifiHotspots();
			// Each node needs numeric lat and lon attributes, or parseDouble throws and the parse
			// stops.
			current.setCoordinates(new GeoPoint(Double.parseDouble(atts.getValue("lat")), Double.parseDouble(atts.getValue("lon"))));
		} else if (name.equals("tag") && current != null) {
			String k = atts.getValue("k");
			String v = atts.getValue("v");
			// A repeated key overwrites the earlier value, and keys other than these two are
			// ignored.
			if ("name".equals(k)) current.setLocal(v);
			else if ("internet_access".equals(k)) current.setType("wlan".equals(v) ? "wifi" : v);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		// A node with no internet_access tag is still kept, with a null type.
		if (name.equals("node") && current != null) {
			wifiArray.add(current);
			// Cleared so that tags read after this node cannot change a hotspot that is already
			// stored.
			current = null;
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<WifiHotspots> getWifiArray() {
		return wifiArray;
	}
}
