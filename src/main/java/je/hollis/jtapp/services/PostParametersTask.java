package je.hollis.jtapp.services;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// A PostParametersTask instance posts the given parameters to the given action.
// The result is available as a JSONObject once the action has been completely processed.
// That processing happens in a separate thread.
// The constructor creates the task.
// The execute(...) function actually runs the task in its own thread.
// Once that is complete, onPostExecute() is called in the UI thread and callback indicates the completion of the processing.
// Subsequently, the result is available (in this case) as a JSONObject.
public class PostParametersTask extends AsyncTask<URL, Integer, JSONObject> {
    private static final String TAG = "PostParametersTask";
    private PostCompleted listener;
    public String action;
    public Map<String, Object> parameters;
    public JSONObject jsonObject;
    public Object extra=null;

    // When true, credentials are added to the posted parameters. The default is true.
    protected Boolean addcredentials = true;

    // When "JSON", the parameters are posted as JSON.
    protected  String type="JSON";

    /**
     * Action always ends in exactly one added '/': "login" becomes "login/", and "login/" stays.
     * The listener must be an Activity, because doInBackground casts it.
     */
    public PostParametersTask(PostCompleted l, String a, Map<String, Object> p) {
        listener = l;
        if (a.endsWith("/")) {
            action = a;
        } else {
            action = a + "/";
        }
        parameters = p;
    }
    /**
     * Same as above, but c replaces the default of adding credentials.
     */
    public PostParametersTask(PostCompleted l, String a, Map<String, Object> p, Boolean c) {
        listener = l;
        if (a.endsWith("/")) {
            action = a;
        } else {
            action = a + "/";
        }
        parameters = p;
        addcredentials = c;
    }
    public PostParametersTask(PostCompleted l, String a, Map<String, Object> p,String t, Boolean c){
        listener=l;
        if(a.endsWith("/")){
            action=a;
        }
        else{
            action=a+"/";
        }
        parameters=p;
        addcredentials=c;
        // Null, blank or "json" in any case keeps JSON. Any other value is trimmed and
        // upper-cased, so " form " becomes "FORM" and is sent through AppUtils.post.
        if(t!=null && t.trim().length()>0 && !t.trim().equalsIgnoreCase("JSON")){
            type=t.trim().toUpperCase();
        }

    }

    @Override
    public String toString(){
        return this.action+": " +String.valueOf(jsonObject);
    }

    // The system calls this to perform work in a worker thread.
    @Override
    protected JSONObject doInBackground(URL... params) {
        if(type.equalsIgnoreCase("JSON")){
            jsonObject = AppUtils.postJSON((Activity)(listener),action,parameters, addcredentials);
        }
        else{
            jsonObject = AppUtils.post((Activity)(listener),action,parameters, addcredentials);
        }
        // A response without "status" gets 200, so callers can always read a status.
        if(!jsonObject.has("status")){
            try {
                jsonObject.put("status",200);
            } catch (JSONException e) {
                Log.w(TAG,e);
            }
        }
        return jsonObject;
    }

    // The system calls this to perform work in the UI thread and delivers the result from doInBackground()
    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        // The argument is not passed on. The listener reads the same result from this.jsonObject.
        listener.postCompleted(this);
    }
}
