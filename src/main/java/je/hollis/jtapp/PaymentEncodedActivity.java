/*
 * Takes a top-up amount in pounds and pence, posts it to the orders endpoint, shows the returned
 * hosted payment page in a WebView inside a dialog, and, once that page returns to the site, posts
 * for the payment result and shows it before going home. onResume fetches the account list first,
 * which prefills the amount and sets accountNumber for the later posts. postCompleted tells the
 * two post responses apart by endpoint prefix: the orders reply supplies orderId and the page URL,
 * and the result post needs that orderId. So the calls must run as account list, then orders, then
 * result, sharing state through the accountNumber, orderId and dialog fields.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.HashMap;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.HttpGetTask;
import je.hollis.jtapp.services.MarsClient;
import je.hollis.jtapp.services.PostCompleted;
import je.hollis.jtapp.services.PostParametersTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentEncodedActivity extends MainActivity implements PostCompleted {
    private static final String TAG = "PaymentActivity";

    /**
     * Sent with every post. The host of returnUrl is the one the WebView client watches for, and
     * its path is the one shouldInterceptRequest compares against.
     */
    protected static String origin = "myaccount";
    protected static String returnUrl = "https://www.telco.example/jersey/personal/";
    protected static String ordersurl = "checkout/orders";
    protected static String resulturl = "checkout/result";

    /**
     * Built and shown by createPopupPayment and dismissed when the result response arrives.
     */
    protected AlertDialog popupPaymentDialog;
    protected AlertDialog.Builder popupPaymentBuilder;

    /**
     * Container inside the payment dialog that is made invisible once the return page is requested
     * or loaded.
     */
    protected LinearLayout popuppaymentlayout;

    /**
     * Holds the latest post task, whether it is the orders post or the result post.
     */
    PostParametersTask fetchStatus;
    PaymentEncodedActivity activity;
    EncodedWebView encodedview;
    View pay;

    Context context;
    String orderId;

    boolean paymentComplete = false;
    /**
     * Set on each valid pay tap as pounds, a dot and two-digit pence, for example "12.05".
     */
    String rechargeAmount = "";
    /**
     * Stays empty until the account list response arrives, so a pay tap before then posts an empty
     * account number.
     */
    String accountNumber = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getLayoutInflater().inflate(R.layout.activity_encoded_payment, frameLayout);

        context = this;
        activity = this;

        final View parent = findViewById(R.id.payment_parent);
        parent.setFocusable(true);
        parent.setFocusableInTouchMode(true);

        // The parent is focusable in touch mode, so on finger-up it can take focus from the amount
        // fields once the keyboard is hidden. Returning true consumes every touch that reaches the
        // parent.
        parent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    //hide keypad
                    AppUtils.hideSoftKeyboard(activity);
                    //remove focus from any field
                    v.requestFocus();
                }
                return true;
            }
        });
        final int resetColor = Color.parseColor("#000000");
        final int errorColor = Color.parseColor("#CC0000");

        TextView payment = findViewById(R.id.cc_pay);
        payment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                progress.setVisibility(View.VISIBLE);

                StringBuilder errorstext = new StringBuilder();

                //amount
                int pounds = 0;
                // Starting at -1 means a failed parse of either field leaves pence negative and
                // triggers the error branch below. Pounds is parsed first, so a bad pounds value
                // also leaves pence unparsed. A parsed negative pence is reset to 0 and shown as
                // "00", so "12" and "-3" become 12.00.
                int pence = -1;

                TextView txtPounds = findViewById(R.id.cc_pounds);
                txtPounds.setTextColor(resetColor);
                String strPounds = txtPounds.getText().toString().trim();

                TextView txtPence = findViewById(R.id.cc_pence);
                txtPence.setTextColor(resetColor);
                String strPence = txtPence.getText().toString().trim();
                try {
                    pounds = Integer.parseInt(strPounds);
                    pence = Integer.parseInt(strPence);
                    if (pence<0) {
                        pence = 0;
                        txtPence.setText("00");
                    }
                } catch (Exception e) {
                }
                // The £5 minimum is checked only when MarsClient.ENFORCE_MINIMUM is set; with it
                // set, 4 pounds fails whatever the pence.
                if ((MarsClient.ENFORCE_MINIMUM && pounds<5) || pence<0) {
                    txtPounds.setTextColor(errorColor);
                    txtPence.setTextColor(errorColor);
                    errorstext.append("The payment to pay (minimum £5)\n");
                }

                // Any error shows the message, hides the spinner and returns before anything is
                // posted.
                if (errorstext.length()>0) {
                    errorstext.insert(0,"Please enter:\n");
                    AppUtils.showInfo(activity, "Payment Details", errorstext.toString());
                    progress.setVisibility(View.GONE);
                    return;
                }
                // Pads pence to two digits, so 12 pounds and 5 pence give "12.05".
                String strPenceFormatted = String.format("%02d",pence);
                rechargeAmount = pounds + "."+ strPenceFormatted;

                HashMap params = buildPostParams(activity, rechargeAmount);
                // The response comes back through postCompleted, where the ordersurl branch opens
                // the payment page.
                fetchStatus = new PostParametersTask(activity, ordersurl, params, "FORMURLENCODED", Boolean.TRUE);
                fetchStatus.execute();
            }
        });
    }

    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.logEvent("screen_view", calcBundle4Analytics("PaymentActivity"));
        this.setTitle(this.getTitle());

        /*******************************************************************************************
         * Get account details
         ******************************************************************************************/
        progress.setVisibility(View.VISIBLE);
        // Credentials travel in the query string. NO_CACHE makes each resume fetch the balance
        // again, and httpGetCompleted hides the spinner.
        HttpGetTask fetchAccounts = new HttpGetTask(this, "account/list" + "?" + MarsClient.getCredentials(this), HttpGetTask.NO_CACHE);
        fetchAccounts.execute();
        // result handled in httpGetCompleted
    }

    /**
     * Handles only the account list response. On an error it just hides the spinner, leaving the
     * amount fields and accountNumber as they were.
     */
    public void httpGetCompleted(HttpGetTask task) {

        progress.setVisibility(View.GONE);

        if (task.action.startsWith("account/list")) {

            if (task.error()) {
                return;
            }

            try {
                JSONArray accountsArray = task.jsonObject.getJSONArray("results");
                // Only the first account in the results is used.
                account = accountsArray.getJSONObject(0);

                TextView textView = findViewById(R.id.accountNumber);
                if (textView!=null) {
                    textView.setText(account.getString("accountExternalId"));
                }
                this.accountNumber = account.getString("accountExternalId");
                textView = findViewById(R.id.current_balance);
                if (textView!=null) {
                    textView.setText(account.getString("balanceDueText"));
                }

                String strBalanceDue = account.getString("balanceDue");
                BigDecimal balanceDue = new BigDecimal(strBalanceDue);


                TextView pounds = findViewById(R.id.cc_pounds);
                TextView pence = findViewById(R.id.cc_pence);
                String initPounds = "5";
                String initPence = "00";
                // Prefills the balance due when it is positive. "12.5" gives 12 and "50", "12"
                // gives 12 and "00", and a zero or negative balance keeps 5 and "00". Only a
                // single pence digit is padded.
                if (balanceDue.compareTo(BigDecimal.ZERO)>0) {
                    int dotPos = strBalanceDue.indexOf(".");
                    if (dotPos != -1) {
                        initPounds = strBalanceDue.substring(0, dotPos);
                        initPence = strBalanceDue.substring(dotPos + 1);
                        if(initPence.length()<2) {
                            initPence = initPence + "0";
                        }
                    } else {
                        initPounds = strBalanceDue.trim();
                    }
                }
                if (pounds!=null) {
                    pounds.setText(initPounds);
                }
                if (pence!=null) {
                    pence.setText(initPence);
                }

            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * shouldInterceptRequest runs off the UI thread, so the view change is posted to the UI
     * thread.
     */
    protected void hideCardDetails() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popuppaymentlayout.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Must run before loadUrl, as createPopupPayment does, so that the first page already has
     * JavaScript and this client.
     */
    protected void initPaymentWebView() {
        encodedview.getSettings().setJavaScriptEnabled(true);
        encodedview.setWebViewClient(new WebViewClient() {
            // Block navigation to the main site inside the payment view
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView loading pages on the site host itself. Every
                // other host loads normally.
                if (request.getUrl().getHost().equalsIgnoreCase("www.telco.example")) {
                    return true;
                }
                return false;
            }
            public void onPageFinished(WebView view, String url) {
                System.out.println("onPageFinished");
                // Any finished URL containing the site host counts as the return from the payment
                // page and starts the result post.
                if (url.indexOf("www.telco.example")>=0) {
                    //returned to the site: hide the form and fetch the payment result
                    popuppaymentlayout.setVisibility(View.INVISIBLE);

                    // The result post sends the orderId saved from the orders response.
                    HashMap params = buildPostParams4Result( activity);

                    fetchStatus = new PostParametersTask(activity, resulturl, params, "FORMURLENCODED", Boolean.TRUE);
                    fetchStatus.execute();
                }
            }
            // Both error callbacks and the HTTP error callback only log.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                System.out.println("onReceivedError");
                Log.w(TAG, errorCode + ", " + description);
            }
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.w(TAG, error.getErrorCode() +", " + error.getDescription());
            }
            public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse errorResponse) {
                Log.w(TAG, errorResponse.getReasonPhrase());
            }
            public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request) {
                try {
                    // Compares against the path of returnUrl. The super result is returned in
                    // every case, so the request still loads normally.
                    if ((request.getUrl()).getPath().equalsIgnoreCase("/jersey/personal/")) {
                        //return page requested: hide the card form
                        hideCardDetails();
                    }
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }
                return super.shouldInterceptRequest(view, request);
            }

        });
    }

    /**
     * Each call inflates a new dialog view and WebView and replaces the popup fields with them.
     */
    public void createPopupPayment(String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.popup_encoded_payment, null);

        popuppaymentlayout = dialogView.findViewById(R.id.popuppaymentlayout);

        encodedview = dialogView.findViewById(R.id.encodedview);
        initPaymentWebView();

        encodedview.loadUrl(url);

        TextView privacy = dialogView.findViewById(R.id.paymentterms);
        // Makes links in the terms text open when tapped.
        privacy.setMovementMethod(LinkMovementMethod.getInstance());

        builder.setView(dialogView);
        popupPaymentDialog = builder.create();
        popupPaymentDialog.show();
    }

    public void postCompleted(PostParametersTask task) {

        progress.setVisibility(View.GONE);

        // Branches on which endpoint the finished task called.
        if (task.action.startsWith(ordersurl)) {
            try {
                JSONObject jsonObject = task.jsonObject;
                // orderId and the page URL are read independently. Without "hpp.v1" no dialog
                // opens and only the spinner is hidden.
                if (jsonObject.has("orderId")) {
                    orderId = jsonObject.getString("orderId");
                }
                if (jsonObject.has("hpp.v1")) {
                    String hppurl = jsonObject.getString("hpp.v1");
                    createPopupPayment(hppurl);
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        } else if (task.action.startsWith(resulturl)) {

            try {
                JSONObject jsonObject = task.jsonObject;
                String status = null;
                if (jsonObject.has("status")) {
                    status = jsonObject.getString("status");
                }
                // Title and message stay null when absent and are passed on to showInfo as null.
                String title = null;
                if (jsonObject.has("title")) {
                    title = jsonObject.getString("title");
                }
                String message = null;
                if (jsonObject.has("message")) {
                    message = jsonObject.getString("message");
                }
                hideCardDetails();
                popupPaymentDialog.dismiss();
                // Both the button and dismissing the dialog go home.
                AppUtils.showInfo(activity, title, message
                        , (dialog, which) -> goHome()
                        , dialog -> goHome()
                );
            } catch (Exception e) {
                Log.w(TAG, e);
            }

        }
    }

    /**
     * Credentials plus account number, origin, amount and return URL, sent form-encoded to the
     * orders endpoint.
     */
    protected HashMap buildPostParams(Activity activity, String rechargeAmount) {

        HashMap<String,String> params = new HashMap<String,String>();
        MarsClient.addCredentials(activity, params);

        params.put("accountNumber", accountNumber);
        params.put("origin", origin);
        params.put("amount", rechargeAmount);
        params.put("returnUrl", returnUrl);

        return params;
    }

    /**
     * orderId is null here if the orders response carried none.
     */
    protected HashMap buildPostParams4Result( Activity activity) {

        HashMap<String,String> params = new HashMap<String,String>();
        MarsClient.addCredentials(activity, params);

        params.put("accountNumber", accountNumber);
        params.put("origin", origin);
        params.put("orderId", orderId);

        return params;
    }

}
