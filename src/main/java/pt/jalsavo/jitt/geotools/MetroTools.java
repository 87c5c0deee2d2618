/*
 * Plans metro journeys between two points as a walk to a station, a ride over tracks and a walk
 * from a station. The constructor loads every station once into prefetchedStationNodes, and both
 * routing methods read station positions and visited flags only from that cache. metroRouting
 * builds start and end candidate lists sorted by walking time, then calls fastestMetroRoute for
 * each start/end pair and keeps the quickest total. fastestMetroRoute runs a best-first search
 * that marks stations visited on the shared cached objects and clears them before returning.
 * lastStationInLineForTrack follows one line in one direction to its terminal stations.
 */
package pt.jalsavo.jitt.geotools;

import java.util.ArrayList;
import java.util.Vector;

import pt.jalsavo.jitt.db.DataManager;
import pt.jalsavo.jitt.dbtools.DBPersistentObject;
import pt.jalsavo.jitt.dbtools.DBStation;
import pt.jalsavo.jitt.dbtools.DBTrack;
import pt.jalsavo.jitt.dbtools.DBTrackLine;
import pt.jalsavo.jitt.utils.MyLog;

public class MetroTools 
{
	private static final String TAG = "MetroTools";
	/**
	 * Minimum ride time. A start station qualifies only if switch, walk and this value together
	 * beat walking, and a pair is searched only if its ride budget exceeds it.
	 */
	private static double minutesPerStation = 3.;
	private static double minutesPerLineSwitch = 5.;
	/**
	 * Upper limit on the walk to or from a station, in the units returned by timeBetweenPoints.
	 */
	private static double maxWalkingTimeToStation = 60.;
	GeoTools geotools = new GeoTools();
	long city_id = 0L;
	DateTools datetools;
	
	private DataManager dataManager;
	
	// Pattern Prefetching
	Vector <DBPersistentObject> prefetchedStationNodes;
	
	/**
	 * Set by metroRoutingPreview so that metroRouting stops at the first route it finds;
	 * metroRouting clears it again before returning.
	 */
	private boolean planningMode;
	
	public MetroTools(DataManager dataMgr,long cityId)
	{
		city_id = cityId;
		dataManager = dataMgr;
		
		datetools = new DateTools(dataManager);
		
		try
		{
			prefetchedStationNodes = dataManager.selectStations(null);
			if(prefetchedStationNodes.size() > 0) resetVisited();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			MyLog.e(TAG,"Database Exception (MetroTools initialization)");
			return;
		}
	}
	
	/**
	 * Clears the visited flag on each cached station, so the next fastestMetroRoute search starts
	 * with no station excluded.
	 */
	private void resetVisited()
	{
		for(int i = 0; i < prefetchedStationNodes.size(); i++)
		{
			((DBStation)prefetchedStationNodes.get(i)).setVisited(false);
		}
	}
	
	public ArrayList<Long> lastStationInLineForTrack(DBTrack track)
	{
		long line = track.getLine();
		ArrayList<DBTrack> nextTracks = new ArrayList<DBTrack>();
		nextTracks.add(track);
		ArrayList<Long> finalStationsIds = new ArrayList<Long>();
		int counter = 0;
		while(nextTracks.size() > 0)
		{
			MyLog.i(TAG,"Finding lastStationInLineForTrack: " + nextTracks.size());
			// Once more than 200 tracks have been taken from the queue, the result becomes null.
			// This also stops a cycle in the track graph from looping forever.
			if(counter > 200)
			{
				finalStationsIds = null;
				break;
			}
			DBTrack currentTrack = nextTracks.get(0);
			nextTracks.remove(0);
			MyLog.i(TAG,"Current track station end: " + currentTrack.getStationEnd());
			counter++;
			boolean found = false;
			Vector<DBPersistentObject> originTracks;
			originTracks = dataManager.selectStationForID(currentTrack.getStationEnd()).getOriginTracks();
			for(DBPersistentObject dbpsTrack:originTracks)
			{
				MyLog.i(TAG,"Finding lastStationInLineForTrack originTracks..." + dbpsTrack.getId());
				DBTrack sTrack = (DBTrack)dbpsTrack;
				if(sTrack.getLine() == line && currentTrack.isDirect() == sTrack.isDirect())
				{
					nextTracks.add(sTrack);
					found = true;
				}
			}
			if(!found)
			{
				finalStationsIds.add(currentTrack.getStationEnd());
			}
		}
		return finalStationsIds;
	}
	
