/*
 * Shows the device's messages as data-bound cards in a RecyclerView. onCreate asks the SDK for the
 * messages once. Both result callbacks hop to the main thread: there the list is replaced and the
 * adapter redrawn, or a toast reports the failure. The adapter reads the activity's list directly,
 * and that list is changed only inside those main-thread runnables.
 */
package com.evnetix.stream.card;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmenia.sdk.Carnival;
import com.belmenia.sdk.Message;
import com.belmenia.sdk.MessageActivity;
import com.evnetix.stream.card.databinding.CardTextBinding;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's messages as cards; a card's button opens its message in MessageActivity.
 */
public class CardStreamActivity extends AppCompatActivity {

    /**
     * Backs the adapter and starts empty, so no cards show until the fetch answers.
     */
    private final List<Message> messages = new ArrayList<>();
    private final CardAdapter adapter = new CardAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_stream);
        RecyclerView recyclerView = findViewById(R.id.card_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        Carnival.getMessages(new Carnival.MessagesHandler() {
            @Override
            public void onSuccess(final ArrayList<Message> received) {
                // The list and the views are touched only on the main thread, so the callback's
                // work is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first makes a repeated answer replace the cards rather than
                        // append to them.
                        messages.clear();
                        messages.addAll(received);
                        adapter.notifyDataSetChanged();
                        // An empty answer still clears the list before the toast is shown.
                        if (received.isEmpty()) {
                            Toast.makeText(getApplicationContext(), R.string.no_messages_found, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Error error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.failed_to_get_messages, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    private class CardAdapter extends RecyclerView.Adapter<CardHolder> {

        @Override
        public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CardHolder(CardTextBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(CardHolder holder, int position) {
            final Message message = messages.get(position);
            CardTextBinding binding = holder.binding;
            binding.setMessage(message);
            // A message without a creation date binds a null relative time; otherwise a date an
            // hour old becomes text such as 1 hour ago.
            binding.setRelativeTime(message.getCreatedAt() == null ? null
                    : DateUtils.getRelativeTimeSpanString(message.getCreatedAt().getTime()).toString());
            binding.contentTextView.setText(message.getText());
            binding.typeTextView.setText(message.getType());
            binding.unreadIndicatorView.setVisibility(message.isRead() ? View.GONE : View.VISIBLE);
            // Visibility is set in both branches because holders are reused: without that, a row
            // with no image would keep the image view shown for an earlier message.
            if (TextUtils.isEmpty(message.getImageURL())) {
                binding.mediaImageView.setVisibility(View.GONE);
            } else {
                binding.mediaImageView.setVisibility(View.VISIBLE);
                Picasso.with(CardStreamActivity.this).load(message.getImageURL()).into(binding.mediaImageView);
            }
            binding.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // message is the final local captured for this binding, so each button opens
                    // the message that was bound when the listener was set.
                    startActivity(MessageActivity.intentForMessage(CardStreamActivity.this, new Bundle(), message));
                }
            });
            // Applies the binding's variables now instead of at the next frame, so the row is
            // measured with this message's values.
            binding.executePendingBindings();
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }

    private static class CardHolder extends RecyclerView.ViewHolder {
        final CardTextBinding binding;

        CardHolder(CardTextBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
