/*
 * Builds a NotificationChannel from the given id, display name and importance and returns it
 * without registering it. touch has an empty body.
 */
package ua.fenromex.taxi.Fragments;

import android.app.NotificationChannel;

/**
 * Small helper class that creates notification channels.
 */
public final class NotificationChannelHelper {

    public static void touch() {}

    public static NotificationChannel createChannel(final String id, final CharSequence name, final int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
