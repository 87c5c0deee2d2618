/*
 * Callbacks a filter screen uses to have its host refresh the tour, reorder points, add utility or
 * Wi-Fi map layers, remove a layer by name, or show a named info fragment.
 */
package net.jalsavo.jitt.callbacks;

import java.util.ArrayList;

import net.jalsavo.jitt.xml.Utilities;
import net.jalsavo.jitt.xml.WifiHotspots;

public interface onJustGoFiltersListener {

	public void refreshTour();

	public void reorganizePois();

	public void removeLayers(String layer);

	public void utilitiesLayer(ArrayList<Utilities> listUtilities);

	public void wifiLayer(ArrayList<WifiHotspots> listWifi);

	public void setFragmentForTermsPrivacityAndCredits(String fragment);
}
