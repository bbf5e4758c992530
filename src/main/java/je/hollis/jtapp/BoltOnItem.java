/*
 * Plain holder for one bolt-on row: texts, formatted price, offer and service ids, and state.
 */
package je.hollis.jtapp;

public class BoltOnItem {
    public String title;
    String price;
    String description;
    String buttonText;
    String offerId;
    int state;
    Boolean processing = false;
    public String serviceInternalId;

    public BoltOnActivity parentactivity;
}
