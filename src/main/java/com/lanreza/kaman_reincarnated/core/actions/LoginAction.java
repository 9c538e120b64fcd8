/*
 * Makes sure a user is signed in, then resumes the parent. If already signed in, it calls back at
 * once. Otherwise it shows a login dialog, and on submit it registers for Authentication events
 * and starts sign-in. Authenticated resumes the parent through StartAction; Failed shows the error
 * and reports Canceled, as does dismissing the dialog.
 */
package com.lanreza.kaman_reincarnated.core.actions;

import android.app.AlertDialog;
import android.content.Context;

import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.AccountEvent;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.models.ModelError;

public class LoginAction extends Action implements MessageListener {

	/**
	 * Set while a sign-in request is in flight and nulled once dismissed, so each result dismisses
	 * it at most once.
	 */
	AlertDialog progressDialog;
	
	public LoginAction(Action parent, Context context) {
		super(parent, context);
	}

	@Override
	public void StartAction(Action child) {
		
		if (AccountManager.getInstance().isLoggedIn()) {
			if (ParentAction != null) {			
				// Already signed in, so no dialog is shown and the parent resumes at once with
				// this action as the child.
				ParentAction.StartAction(this);						
			}
		} else {
			DialogFactory.showLoginDialog(Context, new DialogFactory.LoginListener() {
								
				@Override
				public void onCancel() {	
					if (ParentAction != null) {			
						ParentAction.Canceled(LoginAction.this);						
					}
				}
				
				@Override
				public void onLogin(String username, String password) {	
					// An empty username or password shows a message dialog and returns without
					// sending any request.
					if (username.equals("") || password.equals("")) {
						DialogFactory.showMessageDialog(Context, ArabicShaper.shape("\u062e\u0637\u0627!"), ArabicShaper.shape("\u0644\u0637\u0641\u0627 \u062a\u0645\u0627\u0645 \u0642\u0633\u0645\u062a \u0647\u0627 \u0631\u0627 \u067e\u0631 \u06a9\u0646\u06cc\u062f"), null);
						return;
					} else {				
						progressDialog = DialogFactory.showProgressDialog(Context);
						// Registration happens only after the input passes the check, right before
						// the sign-in request.
						EventBus.getInstance().addListener(SectionType.Authentication, LoginAction.this);
						AccountManager.getInstance().signIn(username, password);
					}				
				}				
			});		
		}		
		
	}
	
	@Override
	public void Clear() {		
		// Unregisters from the event bus so later Authentication events no longer reach this
		// action. The listener stays registered until this runs or sign-in succeeds.
		EventBus.getInstance().removeListener(SectionType.Authentication, this);				
		super.Clear();
	}
	
	@Override
	public void Canceled(Action child) {
		if (ParentAction != null) {			
			ParentAction.Canceled(this);								
		}
	}
	
	@Override
	public void onMessage(SectionType section, int messageType, Object data) {
		
		if (section == SectionType.Authentication) {			
			if (messageType == AccountEvent.Authenticated.getValue()) {					
												
				if (progressDialog != null) {					
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				// Unregistering on success stops later Authentication events from resuming the
				// parent a second time.
				EventBus.getInstance().removeListener(SectionType.Authentication, this);
				if (ParentAction != null) {
					ParentAction.StartAction(this);					
				}
				
			} else if (messageType == AccountEvent.Failed.getValue()) {			
				
				if (progressDialog != null) {					
					progressDialog.dismiss();
					progressDialog = null;
				}				
								
				ModelError error = (ModelError) data;				
				DialogFactory.showErrorDialog(Context, error);
				if (ParentAction != null) {
					ParentAction.Canceled(this);					
				}				
			}			
		}
	}
	
}
