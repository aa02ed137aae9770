/*
 * Edits the profile held in AppPrefs.USER_INFO: name, surname, e-mail and avatar. Typing in either
 * name field rebuilds a capitalised full-name line. onResume fills the fields from USER_INFO after
 * sending message 42 to MainActivity, and onStop writes the typed name and surname back and sends
 * message 35. A picked image is scaled to 256x256, stored in USER_INFO, and also followed by
 * message 35. The e-mail dialog accepts text containing "@" and sends it with message 41. A static
 * handler lets other code ask the screen to reload.
 */
package ua.fenromex.taxi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Common.RoundedImageView;
import ua.fenromex.taxi.Common.UserInfo;
import ua.fenromex.taxi.Elements.MyButton;

public class ProfileActivity extends Activity {

    EditText profile_name, profile_email;
    TextView profile_email_title;
    /**
     * Request code given to startActivityForResult and matched in onActivityResult to recognise
     * the image picker's answer.
     */
    private static int PICK_PHOTO_FOR_AVATAR = 4365;

    // Handles
    public static Handler ProfileActivityHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.profile_fragment);

        ImageView openMenuButton = (ImageView) findViewById(R.id.openMenuBtn);
        ImageView select_profile_image_btn = (ImageView) findViewById(R.id.select_profile_image_btn);

        openMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileActivity.this.onBackPressed();
            }
        });

        select_profile_image_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });

        TextView profile_fio = (TextView) findViewById(R.id.profile_fio);
        profile_name    = (EditText) findViewById(R.id.profile_name);
        // The surname field is a final local so the inner classes can use it. Other methods find
        // it again by id.
        final EditText profile_surname = (EditText) findViewById(R.id.profile_surname);
        profile_email   = (EditText) findViewById(R.id.profile_email);
        profile_email_title = (TextView) findViewById(R.id.profile_email_title);
        profile_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addEmail();
            }
        });
        // One watcher serves both fields and reads both of them on every change, so an edit to
        // either field rebuilds the whole line.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each part is lowercased, then its first letter is uppercased. For example,
                // "iVAN" becomes "Ivan". An empty part stays empty, leaving "Ivan " with a
                // trailing space.
                String name     = profile_name.getText().toString().toLowerCase();
                String v_name   = name;
                if(name.length() > 0) v_name  = name.substring(0, 1).toUpperCase() + name.substring(1, name.length());
                String surname  = profile_surname.getText().toString().toLowerCase();
                String v_surname= surname;
                if(surname.length() > 0) v_surname  = surname.substring(0, 1).toUpperCase() + surname.substring(1, surname.length());
                profile_fio.setText(v_name + " " + v_surname);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        // A static field, so each onCreate replaces the previous handler. what == 1 reloads the
        // screen from AppPrefs.USER_INFO, which first takes the typed name and surname; other
        // codes are ignored.
        ProfileActivityHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    if (AppPrefs.USER_INFO != null) {
                        AppPrefs.USER_INFO.setName(profile_name.getText().toString());
                        AppPrefs.USER_INFO.setSurname(profile_surname.getText().toString());
                    }
                    getPreferences();
                }
            }
        };

        // Watchers are attached at the end of onCreate, before onResume, so the text set by
        // getPreferences also refreshes the full-name line.
        profile_name.addTextChangedListener(textWatcher);
        profile_surname.addTextChangedListener(textWatcher);

    }

    private  void getPreferences(){
        // Message 42 is sent on every call, even when USER_INFO is null.
        MainActivity.MainActivityHandler.sendEmptyMessage(42);
        if(AppPrefs.USER_INFO != null){
            profile_name.setText(AppPrefs.USER_INFO.getName());
            // The surname is shown again too, so onStop does not save the empty field over it.
            ((EditText) findViewById(R.id.profile_surname)).setText(AppPrefs.USER_INFO.getSurname());
            profile_email.setText(AppPrefs.USER_INFO.getEmail().replace("#", "@"));
            String email = AppPrefs.USER_INFO.getEmail();
            if(!email.equals("")){
                if(email.indexOf("#") != -1)
                    profile_email_title.setText(getString(R.string.email_not_confirmed));
                else
                if(email.indexOf("@") != -1)
                    profile_email_title.setText(getString(R.string.email_confirmed));
                else
                    profile_email_title.setText("E-mail: ");
            }else
                profile_email_title.setText("E-mail: ");

            // The avatar view changes only when an image is stored. Otherwise it keeps whatever it
            // already shows.
            if(AppPrefs.USER_INFO.getImg() != null){
                RoundedImageView profile_image = (RoundedImageView) findViewById(R.id.profile_image);
                profile_image.setImageBitmap(AppPrefs.USER_INFO.getImg());
            }
        }
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PHOTO_FOR_AVATAR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTO_FOR_AVATAR && resultCode == RESULT_OK) {
            // An OK result without an intent is ignored.
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            RoundedImageView profile_image = (RoundedImageView) findViewById(R.id.profile_image);
            Bitmap bitmap = null;
            try {
                // decodeStream returns null for content it cannot decode. Scaling to a fixed
                // 256x256 does not keep the aspect ratio. Only FileNotFoundException is caught
                // here.
                bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
                if (bitmap != null) bitmap  = Bitmap.createScaledBitmap(bitmap, 256, 256, false);
                Logs.m("File found by path = " + uri.getPath());
            } catch (FileNotFoundException e) {
                Logs.m("File not found by path = " + uri.getPath());
            }

            Logs.m("Bitmap path = " + uri.getPath());
            if (bitmap != null) {
                Logs.m("Bitmap != null ");
                // A UserInfo is created when none exists so the image has somewhere to be stored.
                // Message 35 is then sent to MainActivity.
                if (AppPrefs.USER_INFO == null) AppPrefs.USER_INFO = new UserInfo();
                AppPrefs.USER_INFO.setImg(bitmap);
                MainActivity.MainActivityHandler.sendEmptyMessage(35);
            }else Logs.m("Bitmap = null ");
            // The view loads the picked URI itself, whether or not decoding produced a bitmap.
            if( profile_image != null) profile_image.setImageURI(uri);
        }
    }

    @Override
    public void onResume(){
        // Runs on every return to the screen, so fields show USER_INFO as it is now, including
        // changes made while the screen was hidden.
        getPreferences();
        super.onResume();
    }

    @Override
    protected void onStop(){
        // The name and surname are written back only when USER_INFO exists. Views are looked up by
        // id because the surname field is local to onCreate.
        if(AppPrefs.USER_INFO != null) {
            EditText profile_name = (EditText) findViewById(R.id.profile_name);
            EditText profile_surname = (EditText) findViewById(R.id.profile_surname);
            AppPrefs.USER_INFO.setName(profile_name.getText().toString());
            AppPrefs.USER_INFO.setSurname(profile_surname.getText().toString());
            MainActivity.MainActivityHandler.sendEmptyMessage(35);
        }
        super.onStop();
    }

    public void addEmail() {
        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setContentView(R.layout.add_email);
        alert.show();
        // Stored "#" becomes "@" so the dialog shows a normal address. Without USER_INFO the
        // address is empty and the dialog opens in add mode.
        String email = AppPrefs.USER_INFO != null ? AppPrefs.USER_INFO.getEmail().replaceAll("#", "@") : "";
        LinearLayout la_add_email_dialog = (LinearLayout) alert.findViewById(R.id.la_add_email_dialog);
        TextView tv_add_email_dialog_title = (TextView) alert.findViewById(R.id.tv_add_email_dialog_title);
        final TextView tv_email_reason = (TextView) alert.findViewById(R.id.tv_email_reason);
        TextView tv_email_title = (TextView) alert.findViewById(R.id.tv_email_title);
        final EditText ed_email = (EditText) alert.findViewById(R.id.ed_email);
        TextView tv_email_description = (TextView) alert.findViewById(R.id.tv_email_description);
        MyButton bt_add_email_save = (MyButton) alert.findViewById(R.id.bt_add_email_save);
        MyButton bt_add_email_cancel = (MyButton) alert.findViewById(R.id.bt_add_email_cancel);
        bt_add_email_save.setText(R.string.yes);
        bt_add_email_cancel.setText(R.string.cancel);

        // The title and prefilled text depend on whether an address already exists.
        if (email.equals("")) tv_add_email_dialog_title.setText(this.getString(R.string.add_email));
        else {
            tv_add_email_dialog_title.setText(this.getString(R.string.change_email));
            ed_email.setText(email);
        }
        tv_email_reason.setTextColor(Color.RED);
        tv_email_reason.setVisibility(View.GONE);
        bt_add_email_save.setParam(true, 0, 0, 0, R.color.white, R.color.from_address_color, false, R.drawable.button_ok_normal,
                R.drawable.button_ok_pressed, 10, 10);
        bt_add_email_cancel.setParam(true, 0, 0, 0, R.color.from_address_color, R.color.white, false, R.drawable.button_cancel_normal,
                R.drawable.button_cancel_pressed, 10, 10);
        bt_add_email_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The only check is the presence of "@". Without it, the red reason text appears
                // and the dialog stays open.
                if (ed_email.getText().toString().indexOf("@") == -1) {
                    tv_email_reason.setVisibility(View.VISIBLE);
                    tv_email_reason.setText(ProfileActivity.this.getString(R.string.email_incorrect));
                    return;
                }
                alert.dismiss();
                // The profile field gets the text exactly as typed, while message 41 carries it
                // trimmed.
                profile_email.setText(ed_email.getText().toString());
                MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage
                        (41, 0, 0, ed_email.getText().toString().trim()));
            }
        });
        bt_add_email_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alert.dismiss();
            }
        });
    }
}
