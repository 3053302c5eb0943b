/*
 * Shared setup for the call tests. Each test starts with the engine stopped, no current audio
 * session, one customer logged in on the phone and a second one registered only on the backend.
 * The helpers open the home screen and wait for SIP registration, pick menu entries, wait for a
 * condition, and read the call history from the app's database.
 */
package com.lanvazo.aviv;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.dto.Callhistory;
import com.lanvazo.aviv.services.VivaDService;
import com.lanvazo.aviv.utils.HomeScreen;

import org.junit.Before;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Calls on the default SIP stack: a customer logged in on this phone, and another customer (FRIEND) to call. */
public abstract class CallTest extends AppTest {
    /**
     * FRIEND_FULL is FRIEND with the 91 country code in front. It is the form that is dialled and
     * shown on the call screens.
     */
    protected static final String ME = "9876543210", FRIEND = "9812345678", FRIEND_FULL = "91" + FRIEND;

    /** The phone comes up as a new process would: the SIP stack down, no call of an earlier test. */
    @Before
    public void customers() throws Exception {
        // These statics survive from one test to the next in the same JVM, so they are reset by
        // hand.
        VivaDService.mEngine.stop();
        VivaDService.currentAvSession = null;
        LoggedIn.as(backend, "91", ME, "Asha", "Rao");
        LoggedIn.register(backend, "91", FRIEND, "Ravi", "Kumar");
    }

    /** The home screen (its tiles start the SIP service). */
    protected void home() {
        phone.start(new Intent().setComponent(new ComponentName(phone.app, HomeScreen.class)));
        // Returns only once the SIP service reports registration, so a call made afterwards goes
        // out on a registered stack.
        await(() -> VivaDService.mSipService.isRegistered());
    }

    /** An entry of the home screen's menu: 1 dialler, 2 call history, 5 call settings. */
    protected void open(int entry) {
        phone.tap("home_menu_icon");
        phone.tapRow("home_nav_list", entry, false);
    }

    /** Lets the phone run until the condition holds (at most 5 s). */
    protected void await(BooleanSupplier condition) {
        // Fails the test when the condition does not hold within 5 seconds of the phone's run.
        assertTrue(phone.until(Duration.ofSeconds(5), condition));
    }

    protected List<Callhistory> history() {
        // Uses a fresh handler for each read and closes it before returning. The list is what the
        // database held at that moment.
        DatabaseHandler db = new DatabaseHandler(phone.app);
        List<Callhistory> calls = db.getAllCallHistory();
        db.close();
        return calls;
    }
}
