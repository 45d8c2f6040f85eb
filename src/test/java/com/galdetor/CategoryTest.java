/*
 * Tests the category pages of the app tab: each page's list, load more appending the next rows,
 * refresh going back to the first rows, the list's end, and retry after a failed load. setUp opens
 * home, picks the app tab and waits for page 0's view. The helpers reach a page's RecyclerView and
 * SmartRefreshLayout through the pager's inner RecyclerView.
 */
package com.galdetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.galdetor.activity.main;
import com.galdetor.activity.start;
import com.google.android.material.tabs.TabLayout;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class CategoryTest extends AgainstStandIn {
    private main home;

    @Before
    public void setUp() throws Exception {
        home = openHome();
        home.findViewById(R.id.mapp).performClick();
        StandIn.waitFor(() -> page(0) != null);
    }

    @Test
    public void pagesLoadTheirFolderAndPullToRefreshOrLoadMore() {
        RecyclerView tools = list(0);
        // Counts go 3, then 4 after load more adds Weather, then back to 3 after refresh.
        StandIn.waitFor(() -> tools.getChildCount() == 3);
        assertEquals(Arrays.asList("Calculator", "Flashlight", "Notes"), StandIn.titles(tools));
        // Each row reads title | size | date | button; the date is checked by shape only.
        assertTrue(StandIn.texts(tools).get(0).matches("Calculator \\| 25 B \\| \\d{4}-\\d\\d-\\d\\d \\| 查看"));

        loadMore();
        StandIn.waitFor(() -> tools.getChildCount() == 4);
        assertEquals(Arrays.asList("Calculator", "Flashlight", "Notes", "Weather"), StandIn.titles(tools));

        refresh();
        StandIn.waitFor(() -> tools.getChildCount() == 3);
        assertEquals(Arrays.asList("Calculator", "Flashlight", "Notes"), StandIn.titles(tools));

        ((TabLayout) home.findViewById(R.id.tab_sort)).getTabAt(1).select();
        RecyclerView games = list(1);
        StandIn.waitFor(() -> games.getChildCount() == 2);
        assertEquals(Arrays.asList("Snake", "Sudoku"), StandIn.titles(games));
    }

    @Test
    public void theEndOfTheListStopsTheSpinnersAndOtherErrorsRetry() {
        RecyclerView tools = list(0);
        StandIn.waitFor(() -> tools.getChildCount() == 3);
        loadMore();
        StandIn.waitFor(() -> tools.getChildCount() == 4);
        loadMore();
        // A load more past the end returns the spinner to None and adds no row even after two more
        // seconds, with no error toast.
        StandIn.waitFor(() -> smart(0).getState() == RefreshState.None);
        StandIn.idle(2000);
        assertEquals(4, tools.getChildCount());
        assertNotEquals("请刷新重试，Token验证失效！", ShadowToast.getTextOfLatestToast());

        // With the server stopped, a refresh does raise that toast, so its absence above is
        // meaningful.
        server.stop();
        refresh();
        StandIn.waitFor(() -> "请刷新重试，Token验证失效！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRetriedLoadMoreAsksAgainForThePageThatFailed() {
        RecyclerView tools = list(0);
        StandIn.waitFor(() -> tools.getChildCount() == 3);
        String lanzou = start.LANZOU;
        // LANZOU points at an unreachable local port for one load more; once restored, the list
        // reaches 4 with Weather last, so the retry asked again for the rows that failed, not
        // later ones.
        start.LANZOU = "http://127.0.0.1:1/";
        loadMore();
        StandIn.waitFor(() -> "请刷新重试，Token验证失效！".equals(ShadowToast.getTextOfLatestToast()));
        start.LANZOU = lanzou;
        StandIn.waitFor(() -> tools.getChildCount() == 4);
        assertEquals(Arrays.asList("Calculator", "Flashlight", "Notes", "Weather"), StandIn.titles(tools));
    }

    private void loadMore() {
        settle();
        smart(0).autoLoadMore();
    }

    private void refresh() {
        settle();
        smart(0).autoRefresh();
    }

    /** Waits for the spinners to end, and for a second refresh of the page's first load to land. */
    private void settle() {
        StandIn.waitFor(() -> smart(0).getState() == RefreshState.None);
        // Waiting again after the pause also covers a refresh that starts during those 300 ms.
        StandIn.settle(300);
        StandIn.waitFor(() -> smart(0).getState() == RefreshState.None);
    }

    private View page(int position) {
        ViewPager2 pager = home.findViewById(R.id.view_sort);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // Null until the pager has a layout manager; findViewByPosition also gives null for a page
        // not yet laid out, which is what setUp waits out for page 0.
        return pages.getLayoutManager() == null ? null : pages.getLayoutManager().findViewByPosition(position);
    }

    private RecyclerView list(int position) {
        // Needs the page laid out; page() returns null otherwise and this call throws.
        return page(position).findViewById(R.id.recapps);
    }

    private SmartRefreshLayout smart(int position) {
        return page(position).findViewById(R.id.smart);
    }
}
