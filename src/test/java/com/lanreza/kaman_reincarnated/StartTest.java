/*
 * Checks the first screen on a phone and on a tablet. A fresh start shows the optional log-in
 * screen in the main activity under its action bar, and the tablet layout adds a details pane
 * beside it.
 */
package com.lanreza.kaman_reincarnated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanreza.kaman_reincarnated.activity.MainActivity;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.fragments.DetailsPlaceholderFragment;
import com.lanreza.kaman_reincarnated.fragments.onboarding.OptionalLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.console.Device;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {
    @Test
    public void firstRunShowsOptionalLoginUnderItsActionBar() {
        Device device = Device.start();
        assertTrue(device.top() instanceof MainActivity);
        assertTrue(device.fragments().get(0) instanceof OptionalLoginFragment);
        View title = device.find("کمان");
        // The title's grandparent is the custom action bar, so the title sits in the bar rather
        // than in the page.
        assertTrue(title.getParent().getParent() instanceof NemoActionBar);
        // The password field shows its label as a hint.
        assertTrue(device.screen().contains("hint \"رمز عبور\""));
        device.close();
    }

    @Test
    @Config(qualifiers = Device.TABLET)
    public void tabletShowsTwoPanes() {
        Device device = Device.start();
        assertTrue(((MainActivity) device.top()).isEnabled());
        // On a tablet the first pane holds the log-in screen and the second a placeholder, and the
        // details layout is visible.
        assertEquals(2, device.fragments().size());
        assertTrue(device.fragments().get(0) instanceof OptionalLoginFragment);
        assertTrue(device.fragments().get(1) instanceof DetailsPlaceholderFragment);
        assertTrue(device.top().findViewById(R.id.activity_details_layout).isShown());
        device.close();
    }
}
