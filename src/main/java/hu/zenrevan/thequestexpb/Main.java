/*
 * Holds the native game activity until its expansion files are in place. At creation it checks
 * that every listed file exists at its exact size; if so, it tells the native side the resources
 * are available. Otherwise it starts the expansion downloader service and shows a dialog the
 * player cannot cancel. The service reports back through a client stub, connected in onStart and
 * disconnected in onStop. State and progress callbacks drive the dialog until the completed state
 * dismisses it and signals availability.
 */
package hu.zenrevan.thequestexpb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import hu.zenrevan.common.Jni;

public class Main extends NativeActivity implements IDownloaderClient
{
    private static final String LOGTAG = "TheQuest";

    private TextView statusText;
    private TextView progressFractionText;
    private TextView progressPercentText;
    private TextView averageSpeedText;
    private TextView timeRemainingText;
    private ProgressBar progressBar;
    private Button pauseButton;
    private Button wiFiSettingsButton;

    private View dashboard;
    private View cellMessage;

    private Dialog dialog;

    /**
     * Records whether the pause button currently offers resume; the click handler reads it to
     * choose continue or pause, then flips it.
     */
    private boolean statePaused;
    /**
     * Last state passed to setState, kept so the status text is rewritten only when the state
     * actually changes; it starts at 0.
     */
    private int downloadState;

    /**
     * Proxy to the download service, null until onServiceConnected runs.
     */
    private IDownloaderService remoteService;
    /**
     * Created only when a download is needed; while it is null, onStart and onStop skip
     * connecting.
     */
    private IStub downloaderClientStub;

    /**
     * One expected expansion file: the main-or-patch slot and version used to build its file name,
     * and the exact byte size it must have.
     */
    private static class OBBFile
    {
        public final boolean mIsMain;
        public final long mFileSize;
        public final int mFileVersion;

        OBBFile(boolean isMain, int version, long size)
        {
            mIsMain = isMain;
            mFileVersion = version;
            mFileSize = size;
        }
    }

    private String alertMessage;

