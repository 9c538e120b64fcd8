package com.lanreza.kaman_reincarnated.fragments;

import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;

/**
 * Empty fragment shown in the tablet details pane while no details screen is open.
 */
public class DetailsPlaceholderFragment extends ModeFragment {
}
