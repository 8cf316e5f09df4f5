// Stand-in for the old ad SDK's banner view, which no registry serves and which is not rebuilt
// here: a plain grey view of the banner's size that loads and shows no ad.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private final AdSize size;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		size = adSize;
		setBackgroundColor(Color.DKGRAY);
	}

	/** Asks for nothing: there is no ad service here. */
	public void loadAd(AdRequest request) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (size.width * density), (int) (size.height * density));
	}
}
