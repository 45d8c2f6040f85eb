/*
 * Tests the launcher activity from end to end against the local test server: the start picture and
 * its link, the move to home about four seconds on, the update dialog that replaces that move when
 * the config reports a newer version, and the messages for a config server that cannot be reached
 * or gives no data. Each test starts the manifest's launcher activity with StandIn.launch. It then
 * advances the main looper and real time with StandIn.waitFor and idle, and checks the intents the
 * app started, the last dialog's texts and the latest toast.
 */
package com.galdetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.ImageView;

import com.galdetor.activity.main;
import com.galdetor.activity.start;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends AgainstStandIn {
    @Test
    public void showsTheStartPictureThenOpensHomeAfterFourSeconds() throws Exception {
        Activity start = StandIn.launch();
        ImageView pic = start.findViewById(R.id.pic);
        StandIn.waitFor(pic::hasOnClickListeners);
        // The picture gets its click listener once the config has been applied, so the four-second
        // timer is measured from this looper time.
        long configured = SystemClock.uptimeMillis();
        StandIn.waitFor(() -> pic.getDrawable() != null);
        pic.performClick();
        assertEquals(server.url() + "about", StandIn.started().getDataString());

        // Runs the looper up to 3900 ms after configured, 100 ms short of four seconds, where the
        // activity must still be open; the next 200 ms bring it to 4100 ms, where it must be
        // finishing.
        StandIn.idle(configured + 3900 - SystemClock.uptimeMillis());
        assertFalse(start.isFinishing());
        StandIn.idle(200);
        assertTrue(start.isFinishing());
        assertEquals(main.class.getName(), StandIn.started().getComponent().getClassName());
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogInsteadOfHome() throws Exception {
        // appConfig values overwrite app_config in every config answer, so every user is told
        // version 2.
        server.appConfig.put("version", 2);
        Activity start = StandIn.launch();
        // dialog() gives an empty string while no dialog is showing, so startsWith is simply false
        // until the update dialog is up.
        StandIn.waitFor(() -> StandIn.dialog().startsWith("App更新了"));
        assertEquals("App更新了 / 新版本已发布，请更新。 / 更新", StandIn.dialog());
        // Five seconds is past the four-second mark, so an empty start queue shows that the dialog
        // replaced the move to home.
        StandIn.idle(5000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        Intent browser = StandIn.started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.url() + "update", browser.getDataString());
        assertTrue(start.isFinishing());
    }

    @Test
    public void anUnreachableOrUnreadableConfigServerIsToldToTheUser() throws Exception {
        String api = start.API;
        // Port 1 of the loopback address makes the config request fail to connect, which must
        // bring the no-network toast.
        start.API = "http://127.0.0.1:1/";
        Activity launcher = StandIn.launch();
        StandIn.waitFor(() -> "网络未连接或服务器未响应！".equals(ShadowToast.getTextOfLatestToast()));
        start.API = api;
        // it goes on by itself once the server answers
        StandIn.waitFor(launcher::isFinishing);

        // The server answers missing/api.php with a 404 "not found" text because no route matches
        // it, so the app gets a body it cannot read as config.
        start.API = api + "missing/";
        Activity again = StandIn.launch();
        StandIn.waitFor(() -> !StandIn.dialog().isEmpty());
        assertEquals("温馨提示 / 数据错误！请联系管理员！ / 关闭", StandIn.dialog());
        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
    }
}
