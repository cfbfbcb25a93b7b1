/*
 * Drives the main screen. While the screen is resumed and not paused, a Handler chain calls doLoop
 * every 3000 ms to rebuild two lists: one cellular row from the SIM operator, network type and the
 * dBm kept current by a signal listener, and one row per Wi-Fi scan result. Every refresh makes
 * new ItemData objects and adapters but hands each row the history list of its previous row, so
 * the graphs keep growing across refreshes. Two buttons switch the graph type and pause or resume
 * the chain, and a toggle starts or stops BackgroundService. onPause unregisters the listener and
 * removes the pending tick.
 */
package zenlezo.devel.NetworkStrength;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class NetworkStrengthActivity extends Activity implements View.OnClickListener{
	WifiManager wifi;
	Context mContext;
	TelephonyManager telManager;
	private final int REPEAT_INTERVAL = 3000;
	
	private String sSimOperator = "";
	private String sNetworkType = "";
	private ListView listView = null;
	private ListView listView2 = null;
	private ToggleButton tglButton;
	private Button button1;
	private Button button2;
	private int gCdmaDbm = 0;
	/**
	 * 1 while refreshing, 0 while paused by button2.
	 */
	private int giPlayStatus = 1;
	/**
	 * 1 draws bars; any other value draws the history line graph.
	 */
	private int giGraphType = 1;

	private AdView adView;
	private Handler handler = new Handler();
	private Runnable runnable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
        listView = (ListView) findViewById(R.id.list1);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listViewFooter = inflater.inflate(R.layout.item_footer, null);
        listView.addFooterView(listViewFooter);
		
        button1 = (Button) findViewById(R.id.button1);
        button1.setOnClickListener(this);        
        button2 = (Button) findViewById(R.id.button2);
        button2.setOnClickListener(this);        
        tglButton = (ToggleButton) findViewById(R.id.toggleButton1);
        tglButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				Log.d("ToggleButton", "call OnCheckdChangeListener");
				if (isChecked) {
					// Prevents a second start when the service already runs, for example when
					// onResume sets the toggle to match.
					if (! isServiceRunning()) {
						// This instance only supplies the class for startService; the system makes
						// its own instance.
						BackgroundService service = new BackgroundService(); 
						service.startResident(mContext);
					}
				} else {
					// Does nothing if no service instance has started in this process.
					BackgroundService.stopResidentIfActive(mContext);
				}
			}
        });

        adView = new AdView(this);
        adView.setAdUnitId(Consts.ADMOB_ID);
        adView.setAdSize(AdSize.BANNER);  

        AdRequest request = new AdRequest.Builder()
	    	.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	    	.build();

        LinearLayout rootLayout = (LinearLayout)findViewById(R.id.listViewFooter);
        
        rootLayout.addView(adView);
        adView.loadAd(request);
	}
	
	@Override
	public void onStart(){
	super.onStart();
	    EasyTracker.getInstance().activityStart(this);
	}
	

	
	@Override
	public void onPause() {
		// telManager is assigned in onResume, which always precedes onPause.
		telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// Removes the pending tick so no refresh runs while paused; the runnable is then dropped
		// and onResume builds a new one.
		handler.removeCallbacks(runnable);

		if (adView != null) adView.pause();
		
		if (runnable != null) {
			runnable = null;
		}

		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
				
		mContext = this;
        telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        sNetworkType = Func.getNetworkType(telManager.getNetworkType());
        sSimOperator = telManager.getSimCountryIso() + ":" + telManager.getSimOperatorName();
		
        // setChecked fires the change listener when the state changes, so the toggle's guard keeps
        // this sync from starting a service that already runs.
        if (isServiceRunning()) {
        	tglButton.setChecked(true);
        } else {
        	tglButton.setChecked(false);
        }
        
		if (adView != null) adView.resume();

		// The runnable reposts itself after each doLoop, so a single post keeps refreshes going
		// every 3000 ms until its callbacks are removed.
		if (runnable == null) {
			runnable = new Runnable() { public void run() {
				NetworkStrengthActivity.this.doLoop();
				if (handler != null) {
					handler.postDelayed(this, REPEAT_INTERVAL);
				}
			}};
		}
		handler.postDelayed(runnable, REPEAT_INTERVAL);
	}
	
	@Override
	public void onDestroy() {
		if (adView != null) adView.destroy();
		
		super.onDestroy();
	}
	
	private void doLoop() {
    	// Bar length from the cellular dBm: -73 gives 730 - 600 = 130, and anything from -60 up to
    	// 0 gives 0.
    	int lv = Math.abs(gCdmaDbm) * 10 - 600;
		if (lv <= 0) lv = 0;
    	ListItemAdapter customAdapter;

    	// carry the signal history over from the previous adapter
    	ArrayList<Integer> history = null;
		if (listView != null) {
			if (listView.getAdapter() != null) {
				// Row 0 of the previous adapter is the cellular row; its history list is reused
				// below so the new item appends to it.
				ItemData item_tmp = (ItemData)listView.getAdapter().getItem(0);
				history = item_tmp.getHistory();
			}
		}

		List<ItemData> objects = new ArrayList<ItemData>();
		
		ItemData item = new ItemData();
		if (history != null) {
			item.setHistory(history);
		}
		item.setTextData1(1, sSimOperator, sNetworkType, gCdmaDbm, lv);
		objects.add(item);

		// A new adapter on each tick picks up the current giGraphType.
		customAdapter = new ListItemAdapter(getBaseContext(), 0, objects, giGraphType,this, null);
		listView = (ListView) findViewById(R.id.list1);
        listView.setAdapter(customAdapter);

		WifiManager wifi;
		wifi = (WifiManager) this.getSystemService(this.WIFI_SERVICE);
		if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			WifiInfo wpinfo = wifi.getConnectionInfo();
			// Since Android 4.2 getSSID quotes the name, while ScanResult.SSID has no quotes.
			String nowConnectingSSID = wpinfo.getSSID().replaceAll("^\"(.*)\"$", "$1");
			wifi.startScan();
			List<ScanResult> apList = wifi.getScanResults();
			
			ItemData item1;
			List<ItemData> objects1 = new ArrayList<ItemData>();
			for (int i = 0; i < apList.size(); i++) {
				history = null;
				String SSID;
				// listView2 is null until the first Wi-Fi pass; after that, history is looked up
				// by SSID, so access points that share an SSID all take the first matching row's
				// list.
				if (listView2 != null) {
				int cnt = listView2.getAdapter().getCount();
				for (int j = 0; j < cnt; j++) {
					ItemData item_tmp = (ItemData)listView2.getAdapter().getItem(j);
		        	SSID = item_tmp.getSSID();
					if (apList.get(i).SSID.equals(SSID)) {
						history = item_tmp.getHistory();
						break;
					}
				}
				}

		    	// Wi-Fi bar length: -65 dBm gives 650 - 200 = 450, and -20 or stronger gives 0.
		    	lv = Math.abs(apList.get(i).level) * 10 - 200;
				if (lv <= 0) lv = 0;
				item1 = new ItemData();
				if (history != null) item1.setHistory(history);
				boolean isConnecting = false;
				// The connected network is matched by SSID once its quotes are stripped above.
				if (apList.get(i).SSID.equals(nowConnectingSSID)) isConnecting = true;
				item1.setTextData2(2, apList.get(i).SSID, apList.get(i).frequency, apList.get(i).capabilities, apList.get(i).level, lv, isConnecting);
				// the connected access point goes to the top of the list
				if (apList.get(i).SSID.equals(nowConnectingSSID)) {
					objects1.add(0, item1);
				} else {
					objects1.add(item1);
				}
			}
			customAdapter = new ListItemAdapter(this, 0, objects1, giGraphType, this, wifi);
			listView2 = (ListView) findViewById(R.id.list2);

	        listView2.setAdapter(customAdapter);
		}
	}

	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			if (signalStrength.isGsm()) { 
				gCdmaDbm = signalStrength.getGsmSignalStrength();
				gCdmaDbm = (2*gCdmaDbm) - 113;
			} else {
				gCdmaDbm = signalStrength.getCdmaDbm();
			}
		}
	};

	@Override
	public void onClick(View view) {
		if (view == button1) {
			if (giGraphType == 1) {
				giGraphType = 2;
				button1.setBackgroundResource(R.drawable.icon1);
			} else {
				giGraphType = 1;
				button1.setBackgroundResource(R.drawable.icon2);
			}
			// Redraws at once with the new graph type instead of waiting for the next tick.
			doLoop();
		} else if (view == button2) {
			if (giPlayStatus == 1) {
				giPlayStatus = 0;
				button2.setBackgroundResource(android.R.drawable.ic_media_play);
				// Only the pending tick is removed; runnable is kept so resuming can post it
				// again.
				handler.removeCallbacks(runnable);
			} else {
				giPlayStatus = 1;
				button2.setBackgroundResource(android.R.drawable.ic_media_pause);
				// onResume may have posted a tick meanwhile; dropping it keeps to one chain.
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, REPEAT_INTERVAL);
			}
		}
	}
	
	private boolean isServiceRunning() {
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; the match is by fully qualified class
        // name, so this string must follow any rename or move of BackgroundService.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for(ActivityManager.RunningServiceInfo info : services) {
            if("zenlezo.devel.NetworkStrength.BackgroundService".equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
	}
	
	@Override
	public void onStop() {
    super.onStop(); 
    EasyTracker.getInstance().activityStop(this);
    // Dropping the reference makes the next onResume create a fresh runnable.
    if (runnable != null) runnable = null;
}

}
