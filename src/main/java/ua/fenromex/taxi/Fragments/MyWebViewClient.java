/*
 * A WebView client that loads each clicked link in the same WebView and reports the navigation as
 * handled.
 */
package ua.fenromex.taxi.Fragments;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class MyWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView viewClick, String urlClick) {
        viewClick.loadUrl(urlClick);
        return true;
    }

}
