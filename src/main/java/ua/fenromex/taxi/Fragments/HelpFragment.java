package ua.fenromex.taxi.Fragments;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import ua.fenromex.taxi.Common.AppPrefs;

/**
 * An Activity despite its name (InfoFragment starts it with an Intent): shows the help page
 * HELP_URL in a WebView that keeps links inside itself.
 */
public class HelpFragment extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new MyWebViewClient());
        setContentView(webView);
        webView.loadUrl(AppPrefs.HELP_URL);
    }
}
