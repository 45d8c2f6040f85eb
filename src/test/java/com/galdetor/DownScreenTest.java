package com.galdetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galdetor.activity.down;
import com.galdetor.activity.main;
import com.galdetor.activity.start;
import com.galdetor.uitl.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DownScreenTest {

    @Test
    public void filesTabListsNewestFirstAndDeletesAFile() throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "downlist");
        dir.mkdirs();
        File older = new File(dir, "older.apk");
        File newer = new File(dir, "newer.apk");
        older.createNewFile();
        newer.createNewFile();
        older.setLastModified(1_000_000L);
        newer.setLastModified(2_000_000L);
        start.DOWN_GG_SWITCH = "off";
        main.downloadManager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());

        down screen = Robolectric.buildActivity(down.class).setup().get();
        screen.findViewById(R.id.wbb).performClick();
        idle();
        RecyclerView list = screen.findViewById(R.id.list);
        assertEquals(2, list.getChildCount());
        assertEquals("newer.apk", title(list, 0));
        assertEquals("older.apk", title(list, 1));

        list.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getChildCount());
        assertEquals("older.apk", title(list, 0));
    }

    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
