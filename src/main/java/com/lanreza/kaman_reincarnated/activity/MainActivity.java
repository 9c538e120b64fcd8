/*
 * Hosts the app's main screen: a navigation pane of ModeFragments and, when twoPanes is set, a
 * details pane with its own action bar. On a single pane, details open in FullscreenActivity
 * instead. Screens reach it through showFragment and showFullscreenFragment, which close an open
 * action-bar overlay, swap fragments and record Labeled screens with Application.trackScreen. It
 * also runs the startup update check and relays MessageService broadcasts to one weakly held
 * listener. Results of the fullscreen screen, the image pick and crop, and the contact pick are
 * routed back to the callbacks stored before each request. navigationFragment and detailsFragment
 * track the fragment in each pane and are saved and restored with the instance state.
 */
package com.lanreza.kaman_reincarnated.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.ActivityResultListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.activity.toolbox.IntentCallback;
import com.lanreza.kaman_reincarnated.activity.toolbox.ItemsCallback;
import com.lanreza.kaman_reincarnated.activity.toolbox.KamanCoreActivity;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.MessageEventListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.activity.toolbox.SelectionListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxItem;
import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.MessageService;
import com.lanreza.kaman_reincarnated.core.OfflineStorage;
import com.lanreza.kaman_reincarnated.core.SavedStateHolder;
import com.lanreza.kaman_reincarnated.core.events.KeyboardOption;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.education.AppUpdateChecker;
import com.lanreza.kaman_reincarnated.fragments.DetailsPlaceholderFragment;
import com.lanreza.kaman_reincarnated.fragments.MainMenuFragment;
import com.lanreza.kaman_reincarnated.fragments.account.EditProfileFragment;
import com.lanreza.kaman_reincarnated.fragments.onboarding.OptionalLoginFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment.ViewMode;
import com.lanreza.kaman_reincarnated.models.ModelAppVersion;
import com.soundcloud.android.crop.Crop;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Serves as the listener for both action bars and forwards each callback to the fragment listener
 * registered for that bar.
 */
