/*
 * Shows a contact screen of five rows, each titled from a string resource and showing a phone
 * number from AppPrefs. Through dial, tapping any of the first four rows opens the phone dialer
 * with that row's number filled in. The toolbar's navigation icon sends message 26 to
 * MainActivity's handler, and the status bar is recoloured for this screen.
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

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.R;

public class CallUsFragment extends Fragment {

    private Toolbar toolbar;
    LinearLayout laCallItem1, laCallItem2, laCallItem3, laCallItem4, laCallItem5;
    TextView tvCallItem1Title, tvCallItem1Text, tvCallItem2Title, tvCallItem2Text, tvCallItem3Title, tvCallItem3Text,tvCallItem4Title, tvCallItem4Text,tvCallItem5Title, tvCallItem5Text;

    public CallUsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logs.m("Страница 4 - Позвонить нам");

        View view = inflater.inflate(R.layout.call_us, null);

        toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.call_ttext));
        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (MainActivity.MainActivityHandler != null) {
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(26, 0, 0,null));
                }
            }
        });

        // setStatusBarColor takes effect only when translucency is cleared and system bar
        // backgrounds are enabled.
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.from_address_color_dark));

        laCallItem1 = view.findViewById(R.id.laCallItem1);
        tvCallItem1Title = view.findViewById(R.id.tvCallItem1Title);
        tvCallItem1Text = view.findViewById(R.id.tvCallItem1Text);

        laCallItem2 = view.findViewById(R.id.laCallItem2);
        tvCallItem2Title = view.findViewById(R.id.tvCallItem2Title);
        tvCallItem2Text = view.findViewById(R.id.tvCallItem2Text);

        laCallItem3 = view.findViewById(R.id.laCallItem3);
        tvCallItem3Title = view.findViewById(R.id.tvCallItem3Title);
        tvCallItem3Text = view.findViewById(R.id.tvCallItem3Text);

        laCallItem4 = view.findViewById(R.id.laCallItem4);
        tvCallItem4Title = view.findViewById(R.id.tvCallItem4Title);
        tvCallItem4Text = view.findViewById(R.id.tvCallItem4Text);

        laCallItem5 = view.findViewById(R.id.laCallItem5);
        tvCallItem5Title = view.findViewById(R.id.tvCallItem5Title);
        tvCallItem5Text = view.findViewById(R.id.tvCallItem5Text);

        // Must run after every lookup above, since it writes into each of the ten text views.
        updateUI();

        // The four service numbers are dialled; the fifth row is the user's own number.
        dial(laCallItem1, AppPrefs.KYIVSTAR);
        dial(laCallItem2, AppPrefs.MTS);
        dial(laCallItem3, AppPrefs.LIFE);
        dial(laCallItem4, AppPrefs.CALLBACK);

        return view;
    }

    private void updateUI() {

        tvCallItem1Title.setText(getString(R.string.call_kyivstar));
        // Each number line is the tel string, a space, then the number.
        tvCallItem1Text.setText(getString(R.string.tel) + " " + AppPrefs.KYIVSTAR);

        tvCallItem2Title.setText(getString(R.string.call_mts));
        tvCallItem2Text.setText(getString(R.string.tel) + " " + AppPrefs.MTS);

        tvCallItem3Title.setText(getString(R.string.call_life));
        tvCallItem3Text.setText(getString(R.string.tel) + " " + AppPrefs.LIFE);

        tvCallItem4Title.setText(getString(R.string.call_994));
        tvCallItem4Text.setText(getString(R.string.tel) + " " + AppPrefs.CALLBACK);

        tvCallItem5Title.setText(getString(R.string.call_back));
        tvCallItem5Text.setText(getString(R.string.tel) + " " + AppPrefs.USERPHONE);
    }

    /**
     * The number is final so the anonymous listener can capture it. ACTION_DIAL with a tel: URI
     * only opens the dialer with the number filled in and places no call.
     */
    private void dial(LinearLayout row, final String phone) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
            }
        });
    }
}
