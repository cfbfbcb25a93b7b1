/*
 * Robolectric tests drive NetworkStrengthActivity against a faked SIM, cell signal and Wi-Fi scan
 * set up in setUp, then advance the main looper in 3 s ticks and read rows back through each
 * ListView's adapter. The row helpers inflate a fresh view per call, so assertions see what the
 * adapter builds now rather than what was laid out earlier. Tests cover the cellular and Wi-Fi
 * rows, the graph-type and pause buttons, per-row history, the ad footer, and the notification
 * service started from the toggle button.
 */
package zenlezo.devel.NetworkStrength;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.*;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkStrengthActivityTest {
	private Application app;
	private TelephonyManager tm;
	private WifiManager wm;
	private ActivityController<NetworkStrengthActivity> controller;
	private NetworkStrengthActivity activity;

	@Before
	public void setUp() {
		// Cleared before each test because the field is static;
		// togglingOffWithNoServiceStartedDoesNothing asserts it is still null afterwards.
		BackgroundService.bgService = null;
		app = RuntimeEnvironment.getApplication();
		tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimOperatorName("Carrier");
		shadowOf(tm).setSimCountryIso("jp");
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Cafe is scanned first, but Home is made the connected network below, so the Wi-Fi list
		// should show Home in row 0.
		scan("Cafe", -70, "Home", -55);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(wm).setConnectionInfo(info);
		controller = Robolectric.buildActivity(NetworkStrengthActivity.class).setup();
		activity = controller.get();
		// Only the GSM part carries a reading, -73 dBm. It is set after the activity is built, and
		// the tests read it only after a tick().
		shadowOf(tm).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(-73, 0, Integer.MAX_VALUE),
				new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
	}

	/** Sets the visible access points: SSID, level pairs. */
	private void scan(Object... apList) {
		List<ScanResult> results = new ArrayList<>();
		// Each pair gets a distinct BSSID and a frequency of 2412 + i, where i steps by 2. For
		// scan("Cafe", -70, "Home", -55), Cafe gets 2412 MHz and Home gets 2414 MHz, which is the
		// figure the Wi-Fi row test expects.
		for (int i = 0; i < apList.length; i += 2) {
			results.add(ShadowScanResult.newInstance((String) apList[i], "02:00:00:00:00:0" + i, "[ESS]", (Integer) apList[i + 1], 2412 + i));
		}
		shadowOf(wm).setScanResults(results);
	}

	private void tick() {
		// Advances the paused main looper's clock by 3 s and runs every posted task that falls
		// due, which is how the tests let the activity refresh its lists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	private ListView list(int id) {
		return activity.findViewById(id);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private Bitmap image(View row, int id) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
	}

	private View row(int listId, int position) {
		ListView list = list(listId);
		// A null convertView makes the adapter build a new row each time, independent of any
		// recycled view.
		return list.getAdapter().getView(position, null, list);
	}

	private ItemData item(int listId, int position) {
		return (ItemData) list(listId).getAdapter().getItem(position);
	}

	@Test
	public void signalRowShowsOperatorNetworkTypeAndDbm() {
		tick();
		View row = row(R.id.list1, 0);
		// The label is the country ISO, a colon, the operator name, " / ", then the network-type
		// name.
		assertEquals("jp:Carrier / LTE", text(row, R.id.text));
		assertEquals("-73dBm", text(row, R.id.text2));
	}

	@Test
	public void wifiListShowsNoRowsWhileWifiIsOffAndPutsConnectedAccessPointFirst() {
		wm.setWifiEnabled(false);
		tick();
		// With Wi-Fi off, the Wi-Fi list is left with no adapter at all rather than an empty one.
		assertNull(list(R.id.list2).getAdapter());
		wm.setWifiEnabled(true);
		tick();
		assertEquals(2, list(R.id.list2).getAdapter().getCount());
		View home = row(R.id.list2, 0);
		assertEquals("SSID:Home", text(home, R.id.text));
		assertEquals("-55dBm", text(home, R.id.text2));
		assertEquals("2414MHz / [ESS]", text(home, R.id.text3));
		// The icon follows the level: Home at -55 dBm gets icon_wifi_, and Cafe at -70 dBm gets
		// icon_wifi_2_.
		assertEquals(R.drawable.icon_wifi_, shadowOf(image(home, R.id.imageView1)).getCreatedFromResId());
		View cafe = row(R.id.list2, 1);
		assertEquals("SSID:Cafe", text(cafe, R.id.text));
		assertEquals(R.drawable.icon_wifi_2_, shadowOf(image(cafe, R.id.imageView1)).getCreatedFromResId());
		// A cellular row is passed in as convertView. The measured height check shows that the
		// returned Wi-Fi row still has a visible third text line.
		View recycled = list(R.id.list2).getAdapter().getView(0, row(R.id.list1, 0), list(R.id.list2));
		recycled.measure(0, 0);
		assertTrue(recycled.findViewById(R.id.text3).getMeasuredHeight() > 0);
	}

	@Test
	public void graphTypeButtonSwitchesBetweenBarAndHistoryLineAtOnce() {
		tick();
		// Records the bar-mode bitmap width so the second click can be checked to restore it.
		int barWidth = image(row(R.id.list2, 0), R.id.image).getWidth();
		activity.findViewById(R.id.button1).performClick();
		// In history mode, both lists draw 1000-pixel-wide bitmaps straight after the click,
		// without waiting for a tick.
		assertEquals(1000, image(row(R.id.list2, 0), R.id.image).getWidth());
		assertEquals(1000, image(row(R.id.list1, 0), R.id.image).getWidth());
		assertEquals(R.drawable.icon1, shadowOf(activity.findViewById(R.id.button1).getBackground()).getCreatedFromResId());
		activity.findViewById(R.id.button1).performClick();
		assertEquals(barWidth, image(row(R.id.list2, 0), R.id.image).getWidth());
		assertEquals(R.drawable.icon2, shadowOf(activity.findViewById(R.id.button1).getBackground()).getCreatedFromResId());
	}

	@Test
	public void pauseButtonStopsAndRestartsTheRefresh() {
		tick();
		// Each refresh installs a new adapter, so adapter identity shows whether a refresh ran:
		// while paused the same one stays, and after resuming it is replaced.
		Object adapter = list(R.id.list2).getAdapter();
		activity.findViewById(R.id.button2).performClick();
		assertEquals(android.R.drawable.ic_media_play, shadowOf(activity.findViewById(R.id.button2).getBackground()).getCreatedFromResId());
		tick();
		assertSame(adapter, list(R.id.list2).getAdapter());
		activity.findViewById(R.id.button2).performClick();
		tick();
		assertNotSame(adapter, list(R.id.list2).getAdapter());
	}

	@Test
	public void historyFollowsEachRowAcrossRebuilds() {
		tick();
		scan("Home", -60, "Cafe", -80);
		tick();
		// After two ticks the history already holds 100 entries, and the newest two sit at indices
		// 98 and 99.
		List<Integer> cellular = item(R.id.list1, 0).getHistory();
		assertEquals(100, cellular.size());
		assertEquals(List.of(-3, -3), cellular.subList(98, 100));
		// Wi-Fi entries are stored 30 above the dBm reading: Home's -55 then -60 become -25 and
		// -30. Cafe's -70 then -80 become -40 and -50 while it stays in row 1, so history follows
		// the access point across rebuilds.
		assertEquals(List.of(-25, -30), item(R.id.list2, 0).getHistory().subList(98, 100));
		assertEquals(List.of(-40, -50), item(R.id.list2, 1).getHistory().subList(98, 100));
		assertEquals(100, item(R.id.list2, 1).getHistory().size());
	}

	@Test
	public void networkTypeLabelsAndBarLengthClamps() {
		assertEquals("HSPA+", Func.getNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP));
		// An NR network type has no label of its own and falls back to "unknown".
		assertEquals("unknown", Func.getNetworkType(TelephonyManager.NETWORK_TYPE_NR));
		scan("Strong", -10, "Weak", -200);
		tick();
		int barWidth = BitmapFactory.decodeResource(app.getResources(), R.drawable.bar).getWidth();
		// Both an overly strong (-10) and an overly weak (-200) level give a bar image exactly as
		// wide as the bar drawable.
		assertEquals(barWidth, image(row(R.id.list2, 0), R.id.image).getWidth());
		assertEquals(barWidth, image(row(R.id.list2, 1), R.id.image).getWidth());
	}

	@Test
	public void bannerSitsInTheFooterAndFollowsTheLifecycleToDestroy() {
		LinearLayout footer = activity.findViewById(R.id.listViewFooter);
		assertTrue(footer.getChildAt(0) instanceof AdView);
		// The footer child is the same instance the activity holds in its adView field. The
		// lifecycle run that follows must finish without throwing.
		assertSame(footer.getChildAt(0), ReflectionHelpers.getField(activity, "adView"));
		controller.pause().stop().destroy();
	}

	@Test
	public void residentNotificationListsAccessPointsUntilToggledOff() {
		activity.findViewById(R.id.toggleButton1).performClick();
		// Robolectric only records the start request, so the test builds and starts the service
		// itself from that intent.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), start.getComponent().getClassName());
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("NetworkStrength", n.extras.getString(Notification.EXTRA_TITLE));
		// The notification lines follow scan order (Cafe then Home) in "SSID:LEVELdBm" form, not
		// the connected-first order of the on-screen list.
		assertArrayEquals(new CharSequence[] {"Cafe:-70dBm", "Home:-55dBm"}, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
		assertEquals(NetworkStrengthActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// The service schedules an RTC alarm 3000 ms ahead that targets BackgroundService again,
		// which keeps the notification refreshing.
		assertEquals(ShadowSystem.currentTimeMillis() + 3000, alarm.triggerAtTime);
		assertEquals(BackgroundService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		activity.findViewById(R.id.toggleButton1).performClick();
		// Toggling off both cancels the pending alarm and makes the service stop itself. Only
		// destroying the service removes notification 1.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void togglingOffWithNoServiceStartedDoesNothing() {
		activity.findViewById(R.id.toggleButton1).performClick();
		activity.findViewById(R.id.toggleButton1).performClick();
		// Switching on and then off while no service was ever created leaves the static reference
		// null.
		assertNull(BackgroundService.bgService);
	}
}
