package net.jalsavo.jitt.custom.elements;

/**
 * One station of a metro leg as MetroView draws it: name, line, direction and whether the line
 * changes there.
 */
public class MetroStaionsDetails {

	/**
	 * All fields are null until set, and stationChange is false.
	 */
	private String stationName;
	private String stationLine;
	private String stationDirection;
	private boolean stationChange;

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getStationLine() {
		return stationLine;
	}

	public void setStationLine(String stationLine) {
		this.stationLine = stationLine;
	}

	public String getStationDirection() {
		return stationDirection;
	}

	public void setStationDirection(String stationDirection) {
		this.stationDirection = stationDirection;
	}

	public boolean getStationChange() {
		return stationChange;
	}

	public void setStationChange(boolean stationChange) {
		this.stationChange = stationChange;
	}
}
