// Stand-in for the Play expansion-file downloader library, which no registry serves.
package com.google.android.vending.expansion.downloader;

import java.io.Serializable;

/**
 * Byte counts, milliseconds left and the speed in bytes per millisecond.
 */
public class DownloadProgressInfo implements Serializable
{
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;
}
