/*
 * Process-wide singleton for passing objects across fragment recreation: one slot hands over a
 * ModeFragment once, and a map keeps lists of objects under string tags. Saving and restoring go
 * through a current list: saveTag starts a new list for a tag, addObject appends to it, restoreTag
 * selects an existing list, and restoreObjects returns it and drops the tag. Calls must follow
 * that order, since addObject and restoreObjects work on the current list.
 */
package com.lanreza.kaman_reincarnated.core;

import android.util.Log;

import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SavedStateHolder
{
    protected ModeFragment fragment;
    protected List<Object> savedObjects;
    public boolean restored = false;

    /**
     * Tag to saved objects; an entry stays until restored or removed.
     */
    protected HashMap<String, List<Object>> savedByTag;

    static class SingletonHolder
    {
        static final SavedStateHolder instance = new SavedStateHolder();
    }

    public static synchronized SavedStateHolder getInstance()
    {
        return SingletonHolder.instance;
    }

    private SavedStateHolder()
    {
        savedByTag = new HashMap<>();
    }

    public void setFragment(ModeFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * Returns the stored fragment and clears the slot, so a second call returns null.
     */
    public ModeFragment takeFragment()
    {
        ModeFragment fragment = this.fragment;
        this.fragment = null;
        return fragment;
    }

    /**
     * An existing list for the tag is discarded with a warning; returns this for chaining, e.g.
     * saveTag("x").addObject(a).addObject(b).
     */
    public SavedStateHolder saveTag(String tag)
    {
        if(savedByTag.containsKey(tag))
        {
            Log.w("Nemo", "Passing already has a saved " +
                    "instance for tag:" + tag +
                    " if this is a general tag better to customize it!");

            savedByTag.remove(tag);
        }

        savedObjects = new ArrayList<>();
        savedByTag.put(tag, savedObjects);

        return this;
    }

    /**
     * Appends to the list picked by the last saveTag or restoreTag; throws NullPointerException
     * when no list is selected.
     */
    public SavedStateHolder addObject(Object object)
    {
        savedObjects.add(object);
        return this;
    }

    /**
     * Returns the current list in insertion order and drops the given tag; the tag is used only
     * for removal, so it should match the one passed to restoreTag.
     */
    public Object[] restoreObjects(String tag)
    {
        Object[] objects = savedObjects.toArray();

        savedByTag.remove(tag);
        savedObjects = null;
        return objects;
    }

    /**
     * Example: after saveTag("a").addObject(1), restoreTag("a") is true and restoreObjects("a")
     * gives [1]; a second restoreTag("a") is false.
     */
    public boolean restoreTag(String tag)
    {
        if(savedByTag.containsKey(tag))
        {
            savedObjects = savedByTag.get(tag);
            return true;
        }

        savedObjects = null;
        return false;
    }

    public void removeTag(String tag)
    {
        savedByTag.remove(tag);
    }
}
