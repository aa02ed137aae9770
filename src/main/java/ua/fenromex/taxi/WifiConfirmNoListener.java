/*
 * Click handler that sets AppPrefs.ASK_WIFI_ENABLE to false and dismisses MainActivity's
 * confirmWiFiEnabe dialog without requesting location.
 */
package ua.fenromex.taxi;

import android.view.View;

import ua.fenromex.taxi.Common.AppPrefs;

class WifiConfirmNoListener implements View.OnClickListener
{

	final MainActivity mainActivity;

	WifiConfirmNoListener(MainActivity mainActivity)
	{
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(View v)
	{
		AppPrefs.ASK_WIFI_ENABLE = false;

		mainActivity.confirmWiFiEnabe.dismiss();
	}
}
