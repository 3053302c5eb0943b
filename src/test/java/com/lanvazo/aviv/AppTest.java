/*
 * Base for the app's Robolectric tests. Before each test it starts a fresh backend, points the app
 * at it through the aviv.backend system property, and builds a new phone with device events on it.
 * After each test the backend is stopped.
 */
package com.lanvazo.aviv;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import aviv.device.DeviceEvents;
import aviv.device.Phone;
import stub.backend.Backend;

/** Each test: a new phone running the app, and a backend stand-in of its own that the app's setting points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected Phone phone;
    protected DeviceEvents device;

    @Before
    public void startPhone() throws Exception {
        backend = Backend.start(0);
        // The backend is started with port 0, so its real port is read back from port() and only
        // known at this point. The property is set before the Phone is built.
        System.setProperty("aviv.backend", "http://127.0.0.1:" + backend.port());
        phone = new Phone();
        device = new DeviceEvents(phone);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
