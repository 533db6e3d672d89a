// Stand-in for the received push message of com.google.firebase.messaging (RemoteMessage): the
// sender, the data payload and the notification part, if any.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * The notification part of a message: title and body.
     */
    public static class Notification {

        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        /**
         * Returns the title.
         */
        public String getTitle() {
            return title;
        }

        /**
         * Returns the body.
         */
        public String getBody() {
            return body;
        }
    }

    /**
     * A null data map is taken as empty; notification may be null.
     */
    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data == null ? new HashMap<String, String>() : new HashMap<String, String>(data);
        this.notification = notification;
    }

    /**
     * Returns the sender.
     */
    public String getFrom() {
        return from;
    }

    /**
     * Returns the data payload.
     */
    public Map<String, String> getData() {
        return data;
    }

    /**
     * Returns the notification part, or null.
     */
    public Notification getNotification() {
        return notification;
    }
}