	/**
	 * Returns the first route found instead of the fastest, because planningMode makes
	 * metroRouting break out of both pairing loops.
	 */
	public RoutingObject metroRoutingPreview(Visitable startNode, Visitable endNode)
	{
		planningMode = true;
		return metroRouting(startNode, endNode);
	}
	
	public RoutingObject metroRouting(Visitable startNode, Visitable endNode)
	{
		DBStation station;
		Vector <RoutingObject> closestStartNodes = new Vector <RoutingObject> ();
		Vector <RoutingObject> closestEndNodes = new Vector <RoutingObject> ();
		
		RoutingObject rOb;
		double walkToStation, walkFromStation;
		
		MyLog.i(TAG, "#MetroRouting : " + startNode.getName() + 
					"(" + startNode.getLat() + " -> " + endNode.getName() + "");
		
		// The direct walking time is the bar every candidate must beat, and it is the ride budget
		// until a route is found.
		double timeWalking = GeoTools.timeBetweenPoints(startNode, endNode);
		
		for(int i = 0; i < prefetchedStationNodes.size(); i++)
		{
			station = (DBStation)prefetchedStationNodes.get(i);
			walkToStation = geotools.timeBetweenPoints(startNode.getLat(), startNode.getLon(), 
												  	   station.getLat(), station.getLon());
			walkFromStation = geotools.timeBetweenPoints(station.getLat(), station.getLon(), 
												  	     endNode.getLat(), endNode.getLon());
			
			// With a direct walk of 30, a 20-minute walk to a station gives 5+20+3=28 and is
			// accepted. A 23-minute walk gives 31 and is rejected.
			if(minutesPerLineSwitch + walkToStation + minutesPerStation < timeWalking)
			{
				if(walkToStation < maxWalkingTimeToStation)
				{
					rOb = new RoutingObject();
					rOb.setWalkToStation(walkToStation);
					rOb.setStation(station);
					int idx;
					// Insertion sort, ascending by walkToStation. Ties land after existing equal
					// entries, because the loop breaks only on a strictly greater value.
					for(idx = 0;idx < closestStartNodes.size(); idx++)
					{
						RoutingObject tmp = closestStartNodes.get(idx);
						if(tmp.getWalkToStation() > rOb.getWalkToStation())
						{
							break;
						}
					}
					if(idx == closestStartNodes.size())
					{
						closestStartNodes.add(rOb);
					}
					else
					{
						closestStartNodes.insertElementAt(rOb, idx);
					}
				}
			}
			
			// End candidates only need a walk shorter than both the direct walk and the walking
			// cap, and they are sorted the same way by walkFromStation.
			if(walkFromStation < timeWalking)
			{
				if(walkFromStation < maxWalkingTimeToStation)
				{
					rOb = new RoutingObject();
					rOb.setWalkFromStation(walkFromStation);
					rOb.setStation(station);
					int idx;
					for(idx = 0;idx < closestEndNodes.size();idx++)
					{
						RoutingObject tmp = closestEndNodes.get(idx);
						if(tmp.getWalkFromStation() > rOb.getWalkFromStation())
						{
							break;
						}
					}
					if(idx == closestEndNodes.size())
					{
						closestEndNodes.add(rOb);
					}
					else
					{
						closestEndNodes.insertElementAt(rOb, idx);
					}
				}
			}
		}

		double maximumTime;
		RoutingObject fastestFound = null, thisRoute;
		for(int i = 0; i < closestStartNodes.size(); i++)
		{
			RoutingObject startROb = closestStartNodes.get(i);
			walkToStation = startROb.getWalkToStation();
			for(int j = 0; j < closestEndNodes.size(); j++)
			{
				RoutingObject endROb = closestEndNodes.get(j);
				// Stations are compared by identity; both lists hold the same cached objects, so
				// one station is never used as both ends.
				if(startROb.getStation() == endROb.getStation()) continue;
				
				walkFromStation = endROb.getWalkFromStation();
				// Ride budget is the best total so far (or the direct walk) minus both walks and
				// the switch penalty. Example: a direct walk of 40 with walks of 10 and 8 gives
				// 40-23=17, which exceeds 3, so the pair is searched.
				maximumTime = -(minutesPerLineSwitch + walkToStation + walkFromStation);
				if(fastestFound != null)
				{
					maximumTime += fastestFound.getTimeTaken();
				}
				else
				{
					maximumTime += timeWalking;
				}
				if(maximumTime > minutesPerStation)
				{
					thisRoute = fastestMetroRoute(startROb.getStation(),
												  endROb.getStation(),
												  maximumTime,
												  walkToStation);
					
					if(thisRoute != null)
					{
						// fastestMetroRoute returns only the ride time in timeWasted; the walks
						// and one switch penalty are added here to make it comparable with other
						// totals.
						thisRoute.setTimeTaken(
								thisRoute.getTimeWasted() + walkToStation + walkFromStation +
    							minutesPerLineSwitch);
					}
					
					if(fastestFound != null && thisRoute != null)
					{
						// Only a strictly faster route replaces the current one, so among equal
						// totals the pair met first is kept.
						if(fastestFound.getTimeTaken() > thisRoute.getTimeTaken())
						{	
							fastestFound = thisRoute;
							fastestFound.setWalkToStation(walkToStation);
							fastestFound.setWalkFromStation(walkFromStation);
							MyLog.i(TAG,
									"Even shorter route: " + 
									startROb.getStation().getLocationName() + 
									" -> " + endROb.getStation().getLocationName() + 
									" (" + thisRoute.getTimeTaken() + ")");
						}
					}
					else if(thisRoute != null)
					{
						fastestFound = thisRoute;
						fastestFound.setWalkToStation(walkToStation);
						fastestFound.setWalkFromStation(walkFromStation);
						MyLog.i(TAG,"First shorter route: " + 
								startROb.getStation().getLocationName() + " -> " + 
								endROb.getStation().getLocationName() + 
								" (" + thisRoute.getTimeTaken() + ")");
						if(planningMode)
						{
							break;
						}
					}
				}
			}
			// In planning mode, once the inner loop has found a route, the outer loop stops as
			// well.
			if(planningMode && fastestFound != null)
			{
				break;
			}
		}
		if(fastestFound != null)
		{
			// The route list starts with the start station and ends with the end station, because
			// fastestMetroRoute seeds and grows it that way.
			ArrayList<DBStation> route = fastestFound.getRoute();
			MyLog.i(TAG,"Absolute shorter route: " + 
						route.get(0).getLocationName() + 
						" -> " + 
						route.get(route.size() - 1).getLocationName() + 
						" (" + fastestFound.getTimeTaken() + ")");
		}
		else
		{
			MyLog.i(TAG,"No route found.");
		}
		planningMode = false;
		return fastestFound;
	}

