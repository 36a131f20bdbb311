package com.torvilia.nickyjamxremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What the screen tests share: the screen started from the launcher with AudioService and
 * AudioCacheService bound, remote tracks on the MediaHost stand-in at the port the arrays name, and
 * the host's part Robolectric leaves out (pump() hands started intents to the services), with ways to
 * reach the screen's rows, controls, menus and dialogs.
 */
abstract class ScreenHost<A extends Activity> {
    static final String PKG = "com.torvilia.nickyjamxremix.";
    static final int TRACK_MILLIS = 5000;
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> handled = new ArrayList<>();
    MediaHost host;
    HttpServer bad;
    String badUri;
    AudioService audio;
    AudioCacheService cache;
    ActivityController<? extends A> controller;
    A activity;
    String name;
    String[] titles;

    interface Bind {
        void run() throws IOException;
    }

    /** Binds once the port is free: another test run may hold it for a while. */
    static void whenPortFree(Bind bind) throws Exception {
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(200))
            try {
                bind.run();
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
    }

    /** The media host, then the screen with tracks of TRACK_MILLIS, and what it started. */
    void start(Class<? extends A> screen) throws Exception {
        host = new MediaHost(8642);
        whenPortFree(host::start);
        open(screen, TRACK_MILLIS);
        pump();
    }

    /** Starts the screen from the launcher; binding gives the services. */
    void open(Class<? extends A> screen, int trackMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = Robolectric.setupService(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        audio = Robolectric.setupService(AudioService.class);
        // The screens bind the player with their START or PLAY intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        name = screen.getSimpleName();
        titles = app.getResources().getStringArray(res("_track_titles", "array"));
        controller = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, PKG + name)).setup();
        activity = controller.get();
    }

    @After
    public void stopServers() {
        if (host != null)
            host.stop();
        if (bad != null)
            bad.stop(0);
    }

    /** The screen's resource of that name: its number is part of the name. */
    int res(String suffix, String type) {
        return app.getResources().getIdentifier(name + suffix, type, app.getPackageName());
    }

    /** Delivers started services' intents, and what they start in turn, until none is left. */
    @SuppressWarnings("unchecked")
    void pump() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            handled.add(intent);
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (service.equals(AudioCacheService.class.getName())) {
                if (intent.getAction() != null) // else the bind intent, which Robolectric lists too
                    cache.onStartCommand(intent, 0, 1);
            } else if (intent.getAction() == null || service.endsWith("_PlaylistManager")) {
                Robolectric.buildIntentService((Class<IntentService>) Class.forName(service), intent).create().handleIntent();
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void runFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            idle();
        assertTrue(condition.getAsBoolean());
    }

    List<String> managerActions() {
        return handled.stream().filter(i -> i.getComponent().getClassName().equals(PKG + name + "_PlaylistManager"))
                .map(i -> i.getAction().substring(i.getAction().lastIndexOf('.') + 1)).collect(Collectors.toList());
    }

    long maxAgeOfLoad() {
        return handled.stream().filter(i -> String.valueOf(i.getAction()).endsWith("action.LOAD")).findFirst().get()
                .getLongExtra(PKG + "PlaylistManager.extra.MAX_AGE_MILLISECS", -1);
    }

    Intent lastHandled(Class<?> service) {
        return handled.stream().filter(i -> i.getComponent().getClassName().equals(service.getName())).reduce((a, b) -> b).get();
    }

    int soundType() {
        return lastHandled(SetRingtoneService.class).getIntExtra(PKG + "SetRingtoneService.RINGTONE_TYPE", 0);
    }

    AudioListAdapter adapter() {
        return (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    String rowTitle(int index) {
        return ((TextView) row(index).findViewById(android.R.id.text1)).getText().toString();
    }

    /** Each row shows the track at its index, the one a tap on it plays. Lays the rows out. */
    void assertRowsShowTheirTracks() {
        for (int i = 0; i < adapter().getItemCount(); i++)
            assertEquals(adapter().getItem(i).title, rowTitle(i));
    }

    void play(int index) throws Exception {
        row(index).performClick();
        pump();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        pump();
    }

    MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    void option(int id) throws Exception {
        activity.onOptionsItemSelected(menuItem(id));
        pump();
    }

    /** The row's context-menu item of that group, as the row's long press builds it; null when not offered. */
    MenuItem contextItem(int row, int group) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group) {
                assertEquals(row, menu.getItem(i).getItemId());
                return menu.getItem(i);
            }
        return null;
    }

    void select(int row, int group) throws Exception {
        assertTrue(activity.onContextItemSelected(contextItem(row, group)));
        pump();
    }

    /** Waits for the track info dialog (2) showing that title. */
    Dialog infoDialog(String title) throws InterruptedException {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && d.findViewById(R.id.title_text) != null
                    && text(d, R.id.title_text).startsWith(title);
        });
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Recreates the screen while row 0's tags are read. Android restores the wait dialog (3), which
     * reads them again before the list is loaded back; Robolectric does not, so it is shown here.
     */
    Dialog recreateWhileReadingTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        assertTrue(activity.onContextItemSelected(contextItem(0, 6)));
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        pump();
        return infoDialog(titles[0]);
    }

    /** Closes the info dialog; removed, as Robolectric's showDialog prepares a dialog only when it makes it. */
    void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        activity.removeDialog(2);
    }

    /** Points the live-stream row at a server without a status page; counts the requests. */
    AtomicInteger noStatusPage() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        bad.start();
        badUri = "http://127.0.0.1:" + bad.getAddress().getPort() + "/live";
        adapter().getItem(3).uri = badUri;
        return asked;
    }

    /** Settings.System.canWrite answers from the WRITE_SETTINGS app op. */
    void canWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String pref(String key) {
        return app.getSharedPreferences(PKG + "AudioActivity", 0).getString(key, null);
    }
}
