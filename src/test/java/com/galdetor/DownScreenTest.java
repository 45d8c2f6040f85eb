/*
 * Tests the download screen reached from home: the files tab lists downlist newest first, with
 * install and delete, and the queue tab shows each DownloadManager item's progress and status. The
 * files test sets two files' change times, then installs first without and then with permission
 * and a matching installer. The last test queues thirty downloads that fail part way, then scrolls
 * the queue so row views are reused, checking each visible row shows only its own item.
 */
package com.galdetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdetor.activity.down;
import com.galdetor.activity.main;
import com.galdetor.activity.vwapp;
import com.galdetor.uitl.DownloadManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownScreenTest extends AgainstStandIn {
    private main home;

    @Before
    public void setUp() throws Exception {
        home = openHome();
    }

    @Test
    public void filesTabListsNewestFirstInstallsAndDeletes() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "downlist");
        dir.mkdirs();
        File older = new File(dir, "older.apk");
        File newer = new File(dir, "newer.apk");
        older.createNewFile();
        newer.createNewFile();
        // 2,000,000 ms is later than 1,000,000 ms, so newer.apk must head the list.
        older.setLastModified(1_000_000L);
        newer.setLastModified(2_000_000L);

        home.findViewById(R.id.mgd).performClick();
        home.findViewById(R.id.godownloadb).performClick();
        down screen = (down) StandIn.follow();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.downlayout).getVisibility());
        assertEquals("下载的文件保存在应用目录的 downlist 中。", ((TextView) screen.findViewById(R.id.downtext)).getText().toString());
        screen.findViewById(R.id.wbb).performClick();
        StandIn.idle(500);
        RecyclerView list = screen.findViewById(R.id.list);
        assertEquals(Arrays.asList("newer.apk", "older.apk"), StandIn.titles(list));

        list.getChildAt(0).performClick();
        assertEquals("文件操作 / 安装或删除？ / 关闭 / 删除 / 安装", StandIn.dialog());
        // Without leave to request installs, the positive button opens the unknown-sources
        // settings for this package instead of installing.
        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        Intent permission = StandIn.started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());
        assertEquals("package:com.galdetor", permission.getDataString());

        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Install leave plus an activity that takes APK VIEW intents lets the install intent
        // resolve and start.
        packages.setCanRequestPackageInstalls(true);
        ComponentName installer = new ComponentName("org.example.installer", "org.example.installer.Install");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/vnd.android.package-archive");
        packages.addActivityIfNotPresent(installer);
        packages.addIntentFilterForActivity(installer, filter);
        list.getChildAt(0).performClick();
        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        Intent install = StandIn.started();
        // The APK goes out as a content URI with read access granted on the intent.
        assertEquals("content://com.galdetor.fileprovider/downlist/newer.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        list.getChildAt(0).performClick();
        // The negative button deletes only the clicked newer.apk, and the reloaded list keeps
        // older.apk.
        StandIn.press(DialogInterface.BUTTON_NEGATIVE);
        StandIn.idle(500);
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("older.apk"), StandIn.titles(list));
    }

    @Test
    public void queueTabShowsTheDownloadsLiveStatus() throws Exception {
        vwapp detail = StandIn.openApp(home, "Notes");
        StandIn.waitFor(() -> ((TextView) detail.findViewById(R.id.appdesc)).getText().length() > 0);
        // The queue as it was before this download, so the new item is found by difference below.
        List<DownloadManager.DownloadItem> before = main.downloadManager.getDownloadList();
        detail.findViewById(R.id.addDown).performClick();
        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        detail.finish();

        home.findViewById(R.id.godownload).performClick();
        down screen = (down) StandIn.follow();
        RecyclerView queue = screen.findViewById(R.id.downlist);
        // the queue holds the downloads of earlier tests too, in the manager's order
        List<DownloadManager.DownloadItem> queued = main.downloadManager.getDownloadList();
        List<DownloadManager.DownloadItem> added = new ArrayList<>(queued);
        added.removeAll(before);
        int at = queued.indexOf(added.get(0));
        // The new row is scrolled into view so its view holder exists for the check.
        queue.scrollToPosition(at);
        StandIn.waitFor(() -> queue.findViewHolderForAdapterPosition(at) != null && StandIn.texts(
                queue.findViewHolderForAdapterPosition(at).itemView).equals(Arrays.asList("Notes.apk", "100%", "已完成")));
    }

    @Test
    public void aQueueRowScrolledIntoViewShowsOnlyItsOwnDownload() throws Exception {
        // each part fails after the bytes that its path gives, of 100 declared
        HttpServer parts = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        parts.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 100);
            // The path gives the byte count: /7 sends 7 of the 100 declared bytes, then the
            // exception cuts the reply, so part7.apk ends FAILED.
            ex.getResponseBody().write(new byte[Integer.parseInt(ex.getRequestURI().getPath().substring(1))]);
            ex.getResponseBody().flush();
            throw new IOException("cut short");
        });
        parts.start();
        Map<String, DownloadManager.DownloadItem> items = new HashMap<>();
        // Thirty items make the list scroll and recycle row views.
        for (int n = 1; n <= 30; n++) {
            String id = main.downloadManager.addDownloadTask("part" + n + ".apk", "http://127.0.0.1:" + parts.getAddress().getPort() + "/" + n);
            items.put("part" + n + ".apk", main.downloadManager.getDownloadItem(id));
        }
        // Every part has failed before the screen opens, so no status changes during the checks.
        StandIn.waitFor(() -> items.values().stream().allMatch(item -> item.getStatus() == DownloadManager.DownloadItem.DownloadStatus.FAILED));
        parts.stop(0);

        long opened = SystemClock.uptimeMillis();
        home.findViewById(R.id.godownload).performClick();
        RecyclerView queue = StandIn.follow().findViewById(R.id.downlist);
        // down and back to the middle, half a second off the rows' first polls, so that rows come
        // into view in the views of other rows
        queue.scrollToPosition(queue.getAdapter().getItemCount() - 1);
        // Example: if 300 ms have passed since opening, this idles 1500 - 300 = 1200 ms, so the
        // next scroll comes 1.5 s after opening, half a second off each whole second.
        StandIn.idle(1500 - (SystemClock.uptimeMillis() - opened) % 1000);
        queue.scrollToPosition(queue.getAdapter().getItemCount() / 2);
        // Twenty checks 100 ms apart cover two seconds after the scroll.
        for (int step = 0; step < 20; step++) {
            StandIn.idle(100);
            // the rows wholly in view
            for (String row : StandIn.texts(queue)) {
                String[] texts = row.split(" \\| ");
                // Only this test's parts are checked, and only rows that split into three fields.
                if (items.containsKey(texts[0]) && texts.length == 3) {
                    // Each row must show its own item's current progress and the failed status, so
                    // a reused view still showing another part's numbers fails here.
                    assertEquals(texts[0] + " | " + items.get(texts[0]).getProgress() + "% | 下载失败", row);
                }
            }
        }
    }
}
