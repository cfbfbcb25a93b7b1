/*
 * Turns a TelephonyManager network-type constant into a short label; both the activity and the
 * background service pass it the value of getNetworkType, and it keeps no state.
 */
package zenlezo.devel.NetworkStrength;

import android.telephony.TelephonyManager;

public class Func {
	
	public static String getNetworkType(int iNetworkType) {
		
		String sNetworkType = "";
		
		// Each case sets one label and breaks, so NETWORK_TYPE_HSPAP gives "HSPA+".
		switch (iNetworkType){
        case TelephonyManager.NETWORK_TYPE_CDMA: sNetworkType = "CDMA"; break;
        case TelephonyManager.NETWORK_TYPE_EVDO_0: sNetworkType = "EVDO revision 0"; break;
        case TelephonyManager.NETWORK_TYPE_EVDO_A: sNetworkType = "EVDO revision A"; break;
        case TelephonyManager.NETWORK_TYPE_EVDO_B: sNetworkType = "EVDO revision B"; break;
        case TelephonyManager.NETWORK_TYPE_1xRTT: sNetworkType = "1xRTT"; break;
        case TelephonyManager.NETWORK_TYPE_IDEN: sNetworkType = "iDen"; break;
        case TelephonyManager.NETWORK_TYPE_HSUPA: sNetworkType = "HSUPA"; break;
        case TelephonyManager.NETWORK_TYPE_UMTS: sNetworkType = "UMTS"; break;
        case TelephonyManager.NETWORK_TYPE_HSDPA: sNetworkType = "HSDPA"; break;
        case TelephonyManager.NETWORK_TYPE_HSPA: sNetworkType = "HSPA"; break;
        case TelephonyManager.NETWORK_TYPE_GPRS: sNetworkType = "GPRS"; break;
        case TelephonyManager.NETWORK_TYPE_EDGE: sNetworkType = "EDGE"; break;
        case TelephonyManager.NETWORK_TYPE_EHRPD: sNetworkType = "eHRPD"; break;
        case TelephonyManager.NETWORK_TYPE_HSPAP: sNetworkType = "HSPA+"; break;
        case TelephonyManager.NETWORK_TYPE_LTE: sNetworkType = "LTE"; break;
        // Any constant not listed, including NETWORK_TYPE_UNKNOWN and types added in later
        // platform versions, yields "unknown", so the result is never empty.
        default: sNetworkType = "unknown"; break;
        }
		
		return sNetworkType;
	}


}