	/**
	 * Best-first search from startStation. orderedRoutes stays sorted by descending distanceToEnd,
	 * and the tail is popped, so the path whose last station scores closest to the end is extended
	 * first. A station is marked visited when popped, and tracks leading to visited stations are
	 * skipped. Returns null if the queue empties or the database fails.
	 */
	private RoutingObject fastestMetroRoute(
							DBStation startStation, 
			 				DBStation endStation,
			 				double maximumTime,
			 				double walkToStation)
	{
		Vector<DBPersistentObject> tracks;
		Vector<RoutingObject> orderedRoutes = new Vector<RoutingObject>();
		RoutingObject routingObj = new RoutingObject();
		double locEnd,locCur;
		DBStation currentStation;
		
		// The score is the absolute difference of lat²+lon² between the two stations. Example: an
		// end at (3,4) scores 25 and a station at (0,3) scores 9, giving 16.
		locEnd = Math.pow(endStation.getLat(), 2) + Math.pow(endStation.getLon(), 2);
		locCur = Math.pow(startStation.getLat(), 2)+ Math.pow(startStation.getLon(), 2);
		
		routingObj.setDistanceToEnd(Math.abs(locCur - locEnd));
		routingObj.setTimeWasted(0);
		routingObj.addToRoute(startStation);
		orderedRoutes.add(routingObj);
		boolean routeFound = false;

		while(orderedRoutes.size() > 0)
		{
			routingObj = orderedRoutes.remove(orderedRoutes.size() - 1);
			currentStation = routingObj.getLastStationInRoute();
			// Identity comparison works because endStation and every track end point both come
			// from prefetchedStationNodes.
			if(currentStation == endStation)
			{
				routeFound = true;
				break;
			}

			currentStation.setVisited(true);
			tracks = new Vector<DBPersistentObject>();
			try
			{
				// Uses the station's loaded origin tracks when present and otherwise queries them.
				// On a database error the flags are cleared before returning null.
				if(currentStation.getOriginTracks() == null)
				{
					tracks = dataManager.selectTracks(currentStation);
				}
				else
				{
					tracks = currentStation.getOriginTracks();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
    			MyLog.e(TAG,"Database Error (MetroTools track search)");
				resetVisited();
				return null;
			}
			for(int i = 0; i < tracks.size(); i++)
			{
				DBTrack track = (DBTrack)tracks.get(i);
				DBTrackLine line = null;
				long lastTrackId = 0;
				DBStation endPoint = null;
				// Looks up the cached station object for the track's end id, so that visited flags
				// and the identity check on endStation apply to it.
				for(int j = 0; j < prefetchedStationNodes.size(); j++)
				{
					endPoint = (DBStation)prefetchedStationNodes.get(j);
					if(endPoint.getId() == track.getStationEnd()) break;
				}
				if(!endPoint.getVisited())
				{
					Vector<DBPersistentObject> lines;
					try
					{
						lines = dataManager.selectTrackLinesForTrack(
									track.getLine());
						if(lines.size() != 1)
						{
			    			MyLog.e(TAG,"Database inconsistency: Found " + 
			    						lines.size() + " lines for the same ID");
						}
						// If more than one line matches, the first is used after logging. If the
						// query throws or finds no line, line stays null and the track is skipped.
						line = (DBTrackLine) lines.get(0);
					}
					catch (Exception e)
					{
						e.printStackTrace();
		    			MyLog.e(TAG,"Database Exception (MetroTools initialization)");
					}
					if (line == null) continue;
					double timing = datetools.averageTravelTimeFor(line);
					ArrayList<DBTrack> routeTracks = routingObj.getTracks(); 
					if(routeTracks.size() > 0)
					{
						DBTrack lastTrack = routeTracks.get(routeTracks.size() - 1);
						lastTrackId = lastTrack.getId();
						if(lastTrack.getLine() != track.getLine())
						{
							// A track on a different line from the previous track adds the line's
							// average waiting time to its travel time.
							timing += datetools.todaysAverageWaitingTimeFor(line);
						}
					}
					// Skips the track recorded as the opposite of the one just ridden, so a path
					// never turns straight back. An opposite id of 0 means the track has no
					// opposite and is always allowed.
					if((track.getOppositeTrack() != lastTrackId && 
						track.getOppositeTrack() != 0) || (track.getOppositeTrack() == 0))
					{
						double timeToNextStation = timing + routingObj.getTimeWasted();
						// Paths whose accumulated time reaches the budget are pruned.
						if(timeToNextStation < maximumTime)
						{
							// The leg is kept only if the line is in schedule for the walk time as
							// the start and the walk time plus the time to this station as the
							// end.
							if(datetools.todayWithinScheduleFor(line, walkToStation, 
									   timeToNextStation + walkToStation))
							{
								locCur = Math.pow(endPoint.getLat(), 2) + Math.pow(endPoint.getLon(), 2);
								track.setLineName(line.getName());
								RoutingObject rOb = new RoutingObject();
								// Each branch gets its own route and track lists, so extending one
								// branch never alters another that is still queued.
								rOb.copyRoute(routingObj.getRoute());
								rOb.copyTracks(routingObj.getTracks());
								rOb.addToRoute(endPoint);
								rOb.addToTracks(track);
								rOb.setDistanceToEnd(Math.abs(locCur - locEnd));
								rOb.setTimeWasted(routingObj.getTimeWasted() + timing);
								int idx;
								for(idx = orderedRoutes.size() - 1;idx >= 0; idx--)
								{
									RoutingObject tmp = orderedRoutes.get(idx);
									if(tmp.getDistanceToEnd() > rOb.getDistanceToEnd())
									{
										break;
									}
								}
								// With [9,5], a new 3 stays at idx 1 and is appended. With [3], a
								// new 5 reaches idx -1 and is inserted at 0. An empty list gives
								// -1 >= -1 and appends.
								if(idx >= orderedRoutes.size() - 1)
								{
									orderedRoutes.add(rOb);
								}
								else
								{
									orderedRoutes.insertElementAt(rOb, idx+1);
								}
							}
						}
					}
				}
			}
		}
		if(!routeFound) routingObj = null;
		resetVisited();
		return routingObj;
	}
}
