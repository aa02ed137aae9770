/*
 * Static helpers shared across the app: package checks, file copying and extension lookup,
 * formatting of elapsed time and Unix timestamps, parsing of numeric input fields, and scaling of
 * bitmap drawables to sizes derived from AppPrefs text size and screen density. The methods keep
 * no state of their own. The resize variants without a Context read resources from
 * AppPrefs.CURRENT_ACTIVITY, so that field has to be set before they are called.
 */
package ua.fenromex.taxi.Common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Functions
{
	public static boolean isProVersion(Context context)
	{
		String packageName = context.getPackageName();
		return (packageName.toLowerCase().equals("ua.com.taxi1544.driver")) ? true : false;
	}

	/**
	 * True only when the package is the pro one and its versionName contains the case-sensitive
	 * text beta; a failed lookup is logged and counts as not beta.
	 */
	public static boolean isProBetaVersion(Context context)
	{
		String packageName = context.getPackageName();
		if (!isProVersion(context))
			return false;// not pro
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			return packageInfo.versionName.contains("beta");// beta version
		} catch (PackageManager.NameNotFoundException e) {// this name is not exist
			Logs.m(e.toString());
			return false;// not beta
		}
	}

	/**
	 * Returns the text after the last dot of the absolute path, for example txt for /data/a.txt,
	 * or an empty string when there is no dot.
	 */
	public static String getFileExtension(File file) {

		String fileName = file.getAbsolutePath();
		int dotPosition = fileName.lastIndexOf(".");

		if (-1 != dotPosition){
			return fileName.substring(dotPosition + 1);
		}
		else{
			return "";
		}
	}

	public static String getDelayTimeText(Calendar c_s, Calendar c_f)
	{
		return getDelayTimeText(c_s.getTime(), c_f.getTime());
	}

	/**
	 * Splits the whole seconds between the two dates into hours, minutes and seconds by integer
	 * division. For 3725 seconds that is 62 minutes and 5 seconds, then 1 hour and 2 minutes,
	 * giving 1:02:05. Hours are not padded and are not capped at 24.
	 */
	public static String getDelayTimeText(Date d_s, Date d_f)
	{
		int log_now = (int)Math.floor((d_f.getTime()-d_s.getTime())/1000);
		int log_min = 0;
		int log_hor = 0;
		if (log_now>=60)
		{
			log_min = (int) Math.floor(log_now/60);
			log_now -= (log_min*60);
		}
		if (log_min>=60)
		{
			log_hor = (int) Math.floor(log_min/60);
			log_min -= (log_hor*60);
		}
		return String.format("%d:%02d:%02d", log_hor, log_min, log_now);
	}

	/**
	 * Treats an empty field or a lone minus sign as 0 and turns a decimal comma into a dot, so 3,5
	 * parses as 3.5; any other non-numeric text throws NumberFormatException.
	 */
	public static double parseEditTextValue(EditText ET)
	{
		String tmp;
		tmp = ET.getText().toString();
		if (tmp.equals("-"))
			tmp = "0";
		if (tmp.length()==0)
			tmp = "0";
		return Double.parseDouble(tmp.replace((char)44,(char)46));
	}

	/**
	 * Copies the whole file in a single transferTo call; FileOutputStream creates or truncates the
	 * destination, and the finally block closes the channels even when the transfer throws.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			source.transferTo(0, source.size(), destination);
		}
		finally {
			if(source != null) {
				source.close();
			}
			if(destination != null) {
				destination.close();
			}
		}
	}

	/**
	 * Takes seconds since the epoch and multiplies by 1000 for Date; the result is formatted in
	 * the device's default time zone under the English locale.
	 */
	public static String returnDateFromUnix(long time) // UNIX timestamp to date
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
		Date netDate = (new Date(time*1000));
		return sdf.format(netDate);
	}

	/**
	 * An empty pattern falls back to the same month/day/year pattern as the one-argument overload.
	 */
	public static String returnDateFromUnix(long time, String fmt)
	{
		if (fmt.equals(""))
		{
			fmt = "MM/dd/yyyy HH:mm:ss";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.ENGLISH);
		Date netDate = (new Date(time*1000));
		return sdf.format(netDate);
	}

	public static String returnTimeFromUnix(long time)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
		Date netDate = (new Date(time*1000));
		return sdf.format(netDate);
	}

	public static String returnDateOnlyFromUnix(long time)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
		Date netDate = (new Date(time*1000));
		return sdf.format(netDate);
	}

	/**
	 * Scales to a square whose side is TEXT_SIZE_X2 times the density, without filtering; a
	 * drawable that is not a BitmapDrawable throws ClassCastException.
	 */
	public static Drawable resize(Context c, Drawable image) {
		Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
		Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, (int)(AppPrefs.TEXT_SIZE_X2*AppPrefs.METRICS_DENSITY), (int)(AppPrefs.TEXT_SIZE_X2*AppPrefs.METRICS_DENSITY), false);
		return new BitmapDrawable(c.getResources(), bitmapResized);
	}

	public static Drawable resizeNotSquare(Drawable image) {
		Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
		Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, (int)(AppPrefs.TEXT_SIZE_X2*AppPrefs.METRICS_DENSITY), (int)(AppPrefs.TEXT_SIZE_X2*2f*AppPrefs.METRICS_DENSITY), false);
		return new BitmapDrawable(AppPrefs.CURRENT_ACTIVITY.getResources(), bitmapResized);
	}

	public static Drawable resizeBig(Drawable image) {
		Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
		Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, (int) (AppPrefs.TEXT_SIZE_X4*AppPrefs.METRICS_DENSITY), (int)(AppPrefs.TEXT_SIZE_X4*AppPrefs.METRICS_DENSITY), false);
		return new BitmapDrawable(AppPrefs.CURRENT_ACTIVITY.getResources(), bitmapResized);
	}

	public static Drawable resize(Drawable image, int with, int height) {
		Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
		Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, with, height, false);
		return new BitmapDrawable(AppPrefs.CURRENT_ACTIVITY.getResources(), bitmapResized);
	}
}
