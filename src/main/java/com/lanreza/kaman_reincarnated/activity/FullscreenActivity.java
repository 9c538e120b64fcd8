/*
 * Hosts a single ModeFragment full screen and also brokers results from child fullscreen screens,
 * the image picker and cropper, and the contacts picker. The fragment to show comes from
 * SavedStateHolder on a fresh launch by showFullscreenFragment, or from the fragment manager after
 * recreation. Orientation and action-bar visibility travel first as intent extras and then as
 * saved state. In-activity navigation goes through the showFragment overloads, which all end in
 * the four-argument form. Each request stores its callback in a field before starting the other
 * activity, and onActivityResult routes the answer back by request code.
 */
package com.lanreza.kaman_reincarnated.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.ViewStub;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.activity.toolbox.IntentCallback;
import com.lanreza.kaman_reincarnated.activity.toolbox.ItemsCallback;
import com.lanreza.kaman_reincarnated.activity.toolbox.KamanCoreActivity;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.MessageEventListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.activity.toolbox.SelectionListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.ToggleListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxItem;
import com.lanreza.kaman_reincarnated.core.OfflineStorage;
import com.lanreza.kaman_reincarnated.core.SavedStateHolder;
import com.lanreza.kaman_reincarnated.fragments.account.EditProfileFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxItem;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.soundcloud.android.crop.Crop;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FullscreenActivity extends KamanCoreActivity {

    /**
     * Request codes must stay distinct; onActivityResult switches on them and passes any other
     * code to super. FragmentActivity takes only codes in the lower 16 bits (-1 means no result).
     */
    private static final int REQUEST_CROP_IMAGE = 1004;
    private static final int REQUEST_PICK_CONTACT = 1005;
    private static final int REQUEST_DOWNLOAD = 1006;
    private static final int REQUEST_PICK_IMAGE = 1003;
    private static final int REQUEST_ACTION = 1001;
    private static final int REQUEST_PICK_DOWNLOAD = 1002;
    /**
     * Set by showFullscreenFragment and answered when REQUEST_ACTION returns. RESULT_OK calls
     * onIntentLeft and any other code calls onIntentRight; each new launch replaces it.
     */
    protected IntentCallback pendingCallback;
    /**
     * Receives the list of phone numbers built in the REQUEST_PICK_CONTACT branch.
     */
    protected ItemsCallback contactCallback;
    /**
     * Set by pickImage and cleared once the crop result has been delivered; it must still be set
     * when REQUEST_CROP_IMAGE returns.
     */
    protected SelectionListener cropCallback;
    /**
     * Destination file chosen when the crop starts; its path is what cropCallback receives on
     * success.
     */
    protected Uri cropOutputUri;
    /**
     * Fragment now shown; it is replaced by every showFragment call and saved under the key
     * "Fullscreen".
     */
    protected Fragment currentFragment;
    /**
     * Value passed to setRequestedOrientation, kept in saved state so a recreated activity keeps
     * the same orientation.
     */
    protected int orientation;
    protected boolean showActionBar;
    /**
     * Held weakly so this activity does not keep the listener alive; it is told about
     * REQUEST_DOWNLOAD results together with pageTitle.
     */
    protected WeakReference<ToggleListener> listenerRef;
    protected String pageTitle;

    // region Methods

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = 1; //0.85 small size, 1 normal size, 1,15 bigger etc

        final DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // scaledDensity is set equal to density, so sp sizes equal dp sizes whatever the user's
        // font-size setting; with density 2.0, a 14sp text gets a 28 px size.
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);

        // Must run before the fragment is added below; showFullscreenFragment puts the
        // destination into SavedStateHolder before launching.
        if (savedInstanceState != null)
            this.currentFragment = fragmentManager.getFragment(savedInstanceState, "Fullscreen");
        else this.currentFragment = SavedStateHolder.getInstance().takeFragment();

        setContentView(R.layout.activity_fullscreen);
        getWindow().setBackgroundDrawableResource(R.drawable.whitebackground);

        // Set orientation
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            // Without extras the orientation is 0, which setRequestedOrientation takes as
            // landscape, and the action bar stays hidden.
            this.orientation = intent.getIntExtra("Orientation", 0);
            this.showActionBar = intent.getBooleanExtra("ActionBar", false);
        } else {
            this.orientation = savedInstanceState.getInt("Orientation");
            this.showActionBar = savedInstanceState.getBoolean("ActionBar");
        }

        setRequestedOrientation(this.orientation);

        // Action Bar
        if (this.showActionBar) {
            // The bar is inflated from its stub only when requested, and this activity becomes its
            // listener.
            final ViewStub actionBarStub = (ViewStub) findViewById(R.id.activity_fullscreen_actionbar_placeholder);
            actionBar = (NemoActionBar) actionBarStub.inflate();
            actionBar.listener = this;
        }

        // Toolbox items are switched to fullscreen view mode before being attached.
        if (this.currentFragment instanceof BaseToolboxItem)
            ((BaseToolboxItem) this.currentFragment).setViewMode(ModeFragment.ViewMode.Fullscreen);

        // Listens for back-stack changes, then shows currentFragment in the container under the
        // tag "begin" without a back-stack entry.
        fragmentManager.addOnBackStackChangedListener(this);
        // Begin with the new one:
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.activity_fullscreen, this.currentFragment, "begin");
        transaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Orientation", this.orientation);
        outState.putBoolean("ActionBar", this.showActionBar);

        // putFragment throws IllegalStateException for a fragment the manager does not hold, so
        // the fragment is saved only while it is still added. Otherwise the key is absent, and
        // getFragment returns null on restore.
        if (fragmentManager.getFragments().contains(this.currentFragment))
            fragmentManager.putFragment(outState, "Fullscreen", this.currentFragment);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void showFragment(ModeFragment destination, int position, boolean keepOld) {
        // position is ignored. The shorter overloads default keepOld and then clearHistory to
        // false and all end in the four-argument form.
        showFragment(destination, keepOld);
    }

    @Override
    public void showFragment(ModeFragment destination) {
        showFragment(destination, false);
    }

    @Override
    public void showFragment(ModeFragment destination, boolean keepOld) {
        showFragment(destination, keepOld, false);
    }

    /**
     * Toolbox show and hide do nothing in this host.
     */
    @Override
    public void showToolbox() {
    }

    @Override
    public void hideToolbox() {
    }

    @Override
    public void showFragment(ModeFragment destination, boolean keepOld, boolean clearHistory) {
        this.currentFragment = destination;

        // Flag 1 (POP_BACK_STACK_INCLUSIVE) with a null name pops every back-stack entry. The pop
        // is queued and runs before the transaction committed below.
        if (clearHistory)
            fragmentManager.popBackStack(null, 1);

        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Enter, exit, pop-enter and pop-exit animations; the last two play when back reverses a
        // kept screen.
        transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
        // A screen not kept for the way back replaces the ones shown, which would stay resumed
        // under it.
        if (keepOld) transaction.add(R.id.activity_fullscreen, destination);
        else transaction.replace(R.id.activity_fullscreen, destination);

        // Only kept screens get a back-stack entry, named after the destination class, so back
        // removes the destination and shows the one under it again.
        if (keepOld) transaction.addToBackStack(destination.getClass().getName());

        // Set before commit, which runs later, so the fragment is already in fullscreen mode when
        // the transaction attaches it.
        destination.setViewMode(ModeFragment.ViewMode.Fullscreen);
        transaction.commit();

        // Only Labeled destinations produce a screen-view hit, with their label as the screen
        // name.
        if (destination instanceof Labeled)
            Application.trackScreen(((Labeled) destination).getLabel());
    }

    @Override
    public void showMessage(MessageEventListener listener, String message) {
    }

    @Override
    public void setMessageListener(MessageEventListener listener, String filter) {
    }

    /**
     * This will act as our own implementation of start activity for result
     */
    @Override
    public void showFullscreenFragment(ModeFragment destination, int orientation, IntentCallback callback) {
        // Each launch overwrites the pending callback, so only the latest fullscreen launch is
        // answered.
        this.pendingCallback = callback;
        destination.setViewMode(ModeFragment.ViewMode.Fullscreen);
        SavedStateHolder.getInstance().setFragment(destination);

        final Intent intent = new Intent(this, FullscreenActivity.class);
        intent.putExtra("Orientation", orientation);

        // The child shows an action bar only for an EditableItem whose isSelected() is true; every
        // other destination gets false.
        if (destination instanceof EditableItem)
            intent.putExtra("ActionBar", ((EditableItem) destination).isSelected());
        else intent.putExtra("ActionBar", false);

        if (destination instanceof Labeled)
            Application.trackScreen(((Labeled) destination).getLabel());

        // The child's finishWithResult answer comes back to onActivityResult under REQUEST_ACTION.
        startActivityForResult(intent, REQUEST_ACTION);
    }

    @Override
    public ModeFragment.ViewMode getItemState() {
        return null;
    }

    @Override
    public void finishWithResult(int resultCode, Intent intent) {
        // The result code picks the parent's branch: RESULT_OK leads to onIntentLeft, and any
        // other code to onIntentRight.
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void pickImage(SelectionListener callback) {
        // The picked image is not returned directly. The REQUEST_PICK_IMAGE result starts a square
        // crop, and only the crop result reaches this callback.
        cropCallback = callback;
        Crop.pickImage(this, REQUEST_PICK_IMAGE);
    }

    @Override
    public void pickContact(ItemsCallback callback) {
        this.contactCallback = callback;
        // Picks from phone-number rows, so the returned URI points at one phone entry rather than
        // a whole contact.
        final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, REQUEST_PICK_CONTACT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_ACTION: {
                if (this.pendingCallback != null) {
                    // Any code other than RESULT_OK, including RESULT_CANCELED, goes to
                    // onIntentRight; with no callback the result is dropped.
                    if (resultCode == RESULT_OK) this.pendingCallback.onIntentLeft(intent);
                    else this.pendingCallback.onIntentRight(intent);
                }
            }
            break;
            case REQUEST_PICK_DOWNLOAD:
                break;
            case REQUEST_PICK_IMAGE: {
                // A cancelled pick starts no crop and leaves cropCallback set without calling it.
                if (resultCode == RESULT_OK && this.cropCallback != null) {
                    final Uri source = intent.getData();
                    // The crop writes to a fresh URI from OfflineStorage, which is kept for the
                    // path handed over when the crop result arrives.
                    this.cropOutputUri = OfflineStorage.getInstance().getNewDownloadUri();

                    Crop.of(source, this.cropOutputUri)
                            .asSquare()
                            .start(this, REQUEST_CROP_IMAGE);
                }
            }
            break;
            case REQUEST_PICK_CONTACT: {
                if (resultCode == RESULT_OK) {
                    // Queries the picked phone row. Each row becomes a ToolboxItem of row id,
                    // display name and normalized number, and an empty cursor yields an empty
                    // list.
                    final Cursor phones = getContentResolver().query(intent.getData(), null, null, null, null);
                    final ArrayList<ToolboxItem> phoneNumbers = new ArrayList<>();

                    if (phones.getCount() > 0) {
                        while (phones.moveToNext()) {
                            final String id = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                            final String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));

                            // Normalizes to a local number, e.g. "+98 912-345 6789" becomes
                            // "09123456789", and "0098 912 345 6789" becomes "9123456789", then
                            // gains a leading 0. replace acts on every occurrence; "0098" is
                            // removed only as a prefix.
                            phoneNumber = phoneNumber.replace(" ", "");
                            phoneNumber = phoneNumber.replace("-", "");
                            phoneNumber = phoneNumber.replace("+98", "0");
                            phoneNumber = phoneNumber.replaceFirst("^0098", "");

                            // Only a 10-digit number starting with 9 gets the leading 0; other
                            // forms, such as 11 digits already starting with 0, are left as they
                            // are.
                            if (phoneNumber.length() == 10 && phoneNumber.startsWith("9"))
                                phoneNumber = String.format("0%s", phoneNumber);

                            phoneNumbers.add(new ToolboxItem(id, name, phoneNumber));
                        }
                    }

                    // The cursor is closed before the callback runs; a non-OK result reaches no
                    // callback at all.
                    phones.close();

                    if (this.contactCallback != null)
                        this.contactCallback.onItemsChanged(phoneNumbers);
                }
            }
            break;
            case REQUEST_DOWNLOAD: {
                // Fires whatever the result code, passing pageTitle and true, as long as the
                // weakly held listener still exists.
                if (this.listenerRef != null && this.listenerRef.get() != null)
                    this.listenerRef.get().onToggled(this.pageTitle, true);
            }
            break;
            case REQUEST_CROP_IMAGE: {
                // Success passes the crop file's path and anything else passes null; the callback
                // is then cleared until pickImage sets it again.
                if (resultCode == RESULT_OK)
                    this.cropCallback.onSelected(this.cropOutputUri.getPath());
                else this.cropCallback.onSelected(null);
                this.cropCallback = null;
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public boolean isVisible() {
        // True only while the shown fragment is an EditProfileFragment; the instanceof test
        // already rules out null.
        return this.currentFragment != null && this.currentFragment instanceof EditProfileFragment;
    }

    @Override
    public boolean isStartupCheckEnabled() {
        // The startup check is disabled here, it never reports itself done, and runStartupCheck
        // does nothing.
        return false;
    }

    @Override
    public boolean isStartupCheckDone() {
        return false;
    }

    @Override
    public void runStartupCheck() {
    }

    // endregion
}
