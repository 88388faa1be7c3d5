/*
 * Represents one test result and maps it to XML: timestamp, series id and test id become
 * attributes, the measurements and status become ordered child elements, and extra values go into
 * a list of ResultDetail entries. The accessors are plain, except that the detail list is created
 * on first access. hashCode and equals cover the same fields and leave out both ids, the detail
 * list and androidId, so two results from different series with identical measurements and
 * timestamp compare equal. toString renders the timestamp as a Date and rounds the speeds.
 */
package ch.dorlavo.speedtest2.db.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Transient;
import org.simpleframework.xml.convert.Convert;

@Order(attributes = { "timestamp", "series-id","test-id" }, 
elements = { "speed-down", "speed-up", "speed-up-client", "rtt", "connection",
		"user-location", "server-name", "velocity", "success", "error-message" })
public class Result {

	// toString casts this to long and hands it to Date, so it is read as milliseconds since the
	// epoch.
	@Attribute(required = true)
	private double timestamp;
	
	@Attribute(name = "series-id",required = true)
	private long seriesId;
	
	@Attribute(name = "test-id",required = true)
	private long testId;

	@Element(name = "speed-down")
	private double speedDown;

	@Element(name = "speed-up")
	private double speedUp;

	@Element(name = "speed-up-client")
	private double speedUpClient;

	@Element(name = "rtt")
	private long rtt;

	// Elements without required=false, like this one, must be present when reading.
	@Element
	private String connection;

	@Element(name = "user-location")
	@Convert(EmptyStringConverter.class)
	private String userLocation;

	@Element(name = "server-name")
	@Convert(EmptyStringConverter.class)
	private String serverName;

	@Element
	private double velocity;

	@Element(required = true)
	private boolean success;

	// Optional; when the element is absent the field stays null.
	@Element(name = "error-message",required = false)
	@Convert(EmptyStringConverter.class)
	private String errorMessage;
	
	// Required by default, so the result-detail-list element must exist when reading, though it
	// may have no entries.
	@ElementList(entry = "result-detail", name = "result-detail-list")
	private ArrayList<ResultDetail> resultDetailList;

	// Transient keeps this out of the XML, so a deserialized Result holds -1 until setAndroidId is
	// called.
	@Transient
	private long androidId = -1;
	
	public long getAndroidId() {
		return androidId;
	}

	public void setAndroidId(long androidId) {
		this.androidId = androidId;
	}

	// Creating the list on demand lets callers add details without a null check.
	public ArrayList<ResultDetail> getResultDetailList() {
		if(resultDetailList == null) {
			resultDetailList = new ArrayList<ResultDetail>();
		}
		return resultDetailList;
	}

	public double getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}

	public long getSeriesId() {
		return seriesId;
	}

	public void setSeriesId(long seriesId) {
		this.seriesId = seriesId;
	}

	public long getTestId() {
		return testId;
	}

	public void setTestId(long testId) {
		this.testId = testId;
	}

	public double getSpeedDown() {
		return speedDown;
	}

	public void setSpeedDown(double speedDown) {
		this.speedDown = speedDown;
	}

	public double getSpeedUp() {
		return speedUp;
	}

	public void setSpeedUp(double speedUp) {
		this.speedUp = speedUp;
	}

	public double getSpeedUpClient() {
		return speedUpClient;
	}

	public void setSpeedUpClient(double speedUpClient) {
		this.speedUpClient = speedUpClient;
	}

	public long getRtt() {
		return rtt;
	}

	public void setRtt(long rtt) {
		this.rtt = rtt;
	}

	public String getConnection() {
		return connection;
	}

	public void setConnection(String connection) {
		this.connection = connection;
	}

	public String getUserLocation() {
		return userLocation;
	}

	public void setUserLocation(String userLocation) {
		this.userLocation = userLocation;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public double getVelocity() {
		return velocity;
	}

	public void setVelocity(double velocity) {
		this.velocity = velocity;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	// A 31-multiplier hash over exactly the fields that equals compares; each long or double is
	// folded to an int by XORing its high and low 32 bits, with doubles first taken as their bit
	// pattern.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((connection == null) ? 0 : connection.hashCode());
		result = prime * result
				+ ((errorMessage == null) ? 0 : errorMessage.hashCode());
		result = prime * result + (int) (rtt ^ (rtt >>> 32));
		result = prime * result
				+ ((serverName == null) ? 0 : serverName.hashCode());
		long temp;
		temp = Double.doubleToLongBits(speedDown);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(speedUp);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(speedUpClient);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (success ? 1231 : 1237);
		temp = Double.doubleToLongBits(timestamp);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((userLocation != null) ? userLocation.hashCode() : 0);
		temp = Double.doubleToLongBits(velocity);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a Result.
		if (getClass() != obj.getClass())
			return false;
		Result other = (Result) obj;
		if (connection == null) {
			if (other.connection != null)
				return false;
		} else if (!connection.equals(other.connection))
			return false;
		if (errorMessage == null) {
			if (other.errorMessage != null)
				return false;
		} else if (!errorMessage.equals(other.errorMessage))
			return false;
		if (rtt != other.rtt)
			return false;
		if (serverName == null) {
			if (other.serverName != null)
				return false;
		} else if (!serverName.equals(other.serverName))
			return false;
		// Comparing bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0, which keeps
		// equals consistent with hashCode.
		if (Double.doubleToLongBits(speedDown) != Double
				.doubleToLongBits(other.speedDown))
			return false;
		if (Double.doubleToLongBits(speedUp) != Double
				.doubleToLongBits(other.speedUp))
			return false;
		if (Double.doubleToLongBits(speedUpClient) != Double
				.doubleToLongBits(other.speedUpClient))
			return false;
		if (success != other.success)
			return false;
		if (Double.doubleToLongBits(timestamp) != Double
				.doubleToLongBits(other.timestamp))
			return false;
		if (userLocation == null) {
			if (other.userLocation != null)
				return false;
		} else if (!userLocation.equals(other.userLocation))
			return false;
		if (Double.doubleToLongBits(velocity) != Double
				.doubleToLongBits(other.velocity))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		// %.0f rounds the speeds to whole numbers, e.g. 1234.6 prints as 1235; velocity and the
		// error message are not shown.
		return String.format(Locale.ENGLISH,"Result -> Date=[%s], Series.Test=[%d.%d], Speed-Down:Up:UpClient=[%.0f:%.0f:%.0f], RTT=[%d], Conn=[%s], User-Location=[%s], Server-Name=[%s], Success=[%b]", 
				new Date((long) timestamp).toString(), seriesId,testId,speedDown,speedUp,speedUpClient,rtt,connection,userLocation,serverName,success);
	}
}
