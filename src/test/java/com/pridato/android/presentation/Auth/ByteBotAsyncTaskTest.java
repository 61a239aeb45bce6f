package com.pridato.android.presentation.Auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pridato.android.R;
import com.pridato.android.presentation.licensePage.LicensePageActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 30, the edu licence check: with the licence server's stand-in (HTTP 404) the task reports
 * NO_LICENSE, with no SKU and no Drive helper; the licence page it leads to goes back to sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ByteBotAsyncTaskTest {

    @Test
    public void noLicenceReachesTheCallback() throws Exception {
        List<Object[]> results = new ArrayList<>();
        GoogleSignInHelper signedOut = new GoogleSignInHelper(RuntimeEnvironment.getApplication());
        new ByteBotAsyncTask((status, sku, drive) -> results.add(new Object[]{status, sku, drive}), signedOut).execute();
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        assertEquals(ByteBotStatus.NO_LICENSE, results.get(0)[0]);
        assertNull(results.get(0)[1]);
        assertNull(results.get(0)[2]);
    }

    /** The licence page's Switch account clears the last login and opens the sign-in screen. */
    @Test
    public void switchAccountOpensTheSignInScreen() {
        LicensePageActivity page = Robolectric.buildActivity(LicensePageActivity.class).setup().get();
        page.findViewById(R.id.switch_account_btn).performClick();
        assertEquals(AuthActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