public class MainActivity
	extends
	KamanCoreActivity
	implements
	MessageListener
{
	/**
	 * Shared fragment transition length; the 500 default is replaced from
	 * R.integer.fragment_transition_duration when onCreate runs.
	 */
	public static int		transitionDuration	= 500;
	
	/**
	 * Fragment shown in the root layout; showFragment sets it, and onBackStackChanged re-reads it
	 * from the manager after each back-stack change.
	 */
	protected ModeFragment	navigationFragment	= null;
	/**
	 * Fragment in the details pane, set by the orientation overload of showFragment and by
	 * showToolbox; it is placed in a pane only when twoPanes is true.
	 */
	protected ModeFragment	detailsFragment		= null;

	/**
	 * Second action bar, inflated only in two-pane mode; it starts hidden and is shown only for a
	 * selected EditableItem.
	 */
	protected NemoActionBar detailsActionBar;
	
	/**
	 * Listener for the details bar, chosen over listener when its getItemState is Details.
	 */
	protected ActionBarListener detailsActionBarListener;
	/**
	 * Callback for the screen started by showFullscreenFragment, answered under request code 100.
	 */
	protected IntentCallback activityResultCallback;
	/**
	 * Receives the picked and cropped image path; it is held from pickImage until the crop result
	 * at request code 300 clears it.
	 */
	protected SelectionListener pendingImageCallback;
	/**
	 * File URI the crop writes to, taken from OfflineStorage when the pick returns; its path is
	 * what pendingImageCallback receives.
	 */
	protected Uri cropOutputUri;
	
	protected AppUpdateChecker.UpdateListener updateListener;
	/**
	 * Set by runStartupCheck as soon as the check starts, not when the update answer arrives.
	 */
	protected boolean startupCheckDone;

	/**
	 * Bound service, non-null only between onServiceConnected and onServiceDisconnected.
	 */
	protected MessageService messageService;
	/**
	 * Held weakly so a registered screen is not kept alive by the activity; a cleared reference
	 * makes the receiver drop events.
	 */
	protected WeakReference<MessageEventListener> messageListener;
	/**
	 * Topic the service was last bound with; non-null means a bind was requested, which onDestroy
	 * undoes.
	 */
	protected String messageTopic;
	protected ServiceConnection messageServiceConnection = new ServiceConnection() {
		    @Override
		public void onServiceConnected(ComponentName className, IBinder s)
		    {
			    // The binder is a MessageService.LocalBinder, so the service object is used
			    // directly.
			    messageService = ((MessageService.LocalBinder) s).getService();
			    Log.d("Lumen", String.format("Message service connected."));
		    }
		    
		    @Override
		public void onServiceDisconnected(ComponentName className)
		    {
			    messageService = null;
			    Log.d("Lumen", String.format("Message service disconnected"));
		    }
	    };
	    
	protected BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		    @Override
		public void onReceive(Context context, Intent intent)
		    {
			    // Events arrive only between onResume and onPause, while the receiver is
			    // registered; with no live listener they are dropped.
			    if ((messageListener == null) || (messageListener.get() == null))
				    return;
			    
			    // The event code picks the callback: ReceivedMessage passes the msgs_msg text and
			    // Error passes msgs_error. Any other code is mapped back to its MessageEvent and
			    // passed to onEvent.
			    int msgEventType = intent.getExtras().getInt("msgs_event");
			    if (msgEventType == MessageService.MessageEvent.ReceivedMessage.getCode())
			    {
				    messageListener.get().onMessage2(intent.getExtras()
					    .getString("msgs_msg"));
			    }
			    else if (msgEventType == MessageService.MessageEvent.Error.getCode())
			    {
				    messageListener.get().onError(intent.getExtras()
					    .getString("msgs_error"));
			    }
			    else
			    {
				    messageListener.get().onEvent(MessageService.MessageEvent.fromCode(msgEventType));
			    }
		    }
	    };
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(getResources().getInteger(R.integer.application_orientation));

		// Registering for Application messages lets onMessage hide the soft keyboard on request.
		EventBus.getInstance().addListener(SectionType.Application, this);
		AppSettings.getInstance().init(getApplicationContext());

		AccountManager.getInstance().signInFromStoredToken();
		updateListener = new AppUpdateChecker.UpdateListener()
		{
			@Override
			public void onOptionalUpdate(final ModelAppVersion version)
			{
				// Optional update: the positive button opens UpdateURL in a viewer, and the other
				// button only closes the dialog. The message and both button labels go through
				// ArabicShaper first.
				DialogFactory.showNewVersionDialog(MainActivity.this,
					ArabicShaper.shape(version.UpdateMessage),
					ArabicShaper.shape("\u062f\u0627\u0646\u0644\u0648\u062f \u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f"),
					ArabicShaper.shape("\u0628\u0639\u062f\u0627 \u0628\u0647 \u0631\u0648\u0632 \u0645\u06cc\u0634\u0648\u0645!"),
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(version.UpdateURL));
							startActivity(i);
						}
					}
				});
			}

			@Override
			public void onForcedUpdate(final ModelAppVersion version)
			{
				// Forced update: the positive button opens UpdateURL with FLAG_ACTIVITY_CLEAR_TOP,
				// and any other button finishes this activity.
				DialogFactory.showNewVersionDialog(MainActivity.this,
					ArabicShaper.shape(version.UpdateMessage),
					ArabicShaper.shape("\u062f\u0627\u0646\u0644\u0648\u062f \u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f"),
					ArabicShaper.shape("\u0627\u0632 \u0628\u0631\u0646\u0627\u0645\u0647 \u062e\u0627\u0631\u062c \u0634\u0648"),
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(version.UpdateURL));
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
						else
						{
							finish();
						}
					}
				});
			}
		};
		// The update check runs at start, as before; MainMenu's startup check then finds it done.
		runStartupCheck();
		// A restored activity reuses its saved fragments only when both were saved; if either is
		// missing, fresh ones are built as on a first start.
		if (savedInstanceState != null)
		{
			navigationFragment = (ModeFragment) fragmentManager.getFragment(savedInstanceState, "Navigation");
			detailsFragment = (ModeFragment) fragmentManager.getFragment(savedInstanceState, "Details");

			if ((navigationFragment != null) && (detailsFragment != null))
				{
				}
			else
			{
				initFragments();
			}
		}
		else
		{
			initFragments();
		}
		navigationFragment.setViewMode(ViewMode.Navigation);
		
		this.setContentView(R.layout.activity_main);
		transitionDuration = getResources().getInteger(R.integer.fragment_transition_duration);

		getWindow().setBackgroundDrawableResource(R.drawable.whitebackground);
		
		// The main action bar is inflated from its ViewStub and sends its callbacks to this
		// activity, which forwards them to the registered listener.
		actionBar = (NemoActionBar) ((ViewStub) findViewById(R.id.activity_root_actionbar_placeholder))
																.inflate();
		actionBar.listener = MainActivity.this;
		actionBar.attachActivity(MainActivity.this);
		// A pull on the screen goes to the listener the shown screen set with setRefreshListener.
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_root_refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				if ((refreshListener != null) && (refreshListener.get() != null))
					refreshListener.get().onRefresh();
			}
		});
		
		// Listening to back-stack changes keeps navigationFragment in step with what the root
		// layout shows.
		fragmentManager.addOnBackStackChangedListener(this);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// replace clears whatever the root layout already holds before the navigation screen goes
		// in.
		transaction.replace(R.id.activity_root_layout, navigationFragment, "begin");

		// In two-pane mode, the details fragment joins the same transaction, and the details bar
		// is inflated hidden.
		if (twoPanes)
		{
			detailsFragment.setViewMode(ViewMode.Details);
			
			transaction.add(R.id.activity_details_layout, detailsFragment);
			
			detailsActionBar = (NemoActionBar) ((ViewStub) findViewById(R.id.activity_details_actionbar_placeholder)).inflate();
			detailsActionBar.listener = MainActivity.this;
			detailsActionBar.setActionBarVisibleStatus(false);
		}
		
		transaction.commit();
	}
	
	/**
	 * A first run starts at OptionalLoginFragment and later runs start at MainMenuFragment. A
	 * details fragment is made only when isEnabled() is true; otherwise detailsFragment keeps
	 * whatever value it had.
	 */
	protected void initFragments()
	{
		if (!AppSettings.getInstance().isFirstRun())
		{
			navigationFragment = new MainMenuFragment();
		}
		else
		{
			navigationFragment = new OptionalLoginFragment();
		}

		navigationFragment.setViewMode(ViewMode.Navigation);

		if (isEnabled())
		{
			detailsFragment = new DetailsPlaceholderFragment();
			detailsFragment.setViewMode(ViewMode.Details);
		}
	}
	
	/**
	 * Toggles the button row without checking whether it is open, unlike the isOverlayOpen and
	 * closeOverlay pair.
	 */
	@Override
	public void hideToolbox()
	{
		actionBar.toggleButtonRow();
	}

	/**
	 * True only while the details pane holds an EditProfileFragment.
	 */
	public boolean isVisible()
	{
		if ((detailsFragment != null) && (detailsFragment instanceof EditProfileFragment))
		{
			return true;
		}

		return false;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Unregistering here pairs with the registration in onResume, so broadcasts reach the listener
	 * only while the activity is in front.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		getApplicationContext().unregisterReceiver(messageReceiver);
	}

	/**
	 * Unbinds only if setMessageListener ran, which is when messageTopic is set.
	 */
	@Override
	protected void onDestroy()
	{
		if (messageTopic != null)
			unbindService(messageServiceConnection);
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		getApplicationContext().registerReceiver((messageReceiver),
				new IntentFilter("com.lanreza.kaman_android.msgs_action"));
	}

	/**
	 * Fragments are stored by reference under the keys Navigation and Details, which onCreate
	 * reads back. putFragment throws for a fragment the manager does not hold; the exception is
	 * printed, and the rest of the state is still saved.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		try
		{
			if (navigationFragment != null)
			{
				fragmentManager.putFragment(outState, "Navigation", navigationFragment);
			}

			if (detailsFragment != null)
			{
				fragmentManager.putFragment(outState, "Details", detailsFragment);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Defaults: the fragment is pushed on the back stack, and the stack is kept.
	 */
	@Override
	public void showFragment(ModeFragment fragment)
	{
		showFragment(fragment, true, false);
	}
	
	@Override
	public void showFragment(ModeFragment fragment, boolean addToBackStack)
	{
		showFragment(fragment, addToBackStack, false);
	}

	/**
	 * Makes fragment the navigation screen. With clearBackStack, every back-stack entry is popped
	 * first, and the fragment replaces the root content even when addToBackStack is true; for
	 * example, (true, true) leaves no entry to go back to.
	 */
	@Override
	public void showFragment(ModeFragment fragment, boolean addToBackStack, boolean clearBackStack)
	{
		navigationFragment = fragment;

		if (isOverlayOpen())
		{
			closeOverlay();
		}

		if (clearBackStack)
		{
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The first pair animates this change, and the second pair plays when it is popped.
		transaction.setCustomAnimations(
				R.anim.enter_from_left,	R.anim.exit_to_right,
				R.anim.enter_from_right, R.anim.exit_to_left);

		// A screen put on the back stack goes over the one below, which stays for the way back (see
		// BaseToolboxFragment.onBackStackTop); one without an entry replaces the screens shown.
		if ((addToBackStack) && (clearBackStack == false))
		{
			transaction.add(R.id.activity_root_layout, fragment);
			transaction.addToBackStack(fragment.getClass().getName());
		}
		else
		{
			transaction.replace(R.id.activity_root_layout, fragment);
		}
		fragment.setViewMode(ViewMode.Navigation);
		transaction.commit();

		if (fragment instanceof Labeled)
		{
			Application.trackScreen(((Labeled) fragment).getLabel());
		}
	}

	/**
	 * With two panes, the fragment is added over the details pane with a fade. With one pane, it
	 * opens in FullscreenActivity with a null callback, so its request code 100 result is ignored.
	 */
	@Override
	public void showFragment(ModeFragment fragment, int orientation, boolean animated)
	{
		if (isOverlayOpen())
		{
			closeOverlay();
		}

		if ((twoPanes))
		{
			detailsFragment = fragment;

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(
					R.anim.enter_fade_in, R.anim.exit_fade_out);

			transaction.add(R.id.activity_details_layout,	fragment);
			fragment.setViewMode(ViewMode.Details);
			transaction.commit();

			if (fragment instanceof EditableItem)
			{
				// The details bar is switched only when its state differs from the item's
				// selection.
				if (detailsActionBar.isActionBarVisible() != ((EditableItem) fragment).isSelected())
				{
					detailsActionBar.setActionBarVisibleStatus(((EditableItem) fragment).isSelected());
				}
			}
			else if (detailsActionBar.isActionBarVisible())
			{
				detailsActionBar.setActionBarVisibleStatus(false);
			}
		}
		else
		{
			showFullscreenFragment(fragment, orientation, null);
		}

		if (fragment instanceof Labeled)
		{
			Application.trackScreen(((Labeled) fragment).getLabel());
		}
	}

	/**
	 * The intent carries the requested orientation and an ActionBar flag, which is true only for a
	 * selected EditableItem. The callback replaces any earlier one; in onActivityResult, RESULT_OK
	 * goes to onIntentLeft and any other code to onIntentRight.
	 */
	@Override
	public void showFullscreenFragment(ModeFragment fragment, int orientation, IntentCallback callback)
	{
		this.activityResultCallback = callback;
		
		if (isOverlayOpen()) { closeOverlay(); }

		/* first set the fragment in the object state, then start intent to show it */
		SavedStateHolder.getInstance().setFragment(fragment);
		Intent contentIntent = new Intent(MainActivity.this, FullscreenActivity.class);
		contentIntent.putExtra("Orientation", orientation);
		if(fragment instanceof EditableItem)
		{
			contentIntent.putExtra("ActionBar", ((EditableItem) fragment).isSelected());
		}
		else { contentIntent.putExtra("ActionBar", false); }
		if (fragment instanceof Labeled)
		{
			Application.trackScreen(((Labeled) fragment).getLabel());
		}
		
		fragment.setViewMode(ViewMode.Fullscreen);
		startActivityForResult(contentIntent, 100);
	}

	/**
	 * Puts a new DetailsPlaceholderFragment over the details pane and hides the details bar.
	 * commitAllowingStateLoss lets this run after onSaveInstanceState without throwing, but the
	 * change may then be lost if the activity is recreated.
	 */
	@Override
	public void showToolbox()
	{
		detailsFragment = new DetailsPlaceholderFragment();
		detailsFragment.setViewMode(ViewMode.Details);

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(
				R.anim.enter_fade_in, R.anim.exit_fade_out);
		transaction.add(
				R.id.activity_details_layout,
				detailsFragment);
		
		if (detailsActionBar.isActionBarVisible())
		{
			detailsActionBar.setActionBarVisibleStatus(false);
		}
		transaction.commitAllowingStateLoss();
	}

	/**
	 * The item's view mode picks the bar: Details items update the details bar, and every other
	 * mode updates the main bar.
	 */
	@Override
	public void updateActionBar(EditableItem item, boolean animated)
	{
		if (item.getViewMode() == ViewMode.Details)
		{
			detailsActionBar.updateWithAnimation(item, animated);
		}
		else
		{
			actionBar.updateWithAnimation(item, animated);
		}
	}
	
	/**
	 * One listener per bar is kept, and a new one replaces the old.
	 */
	@Override
	public void setActionBarListener(ActionBarListener listener)
	{
		if (listener.getItemState() == ViewMode.Details)
		{
			detailsActionBarListener = listener;
		}
		else
		{
			this.listener = listener;
		}
	}

	/**
	 * Callbacks are routed by which bar sent them.
	 */
	@Override
	public void onAttach(NemoActionBar bar)
	{
		if (bar == detailsActionBar)
		{
			detailsActionBarListener.onAttach(bar);
		}
		else if (listener != null)
		{
			listener.onAttach(bar);
		}
	}
	
	@Override
	public void onDetach(NemoActionBar bar)
	{
		if (bar == detailsActionBar)
		{
			detailsActionBarListener.onDetach(bar);
		}
		else if (listener != null)
		{
			listener.onDetach(bar);
		}
	}
	
	/**
	 * The activity reports no view mode of its own.
	 */
	@Override
	public ViewMode getItemState()
	{
		return null;
	}

	/**
	 * Any running pull-to-refresh spinner is stopped. navigationFragment is then re-read as the
	 * fragment now in the root layout, which is null if the layout holds none.
	 */
	@Override
	public void onBackStackChanged()
	{
		super.onBackStackChanged();
		if (refreshLayout != null)
		{
			if ((refreshLayout.isRefreshing())
					&& (refreshLayout.isEnabled()))
				{
				refreshLayout.setRefreshing(false);
			}
		}
		
		navigationFragment =  (ModeFragment) fragmentManager.findFragmentById(R.id.activity_root_layout);
	}
	
	public void onResult(int resultCode, Intent result)
	{
	}

	/**
	 * The pick is answered under request code 200, which starts a square crop answered under 300.
	 */
	@Override
	public void pickImage(SelectionListener listener)
	{
		this.pendingImageCallback = listener;
		
		Crop.pickImage(this, 200);
	}
	
	@Override
	public void setMessageListener(MessageEventListener listener, String comment)
	{
		// Replaces the previous listener, so events reach only the latest one.
		messageListener = new WeakReference<MessageEventListener>(listener);
		// A service binds once per intent, whatever its extras: unbinding first lets a new topic reach onBind.
		if ((messageService != null) && !comment.equals(messageTopic))
			unbindService(messageServiceConnection);
		messageTopic = comment;
		bindService(new Intent(this, MessageService.class).putExtra("topic", comment), messageServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void refresh()
	{
		// The screen on top shows itself again, as after a pop, and so fetches its data anew.
		onBackStackChanged();
	}
	
	/**
	 * The picker lists phone entries only; the intent and its handler are passed to
	 * setResultListener. A result other than RESULT_OK does not call the callback.
	 */
	@Override
	public void pickContact(final ItemsCallback callback)
	{
		final Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		Intent i = new Intent(Intent.ACTION_PICK, uri);
		
		setResultListener(i, (new ActivityResultListener() {
				@Override
				public void onResult(int resultCode, Intent result)
				{
					if (resultCode == RESULT_OK)
					{
						ContentResolver cr = getContentResolver();
						Cursor cur = cr.query(result.getData(), null, null, null, null);

						ArrayList<ToolboxItem> items = new ArrayList<ToolboxItem>();
						if (cur.getCount() > 0)
						{
							while (cur.moveToNext())
							{
								// Numbers lose spaces and dashes, then +98 becomes 0 and a leading
								// 0098 is dropped. For example, '0098 912-345 6789' becomes
								// '9123456789', which the check below turns into '09123456789';
								// '+98 912 345 6789' gives '09123456789' directly.
								String id = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)),
										name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)),
										number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace(" ", "").replace("-", "").replace("+98", "0").replaceFirst("^0098", "");
								
								// Ten digits starting with 9 lack the leading 0; other numbers are
								// kept as they are.
								if ((number.length() == 10) && (number.startsWith("9")))
								{
									number = String.format("0%s", number);
								}

								items.add(new ToolboxItem(id, name, number));
							}
						}

						// The list is empty when the query returns no rows.
						cur.close();
						if (callback != null)
						{
							callback.onItemsChanged(items);
						}
                    }
			    }
		}));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request codes: 100 is the fullscreen screen, 200 the image pick and 300 the crop; other
		// codes go to the superclass.
		if (requestCode == 100)
		{
			if (this.activityResultCallback != null)
			{
				if (resultCode == RESULT_OK)
				{
					this.activityResultCallback.onIntentLeft(data);
				}
				else
				{
					this.activityResultCallback.onIntentRight(data);
				}
			}
			
			return;
		}
		else if (requestCode == 200) /* openImage */
		{
			// A pick that is not RESULT_OK starts no crop.
			if ((resultCode == RESULT_OK) && (pendingImageCallback != null))
			{
				Uri source = data.getData();
				cropOutputUri = OfflineStorage.getInstance().getNewDownloadUri();
				
				// The crop writes a square image to the new OfflineStorage URI and answers under
				// code 300.
				Crop.of(source, cropOutputUri).asSquare().start(this, 300);
			}
			
			return;
		}
		else if (requestCode == 300)
		{
			// Success hands over the crop file's path, and failure or cancel hands over null;
			// either way the callback is used once and then cleared.
			if (resultCode == RESULT_OK)
			{
				if (pendingImageCallback != null)
				{
					pendingImageCallback.onSelected(cropOutputUri.getPath());
				}
			}
			else
			{
				if (pendingImageCallback != null)
				{
					pendingImageCallback.onSelected(null);
				}
			}
			
			pendingImageCallback = null;
			
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The result set here goes to whichever activity started this one.
	 */
	@Override
	public void finishWithResult(int resultCode, Intent data)
	{
		setResult(resultCode, data);
		finish();
	}

	@Override
	public boolean isStartupCheckEnabled()
	{
		return true;
	}

	@Override
	public boolean isStartupCheckDone()
	{
		return startupCheckDone;
	}

	/**
	 * The flag is set before the check starts, so isStartupCheckDone is true even while the check
	 * is in flight; answers arrive through updateListener.
	 */
	@Override
	public void runStartupCheck()
	{
		startupCheckDone = true;
		AppUpdateChecker.getInstance().checkForUpdate(getApplicationContext(), updateListener);
	}

	/**
	 * The action bar's expanded button row counts as the overlay that showFragment and
	 * showFullscreenFragment close first.
	 */
	protected boolean isOverlayOpen()
	{
		return actionBar.isExpanded();
	}

	protected void closeOverlay()
	{
		actionBar.toggleButtonRow();
	}

	/**
	 * Only the Application section's HideSoftKeyboard code is handled, and other messages are
	 * ignored. With no focused view there is no window token to hide from, so nothing happens.
	 */
	@Override
	public void onMessage(SectionType section, int code, Object payload)
	{
		if ((section == SectionType.Application) && (code == KeyboardOption.HideSoftKeyboard.getValue()))
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	if (getCurrentFocus() != null)
        	{
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
}
