/*
 * Developer settings screen drawn inside the parent's frame layout. On each resume the controls
 * are filled from the static fields of MarsClient and the stored olark id in MyAppPreference. OK
 * writes the controls back to those fields, saves the olark id, and returns home; Cancel returns
 * home without writing anything. The screen also shows the local and gateway IP addresses and
 * sends a GET to the gateway, whose reply is only logged.
 */
package je.hollis.jtapp;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.HttpGetCompleted;
import je.hollis.jtapp.services.HttpGetTask;
import je.hollis.jtapp.services.MarsClient;
import je.hollis.jtapp.services.MyAppPreference;

public class DeveloperActivity  extends MainActivity implements HttpGetCompleted {
    private final static String TAG = "DeveloperActivity";
    /**
     * Offset between seek bar progress and font size, so progress 0 means size 10 and progress 12
     * means size 22.
     */
    private static int MIN_FONT_SIZE = 10;
    TextView  networkInfo;
    EditText  olarkId;
    Switch    phase3;
    Switch    businessUser;
    Switch    disableCache;
    Switch    useTestServer;
    TextView  maxFontSize;
    SeekBar   adjustFontSize;
    /**
     * Value shown in the label; OK reads the seek bar directly rather than this field.
     */
    int       fontSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        // Relies on super.onCreate having already set up frameLayout, so it must run after that
        // call.
        inflater.inflate(R.layout.activity_developer, frameLayout);
        networkInfo   = findViewById(R.id.network_info);
        olarkId       = findViewById(R.id.dev_olark_id);
        phase3        = findViewById(R.id.dev_phase3);
        businessUser  = findViewById(R.id.dev_business_user);
        disableCache  = findViewById(R.id.dev_disable_cache);
        useTestServer = findViewById(R.id.dev_test_server);
        maxFontSize   = findViewById(R.id.max_font_size);
        adjustFontSize= findViewById(R.id.adjust_font_size);
        adjustFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for the setProgress call in onResume, so the label
                // always matches the bar.
                fontSize = MIN_FONT_SIZE + progress;
                maxFontSize.setText("Maximum Font Size: " + fontSize);

            }

            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        findViewById(R.id.dev_cancel).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                goHome();
            }});
        findViewById(R.id.dev_ok).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // These are static fields, so any code reading MarsClient sees the new values once
                // this handler returns.
                MarsClient.phase3 = phase3.isChecked();
                MarsClient.disableCache = disableCache.isChecked();
                MarsClient.server = useTestServer.isChecked() ? MarsClient.TEST_SERVER : MarsClient.LIVE_SERVER;
                // Recomputed from the bar with the same offset used in the listener, so a maximum
                // of 20 is stored as progress 10 and read back as 20.
                MarsClient.maxFontSize = MIN_FONT_SIZE + adjustFontSize.getProgress();
                MarsClient.olarkId = olarkId.getText().toString();
                // Only the olark id is also written to preferences; the other settings live only
                // in the static fields.
                MyAppPreference.getInstance().setOlarkId( olarkId.getText().toString() );
                goHome();
            }});
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.logEvent("screen_view", MainActivity.calcBundle4Analytics(TAG));
        Log.i(TAG, "onResume()");
        setTitle(getTitle());
        String ip = "WiFi: " + AppUtils.getLocalIpAddress() + " -> " + AppUtils.getGatewayIpAddress();
        networkInfo.setText(ip);
        // Reloaded on every resume, so values changed elsewhere since the last visit are shown.
        olarkId.setText(   MyAppPreference.getInstance().getOlarkId() );
        phase3.setChecked( MarsClient.phase3 );
        disableCache.setChecked( MarsClient.disableCache );
        useTestServer.setChecked( MarsClient.server.equals(MarsClient.TEST_SERVER)   );
        fontSize = MarsClient.maxFontSize;
        // Reverses the offset; for example, a maximum font size of 24 puts the bar at 14, and the
        // listener then updates the label.
        adjustFontSize.setProgress(fontSize - MIN_FONT_SIZE);
        String gwAddress = AppUtils.getGatewayIpAddress();
        // Skips the request when the gateway comes back as 0.0.0.0.
        if (!"0.0.0.0".equals(gwAddress)) {
            // Passing this as the callback routes the finished task to httpGetCompleted below.
            HttpGetTask task = new HttpGetTask(this, "http://" + gwAddress, HttpGetTask.NO_CACHE);
            task.execute();
        }
    }

    @Override
    public void httpGetCompleted(HttpGetTask task) {
        Log.i(TAG, "httpGetCompleted " + task.action + " = " + task.toString());
    }

}
