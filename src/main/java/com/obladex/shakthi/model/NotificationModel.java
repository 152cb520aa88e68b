/*
 * Immutable holder for one notification. Only title, text and web link have getters, and
 * LoadNotificationActivity reads those three to fill its screen.
 */
package com.obladex.shakthi.model;

import java.io.Serializable;

/**
 * One entry of the notification list. Serializable: it travels as the "News" intent extra.
 */
public class NotificationModel implements Serializable {
    /**
     * id, type and markAsRead are stored and serialized with the object but have no getter here.
     */
    private int id;
    private int type;
    private String title;
    private String notification;
    /**
     * May be null or blank, in which case LoadNotificationActivity hides its WebView.
     */
    private String webLink;
    private int markAsRead;

    public NotificationModel(int id, int type, String title, String notification, String webLink,
                             int markAsRead) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.notification = notification;
        this.webLink = webLink;
        this.markAsRead = markAsRead;
    }

    public String getNotificationTitle() {
        return title;
    }

    public String getNotification() {
        return notification;
    }

    public String getWebLink() {
        return webLink;
    }
}
