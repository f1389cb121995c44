package com.belmenia.sdk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase object contains the purchase information that is sent to the Carnival Tracking API for
 * Carnival to use in analytical reporting.
 */
@SuppressWarnings("unused")
public class Purchase {

    protected static final String JSON_KEY_ITEMS = "items";
    protected static final String JSON_KEY_INCOMPLETE = "incomplete";
    protected static final String JSON_KEY_VARS = "vars";
    protected static final String JSON_KEY_MESSAGE_ID = "message_id";
    protected static final String JSON_KEY_NOTIFICATION_ID = "notification_id";

    private ArrayList<PurchaseItem> purchaseItems;
    private JSONObject vars;
    private String messageId;
    private String notificationId;
    private Boolean incomplete;

    /**
     * Class used to track purchases of PurchaseItem's.
     *
     * @param purchaseItems purchaseItems contains the list of purchased objects
     */
    public Purchase(ArrayList purchaseItems) {
        // A null list is rejected, but an empty list is accepted and yields a purchase with no
        // items.
        if (purchaseItems == null) {
            throw new IllegalArgumentException("Purchase Items must not be null");
        }
        this.purchaseItems = new ArrayList<>();

        // Only PurchaseItem and ContentItem elements are kept; null elements and any other type
        // are skipped without error.
        for (Object object : purchaseItems) {
            if (object instanceof PurchaseItem) {
                this.purchaseItems.add((PurchaseItem) object);
            } else if (object instanceof ContentItem) {
                this.purchaseItems.add(new PurchaseItem((ContentItem) object));
            }
        }
        // The notification id comes from the current session when the purchase is built, and
        // nothing else sets it, so a purchase built before a notification tap never carries that
        // tap's id.
        this.notificationId = Carnival.getInstance().getSessionTracker().getSessionNotificationId();
    }

    /**
     * Construct a Purchase object from a JSONObject API response
     *
     * @param  apiResponse a JSONObject from an API
     * @throws JSONException if unable to parse apiResponse...
     */
    protected Purchase(JSONObject apiResponse) throws JSONException {
        purchaseItems = new ArrayList<>();
        // The "items" key is required and getJSONArray throws if it is missing; every other key is
        // optional.
        JSONArray itemsArray = apiResponse.getJSONArray(JSON_KEY_ITEMS);
        for (int i=0; i<itemsArray.length(); i++) {
            purchaseItems.add(new PurchaseItem(itemsArray.getJSONObject(i)));
        }
        // If the key is absent, incomplete stays null and toJSON leaves it out, so an absent value
        // is kept distinct from false.
        if (apiResponse.has(JSON_KEY_INCOMPLETE)) {
            this.incomplete = apiResponse.getBoolean(JSON_KEY_INCOMPLETE);
        }
        this.vars = apiResponse.optJSONObject(JSON_KEY_VARS);
        if (apiResponse.has(JSON_KEY_MESSAGE_ID)) {
            this.messageId = apiResponse.getString(JSON_KEY_MESSAGE_ID);
        }
        // A stored notification_id is kept; only without one does the value come from the live
        // session.
        this.notificationId = apiResponse.has(JSON_KEY_NOTIFICATION_ID) ? apiResponse.getString(JSON_KEY_NOTIFICATION_ID)
                : Carnival.getInstance().getSessionTracker().getSessionNotificationId();
    }

    /**
     * Get the items in the purchase
     *
     * @return the items in this purchase
     */
    public ArrayList<PurchaseItem> getPurchaseItems() {
        // This returns the internal list, so changes made by the caller alter this purchase and
        // its hashCode.
        return this.purchaseItems;
    }

    /**
     * Returns an optional set of key/value pairs which may be set by a client to include
     * useful data in the event body.
     *
     * @return the vars field
     */
    public JSONObject getVars() {
        return vars;
    }

    /**
     * Optional field which may be set by a client to include useful data in the event body.
     *
     * @param vars the vars field
     */
    public void setVars(JSONObject vars) {
        this.vars = vars;
    }

