/*
 * Tests the detail screen opened from home: its fields and cover, the dialog when the page can't
 * be read, and both download buttons. open waits until the description is filled and
 * vwapp.appdownurl is set, so each check sees a loaded detail. The static appdownurl carries the
 * resolved download link into the asserts.
 */
package com.galdetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetor.activity.main;
import com.galdetor.activity.vwapp;
import com.galdetor.uitl.DownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class DetailTest extends AgainstStandIn {
    private main home;

    @Before
    public void setUp() throws Exception {
        home = openHome();
    }

    @Test
    public void showsTheAppAndItsSharePage() throws Exception {
        vwapp detail = open("Calculator");
        assertEquals("Calculator", text(detail, R.id.title));
        assertEquals("25 B", text(detail, R.id.size));
        // The date is checked by shape only.
        assertTrue(text(detail, R.id.uptime).matches("\\d{4}-\\d\\d-\\d\\d"));
        assertEquals("一个简单的计算器。\n支持加减乘除。", text(detail, R.id.appdesc));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.piclayout).getVisibility());
        StandIn.waitFor(() -> ((ImageView) detail.findViewById(R.id.appic)).getDrawable() != null);
        assertTrue(vwapp.appdownurl.startsWith(server.url() + "dl/"));
    }

    @Test
    public void anAppWithoutCoverHidesItAndAFailedSharePageOffersRetry() throws Exception {
        vwapp detail = open("Flashlight");
        assertEquals("手电筒，一键开关。", text(detail, R.id.appdesc));
        // Without a cover the whole cover layout is GONE rather than shown empty.
        assertEquals(View.GONE, detail.findViewById(R.id.piclayout).getVisibility());

        // With the server stopped the next detail can't be read; pressing the dialog's negative
        // button finishes that screen.
        server.stop();
        vwapp failed = StandIn.openApp(home, "Notes");
        StandIn.waitFor(() -> !StandIn.dialog().isEmpty());
        assertEquals("温馨提示 / App数据解析失败！ / 关闭 / 重试", StandIn.dialog());
        StandIn.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(failed.isFinishing());
    }

    @Test
    public void downloadsInsideTheAppOrInTheBrowser() throws Exception {
        vwapp detail = open("Calculator");
        detail.findViewById(R.id.addDown).performClick();
        assertTrue(StandIn.dialog().startsWith("下载提示 / "));
        assertTrue(StandIn.dialog().endsWith(" / 取消 / 外部 / 内置"));
        // The positive button queues the file in main.downloadManager; the item is found there by
        // file name.
        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("已添加至下载,可在首页>软件或更多,下载管理中查看", ShadowToast.getTextOfLatestToast());
        DownloadManager.DownloadItem item = main.downloadManager.getDownloadList().stream()
                .filter(queued -> queued.getFileName().equals("Calculator.apk")).findFirst().get();
        StandIn.waitFor(() -> item.getStatus() == DownloadManager.DownloadItem.DownloadStatus.COMPLETED);
        // The file lands in downlist, byte for byte equal to
        // stubs/data/lanzou/b0tools/Calculator.apk.
        File saved = new File(main.downloadManager.getFileSavePath("Calculator.apk"));
        assertEquals("downlist", saved.getParentFile().getName());
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/lanzou/b0tools/Calculator.apk").toPath()),
                Files.readAllBytes(saved.toPath()));

        detail.findViewById(R.id.addDown).performClick();
        // The negative button starts an intent whose data is the same appdownurl.
        StandIn.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(vwapp.appdownurl, StandIn.started().getDataString());
    }

    private vwapp open(String title) throws ClassNotFoundException {
        vwapp detail = StandIn.openApp(home, title);
        StandIn.waitFor(() -> text(detail, R.id.appdesc).length() > 0);
        assertNotNull(vwapp.appdownurl);
        return detail;
    }

    private static String text(vwapp detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }
}
