/*
 * Pairs a decoded bitmap with its cache key and the media type that loaded it.
 */
package com.lanreza.kaman_reincarnated.results;

import android.graphics.Bitmap;

import com.lanreza.kaman_reincarnated.core.events.MediaType;

public class BitmapEntry {
    public Bitmap bitmap;
    public String key;
    public MediaType loader;

    public BitmapEntry(Bitmap bitmap, String key, MediaType loader) {
        this.bitmap = bitmap;
        this.key = key;
        this.loader = loader;
    }
}
