/*
 * Polls the server's bolt-on list until a pending add or remove settles or the countdown runs out.
 * Construction starts the timer, and each tick launches a FetchArrayTask. When that task
 * completes, taskCompleted runs checkBoltOns, which matches the returned entries against the offer
 * IDs saved in preferences. A settled match shows a message, clears the four pending preference
 * keys and cancels the timer. If time expires first, onFinish shows an error and clears the same
 * keys.
 */
package je.hollis.jtapp.services;

import android.app.Activity;
import android.os.CountDownTimer;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import je.hollis.jtapp.BoltOnItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoltOnAlert extends CountDownTimer
  implements TaskCompleted
{
  /**
   * Request states read from each entry's "state" field; checkBoltOns treats ADDING, and ADD while
   * no removal is pending, as not yet settled.
   */
  protected static final int REMOVE = 5;
  protected static final int ADD = 1;
  protected static final int ADDED = 3;
  protected static final int ADDING = 2;
  protected static final int ADD_ERROR = 4;
  protected static final int REMOVED = 7;
  protected static final int REMOVING = 6;
  protected static final int REMOVE_ERROR = 8;
  protected static final int CANNOT_ADD = 9;
  protected static final int CANNOT_REMOVE = 10;
  protected long duration;
  protected long interval;
  protected Activity activity;
  protected BoltOnItem boltonitem;
  protected FetchArrayTask fetchBoltOns;
  protected JSONArray boltons;

  /**
   * The countdown starts as soon as the object is built, so polling begins on the first tick with
   * no further call.
   */
  public BoltOnAlert(long millisInFuture, long countDownInterval, Activity activity, BoltOnItem boltonitem)
  {
    super(millisInFuture, countDownInterval);
    this.duration = millisInFuture;
    this.interval = countDownInterval;
    this.activity = activity;
    this.boltonitem = boltonitem;
    start();
  }

  public void onFinish() {
    System.out.println("finish");
    AppUtils.showInfo(this.activity, "Error adding Bolt-On", "We could not add your bolt-on. Please call our customer service team for assistance on +441632960000 (Mon-Sat) 8am-5pm.");
    // With all four pending keys cleared, a later check has no offer ID to match, even if the
    // request settles afterwards.
    AppUtils.setPreference(this.activity, "addOfferId", null);
    AppUtils.setPreference(this.activity, "addServiceId", null);
    AppUtils.setPreference(this.activity, "removeOfferId", null);
    AppUtils.setPreference(this.activity, "removeServiceId", null);
  }

  public void onTick(long millisUntilFinished)
  {
    System.out.println("tick");
    String url = "boltOn/list?serviceInternalId=" + this.boltonitem.serviceInternalId + "&" + MarsClient.getCredentials(this.activity);
    // The query string goes in as the task's action, so FetchArrayTask fetches it through
    // getArray. Each tick replaces fetchBoltOns with a new task.
    this.fetchBoltOns = new FetchArrayTask(this, url);
    this.fetchBoltOns.execute(new URL[0]);
  }

  public FetchArrayTask getFetchBoltOns() {
    return this.fetchBoltOns;
  }

  public void taskCompleted(String action)
  {
    checkBoltOns(this.fetchBoltOns);
  }

  public void checkBoltOns(FetchArrayTask fetchBoltOns) {
    Map<String, String> map = new HashMap<>();
    String offerId = AppUtils.getPreference(this.activity, "addOfferId");
    // Maps each pending offer ID to its operation; if both keys hold the same ID, "removing"
    // overwrites "adding".
    if ((offerId != null) && (offerId.trim().length() > 0)) map.put(offerId, "adding");
    offerId = AppUtils.getPreference(this.activity, "removeOfferId");
    if ((offerId != null) && (offerId.trim().length() > 0)) map.put(offerId, "removing");
    Set<String> keys = map.keySet();
    for (String oid : keys) {
      System.out.println("checkBoltOns _offerId " + oid + ", " + map.get(oid));
    }

    this.boltons = fetchBoltOns.getArray();
    if (this.boltons == null) return;
    int numBoltOns = this.boltons.length();
    if (numBoltOns == 0) return; try
    {
      for (int i = 0; i < numBoltOns; i++) {
        JSONObject json = this.boltons.getJSONObject(i);
        String state = map.get(json.getString("offerId"));
        if ((state == null) || (state.trim().length() <= 0)) continue;
        int requestState = json.getInt("state");
        System.out.println("Monitor bolt-on state " + requestState);
        // Example: with removeOfferId pending and the entry at state 1 (ADD), the loop goes on and
        // reports a removal. With addOfferId pending, state 1 or 2 ends the whole scan, and the
        // timer polls again.
        if ((requestState == ADDING) || ((requestState == ADD) && (!state.equals("removing")))) break;
        String notificationText = json.getString("actionText");
        String notificationNarrative = json.getString("narrative");
        if (requestState == ADD)
        {
          notificationText = "Bolt-On Removed";
          notificationNarrative = "Your " + json.getString("displayValue") + " has been removed from your account.";
        }
        // Other states, such as ADD_ERROR or CANNOT_ADD, keep the server's own actionText and
        // narrative.
        if ((requestState == ADDED) || (requestState == REMOVE) || (requestState == CANNOT_REMOVE))
        {
          notificationText = "Bolt-On Added";
          notificationNarrative = "Your " + json.getString("displayValue") + " has been added to your account. The charge will appear on your next bill.";
        }

        AppUtils.showInfo(this.activity, notificationText, notificationNarrative);
        AppUtils.setPreference(this.activity, "addOfferId", null);
        AppUtils.setPreference(this.activity, "addServiceId", null);
        AppUtils.setPreference(this.activity, "removeOfferId", null);
        AppUtils.setPreference(this.activity, "removeServiceId", null);
        // Cancelling stops further ticks and keeps onFinish from showing its error.
        cancel();
      }
    } catch (Exception ex) {
    }
  }
}
