/*
 * Drives Main under Robolectric against the downloader library classes and ShadowJni, checking
 * what the activity does at startup, during a download and through its public methods such as
 * displayAlert, openURL and enableExp. setUp creates one OBBDownloaderService and registers its
 * binder so that Main's bindService reaches it. launch writes expansion files of chosen sizes into
 * the OBB folder and then sets Main up. Reports reach Main the way the service sends them:
 * client() wraps Main's messenger in a proxy, and the messages are handled on the main looper.
 * That is why each report is followed by idle() before the dialog's views are checked.
 */
package hu.zenrevan.thequestexpb;

import static android.view.View.*;
import static com.google.android.vending.expansion.downloader.IDownloaderClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import hu.zenrevan.stubs.ShadowJni;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
    /**
     * Patch file name in the expansion-file form of patch, version 36, the package and .obb; the
     * main file that launch writes carries version 31.
     */
    private static final String PATCH_OBB = "patch.36.hu.zenrevan.thequestexpb.obb";
    /**
     * The six system UI flags the decor view must carry while the bars are hidden; tests compare
     * the whole bit set, so any extra or missing flag fails them.
     */
    private static final int IMMERSIVE = SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE_STICKY | SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<OBBDownloaderService> service;
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp()
    {
        // Tests change ShadowJni's static flags and read its static call count, and statics
        // outlive each test instance, so they are reset before anything else.
        ShadowJni.reset();
        // Android's part: shared storage with the OBB folder, the same folder in every test,
        ShadowEnvironment.addExternalDir("sdcard");
        // launch writes the expansion files here; without this, a file left by an earlier test
        // would still be in place for a later launch(0).
        for (File file : app.getObbDir().listFiles())
            file.delete();
        // and the service that Main binds.
        service = Robolectric.buildService(OBBDownloaderService.class).create();
        // Robolectric does not run bindService by itself: this mapping hands Main's connection the
        // binder from the stub's onBind, the messenger that turns Main's requests into calls on
        // this same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OBBDownloaderService.class), service.get().onBind(null));
    }

    private void launch(long patchSize) throws Exception
    {
        // A size of 0 writes no file, so Main starts the download. Tests pass 423319 for a patch
        // that is in place and 423318, one byte short, for one of another size.
        if (patchSize > 0)
        {
            obb("main.31.hu.zenrevan.thequestexpb.obb", 182558311);
            obb(PATCH_OBB, patchSize);
        }
        // setup() takes the activity through create, start and resume, so Main has already bound
        // the service and shown any dialog before the test goes on.
        controller = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        main = controller.get();
    }

    private void obb(String name, long size) throws Exception
    {
        // setLength on a new file gives it the size without writing its bytes, which is all
        // Helpers.doesFileExist compares.
        try (RandomAccessFile file = new RandomAccessFile(new File(app.getObbDir(), name), "rw")) { file.setLength(size); }
    }

    /** Main's client messenger, as the service sends to it. */
    private IDownloaderClient client()
    {
        // Read by reflection from a private field of Main, so renaming that field breaks every
        // test that sends reports through client().
        IStub stub = ReflectionHelpers.getField(main, "downloaderClientStub");
        // Wraps the messenger the same way the service does in onClientUpdated, so each call
        // arrives as a message on the main looper, not as a direct call.
        return DownloaderClientMarshaller.CreateProxy(stub.getMessenger());
    }

    /**
     * Runs the messages and posts queued on the main looper; without it, reports sent by client()
     * or by the service would not yet have reached Main's views.
     */
    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void state(int state)
    {
        client().onDownloadStateChanged(state);
        idle();
    }

    /**
     * The dialog most recently shown in the process, which tests take to be Main's download
     * dialog; it is null when none has been shown, and then this throws.
     */
    private View view(int id) { return ShadowDialog.getLatestDialog().findViewById(id); }

    private boolean visible(int id) { return VISIBLE == view(id).getVisibility(); }

    private String text(int id) { return ((TextView)view(id)).getText().toString(); }

    private Intent nextActivity() { return shadowOf(app).getNextStartedActivity(); }

    @Test
    public void filesInPlaceTellNativeWithoutDownload() throws Exception
    {
        launch(423319);
        assertEquals(1, ShadowJni.resourceFileIsAvailableCalls);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void fileOfAnotherSizeStartsDownloadAndDialog() throws Exception
    {
        launch(423318);
        // A patch one byte short gives no availability call, and the file is kept on disk, not
        // deleted as a mismatch.
        assertEquals(0, ShadowJni.resourceFileIsAvailableCalls);
        assertTrue(new File(app.getObbDir(), PATCH_OBB).exists());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OBBDownloaderService.class.getName(), started.getComponent().getClassName());
        // The PendingIntent the service is started with reopens Main as a launcher intent; the
        // stub service later sets it as its notification's content intent.
        Intent reopen = shadowOf((PendingIntent)started.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT)).getSavedIntent();
        assertEquals(Main.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }

    @Test
    public void serviceBoundAndRefusedLicenceShown() throws Exception
    {
        launch(0);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Robolectric only records startService, so the test runs the service itself with the
        // intent Main sent; the stub's licence check refuses at once, and the state change reaches
        // Main after idle().
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 0);
        idle();
        String unlicensed = app.getString(R.string.state_failed_unlicensed);
        assertEquals(unlicensed, text(R.id.statusText));
        assertFalse(visible(R.id.downloaderDashboard));
        assertEquals("Resume", text(R.id.pauseButton));
        Notification notification = shadowOf((NotificationManager)app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(unlicensed, shadowOf(notification).getContentText());
        assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        controller.pause().stop();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        controller.destroy();
    }

    @Test
    public void statesSetTheDisplayAndCompletionTellsNativeOnce() throws Exception
    {
        launch(0);
        state(STATE_DOWNLOADING);
        assertTrue(visible(R.id.downloaderDashboard));
        assertFalse(((ProgressBar)view(R.id.progressBar)).isIndeterminate());
        assertEquals("Pause", text(R.id.pauseButton));
        state(STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
        assertFalse(visible(R.id.downloaderDashboard));
        assertTrue(visible(R.id.approveCellular));
        assertEquals("Resume", text(R.id.pauseButton));
        // 99 matches none of the library's states, 1 to 14, so it takes the default branch to
        // state_unknown.
        state(99);
        assertEquals(app.getString(R.string.state_unknown), text(R.id.statusText));
        assertTrue(((ProgressBar)view(R.id.progressBar)).isIndeterminate());
        assertFalse(visible(R.id.approveCellular));
        Dialog dialog = ShadowDialog.getLatestDialog();
        state(STATE_COMPLETED);
        // The second STATE_COMPLETED must not add a second availability call.
        state(STATE_COMPLETED);
        assertFalse(dialog.isShowing());
        assertEquals(1, ShadowJni.resourceFileIsAvailableCalls);
    }

    @Test
    public void progressShowsSpeedTimeBarPercentAndMegabytes() throws Exception
    {
        launch(0);
        state(STATE_DOWNLOADING);
        // Worked numbers: 0.5 bytes/ms × 1000 / 1024 = 0.488 KB/s, shown as 0.49. 3723000 ms is
        // 3723 s, which is 1:02:03. The bar's max and progress are the byte counts divided by 256
        // and rounded down (182558311 / 256 = 713118, 50000000 / 256 = 195312). 27.39% is shown as
        // 27%. 50000000 and 182558311 bytes divided by 1048576 give 47.68 and 174.10 MB. The
        // strings assume a locale with a decimal point.
        DownloadProgressInfo progress = new DownloadProgressInfo();
        progress.mOverallTotal = 182558311;
        progress.mOverallProgress = 50000000;
        progress.mTimeRemaining = 3723000;
        progress.mCurrentSpeed = 0.5f;
        client().onDownloadProgress(progress);
        idle();
        assertEquals("0.49 KB/s", text(R.id.progressAverageSpeed));
        assertEquals("Time remaining: 1:02:03", text(R.id.progressTimeRemaining));
        assertEquals(713118, ((ProgressBar)view(R.id.progressBar)).getMax());
        assertEquals(195312, ((ProgressBar)view(R.id.progressBar)).getProgress());
        assertEquals("27%", text(R.id.progressAsPercentage));
        assertEquals("47.68 MB / 174.10 MB", text(R.id.progressAsFraction));
    }

    @Test
    public void pauseAndResumeReachTheService() throws Exception
    {
        // A tap before the service has connected changes nothing.
        Robolectric.buildActivity(Main.class).create();
        // Only create() has run for this activity, so the latest dialog is its own, and the tap
        // leaves the label at Pause.
        view(R.id.pauseButton).performClick();
        assertEquals("Pause", text(R.id.pauseButton));
        launch(0);
        state(STATE_DOWNLOADING);
        view(R.id.pauseButton).performClick();
        idle();
        assertEquals(app.getString(R.string.state_paused_by_request), text(R.id.statusText));
        assertEquals("Resume", text(R.id.pauseButton));
        // Resume starts the stub's licence check again, which refuses, so the status ends as
        // unlicensed, not downloading.
        view(R.id.pauseButton).performClick();
        idle();
        assertEquals(app.getString(R.string.state_failed_unlicensed), text(R.id.statusText));
    }

    @Test
    public void cellularPromptResumesOverCellularOrOpensWifiSettings() throws Exception
    {
        launch(0);
        state(STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        view(R.id.resumeOverCellular).performClick();
        idle();
        assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, (int)ReflectionHelpers.getField(service.get(), "downloadFlags"));
        // Resuming over cellular also sends a continue request; the refused licence check then
        // sets this status.
        assertEquals(app.getString(R.string.state_failed_unlicensed), text(R.id.statusText));
        assertFalse(visible(R.id.approveCellular));
        view(R.id.wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity().getAction());
    }

    @Test
    public void backLeavesOnlyWhenNativeSaysSo() throws Exception
    {
        launch(423319);
        // Main finishes on back only while ShadowJni.backButtonExits is true.
        ShadowJni.backButtonExits = false;
        main.onBackPressed();
        assertFalse(main.isFinishing());
        ShadowJni.backButtonExits = true;
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void systemBarsHiddenOnCreateResumeAndReappearance() throws Exception
    {
        launch(423319);
        View decor = main.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        // Clearing the flags and dispatching the change imitates the bars coming back; Main must
        // set IMMERSIVE again at once.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        controller.pause();
        // Flags cleared while paused must be restored by resume.
        decor.setSystemUiVisibility(0);
        controller.resume();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }

    @Test
    public void inaccessibleObbFolderAlertsAndStartupGoesOn() throws Exception
    {
        // Set before launch, since the folder is checked during setup; the error alert must not
        // stop the availability call.
        ShadowJni.obbFolderIsAccessible = false;
        launch(423319);
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Failed to access expansion file folder."));
        assertEquals(1, ShadowJni.resourceFileIsAvailableCalls);
    }

    @Test
    public void displayAlertFromAnotherThread() throws Exception
    {
        launch(423319);
        Thread thread = new Thread(() -> main.displayAlert("Broken save"));
        thread.start();
        thread.join();
        // The call comes from a worker thread; idle() then runs what it queued on the main looper
        // before the alert is looked up.
        idle();
        assertEquals("Broken save", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void openURLOpensIt() throws Exception
    {
        launch(423319);
        main.openURL("https://example.org/news");
        assertEquals("https://example.org/news", nextActivity().getDataString());
    }

    @Test
    public void storePageThroughMarketElseWeb() throws Exception
    {
        launch(423319);
        // With checkActivities on, Robolectric's startActivity throws for an intent that no
        // activity resolves, so only the handlers registered below can be started.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=hu.zenrevan.thequest"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, ShadowResolveInfo.newResolveInfo("Browser", "org.example.browser", "Browser"));
        // Only the web page resolves, so Main falls back to it.
        main.gotoPlayStoreForBaseGame();
        assertEquals(web.getData(), nextActivity().getData());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=hu.zenrevan.thequest"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, ShadowResolveInfo.newResolveInfo("Store", "org.example.store", "Store"));
        // Once the market: link resolves too, it is chosen over the web page.
        main.gotoPlayStoreForBaseGame();
        assertEquals(market.getData(), nextActivity().getData());
    }

    @Test
    public void enableExpStartsTheBaseGameWhereInstalled() throws Exception
    {
        launch(423319);
        shadowOf(app).checkActivities(true);
        assertFalse(main.enableExp());
        ComponentName baseGame = new ComponentName("hu.zenrevan.thequest", "hu.zenrevan.thequest.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(baseGame);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Both the activity and its MAIN/LAUNCHER filter are registered before enableExp returns
        // true and starts it.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(baseGame, launcher);
        assertTrue(main.enableExp());
        Intent intent = nextActivity();
        assertEquals(baseGame, intent.getComponent());
        assertEquals("thequest:expb", intent.getStringExtra("hu.zenrevan.thequest.Exp"));
    }

    @Test
    public void alarmStartsTheServiceAgain()
    {
        PendingIntent reopen = PendingIntent.getActivity(app, 0, new Intent(app, Main.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // An explicit broadcast to OBBAlarmReceiver carrying the PendingIntent as an alarm would;
        // the receiver passes it to the stub marshaller, which starts the service with that same
        // object.
        app.sendBroadcast(new Intent(app, OBBAlarmReceiver.class).putExtra(DownloaderService.EXTRA_PENDING_INTENT, reopen));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OBBDownloaderService.class.getName(), started.getComponent().getClassName());
        assertSame(reopen, started.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT));
    }
}
