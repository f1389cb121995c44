/*
 * Holds one message as final fields, built either from the API's JSON object or from a Parcel so
 * it can travel in intents. writeToParcel and the Parcel constructor must keep the same field
 * order, and the created date travels as milliseconds, with -1 standing for none. The unread count
 * is static and shared across every instance.
 */
package com.belmenia.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

/**
 * A message of the device's stream, as the device API sends it.
 */
public class Message implements Parcelable {
    /**
     * A single total set through setUnreadMessageCount, not a value per message.
     */
    private static int unreadMessageCount;

    private final String messageID;
    private final String title;
    private final String text;
    private final String imageURL;
    private final String type;
    private final String contentURL;
    private final String foregroundColour;
    private final String backgroundColour;
    private final boolean read;
    private final boolean shareable;
    private final Date createdAt;

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public Message(JSONObject json) {
        // Absent or JSON-null fields stay null here rather than becoming empty strings.
        messageID = optString(json, "id");
        title = optString(json, "title");
        text = optString(json, "text");
        imageURL = optString(json, "image_url");
        type = optString(json, "type");
        contentURL = optString(json, "url");
        // Colours are hex without '#': white text on black unless the message sets them.
        foregroundColour = json.optString("foreground_colour", "FFFFFF");
        backgroundColour = json.optString("background_colour", "000000");
        // Missing flags read as false.
        read = json.optBoolean("is_read");
        shareable = json.optBoolean("is_shareable");
        // created_at is in seconds since the epoch.
        createdAt = json.has("created_at") ? new Date(json.optLong("created_at") * 1000) : null;
    }

    private Message(Parcel in) {
        messageID = in.readString();
        title = in.readString();
        text = in.readString();
        imageURL = in.readString();
        type = in.readString();
        contentURL = in.readString();
        foregroundColour = in.readString();
        backgroundColour = in.readString();
        // Booleans travel as ints, 1 for true.
        read = in.readInt() == 1;
        shareable = in.readInt() == 1;
        long created = in.readLong();
        // The -1 written for a missing date reads back as null.
        createdAt = created < 0 ? null : new Date(created);
    }

    private static String optString(JSONObject json, String key) {
        // isNull is also true for an absent key, so both cases give null; other values come back
        // in string form, so a numeric id 42 becomes "42".
        return json.isNull(key) ? null : json.optString(key);
    }

    static void setUnreadMessageCount(int count) {
        unreadMessageCount = count;
    }

    public String getMessageID() {
        return messageID;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getType() {
        return type;
    }

    public String getContentURL() {
        return contentURL;
    }

    public String getForegroundColour() {
        return foregroundColour;
    }

    public String getBackgroundColour() {
        return backgroundColour;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isShareable() {
        return shareable;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageID);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(imageURL);
        dest.writeString(type);
        dest.writeString(contentURL);
        dest.writeString(foregroundColour);
        dest.writeString(backgroundColour);
        dest.writeInt(read ? 1 : 0);
        dest.writeInt(shareable ? 1 : 0);
        dest.writeLong(createdAt == null ? -1 : createdAt.getTime());
    }
}
