// Stand-in for Google Mobile Ads' AdView: a plain empty View that sits where the banner goes.
// The ads SDK needs Google Play services and an ad server, neither of which can be had here,
// so it loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}
	public void setAdUnitId(String adUnitId) {}
	public void setAdSize(AdSize adSize) {}
	public void loadAd(AdRequest request) {}
	public void pause() {}
	public void resume() {}
	public void destroy() {}
}
