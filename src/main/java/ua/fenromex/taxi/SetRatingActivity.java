/*
 * Shows a finished taxi order for rating, stores the chosen score and comment in the local
 * T5_orders_history table, and uploads rated orders to the server. onCreate loads the last
 * matching order row into the order-data panel and keeps its _id in the rating bar's tag, which
 * the save and close handlers later use as the row key. Moving the rating bar swaps that panel for
 * five toggleable phrase chips whose texts depend on the whole-star score. Saving writes the
 * rating and comment, then sendRatingToServer uploads rated rows on a background thread and marks
 * each one as sent.
 */
package ua.fenromex.taxi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Elements.MyButton;

public class SetRatingActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rating_order);
        Bundle extras = getIntent().getExtras();

        // Empty by default, so the query below matches any eligible order; when a non-empty order
        // number is passed, these hold an extra where clause and its bound argument, appended
        // after the base filter.
        String order_id="";
        String[] order_args = null;

        if (extras != null) {
            String order_number = extras.getString("order_number");
            if (!order_number.equals("")) {
                order_id = "AND _id=?";
                order_args = new String[]{order_number};
            }
        }

        Toolbar toolbar = findViewById(R.id.search_bar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        // Clearing the translucent status flag and asking the window to draw system bar
        // backgrounds is what lets setStatusBarColor below take effect.
        final Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getString(R.string.order_finished));

        toolbar.setBackground(new ColorDrawable(Color.parseColor(getString(R.color.from_address_color))));
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.from_address_color_dark));

        // The order-data panel and the pattern panel are shown one at a time: order data while the
        // score is 0, patterns once the score is above 0.
        final LinearLayout la_order_data = findViewById(R.id.la_order_data);
        final LinearLayout la_patterns = findViewById(R.id.la_patterns);

        final RatingBar ratBar = findViewById(R.id.ratBar);
        final TextView tvOrderDate = findViewById(R.id.tv_order_date_rating);
        final EditText edComment = findViewById(R.id.ed_decision);
        final TextView tvOrderAddress = findViewById(R.id.tv_order_address_rating);
        final TextView tvDriver = findViewById(R.id.tv_driver_rating);
        final TextView tvCar = findViewById(R.id.tv_car_rating);
        final TextView tv_rating_title = findViewById(R.id.tv_rating_title);

        final MyButton btnClose = findViewById(R.id.btn_close_rating);
        final MyButton btnSave = findViewById(R.id.btn_save_rating);

        TextView tv_pattern_1 = findViewById(R.id.tv_pattern_1);
        TextView tv_pattern_2 = findViewById(R.id.tv_pattern_2);
        TextView tv_pattern_3 = findViewById(R.id.tv_pattern_3);
        TextView tv_pattern_4 = findViewById(R.id.tv_pattern_4);
        TextView tv_pattern_5 = findViewById(R.id.tv_pattern_5);

        // Each chip's tag is its selection flag, read as a Boolean by the toggle listeners and the
        // save handler; it must be set before any click, or unboxing a null tag in those if checks
        // would throw.
        tv_pattern_1.setTag(false);
        tv_pattern_2.setTag(false);
        tv_pattern_3.setTag(false);
        tv_pattern_4.setTag(false);
        tv_pattern_5.setTag(false);

        // A selected chip (tag true) goes back to the button_ok_pressed background with accent
        // text and becomes unselected; an unselected one gets button_ok_normal with white text and
        // becomes selected. Chips 2 to 5 repeat this toggle exactly.
        tv_pattern_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Boolean) tv_pattern_1.getTag()) {
                    tv_pattern_1.setBackground(getDrawable(R.drawable.button_ok_pressed));
                    tv_pattern_1.setTextColor(getResources().getColor(R.color.from_address_color));
                    tv_pattern_1.setTag(false);
                } else {
                    tv_pattern_1.setBackground(getDrawable(R.drawable.button_ok_normal));
                    tv_pattern_1.setTextColor(getResources().getColor(R.color.white));
                    tv_pattern_1.setTag(true);
                }
            }
        });

        tv_pattern_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Boolean) tv_pattern_2.getTag()) {
                    tv_pattern_2.setBackground(getDrawable(R.drawable.button_ok_pressed));
                    tv_pattern_2.setTextColor(getResources().getColor(R.color.from_address_color));
                    tv_pattern_2.setTag(false);
                } else {
                    tv_pattern_2.setBackground(getDrawable(R.drawable.button_ok_normal));
                    tv_pattern_2.setTextColor(getResources().getColor(R.color.white));
                    tv_pattern_2.setTag(true);
                }
            }
        });

        tv_pattern_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Boolean) tv_pattern_3.getTag()) {
                    tv_pattern_3.setBackground(getDrawable(R.drawable.button_ok_pressed));
                    tv_pattern_3.setTextColor(getResources().getColor(R.color.from_address_color));
                    tv_pattern_3.setTag(false);
                } else {
                    tv_pattern_3.setBackground(getDrawable(R.drawable.button_ok_normal));
                    tv_pattern_3.setTextColor(getResources().getColor(R.color.white));
                    tv_pattern_3.setTag(true);
                }
            }
        });

        tv_pattern_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Boolean) tv_pattern_4.getTag()) {
                    tv_pattern_4.setBackground(getDrawable(R.drawable.button_ok_pressed));
                    tv_pattern_4.setTextColor(getResources().getColor(R.color.from_address_color));
                    tv_pattern_4.setTag(false);
                } else {
                    tv_pattern_4.setBackground(getDrawable(R.drawable.button_ok_normal));
                    tv_pattern_4.setTextColor(getResources().getColor(R.color.white));
                    tv_pattern_4.setTag(true);
                }
            }
        });

        tv_pattern_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Boolean) tv_pattern_5.getTag()) {
                    tv_pattern_5.setBackground(getDrawable(R.drawable.button_ok_pressed));
                    tv_pattern_5.setTextColor(getResources().getColor(R.color.from_address_color));
                    tv_pattern_5.setTag(false);
                } else {
                    tv_pattern_5.setBackground(getDrawable(R.drawable.button_ok_normal));
                    tv_pattern_5.setTextColor(getResources().getColor(R.color.white));
                    tv_pattern_5.setTag(true);
                }
            }
        });


        // Starts on the order details, before any score is set.
        la_order_data.setVisibility(View.VISIBLE);
        la_patterns.setVisibility(View.GONE);

        // Runs on every score change, including programmatic ones, and rebuilds the chip panel for
        // the new score.
        ratBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {

                // Every score change deselects all five chips, so a selection made under one
                // score's phrases is never carried over to another score's phrases.
                tv_pattern_1.setBackground(getDrawable(R.drawable.button_ok_pressed));
                tv_pattern_1.setTextColor(getResources().getColor(R.color.from_address_color));
                tv_pattern_1.setTag(false);
                tv_pattern_2.setBackground(getDrawable(R.drawable.button_ok_pressed));
                tv_pattern_2.setTextColor(getResources().getColor(R.color.from_address_color));
                tv_pattern_2.setTag(false);
                tv_pattern_3.setBackground(getDrawable(R.drawable.button_ok_pressed));
                tv_pattern_3.setTextColor(getResources().getColor(R.color.from_address_color));
                tv_pattern_3.setTag(false);
                tv_pattern_4.setBackground(getDrawable(R.drawable.button_ok_pressed));
                tv_pattern_4.setTextColor(getResources().getColor(R.color.from_address_color));
                tv_pattern_4.setTag(false);
                tv_pattern_5.setBackground(getDrawable(R.drawable.button_ok_pressed));
                tv_pattern_5.setTextColor(getResources().getColor(R.color.from_address_color));
                tv_pattern_5.setTag(false);

                // The float score is truncated, so a half-step such as 2.5 picks the phrases for
                // 2; 0 and anything outside 1 to 5 leave the title and chip texts as they were.
                switch ((int) v) {
                    case 0:
                        break;
                    case 1:
                        tv_rating_title.setText(getString(R.string.rating_1_title));
                        tv_pattern_1.setText(getString(R.string.rating_1_pattern_1));
                        tv_pattern_2.setText(getString(R.string.rating_1_pattern_2));
                        tv_pattern_3.setText(getString(R.string.rating_1_pattern_3));
                        tv_pattern_4.setText(getString(R.string.rating_1_pattern_4));
                        tv_pattern_5.setText(getString(R.string.rating_1_pattern_5));
                        break;
                    case 2:
                        tv_rating_title.setText(getString(R.string.rating_2_title));
                        tv_pattern_1.setText(getString(R.string.rating_2_pattern_1));
                        tv_pattern_2.setText(getString(R.string.rating_2_pattern_2));
                        tv_pattern_3.setText(getString(R.string.rating_2_pattern_3));
                        tv_pattern_4.setText(getString(R.string.rating_2_pattern_4));
                        tv_pattern_5.setText(getString(R.string.rating_2_pattern_5));
                        break;
                    case 3:
                        tv_rating_title.setText(getString(R.string.rating_3_title));
                        tv_pattern_1.setText(getString(R.string.rating_3_pattern_1));
                        tv_pattern_2.setText(getString(R.string.rating_3_pattern_2));
                        tv_pattern_3.setText(getString(R.string.rating_3_pattern_3));
                        tv_pattern_4.setText(getString(R.string.rating_3_pattern_4));
                        tv_pattern_5.setText(getString(R.string.rating_3_pattern_5));
                        break;
                    case 4:
                        tv_rating_title.setText(getString(R.string.rating_4_title));
                        tv_pattern_1.setText(getString(R.string.rating_4_pattern_1));
                        tv_pattern_2.setText(getString(R.string.rating_4_pattern_2));
                        tv_pattern_3.setText(getString(R.string.rating_4_pattern_3));
                        tv_pattern_4.setText(getString(R.string.rating_4_pattern_4));
                        tv_pattern_5.setText(getString(R.string.rating_4_pattern_5));
                        break;
                    case 5:
                        tv_rating_title.setText(getString(R.string.rating_5_title));
                        tv_pattern_1.setText(getString(R.string.rating_5_pattern_1));
                        tv_pattern_2.setText(getString(R.string.rating_5_pattern_2));
                        tv_pattern_3.setText(getString(R.string.rating_5_pattern_3));
                        tv_pattern_4.setText(getString(R.string.rating_5_pattern_4));
                        tv_pattern_5.setText(getString(R.string.rating_5_pattern_5));
                        break;
                    default:
                        break;
                }

                // Checks the untruncated score, so 0.5 truncates to case 0 above yet still shows
                // the pattern panel, with whatever texts it last had.
                if (v > 0) {
                    la_order_data.setVisibility(View.GONE);
                    la_patterns.setVisibility(View.VISIBLE);
                } else {
                    tv_rating_title.setText(getString(R.string.set_rating));
                    la_order_data.setVisibility(View.VISIBLE);
                    la_patterns.setVisibility(View.GONE);
                }

            }
        });
        btnSave.setParam(true, 0, 0, 0, R.color.white, R.color.from_address_color, false, R.drawable.button_ok_normal, R.drawable.button_ok_pressed, 10, 10);
        btnClose.setParam(true, 0, 0, 0, R.color.from_address_color, R.color.white, false, R.drawable.button_cancel_normal, R.drawable.button_cancel_pressed, 10, 10);

        // Loads the order to rate. Any failure is logged and swallowed, leaving the order-data
        // views as the layout defines them and the rating bar's tag unset.
        try {
            // This pattern matches SQLite's datetime text, so the where clause can compare
            // _sqltime with the current device time minus 24 hours; e.g. if now formats as 10:00
            // on some day, rows stamped from 10:00 the previous day onward qualify.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();

            DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Eligible rows are confirmed ('1'), performed, still unrated (rating=0), stamped
            // within the last 24 hours and have a driver; order_id may narrow this to a single
            // _id.
            Cursor cursor = db.query("T5_orders_history", new String[]{"from_street", "from_building", "from_entrance", "driver", "confirm", "car_model", "date", "_id", "rating"},
                    "confirm='1' AND status='performed' AND rating=0 AND _sqltime >= datetime('" + format.format(date) + "', '-24 hours') AND driver<>'' " + order_id,
                    order_args, null, null, null);

            if (cursor != null) {
                // Only the last row the cursor returns is shown and rated; earlier matches are
                // ignored here.
                if (cursor.moveToLast()) {
                    // The row _id rides on the rating bar's tag so that the click handlers, which
                    // run later, know which row to update.
                    ratBar.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
                    String order_date = cursor.getString(cursor.getColumnIndex("date"));
                    String order_from_street = cursor.getString(cursor.getColumnIndex("from_street"));
                    String order_from_building = cursor.getString(cursor.getColumnIndex("from_building"));
                    String order_from_entrance = cursor.getString(cursor.getColumnIndex("from_entrance"));
                    String driver = cursor.getString(cursor.getColumnIndex("driver"));
                    String car_model = cursor.getString(cursor.getColumnIndex("car_model"));
                    // Because the filter requires rating=0, this normally leaves the bar at zero
                    // and the order-data panel showing.
                    int order_rating = Integer.parseInt(cursor.getString(cursor.getColumnIndex("rating")));

                    Logs.m(order_date + "-" + order_from_street + "-" + order_from_building + "-" + order_from_entrance + "-" + driver + "-" + car_model);

                    // The four leading tabs indent each value in its text view.
                    tvOrderDate.setText("\t\t\t\t" + AppPrefs.getDate(order_date));
                    tvOrderAddress.setText("\t\t\t\t" + Order.setAddresLine(order_from_street, order_from_building, order_from_entrance, this));
                    tvDriver.setText("\t\t\t\t" + driver);
                    tvCar.setText("\t\t\t\t" + car_model);
                    ratBar.setRating(order_rating);
                }
            }
            cursor.close();
        } catch (Exception e) {
            Logs.m(e.toString());
        }

        // Builds the comment from the selected chips, then either saves and uploads or does
        // nothing, leaving the screen open.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Selected chip texts are joined in chip order, each followed by a space; e.g.
                // with chips 2 and 4 selected, reading "Late" and "Rude", comment becomes "Late
                // Rude ".
                String comment="";
                if ((Boolean) tv_pattern_1.getTag()){
                    comment=tv_pattern_1.getText().toString()+" ";
                }
                if ((Boolean) tv_pattern_2.getTag()){
                    comment+=tv_pattern_2.getText().toString()+" ";
                }
                if ((Boolean) tv_pattern_3.getTag()){
                    comment+=tv_pattern_3.getText().toString()+" ";
                }
                if ((Boolean) tv_pattern_4.getTag()){
                    comment+=tv_pattern_4.getText().toString()+" ";
                }
                if ((Boolean) tv_pattern_5.getTag()){
                    comment+=tv_pattern_5.getText().toString()+" ";
                }

                // Nothing is saved without a rating, or for a rating below 4 without a comment
                if ((int)ratBar.getRating()<1){

                } else {
                    // For scores 1 to 3, typed text plus chip text must reach 4 characters:
                    // nothing typed with one chip "Late" gives "Late " (length 5) and saves, while
                    // only "ok" typed gives 2 and the click does nothing. Scores 4 and 5 save with
                    // no comment.
                    if ((int)ratBar.getRating()<4 && edComment.getText().equals("")){

                    } else if ((int)ratBar.getRating()<4 && (edComment.getText()+comment).length()<4){

                    } else {

                        DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        ContentValues values = new ContentValues();

                        // The stored rating is the truncated whole-star score; the stored comment
                        // is the typed text, a space, then the chip text, so an empty entry with
                        // no chips stores a single space.
                        values.put("rating", (int) ratBar.getRating());
                        values.put("comment", edComment.getText().toString()+" "+comment);

                        // The row key comes from the tag set during loading; the row's status
                        // stays performed, which keeps it in the upload query's set.
                        db.update("T5_orders_history", values, "_id = " + ratBar.getTag(), null);
                        // The upload starts before finish and runs on its own thread, so closing
                        // the screen does not wait for the network.
                        SetRatingActivity.this.sendRatingToServer();
                        SetRatingActivity.this.finish();

                    }
                }
            }
        });

        // Closing without a choice records the order as rated 5 with no comment and does not
        // upload; since the row keeps status performed with a nonzero rating, the next upload pass
        // started by a save picks it up.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                ContentValues values = new ContentValues();

                values.put("rating", 5);

                db.update("T5_orders_history", values, "_id = " + ratBar.getTag(), null);
                SetRatingActivity.this.finish();

            }
        });

    }

    /**
     * Uploads every local order with a nonzero rating, a driver and status performed, not just the
     * one just saved, one POST per row. A row is marked as sent only after its response parses as
     * JSON with a result field; any exception ends the whole pass, leaving that row and the rest
     * as performed for a later call.
     */
    private void sendRatingToServer() {
        Logs.m("sendRatingToServer");
        Thread tRat = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    ContentValues values = new ContentValues();
                    // One value set, reused for each row's status update after a successful
                    // upload.
                    values.put("status", "send");

                    Cursor cursor = db.query("T5_orders_history", new String[]{"number", "comment", "rating"}, "rating <> 0 AND driver<>'' AND status='performed'", null, null, null, null);
                    String order_number;
                    String comment;
                    String rating;

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                // A fresh parameter map per row: user key, server order number,
                                // rating as text, and the stored comment under decision;
                                // AppPrefs.getEncodedData turns it into the request body.
                                Map<String, String> dataToSend = new HashMap<>();
                                dataToSend.put("key", AppPrefs.getUserKey(SetRatingActivity.this));
                                order_number = cursor.getString(cursor.getColumnIndex("number"));
                                dataToSend.put("order_id", order_number);
                                rating = cursor.getString(cursor.getColumnIndex("rating"));
                                dataToSend.put("rating", rating);
                                comment = cursor.getString(cursor.getColumnIndex("comment"));
                                dataToSend.put("decision", comment);
                                String encodedStr = AppPrefs.getEncodedData(dataToSend);
                                Logs.m("dataToSend -> order_id: " + order_number);
                                URL url = new URL(AppPrefs.API_RATING);
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                                conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
                                conn.setRequestMethod("POST");
                                // setDoOutput enables writing the POST body; flushing before
                                // getInputStream sends the encoded parameters before the response
                                // is read.
                                conn.setDoOutput(true);

                                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                                writer.write(encodedStr);
                                writer.flush();
                                String line;
                                StringBuilder response = new StringBuilder();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                while ((line = reader.readLine()) != null) {
                                    response.append(line).append("\n");
                                }
                                String resp = response.toString();
                                // getString throws when result is missing, which skips the status
                                // update below and ends the loop through the catch.
                                JSONObject json = new JSONObject(resp);

                                String responce = json.getString("result");
                                Logs.m("response: "+responce);

                                // Marking the row as send drops it from the performed filter, so
                                // later passes do not upload it again.
                                db.update("T5_orders_history", values, "number=?", new String[]{cursor.getString(cursor.getColumnIndex("number"))});

                            } while (cursor.moveToNext());

                        }
                    }
                    cursor.close();
                } catch (Exception e) {
                    Logs.m(e.toString());
                }

            }
        });
        // As a daemon, the thread does not keep the JVM alive when only daemon threads remain.
        tRat.setDaemon(true);
        tRat.start();
    }

    /**
     * Required by View.OnClickListener but left empty; every button and chip here has its own
     * anonymous listener, and the activity is not registered as one.
     */
    @Override
    public void onClick(View view) {

    }

}
