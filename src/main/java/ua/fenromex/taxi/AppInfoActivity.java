/*
 * Shows an about screen with the app name, version name, version code and the device's Android ID,
 * plus a rating row that opens the app's store listing. onCreate inflates the layout, wires the
 * toolbar back arrow to onBackPressed, looks up the five rows' views and then calls updateUI,
 * which needs those lookups done first. Clicks on the fifth row's title or text reach onClick,
 * which opens the store page for this package.
 */
package ua.fenromex.taxi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AppInfoActivity extends AppCompatActivity implements OnClickListener
{
    private Toolbar toolbar;

    TextView tvCallItem1Title;
    TextView tvCallItem2Title;
    TextView tvCallItem2Text;
    TextView tvCallItem3Title;
    TextView tvCallItem3Text;
    TextView tvCallItem4Title;
    TextView tvCallItem4Text;
    TextView tvCallItem5Title;
    TextView tvCallItem5Text;

    LinearLayout laCallItem1;
    LinearLayout laCallItem2;
    LinearLayout laCallItem3;
    LinearLayout laCallItem4;
    LinearLayout laCallItem5;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; the toolbar set up below takes the place of the default
        // title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.la_app_info);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.about);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        laCallItem1 = findViewById(R.id.laCallItem1);
        tvCallItem1Title = findViewById(R.id.tvCallItem1Title);

        laCallItem2 = findViewById(R.id.laCallItem2);
        tvCallItem2Title = findViewById(R.id.tvCallItem2Title);
        tvCallItem2Text = findViewById(R.id.tvCallItem2Text);

        laCallItem3 = findViewById(R.id.laCallItem3);
        tvCallItem3Title = findViewById(R.id.tvCallItem3Title);
        tvCallItem3Text = findViewById(R.id.tvCallItem3Text);

        laCallItem4 = findViewById(R.id.laCallItem4);
        tvCallItem4Title = findViewById(R.id.tvCallItem4Title);
        tvCallItem4Text = findViewById(R.id.tvCallItem4Text);

        laCallItem5 = findViewById(R.id.laCallItem5);
        tvCallItem5Title = findViewById(R.id.tvCallItem5Title);
        tvCallItem5Text = findViewById(R.id.tvCallItem5Text);

        // Only the fifth row gets a listener, so onClick handles just its two view ids.
        tvCallItem5Title.setOnClickListener(this);
        tvCallItem5Text.setOnClickListener(this);

        updateUI();
    }

    private void updateUI()
    {
        tvCallItem1Title.setText(getResources().getString(R.string.app_name));

        tvCallItem2Title.setText(getString(R.string.version));
        tvCallItem2Text.setText(BuildConfig.VERSION_NAME);

        tvCallItem3Title.setText(getString(R.string.build_version));
        // String.valueOf is needed because setText(int) would treat a version code such as 138 as
        // a string resource id.
        tvCallItem3Text.setText(String.valueOf(BuildConfig.VERSION_CODE));

        tvCallItem4Title.setText(getString(R.string.android_id));
        // ANDROID_ID is read from the secure settings each time the screen is built.
        tvCallItem4Text.setText(Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));

        tvCallItem5Title.setText(getString(R.string.app_rating));
        // The text is the rating prompt, a space, the app name and the closing string, joined with
        // no further separator.
        tvCallItem5Text.setText(getString(R.string.app_rating_sub) + " " +
                getResources().getString(R.string.app_name)+getString(R.string.app_rating_sub2));

    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Any pause, such as switching to another app, also closes this screen, so it is never
        // resumed.
        onBackPressed();
    }

    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.tvCallItem5Text:
            case R.id.tvCallItem5Title:
                String appPackageName = this.getPackageName();
                try
                {
                    // The market: scheme targets an installed store app; if none can handle it,
                    // ActivityNotFoundException sends the same package id to the store's web page
                    // instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                }
                catch (ActivityNotFoundException e)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

                break;
        }
    }
}
