package com.galdetor;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import com.galdetor.activity.main;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StandInServer;

/** A test of the app against the stand-in server, which runs for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AgainstStandIn {
    protected StandInServer server;
    /** What the app threw on its background threads, each of which would end it on a device. */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws IOException {
        server = StandIn.server();
        // Sets the JVM-wide default handler, so exceptions on the app's threads are kept instead
        // of lost and fail the test in stopServer.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared before the assert, so a failing assert still doesn't leave later tests reporting
        // into this list.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("the app crashed", Collections.emptyList(), crashes);
    }

    /** Launches the app to its home screen and closes the home notice. */
    protected static main openHome() throws ClassNotFoundException {
        main home = StandIn.home();
        // Assumes the home notice is the dialog on top; its positive button closes it.
        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        return home;
    }
}
