/*
 * Immutable holder for one post, built from server values. Every field but type stays a string, so
 * duration and read count are shown as given rather than parsed. Serializing it for the intent
 * copies every field.
 */
package com.obladex.shakthi.model;

import java.io.Serializable;

/**
 * One news or promotion post. Serializable: it travels as the "News" intent extra.
 */
public class NewsModel implements Serializable {
    /**
     * A String here, unlike the int id of NotificationModel.
     */
    private String id;
    private String post_title;
    private String duration;
    private String thumb_url;
    private String newsURL;
    private String readCount;
    /**
     * The only numeric field.
     */
    private int type;

    public NewsModel(String id, String post_title, String duration, String thumb_url,
                     String newsURL, String readCount, int type) {
        this.id = id;
        this.post_title = post_title;
        this.duration = duration;
        this.thumb_url = thumb_url;
        this.newsURL = newsURL;
        this.readCount = readCount;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getPost_title() {
        return post_title;
    }

    public String getDuration() {
        return duration;
    }

    public String getThumb_url() {
        return thumb_url;
    }

    public String getNewsURL() {
        return newsURL;
    }

    public String getReadCount() {
        return readCount;
    }

    public int getType() {
        return type;
    }
}
