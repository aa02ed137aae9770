/*
 * Status bar helper that resolves a colour resource and shows it 20% darker.
 */
package ua.fenromex.taxi;

import android.app.Activity;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

public class Utils {

    public static void darkenStatusBar(Activity activity, int colorId) {
        activity.getWindow().setStatusBarColor(darkenColor(ContextCompat.getColor(activity, colorId)));
    }

    private static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scaling only the HSV value keeps hue and saturation; e.g. value 1.0 becomes 0.8.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

}
