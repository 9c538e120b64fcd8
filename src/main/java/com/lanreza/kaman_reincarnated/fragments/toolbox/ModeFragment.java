/*
 * A support Fragment that carries a ViewMode: onSaveInstanceState saves the mode's code under
 * "Pos", and subclasses read it back by calling restoreViewMode.
 */
package com.lanreza.kaman_reincarnated.fragments.toolbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class ModeFragment extends Fragment {

	public enum ViewMode {
		Details(0),
		Navigation(1),
		Fullscreen(2),
		None(3);

		int code;

		private ViewMode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Any code other than 0 or 1 gives Fullscreen, so None (code 3) comes back as Fullscreen.
		 */
		public static ViewMode fromCode(int code) {

			if (code == Details.getCode()) {
				return Details;
			} else if (code == Navigation.getCode()) {
				return Navigation;
			} else {
				return Fullscreen;
			}
		}
	}

	protected ModeFragment.ViewMode viewMode;
	protected boolean restored;

	public ModeFragment() {
		this.restored = false;
	}
	
	public void setViewMode(ViewMode mode) {
		this.viewMode = mode;
	}
	
	public ViewMode getItemState() {
		return viewMode;
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// store the current view mode of this fragment
		if (viewMode != null) {
			outState.putInt("Pos", viewMode.getCode());
		}

		// never leave the bundle empty
		if (outState.isEmpty()) {
			outState.putBoolean("bug:fix", true);
		}

	}
	
	protected void restoreViewMode(Bundle savedInstanceState) {

		// Set even when the bundle is null.
		this.restored = true;

		if (savedInstanceState != null) {
			// get the last state of this fragment

			viewMode = ModeFragment.ViewMode.fromCode(savedInstanceState.getInt("Pos"));

		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
