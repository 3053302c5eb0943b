/*
 * Opens RechargeOptions for a logged-in user and buys products through the store's purchase
 * screen, which StoreStandIn answers. The tests check that an unpaid purchase, or a paid one whose
 * signature fails, leaves the wait overlay hidden and nothing taken. buy taps a row, expects the
 * overlay, waits for a pending answer and returns its intent. device.store then answers that
 * intent. storeScreen turns the lack of a pending answer into null. StoreStandIn's paying switch
 * is static, so the second test resets it in finally.
 */
package com.lanvazo.aviv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;
import com.lanvazo.aviv.AppTest;
import com.lanvazo.aviv.LoggedIn;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

public class RechargeOptionsTest extends AppTest {
    @Before
    public void recharge() throws Exception {
        LoggedIn.as(backend, "91", "9800000031", "Asha", "Rao");
        phone.start(new Intent().setComponent(new ComponentName(phone.app, RechargeOptions.class)));
        // The pause after start lets the product list arrive before the tests read it.
        phone.settle(Duration.ofMillis(500));
    }

    @Test
    public void anUnpaidPurchaseEndsAsCancelled() {
        ListView list = (ListView) phone.view("lv_recharge");
        // Four products are listed; row 2 is the 200 one whose SKU is checked below.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("₹200.00", ((TextView) list.getChildAt(2).findViewById(com.lanvazo.aviv.R.id.tv_recharge_amount)).getText());

        Intent buy = buy(2);
        assertEquals("recharge_200", buy.getStringExtra(StoreStandIn.EXTRA_SKU));
        // The developer payload is P followed by digits, for example P42.
        assertTrue(buy.getStringExtra(StoreStandIn.EXTRA_DEVELOPER_PAYLOAD).matches("P\\d+"));
        device.store();
        assertEquals(View.GONE, phone.view("screen_wait").getVisibility());
        assertTrue(phone.top() instanceof RechargeOptions);
        buy(2); // nothing was bought: the product can be bought again
    }

    @Test
    public void aPaidPurchaseWhoseSignatureFailsIsNotTaken() {
        // Makes the store report a paid purchase; reset in finally so later tests get the default
        // unpaid answer.
        StoreStandIn.setPays(true);
        try {
            buy(1);
            device.store();
            assertEquals(View.GONE, phone.view("screen_wait").getVisibility());
            // Not taken, so not consumed: the store still holds it and does not sell it again.
            phone.tapRow("lv_recharge", 1, false);
            // Waits up to three seconds for the wait overlay to leave.
            phone.until(Duration.ofSeconds(3), () -> phone.view("screen_wait").getVisibility() != View.VISIBLE);
            assertEquals(View.GONE, phone.view("screen_wait").getVisibility());
            assertNull(storeScreen());
        } finally {
            StoreStandIn.reset();
        }
    }

    /** Taps a product: the backend's purchase starts and the store's purchase screen waits for an answer. */
    private Intent buy(int row) {
        phone.tapRow("lv_recharge", row, false);
        assertEquals(View.VISIBLE, phone.view("screen_wait").getVisibility());
        phone.until(Duration.ofSeconds(3), () -> storeScreen() != null);
        return phone.pendingAnswer();
    }

    /**
     * Returns the intent awaiting an answer, or null when pendingAnswer throws
     * IllegalStateException; buy polls this until it is not null.
     */
    private Intent storeScreen() {
        try {
            return phone.pendingAnswer();
        } catch (IllegalStateException none) {
            return null;
        }
    }
}
