/*
 * Gate screen that fetches killSwitch/myAccount each time it resumes. taskCompleted parses the
 * reply into the static killSwitchMessage. If that field is set, a dialog that cannot be cancelled
 * is shown; otherwise LoginActivity is opened. The dialog has a store button only when a link is
 * given, and a close button only when the kill switch is off. With the switch on and no link, the
 * dialog has no buttons.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import je.hollis.jtapp.services.FetchObjectTask;
import je.hollis.jtapp.services.TaskCompleted;

import org.json.JSONObject;

public class KillSwitchActivity extends Activity implements TaskCompleted {

    FetchObjectTask fetchKillSwitchMessage;
    /**
     * Static, so it outlives this activity and is only ever replaced, never cleared. A later reply
     * with no message still shows the previous one.
     */
    public static KillSwitchMessage killSwitchMessage;
    String TAG = "KillSwitchActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_killswitch);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The application object must be an AccountApp, or this cast throws ClassCastException.
        AccountApp app = (AccountApp) getApplication();
        app.getDefaultFirebaseAnalytics().logEvent("screen_view", MainActivity.calcBundle4Analytics(TAG));
        requestKillSwitchMessage();
    }


    public void requestKillSwitchMessage() {
        // A new task is made on every resume, and the field always refers to the latest one, which
        // taskCompleted reads.
        fetchKillSwitchMessage = new FetchObjectTask(this, "killSwitch/myAccount");
        try {
            fetchKillSwitchMessage.execute();
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }

    @Override
    public void taskCompleted(String result) {
        try {
            // A null object is thrown into the same catch as parse errors, so control still
            // reaches the choice between the dialog and login.
            JSONObject message = fetchKillSwitchMessage.getObject();
            if (message == null)
                throw new NullPointerException("message.is.null");
            // A message object is created only when the reply has a message key; killSwitchOn and
            // androidLink are applied only if present.
            if (message.has("message" )) {
                String myMessage = message.optString("message");
                killSwitchMessage = new KillSwitchMessage(myMessage);
                if (message.has("killSwitchOn"))
                    killSwitchMessage.setKillSwitchOn(message.optBoolean("killSwitchOn"));
                if (message.has("androidLink"))
                    killSwitchMessage.setAndroidLink(message.optString("androidLink"));
            }
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
        // Checks the static field, which may still hold a message from an earlier reply.
        if (killSwitchMessage != null ) {
            showKillSwitchDialog(this, this, killSwitchMessage);
        } else {
            Intent main = new Intent(this, LoginActivity.class);
            startActivity(main);
        }
    }

    /**
     * Renders the message as HTML in a centred TextView; LinkMovementMethod makes its links
     * clickable. The title bar is inflated without a parent and set as the custom title.
     */
    public AlertDialog.Builder buildKillSwitchDialog(Context context, Activity parentActivity, String message) {
        TextView mytextView = new TextView(parentActivity);
        mytextView.setPadding(5, 5, 5, 5);
        mytextView.setGravity(Gravity.CENTER);
        mytextView.setMovementMethod(LinkMovementMethod.getInstance());
        Spanned str = Html.fromHtml(message);
        mytextView.setText(str);
        LayoutInflater inflater = getLayoutInflater();
        View titleBar = inflater.inflate(R.layout.kill_switch_title_bar, null);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context)
                        .setCustomTitle(titleBar)
                        .setView(mytextView);
        return builder;
    }


    public void showKillSwitchDialog(Context context, Activity parentActivity, final KillSwitchMessage killSwitchMessage) {
        AlertDialog.Builder builder = buildKillSwitchDialog(context, parentActivity, killSwitchMessage.getMessage());
        // A null or blank link leaves out the store button.
        if (killSwitchMessage.getAndroidLink() != null && killSwitchMessage.getAndroidLink().trim().length() > 0) {
            builder.setPositiveButton(R.string.kill_swith_go_to_play_store, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    String url = killSwitchMessage.getAndroidLink();
                    openStore(url);
                }
            });
        }
        // When the kill switch is on there is no close button, so the user cannot move on to
        // login.
        if (!killSwitchMessage.getKillSwitchOn()) {
            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent main = new Intent(KillSwitchActivity.this, LoginActivity.class);
                    startActivity(main);
                }
            });
        }
        // Cancelling is turned off after show, so neither back nor a touch outside dismisses the
        // dialog.
        AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
    }

    public void openStore(String url) {
        Uri marketUri = Uri.parse(url);
        // Hands the URL to whichever app handles ACTION_VIEW; startActivity throws
        // ActivityNotFoundException if none does.
        startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
    }


}
