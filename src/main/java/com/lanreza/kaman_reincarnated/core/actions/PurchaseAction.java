/*
 * Checks a bundle's price against the user's balance before buying, after a login if one is
 * needed. It fetches the price with a progress dialog showing and listens for Purchases events.
 * Enough balance leads to a confirm dialog, and too little leads to an offer to add credit.
 * Confirming, or a price-fetch failure with code 1036, resumes the parent with this action;
 * cancelling reports Canceled.
 */
package com.lanreza.kaman_reincarnated.core.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.PurchaseEvent;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.models.ModelBundle;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelPrice;

public class PurchaseAction extends Action implements MessageListener {

	protected ModelBundle bundle;
	protected AlertDialog progressDialog;
	
	public PurchaseAction(Action parent, Context context, ModelBundle bundle) {
		super(parent, context);
		this.bundle = bundle;
	}

	@Override
	public void StartAction(Action child) {

		if (AccountManager.getInstance().isLoggedIn()) {
			progressDialog = DialogFactory.showProgressDialog(Context);
			// Subscribed before the fetch starts, so the price reply reaches onMessage.
			EventBus.getInstance().addListener(SectionType.Purchases, this);
			AccountManager.getInstance().fetchBundlePrice(bundle);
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
	
	@Override
	public void onMessage(SectionType section, int messageType, Object data) {

		if (section == SectionType.Purchases) {
		
			if (messageType == PurchaseEvent.PriceFetchFailed.getValue()) {			
				ModelError error = (ModelError) data;
				
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}				
				
				// Code 1036 skips the error dialog and resumes the parent just as a confirmed
				// purchase would; other codes show the error without notifying the parent.
				if (error.Wrapper.Code == 1036) {
					ParentAction.StartAction(this);														
				} else {
					DialogFactory.showErrorDialog(Context, error);
				}
								
			} else if (messageType == PurchaseEvent.PriceFetched.getValue()) {			
				
				if (progressDialog != null) {					
					progressDialog.dismiss();
					progressDialog = null;
				}
												
				final ModelPrice price = (ModelPrice) data;
				
				// Equal amounts count as enough: a balance of 500 and a price of 500 reach the
				// confirm dialog.
				if (price.Balance >= price.Price) {					
					DialogFactory.showPurchaseConfirmDialog(Context, price.Balance, price.Price, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ParentAction.StartAction(PurchaseAction.this);							
						}
					});					
				} else {
					DialogFactory.showInsufficientBalanceDialog(Context, price.Balance, price.Price, new DialogFactory.BalanceListener() {
						
						@Override
						public void onIncreaseBalance() {
							// Charges only the shortfall: a balance of 300 and a price of 500
							// prefill 200.
							ChildAction = new ChargeAction(PurchaseAction.this, Context, price.Price - price.Balance);
							// A completed charge calls StartAction on this action, which re-runs
							// the login check and fetches the price again.
							ChildAction.StartAction(null);
						}
						
						@Override
						public void onCancel() {
							ParentAction.Canceled(PurchaseAction.this);							
						}
					});					
				}
				
			}	
		
		}
	}
	
}
