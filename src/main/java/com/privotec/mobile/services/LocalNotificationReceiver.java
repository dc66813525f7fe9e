/*
 * Receives local-notification broadcasts and either hands them to a foreground main activity or
 * posts a system notification. Every posted notification uses id 0, so each one replaces the
 * previous one. The shared LocalNotificationService keeps a counter and the list of messages, so
 * from the second notification on, the single notification becomes an inbox summary of all
 * messages so far. The main activity is static and set through setMainActivity; while it is null
 * or in the background, notifications are posted.
 */
package com.privotec.mobile.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.privotec.mobile.acs.services.BaseActivity;
import com.privotec.mobile.acs.services.LocalNotificationService;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.MainActivity;

@SuppressLint("DefaultLocale")
public class LocalNotificationReceiver extends BroadcastReceiver {

    private static BaseActivity mMainActivity = null;

    /**
     * Fetched from the root injector when the receiver object is created, so DI must already be
     * set up before any broadcast arrives.
     */
    private LocalNotificationService LocalNotificationServiceInstance = DI.getRootInjector().getInstance(LocalNotificationService.class);

    private void sendNotification(Context context, int id, String uid, String message, String SoundFile, String extraParams) {

	    Intent uiIntent = new Intent(context, MainActivity.class);
        uiIntent.putExtra("notification_id", uid);
        uiIntent.putExtra("notification_message", message);
        uiIntent.putExtra("extra_params", extraParams);
        uiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // One notification (id 0) is shown at a time, so its one PendingIntent takes the latest extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, uiIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Looks for a drawable named notification first and falls back to the app's icon. If the
        // package lookup fails, the id stays 0.
        int iconId = 0;

        try {

            iconId = context.getResources().getIdentifier("notification", "drawable", context.getPackageName());

        	if (iconId == 0) {
        		PackageManager pm = context.getPackageManager();
            	String packageName = context.getPackageName();
            	iconId = pm.getApplicationInfo(packageName, 0).icon;
        	}
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            System.out.println("Could not find icon for " + context.getPackageName());
        	e.printStackTrace();
        }

        String soundResPath = "";

        RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);

        if (repositoryService != null){
            String soundFilePath = repositoryService.resolveFilename(SoundFile);
            soundResPath = "file://"+soundFilePath;

        } else {
            uiIntent.putExtra("notification_message", "Not reached sound ! ");
        }

        Notification uiNotif;

        // The app's label resource supplies the title used by both notification styles.
        int stringId = context.getApplicationInfo().labelRes;
        String appName = context.getString(stringId);

        LocalNotificationServiceInstance.incrementNotificationsIssuedCounter();

        NotificationCompat.InboxStyle inboxStyleSummary = new NotificationCompat.InboxStyle().setBigContentTitle(appName);

        // The message is added before the counter check, so the summary built next already
        // includes it. For example, on the third call the counter is 3 and the inbox lists all
        // three messages in arrival order.
        LocalNotificationServiceInstance.getNotificationMessages().add(message);

        // On the first call the counter is 1, so a plain notification showing only this message is
        // built instead.
        if (LocalNotificationServiceInstance.getNotificationsIssuedCounter() > 1) {

            for (int i =0; i < LocalNotificationServiceInstance.getNotificationMessages().size(); i++) {

                inboxStyleSummary = inboxStyleSummary.addLine(LocalNotificationServiceInstance.getNotificationMessages().get(i));
            }

            uiNotif = new NotificationCompat.Builder(context)
                    .setContentTitle(appName)
                    .setContentIntent(pIntent)
                    .setSmallIcon(iconId)
                    .setStyle(inboxStyleSummary)
                    .setSound(Uri.parse(soundResPath))
                    .setGroupSummary(true)
                    .build();

        } else {

            uiNotif = new NotificationCompat.Builder(context)
                    .setContentTitle(appName)
                    .setContentText(message)
                    .setContentIntent(pIntent)
                    .setSmallIcon(iconId)
                    .setSound(Uri.parse(soundResPath))
                    .build();
        }

        LocalNotificationServiceInstance.setmNotificationManager((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        // With auto-cancel set, the notification disappears once the user taps it.
        uiNotif.flags |= Notification.FLAG_AUTO_CANCEL;

        LocalNotificationServiceInstance.getNotificationManager().notify(0, uiNotif);
    }

    public static void setMainActivity(BaseActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    /**
     * Reads the notification fields from the Intent extras. When the main activity is in the
     * foreground, the whole Intent goes to handleNotification with 3 and no system notification is
     * posted. Any exception, such as one from a missing extras bundle, is printed and swallowed so
     * the receiver does not crash.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        try {

            Bundle bundle = intent.getExtras();

            String uid = bundle.getString("notification_id");
            String message = bundle.getString("notification_message");
            String extraParams = bundle.getString("extra_params");
            String soundFile = bundle.getString("notification_sound");
            int id = bundle.getInt("notification_id_numeric");

            if(mMainActivity != null && mMainActivity.isForeground()) {
                mMainActivity.handleNotification(intent, 3);
            } else {
                this.sendNotification(context, id, uid, message, soundFile, extraParams);
            }
        } catch (Exception e) {
    		e.printStackTrace();
        }
    }
}
