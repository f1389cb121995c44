/*
 * Applies a push payload to a NotificationCompat.Builder. extend wraps the builder's extras in a
 * NotificationBundle and runs the channel, basic, image, audio and action steps in that order,
 * then sets the tap intent. Settings come from an injected NotificationConfig or from the Carnival
 * singleton's config. The Context is taken from the builder on the first extend and shared by
 * every helper, so helpers only work after extend has set it. Fetching the optional image blocks
 * the calling thread for up to five seconds.
 */
package com.belmenia.sdk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CarnivalNotificationExtender implements NotificationCompat.Extender {

    private final static String TAG = CarnivalNotificationExtender.class.getSimpleName();
    /**
     * Set from the builder only while null, so after the first extend the same context is reused
     * for later builders.
     */
    private Context context;
    private NotificationConfig notificationConfig;
    private IntentProvider intentProvider;
    private Message message;

    /**
     * The one-pixel margin insets the circle that formatImage draws around the downloaded picture
     * for the collapsed large icon.
     */
    private CircleTransformation transformation = new CircleTransformation(1);

    /**
     * Without an injected config, this reads the Carnival singleton's config on every call rather
     * than caching it.
     */
    private NotificationConfig getNotificationConfig() {
        return (notificationConfig == null) ? Carnival.getInstance().getNotificationConfig() : notificationConfig;
    }

    /**
     * Without an injected provider, a new IntentProvider is built on each call.
     */
    private IntentProvider getIntentProvider() {
        return (intentProvider == null) ? new IntentProvider() : intentProvider;
    }

    protected void setNotificationConfig(NotificationConfig notificationConfig) {
        this.notificationConfig = notificationConfig;
    }

    protected void setIntentProvider(IntentProvider intentProvider) {
        this.intentProvider = intentProvider;
    }

    /**
     * The message is only handed to notificationTapped and may stay null. Returning this allows
     * chained setup before extend.
     */
    public CarnivalNotificationExtender setMessage(Message message) {
        this.message = message;
        return this;
    }

    @Override
    public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
        if (context == null) {
            this.context = builder.mContext;
        }

        // These extras are read by every step and are also the bundle passed to
        // notificationTapped.
        Bundle bundle = builder.getExtras();

        NotificationConfig config = getNotificationConfig();

        NotificationBundle notificationBundle = new NotificationBundle(bundle);

        setChannelInformation(builder, config, notificationBundle);

        formatBasics(builder, config, notificationBundle);

        // Runs after formatBasics, so a downloaded image's BigPictureStyle and circular large icon
        // replace the BigTextStyle and configured large icon.
        formatImage(builder, notificationBundle);

        // Runs after formatBasics so that, in silent or vibrate mode, its setDefaults call
        // replaces config.defaults.
        formatAudioConfig(builder, config, notificationBundle);

        formatActionCategories(builder, config, notificationBundle);

        builder.setContentIntent(getIntentProvider().notificationTapped(context, bundle, message));

        return builder;
    }

    // On Oreo and later, use the payload's channel or fall back to the configured default channel.
    private NotificationCompat.Builder setChannelInformation(NotificationCompat.Builder builder,
                                                             NotificationConfig config,
                                                             NotificationBundle bundle) {
        if (isOreoOrLater()) {
            String channelId = bundle.getChannelId();

            if (channelId != null) {
                builder.setChannelId(channelId);
            } else {
                builder.setChannelId(config.getDefaultNotificationChannel().getId());
            }
        }
        return builder;
    }

    private NotificationCompat.Builder formatImage(NotificationCompat.Builder builder, NotificationBundle bundle) {

        String imageUrl = bundle.getImageUrlFromPayload();
        if (!TextUtils.isEmpty(imageUrl)) {
            String alert = bundle.getAlert();
            String title = bundle.getTitle();
            // Null for a malformed URL, an IO error or a timeout, and in that case the builder is
            // left as formatBasics set it.
            Bitmap messageImage = fetchImageForMessage(imageUrl);
            if (messageImage != null) {
                SharedPreferences preferences = context.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);
                // Resource id stored under this preference key, or 0 when the key is absent.
                int notificationIcon = preferences.getInt("com.belmenia.sdk.NotificationIcon", 0);
                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), notificationIcon);
                NotificationCompat.BigPictureStyle largeFormatStyle = new NotificationCompat.BigPictureStyle()
                        .bigPicture(messageImage)
                        .setBigContentTitle(title)
                        .setSummaryText(alert)
                        .bigLargeIcon(largeIcon);
                // The collapsed view shows the downloaded image cropped to a circle, and the
                // expanded view shows the stored icon via bigLargeIcon.
                builder.setLargeIcon(transformation.transform(messageImage));
                builder.setStyle(largeFormatStyle);
            }
        }
        return builder;
    }

    private NotificationCompat.Builder formatBasics(NotificationCompat.Builder builder, NotificationConfig config, NotificationBundle bundle) {
        String alert = bundle.getAlert();
        String title = bundle.getTitle();

        // Tapping the notification dismisses it.
        builder.setAutoCancel(true);
        builder.setContentText(alert);
        builder.setContentTitle(title);
        builder.setDefaults(config.defaults);
        builder.setVibrate(config.vibrate);
        // The expanded view shows the full alert text unless formatImage later replaces this
        // style.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));

        // Zero counts as unset for the color, both icons and the lights, so the builder keeps its
        // own values.
        if (config.color != 0) {
            builder.setColor(config.color);
        }

        if (config.smallIcon != 0) {
            builder.setSmallIcon(config.smallIcon);
        } else {
            // With no configured small icon, the app's icon or a system warning icon is used.
            builder.setSmallIcon(getApplicationIcon(context));
        }

        if (config.largeIcon != 0) {
            Bitmap largeBitmap = BitmapFactory.decodeResource(context.getResources(), config.largeIcon);
            if (largeBitmap != null) {
                builder.setLargeIcon(largeBitmap);
            }
        }

        // The badge is turned into text and parsed, so a badge of 3 or "3" sets the number to 3.
        // Non-numeric text throws NumberFormatException out of extend.
        Object badge = bundle.getBadge();
        if (badge != null) {
            String numStr = badge.toString();
            builder.setNumber(Integer.parseInt(numStr));
        }

        if (config.lightsArgb != 0) {
            builder.setLights(config.lightsArgb, config.lightsOnMs, config.lightsOffMs);
        }
        return builder;
    }

    private static boolean isOreoOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    private void formatActionCategories(NotificationCompat.Builder builder, NotificationConfig config, NotificationBundle bundle) {
        String category = bundle.getCategory();

        // Actions are added only when categories are configured and the payload names a category.
        if (config.actionCategories.size() > 0 && category != null) {
            Intent actionIntent = new Intent();
            // The broadcast carries every payload extra, so the receiver gets the whole message
            // plus the tapped action's title.
            actionIntent.putExtras(bundle.getBundle());
            actionIntent.setAction("com.belmenia.sdk.NOTIFICATION_ACTION_TAPPED");
            actionIntent.setPackage(context.getPackageName());

            // A category with no entry in the map yields null and adds no actions.
            List<NotificationConfig.ActionWrapper> actionWrappers = config.actionCategories.get(category);
            if (actionWrappers != null) {
                for (NotificationConfig.ActionWrapper actionWrapper : actionWrappers) {
                    // The same Intent is reused, and this extra is overwritten for each action
                    // before its PendingIntent is created.
                    actionIntent.putExtra(NotificationTappedReceiver.ACTION_TITLE, actionWrapper.title);

                    // The request code comes from the title, so each action gets its own
                    // PendingIntent. Otherwise FLAG_UPDATE_CURRENT would make all buttons carry
                    // the last title.
                    PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, bundle.generateAndroidNotificationActionID(actionWrapper.title.toString()), actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Action replacementAction = new NotificationCompat.Action(actionWrapper.icon, actionWrapper.title, actionPendingIntent);
                    builder.addAction(replacementAction);
                }
            }
        }
    }

    private void formatAudioConfig(NotificationCompat.Builder builder, NotificationConfig config, NotificationBundle bundle) {
        // In silent or vibrate mode no sound is set and only vibration and lights defaults apply.
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Always vibrate if silent mode is on (otherwise we play no sound)
        if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT ||
                am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else {
            if (config.sound != null) {
                // Configured sounds take priority
                builder.setSound(config.sound);
            } else if (bundle.getBundle().containsKey("sound")) {
                String sound = bundle.getSound("");
                // Strip any file extension before looking up the raw resource
                if(sound.contains(".")){
                    // Strips only the last extension, so "chime.mp3" is looked up as the raw
                    // resource "chime".
                    sound = sound.substring(0, sound.lastIndexOf('.'));
                }
                // A value of "default", in any case, sets no sound and leaves the builder's
                // defaults to decide.
                if (!"default".equalsIgnoreCase(sound)) {
                    // getIdentifier returns 0 when no raw resource has that name.
                    int rawSoundFileId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());

                    if (rawSoundFileId != 0) {
                        //noinspection ConstantConditions
                        Uri rawSoundFile = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + rawSoundFileId);
                        builder.setSound(rawSoundFile);
                    }

                        /*
                        If no raw resource matches the name, treat it as a URI
                        so ringtones, device mp3s, etc. can be played.
                         */
                    else {
                        builder.setSound(Uri.parse(sound));
                    }
                }
            }
        }
    }

    private int getApplicationIcon(Context context) {
        int applicationIcon = 0;
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        try {
            // A NameNotFoundException here leaves applicationIcon at 0, which the check below
            // replaces.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            applicationIcon = applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            Carnival.getLogger().e("Carnival", "Unable to get application icon for notification: " + e.getLocalizedMessage());
        }

        // Falls back to the system warning drawable so the small icon is never 0.
        if (applicationIcon == 0) {
            applicationIcon = android.R.drawable.stat_sys_warning;
        }
        return applicationIcon;
    }

    @SuppressLint("StaticFieldLeak")
    Bitmap fetchImageForMessage(String imageUrl) {
        URL url;
        try {
            url = new URL(imageUrl);
        } catch (MalformedURLException e) {
            Carnival.getLogger().e("Carnival", "Malformed image URL in Push Payload: " + e.getLocalizedMessage());
            return null;
        }

        AsyncTask<URL, Void, Bitmap> task = new AsyncTask<URL, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(URL... urls) {
                HttpURLConnection connection = null;
                try {
                    URL url = urls[0];
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    // try-with-resources closes the stream. decodeStream returns null when the
                    // bytes are not a decodable image.
                    try (InputStream input = connection.getInputStream()) {
                        return BitmapFactory.decodeStream(input);
                    }
                } catch (IOException e) {
                    Carnival.getLogger().e("Carnival", "IO Error loading Message image:" + e.getLocalizedMessage());
                    return null;
                } finally {
                    // The finally block disconnects whether decoding succeeded or an IOException
                    // was logged.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.execute(url);

        Bitmap bitmap = null;
        try {
            // Waits at most five seconds. A timeout, an interruption or a failure inside the task
            // is caught and gives null, and the task itself is not cancelled.
            bitmap = task.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            Carnival.getLogger().e("Carnival", "Failed to wait for Message Image: " + e.getMessage());
        }

        return bitmap;
    }

    /**
     * Crops a bitmap to a circle with a thin dark outline. It is used only for the large icon
     * shown when an image downloads.
     */
    private class CircleTransformation {

        private final int margin;

        public CircleTransformation(int margin) {
            this.margin = margin;
        }

        public Bitmap transform(Bitmap source) {
            // The square output takes the shorter side, so a 200x100 source gives a 100x100
            // result. The unshifted CLAMP shader fills it from the source's top-left corner.
            int size = getShortestSide(source);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            // Corner radii as large as the side make the rounded rect a circle. For size 100 and
            // margin 1 it spans 1 to 99.
            canvas.drawRoundRect(new RectF(margin, margin, size - margin, size - margin), size, size, paint);
            Paint bgPaint = new Paint();
            // The outline is black at alpha 100 of 255 with a one-pixel stroke, traced over the
            // same circle as the image.
            bgPaint.setColor(Color.argb(100, 0, 0, 0));
            bgPaint.setStyle(Paint.Style.STROKE);
            bgPaint.setAntiAlias(true);
            bgPaint.setStrokeWidth(1);
            canvas.drawRoundRect(new RectF(margin, margin, size - margin, size - margin), size, size, bgPaint);

            return output;
        }

        private int getShortestSide(Bitmap source) {
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            return Math.min(sourceWidth, sourceHeight);
        }
    }
}
