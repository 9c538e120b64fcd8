/*
 * Shows the student registration screen to a signed-out user, and resumes the parent straight away
 * if the user is already signed in. The screen's right intent cancels up the chain. The left
 * intent starts a LoginAction child, whose success calls this action's StartAction; that call then
 * finds the user signed in and resumes the parent.
 */
package com.lanreza.kaman_reincarnated.core.actions;

import android.content.Context;
import android.content.Intent;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.toolbox.IntentCallback;
import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.fragments.account.RegisterStudentFragment;

public class RegisterAction extends Action {

	/**
	 * Kept apart from the inherited Context, which Clear nulls; the cast to ToolboxCallback below
	 * uses this copy.
	 */
	private Context activityContext;
	
	public RegisterAction(Action parent, Context context) {
		super(parent, context);
		activityContext = context;		
	}

	@Override
	public void StartAction(Action child) {
		
		if (AccountManager.getInstance().isLoggedIn()) {
			if (ParentAction != null) {
				ParentAction.StartAction(this);
			}
		}
		else {
			
			RegisterStudentFragment fragment = new RegisterStudentFragment();
			fragment.closeOnBack = true;
			
			boolean twoPane = Context.getResources().getBoolean(R.bool.has_two_panes);
			
			((ToolboxCallback) activityContext).showFullscreenFragment(fragment, 
				twoPane ? 0 : 1, 
				new IntentCallback() {					
					
					@Override
					public void onIntentRight(Intent data) {
						if (ParentAction != null) {
							ParentAction.Canceled(RegisterAction.this);
						}
					}
					
					@Override
					public void onIntentLeft(Intent data) {
						ChildAction = new LoginAction(RegisterAction.this, Context);
						ChildAction.StartAction(null);						
					}
				}
			);
			
		}
		
	}

	@Override
	public void Canceled(Action child) {
		if (ParentAction != null) {			
			ParentAction.Canceled(this);								
		}
	}
	
}
