/*
 * Tests the app's utilities against a JDK HttpServer started for each test on a free loopback
 * port, with each page registered through page(). It covers the errors that
 * LanzouCloudCompleteUtils.getFileList reports for bad share pages, getlzy reading a page,
 * LanZouCloudParser following the download link through three pages, DownloadManager judging a
 * download by its bytes, and FileStorageUtils ordering files by change time. Callbacks arrive
 * asynchronously and are awaited with StandIn.waitFor, which runs the main looper and sleeps
 * between checks.
 */
package com.galdetor.uitl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galdetor.StandIn;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** The rules that the jobs rest on, against pages that the stand-in never serves. */
@RunWith(RobolectricTestRunner.class)
public class UitlTest {
    private HttpServer pages;
    private String url;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url is built from the port actually bound.
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.start();
        url = "http://127.0.0.1:" + pages.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so the next test can bind a new one.
        pages.stop(0);
    }

    /** Serves body at path, declaring length bytes of it (0: none, sent in chunks); the connection drops where the body falls short. */
    private void page(String path, int code, String body, int length) {
        pages.createContext("/" + path, ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of 0 means chunked encoding and a positive length fixes the
            // Content-Length, so the body's end is declared up front.
            ex.sendResponseHeaders(code, length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.flush();
            // For example "short" declares 20 bytes but writes 10, so the handler throws here and
            // never closes the stream normally.
            if (bytes.length < length) {
                throw new IOException("cut short");
            }
            out.close();
        });
    }

    private void page(String path, String body) {
        // Declares the exact UTF-8 byte count, so the body is sent whole.
        page(path, 200, body, body.getBytes(StandardCharsets.UTF_8).length);
    }

    @Test
    public void aSharePageMissingAValueOrALinkWithoutSchemeIsReportedToOnError() {
        // The page has the t and k values and the ajax call but no vip value, which must be
        // reported as missing.
        page("folder", "var a = 't1';\nvar b = 'k1';\n$.ajax({ url : '/filemoreajax.php?file=7', data : { 'lx':2,"
                + " 'fid':7, 'uid':'1', 'pg':pgs, 'rep':'0', 't':a, 'k':b, 'up':1, } });");
        assertEquals("未提取到vip参数", listError(url + "folder"));
        assertEquals("外链URL格式错误", listError(url.substring("http://".length()) + "folder"));
    }

    /**
     * Runs getFileList and returns the first message either callback gives; a success is recorded
     * as "listed ..." so that an unexpected success fails the assertion with the JSON shown
     * instead of timing out.
     */
    private static String listError(String link) {
        AtomicReference<String> error = new AtomicReference<>();
        LanzouCloudCompleteUtils.getFileList(link, new LanzouCloudCompleteUtils.FileListCallback() {
            @Override
            public void onSuccess(String jsonResult) {
                error.set("listed " + jsonResult);
            }

            @Override
            public void onError(String errorMsg) {
                error.set(errorMsg);
            }
        });
        StandIn.waitFor(() -> error.get() != null);
        return error.get();
    }

    @Test
    public void getlzyReadsAPlainHttpPage() {
        page("plain", "one\ntwo");
        // The page's line break is dropped in the result: "one\ntwo" reads as "onetwo".
        assertEquals("onetwo", getlzy.getlzyList(url + "plain", ""));
    }

    @Test
    public void theDownloadLinkIsTakenFromSetTimeoutBeforeWindowLocation() throws Exception {
        page("app", "<div class=\"appdes\">desc</div>\n<div id=\"applink\" class=\"applink\" onclick=\"m_load();\">"
                + "<a href=\"/middle\" class=\"appa\" id=\"downurl\">下载</a></div>");
        // The middle page carries the vkjxld and hyggid values that lead to the go page.
        page("middle", "var vkjxld = '" + url + "go';\nvar hyggid = '?f=1';");
        // The go page names "late" first in plain window.location.href and "soon" inside
        // setTimeout; the assertion expects "soon", so the setTimeout target wins whatever the
        // order.
        page("go", "window.location.href=\"" + url + "late\";\n"
                + "setTimeout('window.location.href=\"" + url + "soon\");',1000);");
        AtomicReference<String> result = new AtomicReference<>();
        new LanZouCloudParser().parseLanZouCloudAsync(url + "app", new LanZouCloudParser.LanZouCloudParseCallback() {
            @Override
            public void onParseSuccess(String jsonResult) {
                result.set(jsonResult);
            }

            @Override
            public void onParseFailed(String errorMsg) {
                // A failure stores "{}", whose empty appdownurl fails the assertion rather than
                // leaving waitFor to time out.
                result.set("{}");
            }
        });
        StandIn.waitFor(() -> result.get() != null);
        assertEquals(url + "soon", new JSONObject(result.get()).optString("appdownurl"));
    }

    @Test
    public void aDownloadCompletesOnlyWithAllItsBytes() throws Exception {
        page("whole", "0123456789");
        // Declares 20 bytes and sends 10, then drops the connection.
        page("short", 200, "0123456789", 20);
        page("refused", 404, "gone", 4);
        // Length 0 sends the body chunked with no declared size.
        page("unsized", 200, "0123456789", 0);
        DownloadManager manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        DownloadManager.DownloadItem whole = manager.getDownloadItem(manager.addDownloadTask("whole.apk", url + "whole"));
        DownloadManager.DownloadItem cut = manager.getDownloadItem(manager.addDownloadTask("short.apk", url + "short"));
        DownloadManager.DownloadItem refused = manager.getDownloadItem(manager.addDownloadTask("refused.apk", url + "refused"));
        DownloadManager.DownloadItem unsized = manager.getDownloadItem(manager.addDownloadTask("unsized.apk", url + "unsized"));
        // Waits until each of the four items has reached COMPLETED or FAILED.
        StandIn.waitFor(() -> Arrays.asList(whole, cut, refused, unsized).stream().allMatch(item ->
                item.getStatus() == DownloadManager.DownloadItem.DownloadStatus.COMPLETED
                        || item.getStatus() == DownloadManager.DownloadItem.DownloadStatus.FAILED));
        assertEquals(DownloadManager.DownloadItem.DownloadStatus.COMPLETED, whole.getStatus());
        assertEquals(100, whole.getProgress());
        // A completed download must leave exactly the served bytes in the file under its save
        // path.
        assertArrayEquals("0123456789".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(manager.getFileSavePath("whole.apk")).toPath()));
        assertEquals(DownloadManager.DownloadItem.DownloadStatus.FAILED, cut.getStatus());
        assertEquals(DownloadManager.DownloadItem.DownloadStatus.FAILED, refused.getStatus());
        // a body sent without its length is whole once it ends
        assertEquals(DownloadManager.DownloadItem.DownloadStatus.COMPLETED, unsized.getStatus());
        assertEquals(100, unsized.getProgress());
    }

    @Test
    public void filesAreListedByChangeTimeInTheOrderThatTheFlagPicks() throws IOException {
        FileStorageUtils files = new FileStorageUtils(RuntimeEnvironment.getApplication());
        files.writeFile("dir/b.apk", "b");
        files.writeFile("dir/a.apk", "a");
        // writeFile stores relative paths under the app's external files folder, where the test
        // changes the files' times.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dir");
        // b.apk gets the older time (1,000,000 ms after the epoch) and a.apk the newer (2,000,000
        // ms).
        new File(dir, "b.apk").setLastModified(1_000_000L);
        new File(dir, "a.apk").setLastModified(2_000_000L);
        // true lists the oldest first (b, a) and false the newest first (a, b).
        assertEquals(Arrays.asList("b.apk", "a.apk"), files.getDirListByTime("dir", true));
        assertEquals(Arrays.asList("a.apk", "b.apk"), files.getDirListByTime("dir", false));
    }
}
