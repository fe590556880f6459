// Stand-in for the Play expansion-file downloader library, which no registry serves.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.licensing.LicenseChecker;

/**
 * Each run starts with the licence check; the download behind a granted licence is not part of
 * this stand-in, whose licence server always refuses.
 */
public abstract class DownloaderService extends Service implements IDownloaderService
{
    public static final String EXTRA_PENDING_INTENT = "EPI";
    private static final String CHANNEL_ID = "download";
    private static final int NOTIFICATION_ID = 1;

    private final Messenger serviceMessenger = DownloaderServiceMarshaller.CreateStub(this);
    private IDownloaderClient client;
    private PendingIntent notificationClient;
    private int state = IDownloaderClient.STATE_IDLE;
    private int downloadFlags;

    public abstract String getPublicKey();
    public abstract byte[] getSALT();
    public abstract String getAlarmReceiverClassName();

    @Override
    public void onCreate()
    {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26)
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL_ID, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public IBinder onBind(Intent intent) { return serviceMessenger.getBinder(); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        notificationClient = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        requestContinueDownload();
        return START_NOT_STICKY;
    }

    @Override
    public void requestPauseDownload() { setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST); }

    @Override
    public void requestContinueDownload()
    {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        // In this stub the refusal comes back inside this call, so FETCHING_URL is followed at
        // once by FAILED_UNLICENSED; the library's LicenseChecker answers later, through the Play
        // licensing service.
        new LicenseChecker(this, getPublicKey(), getSALT()).checkAccess(new LicenseChecker.Callback()
        {
            @Override
            public void dontAllow() { setState(IDownloaderClient.STATE_FAILED_UNLICENSED); }
        });
    }

    @Override
    public void setDownloadFlags(int flags) { downloadFlags = flags; }

    @Override
    public void onClientUpdated(Messenger clientMessenger)
    {
        client = DownloaderClientMarshaller.CreateProxy(clientMessenger);
        client.onDownloadStateChanged(state);
    }

    private void setState(int newState)
    {
        state = newState;
        if (null != client)
            client.onDownloadStateChanged(newState);

        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getApplicationInfo().loadLabel(getPackageManager())).setContentText(getString(Helpers.getDownloaderStringResourceIDFromState(newState))).setContentIntent(notificationClient);
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }
}
