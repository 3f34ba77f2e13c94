package com.lormetix.common;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Cache of typefaces for the runtime, basically speeding up access.
 */
public class TypefaceCache {

    /**
     * Hashtable synchronizes each get and put. Two threads that miss at once may both load, and
     * the last put wins.
     */
    private static Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    /**
     * Load typeface asset with given path.
     *
     * @param path in assets
     * @param context
     * @return loaded typeface, or null if it cannot be loaded
     */
    public static Typeface loadTypeface(String path, Context context)
    {
        Typeface typeface = cache.get(path);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), path);
            } catch (Exception ignored) {
                // Failed loads are not cached, so every later call retries the asset.
                return null;
            }
            cache.put(path, typeface);
        }

        return typeface;
    }

}
