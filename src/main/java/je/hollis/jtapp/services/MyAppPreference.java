/*
 * Typed wrapper over one private SharedPreferences file holding the user's session, profile and
 * location settings. A lazily created singleton keeps the preferences and a single shared Editor
 * in static fields, so AccountApp.context must be set before the first getInstance call. Every
 * setter writes through apply(), which saves in the background but makes the value visible to
 * later getters at once. Values without a native preference type are stored as strings: dates as
 * epoch milliseconds, JSON objects and string lists as JSON text.
 */
package je.hollis.jtapp.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import je.hollis.jtapp.AccountApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAppPreference {
  private static final String TAG = "MyAppPreference";

  // Shared preferences file name
  private static final String PREFS_NAME = AppUtils.PREFS_NAME;

  /**
   * Fallback coordinates used when no default has been stored; they are floats because coordinates
   * are stored as floats.
   */
  private static final float JERSEY_LATITUDE = (float) 49.2108;
  private static final float JERSEY_LONGITUDE = (float) -2.1296;

  // Map Keys
  private static final String LATITUDE = "latitude";
  private static final String LONGITUDE = "longitude";

  private static final String DEFAULT_LATITUDE = "default_latitude";
  private static final String DEFAULT_LONGITUDE = "default_longitude";

  // User Keys
  private static final String GCM_TOKEN = "gcm_token";
  private static final String USER_PIN = "user_pin";
  private static final String LAST_FOUR = "last_four";
  private static final String USER_KEY = "user_key";
  private static final String USERNAME = "username";
  private static final String PASSWORD = "password";
  private static final String FORENAME = "forename";
  private static final String SURNAME = "surname";
  private static final String SUPERUSER = "superuser";
  private static final String MOBILE = "mobile";
  private static final String ACCOUNT_NUMBER = "accountNumber";
  private static final String HOME_LOCATION = "home_location";
  private static final String OLARK_ID = "olark_id";
  private static final String CHAT_HISTORY = "chat_history";
  private static final String BILL_DATE = "bill_date";

  private static MyAppPreference instance;
  private static SharedPreferences preferences;
  /**
   * One Editor serves every write, and each setter's apply() saves what it has just put.
   */
  private static SharedPreferences.Editor editor;

  private MyAppPreference() {
  }

  /**
   * The first call needs AccountApp.context to be non-null; later calls reuse the same static
   * instance, preferences and editor.
   */
  public static MyAppPreference getInstance() {

    if (instance == null) {
      Context context = AccountApp.context;
      instance = new MyAppPreference();
      preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      editor = preferences.edit();
    }

    return instance;
  }

  public Map<String, ?> getAll() {
    return preferences.getAll();
  }

  /**
   * Stored as a float, so precision drops to about seven significant digits, e.g. 49.21081234
   * reads back near 49.21081.
   */
  public void setDefaultLatitude(double latitude) {
    editor.putFloat(DEFAULT_LATITUDE, (float) latitude).apply();
  }

  public double getDefaultLatitude() {
    return preferences.getFloat(DEFAULT_LATITUDE, JERSEY_LATITUDE);
  }

  public void setDefaultLongitude(double longitude) {
    editor.putFloat(DEFAULT_LONGITUDE, (float) longitude).apply();
  }

  public double getDefaultLongitude() {
    return preferences.getFloat(DEFAULT_LONGITUDE, JERSEY_LONGITUDE);
  }

  public void setLatitude(double latitude) {
    editor.putFloat(LATITUDE, (float) latitude).apply();
  }

  /**
   * Falls back in two steps: the stored latitude, else the stored default latitude, else
   * JERSEY_LATITUDE.
   */
  public double getLatitude() {
    return preferences.getFloat(LATITUDE, (float) getDefaultLatitude());
  }

  public void setLongitude(double longitude) {
    editor.putFloat(LONGITUDE, (float) longitude).apply();
  }

  public double getLongitude() {
    return preferences.getFloat(LONGITUDE, (float) getDefaultLongitude());
  }

  public void setBillDate(String billDate) {
    editor.putString(BILL_DATE, billDate).apply();
  }

  public String getBillDate() {
    return preferences.getString(BILL_DATE, null);
  }

  public void setOlarkId(String olarkId) {
    editor.putString(OLARK_ID, olarkId).apply();
  }

  /**
   * Without a stored value it returns MarsClient.olarkId, so changing that static field changes
   * the default here.
   */
  public String getOlarkId() {
    return preferences.getString(OLARK_ID, MarsClient.olarkId);
  }

  public void setGcmToken(String token) {
    editor.putString(GCM_TOKEN, token).apply();
  }

  public String getGcmToken() {
    return preferences.getString(GCM_TOKEN, null);
  }

  public void setLastFour(String last4Card) {
    editor.putString(LAST_FOUR, last4Card).apply();
  }

  public String getLastFour() {
    return preferences.getString(LAST_FOUR, null);
  }

  public void setPin(String pin) {
    editor.putString(USER_PIN, pin).apply();
  }

  public String getPin() {
    return preferences.getString(USER_PIN, null);
  }

  /**
   * MarsClient.post sends this value as the Authorization token, and hasKey treats any stored
   * non-null value as present.
   */
  public void setKey(String key) {
    editor.putString(USER_KEY, key).apply();
  }

  public String getKey() {
    return preferences.getString(USER_KEY, null);
  }

  public boolean hasKey() {
    return preferences.getString(USER_KEY, null) != null;
  }

  public void setSuperuser(boolean su) {
    editor.putBoolean(SUPERUSER, su).apply();
  }

  public boolean isSuperuser() {
    return preferences.getBoolean(SUPERUSER, false);
  }

  public void setUsername(String username) {
    editor.putString(USERNAME, username).apply();
  }

  /**
   * Username, password, mobile and home location default to an empty string rather than null.
   */
  public String getUsername() {
    return preferences.getString(USERNAME, "");
  }

  public void setPassword(String password) {
    editor.putString(PASSWORD, password).apply();
  }

  public String getPassword() {
    return preferences.getString(PASSWORD, "");
  }

  public void setForename(String forename) {
    editor.putString(FORENAME, forename).apply();
  }

  public String getForename() {
    return preferences.getString(FORENAME, null);
  }

  public void setSurname(String surname) {
    editor.putString(SURNAME, surname).apply();
  }

  public String getSurname() {
    return preferences.getString(SURNAME, null);
  }

  public void setMobile(String mobile) {
    editor.putString(MOBILE, mobile).apply();
  }

  public String getMobile() {
    return preferences.getString(MOBILE, "");
  }

  public void setAccountNumber(String accountNumber) {
    editor.putString(ACCOUNT_NUMBER, accountNumber).apply();
  }

  public String getAccountNumber() {
    return preferences.getString(ACCOUNT_NUMBER, null);
  }

  public void setHomeLocation(String location) {
    editor.putString(HOME_LOCATION, location).apply();
  }

  public String getHomeLocation() {
    return preferences.getString(HOME_LOCATION, "");
  }

  public void setChatHistory(JSONObject history) {
    setJSONObject(CHAT_HISTORY, history);
  }

  public JSONObject getChatHistory() {
    return getJSONObject(CHAT_HISTORY);
  }

  /**
   * These generic accessors share the file with the named keys above, so passing e.g. "mobile"
   * reads or overwrites that same entry.
   */
  public boolean getBoolean(String key) {
    return preferences.getBoolean(key, false);
  }

  public void setBoolean(String key, boolean value) {
    editor.putBoolean(key, value).apply();
  }

  public String getString(String key) {
    return preferences.getString(key, null);
  }

  public void setString(String key, String value) {
    editor.putString(key, value).apply();
  }

  public void setLong(String key, long value) {
    editor.putLong(key, value).apply();
  }

  public long getLong(String key) {
    return preferences.getLong(key, 0);
  }

  /**
   * value is unboxed, so null throws NullPointerException; getInteger returns 0 for a missing key,
   * which looks the same as a stored 0.
   */
  public void setInteger(String key, Integer value) {
    editor.putInt(key, value).apply();
  }

  public Integer getInteger(String key) {
    return preferences.getInt(key, 0);
  }

  /**
   * Saved as epoch milliseconds text; getDate parses it back with Long.parseLong, which throws
   * NumberFormatException if the key holds other text.
   */
  public void setDate(String key, Date date) {
    editor.putString(key, Long.toString(date.getTime())).apply();
  }

  public Date getDate(String key) {
    String dateString = preferences.getString(key, null);

    if (dateString == null) {
      return null;
    }

    Date date = new Date();
    date.setTime(Long.parseLong(dateString));

    return date;
  }

  /**
   * object must be non-null; getJSONObject returns null both for a missing key and for text that
   * is not a JSON object.
   */
  public void setJSONObject(String key, JSONObject object) {
    editor.putString(key, object.toString()).apply();
  }

  public JSONObject getJSONObject(String key) {
    String jsonString = preferences.getString(key, null);

    if (jsonString == null) {
      return null;
    }

    try {
      return new JSONObject(jsonString);
    }
    catch (JSONException jsonEx) {
      Log.w(TAG, jsonEx);
    }

    return null;
  }

  /**
   * The list is stored as a JSON array string; getArrayList reads each element back with
   * getString, so it returns strings.
   */
  public void setArrayList(String key, ArrayList<String> value) {
    JSONArray jsonArray = new JSONArray();

    for (int i = 0; i < value.size(); i++) {
      jsonArray.put(value.get(i));
    }

    editor.putString(key, jsonArray.toString()).apply();
  }

  public ArrayList getArrayList(String key) {
    String jsonString = preferences.getString(key, null);

    if (jsonString == null) {
      return null;
    }

    try {
      JSONArray jsonArray = new JSONArray(jsonString);
      ArrayList list = new ArrayList();

      for (int i = 0; i < jsonArray.length(); i++) {
        list.add(jsonArray.getString(i));
      }

      return list;
    }
    catch (JSONException jsonEx) {
      Log.w(TAG, jsonEx);
    }

    return null;
  }
}
