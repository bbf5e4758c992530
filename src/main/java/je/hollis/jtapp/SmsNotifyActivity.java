/*
 * Screen for choosing which services' usage alerts go out, and to which extra SMS number and email
 * address they are copied. On resume it requests the current settings from the server, then fills
 * the labels and service slots from stored preferences. Touching a slot opens a picker, and the
 * picker's answer comes back through onActivityResult. Save sends a setup request. Both requests
 * end in taskCompleted, which tells them apart by their action prefix. The justPicked flag links
 * the picker results to onResume: once set, onResume stops re-fetching the settings.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URLEncoder;
import java.util.ArrayList;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.FetchObjectTask;
import je.hollis.jtapp.services.MarsClient;
import je.hollis.jtapp.services.TaskCompleted;

import org.json.JSONObject;

public class SmsNotifyActivity extends MainActivity implements TaskCompleted {

	/**
	 * Request codes passed to startActivityForResult. In onActivityResult, codes 1 and 2 store the
	 * picked number as a preference and code 3 writes it into the SMS copy field.
	 */
	static final int PICK_MOBILE_1 = 1;
	static final int PICK_MOBILE_2 = 2;
	static final int PICK_MOBILE_3 = 3;
	private static final String TAG = "SmsNotifyActivity";
	/**
	 * Both tasks are kept as fields so that taskCompleted can read the result object of whichever
	 * request has just finished.
	 */
	FetchObjectTask fetchStatus;
	FetchObjectTask saveStatus;
	final Activity thisActivity = this;
	/**
	 * Choices for the copy-to picker: "None" followed by every mobile identifier. It is rebuilt on
	 * each resume.
	 */
	private String[] selectMobile;
	/**
	 * Set when a picker returns OK. While it is set, onResume skips the settings fetch.
	 */
	private boolean justPicked=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set up our content which is going into the framelayout exposed by the base activity.
		getLayoutInflater().inflate(R.layout.activity_sms_notify, frameLayout);
		prefs = getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, MainActivity.calcBundle4Analytics("SmsNotifyActivity"));
		Log.i(TAG, "onResume()");
		setTitle(getTitle());
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			currentMode = bundle.getInt("currentMode");
		}
		// onActivityResult runs before onResume. Without this check, the fetched "sms" value would
		// overwrite a number just picked for slot 3.
		if(! justPicked) {
			// Find serviceId then get notification settings
			int extIdType;
			// Mode 2 asks for identifier type 1; every other mode asks for type 20003.
			if(currentMode==2) extIdType=1;
			else extIdType=20003;
			String qry= MarsClient.getCredentials(this);
			progress.setVisibility(View.VISIBLE);
			fetchStatus = new FetchObjectTask(this,"usageCheck/settings?extIdType="+extIdType+"&"+qry);
			fetchStatus.execute();
		}
		Log.i(TAG, "onResume(2)");
		try {
			TextView t = findViewById(R.id.notifications);
			t.setText(AppUtils.getPreference(this,"notify.overview"));
			t = findViewById(R.id.copy_alerts_for);
			t.setText(AppUtils.getPreference(this,"notify.copyfor"));
			t = findViewById(R.id.copy_alerts_to);
			t.setText(AppUtils.getPreference(this,"notify.copyto"));
			TextView serviceLabel1 = findViewById(R.id.service_label_1);
			TextView serviceLabel2 = findViewById(R.id.service_label_2);
			TextView copyAlertsTo = findViewById(R.id.copy_alerts_to);
			// The prefix also builds the preference keys, "Mobile1" or "Broadband2" for example,
			// which are the same keys onActivityResult writes.
			String mobServ="Mobile";
			if(currentMode != 2) {
				mobServ="Broadband";
			}
			serviceLabel1.setText(mobServ + " #1");
			serviceLabel2.setText(mobServ + " #2");
			View changeService1 = findViewById(R.id.change_service_1);
			View changeService2 = findViewById(R.id.change_service_2);
			View changeService3 = findViewById(R.id.change_service_3);
			TextView msisdn1 = findViewById(R.id.msisdn_1);
			TextView msisdn2 = findViewById(R.id.msisdn_2);
			TextView changePhoneHint1 = findViewById(R.id.change_phone_hint_1);
			ImageView changePhoneArrow1 = findViewById(R.id.change_phone_arrow_1);
			TextView changePhoneHint3 = findViewById(R.id.change_phone_hint_3);
			ImageView changePhoneArrow3 = findViewById(R.id.change_phone_arrow_3);
			// Services of the current mode fill slots 1 and 2. The copy-to number is always chosen
			// from mode-2 identifiers.
			ArrayList<String> services = AppUtils.getExternalIdentifiers(this, currentMode);
			ArrayList<String> mobiles = AppUtils.getExternalIdentifiers(this, 2);
			int numServices = services.size();
			int numMobiles = mobiles.size();
			String serviceNumber;
			String serviceNumber2=null;
			String serviceNumber1 =null;
			// "None" is inserted after numMobiles is taken, so numMobiles counts real numbers
			// only. Two mobiles m1 and m2 give selectMobile {"None", m1, m2} with numMobiles 2.
			mobiles.add(0, "None");
			selectMobile = new String[mobiles.size()];
			selectMobile = mobiles.toArray(selectMobile);
			String alertService1 = AppUtils.getPreference(this, mobServ + "1");
			String alertService2 = AppUtils.getPreference(this, mobServ + "2");
			// A stored choice is kept only if it is still among the current services. If the
			// stored "Mobile1" no longer appears, slot 1 falls back to services.get(0) below.
			for (int serviceCount = 0; serviceCount < numServices; serviceCount++) {
				serviceNumber = services.get(serviceCount);
				if (alertService1 != null && alertService1.equals(serviceNumber)) {
					serviceNumber1 = serviceNumber;
				}
				if (alertService2 != null && alertService2.equals(serviceNumber)) {
					serviceNumber2 = serviceNumber;
				}
			}
			// With an empty service list, get(0) throws, the catch at the end logs it, and no
			// touch listeners are set.
			if(serviceNumber1 == null) serviceNumber1 = services.get(0);
			if(serviceNumber2 == null && numServices>1) serviceNumber2 = services.get(1);
			msisdn1.setText(serviceNumber1);
			msisdn2.setText(serviceNumber2);
			System.out.println("Service count is "+numServices);
			// With no mobiles, the copy-to row is hidden. With exactly one mobile, its hint and
			// arrow are removed.
			if(numMobiles == 0) {
				copyAlertsTo.setVisibility(View.GONE);
				changeService3.setVisibility(View.GONE);
			} else if(numMobiles == 1) {
				changePhoneHint3.setText("");
				changePhoneArrow3.setVisibility(View.GONE);
			}
			// With one service there is nothing to switch between, so slot 1 loses its hint and
			// arrow and slot 2 is hidden. In mode 2 the copy-to row is hidden too. With two
			// services, slot 2's row is hidden as well.
			if(numServices==1) {
				if(currentMode == 2) {
					copyAlertsTo.setVisibility(View.GONE);
					changeService3.setVisibility(View.GONE);
				}
				msisdn2.setText("");
				serviceLabel2.setVisibility(View.GONE);
				changeService2.setVisibility(View.GONE);
				changePhoneHint1.setText("");
				changePhoneArrow1.setVisibility(View.GONE);
			} else if(numServices==2){
				serviceLabel2.setVisibility(View.GONE);
				changeService2.setVisibility(View.GONE);
			}
			// Each listener acts only on ACTION_UP and returns true, so it consumes the whole
			// gesture. The three handlers differ only in picker and request code. Slot 3 asks
			// PickStringActivity to return its choice under "serviceNumber", the same key
			// onActivityResult reads.
			if(changeService1!=null) {
				changeService1.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getActionMasked() == MotionEvent.ACTION_UP) {
							Intent intentPickService = new Intent(SmsNotifyActivity.this, PickServiceActivity.class);
							intentPickService.putExtra("currentMode", currentMode);
							intentPickService.putExtra("caller", "SmsNotifyActivity");
							startActivityForResult(intentPickService, PICK_MOBILE_1);
						}
						return true;
					}
				});
			}
			if(changeService2!=null) {
				changeService2.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getActionMasked() == MotionEvent.ACTION_UP) {
							Intent intentPickService = new Intent(SmsNotifyActivity.this, PickServiceActivity.class);
							intentPickService.putExtra("currentMode", currentMode);
							intentPickService.putExtra("caller", "SmsNotifyActivity");
							startActivityForResult(intentPickService, PICK_MOBILE_2);
						}
						return true;
					}
				});
			}
			if(changeService3!=null) {
				changeService3.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getActionMasked() == MotionEvent.ACTION_UP) {
							Intent intentPickString = new Intent(SmsNotifyActivity.this, PickStringActivity.class);
							intentPickString.putExtra("title", "Select Service");
							intentPickString.putExtra("list", selectMobile);
							intentPickString.putExtra("caller", "SmsNotifyActivity");
							intentPickString.putExtra("resultName", "serviceNumber");
							startActivityForResult(intentPickString, PICK_MOBILE_3);
						}
						return true;
					}
				});
			}
			View saveAlarms = findViewById(R.id.save_alarms);
			if(saveAlarms != null) {
				saveAlarms.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getActionMasked() == MotionEvent.ACTION_UP) {
							save();
						}
						return true;
					}
				});
			}
			ImageView notifyInfo = findViewById(R.id.notify_info);
			if(notifyInfo != null) {
				notifyInfo.setOnTouchListener( new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getActionMasked() == MotionEvent.ACTION_UP) {
							AppUtils.showInfo(SmsNotifyActivity.this.thisActivity, "Notifications",
									AppUtils.getPreference(SmsNotifyActivity.this.thisActivity, "notify.info"));
						}
						return true;
					}
				});
			}
		} catch (Exception e) {
			// Any failure while building the screen is only logged, and the remaining steps are
			// skipped.
			Log.w(TAG, e);
		}
	}
	
	/**
	 * Reads the two service numbers, the SMS number and the email from the screen and sends them
	 * as the query of a usageCheck/setup request. Only the email is URL-encoded. The reply arrives
	 * in taskCompleted.
	 */
	protected void save() {
		TextView msisdn1 = findViewById(R.id.msisdn_1);
		TextView msisdn2 = findViewById(R.id.msisdn_2);
		TextView msisdn3 = findViewById(R.id.msisdn_3);
		TextView emailAddr = findViewById(R.id.email_address);
		String s1 = msisdn1.getText().toString();
		String s2 = msisdn2.getText().toString();
		String s3 = msisdn3.getText().toString();
		String email = emailAddr.getText().toString();
		String qry= MarsClient.getCredentials(thisActivity);
		progress.setVisibility(View.VISIBLE);
		saveStatus = new FetchObjectTask(this,"usageCheck/setup?target1="+s1+"&target2="+s2+"&smsTo="+s3+"&emailTo="+URLEncoder.encode(email)+"&"+qry);
		saveStatus.execute();

	}
	
	@Override
	public void taskCompleted(String action) {
		progress.setVisibility(View.GONE);
		// The action prefix decides which task holds the result: "usageCheck/setup" maps to
		// saveStatus and anything else to fetchStatus. A null object leads to a message that
		// depends on whether a network is available.
		JSONObject jsonObjResult = (action.startsWith("usageCheck/setup") ? saveStatus : fetchStatus).getObject();
		if(jsonObjResult == null) {
			if(!AppUtils.isNetworkAvailable(this)) {
				AppUtils.showInfo(this, "No Network", "There is no network available. " +
						"Please check your Internet connection.");
			} else {
				AppUtils.showInfo(this, "No Service", "The service is not currently available. " +
						"Please try again later.");
			}
			return;
		}
		try {
			// A setup reply shows the server's title and message. A settings reply fills the SMS
			// and email fields. A missing key throws, which shows "Try Later".
			if(action.startsWith("usageCheck/setup")) {
				AppUtils.showInfo(this, jsonObjResult.getString("title"), jsonObjResult.getString("message"));
			} else {			
				String sms = jsonObjResult.getString("sms");
				String email = jsonObjResult.getString("email");
				System.out.println("SmsNotify.taskComplete sms:"+sms+" email:"+email);
				TextView smsto = findViewById(R.id.msisdn_3);
				TextView emailto = findViewById(R.id.email_address);
				smsto.setText(sms);
				emailto.setText(email);
			}
		} catch (Exception e) {
			Log.w(TAG, e);
			AppUtils.showInfo(thisActivity, "Try Later", "The service did not respond to the request.");
		}
	}

	/**
	 * A cancelled picker changes nothing. On OK, justPicked is set and the returned
	 * "serviceNumber" is stored for slots 1 and 2 under the mode-specific key. onResume then runs
	 * and reads that key back into the slot. Slot 3 is written straight into its field.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (resultCode == RESULT_CANCELED) {
			// Action canceled
		} else if (resultCode == RESULT_OK) {
			justPicked=true;
			System.out.println("Current mode in onActivityResult="+currentMode);
			String mobServ = "Mobile";
			if(currentMode != 2) {
				mobServ="Broadband";
			}
			Bundle extras = data.getExtras();
			String serviceNumber = extras.getString("serviceNumber");
			switch(requestCode) {
			case PICK_MOBILE_1 :
				AppUtils.setPreference(this, mobServ + "1", serviceNumber);
				break;
			case PICK_MOBILE_2 :
				AppUtils.setPreference(this, mobServ + "2", serviceNumber);
				break;
			case PICK_MOBILE_3 :
				TextView t = findViewById(R.id.msisdn_3);
				t.setText(serviceNumber);
				break;
			}
		}
	}
}
