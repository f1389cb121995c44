/*
 * Checks Purchase serialization and ContentItem parceling, both built from one JSON item. The
 * first test records a tapped notification on the session tracker, builds a purchase from a mixed
 * list, and reads items, vars, message id and notification id back from toJSON. The second writes
 * a ContentItem to a Parcel and reads it back through CREATOR.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends SdkTestBase {

    /**
     * One item with tags, vars, extra fields, images, dates, counts and URLs, shared by both tests
     * so the parcel round trip also covers nested values.
     */
    private static final String ITEM_JSON = "{\"sailthru_id\":\"item-1\",\"sailthru_hash_id\":\"h1\",\"title\":\"Lamp\","
            + "\"sku\":\"L-1\",\"description\":\"A lamp\",\"author\":\"Ann\",\"site_name\":\"Shop\",\"location\":\"Oslo\","
            + "\"tags\":[\"home\",\"light\"],\"vars\":{\"colour\":\"red\"},\"extra_fields\":{\"size\":3},"
            + "\"images\":{\"full\":{\"url\":\"https://shop.example/l.png\"}},\"date\":\"2026-01-02T03:04:05.678+0000\","
            + "\"expire_date\":\"2027-01-02T03:04:05.000+00:00\",\"views\":10,\"price\":1999,\"purchase_qty\":2,"
            + "\"inventory\":5,\"url\":\"https://shop.example/lamp\",\"image\":\"https://shop.example/l.png\"}";

    @Test
    public void purchaseCarriesItsItemsVarsMessageAndTappedNotification() throws Exception {
        Carnival.startEngine(application, "key-harbour");
        Bundle tapped = new Bundle();
        tapped.putString(NotificationBundle.EXTRA_NOTIFICATION_ID, "notification-9");
        // The session tracker keeps the tapped notification's id, and toJSON later copies it into
        // the purchase as notification_id.
        Carnival.getInstance().getSessionTracker().onNotificationTapped(application, tapped);
        ContentItem lamp = new ContentItem(new JSONObject(ITEM_JSON));
        PurchaseItem bulb = new PurchaseItem(new JSONObject("{\"id\":\"bulb\",\"title\":\"Bulb\",\"qty\":4,\"price\":300}"));

        // The list mixes a PurchaseItem, a String, a ContentItem and null; toJSON keeps only the
        // two items, in order, and turns the ContentItem into a PurchaseItem entry with price
        // 1999.
        Purchase purchase = new Purchase(new ArrayList<>(Arrays.asList(bulb, "not an item", lamp, null)));
        purchase.addVar("coupon", "SPRING");
        purchase.setMessageId("msg-sale");
        JSONObject json = purchase.toJSON();

        JSONArray items = json.getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals(bulb, new PurchaseItem(items.getJSONObject(0)));
        assertEquals(new PurchaseItem(lamp), new PurchaseItem(items.getJSONObject(1)));
        assertEquals(1999, items.getJSONObject(1).getInt("price"));
        assertEquals("SPRING", json.getJSONObject("vars").getString("coupon"));
        assertEquals("msg-sale", json.getString("message_id"));
        assertEquals("notification-9", json.getString("notification_id"));
        try {
            // The cast picks the ArrayList constructor; a null list throws
            // IllegalArgumentException.
            new Purchase((ArrayList) null);
            fail("a null list is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void contentItemKeepsEveryFieldThroughAParcel() throws Exception {
        ContentItem item = new ContentItem(new JSONObject(ITEM_JSON));
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start, since writing leaves the position at the end and CREATOR reads
        // from the current position.
        parcel.setDataPosition(0);

        ContentItem read = ContentItem.CREATOR.createFromParcel(parcel);

        // Equality, the URL and image getters, the quantity and the JSON form must all survive the
        // parcel.
        assertEquals(item, read);
        assertEquals("https://shop.example/lamp", read.getUrl().toString());
        assertEquals("https://shop.example/l.png", read.getImage().toString());
        assertEquals(Integer.valueOf(2), read.getPurchaseQuantity());
        assertEquals(item.toJSON().toString(), read.toJSON().toString());
    }
}
