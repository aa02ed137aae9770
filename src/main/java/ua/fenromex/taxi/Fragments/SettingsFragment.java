/*
 * Builds the settings screen as a fragment: it inflates the layout, fills each row's labels from
 * the default shared preferences and AppPrefs, and wires each row to a dialog, to the system
 * location screen or to a message posted to MainActivity.MainActivityHandler. getPreferences is
 * the one routine that refreshes the labels. It runs on view creation, on resume and whenever
 * message 1 reaches the static SettingsFragmentHandler. The phone, history, support and email rows
 * hand their work to MainActivity as messages with fixed what codes. The notification choice is
 * the only setting this fragment stores itself, under the "no_sms" key.
 */
package ua.fenromex.taxi.Fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Elements.ListAdapter;
import ua.fenromex.taxi.Elements.MyButton;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.R;

public class SettingsFragment extends Fragment
{
    /**
     * Static, so any code that can see this class can post to it. onCreateView replaces it each
     * time the view is built. It reacts only to what 1, which refreshes the labels, and ignores
     * every other code.
     */
    public static Handler SettingsFragmentHandler;
    LinearLayout laSettings, laSettingsList, laChangePhone, laChangeCity, laDeleteHistory, laNoSms, laEmaiUs, laEmail;
    ScrollView svSettings;
    TextView tvChangePhoneTitle, tvChangePhoneText, tvChangeCityTitle, tvChangeCityText, tvNoSmsTitle, tvNoSmsText,
                                        tvEmaiUs, tvDeleteHistory, tvEmailTitle, tvEmailText;

    private Toolbar toolbar;
    /**
     * Holds the dialog from addEmail so its save and cancel listeners can dismiss it.
     * confirmChangePhone declares its own local dialog and leaves this field untouched.
     */
    Dialog alert=null;
/////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With a null parent the root's layout parameters from the XML are ignored; the fragment
        // manager attaches the returned view itself.
        final View view = inflater.inflate(R.layout.settings, null);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.settings));
        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
        // The navigation click does not pop the fragment. It posts message 26 with zero arguments
        // to MainActivity and does nothing if that handler is still null.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(MainActivity.MainActivityHandler != null)
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(26, 0, 0, null));
            }
        });
        Window window = getActivity().getWindow();
        // A status bar colour only shows when the window draws system bar backgrounds and is not
        // translucent, so both flags are changed before the colour is set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.from_address_color_dark));

        laSettings = (LinearLayout) view.findViewById(R.id.la_settings);
        laSettingsList = (LinearLayout) view.findViewById(R.id.la_settings_list);
        svSettings = (ScrollView) view.findViewById(R.id.sv_settings);
        laChangePhone = (LinearLayout) view.findViewById(R.id.laChangePhone);
        tvChangePhoneTitle = (TextView) view.findViewById(R.id.tvChangePhoneTitle);
        tvChangePhoneText = (TextView) view.findViewById(R.id.tvChangePhoneText);
        laEmail = (LinearLayout) view.findViewById(R.id.laEmail);
        tvEmailTitle = (TextView) view.findViewById(R.id.tvEmailTitle);
        tvEmailText = (TextView) view.findViewById(R.id.tvEmailText);

        laChangeCity = (LinearLayout) view.findViewById(R.id.laChangeCity);
        tvChangeCityTitle = (TextView) view.findViewById(R.id.tvChangeCityTitle);
        tvChangeCityText = (TextView) view.findViewById(R.id.tvChangeCityText);
        laDeleteHistory = (LinearLayout) view.findViewById(R.id.laDeleteHistory);
        tvDeleteHistory = (TextView) view.findViewById(R.id.tvDeleteHistory);
        laNoSms = (LinearLayout) view.findViewById(R.id.laNoSms);
        tvNoSmsTitle = (TextView) view.findViewById(R.id.tvNoSmsTitle);
        tvNoSmsText = (TextView) view.findViewById(R.id.tvNoSmsText);
        laEmaiUs = (LinearLayout) view.findViewById(R.id.laEmaiUs);
        tvEmaiUs = (TextView) view.findViewById(R.id.tvEmaiUs);

        // The no-argument Handler binds to the looper of the thread running onCreateView, the main
        // thread, so handleMessage may touch the views directly.
        SettingsFragmentHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 1:
                        getPreferences();
                        break;
                }
            }
        };

        // Posts message 42 to MainActivity each time the view is created.
        MainActivity.MainActivityHandler.sendEmptyMessage(42);

        // updateUI only calls getPreferences, so the labels are filled twice here and again in
        // onResume. Each pass just overwrites texts from current values, so repeating it gives the
        // same result.
        updateUI();
        getPreferences();

        laChangePhone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                confirmChangePhone();
            }
        });

        laChangeCity.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The row acts only while location is off, opening the system location settings;
                // with location on the click does nothing. onResume then refreshes this row's text
                // when the user comes back.
                if(!AppPrefs.LOCATION_STATE)
                {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(myIntent, 0);
                }
            }
        });

        laEmaiUs.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                emailUs();
            }
        });

        laNoSms.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setNotifyMetodDialog();
            }
        });

        laDeleteHistory.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Sends message 34 straight away; this fragment shows no confirmation first.
                MainActivity.MainActivityHandler.sendEmptyMessage(34);
            }
        });

        laEmail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                addEmail();
            }
        });

        return view;
    }
