/*
 * Shows the bonus screen and turns each tap into a numbered message for MainActivity's static
 * handler, which carries out the action. After building the view, the fragment shows the default
 * layout and then sends message 14 with -1. Its own static bonusesHandler is assigned before that
 * request is sent. On that handler, what 1 shows the given text in the active layout, and what 2
 * switches to the unregistered layout with only the join row.
 */
package ua.fenromex.taxi.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

public class BonusesFragment extends Fragment {

    private Toolbar toolbar;
    LinearLayout la_add_partner, la_bonuses, la_bonuses_info, la_share_friend, la_history_journal, la_phone_bonuses, la_pay_order_bonuses;
    TextView tv_bonuses_info;
    EditText et_promo;
    Button btn_promo;
    String bonus = "";

    /**
     * Static so that MainActivity can reach the screen. It is replaced on every onCreateView, so
     * it refers to the latest view.
     */
    public static Handler bonusesHandler;

    public BonusesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logs.m("Страница 10 - Бонусы");

        View view = inflater.inflate(R.layout.bonuses, null);

        toolbar = view.findViewById(R.id.toolbar);
        et_promo = view.findViewById(R.id.et_promo);
        btn_promo = view.findViewById(R.id.btn_promo);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.bonuses));
        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
        // Prefills the promo field with the stored code.
        et_promo.setText(AppPrefs.PROMO_CODE);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only this listener checks the handler for null before sending message 26.
                if (MainActivity.MainActivityHandler != null) {
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(26, 0, 0, null));
                }
            }
        });

        Window window = getActivity().getWindow();
        // setStatusBarColor takes effect only when translucency is cleared and system bar
        // backgrounds are enabled.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.from_address_color_dark));

        la_add_partner = view.findViewById(R.id.la_add_partner);
        la_bonuses = view.findViewById(R.id.la_bonuses);
        la_bonuses_info = view.findViewById(R.id.la_bonuses_info);
        tv_bonuses_info = view.findViewById(R.id.tv_bonuses_info);
        la_share_friend = view.findViewById(R.id.la_share_friend);
        la_history_journal = view.findViewById(R.id.la_history_journal);
        la_phone_bonuses = view.findViewById(R.id.la_phone_bonuses);
        la_pay_order_bonuses = view.findViewById(R.id.la_pay_order_bonuses);

        btn_promo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty field sends nothing; otherwise message 50 carries the typed code as
                // obj.
                if(et_promo.getText().length() > 0) {
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(50, 0, 0, et_promo.getText().toString()));
                }
            }
        });

        la_pay_order_bonuses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(24, 0, 0, "bonus"));
            }
        });

        la_phone_bonuses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Message 14 is reused with a Long obj that selects the request: -1 on creation,
                // -2 here and -3 for the partner row.
                MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(14, 0, 0, -2l));
            }
        });

        la_share_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sendFriends();
            }
        });

        la_history_journal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // obj is the journal's tab: 1 shows the bonus entries (2 would show only card
                // entries).
                MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(51, 1));
            }
        });

        la_add_partner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(14, 0, 0, -3l));
            }
        });

        // A Handler built without a Looper binds to the creating thread's looper, here the main
        // thread, so updateForm runs on the UI thread.
        bonusesHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {

                switch (message.what) {
                    case 1:
                        updateForm("active", (String) message.obj);
                        break;

                    case 2:
                        updateForm("unregistered", (String) message.obj);
                        break;
                }
            }
        };

        updateUI();

        // An empty status matches neither named status, so the screen starts with the three action
        // rows and the stock bonuses_info text.
        updateForm("", "");


        MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(14, 0, 0, -1l));

        return view;
    }

    private void updateUI() {

        tv_bonuses_info.setTextColor(getResources().getColor(R.color.layout_light_panel_text_color));
    }

    /**
     * Three outcomes: "unregistered" shows only the join row plus the given text; "active" shows
     * the three action rows plus the given text; any other status shows those rows with the stock
     * bonuses_info string.
     */
    private void updateForm(String status, String info) {

        if(status.equals("unregistered")) {

            tv_bonuses_info.setText(info);
            la_add_partner.setVisibility(View.VISIBLE);
            la_pay_order_bonuses.setVisibility(View.GONE);
            la_phone_bonuses.setVisibility(View.GONE);
            la_history_journal.setVisibility(View.GONE);
        }
        else
        {
            la_add_partner.setVisibility(View.GONE);

            la_pay_order_bonuses.setVisibility(View.VISIBLE);
            la_phone_bonuses.setVisibility(View.VISIBLE);
            la_history_journal.setVisibility(View.VISIBLE);

            if (status.equals("active")) {

                tv_bonuses_info.setText(info);
            } else {

                tv_bonuses_info.setText(getString(R.string.bonuses_info));
            }
        }
    }

    private void sendFriends() {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_friends_subject));
        // The text is the first share string, a space, the bonus field, then the second share
        // string with no separator.
        sharingIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.send_friends) + " " + bonus + getString(R.string.send_friends2));
        // The chooser lets the user pick which app receives the plain-text share.
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.send_friends_title)));
    }
}
