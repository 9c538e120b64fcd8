/*
 * Checks that SavedStateHolder hands a stored fragment out once: the first takeFragment returns
 * the instance that was set and the second returns null.
 */
package com.lanreza.kaman_reincarnated.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateHolderTest {
    @Test
    public void handsTheFragmentOverOnce() {
        ModeFragment fragment = new ModeFragment();
        SavedStateHolder.getInstance().setFragment(fragment);
        assertSame(fragment, SavedStateHolder.getInstance().takeFragment());
        assertNull(SavedStateHolder.getInstance().takeFragment());
    }
}
