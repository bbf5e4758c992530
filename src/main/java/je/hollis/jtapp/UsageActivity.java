/*
 * Shows usage for one of three services, landline (mode 1), mobile (mode 2) or broadband (mode 3),
 * chosen by tapping its tile. onResume wires the tile and panel touch handlers, reads the stored
 * service ids, picks a mode from the launching intent or saved preferences and calls doLayout.
 * doLayout sizes the usage panels for that mode, moves the animated service panel under the chosen
 * tile, starts a subscriber list request and records the mode in currentMode and preferences.
 * httpGetCompleted then picks the matching service from the response and fills panels, bars and
 * texts through the layout params doLayout left in fields.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URL;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.HttpGetCompleted;
import je.hollis.jtapp.services.HttpGetTask;
import je.hollis.jtapp.services.MarsClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsageActivity extends MainActivity implements HttpGetCompleted,SwipeRefreshLayout.OnRefreshListener
{
	private static final String TAG = "UsageActivity";
	SwipeRefreshLayout swipeLayout;
	/**
	 * Lets the anonymous roaming touch listener pass this activity to AppUtils.
	 */
	final Activity parent = this;

	/**
	 * Posting through a Handler with zero delay runs the work after this callback returns; it
	 * stops the spinner and reruns onResume, which rebuilds listeners, redoes the layout and sends
	 * a fresh request.
	 */
	@Override
    public void onRefresh()
	{
        new Handler().postDelayed(new Runnable() 
        		{
        		@Override
        		public void run() 
        			{
        			swipeLayout.setRefreshing(false);
            		onResume();
        			}
        		}, 0);
	}

	/**
	 * Switches the screen to a mode; asking for the mode already shown collapses the service panel
	 * and resets currentMode to 0 instead, so tapping an open tile closes it. Panels are hidden by
	 * setting their height to 0 rather than changing visibility, and httpGetCompleted later
	 * adjusts the data and call heights again.
	 */
	private void doLayout(int mode)
	{
		Log.i(TAG,"ServiceActivity.doLayout");
		final View servicePanel = findViewById(R.id.servicePanel);
		LinearLayout servicePanelParent = findViewById(R.id.servicePanelParent);
		
		if (mode == currentMode)
		{
			collapse(servicePanel);
			currentMode = 0;
			return;
		}
		
//get the available subscribers
		String accountNumber = AppUtils.getPreference(this,"accountNumber");
		// The request goes out before the layout changes; its response is handled in
		// httpGetCompleted, which reads currentMode, set at the end of this method, to pick the
		// service.
		new HttpGetTask(this,"subscriberCache/list?accountInternalId=" + accountNumber + "&" + MarsClient.getCredentials(this)).execute(new URL[0]);
		progress.setVisibility(View.VISIBLE);

		// Counts stored subscribers whose type code matches the mode, using subCount and the
		// numbered subExtIdType preferences; mode 0 matches none, so subs stays 0.
		int subCount = Integer.parseInt(AppUtils.getPreference(this, "subCount"));
		int subs = 0;
		for (int i=0; i<subCount; i++)
			{
			String subExtIdType = AppUtils.getPreference(this,"subExtIdType" + i);
			if 	((mode == 1 && subExtIdType.equals("10000")) 
			|| 	(mode == 2 && subExtIdType.equals("1"))
			|| 	(mode == 3 && subExtIdType.equals("20003"))) subs++;
			}

		TextView phone_hint = findViewById(R.id.change_phone_hint);
		View phone_arrow = findViewById(R.id.change_phone_arrow);
		// The change hint and arrow appear only when more than one subscriber fits, e.g. two
		// matching subscribers give subs 2 and show (Change), while one gives subs 1 and hides
		// them.
		if (subs > 1 ) 
			{
			phone_hint.setText("(Change)");
			phone_arrow.setVisibility(View.VISIBLE);
			}
		else 
			{
			phone_hint.setText("");
			phone_arrow.setVisibility(View.GONE);
			}
		// These four panels and their params go into fields because httpGetCompleted resizes them
		// again once the service data arrives.
		dataPanel = findViewById(R.id.dataUsagePanel);
		dataParams = (LinearLayout.LayoutParams) dataPanel.getLayoutParams();
		
		dataSharedPanel = findViewById(R.id.dataSharedUsagePanel);
		dataSharedParams = (LinearLayout.LayoutParams) dataSharedPanel.getLayoutParams();
		
		callPanel = findViewById(R.id.callUsagePanel);
		callParams = (LinearLayout.LayoutParams) callPanel.getLayoutParams();
		
		callSharedPanel = findViewById(R.id.callSharedUsagePanel);
		callSharedParams = (LinearLayout.LayoutParams) callSharedPanel.getLayoutParams();
		
		View smsPanel = findViewById(R.id.smsUsagePanel);
		LinearLayout.LayoutParams smsParams = (LinearLayout.LayoutParams) smsPanel.getLayoutParams();	

		View roamingView = findViewById(R.id.roaming);
		LinearLayout.LayoutParams roamingParams = (LinearLayout.LayoutParams) roamingView.getLayoutParams();
		
		View boltonsView = findViewById(R.id.boltons);
		LinearLayout.LayoutParams boltonsParams = (LinearLayout.LayoutParams) boltonsView.getLayoutParams();
		
		View alertsView = findViewById(R.id.alerts);
		LinearLayout.LayoutParams alertsParams = (LinearLayout.LayoutParams) alertsView.getLayoutParams();
		
		View handsetsView = findViewById(R.id.handsets);
		LinearLayout.LayoutParams handsetsParams = (LinearLayout.LayoutParams) handsetsView.getLayoutParams();
		
		// Every panel starts hidden except bolt-ons, which stays open in every mode; the switch
		// then opens only the chosen mode's panels, and only when that service id was loaded, so
		// mode 0 or a missing id leaves them at 0.
		dataParams.height = 0;
		dataSharedParams.height = 0;
		callParams.height = 0;
		callSharedParams.height = 0;
		smsParams.height = 0;
		roamingParams.height = 0;
		alertsParams.height = 0;
		boltonsParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		handsetsParams.height = 0;
		
		switch (mode)
		{
		case 1:
			if (landlineServiceId != null)
				{
				callParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
			break;
		case 2:
			if (mobileServiceId != null)
				{
				dataParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				callParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				smsParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				roamingParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				alertsParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				handsetsParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
			break;
		case 3:
			if (broadbandServiceId != null)
				{
				dataParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				alertsParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
			break;
		}
		
		// Only these params are applied here; the data and call panels get theirs in
		// httpGetCompleted, after the response may have changed their heights.
		smsPanel.setLayoutParams(smsParams);
		roamingView.setLayoutParams(roamingParams);
		alertsView.setLayoutParams(alertsParams);
		boltonsView.setLayoutParams(boltonsParams);
		
		// Looked up before removeAllViews so the references survive detaching the views from their
		// parent.
		View landline = findViewById(R.id.landline);
		View spacer1 = findViewById(R.id.spacer1);
		View mobile = findViewById(R.id.mobile);
		View spacer2 = findViewById(R.id.spacer2);
		View broadband = findViewById(R.id.broadband);
		// Tiles are re-added in landline, mobile, broadband order, skipping services without an
		// id, with the service panel inserted right after the selected tile; e.g. mode 2 with all
		// three services gives landline, spacer1, mobile, servicePanel, spacer2, broadband.
		servicePanelParent.removeAllViews();
		if (landlineServiceId != null) 
			{
			servicePanelParent.addView(landline);
			if (mode == 1) servicePanelParent.addView(servicePanel);
			servicePanelParent.addView(spacer1);
			}
		if (mobileServiceId != null) 
			{
			servicePanelParent.addView(mobile);
			if (mode == 2) servicePanelParent.addView(servicePanel);
			servicePanelParent.addView(spacer2);
			}
		if (broadbandServiceId != null) 
			{
			servicePanelParent.addView(broadband);
			if (mode == 3) servicePanelParent.addView(servicePanel);
			}
		
		expand(servicePanel);
		// The mode is saved so onResume can restore it when the activity opens without extras, and
		// currentMode is set last so the next call with the same mode collapses.
		editor.putInt("currentMode",mode);
		editor.commit();
		currentMode = mode;
	}


	
		/**
		 * Inflates the usage layout into MainActivity's frame, opens the preferences editor that
		 * doLayout writes to, and runs doLayout(0) once before onResume picks the real mode.
		 */
		@Override
	    protected void onCreate(Bundle savedInstanceState)
			{
	        super.onCreate(savedInstanceState);
			getLayoutInflater().inflate(R.layout.activity_usage, frameLayout);
	        prefs = getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
	        editor = prefs.edit();
	        doLayout(0);
			swipeLayout = findViewById(R.id.swipe_container);
			swipeLayout.setOnRefreshListener(this);
			}	    

	    /**
	     * Runs on every return to the screen and on pull-to-refresh, so listeners are set again
	     * each time and the mode is chosen afresh.
	     */
	    @Override
		protected void onResume()
	    {
	    	super.onResume();
	    	mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,calcBundle4Analytics("UsageActivity"));
	        setTitle(getTitle());
	        Log.i(TAG,"onResume()");
	        
	        AppUtils.getPreference(this,"email");
	        
	      	// Each service tile calls doLayout with its own mode; tapping the open tile again
	      	// collapses it, because doLayout toggles.
	      	View landline = findViewById(R.id.landline);
	    	if (landline != null)
	    	{
	    		landline.setOnClickListener(new View.OnClickListener() 
	        		{
	        		public void onClick(View v) 
	        			{
	        			doLayout(1);
	        			}
	        		});    	
	    	}
    	
	      	View mobile = findViewById(R.id.mobile);
	    	if (mobile != null)
	    	{
	    		mobile.setOnClickListener(new View.OnClickListener() 
	        		{
	        		public void onClick(View v) 
	        			{
	        			doLayout(2);
	        			}
	        		});    	
	    	}
	    	
	      	View broadband = findViewById(R.id.broadband);
	    	if (broadband != null)
	    	{
	    		broadband.setOnClickListener(new View.OnClickListener() 
	        		{
	        		public void onClick(View v) 
	        			{
	        			doLayout(3);
	        			}
	        		});    	
	    	}
	    	
	        // Touch listeners return true for every action so the view keeps receiving the
	        // gesture, and act only on ACTION_UP; this one opens PickListActivity with the current
	        // mode and this screen as caller.
	        View service = findViewById(R.id.change_phone);
	        service.setOnTouchListener(new View.OnTouchListener()
				{
	        	@Override
				public boolean onTouch(View v, MotionEvent e)
					{
	        		switch (e.getActionMasked())
	        		{
	        		case MotionEvent.ACTION_UP:
	        			Intent intent = new Intent(UsageActivity.this, PickListActivity.class);
	    				intent.putExtra("currentMode", currentMode);
	    				intent.putExtra("caller", "UsageActivity");
	   					startActivity(intent);
	        			return true;
	        		case MotionEvent.ACTION_DOWN:
	        			return true;
	        		default:
	        			return true;
	        		}
					}
				}
			);
	        
	        // Shows the roaming summary that httpGetCompleted saved under roamingText in mobile
	        // mode; before any response it shows whatever that preference already holds.
	        View roaming = findViewById(R.id.roaming);
	        if (roaming != null)
	        	roaming.setOnTouchListener(new View.OnTouchListener()
				{
	        	@Override
				public boolean onTouch(View v, MotionEvent e)
					{
	        		switch (e.getActionMasked())
	        		{
	        		case MotionEvent.ACTION_UP:
	        			String text = AppUtils.getPreference(parent,"roamingText");
	        			AppUtils.showInfo(parent, "ROAMING USAGE", text);
	        			return true;
	        		case MotionEvent.ACTION_DOWN:
	        			return true;
	        		default:
	        			return true;
	        		}
					}
				}
			);
	        
	        // Alerts and bolt-ons pass currentMode to the screen they open; the handset screen
	        // gets no extras.
	        View alerts = findViewById(R.id.alerts);
	        if (alerts != null)
	        	alerts.setOnTouchListener(new View.OnTouchListener()
				{
	        	@Override
				public boolean onTouch(View v, MotionEvent e)
					{
	        		switch (e.getActionMasked())
	        		{
	        		case MotionEvent.ACTION_UP:
	        			Intent intent = new Intent(UsageActivity.this, SmsNotifyActivity.class);
	    				intent.putExtra("currentMode", currentMode);
	    				System.out.println("Starting SmsNotifyActivity");
	   					startActivity(intent);
	        			return true;
	        		case MotionEvent.ACTION_DOWN:
	        			return true;
	        		default:
	        			return true;
	        		}
					}
				}
			);


	        View boltons = findViewById(R.id.boltons);
	        if (boltons != null)
	        	boltons.setOnTouchListener(new View.OnTouchListener()
				{
	        	@Override
				public boolean onTouch(View v, MotionEvent e)
					{
	        		switch (e.getActionMasked())
	        		{
	        		case MotionEvent.ACTION_UP:
	        			Intent intent = new Intent(UsageActivity.this, BoltOnActivity.class);
	    				intent.putExtra("currentMode", currentMode);
	   					startActivity(intent);
	        			return true;
	        		case MotionEvent.ACTION_DOWN:
	        			return true;
	        		default:
	        			return true;
	        		}
					}
				}
			);

	        View phones = findViewById(R.id.handsets);
	        if (phones != null)
	        	phones.setOnTouchListener(new View.OnTouchListener()
				{
	        	@Override
				public boolean onTouch(View v, MotionEvent e)
					{
	        		switch (e.getActionMasked())
	        		{
	        		case MotionEvent.ACTION_UP:
	        			Intent intent = new Intent(UsageActivity.this, HandsetActivity.class);
	   					startActivity(intent);
	        			return true;
	        		case MotionEvent.ACTION_DOWN:
	        			return true;
	        		default:
	        			return true;
	        		}
					}
				}
			);

	    	// Reread on each resume because the mode fallback, doLayout and httpGetCompleted all
	    	// test these ids against null or match them against response ids.
	    	mobileServiceId = AppUtils.getPreference(this,"mobileServiceId");
	    	landlineServiceId = AppUtils.getPreference(this,"landlineServiceId");
	    	broadbandServiceId = AppUtils.getPreference(this,"broadbandServiceId");
	    	
			Bundle extras = this.getIntent().getExtras();
			currentMode = 0; // prevent collapsing if already extended
			int mode;
			
			// Extras take priority over the saved mode, and with no saved mode mobile (2) is the
			// default; extras lacking currentMode give 0 from getInt.
			if (extras != null)
				{
				Log.i(TAG,"mode from extras");
				mode = extras.getInt("currentMode");
				}
			else
				{
				Log.i(TAG,"mode from preferences");
				mode = prefs.getInt("currentMode", 2);
				}

			// The three checks move off a mode whose service id is missing, in a fixed order; e.g.
			// with only broadband, mode 2 becomes 3 and stays, with only a landline 2 becomes 1,
			// and with no ids 2 becomes 1 and then 3.
			if (mode == 2 && mobileServiceId == null)
				{
				if (broadbandServiceId != null) mode = 3;
				else mode = 1;
				}
			if (mode == 3 && broadbandServiceId == null)
				{
				if (landlineServiceId != null) mode = 1;
				else mode = 2;
				}
			if (mode == 1 && landlineServiceId == null)
				{
				if (mobileServiceId != null) mode = 2;
				else mode = 3;
				}
	        
	        doLayout(mode);
		}

		    /**
		     * Set by doLayout on each call and read by httpGetCompleted, which changes the heights
		     * and applies them; they stay null until doLayout has run.
		     */
		    LinearLayout.LayoutParams dataParams;
		    LinearLayout.LayoutParams dataSharedParams;
		    LinearLayout.LayoutParams callParams;
		    LinearLayout.LayoutParams callSharedParams;
		    View dataPanel;
		    View dataSharedPanel;
		    View callPanel;
		    View callSharedPanel;

	/**
	 * Handles the subscriber list response: hides the spinner, stops on error, then picks the
	 * service for currentMode and fills the usage panels from it. Any JSON or null failure stops
	 * the filling where it happened and is only logged, leaving later views unchanged.
	 */
	@Override
	public void httpGetCompleted(HttpGetTask task)
	{
		Log.i(TAG,"httpGetCompleted() - " + task.toString());
		
    	progress.setVisibility(View.GONE);
    	if (task.error()) return;
		try
			{
			JSONArray services = task.jsonObject.getJSONArray("results");
			int c = services.length();
			JSONObject service = null;
			// Stops at the first service whose id matches the one stored for currentMode; if none
			// matches, service is the last entry, and with an empty list it stays null so its
			// first use below throws into the catch.
			for (int i=0; i<c; i++)
				{
	            service = services.getJSONObject(i);
				String serviceId = service.getString("serviceInternalId"); 
				Log.i(TAG,"currentMode = " + currentMode + ", serviceInternalId = " + serviceId);
				if (currentMode == 2 && serviceId.equals(mobileServiceId)) break;
				if (currentMode == 3 && serviceId.equals(broadbandServiceId)) break;
				if (currentMode == 1 && serviceId.equals(landlineServiceId)) break;
				}
			
			Log.i(TAG,"Chose currentMode = " + currentMode + ", " + service.getString("serviceInternalId") + ", " + service.getString("serviceExternalId"));
			
			// Roaming text is saved only in mobile mode, for the roaming panel's tap handler to
			// show.
			if (currentMode == 2)
			{
			String roamingText = "VOICE: " + service.getString("voiceRoamUnitsText") + " minutes used" + " - " + service.getString("voiceRoamText") + "\n\n"
					+  "DATA: " + service.getString("dataRoamUnitsText") + " used" + " - " + service.getString("dataRoamText") + "\n\n"
					+  "SMS: " + service.getString("smsRoamUnitsText") + " texts sent" + " - " + service.getString("smsRoamText");
			AppUtils.setPreference(this,"roamingText",roamingText);
			}

			TextView serviceExternalId = findViewById(R.id.serviceExternalId);
			if (serviceExternalId != null)  serviceExternalId.setText(service.getString("serviceExternalId"));

			TextView grantExpiry = findViewById(R.id.grantExpiry);
			if (grantExpiry != null)  grantExpiry.setText("Your remaining usage values until " + service.getString("billPeriodEndText"));
			
			Long dataGrant = service.getLong("dataGrant");
			Long dataUsage = service.getLong("dataUsage");
			if (currentMode == 2 && dataGrant + dataUsage == 0)  dataParams.height = 0;  // hide data panel if it's a voice-only service
			// dataParams is the object doLayout sized, so this applies that height together with
			// the override just above.
			dataPanel.setLayoutParams(dataParams);
			
			TextView dataAvailable = findViewById(R.id.mb_remaining);
			if (dataAvailable != null) dataAvailable.setText(service.getString("dataAvailableText") + " remain");

			ProgressBar dataProgress = findViewById(R.id.data_progress);
			if (dataProgress != null)
			{
			// Bars use values divided by one million and truncated, e.g. a grant of 2,500,000,000
			// gives max 2500 and a usage of 1,200,400,000 gives progress 1200.
			dataProgress.setMax((int) (dataGrant/1000/1000));
			dataProgress.setProgress((int) (dataUsage/1000/1000));
			}
			
			TextView dataUsageText = findViewById(R.id.mb_used);
			if (dataUsageText != null) dataUsageText.setText(service.getString("dataUsageText") + " used");
			

			// The shared data panel opens whenever the service has a shared grant, in any mode,
			// overriding the 0 set in doLayout.
			long dataSharedGrant = service.getLong("dataSharedGrant");
			if (dataSharedGrant > 0)  dataSharedParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			else dataSharedParams.height = 0;  // hide data panel if it's not a shared service
			dataSharedPanel.setLayoutParams(dataSharedParams);

			TextView dataSharedAvailable = findViewById(R.id.shared_mb_remaining);
			if (dataSharedAvailable != null) dataSharedAvailable.setText(service.getString("dataSharedAvailableText") + " remain");

			ProgressBar sharedDataProgress = findViewById(R.id.shared_data_progress);
			if (sharedDataProgress != null)
			{
			// The shared bar shows grant minus what is still available, e.g. grant 10,000,000,000
			// and available 4,000,000,000 give max 10000 and progress 6000.
			int max = (int) (dataSharedGrant/1000/1000);
			sharedDataProgress.setMax(max);
			sharedDataProgress.setProgress(max - (int) (service.getLong("dataSharedAvailable")/1000/1000));
			}

			TextView dataSharedUsageText = findViewById(R.id.shared_mb_used);
			if (dataSharedUsageText != null) dataSharedUsageText.setText(service.getString("dataSharedUsageText") + " used");
			
			Long voiceGrant = service.getLong("voiceGrant");
			Long voiceUsage = service.getLong("voiceUsage");
			if (voiceGrant + voiceUsage == 0 && service.getLong("voiceSharedGrant") > 0)  callParams.height = 0;  // hide call panel if there's no voice Grant or Usage and it's a shared voice plan
			callPanel.setLayoutParams(callParams);

			TextView voiceAvailable = findViewById(R.id.mins_remaining);
			if (voiceAvailable != null)
				{
				voiceAvailable.setText(service.getString("voiceAvailableText") + " minutes remain");
				// Landline mode blanks the remaining-minutes line.
				if (currentMode == 1) voiceAvailable.setText("");
				}
			
			ProgressBar voiceProgress = findViewById(R.id.call_progress);
			if (voiceProgress != null)
			{
				// Landline mode draws voiceExcess against a fixed maximum of 12000; other modes
				// draw voiceUsage against voiceGrant.
				if (currentMode == 1) 
					{
					voiceProgress.setMax(12000);
					voiceProgress.setProgress(service.getInt("voiceExcess"));
					}
				else 
					{
					voiceProgress.setMax(service.getInt("voiceGrant"));
					voiceProgress.setProgress(service.getInt("voiceUsage"));
					}
			}
			
			TextView voiceUsageText = findViewById(R.id.mins_used);
			if (voiceUsageText != null)
				{
				voiceUsageText.setText(service.getString("voiceUsageText") + " minutes used");
				// The used-minutes text likewise switches to voiceExcessText in landline mode.
				if (currentMode == 1) voiceUsageText.setText(service.getString("voiceExcessText") + " minutes used");
				}
			
			// Like shared data, the shared call panel opens only when voiceSharedGrant is
			// positive, whatever the mode.
			if (service.getLong("voiceSharedGrant") > 0)  callSharedParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			else callSharedParams.height = 0;  // hide voice shared panel if it's not a shared service
			callSharedPanel.setLayoutParams(callSharedParams);

			TextView voiceSharedAvailable = findViewById(R.id.shared_mins_remaining);
			if (voiceSharedAvailable != null) 
				{
				voiceSharedAvailable.setText(service.getString("voiceSharedAvailableText") + " minutes remain");
				if (currentMode == 1) voiceSharedAvailable.setText("");
				}
			
			
			ProgressBar sharedVoiceProgress = findViewById(R.id.shared_call_progress);
			if (sharedVoiceProgress != null)
			{
				// In landline mode only the maximum is set, so the bar keeps whatever progress it
				// already had.
				if (currentMode == 1) sharedVoiceProgress.setMax(12000);
				else
					{
					sharedVoiceProgress.setMax(service.getInt("voiceSharedGrant"));
					sharedVoiceProgress.setProgress(service.getInt("voiceSharedUsage"));
					}
			}

			TextView voiceSharedUsageText = findViewById(R.id.shared_mins_used);
			if (voiceSharedUsageText != null) voiceSharedUsageText.setText(service.getString("voiceSharedUsageText") + " minutes used");
			
			// SMS views are filled in every mode, though doLayout opens the SMS panel only in
			// mobile mode.
			TextView smsAvailable = findViewById(R.id.sms_remaining);
			if (smsAvailable != null) smsAvailable.setText(service.getString("smsAvailableText") + " texts remain");
			
			ProgressBar smsProgress = findViewById(R.id.sms_progress);
			if (smsProgress != null)
			{
				smsProgress.setMax(service.getInt("smsGrant"));
				smsProgress.setProgress(service.getInt("smsUsage"));
			}
			
			TextView smsUsageText = findViewById(R.id.sms_used);
			if (smsUsageText != null) smsUsageText.setText(service.getString("smsUsageText") + " texts used");
			
			}
		catch (Exception e) {Log.w(TAG,e);}
    	progress.setVisibility(View.GONE);
	}

	/**
	 * Animates a view open from zero height. It measures the view at full screen width with
	 * unbounded height, animates up to half that measured height, then switches to WRAP_CONTENT on
	 * the last frame so the view ends at its natural size. Duration is the target in pixels
	 * divided by display density, e.g. a 600 px target at density 3 takes 200 ms; a null view is
	 * ignored.
	 */
	public static void expand(final View v)
	{
	    if (v == null) return;

		v.measure(View.MeasureSpec.makeMeasureSpec(v.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	    final int targetHeight = v.getMeasuredHeight()/2;

	    // Height is zeroed before the view is shown so it does not appear at full size before the
	    // first frame.
	    v.getLayoutParams().height = 0;
	    v.setVisibility(View.VISIBLE);
	    Animation a = new Animation()
	    	{
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) 
	        {
	            v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
	            v.requestLayout();
	        }

	        @Override
	        public boolean willChangeBounds()
	        	{
	            return true;
	        	}
	    	};

	    // 1dp/ms
	    a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
	    v.startAnimation(a);
	}

	/**
	 * Animates a view shut from its last measured height toward zero and marks it GONE on the
	 * final frame. Duration follows the same pixels-over-density rule as expand, so a view never
	 * measured has height 0 and a zero-length animation; a null view is ignored.
	 */
	public static void collapse(final View v)
	{
	    if (v == null) return;

		final int initialHeight = v.getMeasuredHeight();
	    Animation a = new Animation()
	    	{
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) 
	        {
	            if(interpolatedTime == 1)
	            {
	                v.setVisibility(View.GONE);
	            }else
	            {
	                v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
	                v.requestLayout();
	            }
	        }

	        @Override
	        public boolean willChangeBounds()
				{
	            return true;
				}
	    	};

	    // 1dp/ms
	    a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
	    v.startAnimation(a);
	}

}
