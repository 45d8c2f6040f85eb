/*
 * Tests the ad unlock of downloads from the detail screen, with ad_switch set to ok before each
 * test. Covers the prompt for each ad_jiesuo value, counting rewarded ads up to ad_cs, and
 * retrying a failed ad request. Also covers the mark files that day and permanent unlocks write,
 * after which another app goes straight to the download prompt.
 */
package com.galdetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.galdetor.activity.main;
import com.galdetor.activity.start;
import com.galdetor.activity.vwapp;
import com.yinli.sspad.sdk.YLAdSdk;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AdUnlockTest extends AgainstStandIn {
    /**
     * Parts are joined by " / ", as in every expected dialog here; this one comes up between ads
     * while the unlock is still short, after an unrewarded ad and after a rewarded one alike.
     */
    private static final String CONTINUE = "温馨提示 / 检测到未完成广告观看，是否继续观看？ / 取消 / 继续";

    @Before
    public void setUp() throws Exception {
        server.appConfig.put("ad_switch", "ok");
    }

    @Test
    public void rewardsCountToAdCsAndAnUnfinishedAdAsksToContinue() throws Exception {
        // With ad_jiesuo 1 each download asks for ad_cs ads, here 2, as the first prompt states.
        server.appConfig.put("ad_jiesuo", "1");
        server.appConfig.put("ad_cs", "2");
        main home = StandIn.home();
        vwapp detail = open(home, "Calculator");
        detail.findViewById(R.id.addDown).performClick();
        assertEquals("温馨提示 / 观看2个广告，即可解锁本次下载 / 取消 / 观看", StandIn.dialog());

        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("正在请求广告...第1次", ShadowToast.getTextOfLatestToast());
        StandIn.waitFor(() -> StandIn.dialog().equals(CONTINUE));
        // The first ad had no rewardNext before it and earned nothing, so the two rewarded ads
        // come from the two rewardNext calls.
        YLAdSdk.rewardNext();
        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        StandIn.waitFor(() -> StandIn.dialog().equals(CONTINUE));
        assertEquals("正在请求广告...第2次", ShadowToast.getTextOfLatestToast());
        YLAdSdk.rewardNext();
        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        StandIn.waitFor(() -> "解锁成功！".equals(ShadowToast.getTextOfLatestToast()));
        StandIn.waitFor(() -> server.ads.values().stream().filter(watched -> watched).count() == 2);
        assertEquals(4, server.ads.size());
        // Once unlocked, the same detail goes straight to the download prompt instead of asking
        // for ads again.
        detail.findViewById(R.id.addDown).performClick();
        assertTrue(StandIn.dialog().startsWith("下载提示"));

        // the next download to unlock counts its ads from the first again
        detail.finish();
        vwapp next = open(home, "Notes");
        next.findViewById(R.id.addDown).performClick();
        YLAdSdk.rewardNext();
        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        StandIn.waitFor(() -> StandIn.dialog().equals(CONTINUE));
        assertEquals("正在请求广告...第2次", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedAdRequestIsMadeAgainUntilTheServerAnswers() throws Exception {
        main home = StandIn.home();
        open(home, "Calculator").findViewById(R.id.addDown).performClick();
        String api = start.API;
        // While API points at an unreachable local port, the first request fails; it is restored
        // before the retry, so the server records exactly one ad.
        start.API = "http://127.0.0.1:1/";
        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        StandIn.settle(500);
        start.API = api;
        StandIn.waitFor(() -> StandIn.dialog().equals(CONTINUE));
        assertEquals(1, server.ads.size());
    }

    @Test
    public void aDayOrPermanentUnlockWritesItsMarkThatLetsLaterDownloadsThrough() throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Each row holds the ad_jiesuo value, the end of the prompt text, and the mark path under
        // the external files dir; the day mark is named by today's yyyyMMdd.
        String[][] kinds = {{"2", "全天无广告下载", "dayad/" + today + ".txt"}, {"3", "永久无广告下载权益！", "ad/ad.txt"}};
        for (String[] kind : kinds) {
            server.appConfig.put("ad_jiesuo", kind[0]);
            main home = StandIn.home();
            open(home, "Calculator").findViewById(R.id.addDown).performClick();
            assertEquals("温馨提示 / 观看1个广告，即可解锁" + kind[1] + " / 取消 / 观看", StandIn.dialog());
            YLAdSdk.rewardNext();
            StandIn.press(DialogInterface.BUTTON_POSITIVE);
            File mark = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), kind[2]);
            StandIn.waitFor(mark::exists);
            // The mark holds ok; Notes, never unlocked itself, then gets the download prompt only
            // because the mark exists.
            assertEquals("ok", new String(Files.readAllBytes(mark.toPath())));

            open(home, "Notes").findViewById(R.id.addDown).performClick();
            assertTrue(StandIn.dialog().startsWith("下载提示"));
        }
    }

    /**
     * A filled description shows the detail has loaded before any click on addDown.
     */
    private static vwapp open(main home, String title) throws ClassNotFoundException {
        vwapp detail = StandIn.openApp(home, title);
        StandIn.waitFor(() -> ((TextView) detail.findViewById(R.id.appdesc)).getText().length() > 0);
        return detail;
    }
}
