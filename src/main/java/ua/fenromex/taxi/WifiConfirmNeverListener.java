/*
 * Click handler that sets AppPrefs.DONT_ASK_WIFI_ENABLE to true, then dismisses MainActivity's
 * confirmWiFiEnabe dialog.
 */
package ua.fenromex.taxi;

import android.view.View;

import ua.fenromex.taxi.Common.AppPrefs;

class WifiConfirmNeverListener implements View.OnClickListener
{
	final MainActivity mainActivity;

	WifiConfirmNeverListener(MainActivity mainActivity)
	{
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(View v)
	{
		AppPrefs.DONT_ASK_WIFI_ENABLE = true;

		mainActivity.confirmWiFiEnabe.dismiss();
	}
}
