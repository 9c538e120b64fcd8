/*
 * Routes messages to listeners grouped by section, with each SectionType's integer value keying a
 * list of weakly held MessageListener references. Listeners join with addListener and leave with
 * removeListener or clearListeners. dispatch hands a message code and payload to each listener in
 * that section whose reference is still live. One shared instance is built lazily through a holder
 * class.
 */
package com.lanreza.kaman_reincarnated.core;

import com.google.firebase.crash.FirebaseCrash;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;

import java.util.ArrayList;
import java.util.Hashtable;

public class EventBus
{
    public static synchronized EventBus getInstance()
    {
        // The instance is created when InstanceHolder is first loaded, on the first call here.
        return InstanceHolder.instance;
    }

    /**
     * Hashtable synchronises single get and put calls, but the lists it holds are plain
     * ArrayLists.
     */
    protected Hashtable<Integer, ArrayList<WeakObjectRef<MessageListener>>> listeners;

    private EventBus()
    {
        listeners = new Hashtable<Integer, ArrayList<WeakObjectRef<MessageListener>>>();
    }

    public void clearListeners(SectionType section)
    {
        ArrayList<WeakObjectRef<MessageListener>> tempList = listeners.get(section.getValue());
        if (tempList != null)
            tempList.clear();
    }

    public void dispatch(SectionType section, int msg, Object data)
    {
        ArrayList<WeakObjectRef<MessageListener>> listenerForMsg = listeners.get(section.getValue());
        if (listenerForMsg != null)
        {
            // Iterates a copy, so a listener that adds or removes listeners inside onMessage does
            // not disturb this loop.
            for (WeakObjectRef<MessageListener> listener : new ArrayList<WeakObjectRef<MessageListener>>(listenerForMsg))
            {
                MessageListener target = listener.get();
                // Entries whose referent has been collected are skipped here but stay in the list.
                if (target == null)
                    continue;
                try
                {
                    target.onMessage(section, msg, data);
                }
                catch (Exception ex)
                {
                    // The exception is reported and the loop goes on, so one failing listener does
                    // not stop delivery to the rest.
                    FirebaseCrash.report(ex);
                }
            }
        }
    }

    public void addListener(SectionType section, MessageListener l)
    {
        ArrayList<WeakObjectRef<MessageListener>> tempList = listeners.get(section.getValue());
        // Screens add themselves each time they show (onVisibilityChanged); each is kept once.
        if (tempList != null && !tempList.contains(new WeakObjectRef<>(l)))
            tempList.add(new WeakObjectRef<>(l));
        else if (tempList == null)
        {
            // The first listener for a section creates its list.
            tempList = new ArrayList<WeakObjectRef<MessageListener>>();
            tempList.add(new WeakObjectRef<>(l));
            listeners.put(section.getValue(), tempList);
        }
    }

    public void removeListener(SectionType section, MessageListener l)
    {
        ArrayList<WeakObjectRef<MessageListener>> tempList = listeners.get(section.getValue());
        // A fresh wrapper is built for the lookup, so removal finds an entry only through the
        // wrapper's equals.
        if (tempList != null)
            tempList.remove(new WeakObjectRef<>(l));
    }

    static class InstanceHolder
    {
        final static EventBus instance = new EventBus();
    }
}
