/*
 * Values for one subscriber row in ShareSubscriberArrayAdaptor; a state of 3 hides the button.
 */
package je.hollis.jtapp;

public class ShareSubscriberItem {
  String  serviceExternalId;
  String  text;
  String  request;
  String  price;
  String  message;
  int     state;
}
