/*
 * Holds metro routing data in two roles. As a candidate it carries a station with its
 * walkToStation or walkFromStation. As a search path it carries the stations visited in order and
 * the tracks between them, with distanceToEnd and timeWasted updated at each step and timeTaken
 * set to the journey total. The Asset methods return fixed values (0 or null), and setPlayed
 * discards its argument.
 */
package pt.jalsavo.jitt.geotools;

import java.io.Serializable;
import java.util.ArrayList;

import pt.jalsavo.jitt.dbtools.DBStation;
import pt.jalsavo.jitt.dbtools.DBTrack;

public class RoutingObject implements Route,Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Ordering key for the search queue, set from the squared-coordinate difference to the end
	 * station.
	 */
	double distanceToEnd;
	/**
	 * Total journey time: ride time plus both walks plus one line-switch penalty.
	 */
	double timeTaken;
	/**
	 * Accumulated ride and waiting time along the tracks taken so far.
	 */
	double timeWasted;
	double walkToStation;
	double walkFromStation;
	DBStation station;
	ArrayList <DBStation> route = new ArrayList <DBStation> ();
	/**
	 * Holds one entry fewer than route, since each track joins two consecutive stations.
	 */
	ArrayList <DBTrack> tracks = new ArrayList <DBTrack> ();
	
	public RoutingObject() {}
	
	public double getDistanceToEnd()
	{
		return distanceToEnd;
	}
	
	public double getTimeWasted()
	{
		return timeWasted;
	}
	
	public double getTimeTaken()
	{
		return timeTaken;
	}
	
	public double getWalkToStation()
	{
		return walkToStation;
	}
	
	public double getWalkFromStation()
	{
		return walkFromStation;
	}
	
	public ArrayList<DBStation> getRoute()
	{
		return route;
	}
	
	public ArrayList<DBTrack> getTracks()
	{
		return tracks;
	}
	
	public DBStation getStation()
	{
		return station;
	}
	
	public void setDistanceToEnd(double distanceToEnd)
	{
		this.distanceToEnd = distanceToEnd;
	}
	
	public void setTimeTaken(double timeTaken)
	{
		this.timeTaken = timeTaken;
	}
	
	public void setTimeWasted(double timeWasted)
	{
		this.timeWasted = timeWasted;
	}
	
	public void setWalkToStation(double walkToStation)
	{
		this.walkToStation = walkToStation;
	}
	
	public void setWalkFromStation(double walkFromStation)
	{
		this.walkFromStation = walkFromStation;
	}
	
	public void setStation(DBStation station)
	{
		this.station = station;
	}
	
	public void addToRoute(DBStation station)
	{
		route.add(station);
	}
	
	public void addToTracks(DBTrack track)
	{
		tracks.add(track);
	}
	
	/**
	 * Appends each station of the given list to this object's own list. The list is new, but the
	 * station objects are shared, and any stations already present remain in front.
	 */
	public void copyRoute(ArrayList<DBStation> route)
	{
		for(int i = 0; i < route.size(); i++)
		{
			this.addToRoute(route.get(i));
		}
	}
	
	public void copyTracks(ArrayList<DBTrack> tracks)
	{
		for(int i = 0; i < tracks.size(); i++)
		{
			this.addToTracks(tracks.get(i));
		}
	}
	
	/**
	 * Requires a non-empty route; on an empty list, ArrayList.get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	public DBStation getLastStationInRoute()
	{
		return route.get(route.size() - 1);
	}

	@Override
	public long getId()
	{
		return 0;
	}

	@Override
	public String getName()
	{
		return null;
	}

	@Override
	public void setPlayed(Boolean played)
	{
	}

	@Override
	public Boolean getPlayed()
	{
		return null;
	}
}
