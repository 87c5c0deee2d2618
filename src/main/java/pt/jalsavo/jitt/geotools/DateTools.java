package pt.jalsavo.jitt.geotools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

import pt.jalsavo.jitt.db.DataManager;
import pt.jalsavo.jitt.dbtools.DBPersistentObject;
import pt.jalsavo.jitt.dbtools.DBTrackLine;
import pt.jalsavo.jitt.dbtools.DBTransportService;
import pt.jalsavo.jitt.dbtools.DBTransportTimeTable;
import pt.jalsavo.jitt.utils.MyLog;

/**
 * Holds "current" day of week, day of year and minute of day, captured at construction, and checks
 * schedules and timetables against them rather than the live clock.
 */
public class DateTools {
	private static final String TAG = "DateTools";

	int currentDayOfWeek;
	int currentDayOfYear;
	int currentTimeOfDay; 
	 
	private static double minutesPerStation = 3.0;	//TODO: replace with real value
	private static double minutesPerLineSwitch = 5.0;
	private static int minutesInADay = 1440;
	private static int daysInYear = 366;
	private DataManager dataManager;

	public DateTools() {
		initializeCurrentDate();
	}

	/**
	 * Only this constructor sets dataManager; instances made any other way hit a
	 * NullPointerException on database lookups, which the catch blocks turn into default values.
	 */
	public DateTools(DataManager dataManager) {
		initializeCurrentDate();
		this.dataManager = dataManager;
	}

	public DateTools(Date date) {
		setCurrentDayOfWeek(dayOfWeek(date));
		setCurrentDayOfYear(dateToDaysInYear(date));
		setCurrentTimeOfDay(timeToMinutes(date));
	
	}

	public void setCurrentDayOfWeek(int dOW) {
		currentDayOfWeek = dOW;
	}

	public void setCurrentDayOfYear(int dOY) {
		currentDayOfYear = dOY;
	}

	public void setCurrentTimeOfDay(int tOD) {
		currentTimeOfDay = tOD;
	}

	/**
	 * Calendar.MONTH is zero-based, so it is moved to 1..12 and case N adds the days of the months
	 * before month N. Example: 10 March gives month 3, adding 29 and 31 for a result of 70.
	 * February is always counted as 29 days.
	 */
	public int dateToDaysInYear(Date date) {
		int month, day;
		Calendar myCal = new GregorianCalendar();
		myCal.setTime(date);
		month = myCal.get(Calendar.MONTH) + 1;	// [1,12]
		day   = myCal.get(Calendar.DAY_OF_MONTH);

		//TODO: change 28/29 days-in-February accounting to the correct Date data
		switch(month)
		{
			case 12: day += 30;
			case 11: day += 31;
			case 10: day += 30;
			case  9: day += 31;
			case  8: day += 31;
			case  7: day += 30;
			case  6: day += 31;
			case  5: day += 30;
			case  4: day += 31;
			case  3: day += 29;
			case  2: day += 31;
					 break;
			default: break;
		}
		
		return day;
	}

