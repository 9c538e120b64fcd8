/*
 * Base activity for the toolbox screens that routes fragment navigation, action bar events,
 * swipe-to-refresh control and result callbacks through a shared set of fields. onCreate must run
 * first, since it sets fragmentManager and inputMethodManager, which the back, keyboard and pop
 * methods use without null checks. Subclasses assign actionBar and refreshLayout; methods touching
 * those skip their work while they are null. Activity results and permission results are
 * dispatched to listeners stored in sparse arrays keyed by request code.
 */
package com.lanreza.kaman_reincarnated.activity.toolbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.firebase.crash.FirebaseCrash;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.actions.LoginPromptAction;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.fragments.BookmarksFragment;
import com.lanreza.kaman_reincarnated.fragments.MainMenuFragment;
import com.lanreza.kaman_reincarnated.fragments.OfflineBooksFragment;
import com.lanreza.kaman_reincarnated.fragments.account.AddCreditFragment;
import com.lanreza.kaman_reincarnated.fragments.account.GuestSettingsFragment;
import com.lanreza.kaman_reincarnated.fragments.account.ProfileSettingsFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class KamanCoreActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener,
        ToolboxCallback, ActionBarListener {
    protected FragmentManager fragmentManager;
    /**
     * One-shot listeners keyed by request code; onActivityResult removes each entry as it is
     * delivered.
     */
    protected SparseArrayCompat<ActivityResultListener> activityResultListeners = new SparseArrayCompat<>();
    /**
     * Keyed by request code like activityResultListeners, but entries are not removed after
     * delivery.
     */
    protected SparseArrayCompat<PermissionResultListener> permissionListeners = new SparseArrayCompat<>();

    protected NemoActionBar actionBar;
    protected boolean twoPanes;
    /**
     * Receives the attach, detach and menu-click events this activity relays from the action bar.
     */
    protected ActionBarListener listener;
    protected SwipeRefreshLayout refreshLayout;
    /**
     * Held weakly so that registering a listener does not keep it reachable through this activity.
     */
    protected WeakReference<SwipeRefreshLayout.OnRefreshListener> refreshListener;
    /**
     * When false, backing out with an empty stack asks through an exit dialog instead of finishing
     * at once.
     */
    protected boolean finishOnBack = true;
    protected InputMethodManager inputMethodManager;
    /**
     * Gets the first chance at a back press; a true result from check() consumes it.
     */
    protected ConditionCheck conditionCheck;

    protected void hideKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so the call is
        // skipped.
        View view = getCurrentFocus();
        if (view != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected boolean isKeyboardShown() {
        // Reports whether a view is currently taking text input, which serves here as the sign
        // that the keyboard is up.
        return inputMethodManager.isAcceptingText();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from a resource so the value follows the device configuration; isEnabled returns
        // it.
        twoPanes = (getResources().getBoolean(R.bool.has_two_panes));
        fragmentManager = getSupportFragmentManager();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    // Notifies the fragment that is now on top of the back stack. Headless fragments added after
    // it (Glide's request manager) are passed over.
    @Override
    public void onBackStackChanged() {
        List<Fragment> fragments = fragmentManager.getFragments();
        // Walks from the newest fragment down so the top-most toolbox fragment is the one
        // notified, and only that one.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof BaseToolboxFragment) {
                ((BaseToolboxFragment) fragment).onBackStackTop();
                break;
            }
        }
    }

    @Override
    public void updateActionBar(EditableItem selectedItem, boolean usePercentAnimation) {
        // A null action bar means the subclass has not set one, so updates are silently dropped.
        if (actionBar != null)
            actionBar.updateWithAnimation(selectedItem, usePercentAnimation);
    }

    @Override
    public void setActionBarListener(ActionBarListener listener) {
        this.listener = listener;
    }


    @Override
    public void onAttach(NemoActionBar actionBar) {
        if (listener != null)
            listener.onAttach(actionBar);
    }

    @Override
    public void onDetach(NemoActionBar actionBar) {
        if (listener != null)
            listener.onDetach(actionBar);
    }

    @Override
    public void onMenuButtonClick(NemoActionBar actionBar, String icon) {
        if (listener != null)
            listener.onMenuButtonClick(actionBar, icon);
    }

    @Override
    public void onActionBarIconClick(NemoActionBar actionBar, String icon) {
        // Icons are matched by their literal names; an icon matching none of these branches does
        // nothing.
        if (icon.equals("{fa-gear}")) {
            // Guests get the guest settings screen; logged-in users get their profile settings.
            if (!AccountManager.getInstance().isLoggedIn())
                showFragment(new GuestSettingsFragment(), 1, false);
            else {
                ProfileSettingsFragment fragment = new ProfileSettingsFragment();
                showFragment(fragment, 1, false);
            }
        } else if (icon.equals("{fa-bookmark}")) {
            BookmarksFragment fragment = new BookmarksFragment();
            int rowIndex = MainMenuFragment.defaultRowIndex;
            // The bookmarks screen takes its color and title from the main menu's default row.
            fragment.setBackgroundColor(MainMenuFragment.colors[rowIndex]).setTitle(MainMenuFragment.titles[rowIndex], false);
            showFragment(fragment, true, false);
        } else if (icon.equals("{fa-money}")) {
            // Adding credit needs an account, so guests are sent to the login prompt instead.
            if (!AccountManager.getInstance().isLoggedIn()) {
                new LoginPromptAction(null, this).StartAction(null);
            } else {
                AddCreditFragment fragment = new AddCreditFragment();
                showFragment(fragment, 1, true);
            }
        } else if (icon.equals("{fa-hdd-o}")) {
            showFragment((ModeFragment) new OfflineBooksFragment(), true);
        } else if (icon.equals("{fa-home}")) {
            MainMenuFragment fragment = new MainMenuFragment();
            showFragment(fragment, false, true);
        }
    }

    @Override
    public void hideRefresh() {
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }

    @Override
    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        if (listener != null)
            refreshListener = new WeakReference<>(listener);
        else
            refreshListener = null;
    }

    @Override
    public void setRefreshEnabled(boolean enable) {
        if (refreshLayout != null)
            refreshLayout.setEnabled(enable);
    }

    @Override
    public void stopRefreshing() {
        // Unlike hideRefresh, this only clears the indicator when it is both spinning and enabled.
        if (refreshLayout != null && refreshLayout.isRefreshing() && refreshLayout.isEnabled())
            refreshLayout.setRefreshing(false);
    }

    @Override
    public void onBackPressed() {
        try {
            // Order matters: the condition check wins, then an empty stack leaves the activity,
            // otherwise the top fragment is popped.
            if (conditionCheck != null && conditionCheck.check()) {
                // the back press was handled by the condition check
            } else if (fragmentManager.getBackStackEntryCount() == 0) {
                if (finishOnBack) {
                    finish();
                } else {
                    DialogFactory.showExitDialog(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Every button other than the negative one finishes, so positive and
                            // neutral both exit.
                            if (which != DialogInterface.BUTTON_NEGATIVE)
                                finish();
                        }
                    });
                }
            } else {
                fragmentManager.popBackStack();
            }
        } catch (Exception e) {
            // Any exception during back handling is reported to crash reporting and swallowed
            // rather than crashing the activity.
            FirebaseCrash.report(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The key check avoids calling into a missing listener for request codes nobody
        // registered.
        if (permissionListeners.indexOfKey(requestCode) >= 0)
            permissionListeners.get(requestCode).onPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultListener listener = activityResultListeners.get(requestCode);
        // Removed before dispatch so a listener fires at most once per request even if it
        // registers again while handling the result.
        activityResultListeners.remove(requestCode);
        if (listener != null)
            listener.onResult(resultCode, data);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean isEnabled() {
        // Reports the two-pane layout flag read in onCreate.
        return twoPanes;
    }

    @Override
    public void popBackStackTo(String tag) {
        // With flags 0 this pops entries above the one named tag and leaves that entry on the
        // stack.
        fragmentManager.popBackStack(tag, 0);
    }

    public void showMessage(MessageEventListener messageListener, String message) {

    }

    @Override
    public void setConditionCheck(ConditionCheck conditionCheck) {
        this.conditionCheck = conditionCheck;
    }

    @Override
    public void dismiss() {
        // Goes through the full back-press path, so condition checks and the empty-stack exit
        // rules apply here too.
        onBackPressed();
    }

    @Override
    public void refresh() {

    }

    @Override
    public void setResultListener(Intent intent, ActivityResultListener listener) {
        // Each call takes a new id, so separate pending requests keep separate listeners; the
        // listener is stored before the activity starts.
        int requestCode = KamanResources.nextId();
        activityResultListeners.put(requestCode, listener);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean canPop() {
        // True when at least one entry can be popped; an empty stack means a back press would
        // leave or prompt to exit.
        return fragmentManager.getBackStackEntryCount() > 0;
    }

    @Override
    public void setToolboxVisible(boolean visible) {
        // Ignored while no action bar has been assigned.
        if (actionBar != null)
            actionBar.setActionBarVisibleStatus(visible);
    }
}