    /**
     * Every entry must be present at its exact size for the download to be skipped; the order only
     * decides which missing file ends the check first.
     */
    private static final OBBFile[] obbs =
    {
        new OBBFile(true, 31, 182558311),
        new OBBFile(false, 36, 423319)
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The alert is shown but creation carries on, so the file check below still runs.
        if (!Jni.obbFolderIsAccessible())
            displayAlert("Failed to access expansion file folder. Restarting your device should fix this problem.");

        hideSystemUI();

        // Reapplies the immersive flags whenever the system bars change visibility, for example
        // after a swipe reveals them.
        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility) { hideSystemUI(); }
        });

        // Either signals availability now or creates the stub, which the onStart that follows
        // onCreate then connects.
        checkObbFiles();
    }

    /**
     * The stub exists only after initializeDownloadUI, so the service connection tracks the
     * visible lifetime only while a download is under way.
     */
    @Override
    protected void onStart() { if (null != downloaderClientStub) downloaderClientStub.connect(this); super.onStart(); }

    @Override
    protected void onStop() { if (null != downloaderClientStub) downloaderClientStub.disconnect(this); super.onStop(); }

    /**
     * Reapplies the fullscreen flags each time the activity returns to the foreground.
     */
    @Override
    protected void onResume() { super.onResume(); hideSystemUI(); }

    @Override
    protected void onDestroy() { super.onDestroy(); }

    /**
     * The native side decides; when it returns false the back press is consumed and nothing
     * happens.
     */
    @Override
    public void onBackPressed() { if (Jni.backButtonExits()) super.onBackPressed(); }

    /**
     * Sticky immersive mode with the status and navigation bars hidden; the layout flags keep
     * content laid out as if the bars were absent.
     */
    void hideSystemUI() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); }

    public void openURL(String url) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); }

    /**
     * Tries the store app's market scheme first and falls back to the web page for the same
     * package when no activity handles that scheme.
     */
    public void gotoPlayStoreForBaseGame()
    {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=hu.zenrevan.thequest"))); }
        catch (ActivityNotFoundException anfe) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=hu.zenrevan.thequest"))); }
    }

    /**
     * Launches another package's launcher activity as a new task, with an extra attached. It
     * returns true only when startActivity did not throw ActivityNotFoundException.
     */
    public boolean enableExp()
    {
        boolean enabled = false;

        Intent intent = new Intent();
        intent.setComponent(new ComponentName("hu.zenrevan.thequest", "hu.zenrevan.thequest.Main"));
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("hu.zenrevan.thequest.Exp", "thequest:expb");

        try
        {
            startActivity(intent);
            enabled = true;
        }
        catch (ActivityNotFoundException ex)
        {
        }

        return enabled;
    }

    /**
     * Three outcomes signal availability: files already present, the service reporting no download
     * needed, or a package lookup failure. Only a required download opens the dialog.
     */
    private void checkObbFiles()
    {
        if (expansionFilesDelivered())
        {
            Jni.setResourceFileIsAvailable();
            return;
        }

        try
        {
            Intent launchIntent = Main.this.getIntent();
            // Notification intent that brings this activity back. CLEAR_TOP removes any activities
            // above an existing instance, and copying the action and categories makes the intent
            // match the original launch.
            Intent intentToLaunchThisActivityFromNotification = new Intent(Main.this, this.getClass());
            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

            // getCategories returns null when the launch intent has none, hence the check.
            if (launchIntent.getCategories() != null)
            {
                for (String category : launchIntent.getCategories())
                {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }

            // FLAG_UPDATE_CURRENT makes a repeated call refresh the extras of an existing matching
            // pending intent rather than keep the old ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(Main.this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

            // NO_DOWNLOAD_REQUIRED means the service found nothing to fetch; any other result
            // means a download was started, so the progress UI is needed.
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, OBBDownloaderService.class);

            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
                initializeDownloadUI();
            else
                Jni.setResourceFileIsAvailable();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A package lookup failure is printed, and the game proceeds as if the files were
            // available.
            e.printStackTrace();
            Jni.setResourceFileIsAvailable();
        }
    }

    /**
     * Stops at the first missing or wrong-sized file, so true needs both entries to pass. The
     * final false asks the helper not to delete a file whose size does not match.
     */
    boolean expansionFilesDelivered()
    {
        for (OBBFile file : obbs)
        {
            String fileName = Helpers.getExpansionAPKFileName(this, file.mIsMain, file.mFileVersion);
            if (!Helpers.doesFileExist(this, fileName, file.mFileSize, false))
                return false;
        }

        return true;
    }

    private void initializeDownloadUI()
    {
        // The stub is made before the dialog so that onStart can connect it; it routes service
        // callbacks to this activity's IDownloaderClient methods.
        downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, OBBDownloaderService.class);

        // Not cancelable, so the player cannot dismiss it; it closes only on STATE_COMPLETED.
        dialog = new Dialog(Main.this);
        dialog.setTitle("Resource files");
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.main);
        dialog.show();

        // These lookups must follow setContentView, since before it the dialog has no views to
        // find.
        progressBar = dialog.findViewById(R.id.progressBar);
        statusText = dialog.findViewById(R.id.statusText);
        progressFractionText = dialog.findViewById(R.id.progressAsFraction);
        progressPercentText = dialog.findViewById(R.id.progressAsPercentage);
        averageSpeedText = dialog.findViewById(R.id.progressAverageSpeed);
        timeRemainingText = dialog.findViewById(R.id.progressTimeRemaining);
        dashboard = dialog.findViewById(R.id.downloaderDashboard);
        cellMessage = dialog.findViewById(R.id.approveCellular);
        pauseButton = dialog.findViewById(R.id.pauseButton);
        wiFiSettingsButton = dialog.findViewById(R.id.wifiSettingsButton);

        pauseButton.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Before the service has connected there is nothing to pause or resume.
                    if (null == remoteService)
                        return;
                    if (statePaused)
                        remoteService.requestContinueDownload();
                    else
                        remoteService.requestPauseDownload();
                    // The label and flag flip at once rather than waiting for the service's state
                    // callback, which later sets them again.
                    setButtonPausedState(!statePaused);
                }
            }
        );

        wiFiSettingsButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); } });

        // Sits with the cellular-permission message: it grants cellular downloads, resumes the
        // download, then hides the message.
        Button resumeOnCell = dialog.findViewById(R.id.resumeOverCellular);
        resumeOnCell.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                    remoteService.requestContinueDownload();
                    cellMessage.setVisibility(View.GONE);
                }
            }
        );
    }

    @Override
    public void onServiceConnected(Messenger m)
    {
        // Wraps the service messenger, then hands over the stub's messenger so the service knows
        // where to send state and progress.
        remoteService = DownloaderServiceMarshaller.CreateProxy(m);
        remoteService.onClientUpdated(downloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        // The status text is updated first, even for STATE_COMPLETED, whose branch returns before
        // the widget updates.
        setState(newState);

        // The dashboard defaults to visible; only the failure and cellular-permission states hide
        // it. For example, STATE_FAILED gives a hidden dashboard, the resume label and a
        // determinate bar.
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;

        switch (newState)
        {
            case IDownloaderClient.STATE_IDLE:
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                showDashboard = true;
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                showDashboard = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                paused = true;
                showDashboard = false;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellMessage = true;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;
            // Tears the dialog down and drops every view reference, so later callbacks skip UI
            // work through the dialog null checks, then signals availability. A repeated completed
            // callback finds dialog null and does nothing.
            case IDownloaderClient.STATE_COMPLETED:
                if (null != dialog)
                {
                    dialog.dismiss();
                    dialog = null;
                    dashboard = null;
                    cellMessage = null;
                    progressBar = null;
                    averageSpeedText = null;
                    timeRemainingText = null;
                    progressFractionText = null;
                    progressPercentText = null;
                    statusText = null;
                    pauseButton = null;
                    wiFiSettingsButton = null;

                    Jni.setResourceFileIsAvailable();
                }

                return;
            // Unknown states show a visible, indeterminate dashboard with the resume label.
            default:
                paused = true;
                indeterminate = true;
                showDashboard = true;
        }

        // Dialog is null when no download UI was created or after completion.
        if (null != dialog)
        {
            int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
            if (dashboard.getVisibility() != newDashboardVisibility)
                dashboard.setVisibility(newDashboardVisibility);
            int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
            if (cellMessage.getVisibility() != cellMessageVisibility)
                cellMessage.setVisibility(cellMessageVisibility);

            progressBar.setIndeterminate(indeterminate);
            setButtonPausedState(paused);
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        if (null != dialog)
        {
            averageSpeedText.setText(getString(R.string.kilobytes_per_second, Helpers.getSpeedString(progress.mCurrentSpeed)));
            timeRemainingText.setText(getString(R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining)));

            // Shifting right by 8 divides by 256 so byte counts fit the bar's int range; a
            // 5,000,000,000-byte total becomes a max of 19,531,250. The percentage uses the
            // unshifted longs, so 50 of 200 bytes gives 25%.
            progressBar.setMax((int)(progress.mOverallTotal >> 8));
            progressBar.setProgress((int)(progress.mOverallProgress >> 8));
            progressPercentText.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
            progressFractionText.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
        }
    }

    /**
     * Records the state and rewrites the status text only on a change; with no dialog, the state
     * is still recorded.
     */
    private void setState(int newState)
    {
        if (downloadState != newState)
        {
            downloadState = newState;
            if (null != dialog)
                statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    /**
     * Paused shows the resume label and running shows pause, so the label names what a click will
     * do.
     */
    private void setButtonPausedState(boolean paused)
    {
        statePaused = paused;
        int stringResourceID = paused ? R.string.text_button_resume : R.string.text_button_pause;
        pauseButton.setText(stringResourceID);
    }

    /**
     * Can be called from any thread: the message is stored and the dialog is built on the UI
     * thread. Called on the UI thread, as in onCreate, runOnUiThread runs the runnable at once.
     */
    public void displayAlert(String message)
    {
        alertMessage = message;

        runOnUiThread(new Runnable() { @Override public void run() { reallyDisplayAlert(); } });
    }

    /**
     * Reads alertMessage when it runs, so it shows whichever message was stored last.
     */
    void reallyDisplayAlert()
    {
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("Error");
        alert.setMessage(alertMessage);
        alert.show();
    }
}
