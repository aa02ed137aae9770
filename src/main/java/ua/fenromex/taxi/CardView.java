/*
 * Links a payment card by loading a card-authorization payment page in a WebView. initCard fetches
 * merchant settings and the user's card state from the answer script on a background thread. It
 * then posts one of three outcomes back to the UI thread: ask for an email, close because a card
 * is already stored, or build an HMAC-MD5 signed form and post it to the payment page. After
 * posting, waitCardParam keeps re-querying until the card data is saved, the activity is destroyed
 * or five minutes pass. Results and any entered email are reported through MainActivityHandler
 * messages.
 */
package ua.fenromex.taxi;

import static ua.fenromex.taxi.MainActivity.MainActivityHandler;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Elements.Card;
import ua.fenromex.taxi.Elements.MyButton;

public class CardView extends AppCompatActivity implements OnClickListener {
    private Toolbar toolbar;

    private WebView webview;
    /**
     * Shared by the fetch thread, the UI thread and the polling thread without locking; each
     * getCardParam call overwrites its fields.
     */
    private Card card = new Card();
    /**
     * Set in onDestroy; the polling loop in waitCardParam checks it so polling stops once the
     * screen is gone.
     */
    private boolean exit = false;
    private LinearLayout la_progress;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logs.m("onDestroy");
        exit = true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.card_view);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.add_cards));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        la_progress = findViewById(R.id.la_progress);

        webview = findViewById(R.id.wv_pay_side);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Window window = this.getWindow();

        // Clearing translucency and letting the window draw the system bar backgrounds is what
        // makes setStatusBarColor take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(ContextCompat.getColor(this, R.color.from_address_color_dark));

        initCard();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initCard() {

        // The WebView stays hidden behind the progress layout until the payment form has been
        // posted.
        webview.setVisibility(View.GONE);
        la_progress.setVisibility(View.VISIBLE);

        // Created on the UI thread during onCreate, so every runnable posted to it runs on the UI
        // thread, where WebView and dialog calls are allowed.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                webview.getSettings().setJavaScriptEnabled(true);
                webview.setWebViewClient(new WebViewClient());

                try {
                    String merchantLogin = card.merchantAccount;
                    String merchantDomainName = card.merchantDomainName;

                    // The current time in milliseconds serves both as the order date and as the
                    // suffix that keeps each orderReference distinct, e.g. add_card_<user
                    // key>_<millis>.
                    String orderDate = String.valueOf(System.currentTimeMillis());
                    String orderReference = "add_card"+"_"+AppPrefs.getUserKey(CardView.this)+"_"+orderDate;
                    // The order is a single item priced 1 in UAH, requested as an AUTH transaction
                    // with 3DS.
                    String amount = "1";
                    String currency = "UAH";
                    String productName = "Привязка карты в программе Такси 994.";
                    String productCount = "1";
                    String productPrice = "1";
                    String clientEmail = card.clientEmail;

                    String merchantTransactionType = "AUTH";
                    String merchantTransactionSecureType = "3DS";
                    String secretKey = card.merchantKey;
                    // Fields are joined with ';' in a fixed order; changing any value or the order
                    // changes the signature below, and the same values are sent in the form.
                    String merchantSignature = merchantLogin + ";" + merchantDomainName + ";" + orderReference + ";" + orderDate + ";" + amount + ";" + currency + ";" + productName + ";" + productCount + ";" + productPrice + "";

                    String holdTimeout = "60";

                    String serviceUrl = card.serviceUrl;

                    merchantSignature = sStringToHMACMD5(merchantSignature, secretKey);

                    // Builds an application/x-www-form-urlencoded body; each value is UTF-8
                    // percent-encoded, and the product fields use [] names to send one-element
                    // arrays.
                    String postData = "merchantAccount=" + URLEncoder.encode(merchantLogin, "UTF-8")
                            + "&merchantDomainName=" + URLEncoder.encode(merchantDomainName, "UTF-8")
                            + "&merchantTransactionType=" + URLEncoder.encode(merchantTransactionType, "UTF-8")
                            + "&holdTimeout=" + URLEncoder.encode(holdTimeout, "UTF-8")
                            + "&merchantTransactionSecureType=" + URLEncoder.encode(merchantTransactionSecureType, "UTF-8")
                            + "&merchantSignature=" + URLEncoder.encode(merchantSignature, "UTF-8")
                            + "&serviceUrl=" + URLEncoder.encode(serviceUrl, "UTF-8")
                            + "&orderReference=" + URLEncoder.encode(orderReference, "UTF-8")
                            + "&orderDate=" + URLEncoder.encode(orderDate, "UTF-8")
                            + "&amount=" + URLEncoder.encode(amount, "UTF-8")
                            + "&clientEmail=" + URLEncoder.encode(clientEmail, "UTF-8")
                            + "&clientPhone=" + URLEncoder.encode(AppPrefs.USERPHONE, "UTF-8")
                            + "&currency=" + URLEncoder.encode(currency, "UTF-8")
                            + "&productName[]=" + URLEncoder.encode(productName, "UTF-8")
                            + "&productPrice[]=" + URLEncoder.encode(productPrice, "UTF-8")
                            + "&productCount[]=" + URLEncoder.encode(productCount, "UTF-8");

                    Logs.m("[ADDCARD] postData: " + postData);
                    // postUrl sends the body as a POST from inside the WebView, so the page it
                    // returns is shown to the user in place.
                    webview.postUrl("https://secure.wayforpay.com/pay", postData.getBytes());

                    // Polling runs on its own thread and does not block here, so the WebView is
                    // revealed straight after.
                    waitCardParam();

                } catch (Exception e) {
                    Logs.m(e.toString());
                }
                // Runs even after an exception in the try block, so the WebView is shown whether
                // or not the form was posted.
                webview.setVisibility(View.VISIBLE);
                la_progress.setVisibility(View.GONE);
            }
        };

        final Runnable onError = new Runnable() {
            public void run() {
                confirmAddEmail();
            }
        };

        final Runnable onCardExists = new Runnable() {
            public void run() {
                onBackPressed();
            }
        };

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    getCardParam(card);

                    // An empty email leads to the email dialog; otherwise a non-empty recToken
                    // means a card is already stored and the screen closes; only when both checks
                    // pass is the payment form built.
                    if (card.clientEmail.equals("")) handler.post(onError);
                    else if(!card.recToken.equals(""))
                        handler.post(onCardExists);
                    else handler.post(runnable);

                } catch (Exception e) {
                    // Failures here are only logged and nothing is posted, so the progress layout
                    // stays visible.
                    Logs.m("error - > " + e.toString());
                }
            }

            long time_start = System.currentTimeMillis();
        });

        thread.start();
    }

    /**
     * Signs data with key using HMAC-MD5 and returns the 16-byte digest as 32 lowercase hex
     * characters, or null if the key or algorithm is rejected.
     */
    public static String sStringToHMACMD5(String data, String key) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5");
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(signingKey);

            byte[] hmac = mac.doFinal(data.getBytes()); // тут вычисляется HMAC

            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hmac.length; i++) {
                // Masking with 0xFF maps the signed byte to 0..255; a byte 0x0A gives "a", which
                // the check below pads to "0a" to keep two digits per byte.
                String hex = Integer.toHexString(0xFF & hmac[i]);

                if (hex.length() == 1) {
                    hexString.append('0');
                }

                hexString.append(hex);
            }

            String signature = hexString.toString();

            return signature;

        } catch (UnsupportedEncodingException e) {
        } catch (InvalidKeyException e) {
        } catch (NoSuchAlgorithmException e) {
        }

        return null;
    }

    /**
     * Posts the user key, Android ID and phone to the answer script and copies the returned JSON
     * into card. Returns true only when AppPrefs.setCardParam accepts the card, after sending
     * message 4 with the card-added text; a missing JSON field or a network error sends message 4
     * with close_card_info and returns false.
     */
    private boolean getCardParam(Card card) {
        try {
            String device_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // ignoreContentType lets Jsoup return the body even though the response is JSON rather
            // than HTML.
            String document = Jsoup.connect(AppPrefs.ANSWER_SCRIPT_URL)
                    .data("key", AppPrefs.getUserKey(this))//Key
                    .data("gadget_id", device_id)//DeviceID
                    .data("user_tel", AppPrefs.getUserPhone(this))//Phone
                    .userAgent("Mozilla")
                    .ignoreContentType(true)
                    .method(Connection.Method.POST)
                    .execute().body();

            // the response carries the merchant key, so only its size is logged
            Logs.m("[PAY] jSon length: " + document.length());

            try {
                JSONObject jSonMerchant = new JSONObject(document);

                // getString throws JSONException if any of these keys is absent, so every field
                // must be present for the card to be stored.
                card.merchantAccount = jSonMerchant.getString("merchantAccount");
                card.merchantKey = jSonMerchant.getString("merchantKey");
                card.merchantDomainName = jSonMerchant.getString("merchantDomainName");
                card.merchantTransactionSecureType = jSonMerchant.getString("merchantTransactionSecureType");
                card.apiVersion = jSonMerchant.getString("apiVersion");
                card.currency = jSonMerchant.getString("currency");
                card.clientPercent =  jSonMerchant.getString("clientPercent");
                card.clientEmail =  jSonMerchant.getString("email");
                Logs.m("[PAY] clientEmail: "+card.clientEmail);
                card.clientCountry =  jSonMerchant.getString("clientCountry");

                card.serviceUrl = jSonMerchant.getString("answerScriptURL");

                // The PAN is never read from the response, so the card-added message carries only
                // the card type before its text.
                card.cardPan = "";

                card.cardHolder = jSonMerchant.getString("clientName");

                card.cardType = jSonMerchant.getString("cardName");

                // The token is stored after the three replacements shown; initCard treats any
                // non-empty result as an already linked card.
                card.recToken = jSonMerchant.getString("recToken").replaceAll("go", "1").replaceAll("n", "5").replaceAll("j", "-");

                if(AppPrefs.setCardParam(getApplicationContext(),card))
                {
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(4,0,0,card.cardType + " " + card.cardPan + " " + getString(R.string.card_added)));
                    Logs.m("[WFPay] ПРОСТО Привязка карты...");
                    return true;
                }

            } catch (JSONException e) {
                Logs.m(e.toString());
                MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(4,0,0,getString(R.string.close_card_info)));
                return false;
            }
        } catch (Exception e) {
            Logs.m(e.toString());
            MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(4,0,0,getString(R.string.close_card_info)));

        }

        return false;
    }

    /**
     * Polls getCardParam every 5 seconds until it returns true, exit is set by onDestroy, or
     * 300000 ms (five minutes) have passed, so about 60 requests at most.
     */
    private void waitCardParam() {
        final Handler handler = new Handler();
        final Runnable setTextResult = new Runnable() {
            // This runs in the UI thread
            @Override
            public void run() {
            }
        };

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // time_start is the anonymous runnable's own field, set when it is constructed
                    // just before start, so the five minutes are counted from the call to
                    // waitCardParam.
                    while (exit == false && System.currentTimeMillis() - time_start <= 60000 * 5) {
                        if (getCardParam(card) == true)
                            break;
                        Thread.sleep(5000);
                    }
                    handler.post(setTextResult);

                } catch (Exception e) {
                    Logs.m("error - > " + e.toString());
                }
            }
            long time_start = System.currentTimeMillis();
        });

        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Asks whether to add an email; yes opens addEmail, no closes the activity.
     */
    public void confirmAddEmail() {
        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setContentView(R.layout.message_dialog);
        alert.show();

        LinearLayout la_message_dialog = (LinearLayout) alert.findViewById(R.id.la_message_dialog);
        TextView tv_message_title = (TextView) alert.findViewById(R.id.tv_message_title);

        MyButton btn_ok_message_dlg = (MyButton) alert.findViewById(R.id.btn_ok_message_dlg);
        MyButton btn_cancel_message_dlg = (MyButton) alert.findViewById(R.id.btn_cancel_message_dlg);
        View btn_yellow = alert.findViewById(R.id.btn_yellow);

        // Hides the third button so the shared message layout shows only yes and no.
        btn_yellow.setVisibility(View.GONE);
        btn_cancel_message_dlg.setVisibility(View.VISIBLE);

        btn_ok_message_dlg.setText(R.string.yes);
        btn_cancel_message_dlg.setText(R.string.no_rus);


        tv_message_title.setText(getString(R.string.confirm_add_email));


        btn_ok_message_dlg.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                alert.dismiss();
                addEmail();
            }
        });
        btn_cancel_message_dlg.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                alert.dismiss();
                onBackPressed();
            }
        });



        btn_ok_message_dlg.setParam(true, 0, 0, 0, R.color.white, R.color.from_address_color, false, R.drawable.button_ok_normal, R.drawable.button_ok_pressed, 10, 10);
        btn_cancel_message_dlg.setParam(true, 0, 0, 0, R.color.from_address_color, R.color.white, false, R.drawable.button_cancel_normal, R.drawable.button_cancel_pressed, 10, 10);


    }

    /**
     * Lets the user enter or change the email that initCard requires before building the payment
     * form.
     */
    public void addEmail() {
        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setContentView(R.layout.add_email);
        alert.show();

        // A stored email may contain '#' where '@' belongs; it is shown with '@'.
        String save_old_email = AppPrefs.USER_INFO.getEmail().replaceAll("#", "@");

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

        Logs.m("[PAY] :: "+AppPrefs.USER_INFO.getEmail());

        // No stored email gives the add title; one containing '#' gives the change title plus the
        // not-confirmed note; any other gives the change title only. Both change cases prefill the
        // field.
        if (save_old_email.equals(""))
            tv_add_email_dialog_title.setText(getString(R.string.add_email));
        else if(AppPrefs.USER_INFO.getEmail().indexOf("#")!=-1) {
            tv_add_email_dialog_title.setText(getString(R.string.change_email));
            tv_email_description.setText(getString(R.string.email_not_confirmed));
            ed_email.setText(save_old_email);
        }
        else{
            tv_add_email_dialog_title.setText(getString(R.string.change_email));
            ed_email.setText(save_old_email);
        }



        tv_email_reason.setTextColor(Color.RED);
        tv_email_reason.setVisibility(View.GONE);

        bt_add_email_save.setParam(true, 0, 0, 0, R.color.white, R.color.from_address_color, false, R.drawable.button_ok_normal, R.drawable.button_ok_pressed, 10, 10);
        bt_add_email_cancel.setParam(true, 0, 0, 0, R.color.from_address_color, R.color.white, false, R.drawable.button_cancel_normal, R.drawable.button_cancel_pressed, 10, 10);


        bt_add_email_save.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // The only check is for an '@', so "ab" is rejected with the reason text while
                // "a@b" passes.
                if (ed_email.getText().toString().indexOf("@") == -1) {
                    tv_email_reason.setVisibility(View.VISIBLE);
                    tv_email_reason.setText(getString(R.string.email_incorrect));
                }
                else
                {
                    alert.dismiss();

                    // Message 41 carries the trimmed email; message 4 then carries the
                    // not-confirmed notice, after the screen has been asked to close.
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(41,0,0,ed_email.getText().toString().trim()));
                    onBackPressed();
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(4,0,0,getString(R.string.email_not_confirmed)));
                }
            }

        });

        bt_add_email_cancel.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                alert.dismiss();
                onBackPressed();
            }
        });



    }
}
