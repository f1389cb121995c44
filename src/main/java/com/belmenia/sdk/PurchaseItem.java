/*
 * One purchase line, built from a ContentItem or from stored JSON and written back by toJSON under
 * short keys such as "qty". toJSON omits null fields, and the JSON constructor turns absent fields
 * into null, so a round trip keeps missing values missing. equals and hashCode compare all six
 * fields, nulls included, so an item read back from its own JSON equals the original.
 */
package com.belmenia.sdk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of a Purchase.
 */
public class PurchaseItem {
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_QUANTITY = "qty";
    private static final String JSON_KEY_PRICE = "price";
    private static final String JSON_KEY_URL = "url";
    private static final String JSON_KEY_TAGS = "tags";

    private String id;
    private String title;
    private Integer quantity;
    private Integer price;
    private String url;
    private ArrayList<String> tags;

    public PurchaseItem(ContentItem contentItem) {
        id = contentItem.getID();
        title = contentItem.getTitle();
        quantity = contentItem.getPurchaseQuantity();
        price = contentItem.getPrice();
        // Only the URL's text form is kept, so equality and the JSON both use that string.
        url = contentItem.getUrl() == null ? null : contentItem.getUrl().toString();
        tags = contentItem.getTags();
    }

    protected PurchaseItem(JSONObject json) throws JSONException {
        id = json.isNull(JSON_KEY_ID) ? null : json.getString(JSON_KEY_ID);
        title = json.isNull(JSON_KEY_TITLE) ? null : json.getString(JSON_KEY_TITLE);
        // has rather than isNull: a missing key gives null, but a present JSON null for qty or
        // price makes getInt throw JSONException.
        quantity = json.has(JSON_KEY_QUANTITY) ? json.getInt(JSON_KEY_QUANTITY) : null;
        price = json.has(JSON_KEY_PRICE) ? json.getInt(JSON_KEY_PRICE) : null;
        url = json.isNull(JSON_KEY_URL) ? null : json.getString(JSON_KEY_URL);
        // optJSONArray gives null when tags are absent or not an array, which leaves tags null
        // rather than empty.
        JSONArray tagArray = json.optJSONArray(JSON_KEY_TAGS);
        if (tagArray != null) {
            tags = new ArrayList<>();
            for (int i = 0; i < tagArray.length(); i++) {
                tags.add(tagArray.getString(i));
            }
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt(JSON_KEY_ID, id);
        json.putOpt(JSON_KEY_TITLE, title);
        // putOpt skips a null value, so an absent quantity or price never appears as JSON null.
        json.putOpt(JSON_KEY_QUANTITY, quantity);
        json.putOpt(JSON_KEY_PRICE, price);
        json.putOpt(JSON_KEY_URL, url);
        if (tags != null) {
            // Tags are written only when set, so null tags and an empty list stay distinct: [] in
            // the JSON reads back as an empty list.
            json.put(JSON_KEY_TAGS, new JSONArray(tags));
        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PurchaseItem that = (PurchaseItem) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (quantity != null ? !quantity.equals(that.quantity) : that.quantity != null) return false;
        if (price != null ? !price.equals(that.price) : that.price != null) return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;
        // A null list equals only another null list; an empty list does not equal null.
        return tags != null ? tags.equals(that.tags) : that.tags == null;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold over the same fields equals compares, with 0 for each null, which
        // keeps hashCode consistent with equals.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (quantity != null ? quantity.hashCode() : 0);
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (tags != null ? tags.hashCode() : 0);
        return result;
    }
}
