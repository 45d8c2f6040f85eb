package com.galdetor;

import android.content.DialogInterface;

import com.galdetor.activity.main;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import stubs.StandInServer;

/** A test of the app against the stand-in server, which runs for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AgainstStandIn {
    protected StandInServer server;

    @Before
    public void startServer() throws IOException {
        server = StandIn.server();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches the app to its home screen and closes the home notice. */
    protected static main openHome() throws ClassNotFoundException {
        main home = StandIn.home();
        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        return home;
    }
}
