/*
 * Tests the search screen, which is reached from home's software page through the gosearch button.
 * It covers picking a category in the picker dialog, searching by keyword with the Enter key,
 * opening a hit's detail screen, and the toasts for an empty keyword and for no hit. Results come
 * from the test server's search/s.php, which matches file names case-insensitively, and each list
 * is read as row texts through StandIn.texts.
 */
package com.galdetor;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdetor.activity.main;
import com.galdetor.activity.search;
import com.galdetor.activity.vwapp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class SearchTest extends AgainstStandIn {
    /**
     * A fresh search activity, set up before each test.
     */
    private search screen;

    @Before
    public void setUp() throws Exception {
        main home = openHome();
        home.findViewById(R.id.mapp).performClick();
        // gosearch is only clicked once the software page has built its app list.
        StandIn.waitFor(() -> home.findViewById(R.id.recapps) != null);
        home.findViewById(R.id.gosearch).performClick();
        // follow launches whatever activity the click asked for, here the search screen.
        screen = (search) StandIn.follow();
    }

    @Test
    public void searchesThePickedCategoryAndOpensAHit() throws Exception {
        assertEquals("工具", ((TextView) screen.findViewById(R.id.sortname)).getText().toString());
        screen.findViewById(R.id.showdlag).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView options = list(picker.getWindow().getDecorView());
        // The picker's rows are filled after a network answer, so this waits for both category
        // rows before reading them.
        StandIn.waitFor(() -> options.getChildCount() == 2);
        assertEquals(Arrays.asList("工具", "游戏"), StandIn.texts(options));
        options.getChildAt(1).performClick();
        assertEquals("游戏", ((TextView) screen.findViewById(R.id.sortname)).getText().toString());

        RecyclerView hits = search("snake");
        StandIn.waitFor(() -> hits.getChildCount() > 0);
        // texts joins a row's texts with " | ": title, size and button label; the server writes
        // sizes under 1024 bytes as "<n> B".
        assertEquals(Collections.singletonList("Snake | 20 B | 查看"), StandIn.texts(hits));
        hits.getChildAt(0).performClick();
        vwapp detail = (vwapp) StandIn.follow();
        assertEquals("Snake", ((TextView) detail.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void anEmptyKeywordAndNoHitEachShowTheirToast() {
        // An empty keyword gives its toast at once, with no request, so no wait is needed.
        search("");
        assertEquals("请输入搜索关键词！", ShadowToast.getTextOfLatestToast());
        search("nothing-like-this");
        // The server answers zt 0 when no file name contains the keyword, and the toast only
        // follows that answer, hence the wait.
        StandIn.waitFor(() -> "未搜到相关App，换个分类试试！".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Types the keyword and sends an Enter key-down; the returned list may still be empty until
     * the answer arrives.
     */
    private RecyclerView search(String keyword) {
        EditText edit = screen.findViewById(R.id.edit);
        edit.setText(keyword);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return screen.findViewById(R.id.searchlist);
    }

    /**
     * Depth-first search of a view tree for its first RecyclerView, or null when there is none;
     * the loop condition checks for ViewGroup each time, so plain views skip the loop.
     */
    private static RecyclerView list(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
