package je.hollis.jtapp.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import je.hollis.jtapp.AccountApp;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    private static final String TAG = "AppUtils";

    // Shared preferences file name (MyAppPreference uses the same file)
    public static final String PREFS_NAME = "JTMyAccount";

    private static SharedPreferences getPreferences(Activity activity) {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getPreference(Activity activity, String key) {
        return getPreferences(activity).getString(key, null);
    }

    // A null value removes the preference
    public static void setPreference(Activity activity, String key, String value) {
        SharedPreferences.Editor editor = getPreferences(activity).edit();

        if (value == null) {
            editor.remove(key);
        }
        else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    public static Integer getCount(Activity activity, String key) {
        return getPreferences(activity).getInt(key, 0);
    }

    public static void setCount(Activity activity, String key, Integer count) {
        getPreferences(activity).edit().putInt(key, count).apply();
    }

    public static void showInfo(Activity activity, String title, String message) {
        showInfo(activity, title, message, "OK", null, null);
    }

    public static void showInfo(Activity activity, String title, String message,
                                DialogInterface.OnClickListener onClick,
                                DialogInterface.OnDismissListener onDismiss) {
        showInfo(activity, title, message, "OK", onClick, onDismiss);
    }

    // The button and a dismissal both close the dialog: only one of the listeners is called
    public static void showInfo(Activity activity, String title, String message, String buttonText,
                                final DialogInterface.OnClickListener onClick,
                                final DialogInterface.OnDismissListener onDismiss) {
        final boolean[] clicked = {false};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(buttonText, (DialogInterface dialog, int which) -> {
            clicked[0] = true;
            if (onClick != null) {
                onClick.onClick(dialog, which);
            }
        });
        builder.setOnDismissListener((DialogInterface dialog) -> {
            if (!clicked[0] && onDismiss != null) {
                onDismiss.onDismiss(dialog);
            }
        });
        builder.show();
    }

    // 1234 -> "£12.34"
    public static String longToCurrency(long pence) {
        return NumberFormat.getCurrencyInstance(Locale.UK).format(BigDecimal.valueOf(pence, 2));
    }

    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return (activeNetworkInfo != null) && activeNetworkInfo.isConnected();
    }

    /*
     * The account's services, as the dashboard saves them: subCount, then subIntId<i>,
     * subExtId<i> and subExtIdType<i> (1 mobile, 10000 landline, 20003 broadband).
     */
    private static int getSubCount(Activity activity) {
        String subCount = getPreference(activity, "subCount");
        return subCount == null ? 0 : Integer.parseInt(subCount);
    }

    // The numbers of mode 2 (mobile), 3 (broadband) or 1 (landline)
    public static ArrayList<String> getExternalIdentifiers(Activity activity, int mode) {
        ArrayList<String> identifiers = new ArrayList<>();
        int subCount = getSubCount(activity);

        for (int i = 0; i < subCount; i++) {
            String extId = getPreference(activity, "subExtId" + i);
            String extIdType = getPreference(activity, "subExtIdType" + i);

            boolean wanted = (mode == 2 && "1".equals(extIdType))
                    || (mode == 3 && "20003".equals(extIdType))
                    || (mode == 1 && "10000".equals(extIdType));

            if (wanted && extId != null && !identifiers.contains(extId)) {
                identifiers.add(extId);
            }
        }

        return identifiers;
    }

    public static String getExternalIdentifier(Activity activity, String internalId) {
        int subCount = getSubCount(activity);

        for (int i = 0; i < subCount; i++) {
            if (internalId.equals(getPreference(activity, "subIntId" + i))) {
                return getPreference(activity, "subExtId" + i);
            }
        }

        return null;
    }

    public static String getInternalIdentifier(Activity activity, String externalId, String type) {
        int subCount = getSubCount(activity);

        for (int i = 0; i < subCount; i++) {
            if (externalId.equals(getPreference(activity, "subExtId" + i))
                    && type.equals(getPreference(activity, "subExtIdType" + i))) {
                return getPreference(activity, "subIntId" + i);
            }
        }

        return null;
    }

    // The first IPv4 address that is not a loopback, or "0.0.0.0"
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        }
        catch (Exception e) {
            Log.w(TAG, e);
        }

        return "0.0.0.0";
    }

    // The WiFi gateway, or "0.0.0.0" when there is none
    public static String getGatewayIpAddress() {
        WifiManager wifiManager = (WifiManager) AccountApp.context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
        int gateway = dhcpInfo == null ? 0 : dhcpInfo.gateway;

        return (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "."
                + ((gateway >> 16) & 0xff) + "." + ((gateway >> 24) & 0xff);
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();

        if (view == null) {
            view = activity.getWindow().getDecorView();
        }

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void sendEmail(Activity activity, String address, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        try {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Log.w(TAG, e);
            Toast.makeText(activity, "No email app is available.", Toast.LENGTH_LONG).show();
        }
    }

    // The name of the contact with this number, or null when unknown
    public static String getContactName(Activity activity, String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME};

        try (Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        catch (Exception e) {
            Log.w(TAG, e);
        }

        return null;
    }

    // HTTP GET: the body, or null
    public static String getJSON(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(60 * 1000);
            connection.setReadTimeout(55 * 1000);

            int status = connection.getResponseCode();

            if (status != 200) {
                Log.w(TAG, "getJSON() status " + status);
                return null;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String nextLine;

            while ((nextLine = reader.readLine()) != null) {
                builder.append(nextLine);
            }
            reader.close();

            return builder.toString();
        }
        catch (Exception e) {
            Log.w(TAG, e);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    // Posts the parameters as JSON
    public static JSONObject postJSON(Activity activity, String action, Map<String, Object> parameters, Boolean addCredentials) {
        if (addCredentials) {
            MarsClient.addCredentials(activity, parameters);
        }

        return withStatus(MarsClient.postJSON(action, parameters));
    }

    // Posts the parameters as a form
    public static JSONObject post(Activity activity, String action, Map<String, Object> parameters, Boolean addCredentials) {
        if (addCredentials) {
            MarsClient.addCredentials(activity, parameters);
        }

        String response = MarsClient.postForm(action, parameters);

        try {
            return withStatus(new JSONObject(response));
        }
        catch (Exception e) {
            Log.w(TAG, e);
        }

        return MarsClient.getStatusAsJson(417);
    }

    // As MarsClient.getJSONObject: an "Error" answer gets status 903 and the error as its message, others 200
    private static JSONObject withStatus(JSONObject jsonObject) {
        try {
            if (jsonObject.has("Error") && !jsonObject.has("status")) {
                jsonObject.put("status", 903);

                if (!jsonObject.has("message")) {
                    jsonObject.put("message", jsonObject.getString("Error"));
                }
            }

            if (!jsonObject.has("status")) {
                jsonObject.put("status", 200);
            }
        }
        catch (JSONException e) {
            Log.w(TAG, e);
        }

        return jsonObject;
    }

    // Sets the text of each TextView whose id is named like a field of the object
    public static void bind(Activity activity, JSONObject jsonObject, ArrayList<String> skipFields) {
        Resources resources = activity.getResources();
        String packageName = activity.getPackageName();
        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();

            if (skipFields != null && skipFields.contains(key)) {
                continue;
            }

            int id = resources.getIdentifier(key, "id", packageName);
            View view = id == 0 ? null : activity.findViewById(id);

            if (view instanceof TextView) {
                ((TextView) view).setText(jsonObject.optString(key));
            }
        }
    }
}
