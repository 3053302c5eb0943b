package com.lanvazo.aviv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvazo.aviv.AppTest;

import org.junit.Test;

public class WelcomeTest extends AppTest {
    @Test
    public void proceedNeedsTheTermsAgreed() {
        assertTrue(phone.launch() instanceof Welcome);
        phone.tap("proceed_btn");
        assertTrue(phone.top() instanceof Welcome);
        assertEquals("Please Agree Terms and Conditions", phone.toast());

        phone.tap("chk_agree");
        phone.tap("proceed_btn");
        assertTrue(phone.top() instanceof VerifyPhoneScreen);
    }
}
