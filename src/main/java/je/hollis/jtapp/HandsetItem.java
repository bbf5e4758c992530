/*
 * Handset purchase record whose natural order is by model, which must be non-null to compare.
 */
package je.hollis.jtapp;

public class HandsetItem implements Comparable<HandsetItem>{
	String model, startDate, endDate, payment;
	
	@Override
	public int compareTo(HandsetItem another) {
		return this.model.compareTo(another.model);
	}

}
