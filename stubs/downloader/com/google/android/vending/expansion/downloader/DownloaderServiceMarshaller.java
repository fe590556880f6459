// Stand-in for the Play expansion-file downloader library, which no registry serves.
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Carries the client's requests to the download service as messages.
 */
public class DownloaderServiceMarshaller
{
    private static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    private static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    private static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    public static IDownloaderService CreateProxy(final Messenger serviceMessenger)
    {
        return new IDownloaderService()
        {
            private void send(int what, int arg, Messenger replyTo)
            {
                // The flags ride in arg1 here, where the library puts them in the message's
                // Bundle, so these messages only match this stub's own CreateStub.
                Message msg = Message.obtain(null, what, arg, 0);
                msg.replyTo = replyTo;
                try { serviceMessenger.send(msg); }
                catch (RemoteException e) { e.printStackTrace(); }
            }

            @Override
            public void requestPauseDownload() { send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null); }

            @Override
            public void requestContinueDownload() { send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null); }

            @Override
            public void setDownloadFlags(int flags) { send(MSG_SET_DOWNLOAD_FLAGS, flags, null); }

            @Override
            public void onClientUpdated(Messenger clientMessenger) { send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger); }
        };
    }

    /**
     * The service's side: the messenger it is bound through turns each message back into a call.
     */
    public static Messenger CreateStub(final IDownloaderService service)
    {
        return new Messenger(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_REQUEST_PAUSE_DOWNLOAD: service.requestPauseDownload(); break;
                    case MSG_REQUEST_CONTINUE_DOWNLOAD: service.requestContinueDownload(); break;
                    case MSG_SET_DOWNLOAD_FLAGS: service.setDownloadFlags(msg.arg1); break;
                    case MSG_REQUEST_CLIENT_UPDATE: service.onClientUpdated(msg.replyTo); break;
                }
            }
        });
    }
}
