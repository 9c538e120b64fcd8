/*
 * Asks a signed-out user to choose between logging in and registering, and creates both candidate
 * actions up front. Whichever button is pressed starts its action and clears the other. A child's
 * cancellation is forwarded to the parent, and then that child is cleared.
 */
package com.lanreza.kaman_reincarnated.core.actions;

import android.content.Context;
import android.content.DialogInterface;

import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;

public class LoginPromptAction extends Action {

	/**
	 * Holds the register path separately, because ChildAction holds the login path until a choice
	 * is made.
	 */
	public Action registerAction;	
	
	public LoginPromptAction(Action parent, Context context) {
		super(parent, context);
	}

	@Override
	public void StartAction(Action child) {
		
		if (AccountManager.getInstance().isLoggedIn()) {
			if (ParentAction != null) {			
				// Already signed in: the dialog is skipped and the parent resumes with this
				// action.
				ParentAction.StartAction(this);		
			}
		} else {
			
			ChildAction = new LoginAction(this, Context);
			registerAction = new RegisterAction(this, Context);

			DialogFactory.showRegisterOrLoginDialog(
				Context, 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {		
						ChildAction.StartAction(null);
						registerAction.Clear();
						registerAction = null;
					}
				}, 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						registerAction.StartAction(null);
						ChildAction.Clear();
						ChildAction = null;
					}
				});
		}
		
	}

	@Override
	public void Canceled(Action child) {
		if (ParentAction != null) {			
			ParentAction.Canceled(this);					
		}

		if (child != null) {
			child.Clear();
		}
	}
	
}
