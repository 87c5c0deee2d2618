package pt.jalsavo.jitt.geotools;

/*
 *  A dummy POI to hold any locations that change, such as
 *  user's location in real-time.
 */
public class DummyVisitable extends VisitablePOI {
}
