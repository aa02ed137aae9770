/*
 * Click handler that sets AppPrefs.ASK_WIFI_ENABLE to true, calls MainActivity.locationRequest,
 * and only then dismisses the confirmWiFiEnabe dialog.
 */
package ua.fenromex.taxi;

import android.view.View;

import ua.fenromex.taxi.Common.AppPrefs;

class WifiConfirmYesListener implements View.OnClickListener
{
	final MainActivity mainActivity;

	WifiConfirmYesListener(MainActivity mainActivity)
	{
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(View v)
	{
		AppPrefs.ASK_WIFI_ENABLE = true;

		mainActivity.locationRequest();

		mainActivity.confirmWiFiEnabe.dismiss();
	}
}
