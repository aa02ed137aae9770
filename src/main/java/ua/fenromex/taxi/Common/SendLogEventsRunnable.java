/*
 * Uploads all queued log_events rows in one POST and empties the table once the server accepts
 * them. Each row's _sqltime is converted from UTC to the device's default zone, and rows are
 * joined as time::object::event; entries, so two rows give t1::o1::e1;t2::o2::e2;. The body
 * carries the static USERKEY and the joined text, encoded by AppPrefs.getEncodedData. It goes to a
 * fixed endpoint that setUrl does not change.
 */
package ua.fenromex.taxi.Common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Uses the database handle passed by AppPrefs.sendLogAppEvents and never opens or closes it
 * itself.
 */
class SendLogEventsRunnable implements Runnable {
    final SQLiteDatabase db;
    SendLogEventsRunnable(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void run() {
        try {
            Cursor cursor = db.rawQuery("SELECT  * FROM log_events", null);
            String messageToServer = "";
            if (cursor != null && cursor.moveToFirst()) {
                String time = cursor.getString(cursor.getColumnIndex("_sqltime"));

                do {
                    try {
                        time = cursor.getString(cursor.getColumnIndex("_sqltime"));
                        String localTime;
                        // _sqltime is stored in UTC, sent in local time
                        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        df1.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date dt = df1.parse(time);
                        DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        localTime = df2.format(dt);

                        String entry = localTime + "::" + cursor.getString(cursor.getColumnIndex("object")) + "::" +
                                cursor.getString(cursor.getColumnIndex("event")) + ";";
                        messageToServer += entry;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }

            // Nothing is sent when the table is empty or no row could be formatted.
            if (messageToServer.equals("")) return;

            Logs.m("\n:::::::: Send string: " + messageToServer);

            Map<String, String> keyValue = new HashMap<>();
            keyValue.put("key", AppPrefs.USERKEY);
            keyValue.put("data", messageToServer);

            String data = AppPrefs.getEncodedData(keyValue);
            Logs.m("dataToSend -> encodedStr length: " + data.length());

            URL url = new URL("http://app-server.example/client_ua/sniffer.php");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            StringBuilder sb = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;
            while ((line = rd.readLine()) != null)
                sb.append(line);
            String responseBody = sb.toString();

            Logs.m("responseBody: [" + responseBody + "]");
            if (responseBody.equals("ok")) {
                Logs.m("db.delete(DbHelper.LogEvents.TABLE_NAME, null, null);");
                // Deletes every row, and only after the exact reply ok; any other reply or a
                // network error keeps the rows for the next attempt.
                db.delete("log_events", null, null);
            }
        } catch (Exception e) {
            Logs.m(e.toString());
        }
    }


}
