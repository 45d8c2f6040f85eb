package com.galdetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.galdetor.activity.main;
import com.galdetor.activity.start;
import com.galdetor.activity.vwapp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/** Runs the app against the stand-in server as the system would: the host's part. */
public final class StandIn {
    private StandIn() {
    }

    /** Starts the stand-in on a free loopback port, points the app at it, and gives the device a browser. */
    public static StandInServer server() throws IOException {
        // Port 0 takes a free port. The data folder is resolved from the working directory.
        StandInServer server = new StandInServer(new File("stubs/data"), 0);
        start.API = server.url();
        start.LANZOU = server.url();
        // The test package manager knows only the activities registered with it. Without this
        // entry, a view intent for an http or https address would resolve to nothing.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, filter);
        return server;
    }

    /** Launches the app and follows it to its home screen, as a user who waits at the start. */
    public static main home() throws ClassNotFoundException {
        Activity start = launch();
        // Start finishes once it has asked for home, and follow then launches that request.
        waitFor(start::isFinishing);
        return (main) follow();
    }

    /** Starts the launcher activity that the manifest names. */
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return launch(intent);
    }

    /** Starts the activity that the intent names, as the system would. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent needs an explicit component. One without it, such as a browser view intent,
        // fails here with a NullPointerException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the software page of home and taps the app row with the given title in the first category. */
    public static vwapp openApp(main home, String title) throws ClassNotFoundException {
        home.findViewById(R.id.mapp).performClick();
        waitFor(() -> {
            RecyclerView apps = home.findViewById(R.id.recapps);
            return apps != null && titles(apps).contains(title);
        });
        RecyclerView apps = home.findViewById(R.id.recapps);
        // The index counts only laid-out rows, and texts skips rows not on screen, so the title
        // must be visible.
        apps.getChildAt(titles(apps).indexOf(title)).performClick();
        return (vwapp) follow();
    }

    /** Starts the activity that the app asked for next. */
    public static Activity follow() throws ClassNotFoundException {
        return launch(started());
    }

    /** The next intent that the app started an activity with. */
    public static Intent started() {
        // Each call takes the oldest intent not yet read. An earlier start left unread is
        // therefore what follow gets next.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity was started");
        }
        return next;
    }

    /** The texts of the dialog shown last, joined by " / ". */
    public static String dialog() {
        // This lets a show posted to the looper run first. It gives "" when no dialog is showing,
        // so waitFor can poll it.
        idle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? String.join(" / ", texts(dialog.getWindow().getDecorView())) : "";
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the app's dialog shown last. */
    public static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(50);
    }

    /** Lets the main looper and the app's background work run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is in real time because network answers arrive on other threads. Each pass
        // still moves the looper clock 100 ms, so posted timers fire while waiting.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            settle(10);
        }
    }

    /** Runs what is posted, gives the network calls that it starts the given real time to land, then runs what they posted. */
    public static void settle(long millis) {
        idle(50);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle(50);
    }

    /** Runs the main looper for the given time of its clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The first text of each row of a list: the titles of its rows. */
    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row with no shown text throws here.
            titles.add(texts(list.getChildAt(i)).get(0));
        }
        return titles;
    }

    /** The texts of the views on screen, in order; each list row as one entry, its texts joined by " | ". */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Views clipped off screen count as not shown, so rows scrolled out of a list are left
        // out.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return out;
        }
        // ViewPager2 keeps its pages in an inner RecyclerView. That one is walked as a plain
        // group, so page texts are not joined into rows.
        if (view instanceof RecyclerView && !(view.getParent() instanceof ViewPager2)) {
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> row = texts(list.getChildAt(i));
                if (!row.isEmpty()) {
                    out.add(String.join(" | ", row));
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        return out;
    }
}
