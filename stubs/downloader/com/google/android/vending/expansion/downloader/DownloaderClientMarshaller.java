// Stand-in for the Play expansion-file downloader library, which no registry serves.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Carries the service's reports to the client as messages, and starts and binds the service.
 */
public class DownloaderClientMarshaller
{
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    private static final int MSG_ONDOWNLOADSTATE_CHANGED = 1;
    private static final int MSG_ONDOWNLOADPROGRESS = 2;
    private static final String PARAM_PROGRESS = "progress";

    /**
     * The list of files to download comes with the licence server's answer, and no run has been
     * granted one, so the service is started for the licence check each time.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException
    {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        return LVL_CHECK_REQUIRED;
    }

    /**
     * For an alarm: the intent carries the PendingIntent that the service was started with.
     */
    public static int startDownloadServiceIfRequired(Context context, Intent alarmIntent, Class<?> serviceClass) throws NameNotFoundException
    {
        return startDownloadServiceIfRequired(context, (PendingIntent)alarmIntent.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT), serviceClass);
    }

    /**
     * The client's messenger calls it back on the main thread.
     */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
    {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (MSG_ONDOWNLOADSTATE_CHANGED == msg.what)
                    client.onDownloadStateChanged(msg.arg1);
                else if (MSG_ONDOWNLOADPROGRESS == msg.what)
                    client.onDownloadProgress((DownloadProgressInfo)msg.getData().getSerializable(PARAM_PROGRESS));
            }
        });

        final ServiceConnection connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) { client.onServiceConnected(new Messenger(service)); }

            @Override
            public void onServiceDisconnected(ComponentName name) { }
        };

        return new IStub()
        {
            private boolean bound;

            @Override
            public void connect(Context c) { bound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE); }

            @Override
            public void disconnect(Context c)
            {
                if (bound)
                    c.unbindService(connection);
                bound = false;
            }

            @Override
            public Messenger getMessenger() { return messenger; }
        };
    }

    /**
     * The service's side: each report becomes a message to the client's messenger.
     */
    public static IDownloaderClient CreateProxy(final Messenger clientMessenger)
    {
        return new IDownloaderClient()
        {
            private void send(Message msg)
            {
                try { clientMessenger.send(msg); }
                catch (RemoteException e) { e.printStackTrace(); }
            }

            @Override
            public void onServiceConnected(Messenger m) { }

            @Override
            public void onDownloadStateChanged(int newState) { send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, newState, 0)); }

            @Override
            public void onDownloadProgress(DownloadProgressInfo progress)
            {
                Message msg = Message.obtain(null, MSG_ONDOWNLOADPROGRESS);
                msg.getData().putSerializable(PARAM_PROGRESS, progress);
                send(msg);
            }
        };
    }
}
