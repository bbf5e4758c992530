/*
 * Shows the account's mobile, broadband and landline services with their spend, and fetches them
 * again on every resume and on swipe-to-refresh. onResume builds a subscriberCache/list request
 * from the stored account number and the MarsClient credentials, then runs an HttpGetTask with
 * this activity as its callback. httpGetCompleted hides the spinner and passes the results array
 * to updateDisplay. updateDisplay rebuilds three panels from scratch by scanning the array once
 * per service type, sums per-column totals, hides panels that have no services, scales every text
 * view to the screen width and may scroll to the bottom. Tapping a service number stores its id in
 * preferences and opens UsageActivity in the matching mode.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.HttpGetCompleted;
import je.hollis.jtapp.services.HttpGetTask;
import je.hollis.jtapp.services.MarsClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceActivity extends MainActivity implements
    SwipeRefreshLayout.OnRefreshListener,
    HttpGetCompleted {

  /**
   * Used both as the log tag and as the screen name in the analytics event.
   */
  private static final String TAG = "ServiceActivity";
  SwipeRefreshLayout  swipeLayout;
  /**
   * Outer reference for MyClickListener's anonymous listener, where this would mean the listener,
   * when it writes preferences.
   */
  Activity            thisActivity = this;
  /**
   * Any value other than 1 makes updateDisplay scroll to the bottom; it is set from the launching
   * intent's currentMode extra.
   */
  int                 scrollTo = 1;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Adds this screen's layout into the inherited frameLayout; the swipe container exists only
    // after this inflate, so findViewById must come after it.
    getLayoutInflater().inflate(R.layout.activity_service, frameLayout);
    swipeLayout = findViewById(R.id.swipe_container);
    swipeLayout.setOnRefreshListener(this);
  }


  @Override
  public void onRefresh()
  {
    // Even with a delay of 0, the body runs on a later pass of the main loop, after the refresh
    // callback has returned.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        swipeLayout.setRefreshing(false);
        // Calling onResume directly runs the fetch and the analytics logging again; the swipe
        // spinner is stopped first and the progress view takes its place.
        onResume();
      }
    }, 0);
  }


  @Override
  protected void onResume() {
    super.onResume();

    mFirebaseAnalytics.logEvent("screen_view", calcBundle4Analytics(TAG));

    setTitle(getTitle());

    String accountNumber = AppUtils.getPreference(this, "accountNumber");
    // The account number comes from stored preferences and the credentials are appended as further
    // query parameters.
    String api_request = "subscriberCache/list?accountInternalId=" + accountNumber + "&" +
      MarsClient.getCredentials(this);

    HttpGetTask getTask = new HttpGetTask(this, api_request);
    // Shown here and hidden in httpGetCompleted before its error check, so it also goes away when
    // the fetch fails.
    progress.setVisibility(View.VISIBLE);
    getTask.execute();

    // If this intent came from clicking a service title, then scroll to the corresponding panel
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // updateDisplay reads scrollTo when it runs; without extras the previous value is kept,
      // which starts at 1.
      scrollTo = extras.getInt("currentMode");
    }
  }

  /**
   * Callback from HttpGetTask. On error it returns at once, and the panels keep whatever they last
   * showed.
   */
  public void httpGetCompleted(HttpGetTask task) {
    Log.i(TAG, "httpGetCompleted() - " + task.toString());
    progress.setVisibility(View.GONE);

    if (task.error()) {
      return;
    }
    else {
      try {
        // Expects a top-level results array. A missing key here, or in any field read by
        // updateDisplay, throws JSONException, which is only logged; panels rebuilt before the
        // throw keep their new rows.
        JSONArray results = task.jsonObject.getJSONArray("results");
        updateDisplay(results);
      } catch (JSONException e) {
        Log.w(TAG, e);
      }
    }
  }


  /**
   * Each section scans the whole array and keeps only entries whose serviceExternalIdType matches:
   * 1 for the mobile panel, 20003 for broadband, 10000 for landline. Other types are ignored. Rows
   * are added at increasing indexes, so their order follows the array.
   */
  private void updateDisplay(JSONArray results) throws JSONException {
    //
    // mobile services
    //
    TextView serviceId, voice_total, sms_total, data_total;
    // Totals are in the integer units that AppUtils.longToCurrency formats; the broadband and
    // landline sections later reset and reuse the data and voice totals.
    long voice_total_spend = 0;
    long sms_total_spend = 0;
    long data_total_spend = 0;
    long roam_total_spend = 0;

    LinearLayout mobilePanel = findViewById(R.id.mobile_panel);
    // Clearing first stops repeated refreshes from stacking duplicate rows.
    mobilePanel.removeAllViews();
    final View mobile_title = LayoutInflater.from(this).inflate(R.layout.service_title, null);
    mobilePanel.addView(mobile_title, 0);
    int V=1;                                // V == view row (0 is the panel title)
    int valid_service_count=0;       // used to flag if this panel should be visible
    int count = results.length();
    for (int i = 0; i < count; ++i) {
      JSONObject json_service = results.getJSONObject(i);
      int serviceType = json_service.getInt("serviceExternalIdType");
      if (serviceType == 1) {
        valid_service_count++;
        View mobileService = LayoutInflater.from(this).inflate(R.layout.service_item, null);
        serviceId = mobileService.findViewById(R.id.service);
        serviceId.setPaintFlags(serviceId.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG );
        // Mode 2 makes the click store this id as the mobile service id and open UsageActivity in
        // that mode.
        serviceId.setOnClickListener(new MyClickListener(2, json_service.getString("serviceInternalId")).listener);

        voice_total = mobileService.findViewById(R.id.voice);
        sms_total = mobileService.findViewById(R.id.sms);
        data_total = mobileService.findViewById(R.id.data);
        serviceId.setText(json_service.getString("serviceExternalId"));
        voice_total.setText(json_service.getString("voiceCostText"));
        sms_total.setText(json_service.getString("smsCostText"));
        data_total.setText(json_service.getString("dataCostText"));
        //
        voice_total_spend += json_service.getLong("voiceCost");
        sms_total_spend += json_service.getLong("smsCost");
        data_total_spend += json_service.getLong("dataCost");
        // Roaming costs go only into roam_total_spend here; the roaming section below adds them to
        // the column totals.
        roam_total_spend += json_service.getLong("voiceRoamCost") + json_service.getLong("smsRoamCost") + json_service.getLong("dataRoamCost");
        mobilePanel.addView(mobileService, V++);
      }
    }

    //
    // mobile service roaming spend
    //
    if (roam_total_spend>0) {
      // The roaming sub-heading and its rows appear only when the summed roaming cost of all
      // mobile services is positive.
      View roamTitle = LayoutInflater.from(this).inflate(R.layout.service_title, null);
      ((TextView) roamTitle.findViewById(R.id.service)).setText("Roaming");
      mobilePanel.addView(roamTitle, V++);
      for (int i = 0; i < count; ++i) {
        JSONObject json_service = results.getJSONObject(i);
        int serviceType = json_service.getInt("serviceExternalIdType");
        if (serviceType == 1) {
          // only include services that incur roaming spend
          long roam_spend = 0;
          roam_spend += json_service.getLong("voiceRoamCost");
          roam_spend += json_service.getLong("smsRoamCost");
          roam_spend += json_service.getLong("dataRoamCost");
          // A service with any nonzero roaming cost gets a second row showing its roaming texts;
          // e.g. roaming costs 0, 0 and 250 give roam_spend 250 and one row.
          if (roam_spend != 0) {
            View mobileService = LayoutInflater.from(this).inflate(R.layout.service_item, null);
            serviceId = mobileService.findViewById(R.id.service);
            serviceId.setPaintFlags(serviceId.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG );
            serviceId.setOnClickListener(new MyClickListener(2, json_service.getString("serviceInternalId")).listener);

            voice_total = mobileService.findViewById(R.id.voice);
            sms_total = mobileService.findViewById(R.id.sms);
            data_total = mobileService.findViewById(R.id.data);

            serviceId.setText(json_service.getString("serviceExternalId"));
            voice_total.setText(json_service.getString("voiceRoamText"));
            sms_total.setText(json_service.getString("smsRoamText"));
            data_total.setText(json_service.getString("dataRoamText"));
            //
            voice_total_spend += json_service.getLong("voiceRoamCost");
            sms_total_spend += json_service.getLong("smsRoamCost");
            data_total_spend += json_service.getLong("dataRoamCost");
            mobilePanel.addView(mobileService, V++);
          }
        }
      }
    }

    //
    // mobile service totals
    //
    View divider0 = LayoutInflater.from(this).inflate(R.layout.service_divider, null);
    View divider1 = LayoutInflater.from(this).inflate(R.layout.service_divider, null);
    View divider2 = LayoutInflater.from(this).inflate(R.layout.service_divider, null);
    // After the rows come one divider, the bold Total Spend row and two more dividers. With two
    // mobile services, one of them roaming: title 0, services 1–2, roaming title 3, roaming row 4,
    // divider 5, total 6, dividers 7–8.
    mobilePanel.addView(divider0, V++);

    View totalPanel = LayoutInflater.from(this).inflate(R.layout.service_item, null);
    TextView totalLabel = totalPanel.findViewById(R.id.service);
    totalLabel.setTypeface(Typeface.DEFAULT_BOLD);
    totalLabel.setTextColor(getResources().getColor(R.color.jt_blue));
    ((TextView) totalPanel.findViewById(R.id.service)).setText("Total Spend");
    ((TextView) totalPanel.findViewById(R.id.voice)).setText(AppUtils.longToCurrency(voice_total_spend));
    ((TextView) totalPanel.findViewById(R.id.sms)).setText(AppUtils.longToCurrency(sms_total_spend));
    ((TextView) totalPanel.findViewById(R.id.data)).setText(AppUtils.longToCurrency(data_total_spend));
    mobilePanel.addView(totalPanel, V++);

    mobilePanel.addView(divider1, V++);
    mobilePanel.addView(divider2, V++);

    LinearLayout mobileParent = findViewById(R.id.mobile_parent);
    // The panel is still filled when there are no mobile services; only its parent container is
    // hidden.
    mobileParent.setVisibility(valid_service_count==0 ? View.GONE : View.VISIBLE);
    //
    // broadband services
    //
    valid_service_count = 0;

    LinearLayout broadbandPanel = findViewById(R.id.broadband_panel);
    broadbandPanel.removeAllViews();
    // Resetting is possible because the mobile total row already received its text above.
    data_total_spend = 0;
    // Unlike the mobile panel, broadband has no title row, so its rows start at index 0.
    int n=0;
    for (int i = 0; i < count; ++i) {
      JSONObject json_service = results.getJSONObject(i);
      int serviceType = json_service.getInt("serviceExternalIdType");
      if (serviceType == 20003) {
        valid_service_count++;
        View broadbandService = LayoutInflater.from(this).inflate(R.layout.service_item, null);
        serviceId = broadbandService.findViewById(R.id.service);
        serviceId.setPaintFlags(serviceId.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG );
        // Mode 3 stores the id as the broadband service id when tapped.
        serviceId.setOnClickListener(new MyClickListener(3, json_service.getString("serviceInternalId")).listener);

        voice_total = broadbandService.findViewById(R.id.voice);
        sms_total = broadbandService.findViewById(R.id.sms);
        data_total = broadbandService.findViewById(R.id.data);
        serviceId.setText(json_service.getString("serviceExternalId"));
        // Broadband shows only the data cost; the voice and sms columns are left blank.
        voice_total.setText("");
        sms_total.setText("");
        data_total.setText(json_service.getString("dataCostText"));
        data_total_spend += json_service.getLong("dataCost");
        broadbandPanel.addView(broadbandService, n++);
      }
    }
    View divider3 = LayoutInflater.from(this).inflate(R.layout.service_divider, null);
    View divider4 = LayoutInflater.from(this).inflate(R.layout.service_divider, null);
    View divider5 = LayoutInflater.from(this).inflate(R.layout.service_divider, null);
    broadbandPanel.addView(divider3, n++);
    View broadbandPanel2 = LayoutInflater.from(this).inflate(R.layout.service_item, null);
    totalLabel = broadbandPanel2.findViewById(R.id.service);
    totalLabel.setTypeface(Typeface.DEFAULT_BOLD);
    totalLabel.setTextColor(getResources().getColor(R.color.jt_blue));
    ((TextView) broadbandPanel2.findViewById(R.id.service)).setText("Total Spend");
    ((TextView) broadbandPanel2.findViewById(R.id.voice)).setText("");
    ((TextView) broadbandPanel2.findViewById(R.id.sms)).setText("");
    ((TextView) broadbandPanel2.findViewById(R.id.data)).setText(AppUtils.longToCurrency(data_total_spend));
    broadbandPanel.addView(broadbandPanel2, n++);
    broadbandPanel.addView(divider4, n++);
    broadbandPanel.addView(divider5, n++);

    LinearLayout broadbandParent = findViewById(R.id.broadband_parent);
    broadbandParent.setVisibility(valid_service_count==0 ? View.GONE : View.VISIBLE);

    //
    // landline services
    //
    valid_service_count = 0;

    LinearLayout landlinePanel = findViewById(R.id.landline_panel);
    landlinePanel.removeAllViews();
    // The mobile voice total was already written, so the landline section can reuse this sum.
    voice_total_spend = 0;
    int p=0;
    for (int i = 0; i < count; ++i) {
      JSONObject json_service = results.getJSONObject(i);
      int serviceType = json_service.getInt("serviceExternalIdType");
      if (serviceType == 10000) {
        valid_service_count++;
        View landlineService = LayoutInflater.from(this).inflate(R.layout.service_item, null);
        serviceId = landlineService.findViewById(R.id.service);
        serviceId.setPaintFlags(serviceId.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG );
        // Mode 1 stores the id as the landline service id when tapped.
        serviceId.setOnClickListener(new MyClickListener(1, json_service.getString("serviceInternalId")).listener);

        voice_total = landlineService.findViewById(R.id.voice);
        sms_total = landlineService.findViewById(R.id.sms);
        data_total = landlineService.findViewById(R.id.data);
        serviceId.setText(json_service.getString("serviceExternalId"));
        voice_total.setText("");
        sms_total.setText("");
        // The landline voice cost goes in the data column, so the amount sits in the rightmost
        // column as it does for broadband.
        data_total.setText(json_service.getString("voiceCostText"));
        voice_total_spend += json_service.getLong("voiceCost");
        landlinePanel.addView(landlineService, p++);
      }
    }
    View divider6 = LayoutInflater.from(this).inflate(R.layout.service_divider, null);
    View divider7 = LayoutInflater.from(this).inflate(R.layout.service_divider, null);
    View divider8 = LayoutInflater.from(this).inflate(R.layout.service_divider, null);
    landlinePanel.addView(divider6, p++);

    View landline_total_panel = LayoutInflater.from(this).inflate(R.layout.service_item, null);
    totalLabel = landline_total_panel.findViewById(R.id.service);
    totalLabel.setTypeface(Typeface.DEFAULT_BOLD);
    totalLabel.setTextColor(getResources().getColor(R.color.jt_blue));
    ((TextView) landline_total_panel.findViewById(R.id.service)).setText("Total Spend");
    ((TextView) landline_total_panel.findViewById(R.id.voice)).setText("");
    ((TextView) landline_total_panel.findViewById(R.id.sms)).setText("");
    ((TextView) landline_total_panel.findViewById(R.id.data)).setText(AppUtils.longToCurrency(voice_total_spend));
    landlinePanel.addView(landline_total_panel, p++);
    landlinePanel.addView(divider7, p++);
    landlinePanel.addView(divider8, p++);

    LinearLayout landlineParent = findViewById(R.id.landline_parent);
    landlineParent.setVisibility(valid_service_count==0 ? View.GONE : View.VISIBLE);

    //
    // scale all textviews to fit the available horizontal space
    //
    LinearLayout servicePanelParent = findViewById(R.id.servicePanelParent);
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // Width in dp divided by 26; e.g. 1080 px at density 3.0 gives 360 dp and a size of about
    // 13.8, which is then capped at MarsClient.maxFontSize.
    float fontSize=(metrics.widthPixels/metrics.density)/26f;
    Log.i(TAG, "hspace " + (metrics.widthPixels/metrics.density) + ", fontsize " + fontSize);
    if(fontSize>MarsClient.maxFontSize) {
      fontSize=MarsClient.maxFontSize;
    }
    // setTextSize(float) treats the value as sp, so the divisor result and the cap are
    // scaled-pixel sizes.
    setTextViews(servicePanelParent, fontSize);

    //
    // scroll to the panel setup in onResume()
    //
    final ScrollView scrollView=findViewById(R.id.scroll_view);
    // Posted so that the scroll runs after this method returns, once the new rows are in place.
    scrollView.post(new Runnable() {
      public void run() {
        // scrollTo is 1 by default and whenever the intent carried currentMode 1; any other value
        // jumps to the bottom.
        if(scrollTo != 1) {
          scrollView.scrollTo(0, scrollView.getBottom());
        }
      }
    });
  }

  //
  // set every textview size to fontSize
  //
  private void setTextViews(LinearLayout panel, float fontSize) {
    // Depth-first walk: every TextView under panel is resized and LinearLayout children are
    // descended into, while other view group types are skipped along with their children.
    for (int j = 0; j <panel.getChildCount(); j++) {
      View view = panel.getChildAt(j);
      // If the child is a LinearLayout call this method recursively
      if (view instanceof TextView) {
        ((TextView) view).setTextSize(fontSize);
      } else if(view instanceof LinearLayout) {
        setTextViews((LinearLayout) view, fontSize);
      }
    }
  }

  /* class to process click events on mobile/landline/broadband services
   */
  public class MyClickListener {
    private final String TAG = "MyClickListener";
    /**
     * Mode 1, 2 or 3 as set by the landline, mobile and broadband panels; any other value saves no
     * preference but still opens UsageActivity.
     */
    private int serviceType=0;
    private String serviceNumber="";
    /**
     * The handler the caller attaches to a view; the wrapper itself is not a listener.
     */
    public View.OnClickListener listener;


    MyClickListener(int mode, final String serviceNumber) {
      this.serviceType = mode;
      this.serviceNumber = serviceNumber;
      listener = new View.OnClickListener() {
        public void onClick(View v) {
          Log.i(TAG, "Click " + serviceNumber + ", mode " + serviceType);

          if(serviceType == 2) {
            // Each mode writes its own preference key, so the last tapped service of each kind is
            // remembered separately.
            AppUtils.setPreference(thisActivity, "mobileServiceId", serviceNumber);
          }
          else if(serviceType == 3) {
            AppUtils.setPreference(thisActivity, "broadbandServiceId", serviceNumber);
          }
          if(serviceType == 1) {
            AppUtils.setPreference(thisActivity, "landlineServiceId", serviceNumber);
          }

          Intent intent = new Intent(ServiceActivity.this, UsageActivity.class);
          // Passed as currentMode, the same extra key this activity reads to set scrollTo.
          intent.putExtra("currentMode", serviceType);
          startActivity(intent);
        }
      };
    }
  }
}
