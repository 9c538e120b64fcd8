/*
 * Keeps decoded bitmaps in memory and on disk. Bundled images are found by name in a
 * reflection-based resource id table and kept in one LRU cache, while user avatars ("u<id>") and
 * conversation attachments ("i<id>") are downloaded through ApiClient and saved by OfflineStorage.
 * init must run before any other call, since it builds both caches, the in-flight list and the
 * key-to-filename map, and fills that map asynchronously from the medias table. A successful fetch
 * records the new file in the map and the table, then announces the bitmap on the EventBus and to
 * any listener stored for the key, so callers get a placeholder or null at first and the real
 * image through those events.
 */
package com.lanreza.kaman_reincarnated.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.volley.Response;
import com.lanreza.kaman_reincarnated.ImageResources;
import com.lanreza.kaman_reincarnated.core.events.AvatarFetchEvent;
import com.lanreza.kaman_reincarnated.core.events.MediaType;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.results.BitmapEntry;
import com.lanreza.kaman_reincarnated.models.ModelDevice;
import com.lanreza.kaman_reincarnated.models.ModelMediaStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BitmapCache
{
    /**
     * Holds bundled images keyed by resource field name; entries are weighed in kilobytes so the
     * limit matches cacheSize.
     */
    public android.support.v4.util.LruCache<String, Bitmap> bitmapCache;
    /**
     * Holds downloaded avatars keyed "u<userId>"; attachments are never put here.
     */
    public android.support.v4.util.LruCache<String, Bitmap> avatarCache;
    /**
     * Keys whose download is in flight; fetchBitmap skips a second request for a key listed here.
     */
    protected ArrayList<String> loading;
    /**
     * Maps a media key to the file OfflineStorage saved it under; seeded from the medias table in
     * init and extended on each successful fetch.
     */
    protected HashMap<String, String> keyToFilename;

    /**
     * Callbacks looked up by media key when fetchBitmap finishes.
     */
    protected HashMap<String, BitmapLoadListener> listeners = new HashMap<>();

    public interface BitmapLoadListener
    {
        void onLoaded(String token, Bitmap result);
    }

    protected Context context;

    /**
     * The instance is created when this holder class is first loaded, which happens on the first
     * getInstance call.
     */
    static class SingletonHolder
    {
        static final BitmapCache instance = new BitmapCache();
    }

    public static synchronized BitmapCache getInstance()
    {
        return SingletonHolder.instance;
    }

    private BitmapCache()
    {
    }

    /**
     * Only the first call sets everything up; later calls just swap the context used to decode
     * resources.
     */
    public void init(Context context)
    {
        if(this.context == null)
        {
            this.context = context;

            // Maximum memory available to the VM, in kilobytes
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = memClass / 8;

            this.bitmapCache = new android.support.v4.util.LruCache<String, Bitmap>(cacheSize)
            {
                @Override
                protected int sizeOf(String key, Bitmap bitmap)
                {
                    // Size in kilobytes
                    return bitmapSize(key, bitmap);
                }

                protected int bitmapSize(String key, Bitmap bitmap)
                {
                    // Row bytes times height is the pixel buffer size, e.g. a 100x100 ARGB_8888
                    // bitmap gives 400 * 100 / 1024 = 39 KB; integer division counts a bitmap
                    // under 1 KB as 0.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };

            avatarCache = new android.support.v4.util.LruCache<String, Bitmap>(cacheSize)
            {
                @Override
                protected int sizeOf(String key, Bitmap bitmap)
                {
                    // Size in kilobytes
                    return bitmapSize(key, bitmap);
                }

                protected int bitmapSize(String key, Bitmap bitmap)
                {
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };

            loading = new ArrayList<>();
            keyToFilename = new HashMap<>();

            // The query completes later, so lookups made right after init can miss in
            // keyToFilename and trigger a download.
            DatabaseManager.getInstance().queryListAsync("SELECT * FROM medias", new ModelMediaStorage(), new DatabaseManager.ListCallback<ModelMediaStorage>()
            {
                @Override
                public void onResult(List<ModelMediaStorage> resources)
                {
                    for(ModelMediaStorage m : resources)
                    {
                        keyToFilename.put(m.Key, m.Filename);
                    }
                }
            });
        }
        else
        {
            this.context = context;
        }
    }

    /**
     * Checks the memory cache, then reads by reflection the static int field of
     * ImageResources.ImageResourceIds named by the token and decodes that resource. Returns null
     * for a null token, an unknown name or a failed decode, logging the error.
     */
    public Bitmap loadBitmap(String token)
    {
        Bitmap result = null;

        if(token != null)
        {
            result = bitmapCache.get(token);

            if (result == null)
            {
                try
                {
                    // Resource id looked up by field name
                    Class resClass = ImageResources.ImageResourceIds.class;
                    java.lang.reflect.Field field = resClass.getField(token);
                    int resId = field.getInt(null);

                    result = BitmapFactory.decodeResource(context.getResources(), resId, null);
                }
                catch(Exception ex)
                {
                    Log.e("Nemo", "Could not find bitmap: " + ex.getLocalizedMessage());
                }
                finally
                {
                    // Only a decoded bitmap is cached, so a failed name is looked up again on the
                    // next call.
                    if(result != null)
                        bitmapCache.put(token, result);
                }
            }
        }

        return result;
    }

    /**
     * Clears bundled images only; avatarCache and keyToFilename keep their entries.
     */
    public void clearCache()
    {
        bitmapCache.evictAll();
    }

    /**
     * The key "u<id>" matches getAvatar and evictAvatar, and the result lands in avatarCache.
     */
    protected void requestAvatar(long userId)
    {
        fetchBitmap(String.format(Locale.UK, "/avatar/user/%d", userId),
                avatarCache, String.format(Locale.UK, "u%d", userId), MediaType.Avatar);
    }

    /**
     * The endpoint uses the user ID when logged in and the offline device UID otherwise. A null
     * cache is passed, so the attachment is kept only on disk and in keyToFilename.
     */
    protected void requestAttachment(long attachmentId)
    {
        String endpoint = null;
        if(AccountManager.getInstance().isLoggedIn())
        {
            String userId = String.valueOf(AccountManager.getInstance().getUser().ID);
            endpoint = String.format(Locale.UK, "/conversation/%s/attachment/%d", userId, attachmentId);
        }
        else
        {
            String deviceId = String.format("%s", ModelDevice.getOfflineDevice().DeviceUID);
            endpoint = String.format(Locale.UK, "/conversation/anonymous/%s/attachment/%d", deviceId, attachmentId);
        }

        fetchBitmap(endpoint, null, String.format(Locale.UK, "i%d", attachmentId), MediaType.ConversationMedia);
    }

    /**
     * Tries avatarCache, then the saved file via keyToFilename, then a download. While a download
     * is pending the placeholder is returned and the real bitmap arrives with the AvatarFetched
     * event.
     */
    public Bitmap getAvatar(long userId)
    {
        Bitmap result = null;

        String key = String.format(Locale.UK, "u%d", userId);
        result = avatarCache.get(key);

        if(result == null)
        {
            String filename = keyToFilename.get(key);

            if(filename != null)
            {
                result = OfflineStorage.getInstance().loadAvatar(filename);
                if (result != null)
                {
                    avatarCache.put(key, result);
                }
                else
                {
                    requestAvatar(userId);
                    result = loadBitmap("teacher_avatar_placeholder");
                }
            }
            else
            {
                requestAvatar(userId);
                result = loadBitmap("teacher_avatar_placeholder");
            }
        }

        return result;
    }

    /**
     * Unlike getAvatar there is no memory cache and no placeholder: null is returned until a file
     * exists, which is then read from disk on each call.
     */
    public Bitmap getAttachment(long attachmentId)
    {
        Bitmap result = null;
        String key = String.format(Locale.UK, "i%d", attachmentId);
        String filename = keyToFilename.get(key);

        if(filename != null)
        {
            result = OfflineStorage.getInstance().loadAvatar(filename);
            if(result == null)
            {
                requestAttachment(attachmentId);
            }
        }
        else
        {
            requestAttachment(attachmentId);
        }

        return result;
    }

    public Bitmap getPlaceholder()
    {
        return loadBitmap("teacher_avatar_placeholder");
    }

    /**
     * Drops the avatar from the table, avatarCache and the filename map, so the next getAvatar
     * downloads it again.
     */
    public void evictAvatar(long userId)
    {
        evictKey(String.format(Locale.UK, "u%d", userId));
    }

    public void evictKey(String key)
    {
        // Run on queue and remove
        String sql = String.format("DELETE FROM medias WHERE media_key = '%s'", key);
        DatabaseManager.getInstance().executeSqlAsync(sql);

        avatarCache.remove(key);
        keyToFilename.remove(key);
    }

    /**
     * token is the API path handed to loadImage; key names the media in the caches, table and
     * listener map; cache may be null.
     */
    public void fetchBitmap(final String token,  final android.support.v4.util.LruCache<String, Bitmap> cache, final String key, final MediaType type)
    {
        // A pending request for the same key is not repeated; the caller gets its image from the
        // events of the first one.
        if(loading.contains(key))
        {
            Log.d("Nemo", "Media with key: " + key + " is already in loading progress, waiting for result...");
        }
        else
        {
            loading.add(key);
            ApiClient.getInstance().loadImage(token, null, new Response.Listener<Bitmap>()
            {
                @Override
                public void onResponse(final Bitmap bitmap)
                {
                    if (bitmap != null)
                    {
                        // Push to offline storage here
                        String filename = OfflineStorage.getInstance().saveBitmap(bitmap);

                        // Put in memory
                        keyToFilename.put(key, filename);
                        if (cache != null)
                        {
                            cache.put(key, bitmap);
                        }

                        // Run on queue and add to cache
                        String query = String.format(Locale.UK, "INSERT INTO medias(media_key, media_filename, media_type) VALUES(\"%s\", \"%s\", %d)", key, filename, type.getValue());
                        DatabaseManager.getInstance().executeSqlAsync(query);

                        // Avatar media dispatch AvatarFetched; any other type dispatches
                        // ConversationMediaFetched.
                        AvatarFetchEvent fetchedEvent = AvatarFetchEvent.ConversationMediaFetched;
                        if (type == MediaType.Avatar)
                        {
                            fetchedEvent = AvatarFetchEvent.AvatarFetched;
                        }

                        EventBus.getInstance().dispatch(SectionType.Image, fetchedEvent.getValue(), new BitmapEntry(bitmap, key, type));

                        BitmapLoadListener listener = listeners.get(key);
                        if(listener != null)
                        {
                            listener.onLoaded(token, bitmap);
                            listeners.remove(token);
                        }
                    }
                    else
                    {
                        // On a failed download the placeholder is cached under the key, so
                        // getAvatar returns it from memory without requesting again until the key
                        // is evicted.
                        if (cache != null)
                        {
                            cache.put(key, loadBitmap("teacher_avatar_placeholder"));
                        }

                        BitmapLoadListener listener = listeners.get(key);
                        if(listener != null)
                        {
                            listener.onLoaded(token, null);
                            listeners.remove(token);
                        }
                    }

                    // Cleared on both outcomes so the key can be fetched again later.
                    loading.remove(key);
                }
            });
        }
    }
}