/////////////////////////////////////////////////////////////////////////////////////////////
    private void updateUI()
    {
        getPreferences();
    }
/////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }
/////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onResume()
    {
        // Labels are refreshed before super.onResume, so a phone, city or email changed elsewhere
        // shows as soon as the screen returns.
        getPreferences();
        super.onResume();
    }
/////////////////////////////////////////////////////////////////////////////////////////////
    private void getPreferences()
    {
        try
        {
            SharedPreferences sharedPref  = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String language = sharedPref.getString("ui_language", "ru");
            // setNotifyMetodDialog writes "0", "1" or "2" here. Any other value matches no branch
            // and leaves the label with its earlier text.
            String noSms = sharedPref.getString("no_sms", "0");
            if(noSms.equals("0"))
            {
                tvNoSmsText.setText(getString(R.string.notify_metod));
            }
            else if(noSms.equals("1"))
            {
                tvNoSmsText.setText(getString(R.string.notify_metod2));
            }
            else if(noSms.equals("2"))
            {
                tvNoSmsText.setText(getString(R.string.notify_metod3));
            }
            // getText returns styled text, but concatenating with a String keeps only the plain
            // characters.
            tvChangePhoneTitle.setText(getText(R.string.tel) + " " + AppPrefs.getUserPhone(getActivity()));
            tvChangePhoneText.setText(getText(R.string.push_to_change_phone));
            // Upper-cases with the default locale. A null city name throws, which the catch below
            // logs.
            tvChangeCityTitle.setText((getText(R.string.selected_g) + " " +
                    AppPrefs.getCityName(getActivity()).toUpperCase()));
            if(!AppPrefs.LOCATION_STATE)
            {
                tvChangeCityText.setText(getText(R.string.push_to_enable_location));
            }
            else
            {
                tvChangeCityText.setText(getText(R.string.push_to_change_city));
            }

            tvNoSmsTitle.setText(getString(R.string.sms_call));

            // A null email makes equals throw and jumps to the catch, so the email row and the
            // last two labels keep their earlier text.
            String email = AppPrefs.USER_INFO.getEmail();

            // an unconfirmed address is stored with '#' in place of '@'
            if(!email.equals(""))
            {
                if(email.indexOf("#") != -1)
                {
                    tvEmailText.setText(getString(R.string.email_not_confirmed));
                    tvEmailTitle.setText("E-mail: " + email.replace("#", "@"));
                }
                else if(email.indexOf("@") != -1)
                {
                    tvEmailText.setText(getString(R.string.email_confirmed));
                    tvEmailTitle.setText("E-mail: " + email);
                }
                else
                {
                    // Non-empty text with neither '#' nor '@' is shown the same way as no email at
                    // all.
                    tvEmailTitle.setText("E-mail: ");
                    tvEmailText.setText(getString(R.string.email_add));
                }
            }
            else
            {
                tvEmailTitle.setText("E-mail: ");
                tvEmailText.setText(getString(R.string.email_add));
            }

            tvEmaiUs.setText(getString(R.string.email_us));
            tvDeleteHistory.setText(getString(R.string.delete_history));
        }
        catch (Exception e)
        {
            // Failures are only logged. Labels set before the failing step keep their new text,
            // the rest keep their old text.
            Logs.m(e.toString());
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////
    public void confirmChangePhone()
    {
        // This local dialog shadows the field of the same name. The listeners below capture and
        // dismiss this local instance.
        Dialog alert = new Dialog(getContext());
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setContentView(R.layout.message_dialog);
        alert.show();

        LinearLayout layout = (LinearLayout)alert.findViewById(R.id.la_message_dialog);
        TextView title = (TextView)alert.findViewById(R.id.tv_message_title);
        MyButton okButton = (MyButton) alert.findViewById(R.id.btn_ok_message_dlg);
        MyButton cancelButton = (MyButton) alert.findViewById(R.id.btn_cancel_message_dlg);
        // The shared message layout has a third button. Hiding it and showing cancel leaves a
        // yes/no pair.
        alert.findViewById(R.id.btn_yellow).setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);

        okButton.setText(R.string.yes);
        cancelButton.setText(R.string.no_rus);
        title.setText(getString(R.string.change_phone_confirm));

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alert.dismiss();
                // The dialog is closed first and then message 12 is posted. Whatever follows is
                // left to MainActivity.
                MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(12, 0, 0, null));
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alert.dismiss();
            }
        });

        // Both buttons get the same setParam shape with the two colours swapped and their own
        // normal and pressed drawables.
        okButton.setParam(true, 0, 0, 0, R.color.white, R.color.from_address_color, false,
                R.drawable.button_ok_normal, R.drawable.button_ok_pressed, 10, 10);
        cancelButton.setParam(true, 0, 0, 0, R.color.from_address_color, R.color.white, false,
                R.drawable.button_cancel_normal, R.drawable.button_cancel_pressed, 10, 10);
    }
