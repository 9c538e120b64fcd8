/*
 * Buys a bundle in two phases, chosen by StartAction's argument. Called with null, it hands off to
 * a price-check child action. When that child calls back with itself, it shows a progress dialog,
 * subscribes to Purchases events and asks the account manager to buy. The Purchased or
 * PurchaseFailed message then dismisses the dialog, shows a result dialog and notifies the weakly
 * held listener, if one is set.
 */
package com.lanreza.kaman_reincarnated.core.actions;

import android.app.AlertDialog;
import android.content.Context;

import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.PurchaseEvent;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.models.ModelBundle;
import com.lanreza.kaman_reincarnated.models.ModelError;

import java.lang.ref.WeakReference;

public class BundlePurchaseAction extends Action implements MessageListener {

	public interface PurchaseListener {
		public void onPurchased(ModelBundle bundle);
		public void onInsufficientFunds(ModelBundle bundle);
		public void onPurchaseFailed(ModelError error);
	}
	
	protected ModelBundle bundle;
	protected AlertDialog progressDialog;	
	
	/**
	 * Held weakly so this action does not keep the listener alive; each callback checks both the
	 * reference and its target for null.
	 */
	public WeakReference<PurchaseListener> listener;
	
	public BundlePurchaseAction(Action parent, Context context, ModelBundle bundle) {
		super(parent, context);
		this.bundle = bundle;
	}

	@Override
	public void StartAction(Action child) {
		
		// Without a child, the price check runs first; a child calling back means the purchase can go ahead
		if (child == null) {
			ChildAction = new PurchaseAction(this, Context, bundle);
			ChildAction.StartAction(null);
		} else {
			progressDialog = DialogFactory.showProgressDialog(Context);
			// Registered before the request is sent, so an outcome posted during purchaseBundle
			// still reaches onMessage.
			EventBus.getInstance().addListener(SectionType.Purchases, this);
			AccountManager.getInstance().purchaseBundle(bundle);
		}		
		
	}

	@Override
	public void Canceled(Action child) {
		// Drops both links without telling any parent, so a cancelled price check ends the chain
		// here.
		ParentAction = null;
		ChildAction = null;
	}

	@Override
	public void onMessage(SectionType section, int messageType, Object data) {

		if (section == SectionType.Purchases) {
			
			if (messageType == PurchaseEvent.Purchased.getValue()) {				
				if (progressDialog != null) {					
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				DialogFactory.showPurchaseCompleteDialog(Context);
				
				if (listener != null && listener.get() != null) {
					listener.get().onPurchased(bundle);
				}
				
			} else if (messageType == PurchaseEvent.PurchaseFailed.getValue()) {							
				// The failure payload is cast to ModelError, and its wrapper code picks the dialog
				// below.
				ModelError error = (ModelError) data;
				
				if (progressDialog != null) {					
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				// Code 1036 shows the already-purchased dialog and reports the bundle as owned
				// through onPurchased, not onPurchaseFailed.
				if (error.Wrapper.Code == 1036) {								
					DialogFactory.showAlreadyPurchasedDialog(Context);
					
					if (listener != null && listener.get() != null) {						
						listener.get().onPurchased(bundle);
					}
				} else {					
					DialogFactory.showErrorDialog(Context, error);
					
					if (listener != null && listener.get() != null) {						
						listener.get().onPurchaseFailed(error);
					}
				}
				
			}	
			
		}
		
	}
	
}
