/*
 * Lets the app be tried from the command line. main checks the words with parse first, so bad
 * input prints the usage and exits with 2 before Robolectric starts. It then hands the words to
 * the sandboxed copy of the class through the start.args system property. run() parses them again,
 * fakes the telephony and Wi-Fi state, builds the activity, calls step after start and after each
 * tap, and finally renders the window into a PNG. runServices stands in for the system: it
 * delivers service starts, destroys a stopped service, and reports what is running to
 * ActivityManager.
 */
package zenlezo.devel.NetworkStrength;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.*;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Launcher, not a test: starts NetworkStrengthActivity under Robolectric as Android would, plays the
 * device's part with the state given on the command line (key=value words), applies the taps in
 * order with a 3 s tick after each, and prints what the screen shows. Run through JUnit, which
 * Robolectric needs: see the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	static final String USAGE = "usage: [asu=N] [operator=NAME] [country=ISO] [type=N] [wifi=on|off]"
			+ " [ap=SSID,LEVEL_DBM,FREQ_MHZ,CAPABILITIES]... [connected=SSID] [tap=button1|button2|toggleButton1]... [png=FILE]";
	/**
	 * Only these keys are accepted; any other word makes parse throw.
	 */
	static final List<String> KEYS = List.of("asu", "operator", "country", "type", "wifi", "ap", "connected", "tap", "png");
	static final List<String> TAPS = List.of("button1", "button2", "toggleButton1");

	public static void main(String[] args) {
		try {
			parse(args);
		} catch (RuntimeException e) {
			System.err.println(USAGE);
			System.exit(2);
		}
		// The sandbox loads its own copy of this class: only system properties reach it.
		System.setProperty("start.args", String.join("\n", args));
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure f : result.getFailures()) System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	static Map<String, List<String>> parse(String[] args) {
		Map<String, List<String>> m = new HashMap<>();
		for (String a : args) {
			String[] kv = a.split("=", 2);
			// A word without '=' or with an unknown key is rejected. A repeated key collects every
			// value in order, so "asu=5 asu=9" keeps both and one() returns the last, 9.
			if (kv.length < 2 || !KEYS.contains(kv[0])) throw new IllegalArgumentException(a);
			m.computeIfAbsent(kv[0], k -> new ArrayList<>()).add(kv[1]);
		}
		// These parses are run only to reject non-numeric values early; their results are
		// discarded.
		Integer.parseInt(one(m, "asu", "0"));
		Integer.parseInt(one(m, "type", "0"));
		if (!List.of("on", "off").contains(one(m, "wifi", "on"))) throw new IllegalArgumentException("wifi");
		for (String ap : all(m, "ap")) {
			// The limit of 4 leaves any commas in the capabilities: "Cafe,-70,2412,[ESS],x" has
			// the capabilities "[ESS],x".
			String[] f = ap.split(",", 4);
			if (f.length < 4) throw new IllegalArgumentException(ap);
			Integer.parseInt(f[1]);
			Integer.parseInt(f[2]);
		}
		for (String t : all(m, "tap")) if (!TAPS.contains(t)) throw new IllegalArgumentException(t);
		return m;
	}

	static String one(Map<String, List<String>> m, String key, String dflt) {
		List<String> v = all(m, key);
		return v.isEmpty() ? dflt : v.get(v.size() - 1);
	}

	static List<String> all(Map<String, List<String>> m, String key) {
		return m.getOrDefault(key, List.of());
	}

	private Application app;
	private ServiceController<BackgroundService> service;

	@Test
	public void run() throws Exception {
		// Recovers the words main placed in the system property, because this sandboxed class
		// cannot see main's arguments.
		Map<String, List<String>> m = parse(System.getProperty("start.args", "").split("\n", -1));
		app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimOperatorName(one(m, "operator", ""));
		shadowOf(tm).setSimCountryIso(one(m, "country", ""));
		shadowOf(tm).setNetworkType(Integer.parseInt(one(m, "type", "0")));
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(one(m, "wifi", "on").equals("on"));
		List<ScanResult> scans = new ArrayList<>();
		for (String ap : all(m, "ap")) {
			String[] f = ap.split(",", 4);
			// The BSSID's last byte is the access point's index in two hex digits, so each access
			// point gets a distinct BSSID.
			scans.add(ShadowScanResult.newInstance(f[0], String.format("02:00:00:00:00:%02x", scans.size()), f[3],
					Integer.parseInt(f[1]), Integer.parseInt(f[2])));
		}
		shadowOf(wm).setScanResults(scans);
		if (m.containsKey("connected")) {
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setSSID(one(m, "connected", ""));
			shadowOf(wm).setConnectionInfo(info);
		}
		// Alarms then fire their PendingIntents as the looper clock passes their trigger time, so
		// the service's 3 s alarm restarts it during a step.
		ShadowAlarmManager.setAutoSchedule(true);

		NetworkStrengthActivity activity = Robolectric.buildActivity(NetworkStrengthActivity.class).setup().get();
		if (m.containsKey("asu")) {
			int asu = Integer.parseInt(one(m, "asu", "0"));
			// ASU is turned into GSM dBm as 2 * asu - 113, so asu=20 gives -73 dBm. Without an asu
			// word, the default signal strength is left in place.
			shadowOf(tm).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(),
					new CellSignalStrengthGsm(2 * asu - 113, 0, Integer.MAX_VALUE), new CellSignalStrengthWcdma(),
					new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
		}
		step(activity, "start");
		for (String t : all(m, "tap")) {
			// A tap name is looked up as a view id of the same name, and parse has already limited
			// it to TAPS.
			activity.findViewById(activity.getResources().getIdentifier(t, "id", app.getPackageName())).performClick();
			step(activity, "tap " + t);
		}
		View root = activity.getWindow().getDecorView();
		// The decor view is drawn at its laid-out size, and the NATIVE graphics mode makes the
		// canvas produce real pixels. The PNG defaults to target/screen.png.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String png = one(m, "png", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + png);
	}

	/** Lets the system start services, ticks 3 s (alarms fall due), then prints the screen. */
	private void step(NetworkStrengthActivity activity, String label) {
		// Runs before the tick to deliver starts requested by the last tap, and again after it to
		// deliver starts from alarms that fell due.
		runServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		runServices();
		System.out.println("== " + label);
		printList(activity.findViewById(R.id.list1), "list1");
		printList(activity.findViewById(R.id.list2), "list2");
		System.out.println("toggleButton1: " + (((ToggleButton) activity.findViewById(R.id.toggleButton1)).isChecked() ? "on" : "off"));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		if (n != null) {
			System.out.println("notification 1: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
			CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
			for (CharSequence line : lines == null ? new CharSequence[0] : lines) System.out.println("  " + line);
		}
	}

	/** The system's part: start intents reach the one running service; a service that stopped itself is destroyed. */
	private void runServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Only one controller is kept; later intents reach the same instance through
			// withIntent, always with start id 1.
			if (service == null) service = Robolectric.buildService(BackgroundService.class, intent).create();
			service.withIntent(intent).startCommand(0, 1);
		}
		// A service that called stopSelf is destroyed and forgotten, so the next start intent
		// creates a fresh one.
		if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
			service.destroy();
			service = null;
		}
		// The running-service list tells ActivityManager that BackgroundService runs exactly while
		// a controller is kept, and it is empty otherwise.
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		if (service != null) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, BackgroundService.class);
			running.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}

	private static void printList(ListView list, String name) {
		// Footer views are subtracted so that only data rows are printed and cast to ItemData. A
		// missing adapter counts as zero rows.
		int rows = list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
		System.out.println(name + ": " + rows + " row(s)");
		for (int i = 0; i < rows; i++) {
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder sb = new StringBuilder(" ");
			for (int id : new int[] {R.id.text, R.id.text2, R.id.text3}) {
				CharSequence text = ((TextView) row.findViewById(id)).getText();
				// Empty text views are skipped, so a row prints only the fields it actually shows.
				if (text.length() > 0) sb.append(" | ").append(text);
			}
			if (((ItemData) list.getAdapter().getItem(i)).getIsConnecting()) sb.append(" | connected");
			System.out.println(sb);
		}
	}
}