    /**
     * Whether or not the purchase is complete.  By default, this field is null.
     *
     * @return whether or not the purchase is Incomplete.
     */
    Boolean getIncomplete() {
        return this.incomplete;
    }

    /**
     * Whether or not the purchase is complete.  By default, this field is null.
     *
     * @param incomplete whether or not the purchase is incomplete
     */
    void setIncomplete(Boolean incomplete) {
        this.incomplete = incomplete;
    }

    /**
     * Returns the message ID if set
     * @return messageId
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Sets the Message ID, if applicable
     * @param messageId the messageID to set
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * @return Notification ID, if applicable
     */
    String getNotificationId() {
        return notificationId;
    }

    /**
     * Add meta values to a purchase
     *
     * @param key of the element to add
     * @param value object to add
     * @throws JSONException error if passed value cannot be converted to json
     */
    public void addVar(String key, Object value) throws JSONException {
        // A null key is ignored without error. vars is created only here or through setVars, so
        // getVars returns null until one of them runs.
        if (key == null) {
            return;
        }
        if (vars == null) {
            vars = new JSONObject();
        }
        // With org.json, putting a null value removes the key instead of storing null.
        vars.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Purchase purchase = (Purchase) o;

        if (getPurchaseItems() != null ? !getPurchaseItems().equals(purchase.getPurchaseItems()) : purchase.getPurchaseItems() != null)
            return false;
        if (getIncomplete() != null ? !getIncomplete().equals(purchase.getIncomplete()) : purchase.getIncomplete() != null)
            return false;
        if (getVars() != null ? !getVars().equals(purchase.getVars()) : purchase.getVars() != null)
            return false;
        if (getMessageId() != null ? !getMessageId().equals(purchase.getMessageId()) : purchase.getMessageId() != null)
            return false;
        // The notification id is part of equality, so purchases with the same items built in
        // different sessions are unequal.
        return getNotificationId() != null ? getNotificationId().equals(purchase.getNotificationId()) : purchase.getNotificationId() == null;

    }

    @Override
    public int hashCode() {
        int result = getPurchaseItems() != null ? getPurchaseItems().hashCode() : 0;
        result = 31 * result + (getIncomplete() != null ? getIncomplete().hashCode() : 0);
        result = 31 * result + (getVars() != null ? getVars().hashCode() : 0);
        result = 31 * result + (getMessageId() != null ? getMessageId().hashCode() : 0);
        result = 31 * result + (getNotificationId() != null ? getNotificationId().hashCode() : 0);
        return result;
    }

    /**
     * A simple {@link String} representation of the {@link Purchase}.
     *
     * @return the {@link String} object.
     */
    @Override
    public String toString() {
        return "Purchase{" +
                "purchase items = " + purchaseItems +
                ", incomplete = " + incomplete +
                ", vars = " + vars +
                ", message id = " + messageId +
                ", notification id = " + notificationId +
                '}';
    }

    /**
     * Gets the JSONObject representation.
     *
     * @return JSONObject representation
     */
    public JSONObject toJSON() {
        // A JSONException is logged instead of thrown, so callers may get an object built only up
        // to the failing field.
        JSONObject json = new JSONObject();

        try {
            JSONArray itemArray = new JSONArray();
            for (PurchaseItem item : purchaseItems) {
                itemArray.put(item.toJSON());
            }
            // The items array is always written, even when it is empty; the fields below use
            // putOpt, which skips nulls, so unset fields are omitted.
            json.put(JSON_KEY_ITEMS, itemArray);
            if (incomplete != null) {
                json.put(JSON_KEY_INCOMPLETE, incomplete.booleanValue());
            }

            // Optional - vars
            json.putOpt(JSON_KEY_VARS, vars);

            // Optional - messageId
            json.putOpt(JSON_KEY_MESSAGE_ID, messageId);

            // Optional - notificationId
            json.putOpt(JSON_KEY_NOTIFICATION_ID, notificationId);

        } catch (JSONException e) {
            Carnival.getLogger().e(Purchase.class.getSimpleName(), "Error building json: " + e.getLocalizedMessage());
        }

        return json;
    }
}
