package je.hollis.jtapp;

/**
 * Row data for ShareOfferArrayAdaptor. Callers set the public fields directly.
 */
public class ShareOfferItem {
  public String   dataAmount; // publishable data amount
  public String   dataCost;   // publishable cost
  public String   text;       // button text
  public String   request;    // request when button clicked
  public String   message;    // alert message to use when not button
  public Integer  state;      // row state, 3 hides the button
}
