/*
 * Runs the pro licence check once under Robolectric and records each listener callback by name, in
 * order, so the test can assert exactly what was heard.
 */
package com.pridato.android.presentation.internal;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 30, the pro licence check: the licence checker's stand-in refuses, and the listener hears denied. */
@RunWith(RobolectricTestRunner.class)
public class LicensingHandlerTest {

    @Test
    public void refusedLicenceIsDenied() {
        // Comparing with a one-element list fails if denied arrives twice or alongside another
        // callback, not only if it is missing.
        List<String> heard = new ArrayList<>();
        new LicensingHandler(RuntimeEnvironment.getApplication(), "device-1", new LicensingHandler.LicenceCheckingListener() {
            @Override
            public void allowed() {
                heard.add("allowed");
            }

            @Override
            public void denied() {
                heard.add("denied");
            }

            @Override
            public void applicationError() {
                heard.add("applicationError");
            }
        }).doCheck();
        // Checked right after doCheck returns, so the answer must reach the listener synchronously
        // on this thread.
        assertEquals(List.of("denied"), heard);
    }
}