///////////////////////////////////////////////////////////////////////////////////////////////////
    private void emailUs()
    {
        try
        {
            // Only posts message 53. A null handler or a failing post is caught and logged, so the
            // click cannot crash the screen.
            MainActivity.MainActivityHandler.sendEmptyMessage(53);
        }
        catch (Exception error)
        {
            Logs.m(error.toString());
        }
    }
///////////////////////////////////////////////////////////////////////////////////////////////////
    public void setNotifyMetodDialog()
    {
        // A fresh adapter and dialog are built on every click, so the checked state never lingers
        // from an earlier opening.
        final ListAdapter listAdapter = new ListAdapter(getActivity());
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.list_dialog);
        dialog.show();

        LinearLayout la_list_dialog = (LinearLayout)dialog.findViewById(R.id.la_list_dialog);

        final ListView listView = (ListView)dialog.findViewById(R.id.lv_items);
        TextView tv_list_title = (TextView)dialog.findViewById(R.id.tv_list_title);
        dialog.findViewById(R.id.tv_list_text).setVisibility(View.GONE);
        tv_list_title.setText(getString(R.string.notify_metod_title));
        listView.setAdapter(listAdapter);

        // The second argument is true only for the item whose text equals the label now shown. The
        // current choice is read from the view, not from preferences, so it depends on
        // getPreferences having filled the label.
        listAdapter.addItem(getString(R.string.notify_metod), tvNoSmsText.getText().equals(getString(R.string.notify_metod)));
        listAdapter.addItem(getString(R.string.notify_metod2), tvNoSmsText.getText().equals(getString(R.string.notify_metod2)));
        listAdapter.addItem(getString(R.string.notify_metod3), tvNoSmsText.getText().equals(getString(R.string.notify_metod3)));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id)
            {
                // Maps the chosen text back to the stored code: the first item gives "0", the
                // second "1", the third "2", matching getPreferences. commit writes synchronously
                // before the label changes.
                String selectedResult = listAdapter.getItemData(position);
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String noSms = sharedPref.getString("no_sms", "0");
                if(selectedResult.equals(getString(R.string.notify_metod)))
                {
                    sharedPref.edit().putString("no_sms", "0").commit();
                    tvNoSmsText.setText(getString(R.string.notify_metod));
                }
                else if(selectedResult.equals(getString(R.string.notify_metod2)))
                {
                    sharedPref.edit().putString("no_sms", "1").commit();
                    tvNoSmsText.setText(getString(R.string.notify_metod2));
                }
                else if(selectedResult.equals(getString(R.string.notify_metod3)))
                {
                    sharedPref.edit().putString("no_sms", "2").commit();
                    tvNoSmsText.setText(getString(R.string.notify_metod3));
                }
                // Closes on any click, even if the text matched none of the three and nothing was
                // saved.
                dialog.dismiss();
            }
        });
    }
    /////////////////////////////////////////////////////////////////////////////////////////
    public void addEmail()
    {
        // Each call builds a new dialog and overwrites this field, so the listeners below always
        // refer to the most recent one.
        alert = new Dialog(getContext());
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setContentView(R.layout.add_email);
        alert.show();

        // An unconfirmed address stored with '#' is turned into its '@' form so the user edits the
        // readable address. It is read through getUserInfo with the context, not through USER_INFO
        // as getPreferences does.
        final String currentEmail = AppPrefs.getUserInfo(getContext()).getEmail().replace("#", "@");

        LinearLayout layout = (LinearLayout)alert.findViewById(R.id.la_add_email_dialog);
        TextView title = (TextView)alert.findViewById(R.id.tv_add_email_dialog_title);
        final TextView tv_email_reason = (TextView)alert.findViewById(R.id.tv_email_reason);
        TextView tv_email_title = (TextView)alert.findViewById(R.id.tv_email_title);
        final EditText ed_email = (EditText)alert.findViewById(R.id.ed_email);
        TextView tv_email_description = (TextView)alert.findViewById(R.id.tv_email_description);
        MyButton bt_add_email_save = (MyButton) alert.findViewById(R.id.bt_add_email_save);
        MyButton bt_add_email_cancel = (MyButton) alert.findViewById(R.id.bt_add_email_cancel);

        bt_add_email_save.setText(R.string.yes);
        bt_add_email_cancel.setText(R.string.cancel);

        if(currentEmail.equals(""))
        {
            title.setText(getString(R.string.add_email));
        }
        else
        {
            title.setText(getString(R.string.change_email));
            ed_email.setText(currentEmail);
        }


        // The red reason text stays hidden until a save attempt fails the check below.
        tv_email_reason.setTextColor(Color.RED);
        tv_email_reason.setVisibility(View.GONE);

        bt_add_email_save.setParam(true, 0, 0, 0,
                R.color.white, R.color.from_address_color, false,
                R.drawable.button_ok_normal, R.drawable.button_ok_pressed, 10, 10);
        bt_add_email_cancel.setParam(true, 0, 0, 0,
                R.color.from_address_color, R.color.white, false,
                R.drawable.button_cancel_normal, R.drawable.button_cancel_pressed, 10, 10);

        bt_add_email_save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(ed_email.getText().toString().indexOf("@") == -1)
                {
                    tv_email_reason.setVisibility(View.VISIBLE);
                    tv_email_reason.setText(getString(R.string.email_incorrect));

                }
                else
                {
                    // The dialog closes before the message is posted. The label here is refreshed
                    // only when message 1 or onResume runs getPreferences.
                    alert.dismiss();
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.
                            obtainMessage(41, 0, 0,
                                    ed_email.getText().toString().trim()));
                }
            }
        });

        bt_add_email_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel dismisses without sending anything, so the stored email stays as it was.
                alert.dismiss();
            }
        });
    }
}
