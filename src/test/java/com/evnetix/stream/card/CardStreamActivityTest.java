/*
 * Tests of the card stream: one drives it from the demo screen's stream button and checks how each
 * message for the harbour key is drawn as a card and opened, the other checks how a card binding
 * applies a changed message. The stream activity is built from the intent the demo recorded, so it
 * receives whatever extras the demo put on it. Cards are read through the CardTextBinding each row
 * carries as its tag.
 */
package com.evnetix.stream.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belmenia.sdk.Message;
import com.belmenia.sdk.MessageActivity;
import com.belmenia.sdk.SdkProxy;
import com.evnetix.showcase.AppDemoActivity;
import com.evnetix.showcase.TestSupport;
import com.evnetix.stream.card.databinding.CardTextBinding;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CardStreamActivityTest {

    @Test
    @Config(qualifiers = "h2000dp")
    public void streamButtonShowsTheDevicesMessagesAsCards() throws Exception {
        TestSupport.useStubs();
        SdkProxy.stopEngine();
        Context application = RuntimeEnvironment.getApplication();
        // The stored app gives the key whose messages the stream lists; no icon_url is needed
        // here.
        application.getSharedPreferences(AppDemoActivity.PREF_APP, Context.MODE_PRIVATE).edit().putString(
                AppDemoActivity.KEY_APPLICATION, "{\"id\":\"app-harbour\",\"name\":\"Harbour\",\"app_key\":\"key-harbour\"}").commit();
        AppDemoActivity demo = Robolectric.buildActivity(AppDemoActivity.class).setup().get();
        demo.findViewById(com.evnetix.showcase.R.id.streamButton).performClick();

        CardStreamActivity stream = Robolectric.buildActivity(CardStreamActivity.class,
                shadowOf(demo).getNextStartedActivity()).setup().get();
        RecyclerView cards = stream.findViewById(R.id.card_recycler_view);
        TestSupport.await("the cards", () -> cards.getChildCount() == 3);

        CardTextBinding welcome = (CardTextBinding) cards.getChildAt(0).getTag();
        assertEquals("Welcome aboard", welcome.titleTextView.getText().toString());
        // The expected time comes from the same DateUtils call on the message's time in
        // milliseconds, so it matches whatever relative wording that gives when the test runs.
        assertEquals(DateUtils.getRelativeTimeSpanString(1796000000000L).toString(), welcome.timeTextView.getText().toString());
        assertEquals("Thanks for trying the Harbour app.", welcome.contentTextView.getText().toString());
        assertEquals("text_message", welcome.typeTextView.getText().toString());
        // The first message, unread and with media, shows the unread dot and the image; the
        // receipt at position 2 hides both.
        assertEquals(View.VISIBLE, welcome.unreadIndicatorView.getVisibility());
        assertEquals(View.VISIBLE, welcome.mediaImageView.getVisibility());
        CardTextBinding receipt = (CardTextBinding) cards.getChildAt(2).getTag();
        assertEquals("Your receipt", receipt.titleTextView.getText().toString());
        assertEquals(View.GONE, receipt.unreadIndicatorView.getVisibility());
        assertEquals(View.GONE, receipt.mediaImageView.getVisibility());

        // Pressing a card's button opens the SDK's message screen with that message's id as an
        // extra.
        receipt.button.performClick();
        Intent opened = shadowOf(stream).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("msg-read", opened.getStringExtra("com.belmenia.sdk.MESSAGE_ID"));
    }

    @Test
    public void cardShowsANewMessageOncePendingBindingsRun() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CardTextBinding binding = CardTextBinding.inflate(LayoutInflater.from(context));
        binding.setMessage(new Message(new JSONObject("{\"id\":\"1\",\"title\":\"First\"}")));
        binding.setRelativeTime("now");
        // executePendingBindings applies the set values at once rather than on the next frame.
        binding.executePendingBindings();
        assertEquals("First", binding.titleTextView.getText().toString());
        assertEquals("now", binding.timeTextView.getText().toString());

        binding.setMessage(new Message(new JSONObject("{\"id\":\"2\",\"title\":\"Second\"}")));
        // Without that call the second message is only scheduled, so the title still shows the old
        // text until the main looper runs the rebind.
        assertNotEquals("Second", binding.titleTextView.getText().toString());
        TestSupport.await("the rebind", () -> "Second".contentEquals(binding.titleTextView.getText()));
        // The relative time keeps its earlier value because only the message was replaced.
        assertEquals("now", binding.timeTextView.getText().toString());
    }
}
