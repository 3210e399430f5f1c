/*
 * Only the native identifier lookup is replaced; everything else comes from
 * ShadowArscAssetManager14. Like any custom shadow, it applies only where the Robolectric
 * configuration lists it.
 */
package app.alraRen;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Host fix: Android's resource table takes names such as "@drawable/us" in getIdentifier, but
 * Robolectric's port of it does not skip the '@' and answers 0.
 */
@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class ShadowResourceNames extends ShadowArscAssetManager14 {

    @Implementation
    protected static int nativeGetResourceIdentifier(long ptr, String name, String defType, String defPackage) {
        // Only one leading '@' is removed. A null name throws NullPointerException here.
        return ShadowArscAssetManager10.nativeGetResourceIdentifier(ptr, name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }
}
