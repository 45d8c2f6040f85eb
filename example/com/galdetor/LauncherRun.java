/*
 * Launches the app, captures the start screen once its picture has loaded, then follows to the
 * next activity. It captures that screen once the last ad row's picture has loaded, then closes
 * the dialog and opens the app tab. The third capture comes once that tab's list has rows. The
 * server is stopped in the finally block, so a failed wait or capture still shuts it down.
 */
package com.galdetor;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.StandInServer;

/**
 * The start command (README): starts the stand-in server, launches the app from its launcher
 * activity, follows the activities that it starts, prints what each screen shows and writes a
 * PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherRun {

    @Test
    public void run() throws Exception {
        StandInServer server = StandIn.server();
        System.out.println("stand-in server: " + server.url());
        try {
            Activity start = StandIn.launch();
            ImageView pic = start.findViewById(R.id.pic);
            StandIn.waitFor(() -> pic.getDrawable() != null);
            show("start", start);

            // The start screen gets four seconds of idle time before follow() looks for the
            // activity it went on to.
            StandIn.idle(4000);
            Activity main = StandIn.follow();
            RecyclerView ads = main.findViewById(R.id.adlist);
            // The wait checks the last row's picture rather than the first, so the capture comes
            // only when every row's image is drawn.
            StandIn.waitFor(() -> ads.getChildCount() > 0
                    && ((ImageView) ads.getChildAt(ads.getChildCount() - 1).findViewById(R.id.pic)).getDrawable() != null);
            show("main", main);

            // The dialog on main is captured with it above and only then closed with its positive
            // button, so the tab click below reaches the screen.
            StandIn.press(DialogInterface.BUTTON_POSITIVE);
            main.findViewById(R.id.mapp).performClick();
            StandIn.waitFor(() -> {
                // recapps is looked up anew on each poll because the list may not exist until the
                // tab has loaded; null counts as not ready.
                RecyclerView apps = main.findViewById(R.id.recapps);
                return apps != null && apps.getChildCount() > 0;
            });
            show("main-apps", main);
        } finally {
            server.stop();
        }
    }

    private static void show(String name, Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so this needs a view that has been laid
        // out; createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // a first frame starts the fade-in animations that a second, a second later, shows done
        root.draw(new Canvas(bitmap));
        StandIn.idle(1000);
        root.draw(new Canvas(bitmap));
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        for (String text : StandIn.texts(root)) {
            System.out.println("  " + text);
        }
        if (!StandIn.dialog().isEmpty()) {
            System.out.println("  dialog: " + StandIn.dialog());
        }
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on first use; its result is ignored, so a failure surfaces
        // as an exception from the stream below.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file);
    }
}
