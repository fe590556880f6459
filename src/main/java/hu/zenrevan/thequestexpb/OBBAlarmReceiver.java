package hu.zenrevan.thequestexpb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Receives the download service's alarms and starts the service again if a download is required.
 */
public class OBBAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try { DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, OBBDownloaderService.class); }
        catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
    }
}
