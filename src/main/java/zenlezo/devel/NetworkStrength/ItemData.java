/*
 * Holds one list row: its texts, bar level, network type (callers pass 1 for cellular and 2 for
 * Wi-Fi), SSID, and a 100-sample signal history that the adapter graphs.
 */
package zenlezo.devel.NetworkStrength;

import java.util.ArrayList;

public class ItemData {

	private String textData_;
	private String textData2_;
	private String textData3_;
	private int lv_;
	private boolean isConnecting_;
	private int networkType_;
	private String SSID_;
	private ArrayList<Integer> history_ = new ArrayList<Integer>();

	/**
	 * Samples start at -100, which the graph clamps to its bottom edge.
	 */
	public ItemData() {
		for (int i = 0; i < 100; i++) {
			history_.add(-100);
		}
		
	}
	public void setTextData1(int networkType, String SSID, String type, int level, int lv) {
		textData_ = SSID + " / " + type;
		textData2_ = level + "dBm";
		lv_ = lv;
		SSID_ = SSID;
		networkType_ = networkType;

		// Each update appends one sample and drops the oldest, so the length stays the same; a
		// cellular -73 dBm is stored as -3.
		history_.add(level + 70);
		history_.remove(0);
	}
	public void setTextData2(int networkType, String SSID, int freq, String capa, int level, int lv, boolean isConnecting) {
		textData_ = "SSID:" + SSID;
		textData2_ = level + "dBm";
		textData3_ = freq + "MHz" + " / " + capa;
		lv_ = lv;
		SSID_ = SSID;
		networkType_ = networkType;
		isConnecting_ = isConnecting;
		
		// Wi-Fi levels are offset by 30, so -65 dBm is stored as -35.
		history_.add(level + 30);
		history_.remove(0);
	}
	public String getTextData() {
		return textData_;
	}
	public String getTextData2() {
		return textData2_;
	}
	public String getTextData3() {
		return textData3_;
	}
	public int getLv() {
		return lv_;
	}
	public boolean getIsConnecting() {
		return isConnecting_;
	}
	public int getNetworkType() {
		return networkType_;
	}
	public String getSSID() {
		return SSID_;
	}
	public ArrayList<Integer> getHistory() {
		return history_;
	}
	public void setHistory(ArrayList<Integer> history) {
		history_ = history;
	}

}
