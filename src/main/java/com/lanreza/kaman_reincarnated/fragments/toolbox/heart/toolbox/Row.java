/*
 * Holds the data and event wiring for one RecyclerView row, kept apart from the view that shows
 * it. Subclasses pass themselves as Y so the fluent setters return the subclass type. A row is
 * identified by RowID and typed by UniqueTypeID, which comes either from a layout resource id or
 * from KamanResources.classId for a layout class. Its presenter is held only weakly, and fire
 * sends a view's events first to the listeners hooked to that view id and then to every forwarding
 * listener.
 */
package com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox;

import com.lanreza.kaman_reincarnated.core.KamanResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

@SuppressWarnings("unchecked")
public abstract class Row<Y extends Row> {
	public int LayoutResourceID;
	@SuppressWarnings("rawtypes")
    public Class LayoutClassObject;
	public int UniqueTypeID;
    /**
     * Weak so the row does not keep its view alive; the presenter may be gone even while ViewRef
     * is set.
     */
    public WeakReference<RowPresenter> ViewRef;
	public int SpanSize;
	public long RowID;
    public int Order;
    public boolean isClickable;
    public boolean isFocusable;
	public boolean isClickDisabled = false;

	public static final int HttpOnlineRowID = -10001;

	public Hashtable<Integer, ArrayList<ActionListener>> HookCallbacks = new Hashtable<>();
	public ArrayList<ActionListener> ForwardCallbacks = new ArrayList<>();

    public Y withOrder(int order) {
        Order = order;
        return (Y) this;
    }

	public Y withSpanSize(int spanSize) {
		SpanSize = spanSize;
		return (Y) this;
	}

    public Row(long id, int layout) {
        LayoutResourceID = layout;
		UniqueTypeID = layout;
        RowID = id;
        isClickable = true;
        isFocusable = false;
		SpanSize = 1;
	}

	public Row(long id, Class layoutClass) {
		LayoutResourceID = 0;
		LayoutClassObject = layoutClass;
		UniqueTypeID = KamanResources.classId(layoutClass);
		RowID = id;
		isClickable = true;
		isFocusable = false;
		SpanSize = 1;
	}

    public boolean isPresenterViewAvailable() {
        return ViewRef != null && ViewRef.get() != null;
    }

    /**
     * Calls get on ViewRef directly, so a null ViewRef throws; check isPresenterViewAvailable
     * first.
     */
    public RowPresenter getPresenterView() {
        return ViewRef.get();
    }

    public void clearPresenterView() {
        ViewRef = null;
    }

    public void setPresenterView(RowPresenter v) {
		ViewRef = new WeakReference<>(v);
	}

	public interface ActionListener {
		void onAction(int viewId, Row row, RowPresenter presenterView, HashMap<String, Object> options);
	}

	public Y forwardHooks(ActionListener listener) {
		ForwardCallbacks.add(listener);
		return (Y) this;
	}

	/**
	 * Listeners for one view id run in the order they were added; adding the same listener twice
	 * makes it run twice.
	 */
	public Y hook(int viewId, ActionListener listener) {
		ArrayList<ActionListener> listeners = HookCallbacks.get(viewId);
		if (listeners == null) {
			listeners = new ArrayList<>();
			HookCallbacks.put(viewId, listeners);
		}

		listeners.add(listener);
		return (Y) this;
	}

	public void fire(int viewId, RowPresenter presenterView, HashMap<String, Object> options) {
		ArrayList<ActionListener> hooks = HookCallbacks.get(viewId);
		if (hooks != null) {
			for (ActionListener listener : hooks)
				listener.onAction(viewId, this, presenterView, options);
		}

		for (ActionListener listener : ForwardCallbacks)
			listener.onAction(viewId, this, presenterView, options);
	}

    public abstract void ApplyUpdatesFromRowData(Y rowData);
}
