/*
 * Builds a help screen with a toolbar and five tappable rows whose titles come from string
 * resources. onCreateView inflates the layout, makes the toolbar the activity's support action
 * bar, recolors the status bar, binds the rows and their title views, fills the titles through
 * updateUI, and only then attaches a click handler to each row. A tap on a row either sends a
 * message to MainActivity's static handler, starts another activity, or opens a web page in
 * whatever app handles a view intent.
 */
package ua.fenromex.taxi.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ua.fenromex.taxi.AppInfoActivity;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.R;

public class InfoFragment extends Fragment {

    private Toolbar toolbar;

    /**
     * Tappable rows, paired by number with the title views below; row N gets its text in updateUI
     * and its action in onCreateView.
     */
    LinearLayout laInfoItem1, laInfoItem2, laInfoItem3, laInfoItem4, laInfoItem5;

    TextView tvInfoItem1Title, tvInfoItem2Title, tvInfoItem3Title, tvInfoItem4Title, tvInfoItem5Title;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Logs.m("Страница 8 - Справка");

        View view = inflater.inflate(R.layout.la_info, null);
        // The toolbar must be installed as the support action bar before getSupportActionBar can
        // set home-as-up on it; both casts assume the host is an AppCompatActivity.
        toolbar   = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setTitle(getString(R.string.help_ttext));

        // Set after home-as-up is enabled, so the menu icon replaces the default up arrow; the
        // listener below opens the app menu instead of navigating up.
        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                // 26: open the app menu
                if (MainActivity.MainActivityHandler != null)
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(26, 0, 0, null));
            }
        });

        // The status-bar color only shows when translucent status is off and the window draws
        // system bar backgrounds, hence the two flag changes before setStatusBarColor. This window
        // belongs to the host activity, so the color outlasts this screen unless another screen
        // sets it again.
        Window window = getActivity().getWindow();

// clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// finally change the color
        window.setStatusBarColor(ContextCompat.getColor(getActivity(),R.color.from_address_color_dark));


        // Each lookup assumes la_info defines the id; a missing one would make the later
        // setOnClickListener call throw.
        laInfoItem1 = (LinearLayout) view.findViewById(R.id.laInfoItem1);
        laInfoItem2 = (LinearLayout) view.findViewById(R.id.laInfoItem2);
        laInfoItem3 = (LinearLayout) view.findViewById(R.id.laInfoItem3);
        laInfoItem4 = (LinearLayout) view.findViewById(R.id.laInfoItem4);
        laInfoItem5 = (LinearLayout) view.findViewById(R.id.laInfoItem5);

        tvInfoItem1Title = (TextView) view.findViewById(R.id.tvInfoItem1Title);
        tvInfoItem2Title = (TextView) view.findViewById(R.id.tvInfoItem2Title);
        tvInfoItem3Title = (TextView) view.findViewById(R.id.tvInfoItem3Title);
        tvInfoItem4Title = (TextView) view.findViewById(R.id.tvInfoItem4Title);
        tvInfoItem5Title = (TextView) view.findViewById(R.id.tvInfoItem5Title);

        // Runs only after the title views are bound, because updateUI writes into them directly.
        updateUI();

        // Row 1 goes through emailUs, which leaves the actual action to MainActivity.
        laInfoItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailUs();
            }
        });
        // The page number travels in msg.obj as an Integer; arg1 and arg2 stay 0.
        laInfoItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 8: show fragment, 5: call-us page
                MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(8, Integer.valueOf(5)));

            }
        });
        laInfoItem3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openArticle();
            }
        });
        laInfoItem4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebSite();
            }
        });
        laInfoItem5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAppInfo();
            }
        });

        return view;
    }


    /**
     * Writes the five titles in row order; calling it again just rewrites the same resource
     * strings.
     */
    private void updateUI(){
        tvInfoItem1Title.setText(getString(R.string.email_us));
        tvInfoItem2Title.setText(getString(R.string.call_us_numbers_text));
        tvInfoItem3Title.setText(getString(R.string.partner_article_text));
        tvInfoItem4Title.setText(getString(R.string.go_to_site));
        tvInfoItem5Title.setText(getString(R.string.about));
    }



    private void openArticle(){
        Intent helpIntent = new Intent(getActivity(), HelpFragment.class);
        startActivity(helpIntent);
    }

    private void openAppInfo(){
        Intent infoIntent = new Intent(getActivity(), AppInfoActivity.class);
        startActivity(infoIntent);
    }

    /**
     * Any app that handles ACTION_VIEW for the address may open it; if none exists, startActivity
     * throws ActivityNotFoundException, which this method does not catch.
     */
    private void openWebSite(){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.taxi-service.example"));
        startActivity(intent);
    }


    /**
     * Sends empty message 53 to MainActivity's static handler and lets MainActivity act on it; if
     * that handler is still null, the NullPointerException is caught and logged, so the tap does
     * nothing.
     */
    private void emailUs()
    {
        try {
            MainActivity.MainActivityHandler.sendEmptyMessage(53);
        } catch (Exception ex) {
            Logs.m(ex.toString());
        }
    }
}
