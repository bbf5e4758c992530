/*
 * Shows a privacy screen whose two buttons open the privacy-policy and terms URLs through an
 * ACTION_VIEW intent, and whose info message has tappable links. Each resume logs a screen view
 * under TAG and sets the title to "Privacy".
 */
package je.hollis.jtapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class PCIDSSActivity extends MainActivity {

	/**
	 * This is the screen name sent with the analytics screen-view event.
	 */
	String TAG = "PrivacyActivity";

	Context context;
	PCIDSSActivity activity;

	View jt_privacy_btn, app_privacy_btn, terms_and_conditions_btn;
	TextView more_info_message;

	protected static String privacyurl = "https://www.operator.example/global/privacy-policy/";
	protected static String tandcurl = "https://www.operator.example/global/terms-conditions/";
	protected static String returnUrl = "https://www.operator.example/jersey/personal/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getLayoutInflater().inflate(R.layout.activity_pcidss, frameLayout);

		this.context = this;
		this.activity = this;

		jt_privacy_btn = findViewById(R.id.jt_privacy_btn);
		jt_privacy_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_VIEW lets whichever app handles the URL, usually a browser, open the
				// page.
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(PCIDSSActivity.privacyurl)));
			}
		});

		terms_and_conditions_btn = findViewById(R.id.terms_and_conditions_btn);
		terms_and_conditions_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(PCIDSSActivity.tandcurl)));
			}
		});

		more_info_message = findViewById(R.id.more_info_message);
		// Without LinkMovementMethod, link spans in the message would be displayed but would not
		// respond to taps.
		more_info_message.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onResume() {
		super.onResume();

		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, calcBundle4Analytics(TAG));

		setTitle("Privacy");
	}
}
