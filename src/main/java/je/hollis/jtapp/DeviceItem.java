/*
 * Device record that sorts by name and can be written out as a query string of all its fields.
 */
package je.hollis.jtapp;

public class DeviceItem implements Comparable<DeviceItem>{
	Long    id;
	String  mac, name, startTime1, endTime1, weekdays1, startTime2, endTime2, weekdays2;
	Boolean enabled;
	
	@Override
	public int compareTo(DeviceItem another) {
		// Throws NullPointerException if either name is null.
		return this.name.compareTo(another.name);
	}

	public String getParameters() {
		// Values are appended exactly as they are, so a null field appears as the text null.
		return "id=" +          id +
				"&mac=" +        mac +
				"&name=" +       name +
				"&enabled=" +    enabled +
				"&startTime1=" + startTime1 +
				"&endTime1=" +   endTime1 +
				"&weekdays1=" +  weekdays1 +
				"&startTime2=" + startTime2 +
				"&endTime2=" +   endTime2 +
				"&weekdays2=" +  weekdays2;
	}

}
