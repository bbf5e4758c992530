/*
 * Talks to the account server over HttpURLConnection and turns its replies into org.json values or
 * plain strings for the rest of the app. Relative paths are appended to the mutable static server
 * base URL, while getHtml and the GET branch of proxyRequest take complete URLs. Most failures
 * come back as a small JSON object instead of an exception. Its status field carries either the
 * HTTP code or a local code: 404 when no network is up, 503 when one is up, 417 when a reply can't
 * be parsed. getStatusMessage and the makeToast overloads turn that code into user-facing text.
 * Credentials come from stored preferences, and post attaches the stored key from MyAppPreference
 * as an Authorization token.
 */
package je.hollis.jtapp.services;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import je.hollis.jtapp.AccountApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarsClient extends AppUtils {

  private static final String TAG = "MarsClient";

  public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

  public static final String JSON_VERSION = "3.0";
  public static final String APP_VERSION = "Android.4.9.0";
  public static final String DISPLAY_VERSION = "App Version: 4.9.0";

  public static Boolean phase3 = true;
  public static Boolean disableCache = false;
  public static int maxFontSize = 20;
  public static Boolean secure3D = true;


  public static final Boolean ENFORCE_MINIMUM = true;
  public static final Boolean TEST_PAYMENTS = false;
  public static final Boolean DEV_TOASTS = false;
  public static final Boolean DEV_MENU = false;
  public static final Boolean CHAT_BUTTON = true;

  public static final String LOCAL_SERVER = "https://www.consultancy.example/appservlet/myaccount/";
  public static final String TEST_SERVER  = "https://apps.carrier.example/marstest/";
  public static final String LIVE_SERVER  = "https://apps.carrier.example/mars/";

  public static String olarkId = "YOUR_OLARK_SITE_ID";
  /**
   * Base URL prepended to the relative path in getArray, getObject, getJSONObject and post;
   * reassigning it, for example to TEST_SERVER, redirects all of them at once.
   */
  public static String server = LIVE_SERVER;

  public static JSONArray getArray(String path) {
    String url = server + path;
    return getArrayRequest(url);
  }

  /**
   * Fetches the raw body through getJSON and parses it as an array. A null body gives null, and so
   * does a body that fails to parse. A body starting with "{" after trimming is treated as a
   * server error object and also yields null.
   */
  public static JSONArray getArrayRequest(String urlString) {
    JSONArray results = null;

    String serverResponse = getJSON(urlString);

    if (serverResponse == null) {
      return null;
    }
    else if (serverResponse.trim().startsWith("{")) {
      System.out.println("Processing server error");

    }
    else {
      try {
        results = new JSONArray(serverResponse);
      }
      catch (Exception e) {
        Log.w(TAG, e);
      }
    }

    return results;
  }

  public static JSONObject getObject(String path) {
    String url = server + path;
    return getObjectRequest(url);
  }


  /**
   * Parses the body as one object; an array reply yields only its first element, so
   * [{"a":1},{"a":2}] gives {"a":1}. An empty array makes getJSONObject(0) throw inside the try,
   * so the method returns null. A body starting with {"Error is parsed in its own block and then
   * again by the general block, which assigns the same object.
   */
  public static JSONObject getObjectRequest(String urlString) {
    JSONObject results = null;

    String serverResponse = getJSON(urlString);

    if (serverResponse == null) {
      return null;
    }

    // Try JSON parse error object
    if (serverResponse.startsWith("{\"Error")) {
      try {
        results = new JSONObject(serverResponse);
      }
      catch (Exception ex) {
        Log.w(TAG, ex);
      }
    }

    // Try JSON parse object
    try {
      if (serverResponse.startsWith("[")) {
        JSONArray resultsArray = new JSONArray(serverResponse);
        results = resultsArray.getJSONObject(0);
      }
      else {
        results = new JSONObject(serverResponse);
      }
    }
    catch (Exception e) {
      Log.w(TAG, e);
    }

    return results;
  }

    /**
     * Builds a form-encoded query string from stored preferences. The hash is stored under a key
     * equal to the mobile number, so it is looked up by that value; when it is absent the hash
     * parameter is left out. Email and password become "" when null and are URL-encoded with the
     * platform default charset; msisdn and hash are appended as stored.
     */
    public static String getCredentials(Activity myActivity) {

        String mobile = getPreference(myActivity, "mobile");
        String hash   = getPreference(myActivity, mobile);

        StringBuilder sb = new StringBuilder();
        sb.append("msisdn=").append(mobile);
        sb.append("&email=").append(URLEncoder.encode(Objects.toString(getPreference(myActivity, "email"), "")));
        sb.append("&password=").append(URLEncoder.encode(Objects.toString(getPreference(myActivity, "password"), "")));
        sb.append("&api=").append(JSON_VERSION);
        sb.append("&app=").append(APP_VERSION);
        sb.append("&os=").append(Build.VERSION.SDK_INT);

        if (hash != null) {
            sb.append("&hash=").append(hash);
        }

        return sb.toString();
    }

    /**
     * Puts the same fields as getCredentials into a caller-supplied map, plus mobileNumber as a
     * copy of msisdn. Values go in raw and unencoded because mapToForm encodes and mapToJSON
     * quotes them later; a null preference becomes the text "null" when those run String.valueOf
     * on it.
     */
    public static void addCredentials(Activity activity, Map map) {

        String mobile = getPreference(activity, "mobile");
        String hash   = getPreference(activity, mobile);

        map.put("msisdn", mobile);
        map.put("mobileNumber", mobile);
        map.put("email", getPreference(activity, "email"));
        map.put("password", getPreference(activity, "password"));
        map.put("api", JSON_VERSION);
        map.put("app", APP_VERSION);
        map.put("os", android.os.Build.VERSION.SDK_INT);

        if (hash != null) {
            map.put("hash", hash);
        }
    }

    /**
     * Wraps a code as {"status":"503"}; the status is a quoted string, but org.json getInt still
     * reads it back as a number, as makeToast does.
     */
    public static JSONObject getStatusAsJson(int status) {
        String error = "{\"status\":\"" + status + "\" }";
        JSONObject results = null;

        try {
            results = new JSONObject(error);
        }
        catch (JSONException e) {
            Log.w(TAG, "getStatusAsJson() is null");
        }

        return results;
    }

    /**
     * Needs AccountApp.context to be set; it only picks 503 (connected, so the server failed)
     * versus 404 (no active connection) after a failed request.
     */
    private static boolean networkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) AccountApp.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return (activeNetworkInfo != null) && activeNetworkInfo.isConnected();
    }

    /**
     * Here 404 means no network, matching the local code this class produces, not an HTTP
     * not-found. The default branch sits mid-switch, but Java still matches the explicit cases
     * first, so 402 and 915 keep their own text; unlisted codes such as 417 or 903 get the generic
     * message.
     */
    public static String getStatusMessage(int status) {
        String message = null;
        String errorType = "Error " + status + ". ";

        switch (status) {
            case 202:
                message = errorType + "Your request was accepted.";
                break;
            case 406:
                message = errorType + "The details sent to the app server were not acceptable.";
                break;
            case 400:
                message = errorType + "The app server did not recognise the request.";
                break;
            case 401:
                message = errorType + "Access denied. Please check your username and password.";
                break;
            case 403:
                message = errorType + "The requested operation was understood but is forbidden.";
                break;
            case 404:
                message = errorType + "No network connection is available.";
                break;
            case 913:
                message = errorType + "Your card could not be authorised. Please check your card details.";
                break;
            case 503:
                message = errorType + "The app service is unavailable. Please try later";
                break;
            case 500:
                message = errorType + "There was a problem with the app service.";
                break;
            default:
                message = errorType + "There was a problem communicating with the app service.";
                break;
            case 402:
                message = errorType + "Is was not possible to process your payment.";
                break;
            case 915:
                message = errorType + "The amount for the transaction is invalid.";
                break;
        }

        return message;
    }

    /**
     * Shows the message for the status in the task's jsonObject; if that object has no status, the
     * JSONException is logged and no toast appears. With DEV_TOASTS set, the task's toString
     * replaces the friendly text.
     */
    public static void makeToast(Activity myActivity, HttpGetTask httpGetTask) {

        try {
            int status = httpGetTask.jsonObject.getInt("status");
            String message = getStatusMessage(status);

            if (DEV_TOASTS) {
                message = httpGetTask.toString();
            }

            Toast.makeText(myActivity, message, Toast.LENGTH_LONG).show();
        }
        catch (JSONException jsonEx) {
            Log.w(TAG, jsonEx);
        }
    }

    public static void makeToast(Context context, int status) {

        String message = getStatusMessage(status);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void makeToast(final Activity activity, final String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the application context, so it needs no Activity but requires AccountApp.context to be
     * set.
     */
    public static void makeToast(String message) {
        Toast.makeText(AccountApp.context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * GETs server + path and reports failures as status objects instead of throwing. Success
     * yields the parsed reply with a status added, bad JSON gives 417, and network trouble gives
     * 503 or 404.
     */
    public static JSONObject getJSONObject(String path) {

        Log.i(TAG, "getJSONObject(" + path + ")");

        MyAppPreference.getInstance().getKey();

        StringBuilder builder = new StringBuilder();

        // Stays 0 until getResponseCode succeeds. The IOException handler uses this to tell a
        // failure before any reply (0, so it falls back to 503 or 404) from one after a code
        // arrived (that code is reused).
        int status = 0;
        HttpURLConnection connection = null;

        try {
            String url = server + path;
            URL serverUrl = new URL(url);

            connection = (HttpURLConnection) serverUrl.openConnection();
            // Allows 60 s to connect and 55 s per read; a timeout becomes 503 if a network is up,
            // else 404.
            connection.setConnectTimeout(60 * 1000);
            connection.setReadTimeout(55 * 1000);
            status = connection.getResponseCode();

            // Any non-200 reply, including other 2xx codes, becomes a bare status object and the
            // body is not read.
            if (status == 200) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String nextLine;

                // readLine drops line breaks, so the body is joined into one line, which JSON
                // parsing tolerates.
                while ((nextLine = reader.readLine()) != null) {
                    builder.append(nextLine);
                }
                reader.close();
            }
            else {
                Log.w(TAG, "NO JSON FOR: " + server + path);
                return getStatusAsJson(status);
            }
        }
        catch (SocketTimeoutException timeoutEx) {
            return getStatusAsJson(networkAvailable() ? 503 : 404);
        }
        catch (MalformedURLException badUrlEx) {
            return getStatusAsJson(networkAvailable() ? 503 : 404);
        }
        catch (IOException ioEx) {
            try {
                return getStatusAsJson(status != 0 ? status : (networkAvailable() ? 503 : 404));
            }
            catch (Exception ex) {
                Log.w(TAG, ex);
                return getStatusAsJson(networkAvailable() ? 503 : 404);
            }
        }
        catch (Exception e) {
            Log.w(TAG, e);
            return getStatusAsJson(417);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        String response = builder.toString();

        Log.wtf(TAG, response);
        Log.i(TAG, "Response: " + response);

        // Try JSON parse error object
        if (response.startsWith("{\"Error")) {
            try {
                JSONObject jsonObject = new JSONObject(response);

                if (!jsonObject.has("status")) {
                    jsonObject.put("status", 903);
                }

                String text = jsonObject.getString("Error");

                if (!jsonObject.has("message")) {
                    jsonObject.put("message", text);
                }

                return jsonObject;
            }
            catch (Exception ex) {
                Log.w(TAG, ex);
            }
        }

        // Try JSON parse object
        try {
            // A top-level array is wrapped, e.g. [1,2] becomes
            // {"results":[1,2],"count":2,"status":200}, so callers always handle an object.
            if (response.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(response);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("results", jsonArray);
                jsonObject.put("count", jsonArray.length());
                jsonObject.put("status", 200);
                return jsonObject;
            }
            else {
                // A status sent by the server is kept; only a missing one defaults to 200.
                JSONObject jsonObject = new JSONObject(response);

                if (!jsonObject.has("status")) {
                    jsonObject.put("status", 200);
                }

                return jsonObject;
            }
        }
        catch (Exception e) {
            Log.i(TAG, path);
            Log.w(TAG, e);
        }

        // Reached when the body is neither valid object JSON nor valid array JSON.
        return getStatusAsJson(417);
    }

    /**
     * Unlike the other requests, path is a complete URL, not one relative to server. Returns the
     * body, the status code as text for a non-200 reply (e.g. "404"), or null on any exception, so
     * callers must tell these three apart.
     */
    public static String getHtml(String path) {

        Log.i(TAG, "getHtml(" + path + ")");

        MyAppPreference.getInstance().getKey();

        StringBuilder builder = new StringBuilder();
        HttpURLConnection connection = null;

        try {
            URL server = new URL(path);

            connection = (HttpURLConnection) server.openConnection();
            connection.setConnectTimeout(60 * 1000);
            connection.setReadTimeout(55 * 1000);

            int status = connection.getResponseCode();

            if (status == 200) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String nextLine;

                while ((nextLine = reader.readLine()) != null) {
                    builder.append(nextLine);
                }
                reader.close();
            }
            else {
                Log.w(TAG, "No HTML for: " + path);
                return "" + status;
            }
        }
        catch (Exception e) {
            Log.w(TAG, e);
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        String response = builder.toString();

        Log.wtf(TAG, response);

        return response;
    }

    /**
     * Serializes a flat map as JSON text by hand, quoting every key and value as a string, so an
     * Integer 28 becomes "28" and nested values are stringified. The final replace swaps the last
     * comma for a newline and brace; with {a=1} the buffer ends in ", " and finishes as "a": "1"
     * then a newline, } and one trailing space.
     */
    public static String mapToJSON(Map map) {
        StringBuilder strBuf = new StringBuilder();

        strBuf.append("{\n\t");

        Iterator it = map.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();

            strBuf.append(JSONObject.quote(String.valueOf(pairs.getKey())));

            strBuf.append(": ");

            strBuf.append(JSONObject.quote(String.valueOf(pairs.getValue())));
            strBuf.append(", ");
        }

        int len = strBuf.length() - 1;
        strBuf.replace(len - 1, len, "\n" + "}");

        return strBuf.toString();
    }

    /**
     * Joins entries as key=value pairs separated by "&", encoding values but not keys.
     * deleteCharAt removes the trailing "&", so the map must be non-empty or it throws
     * StringIndexOutOfBoundsException.
     */
    public static String mapToForm(Map map) {
        StringBuilder sb = new StringBuilder();

        Iterator it = map.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            sb.append(pairs.getKey());
            sb.append("=");
            sb.append(URLEncoder.encode(String.valueOf(pairs.getValue())));
            sb.append("&");
        }
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Sends the map as a JSON body. post reports failures as a status-object string, so those
     * parse here too; only a reply that is not object JSON, such as HTML, becomes 417.
     */
    public static JSONObject postJSON(String path, Map map) {

        String params = mapToJSON(map);

        try {
            String response = post(path, params);
            Log.i(TAG, "postJSON() response: " + response);
            return new JSONObject(response);
        }
        catch (Exception e) {
            Log.w(TAG, e);
        }

        return getStatusAsJson(417);
    }

    public static String postForm(String path, Map map) {
        String params = mapToForm(map);
        return post(path, params);
    }

    /**
     * The content type follows the first character: text starting with "{", as mapToJSON produces,
     * is sent as JSON, and anything else as form data.
     */
    public static String post(String path, String params) {

        String key = MyAppPreference.getInstance().getKey();

        // Content-Length is taken from these bytes, which use the platform default charset, while
        // the reply is decoded as UTF-8.
        byte[] postData = params.getBytes();
        int len = postData.length;

        String response = null;
        HttpURLConnection connection = null;
        int status = 0;

        try {
            URL url = new URL(server + path);

            // Parameters may carry credentials, so only the path is logged
            Log.i(TAG, "post(" + path + ")");

            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply is handled as-is rather than re-posted
            // elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");

            if (params.startsWith("{")) {
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/json");
            }
            else {
                connection.setRequestProperty("Accept", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }

            // The stored key, when present, goes in the Authorization header as "Token " followed
            // by the key.
            if (key != null) {
                connection.setRequestProperty("Authorization", "Token " + key);
            }

            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Length", Integer.toString(len));
            connection.setUseCaches(false);

            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
            dataOutputStream.write(postData);
            dataOutputStream.close();

            // HttpURLConnection throws from getInputStream on codes 400 and up. By then status
            // holds the code, so the catch returns e.g. {"status":"401"} instead of the error
            // body.
            status = connection.getResponseCode();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

            int next;
            StringBuilder responseSB = new StringBuilder();

            // Reads one char at a time and keeps line breaks, unlike getJSONObject.
            while ((next = in.read()) >= 0) {
                responseSB.append((char) next);
            }
            in.close();

            response = responseSB.toString();

            Log.i(TAG, "post() response: " + response);
        }
        catch (Exception e) {
            Log.w(TAG, e);
            response = getStatusAsJson(status != 0 ? status : (networkAvailable() ? 503 : 404)).toString();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

    /**
     * Replays a request described by a JSON object with path, method and params. A method of
     * exactly "get" goes to getHtml with path as a complete URL and params as its query; any other
     * method is posted relative to server. A missing field returns null.
     */
    public static String proxyRequest(JSONObject jsonObject) {

        try {
            String path = jsonObject.getString("path");
            String method = jsonObject.getString("method");
            String params = jsonObject.getString("params");

            if (method.equals("get")) {
                return getHtml(path + "?" + params);
            }
            else {
                return post(path, params);
            }
        }
        catch (JSONException jsonEx) {
            Log.w(TAG, jsonEx);
        }

        return null;
    }

    /**
     * Posts path and html as a JSON body to the server base URL itself, since the path is empty.
     */
    public static JSONObject proxyResponse(String path, String html) {

        Map map = new HashMap();
        map.put("path", path);
        map.put("html", html);

        return postJSON("", map);
    }
}
