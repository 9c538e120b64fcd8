/*
 * Base class for chained UI steps: each action links to its parent and child, reports success
 * upward through StartAction and failure through Canceled, and Clear tears the chain down.
 */
package com.lanreza.kaman_reincarnated.core.actions;

import android.content.Context;

public abstract class Action {

	public Action ParentAction;	
	public Action ChildAction;
	
	public Context Context;	

	public Action(Action parent, Context context) {
		ParentAction = parent;
		Context = context;
	}
	
	public abstract void StartAction(Action child);	
	public abstract void Canceled(Action child);
	
	public void Clear() {
		Context = null;
		ParentAction = null;
		if (ChildAction != null) {
			ChildAction.Clear();
		}

		ChildAction = null;
	}
	
}
