/*
 * Opens the add-credit screen, prefilled with the given amount, when the user is signed in;
 * otherwise it routes through a login prompt first. The screen's right intent cancels up the
 * chain, and the left intent hands this action back to the parent to continue.
 */
package com.lanreza.kaman_reincarnated.core.actions;

import android.content.Context;
import android.content.Intent;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.toolbox.IntentCallback;
import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.fragments.account.AddCreditFragment;

public class ChargeAction extends Action {

	protected int amount;
	
	public ChargeAction(Action parent, Context context, int amount) {
		super(parent, context);
		this.amount = amount;
	}

	@Override
	public void StartAction(Action child) {
		
		// A login child that succeeds calls back here with itself; the check then passes and the
		// credit screen opens.
		if (AccountManager.getInstance().isLoggedIn()) {
			
			// showFullscreenFragment gets 0 on two-pane layouts and 1 otherwise.
			boolean twoPane = Context.getResources().getBoolean(R.bool.has_two_panes);
			
			AddCreditFragment fragment = new AddCreditFragment();
			fragment.defaultAmount = amount;
			
			((ToolboxCallback) Context).showFullscreenFragment(
				fragment, 
				twoPane ? 0 : 1, 
				new IntentCallback() {					
					@Override
					public void onIntentRight(Intent data) {				
						ParentAction.Canceled(ChargeAction.this);
					}
					
					@Override
					public void onIntentLeft(Intent data) {						
						// Passing this action to the parent's StartAction signals that charging
						// finished and the parent may go on.
						ParentAction.StartAction(ChargeAction.this);
					}
				}
			);
			
		} else {
			ChildAction = new LoginPromptAction(this, Context);
			ChildAction.StartAction(null);
		}
		
	}

	@Override
	public void Canceled(Action child) {
		if (ParentAction != null) {
			ParentAction.Canceled(this);
		}
	}
	
}
