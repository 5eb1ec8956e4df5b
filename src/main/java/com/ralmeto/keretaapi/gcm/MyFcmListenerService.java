/*
 * Receives FCM data messages and turns them into system notifications, choosing the kind of
 * notification from the message's collapse key. onMessageReceived checks the
 * ActivePushNotification preference, which counts as on when it is missing. It then resolves a
 * title and passes the relevant data fields to a show method for that key. The show methods that
 * post build a TaskStackBuilder PendingIntent and a builder from buildNotification, then notify
 * under a fixed ID for their kind, so a newer push of the same kind replaces the older one. Text
 * is localized by checking whether the device locale's language is "en": if so the English field
 * is used, otherwise the default-language field.
 */
package com.ralmeto.keretaapi.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralmeto.keretaapi.R;
import com.ralmeto.keretaapi.TiketTabActivity;
import com.ralmeto.keretaapi.analytics.AnalyticsApplication;
import com.ralmeto.keretaapi.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Runs once per incoming message. Nothing is shown unless the preference is on and the message
     * has a collapse key. Each branch first requires every field it reads to be non-null, then
     * requires at least one of them to be non-empty before calling its show method, which applies
     * its own stricter check.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The default value is true, so a device that has never stored this preference still gets
        // notifications.
        if (preferences.getBoolean("ActivePushNotification", true)) {
            String collapseKey = remoteMessage.getCollapseKey();
            // The collapse key acts as the message type; a message without one is dropped without
            // any notification.
            if (collapseKey != null) {
                // "message" is read once here and shared by the send_message, send_promo and
                // send_applink branches.
                String message = data.get("message");

                Logger.debug("zz", "Push message : " + message);

                String otherApp = data.get("other_app");

                AnalyticsApplication application = (AnalyticsApplication) getApplication();
                Map<String, String> dataFromServer = new HashMap<String, String>();
                String titlePushNotif = "";
                // The title is used only when the key is present and its value is non-empty;
                // otherwise the app name is used, so {"title": ""} and a missing title give the
                // same result.
                if (data.containsKey("title")) {
                    if (!data.get("title").isEmpty()) {
                        titlePushNotif = data.get("title");
                        Logger.debug("zz", "Push Title : " + titlePushNotif);
                    } else {
                        titlePushNotif = getString(R.string.app_name);
                    }
                } else {
                    titlePushNotif = getString(R.string.app_name);
                }

                // Keys are matched with case-sensitive equals, so "Send_Message" falls through
                // every branch and shows nothing.
                if (collapseKey.equals("send_message")) {

                    String enmessage = data.get("enmessage");

                    Logger.debug("zz", "Push en_message : " + enmessage);

                    String imageUrl = "";
                    // An absent image_url stays "", which showMessageNotification treats as "no
                    // image" and so posts a plain text notification.
                    if (data.containsKey("image_url")) imageUrl = data.get("image_url");
                    if (message != null && enmessage != null) {
                        // Example: message "Halo" with enmessage "" passes this test, but
                        // showMessageNotification requires both to be non-empty, so nothing is
                        // posted.
                        if (!message.equals("") || !enmessage.equals(""))
                            showMessageNotification(getApplicationContext(), message, enmessage, imageUrl, titlePushNotif);
                    }
                } else if (collapseKey.equals("send_intent_app")) {
                    String en_otherApp = data.get("en_other_app");
                    String appname = data.get("app_name");
                    String url = data.get("url");

                    // All four fields must be present; showIntentAppNotification later also
                    // requires all four to be non-empty.
                    if (otherApp != null && en_otherApp != null && appname != null && url != null) {
                        if (!otherApp.equals("") || !en_otherApp.equals("") ||
                                !appname.equals("") || !url.equals(""))
                            showIntentAppNotification(getApplicationContext(), appname, url, otherApp, en_otherApp, titlePushNotif);
                    }
                } else if (collapseKey.equals("send_promo")) {
                    String tglDepartPromo = data.get("tanggalpromopergi");
                    String tglReturnPromo = data.get("tanggalpromopulang");
                    String dari = data.get("dari");
                    String ke = data.get("ke");

                    if (tglDepartPromo != null && tglReturnPromo != null && dari != null && ke != null && message != null) {
                        if (!tglDepartPromo.equals("") || !tglReturnPromo.equals("") ||
                                !dari.equals("") || !ke.equals("") || !message.equals(""))
                            showPromoNotification(getApplicationContext(), tglDepartPromo, tglReturnPromo, dari, ke, message);
                    }
                } else if (collapseKey.equals("send_appupdate")) {
                    // The catch covers a NumberFormatException from a non-numeric versioncode and
                    // a NameNotFoundException from getPackageInfo; either one only prints a stack
                    // trace and posts nothing.
                    try {
                        String updateversioncode = data.get("versioncode");
                        String updatemessage = data.get("updatemessage");
                        Logger.debug("zz", "Push updateversioncode : " + updateversioncode);
                        Logger.debug("zz", "Push updatemessage : " + updatemessage);

                        // The null and empty checks short-circuit before parsing. Example:
                        // versioncode "42" against an installed versionCode of 40 continues; "40"
                        // or "39" stops here.
                        if (updateversioncode != null && !updateversioncode.equals("")
                                && Integer.valueOf(updateversioncode)
                                > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {

                            String versionname = data.get("versionname");

                            // Only the presence of versionname decides whether
                            // showUpdateNotification is called, and that method then rejects an
                            // empty name.
                            if (versionname != null) {
                                if (!versionname.equals("") && updatemessage == null) {
                                    //do nothing
                                }
                                showUpdateNotification(getApplicationContext(), versionname);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (collapseKey.equals("send_applink")) {

                    String en_message = data.get("enmessage");

                    String url = data.get("linkurl");

                    // linkurl must be present for the link branch; showAppLinkNotification later
                    // requires all three values to be non-empty.
                    if (message != null && en_message != null && url != null) {
                        if (!message.equals("") || !en_message.equals("") || !url.equals(""))
                            showAppLinkNotification(getApplicationContext(), message, en_message, url, titlePushNotif);
                    }
                }
            }
        }
    }

    /**
     * Passes a null large icon, so the five-argument callers never get a BigPictureStyle from the
     * builder itself.
     */
    private NotificationCompat.Builder buildNotification(int smallIcon, String contentTitle, String contentText,
                                      PendingIntent contentIntent, int number) {
        return buildNotification(smallIcon, contentTitle, contentText, contentIntent, null, number);
    }

    /**
     * Shared settings for every notification: it auto-cancels on tap, uses default sound,
     * vibration and lights, and sets the badge count to `number`. Callers then wrap the builder in
     * a Style whose constructor calls setStyle on it, so the style the caller chooses replaces any
     * style set here.
     */
    private NotificationCompat.Builder buildNotification(int smallIcon, String contentTitle, String contentText,
                                      PendingIntent contentIntent, Bitmap largeIcon, int number) {
        // Notification Builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis()) // milis to date
                .setContentTitle(contentTitle) // default title
                .setContentText(contentText) // default message
                .setContentIntent(contentIntent) // action on notif pressed
                .setSmallIcon(smallIcon) // small icon
                .setNumber(number); // count notification

        // A large icon switches the builder to an expanded picture layout showing that bitmap.
        if (largeIcon != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeIcon));
        }


        // setColor only has an effect from Lollipop (API 21), where it tints the small icon with
        // the app's primary colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = ContextCompat.getColor(getApplicationContext(), R.color.primary);
            notificationBuilder.setColor(color);
        }

        return notificationBuilder;
    }

    /**
     * Both texts must be non-empty. Without an image URL the notification is posted at once. With
     * an image URL, posting is left to the ImageLoader callbacks, which fire later. Every path
     * uses ID 997.
     */
    private void showMessageNotification(final Context context, final String message, final String enmessage, final String image_url, String titlePushNotif) {

        if (!message.equals("") && !enmessage.equals("")) {

            // Notification Manager
            final NotificationManager nm = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            // The extras carry the image URL, the title and the localized text to
            // TiketTabActivity. CLEAR_TOP together with SINGLE_TOP reuses an existing instance at
            // the top of the task and delivers the intent through onNewIntent.
            Intent explicitIntent = new Intent(context, TiketTabActivity.class);
            explicitIntent.putExtra("image_url", image_url);
            explicitIntent.putExtra("title", titlePushNotif);
            final String messaging;
            if (context.getResources().getConfiguration().locale.getLanguage().equals("en")) {
                explicitIntent.putExtra("message", enmessage);
                messaging = enmessage;
            } else {
                explicitIntent.putExtra("message", message);
                messaging = message;
            }

            explicitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(explicitIntent);

            // Request code 0 with FLAG_UPDATE_CURRENT means a later message of this kind
            // overwrites the extras of the existing PendingIntent, so tapping an older
            // notification shows the newest content.
            final PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );


            // An empty URL skips image loading entirely.
            if (image_url.equals("")) {
                // buildNotification
                NotificationCompat.Builder notificationBuilder = buildNotification(R.drawable.notif_icon,
                        titlePushNotif, messaging, resultPendingIntent, 1);

                // The expanded text always uses message, whichever locale picked messaging.
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
                bigTextStyle
                        .bigText(message);

                // Fire notification
                nm.notify(997, bigTextStyle.build());
            } else {

                // The loader singleton is configured with default settings just before the load,
                // because this service may run without any screen having set it up first.
                ImageLoader imageLoader = ImageLoader.getInstance();
                // The same placeholder drawable is used while loading, for an empty URI and on
                // failure. The bitmap is cached in memory and on disk and decoded as RGB_565,
                // which uses two bytes per pixel instead of four.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.ic_train)
                        .showImageForEmptyUri(R.drawable.ic_train)
                        .showImageOnFail(R.drawable.ic_train)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(getApplicationContext());
                imageLoader.init(config);
                // The callbacks capture nm, resultPendingIntent and both texts, which is why those
                // locals are final. Only the failure and completion callbacks post a notification.
                imageLoader.loadImage(image_url, options, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    // On a failed load the code falls back to a text notification under the same
                    // ID 997. This path uses the app name as the title rather than titlePushNotif.
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        String messaging;
                        if (context.getResources().getConfiguration().locale.getLanguage().equals("en")) {
                            messaging = enmessage;
                        } else {
                            messaging = message;
                        }
                        // buildNotification
                        NotificationCompat.Builder notificationBuilder = buildNotification(R.drawable.notif_icon,
                                context.getString(R.string.app_name), messaging, resultPendingIntent, 1);

                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
                        bigTextStyle
                                .bigText(message);

                        // Fire notification
                        nm.notify(997, bigTextStyle.build());
                    }

                    // The loaded bitmap fills the expanded view, and the localized text appears as
                    // the summary under the picture. This path also uses the app name as the
                    // title.
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        String messaging;
                        if (context.getResources().getConfiguration().locale.getLanguage().equals("en")) {
                            messaging = enmessage;
                        } else {
                            messaging = message;
                        }

                        // buildNotification
                        NotificationCompat.Builder notificationBuilder = buildNotification(R.drawable.notif_icon,
                                context.getString(R.string.app_name), messaging, resultPendingIntent, loadedImage, 1);

                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(notificationBuilder);
                        bigPictureStyle
                                .bigPicture(loadedImage)
                                .setSummaryText(messaging);

                        // Fire notification
                        nm.notify(997, bigPictureStyle.build());
                    }

                    // A cancelled load posts nothing, so no notification appears for that message.
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }

                });
            }

        }
    }

    /**
     * All four values must be non-empty. Tapping the notification opens `url` with ACTION_VIEW in
     * whatever app handles that URI. The title is appname, the text is localized, and the ID is
     * 998.
     */
    private void showIntentAppNotification(final Context context, String appname, String url, final String otherApp, final String en_otherApp, String titlePushNotif) {

        if (!appname.equals("") && !url.equals("") && !otherApp.equals("") && !en_otherApp.equals("")) {

            // Notification Manager
            final NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent explicitIntent = new Intent(Intent.ACTION_VIEW);
            // Uri.parse does no validation; whether any app can open the link is only resolved
            // when the user taps.
            Uri uri = Uri.parse(url);
            explicitIntent.setData(uri);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(explicitIntent);

            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            // The English branch and the other branch differ only in which text is shown as the
            // content and the expanded text.
            if (context.getResources().getConfiguration().locale.getLanguage().equals("en")) {
                // buildNotification
                NotificationCompat.Builder notificationBuilder = buildNotification(R.drawable.notif_icon,
                        appname, en_otherApp, resultPendingIntent, 1);

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
                bigTextStyle
                        .bigText(en_otherApp);

                // Fire notification
                nm.notify(998, bigTextStyle.build());
            } else {
                // buildNotification
                NotificationCompat.Builder notificationBuilder = buildNotification(R.drawable.notif_icon,
                        appname, otherApp, resultPendingIntent, 1);

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
                bigTextStyle
                        .bigText(otherApp);

                // Fire notification
                nm.notify(998, bigTextStyle.build());
            }

        }

    }

    private void showPromoNotification(final Context context, final String tglDepartPromo, final String tglReturnPromo, final String from, final String to, final String message) {

    }

    /**
     * Posts a fixed-ID (1) notification that opens this package's market details page. The badge
     * number is 2, and the message is formatted with versionname through the string resource's
     * placeholder.
     */
    private void showUpdateNotification(final Context context, final String versionname) {

        if (!versionname.equals("")) {

            // Notification Manager
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent explicitIntent = new Intent(Intent.ACTION_VIEW);
            // The market URI names this app's own package, so the link always points at the
            // installed app's listing.
            Uri uri = Uri.parse("market://details?id=com.ralmeto.keretaapi");
            explicitIntent.setData(uri);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(explicitIntent);

            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            // buildNotification
            NotificationCompat.Builder notificationBuilder = buildNotification(R.drawable.notif_icon,
                    context.getString(R.string.push_updateTitle),
                    context.getString(R.string.push_updateMessage, versionname),
                    resultPendingIntent,
                    2);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
            bigTextStyle
                    .bigText(context.getString(R.string.push_updateMessage, versionname));

            // Fire notification
            nm.notify(1, bigTextStyle.build());
        }

    }

    /**
     * The whole body is inside try, so any runtime failure only prints a stack trace instead of
     * ending the service's handling. All three values must be non-empty.
     */
    private void showAppLinkNotification(Context context, String message, String enmessage, String linkurl, String titlePushNotif) {
        try {
            if (!message.isEmpty() && !enmessage.isEmpty() && !linkurl.isEmpty()) {

                Logger.debug("zz", context.getResources().getConfiguration().locale.getLanguage());

                // Notification Manager
                NotificationManager nm = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);

                Intent explicitIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(linkurl);

                explicitIntent.setData(uri);
                if (!linkurl.startsWith("http") && !linkurl.startsWith("https")) {
                    uri = Uri.parse("http://" + linkurl);
                    explicitIntent.setData(uri);
                } else {
                    uri = Uri.parse(linkurl);
                    explicitIntent.setData(uri);
                }
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(explicitIntent);

                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

                final String messaging;

                if (context.getResources().getConfiguration().locale.getLanguage().equals("en")) {
                    messaging = linkurl.toLowerCase() + "\n\n" + enmessage;
                } else {
                    messaging = linkurl.toLowerCase() + "\n\n" + message;
                }

                NotificationCompat.Builder notificationBuilder = buildNotification(R.drawable.notif_icon,
                        titlePushNotif, messaging, resultPendingIntent, 1);

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
                bigTextStyle
                        .bigText(messaging);

                // ID 996 keeps link notifications separate from the message (997), app (998) and
                // update (1) notifications.
                nm.notify(996, bigTextStyle.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
