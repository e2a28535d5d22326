/*
 * Holds process-wide static state: a raw HashMap cache and an AssetManager reference that starts
 * out null.
 */
package app.ui;

import android.content.res.AssetManager;

import java.util.HashMap;

public abstract class AssetRegistry {
    public static final HashMap cacheMap = new HashMap();
    public static AssetManager assetManager;
}
