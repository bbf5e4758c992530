/*
 * Holds one unbilled usage record as public strings; compareTo parses both dates and compares the
 * other item against this one, so sorting puts newer items first, and unparseable dates compare as
 * equal.
 */
package je.hollis.jtapp;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class UnbilledItem implements Comparable<UnbilledItem>{
	public String date;
	public String type;
	public String units;
	public String charge;
	public String target;
	public String balanceId;
	public String display;
	public String text;
	
	SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm", Locale.ENGLISH);

	@Override
	public int compareTo(UnbilledItem two) {
		try
		{
		return sdf.parse(two.date).compareTo(sdf.parse(this.date));
		}
		catch (Exception e) {return 0;}
	}
}
