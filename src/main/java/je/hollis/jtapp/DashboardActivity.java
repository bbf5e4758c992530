/*
 * Loads an account's usage dashboard through a chain of asynchronous fetches, each started when
 * the previous one completes. onResume starts with message/list. taskCompleted receives each
 * finished task's action path and dispatches on its prefix: message texts are saved as
 * preferences, then account/list saves the account name and number, then subscriber/list picks
 * mobile, landline and broadband service ids, then subscriberCache/list is fetched for one service
 * after another. Each branch reads its result from the task field it set when starting that step,
 * so only one step runs at a time. A null or errored result stops the chain with a dialog or a
 * return to login.
 */
package je.hollis.jtapp;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.FetchArrayTask;
import je.hollis.jtapp.services.FetchObjectTask;
import je.hollis.jtapp.services.MarsClient;
import je.hollis.jtapp.services.TaskCompleted;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends MainActivity
        implements TaskCompleted, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Each task field keeps the task started for one step, so the matching branch of taskCompleted
     * can read its result; fetchCache is replaced for every service in turn and refers to the most
     * recent cache request.
     */
    FetchObjectTask fetchAccount;
    FetchArrayTask fetchSubscribers;
    FetchObjectTask fetchCache;
    FetchArrayTask fetchMessages;
    FetchArrayTask fetchBoltOns;
    SwipeRefreshLayout swipeLayout;

    private static final String TAG = "DashboardActivity";
    private final static int ALERT_COLOUR = 0xffff0000;
    private ColorStateList textColours;   // the texts' own colour, while an allowance is not used up

    /**
     * Posts to the current thread's looper with no delay, then stops the spinner and reruns
     * onResume, which restarts the whole fetch chain from message/list.
     */
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
                onResume();
            }
        }, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the dashboard into the inherited frameLayout; every findViewById below depends
        // on this running first.
        this.getLayoutInflater().inflate(R.layout.activity_dashboard, frameLayout);
        // Captured before any alert colour is applied, so these default colours can restore each
        // usage and cost text on every reload.
        textColours = ((TextView) findViewById(R.id.voiceTotalUsageText)).getTextColors();
        // Roaming views start hidden and are shown only when a mobile cache reports roaming units
        // above zero.
        setRoamingVisibility(View.GONE);
        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        final DashboardActivity activity = this;
        ImageView goalsHelp = findViewById(R.id.usage_info);
        goalsHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help text is read from preferences, the same store that the message/list
                // step fills with name and text pairs.
                AppUtils.showInfo(activity, getString(R.string.allowance_title),
                        AppUtils.getPreference(activity, "dashboard.usage"));
            }
        });
        ImageView chargeHelp = findViewById(R.id.charge_info);
        chargeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showInfo(activity, getString(R.string.usage_title),
                        AppUtils.getPreference(activity, "dashboard.charges"));
            }
        });
        // Each listener opens UsageActivity with a currentMode chosen by service: 2 for the mobile
        // texts, 1 for landline and 3 for broadband.
        View.OnClickListener mobileUsage = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent usageActivity = new Intent(DashboardActivity.this, UsageActivity.class);
                usageActivity.putExtra("currentMode", 2);
                startActivity(usageActivity);
            }
        };
        View.OnClickListener landLineUsage = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent usageActivity = new Intent(DashboardActivity.this, UsageActivity.class);
                usageActivity.putExtra("currentMode", 1);
                startActivity(usageActivity);
            }
        };
        View.OnClickListener broadbandUsage = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent usageActivity = new Intent(DashboardActivity.this, UsageActivity.class);
                usageActivity.putExtra("currentMode", 3);
                startActivity(usageActivity);
            }
        };

        // All six mobile usage and cost texts share one listener; the landline and broadband pairs
        // each get their own.
        findViewById(R.id.voiceTotalUsageText).setOnClickListener(mobileUsage);
        findViewById(R.id.dataTotalUsageText).setOnClickListener(mobileUsage);
        findViewById(R.id.smsUsageText).setOnClickListener(mobileUsage);
        findViewById(R.id.voiceCostText).setOnClickListener(mobileUsage);
        findViewById(R.id.dataCostText).setOnClickListener(mobileUsage);
        findViewById(R.id.smsCostText).setOnClickListener(mobileUsage);
        findViewById(R.id.landLineVoiceUsageText).setOnClickListener(landLineUsage);
        findViewById(R.id.landLineVoiceCostText).setOnClickListener(landLineUsage);
        findViewById(R.id.broadbandDataUsageText).setOnClickListener(broadbandUsage);
        findViewById(R.id.broadbandDataCostText).setOnClickListener(broadbandUsage);

    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, MainActivity.calcBundle4Analytics(TAG));
        this.setTitle(this.getTitle());
        // When MarsClient.phase3 is set the dashboard is skipped: goHome runs and no fetch starts.
        if (MarsClient.phase3) {
            goHome();
            return;
        }

        // The spinner stays up until a step fails or a cache response has been handled.
        progress.setVisibility(View.VISIBLE);
        fetchMessages = new FetchArrayTask(this, "message/list");
        fetchMessages.execute();
    }

    /**
     * Called back when a fetch finishes, with the action path the task was built from.
     * subscriberCache/list does not start with subscriber/list, because the character after
     * subscriber differs, so cache replies fall through to the last branch.
     */
    public void taskCompleted(String action) {
        if (action.startsWith("message/list")) {
            JSONArray sMessage = fetchMessages.getArray();
            // A null array means the request produced nothing. The dialog wording depends on
            // whether a network is available, and the chain stops here with the spinner hidden.
            if (sMessage == null) {
                if (AppUtils.isNetworkAvailable(this)) {
                    AppUtils.showInfo(this, "No Service", "The service is not currently available. Please try again later.");
                } else {
                    AppUtils.showInfo(this, "No Network", "There is no network available. Please check your Internet connection.");
                }
                progress.setVisibility(View.GONE);
                return;
            }
            // Each element's name and text are saved as a preference pair. A bad element ends the
            // loop, but the exception is only printed, so the account step still starts.
            try {
                JSONObject jObject;
                Integer iSize = sMessage.length();
                for (int i = 0; i < iSize; i++) {
                    jObject = sMessage.getJSONObject(i);
                    AppUtils.setPreference(this, jObject.getString("name"), jObject.getString("text"));
                }
            } catch (Exception e) {
                System.out.println(e);
            }
            // Credentials from MarsClient make up the query string, as in every later request of
            // the chain.
            fetchAccount = new FetchObjectTask(this, "account/list?" + MarsClient.getCredentials(this));
            fetchAccount.execute();
        } else if (action.startsWith("account/list")) {
            // The reply is kept in the inherited account field; a null reply is handled the same
            // way as a null message list.
            account = fetchAccount.getObject();
            if (account == null) {
                if (AppUtils.isNetworkAvailable(this)) {
                    AppUtils.showInfo(this, "No Service", "The service is not currently available. Please try again later.");
                } else {
                    AppUtils.showInfo(this, "No Network", "There is no network available. Please check your Internet connection.");
                }
                progress.setVisibility(View.GONE);
                return;
            }
            TextView greet = findViewById(R.id.greeting);
            String errorMessage;
            try {
                // An Error key sends the user back to login with the server text wrapped in an
                // explanatory message, and the chain stops.
                if (this.account.has("Error")) {
                    errorMessage = account.getString("Error");
                    progress.setVisibility(View.GONE);

                    errorMessage = "The mobile service responded with the message: \n\n"
                            + "\t'"
                            + errorMessage + "'.\n\n"
                            + "Please check your credentials and try again.";

                    Intent loginActivity = new Intent(this, LoginActivity.class);
                    loginActivity.putExtra("authfail", errorMessage);
                    redirectToLogin(loginActivity, true);
                    return;
                }

                if (greet != null) {
                    greet.setText("Welcome " + account.getString("billFname"));
                }

                // accountName joins the first and last names with one space. accountNumber is the
                // internal id that DataShareActivity later sends as accountInternalId.
                AppUtils.setPreference(this, "accountName", account.getString("billFname") + " " + account.getString("billLname"));
                AppUtils.setPreference(this, "accountNumber", account.getString("accountInternalId"));

            } catch (Exception e) {
                System.out.println(e);
            }

            // Parse failures in the account reply are only printed; the subscriber step starts
            // regardless.
            fetchSubscribers = new FetchArrayTask(this, "subscriber/list?" + MarsClient.getCredentials(this));
            fetchSubscribers.execute();
        } else if (action.startsWith("subscriber/list")) {
            subscribers = fetchSubscribers.getArray();
            // A failed subscriber fetch is treated as an empty list, so subCount is saved as 0 and
            // the chain goes on with whatever service ids are already stored.
            if (subscribers == null) {
                subscribers = new JSONArray();
            }
            AppUtils.setPreference(this, "subCount", "" + subscribers.length());

            Integer iSize;
            String fallBackServiceId = null;
            try {
                // Service ids saved by a previous load take priority; the loop below fills only
                // the ones that are still null.
                mobileServiceId = AppUtils.getPreference(this, "mobileServiceId");
                landlineServiceId = AppUtils.getPreference(this, "landlineServiceId");
                broadbandServiceId = AppUtils.getPreference(this, "broadbandServiceId");
                iSize = subscribers.length();
                for (int i = 0; i < iSize; i++) {
                    JSONObject jObject = subscribers.getJSONObject(i);
                    // Every subscriber is also saved by its index; for example, the third entry
                    // goes under subIntId2, subExtId2 and subExtIdType2.
                    AppUtils.setPreference(this, "subIntId" + i, jObject.getString("serviceInternalId"));
                    AppUtils.setPreference(this, "subExtId" + i, jObject.getString("serviceExternalId"));
                    AppUtils.setPreference(this, "subExtIdType" + i, jObject.getString("serviceExternalIdType"));

                    // Type 1 is handled as mobile, 10000 as landline and 20003 as broadband;
                    // entries of other types are only saved by index.
                    if (jObject.getInt("serviceExternalIdType") == 1) {
                        if (mobileServiceId == null) {
                            System.out.println("Mobile serviceId is null");
                            // With no stored mobile id, each type-1 entry overwrites the fallback,
                            // so the last one wins. An entry whose external id equals the mobile
                            // preference is chosen at once, and later type-1 entries then take the
                            // else branch. Example: entries A (ext X) and B (ext Y) with mobile
                            // preference X give A; with preference Z no entry matches, and the
                            // fallback, B, is used after the loop.
                            fallBackServiceId = jObject.getString("serviceInternalId");
                            System.out.println("Fallback set to " + fallBackServiceId);
                            /*
                             *  If this is an app on the device we are looking at - choose that service
                             */
                            String appMsisdn = AppUtils.getPreference(this, "mobile");
                            if (appMsisdn == null)
                                appMsisdn = "";
                            Log.i(TAG, "ThisMobile is " + appMsisdn);
                            String sExtId = jObject.getString("serviceExternalId");
                            Log.i(TAG, "SextId is " + sExtId);
                            if (sExtId.equals(appMsisdn)) {
                                Log.i(TAG, "Defaulting serviceId to: " + fallBackServiceId + ", " + appMsisdn);
                                mobileServiceId = fallBackServiceId;
                            }
                        } else {
                            // The external identifier is looked up only for this log line.
                            String mobile = AppUtils.getExternalIdentifier(this, mobileServiceId);

                            Log.i(TAG, "Mobile serviceId already: " + mobileServiceId + " - " + mobile);
                        }
                    } else if (jObject.getInt("serviceExternalIdType") == 10000) {
                        // Only the first landline entry and the first broadband entry are taken,
                        // and only when no id was stored.
                        if (landlineServiceId == null) {
                            landlineServiceId = jObject.getString("serviceInternalId");
                        }
                    } else if (jObject.getInt("serviceExternalIdType") == 20003) {
                        if (broadbandServiceId == null) {
                            broadbandServiceId = jObject.getString("serviceInternalId");
                        }
                    }
                }
            } catch (JSONException e) {
                // JSON errors in this step are rethrown unchecked, while the other steps only log
                // them.
                throw new RuntimeException(e);
            }
            // If no type-1 entry matched the mobile preference, the last type-1 entry seen is
            // used; with none, the id stays null.
            if (mobileServiceId == null)
                mobileServiceId = fallBackServiceId;
            // All three ids are written back, so the next load starts from them.
            AppUtils.setPreference(this, "mobileServiceId", mobileServiceId);
            AppUtils.setPreference(this, "landlineServiceId", landlineServiceId);
            AppUtils.setPreference(this, "broadbandServiceId", broadbandServiceId);
            String serviceId;
            // The first cache request uses mobile, else landline, else broadband; the mobile
            // branch then goes on to request the others.
            if (mobileServiceId != null)
                serviceId = mobileServiceId;
            else
                serviceId = landlineServiceId;
            if (serviceId == null)
                serviceId = broadbandServiceId;
            fetchCache = new FetchObjectTask(this, "subscriberCache/list?serviceInternalId=" + serviceId + "&" + MarsClient.getCredentials(this));
            fetchCache.execute();

        } else {
            // Reached for cache replies. fetchCache holds whichever service was requested last.
            Log.i(TAG, "Action: " + action);
            JSONObject cache = fetchCache.getObject();
            // A null cache sends the user to login with a request to check their service number.
            if (cache == null) {
                progress.setVisibility(View.GONE);
                Intent loginActivity = new Intent(this, LoginActivity.class);
                String message = "Please check your service number and try again.";

                loginActivity.putExtra("authfail", message);
                redirectToLogin(loginActivity, true);
                return;
            }
            long v1, h1, s1, v2, h2, s2, vsh, dsh, vext, dext;
            try {
                String errorMessage;
                if (cache.has("Error")) {
                    errorMessage = cache.getString("Error");
                    progress.setVisibility(View.GONE);

                    errorMessage = "The mobile service responded with the message: \n\n"
                            + "\t'"
                            + errorMessage + "'.\n\n"
                            + "Please check your credentials and try again.";

                    Intent loginActivity = new Intent(this, LoginActivity.class);
                    loginActivity.putExtra("authfail", errorMessage);
                    redirectToLogin(loginActivity, true);
                    return;
                }
                // The cache's own serviceExternalIdType decides how it is shown, not which id was
                // requested.
                int cacheType = cache.getInt("serviceExternalIdType");
                if (cacheType == 1) {
                    ArrayList<String> skipFields = new ArrayList<>();
                    skipFields.add("lastUpdated");
                    // MarsClient.bind receives the whole cache with lastUpdated skipped; the
                    // lastUpdated view is filled further down from lastUpdatedText.
                    MarsClient.bind(this, cache, skipFields);

                    AppUtils.setPreference(this, "voiceSharedGrant", cache.getString("voiceSharedGrant"));
                    AppUtils.setPreference(this, "dataSharedGrant", cache.getString("dataSharedGrant"));
                    // Roaming rows are shown when the voice, data and SMS roaming units sum to
                    // more than zero.
                    long roamActivity = cache.getLong("voiceRoamUnits");
                    roamActivity += cache.getLong("dataRoamUnits");
                    roamActivity += cache.getLong("smsRoamUnits");
                    if (roamActivity > 0)
                        setRoamingVisibility(View.VISIBLE);
                    // *** Get the relevant data to calculate how things are going ***
                    v1 = cache.getLong("voiceGrant");
                    h1 = cache.getLong("dataGrant");
                    s1 = cache.getLong("smsGrant");
                    vsh = cache.getLong("voiceSharedGrant");
                    dsh = cache.getLong("dataSharedGrant");

                    v2 = cache.getLong("voiceAvailable");
                    h2 = cache.getLong("dataAvailable");
                    s2 = cache.getLong("smsAvailable");
                    vext = cache.getLong("voiceSharedAvailable");
                    dext = cache.getLong("dataSharedAvailable");

                    double voiceCost = cache.getDouble("voiceCost");
                    double dataCost = cache.getDouble("dataCost");
                    double smsCost = cache.getDouble("smsCost");

                    // *** Total Voice calculations ***
                    v1 = v1 + vsh;
                    // Each total adds the shared figure to the line's own. A voice grant of 100
                    // plus a shared grant of 50 gives v1 = 150, and v2 is 0 only when both the own
                    // and the shared availability are 0.
                    v2 = v2 + vext;
                    // *** Total Data calculations ***
                    h1 = h1 + dsh;
                    h2 = h2 + dext;

                    // All six texts are reset to their default colours first, so red from an
                    // earlier load does not stay after a refresh.
                    for (int id : new int[] {R.id.voiceTotalUsageText, R.id.voiceCostText, R.id.dataTotalUsageText,
                            R.id.dataCostText, R.id.smsUsageText, R.id.smsCostText})
                        ((TextView) findViewById(id)).setTextColor(textColours);
                    // A usage text turns red when there was a grant but nothing is left, and its
                    // cost text turns red only if that cost is 20 or more. Example: grant 150,
                    // available 0 and cost 25 mark both texts; with cost 15, only the usage text
                    // is marked. A zero grant never marks anything.
                    if (v1 > 0 && v2 == 0) {
                        TextView tView = findViewById(R.id.voiceTotalUsageText);
                        tView.setTextColor(ALERT_COLOUR);
                        TextView cView = findViewById(R.id.voiceCostText);
                        if (voiceCost >= 20)
                            cView.setTextColor(ALERT_COLOUR);
                    }
                    if (h1 > 0 && h2 == 0) {
                        TextView tView = findViewById(R.id.dataTotalUsageText);
                        tView.setTextColor(ALERT_COLOUR);
                        TextView cView = findViewById(R.id.dataCostText);
                        if (dataCost >= 20)
                            cView.setTextColor(ALERT_COLOUR);
                    }
                    if (s1 > 0 && s2 == 0) {
                        TextView tView = findViewById(R.id.smsUsageText);
                        tView.setTextColor(ALERT_COLOUR);
                        TextView cView = findViewById(R.id.smsCostText);
                        if (smsCost >= 20)
                            cView.setTextColor(ALERT_COLOUR);
                    }
                    /*
                     *  If we have a voice line get the landline information, else the broadband's
                     */
                    String nextServiceId = landlineServiceId != null ? landlineServiceId : broadbandServiceId;
                    // When neither a landline nor a broadband id is known, no further cache is
                    // requested and the chain ends with this mobile cache.
                    if (nextServiceId != null) {
                        fetchCache = new FetchObjectTask(this, "subscriberCache/list?serviceInternalId=" + nextServiceId + "&" + MarsClient.getCredentials(this));
                        fetchCache.execute();
                    }
                } else if (cacheType == 10000) {
                    // Landline texts come straight from fields the server has already formatted;
                    // no alert colouring is applied.
                    TextView lView = findViewById(R.id.landLineVoiceUsageText);
                    if (lView != null)
                        lView.setText(cache.getString("voiceExcessText"));
                    lView = findViewById(R.id.landLineVoiceCostText);
                    if (lView != null)
                        lView.setText(cache.getString("voiceCostText"));
                    // Broadband, when known, is fetched after landline, so a full chain runs
                    // mobile, then landline, then broadband.
                    if (broadbandServiceId != null) {
                        fetchCache = new FetchObjectTask(this, "subscriberCache/list?serviceInternalId=" + broadbandServiceId + "&" + MarsClient.getCredentials(this));
                        fetchCache.execute();
                    }
                } else if (cacheType == 20003) {
                    // v1 and v2 are reused for the broadband data totals, again adding the shared
                    // figures. Here both texts turn red with no cost threshold.
                    v1 = cache.getLong("dataGrant");
                    v1 = v1 + cache.getLong("dataSharedGrant");
                    v2 = cache.getLong("dataAvailable");
                    v2 = v2 + cache.getLong("dataSharedAvailable");
                    Log.i(TAG, "dataGrant " + v1);
                    ((TextView) findViewById(R.id.broadbandDataUsageText)).setTextColor(textColours);
                    ((TextView) findViewById(R.id.broadbandDataCostText)).setTextColor(textColours);
                    if (v1 > 0 && v2 == 0) {
                        TextView bView = findViewById(R.id.broadbandDataUsageText);
                        bView.setTextColor(ALERT_COLOUR);
                        bView = findViewById(R.id.broadbandDataCostText);
                        bView.setTextColor(ALERT_COLOUR);
                    }
                    TextView bView = findViewById(R.id.broadbandDataUsageText);
                    if (bView != null)
                        bView.setText(cache.getString("dataUsageShortText"));
                    bView = findViewById(R.id.broadbandDataCostText);
                    if (bView != null)
                        bView.setText(cache.getString("dataCostText"));
                }

                // Runs for every cache type, so the time shown comes from the last cache handled.
                TextView lView = findViewById(R.id.lastUpdated);
                lView.setText("Last Updated: " + cache.getString("lastUpdatedText"));
            } catch (Exception e) {
                // Any parse or view error in a cache reply is logged, and the spinner is still
                // hidden below.
                Log.w(TAG, e);
            }

            // Hidden after each cache reply, even when another cache request has just been
            // started.
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Applies one visibility to the roaming icons, values and labels together.
     */
    private void setRoamingVisibility(int visibility) {
        findViewById(R.id.imageRoamUnits).setVisibility(visibility);
        View view = findViewById(R.id.voiceRoamUnitsText);
        view.setVisibility(visibility);
        view = findViewById(R.id.dataRoamUnitsText);
        view.setVisibility(visibility);
        view = findViewById(R.id.smsRoamUnitsText);
        view.setVisibility(visibility);
        view = findViewById(R.id.imageRoamText);
        view.setVisibility(visibility);
        view = findViewById(R.id.voiceRoamText);
        view.setVisibility(visibility);
        view = findViewById(R.id.dataRoamText);
        view.setVisibility(visibility);
        view = findViewById(R.id.smsRoamText);
        view.setVisibility(visibility);
    }
}
