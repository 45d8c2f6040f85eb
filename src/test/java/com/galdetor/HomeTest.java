/*
 * Tests the home screen: the notice dialog, ad and banner clicks that open links, switching the
 * three layouts, the category load failure and its retry, the update check, and the feedback link.
 * Tests change the static start.USER and start.API that the app's requests use, and restore them
 * once the affected step is done.
 */
package com.galdetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.galdetor.activity.main;
import com.galdetor.activity.start;
import com.google.android.material.tabs.TabLayout;
import com.youth.banner.Banner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class HomeTest extends AgainstStandIn {
    @Test
    public void showsTheNoticeCarouselAndAdsAndSwitchesPages() throws Exception {
        main home = StandIn.home();
        RecyclerView ads = home.findViewById(R.id.adlist);
        StandIn.waitFor(() -> ads.getChildCount() == 2);
        assertEquals("公告 / 欢迎使用！ / 收到", StandIn.dialog());
        StandIn.press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("推荐一", "推荐二"), StandIn.texts(ads));
        ads.getChildAt(1).performClick();
        assertEquals(server.url() + "ad/2", StandIn.started().getDataString());
        ViewPager2 pages = ((Banner<?, ?>) home.findViewById(R.id.banner)).getViewPager2();
        // Banner pages live in a RecyclerView inside its ViewPager2; the view at the current item
        // is the one on screen, and clicking it opens banner/1.
        View shown = ((RecyclerView) pages.getChildAt(0)).getLayoutManager().findViewByPosition(pages.getCurrentItem());
        shown.performClick();
        assertEquals(server.url() + "banner/1", StandIn.started().getDataString());

        home.findViewById(R.id.mapp).performClick();
        assertShown(home, R.id.applayout);
        home.findViewById(R.id.mgd).performClick();
        assertShown(home, R.id.gdlayout);
        home.findViewById(R.id.mhome).performClick();
        assertShown(home, R.id.homelayout);
    }

    @Test
    public void aFailedConfigShowsTheRetryDialogAndRetryLoads() throws Exception {
        Activity launcher = StandIn.launch();
        // The launcher has finished before follow(), and USER changes in between, so main loads
        // its categories for the user nobody.
        StandIn.waitFor(launcher::isFinishing);
        start.USER = "nobody";
        main home = (main) StandIn.follow();
        StandIn.waitFor(() -> StandIn.dialog().startsWith("分类加载失败！"));
        assertEquals("分类加载失败！ / 加载失败！\n用户不存在 / 重试 / 关闭", StandIn.dialog());

        start.USER = "demo";
        // With USER back to demo, the negative button retries; both tabs load and home stays open.
        StandIn.press(DialogInterface.BUTTON_NEGATIVE);
        TabLayout tabs = home.findViewById(R.id.tab_sort);
        StandIn.waitFor(() -> tabs.getTabCount() == 2);
        assertEquals("工具", tabs.getTabAt(0).getText());
        assertFalse(home.isFinishing());
    }

    @Test
    public void checkForUpdateShowsTheDialogOnlyForANewerVersion() throws Exception {
        main home = openHome();
        home.findViewById(R.id.loadver).performClick();
        // The first check, with the version unchanged, gets half a second in which any dialog it
        // raised would show.
        StandIn.settle(500);
        // Raising the server's version to 2 makes the second check show the update dialog.
        server.appConfig.put("version", 2);
        home.findViewById(R.id.loadver).performClick();
        StandIn.waitFor(() -> !StandIn.dialog().isEmpty());
        assertEquals("App更新了 / 新版本已发布，请更新。 / 更新", StandIn.dialog());
        // the first check, with the same version, showed none
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aFailedOrUnreadableUpdateCheckLeavesTheCategoriesAsTheyWere() throws Exception {
        main home = openHome();
        String api = start.API;
        // The first check can't connect, and the second gets a reply for nobody that lacks the
        // config; neither may change the categories.
        start.API = "http://127.0.0.1:1/";
        home.findViewById(R.id.loadver).performClick();
        StandIn.settle(500);
        start.API = api;
        // a reply without the config can't be read
        start.USER = "nobody";
        home.findViewById(R.id.loadver).performClick();
        StandIn.settle(500);
        start.USER = "demo";
        home.findViewById(R.id.mapp).performClick();
        // Both tabs still fill with their apps: Calculator on the first, Snake on the second.
        StandIn.waitFor(() -> StandIn.texts(home.findViewById(R.id.view_sort)).toString().contains("Calculator"));
        ((TabLayout) home.findViewById(R.id.tab_sort)).getTabAt(1).select();
        StandIn.waitFor(() -> StandIn.texts(home.findViewById(R.id.view_sort)).toString().contains("Snake"));
        // nothing was shown but the home notice
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void feedbackOpensTheFeedbackUrl() throws Exception {
        main home = StandIn.home();
        home.findViewById(R.id.openfeedbackurl).performClick();
        assertEquals(server.url() + "feedback", StandIn.started().getDataString());
    }

    private static void assertShown(Activity activity, int shown) {
        // The given layout must be VISIBLE and the other two not.
        for (int id : new int[] {R.id.homelayout, R.id.applayout, R.id.gdlayout}) {
            assertEquals(id == shown, activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }
}