	/**
	 * Returns Calendar's numbering, Sunday=1 through Saturday=7, which string_to_dayOfWeek and the
	 * schedule comparisons rely on.
	 */
	public int dayOfWeek(Date date) {
		Calendar myCal = new GregorianCalendar();
		myCal.setTime(date);
		return myCal.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Maps three-letter lowercase codes onto the same Sunday=1 numbering as dayOfWeek; any other
	 * text gives -1, which callers treat as an every-day schedule.
	 */
	public int string_to_dayOfWeek(String dow) {
		int ret = -1;
		if (dow.equals("mon"))
			ret = 2; 
		else if (dow.equals("tue"))
			ret = 3;
		else if (dow.equals("wed"))
			ret = 4;
		else if (dow.equals("thu"))
			ret = 5;
		else if (dow.equals("fri"))
			ret = 6;
		else if (dow.equals("sat"))
			ret = 7;
		else if (dow.equals("sun"))
			ret = 1;
		return ret;
	}
	
	/**
	 * Expects the time already as a plain minute count, such as "540" for 09:00; text like "09:00"
	 * throws NumberFormatException.
	 */
	public int string_to_minutes(String time) {
		return Integer.parseInt(time);
	}

	/**
	 * Minutes since midnight, from 0 to 1439. Example: 13:45 gives 45 + 60*13 = 825.
	 */
	public int timeToMinutes(Date date) {
		Calendar myCal = new GregorianCalendar();
		myCal.setTime(date);
		int min  = myCal.get(Calendar.MINUTE);
		int hour = myCal.get(Calendar.HOUR_OF_DAY);	// 24-hour format (1pm=13)
		return min + 60*hour;
	}

	public int todayDateToDaysInYear() {
		Date now = new Date();
		return dateToDaysInYear(now);
	}

	public int todayDayOfWeek() {
		Date now = new Date();
		return dayOfWeek(now);
	}

	public int todayTimeToMinutes() {
		Date now = new Date();
		return timeToMinutes(now);
	}

	public void initializeCurrentDate() {
		currentDayOfYear   = todayDateToDaysInYear();
		currentDayOfWeek   = todayDayOfWeek();
		currentTimeOfDay   = todayTimeToMinutes();
	}

	/**
	 * Uses the object's own average track time when positive. Otherwise a line falls back to its
	 * transport service, and a service falls back to minutesPerStation. Any exception also gives
	 * minutesPerStation.
	 */
	public double averageTravelTimeFor(DBPersistentObject object) {
		// TODO: replace with specific value for each kind of transportation
		// -> this would raise the need for any SUBWAY arrivals and departures, etc.
		double avgTravel;
		try {
			float averageTrackTime;
			if (object instanceof DBTrackLine)
			{
				DBTrackLine tl = (DBTrackLine) object;
				averageTrackTime = tl.getAveragetracktime();
			}
			else
			{
				DBTransportService ts = (DBTransportService) object;
				averageTrackTime = ts.getAveragetracktime();
			}
			if (averageTrackTime > 0.0f) {
				avgTravel = averageTrackTime;
			} else {
				if (object instanceof DBTrackLine) {		// if the call is based on a line
					Vector<DBPersistentObject> ts = dataManager.selectTransportService(((DBTrackLine)object).getTransport_id());	// then check if there is a general avgTT
					if (ts.size() != 1)
					{
						//TODO: issue some sort of error
					}
					avgTravel = averageTravelTimeFor(ts.get(0));	//recursive call to the above general case
				} else {
					avgTravel = minutesPerStation;								// if there was still no error, then return default value
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			avgTravel = minutesPerStation;
		}
		return avgTravel;
	}

	/**
	 * A schedule matching dayOfWeek wins and stops the loop. An every-day schedule (weekday code
	 * -1) is used only until a match is found, and the last one seen wins. A result of zero or
	 * less falls back as in averageTravelTimeFor, using minutesPerLineSwitch.
	 */
	public double averageWaitingTimeFor(DBPersistentObject object, int dayOfYear, int dayOfWeek, int timeOfDay) {
		// REVIEW: where is the dayOfYear variable used?
		double avgWait = -1.0;		//DEBUG: added -1.0 as a default value for easy bug detection
		Vector<DBPersistentObject> schedules = null;
		try {
			if (object instanceof DBTrackLine) {
				schedules = dataManager.selectTransportTimeTable("ZLINE=" + object.getId(), object.getId(), 1);
			} else if (object instanceof DBTransportService) {
				schedules = dataManager.selectTransportTimeTable("ZTRANSPORTSERVICE=" + object.getId(), object.getId(), 2);
			}
			for (int i = 0; i < schedules.size(); i++)
			{
				DBTransportTimeTable schedule = (DBTransportTimeTable) schedules.get(i);
				int dOW = string_to_dayOfWeek(schedule.getWeekday());
				if (dOW > 7 || dOW < 1)
					avgWait = schedule.getFrequency().intValue();
				else if (dOW == dayOfWeek)
				{
					avgWait = schedule.getFrequency().intValue();
					break;
				}
			}

			if(avgWait <= 0.0)
			{
				if (object instanceof DBTrackLine) {		// if the call is based on a line
					Vector<DBPersistentObject> ts = dataManager.selectTransportService(((DBTrackLine)object).getTransport_id());	// then check if there is a general avgTT
					if (ts.size() != 1)
					{
						MyLog.e(TAG, "Inconsistent DB: found " + ts.size() + "TransportServices with the same ID");		//this shouldn't happen, but it would be awkward if it did
					}
					avgWait = averageWaitingTimeFor(ts.get(0), dayOfYear, dayOfWeek, timeOfDay);	//recursive call to the above general case
				} else {
					avgWait = minutesPerLineSwitch;								// if there was still no error, then return default value
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			avgWait = minutesPerLineSwitch;
		}
		return avgWait;
	}

	public double todaysAverageWaitingTimeFor(DBPersistentObject object) {
		// REVIEW: where is this function used?
		return averageWaitingTimeFor(object, currentDayOfYear, currentDayOfWeek, currentTimeOfDay);
	}

	public boolean todayWithinScheduleFor(DBPersistentObject object, double visitMinutes) {	// if doing a tour now, until now + visitMinutes, will we be within service's schedule?
		return withinScheduleFor(object, currentTimeOfDay, visitMinutes);
	}
	
	public boolean todayWithinScheduleFor(DBPersistentObject object, double atMinutes, double visitMinutes) {	// if doing a tour now, until now + visitMinutes, will we be within service's schedule?
		return withinScheduleFor(object, currentTimeOfDay + atMinutes, visitMinutes);
	}

	/**
	 * minutes is checked as given, but the finish time wraps past midnight. Example: 1400 + 60
	 * gives 20.
	 */
	public boolean withinScheduleFor(DBPersistentObject object, double minutes, double visitMinutes) {
		int timeAfterVisit = ((int)minutes + (int)visitMinutes)%minutesInADay;
		boolean withinTime;
		try
		{
			withinTime = true;
			boolean foundSchedule = false;
			Vector<DBPersistentObject> schedules = null;
			if (object instanceof DBTrackLine) {
				// TODO: handle multiple occurrences for each day? Or just take the first one?
				schedules = dataManager.selectTransportTimeTable("ZLINE=" + object.getId(), object.getId(), 1);
			} else if (object instanceof DBTransportService) {
				// TODO: handle multiple occurrences for each day? Or just take the first one?
				schedules = dataManager.selectTransportTimeTable("ZTRANSPORTSERVICE=" + object.getId(), object.getId(), 2);
			}
			
			for (int i = 0; i < schedules.size(); i++)
			{	// check if last point reacheable by tour would still find service open
				DBTransportTimeTable schedule = (DBTransportTimeTable) schedules.get(i);

				int dOW = string_to_dayOfWeek(schedule.getWeekday());
				if (dOW > 7 || dOW < 1)
				{
					int open  = string_to_minutes(schedule.getOpen());
					int close = string_to_minutes(schedule.getClose());
					if (open < close)	// common case
					{
						if (minutes < open || minutes > close)	// will we be able to get to poi before opening time?
							withinTime = false;
						if ( timeAfterVisit < open || timeAfterVisit > close)	// will we finish visiting poi after closing time?
							withinTime = false;
					}
					else				// crazy case: POI opens at 23:00H and closes at 04:00H
					{
						if (minutes < open  && minutes > close)	// will we be able to get to poi before opening time?
							withinTime = false;
						if ( timeAfterVisit < open  &&  timeAfterVisit > close )	// will we finish visiting poi after closing time?
							withinTime = false;	
					}						
					foundSchedule = true;
				} else if (dOW == currentDayOfWeek)
				{
					// Today's row overrides any every-day row already checked.
					withinTime = true;
					int open  = string_to_minutes(schedule.getOpen());
					int close = string_to_minutes(schedule.getClose());
					if (open < close)	// common case
					{
						if (minutes < open || minutes > close)	// will we be able to get to poi before opening time?
							withinTime = false;
						if ( timeAfterVisit < open || timeAfterVisit > close)	// will we finish visiting poi after closing time?
							withinTime = false;
					}
					else				// crazy case: POI opens at 23:00H and closes at 04:00H
					{
						if (minutes < open  && minutes > close)	// will we be able to get to poi before opening time?
							withinTime = false;
						if ( timeAfterVisit < open  &&  timeAfterVisit > close )	// will we finish visiting poi after closing time?
							withinTime = false;	
					}						
					foundSchedule = true;
					break;
				}
			}
			// With no day-specific or every-day row, a line defers to its single transport
			// service; a service with no rows is treated as always open.
			if (!foundSchedule)
			{	// schedule is empty for the object I'm checking -> should check parent schedule
				if (object instanceof DBTrackLine) {		// if the call is based on a line
					Vector<DBPersistentObject> ts = dataManager.selectTransportService(((DBTrackLine)object).getTransport_id());	// then check if there is a general schedule
					if (ts.size() != 1)
					{
						MyLog.e(TAG, "Inconsistent DB: found " + ts.size() + "TransportServices with the same ID");		//this shouldn't happen, but it would be awkward if it did
					}
					withinTime = withinScheduleFor(ts.get(0), minutes, visitMinutes);	//recursive call to the above general case
				} else
				{
					withinTime = true;								// if there was still no error, then return default value
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			withinTime = true;
		}
		return withinTime;
	}

	/**
	 * A one-day timetable for today wins outright. Otherwise the narrowest range strictly
	 * containing today wins. Ranges with start greater than end wrap over the year end, and their
	 * span is measured as daysInYear + end - start.
	 */
	public Timetable mostSpecificTimetableForPoi (VisitablePOI poi)
	{
		Timetable todaysTimetable = null;
		int currentDateDiff = -1;
		ArrayList<Timetable> timetables = poi.getTimetables();
		for (Iterator<Timetable> iterator = timetables.iterator(); iterator.hasNext();)
		{
			Timetable timetable = iterator.next();
			int dateStart = timetable.getDate_start();
			int dateEnd   = timetable.getDate_end();
			// Ranges bounded by today use strict comparisons, so a multi-day range never matches
			// on its first or last day.
			if (dateStart == dateEnd && dateStart == currentDayOfYear)	// if it's a specific timetable for today, always wins!
			{ 
				todaysTimetable = timetable;
				break;	// no need to keep looking
			}
			else					// only check if its currently adequate
			if (todaysTimetable == null)
			{												// only advance if no timetable was yet chosen
				if (dateStart < dateEnd)
				{
					if (dateStart < currentDayOfYear && dateEnd > currentDayOfYear)	// if its within a specified range
					{
						todaysTimetable = timetable;
						currentDateDiff = dateEnd - dateStart;
					}
				}
				else if (dateStart > dateEnd)
				{	
					// REVIEW: behaviour of macro-timetables, such as "during christmas" or "open in summer only"
					if (dateStart < currentDayOfYear || dateEnd > currentDayOfYear)	// same as above, but date roles around
					{
						todaysTimetable = timetable;
						currentDateDiff = daysInYear + dateEnd - dateStart;
					}
				}
			}
			else
			if (dateStart < dateEnd)
			{
				if (dateStart < currentDayOfYear && dateEnd > currentDayOfYear)	// if its within a specified range
				{
					if (currentDateDiff > dateEnd - dateStart)
					{
						todaysTimetable = timetable;
						currentDateDiff = dateEnd - dateStart;
					}
				}
			}
			else if (dateStart > dateEnd)
			{	
				if (dateStart < currentDayOfYear || dateEnd > currentDayOfYear)	// same as above, but date roles around
				{
					if (currentDateDiff > daysInYear + dateEnd - dateStart)
					{
						todaysTimetable = timetable;
						currentDateDiff = daysInYear + dateEnd - dateStart;
					}
				}
			}
		}
		return todaysTimetable;
	}
	
	/**
	 * Returns 0 if the POI is open now, the minutes until it opens if that falls within the tour,
	 * or -1 if it stays closed. A POI with no timetable returns 0, which means open.
	 */
	public int openSometimeInTheNextMinutes(VisitablePOI poi, int minutes)
	{
		int timeAfterTour = (currentTimeOfDay + minutes) % minutesInADay;
		int opened = 0;
		
		Timetable todaysTimetable = mostSpecificTimetableForPoi(poi);
		// POIs above level 1 with no timetable of their own use their parent's timetable.
		if (poi.getLevel() > 1 && todaysTimetable == null)
		{
			MyLog.i (TAG, "Get timetable for poi " + poi.getName() + " inside " + poi.getInside());
			// if it's a leaf POI, we must get the parent's timetable
			VisitablePOI parent = (VisitablePOI) dataManager.getPoi(poi.getInside());
			if (parent != null)
			{
				MyLog.i (TAG, "Get timetable for parent " + parent.getName());
				todaysTimetable = mostSpecificTimetableForPoi(parent);
			}
		}
		
		if (todaysTimetable != null)
		{
			opened = -1;
			boolean hasSpecific = false;
			
			ArrayList<Timeschedule> timeschedules = todaysTimetable.getTimeschedules();			
			for (Iterator<Timeschedule> iterador = timeschedules.iterator(); iterador.hasNext();)
			{	// check if last point reacheable by tour would still find service open
				Timeschedule timeschedule = iterador.next();
				
				int day = timeschedule.getDay();
				double open  = timeschedule.getOpen();
				double close = timeschedule.getClose();
				// A schedule for today overrides any every-day schedule, even one already
				// processed. opened is reset, and a hit breaks out of the loop.
				if (day == currentDayOfWeek)
				{
					hasSpecific = true;
					opened = -1;
					if (open < close)	// common case
					{
						if (open < currentTimeOfDay && currentTimeOfDay < close)	// open now
						{
							opened = 0;
							break;	// no need to keep looking
						}
						if (currentTimeOfDay < close)	// closed now
						{
							if (open < timeAfterTour)	// will open before tour end
							{
								opened = (int) (open - currentTimeOfDay);
								break;	// no need to keep looking
							}
						}
					}
					if (open > close)				
					{
						if (open < currentTimeOfDay)	// open now, closes after midnight
						{
							opened = 0;
							break;
						}
						
						if (currentTimeOfDay < close)
						{
							opened = 0;
							break;
						}
						
						if (currentTimeOfDay < open)	// closed now
						{
							// The tour window may wrap past midnight: timeAfterTour smaller than
							// currentTimeOfDay means the tour runs into the next day.
							if (open < timeAfterTour || timeAfterTour < close || (timeAfterTour > close && currentTimeOfDay > timeAfterTour) )	// will open before tour end
							{
								opened = (int) (open - currentTimeOfDay);
								break;
							}
						}
					}
				} else 
				{	
					if (day < 1 || day > 7)
					{
						// Every-day schedules never break the loop, so a later day-specific
						// schedule can still replace the result.
						if (!hasSpecific)
						{
							if (open < close)	// common case
							{
								if (open < currentTimeOfDay && currentTimeOfDay < close)	// open now
								{
									opened = 0;
								}
								else 
								if (currentTimeOfDay < close)	// closed now
								{
									if (open < timeAfterTour)	// will open before tour end
									{
										opened = (int) (open - currentTimeOfDay);
									}
								}
							}
							if (open > close)				
							{
								if (open < currentTimeOfDay)	// open now, closes after midnight
								{
									opened = 0;
									continue;
								}
								
								if (currentTimeOfDay < close)
								{
									opened = 0;
									continue;
								}
								
								if (currentTimeOfDay < open)	// closed now
								{
									if (open < timeAfterTour || timeAfterTour < close || (timeAfterTour > close && currentTimeOfDay > timeAfterTour) )	// will open before tour end
									{
										opened = (int) (open - currentTimeOfDay);
									}
								}
							}
						}
					}
				}
			}
		}
		
		if (opened >= 0)
		{
			MyLog.i (TAG, "POI IS OPEN - " + poi.getName() );
		}
		else 
		{
			MyLog.i (TAG, "POI IS CLOSED - %@ " + poi.getName() + "-> " + opened);
		}
		return opened;
	}
}
