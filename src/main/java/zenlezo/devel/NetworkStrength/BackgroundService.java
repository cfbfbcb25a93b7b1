/*
 * On each start, posts notification 1, whose expanded inbox view lists the access points from the
 * latest Wi-Fi scan with their level in dBm. It then sets a one-shot alarm that starts this
 * service again 3000 ms later, so a chain of alarms keeps the notification fresh. A phone-state
 * listener keeps gCdmaDbm current. The static bgService lets stopResidentIfActive cancel the
 * pending alarm and stop the service, and onDestroy unregisters the listener and removes the
 * notification.
 */
package zenlezo.devel.NetworkStrength;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

public class BackgroundService extends Service{
	WifiManager wifi;
	Context mContext;
	TelephonyManager telManager;
	private final int REPEAT_INTERVAL = 3000;
	
	private String sSimOperator = "";
	private String sNetworkType = "";
	NotificationCompat.Builder noti_builder;
	NotificationManager noti_manager;
	/**
	 * Assigned in onStart, so it stays null until the system has started the service once.
	 */
	public static BackgroundService bgService = null;
	private int gCdmaDbm = 0;
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
        Intent iintent = new Intent(this, NetworkStrengthActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, iintent, PendingIntent.FLAG_UPDATE_CURRENT);
		Resources res = getResources();
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		
		NotificationCompat.Builder noti_builder = new NotificationCompat.Builder(getApplicationContext());
        noti_builder.setContentIntent(contentIntent);
        noti_builder.setTicker(res.getString(R.string.app_name));
        noti_builder.setSmallIcon(R.drawable.ic_launcher);
        noti_builder.setContentTitle(res.getString(R.string.app_name));
        noti_builder.setLargeIcon(largeIcon);
        // The notification is built through the style, so the lines added below show when it is
        // expanded.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(noti_builder);
        inboxStyle.setBigContentTitle(res.getString(R.string.app_name));

        bgService = this;
        mContext = this;
        telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Keeps gCdmaDbm updated for as long as the listener stays registered; onDestroy
        // unregisters it.
        telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        sNetworkType = Func.getNetworkType(telManager.getNetworkType());
        sSimOperator = telManager.getSimCountryIso() + ":" + telManager.getSimOperatorName();

        WifiManager wifi;
		wifi = (WifiManager) this.getSystemService(this.WIFI_SERVICE);
		if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			WifiInfo wpinfo = wifi.getConnectionInfo();
			String nowConnectingSSID = wpinfo.getSSID();
			// startScan only requests a scan; getScanResults returns the results last delivered,
			// which can come from an earlier scan.
			wifi.startScan();
			List<ScanResult> apList = wifi.getScanResults();
			// one inbox line per visible access point
			for (int i = 0; i < apList.size(); i++) {
        		int lv = Math.abs(apList.get(i).level) * 10 - 200;
				if (lv <= 0) lv = 0;
				inboxStyle.addLine(apList.get(i).SSID + ":" + apList.get(i).level + "dBm");
			}
		}

		noti_manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// onDestroy cancels this same ID, and each new notify with it replaces the previous
		// notification instead of adding another.
		int mNotificationId = 1;
		noti_manager.notify(mNotificationId, inboxStyle.build());

		makeNextPlan();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		noti_builder = new NotificationCompat.Builder(this.getApplicationContext());		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// telManager and noti_manager are assigned in onStart, so this relies on that having run.
		telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		int mNotificationId = 1;
		noti_manager.cancel(mNotificationId);
	}
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void scheduleNextTime() {
        long now = System.currentTimeMillis();
        // Request code -1 and an intent to this class match the PendingIntent that stopResident
        // rebuilds, which is how its cancel finds this alarm.
        PendingIntent p = PendingIntent.getService(this, -1, new Intent(this, BackgroundService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        // RTC does not wake the device; if now is T, the next start is due at T + 3000.
        am.set(AlarmManager.RTC, now + getIntervalMS(), p);
    }
    protected long getIntervalMS() { return REPEAT_INTERVAL; }
    public void makeNextPlan() {

        scheduleNextTime();
    }

    
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			// GSM reports signal in ASU, mapped to dBm as 2*ASU - 113, so ASU 20 gives -73 dBm;
			// the CDMA value is already in dBm.
			if (signalStrength.isGsm()) { 
				gCdmaDbm = signalStrength.getGsmSignalStrength();
				gCdmaDbm = (2*gCdmaDbm) - 113;
			} else {
				gCdmaDbm = signalStrength.getCdmaDbm();
			}
		}
	};

    public static void stopResidentIfActive(Context context) {
    	if (bgService != null) bgService.stopResident(context);
    }

	/**
	 * The alarm is cancelled before stopSelf so no pending start revives the service after it
	 * stops.
	 */
	public void stopResident(Context context) {
        Intent intent = new Intent(this, BackgroundService.class);
        PendingIntent p = PendingIntent.getService(this, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(p);
        p.cancel();
        this.stopSelf();
    }
    public BackgroundService startResident(Context context) {
        // The system creates or reuses its own service instance for this intent; the object this
        // is called on only supplies its class.
        Intent intent = new Intent(context, getClass());
        intent.putExtra("type", "start");
        context.startService(intent);
        return this;
    }
}
