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

public class MainActivity
	extends
	KamanCoreActivity
	implements
	MessageListener
{
	public static int		transitionDuration	= 500;
	
	protected ModeFragment	navigationFragment	= null;
	protected ModeFragment	detailsFragment		= null;

	protected NemoActionBar detailsActionBar;
	
	protected ActionBarListener detailsActionBarListener;
	protected IntentCallback activityResultCallback;
	protected SelectionListener pendingImageCallback;
	protected Uri cropOutputUri;
	
	protected MessageService messageService;
	protected WeakReference<MessageEventListener> messageListener;
	protected ServiceConnection messageServiceConnection = new ServiceConnection() {
		    @Override
		public void onServiceConnected(ComponentName className, IBinder s)
		    {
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
			    if ((messageListener == null) || (messageListener.get() == null))
				    return;
			    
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

		KamanCoreActivity.fullscreenActive = false;
		EventBus.getInstance().addListener(SectionType.Application, this);
		AppSettings.getInstance().init(getApplicationContext());

		AccountManager.getInstance().signInFromStoredToken();
		AppUpdateChecker.getInstance().checkForUpdate(getApplicationContext(), new AppUpdateChecker.UpdateListener()
		{
			@Override
			public void onOptionalUpdate(final ModelAppVersion version)
			{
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
		});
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
		
		navigationActionBar = (NemoActionBar) ((ViewStub) findViewById(R.id.activity_root_actionbar_placeholder))
																.inflate();
		navigationActionBar.listener = MainActivity.this;
		navigationActionBar.attachActivity(MainActivity.this);
		
		fragmentManager.a(this);
		FragmentTransaction transaction = fragmentManager.a();
		transaction.b(R.id.activity_root_layout, navigationFragment, "begin");

		if (dualPane)
		{
			detailsFragment.setViewMode(ViewMode.Details);
			
			transaction.a(R.id.activity_details_layout, detailsFragment);
			
			detailsActionBar = (NemoActionBar) ((ViewStub) findViewById(R.id.activity_details_actionbar_placeholder)).inflate();
			detailsActionBar.listener = MainActivity.this;
			detailsActionBar.setActionBarVisibleStatus(false);
		}
		
		transaction.c();
	}
	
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

		if (isDualPane())
		{
			detailsFragment = new DetailsPlaceholderFragment();
			detailsFragment.setViewMode(ViewMode.Details);
		}
	}
	
	@Override
	public void hideToolbox()
	{
		navigationActionBar.toggleButtonRow();
	}

	@Override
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

	@Override
	protected void onPause()
	{
		super.onPause();
		getApplicationContext().unregisterReceiver(messageReceiver);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		getApplicationContext().registerReceiver((messageReceiver),
				new IntentFilter("com.lanreza.kaman_android.msgs_action"));
	}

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
	
	@Override
	public void showNavigationFragment(ModeFragment fragment)
	{
		showNavigationFragmentWithBackStack(fragment, true, false);
	}
	
	@Override
	public void showNavigationFragmentAnimated(ModeFragment fragment, boolean addToBackStack)
	{
		showNavigationFragmentWithBackStack(fragment, addToBackStack, false);
	}

	@Override
	public void showNavigationFragmentWithBackStack(ModeFragment fragment, boolean addToBackStack, boolean clearBackStack)
	{
		navigationFragment = fragment;

		if (isOverlayOpen())
		{
			closeOverlay();
		}

		if (clearBackStack)
		{
			fragmentManager.a(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		FragmentTransaction transaction = fragmentManager.a();
		transaction.setCustomAnimations(
				R.anim.enter_from_left,	R.anim.exit_to_right,
				R.anim.enter_from_right, R.anim.exit_to_left);

		transaction.a(R.id.activity_root_layout, fragment);
		if ((addToBackStack) && (clearBackStack == false))
		{
			transaction.a(fragment.getClass().getName());
		}
		fragment.setViewMode(ViewMode.Navigation);
		transaction.c();

		if (fragment instanceof Labeled)
		{
			Application.trackScreen(((Labeled) fragment).getLabel());
		}
	}

	@Override
	public void showDetailsFragment(ModeFragment fragment, int orientation, boolean animated)
	{
		if (isOverlayOpen())
		{
			closeOverlay();
		}

		if ((dualPane))
		{
			detailsFragment = fragment;

			FragmentTransaction transaction = fragmentManager.a();
			transaction.setCustomAnimations(
					R.anim.enter_fade_in, R.anim.exit_fade_out);

			transaction.a(R.id.activity_details_layout,	fragment);
			fragment.setViewMode(ViewMode.Details);
			transaction.c();

			if (fragment instanceof EditableItem)
			{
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

	@Override
	public void showToolbox()
	{
		detailsFragment = new DetailsPlaceholderFragment();
		detailsFragment.setViewMode(ViewMode.Details);

		FragmentTransaction transaction = fragmentManager.a();
		transaction.a(
				R.id.activity_details_layout,
				detailsFragment);
		transaction.setCustomAnimations(
				R.anim.enter_fade_in, R.anim.exit_fade_out);
		
		if (detailsActionBar.isActionBarVisible())
		{
			detailsActionBar.setActionBarVisibleStatus(false);
		}
		transaction.d();
	}

	@Override
	public void updateActionBarVisibility(EditableItem item, boolean animated)
	{
		if (item.getItemState() == ViewMode.Details)
		{
			detailsActionBar.updateWithAnimation(item, animated);
		}
		else
		{
			navigationActionBar.updateWithAnimation(item, animated);
		}
	}
	
	@Override
	public void setDetailsActionBarListener(ActionBarListener listener)
	{
		if (listener.getItemState() == ViewMode.Details)
		{
			detailsActionBarListener = listener;
		}
		else
		{
			navigationActionBarListener = listener;
		}
	}

	@Override
	public void onAttach(NemoActionBar bar)
	{
		if (bar == detailsActionBar)
		{
			detailsActionBarListener.onAttach(bar);
		}
		else if (navigationActionBarListener != null)
		{
			navigationActionBarListener.onAttach(bar);
		}
	}
	
	@Override
	public void onDetach2(NemoActionBar bar)
	{
		if (bar == detailsActionBar)
		{
			detailsActionBarListener.onDetach2(bar);
		}
		else if (navigationActionBarListener != null)
		{
			navigationActionBarListener.onDetach2(bar);
		}
	}
	
	@Override
	public ViewMode getItemState()
	{
		return null;
	}

	@Override
	public void onBackStackChanged()
	{
		if (refreshLayout != null)
		{
			if ((refreshLayout.b())
					&& (refreshLayout.isEnabled()))
				{
				refreshLayout.setRefreshing(false);
			}
		}
		
		navigationFragment =  (ModeFragment) fragmentManager.a(R.id.activity_root_layout);
	}
	
	@Override
	public void onResult(int resultCode, Intent result)
	{
	}

	@Override
	public void pickImage(SelectionListener listener)
	{
		this.pendingImageCallback = listener;
		
		Crop.pickImage(this, 200);
	}
	
	@Override
	public void setMessageListener(MessageEventListener listener, String comment)
	{
	}

	@Override
	public void refresh()
	{
	}
	
	@Override
	public void pickContact(final ItemsCallback callback)
	{
		final Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		Intent i = new Intent(Intent.ACTION_PICK, uri);
		
		startForResult(i, (new ActivityResultListener() {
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
								String id = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)),
										name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)),
										number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace(" ", "").replace("-", "").replace("+98", "0").replace("0098", "");
								
								if ((number.length() == 10) && (number.startsWith("9")))
								{
									number = String.format("0%s", number);
								}

								items.add(new ToolboxItem(id, name, number));
							}
						}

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
			if ((resultCode == RESULT_OK) && (pendingImageCallback != null))
			{
				Uri source = data.getData();
				cropOutputUri = OfflineStorage.getInstance().getNewDownloadUri();
				
				Crop.of(source, cropOutputUri).a().start(this, 300);
			}
			
			return;
		}
		else if (requestCode == 300)
		{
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
