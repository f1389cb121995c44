/*
 * Holds one session analytics record (an event code, a timestamp, an optional numeric value,
 * message and notification ids and the session hash) and converts it to JSON for sending and to a
 * seven-field CSV line for storage. createEventFromCsv reads that CSV line back. toCsv writes null
 * fields as the text "null", which tokenIsEmpty maps back to null, so a stored event round-trips
 * with its nulls intact. equals and hashCode both use the same six fields.
 */
package com.belmenia.sdk;

import android.text.TextUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class of data to send to Carnival Internal Analytics
 */
class SessionEvent implements Event {

    protected static final String JSON_CODE = "code";
    protected static final String JSON_DATE = "date";
    protected static final String JSON_VALUE = "value";
    protected static final String JSON_SESSION_HASH = "session_hash";
    protected static final String JSON_MESSAGE_ID = "message_id";
    protected static final String JSON_NOTIFICATION_ID = "notification_id";

    /**
     * Event codes written to the code field; SessionTracker uses the start and end codes in
     * sessionStart and sessionEnd.
     */
    public static final String EVENT_SESSION_START = "1100";
    public static final String EVENT_SESSION_END = "1000";
    public static final String EVENT_IN_APP_TAP = "2003";

    /**
     * Separates fields in both toCsv and createEventFromCsv; a field whose text contains a comma
     * changes the token count and makes parsing fail.
     */
    private static final char CSV_DELIMITER = ',';

    private String code;
    private Date date;
    private Long value;
    private String messageId;
    private String notificationId;
    private String sessionHash;

    /**
     * Used only by createEventFromCsv, so every field, including the stored date, is restored
     * exactly as read.
     */
    private SessionEvent(final String code,
                 final Date date,
                 final Long value,
                 final String messageId,
                 final String notificationId,
                 final String sessionHash) {
        this.code = code;
        this.date = date;
        this.value = value;
        this.messageId = messageId;
        this.notificationId = notificationId;
        this.sessionHash = sessionHash;
    }

    public SessionEvent(final String code) {
        this(code, null);
    }

    /**
     * Stamps the event with the current time; messageId, notificationId and sessionHash start null
     * and are filled in afterwards through the setters, as SessionTracker does.
     */
    public SessionEvent(final String code, final Long value) {
        this.code = code;
        this.date = new Date(System.currentTimeMillis());
        if (null != value) {
            this.value = value;
        }
    }

    /**
     * Create a SessionEvent from its csv representation.
     *
     * @param csv SessionEvent in form of a csv String
     * @return SessionEvent proper representation of the provided csv String
     * @throws ParseException if unable to create SessionEvent
     */
    public static SessionEvent createEventFromCsv(String csv) throws ParseException {
        // String.split drops trailing empty tokens, so a line ending in commas yields fewer than
        // seven tokens and is rejected; toCsv avoids this by writing null fields as "null".
        String[] tokens = csv.split("" + CSV_DELIMITER);
        if (tokens.length != 7) {
            throw new ParseException("Wrong number of tokens. Found <" + tokens.length + "> should be 7", 0);
        }

        // The first token is a fixed record tag written by toCsv, not a field of the event.
        if (!"session".equals(tokens[0])) {
            throw new ParseException("First token is not 'session'", 0);
        }


        // An empty date becomes the current time, and an empty value stays null. A non-numeric
        // date or value throws NumberFormatException, not ParseException.
        return new SessionEvent(
                tokenIsEmpty(tokens[1]) ? null : tokens[1],
                tokenIsEmpty(tokens[2]) ? new Date() : new Date(Long.valueOf(tokens[2])),
                tokenIsEmpty(tokens[3]) ? null : Long.valueOf(tokens[3]),
                tokenIsEmpty(tokens[4]) ? null : tokens[4],
                tokenIsEmpty(tokens[5]) ? null : tokens[5],
                tokenIsEmpty(tokens[6]) ? null : tokens[6]
        );
    }

    /**
     * Treats the text "null" the same as an empty token, undoing the way string concatenation in
     * toCsv prints null fields.
     */
    private static boolean tokenIsEmpty(String token) {
        return TextUtils.isEmpty(token) || "null".equals(token);
    }

    @Override
    public JSONObject toJson() {
        JSONObject event = new JSONObject();
        try {
            // put with a null value removes the key, so any null field here, code included, is
            // left out of the body rather than sent as null.
            event.put(JSON_CODE, code);
            // The JSON date is whole seconds, truncated: a time of 12,999 ms is sent as 12.
            event.put(JSON_DATE, date.getTime() / 1000);
            event.put(JSON_SESSION_HASH, sessionHash);
            event.put(JSON_VALUE, value);
            event.put(JSON_MESSAGE_ID, messageId);
            event.put(JSON_NOTIFICATION_ID, notificationId);
        } catch (JSONException e) {
            // Nothing for the time being
        }
        return event;
    }

    @Override
    public String toCsv() {
        // Field order must match the token indices read in createEventFromCsv; unlike toJson, the
        // date stays in milliseconds, so no precision is lost on reload.
        return "session" + CSV_DELIMITER +
                code + CSV_DELIMITER +
                date.getTime() + CSV_DELIMITER +
                value + CSV_DELIMITER +
                messageId + CSV_DELIMITER +
                notificationId + CSV_DELIMITER +
                sessionHash;
    }

    @Override
    public EventType getType() {
        return EventType.TYPE_SESSION;
    }

    @Override
    public String toString() {
        // Uses the JSON form, so the date appears in seconds and null fields are absent.
        return toJson().toString();
    }

    // -- Boiler plate code for standard object accessors and overrides --

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getSessionHash() {
        return sessionHash;
    }

    public void setSessionHash(String sessionHash) {
        this.sessionHash = sessionHash;
    }

    @Override
    public boolean equals(Object obj) {
        // Uses instanceof, so an instance of a subclass can compare equal to a SessionEvent
        // holding the same fields.
        if ((null == obj) || !(obj instanceof SessionEvent)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        SessionEvent other = (SessionEvent) obj;
        return Objects.equals(code, other.code) && Objects.equals(messageId, other.messageId)
                && Objects.equals(notificationId, other.notificationId) && Objects.equals(sessionHash, other.sessionHash)
                && Objects.equals(date, other.date) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, so equal events always give equal hash
        // codes.
        int result = 12;
        result = 29 * result + (code == null ? 0 : code.hashCode());
        result = 29 * result + (messageId == null ? 0 : messageId.hashCode());
        result = 29 * result + (notificationId == null ? 0 : notificationId.hashCode());
        result = 29 * result + (sessionHash == null ? 0 : sessionHash.hashCode());
        result = 29 * result + (date == null ? 0 : date.hashCode());
        result = 29 * result + (value == null ? 0 : value.hashCode());

        return result;
    }
}
