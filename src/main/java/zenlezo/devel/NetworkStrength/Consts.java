/*
 * Holds the ad unit ID that the main activity's banner requests.
 */
package zenlezo.devel.NetworkStrength;

public class Consts {
	public static final String ADMOB_ID = "ca-app-pub-0000000000000000/0000000000";

}
