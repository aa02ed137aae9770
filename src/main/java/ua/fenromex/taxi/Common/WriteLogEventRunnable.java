/*
 * Queues one object/event pair in log_events, then starts an upload, on whatever thread runs it;
 * AppPrefs.LogAppEvents gives it a new one. While T5_client holds no user key, nothing is written
 * or sent.
 */
package ua.fenromex.taxi.Common;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ua.fenromex.taxi.DbHelper;

class WriteLogEventRunnable implements Runnable {
    final Context context;
    final String objects;
    final String event;
    WriteLogEventRunnable(Context context, String objects, String event) {
        this.context = context;
        this.objects = objects;
        this.event = event;
    }

    @Override
    public void run() {

        String userKey = AppPrefs.getUserKey(context);

        if (userKey != null && !userKey.equals("")) {
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();

            try {
                ContentValues values = new ContentValues();
                values.put("object", objects);
                values.put("event", event);
                db.beginTransaction();
                db.insertOrThrow("log_events", null, values);
                db.setTransactionSuccessful();
                if (db != null) db.endTransaction();
            } catch (Exception e) {
                // Closes a transaction left open by a failed insert. The upload below still starts
                // and sends any rows queued earlier.
                if (db.inTransaction()) db.endTransaction();
                Logs.m(e.toString());
            }

            AppPrefs.sendLogAppEvents(db);
        } // not send events if key empty
    }
}
