/*
 * Checks the channel image cache's key scoping, downscaling and revision reset. Keys come from
 * scope() with a list name and an image address, and put() stores a shrunk copy, so a 1024 by 512
 * bitmap comes back as 256 by 128, a quarter on each side. reset() moves to a new revision: the
 * same scope then yields a different key with nothing stored under it. put() also ignores keys
 * scoped before the reset, and unscoped keys.
 */
package com.zenvobex.android;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HorizonChannelCacheRulesTest {
    @Test public void scopedKeysScaleAndResetRetiresOldRevision() {
        Context context = RuntimeEnvironment.getApplication();
        String key = HorizonChannelCache.scope(context, "lista", "http://l/a.png|x");
        HorizonChannelCache.put(context, key, Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888));
        Bitmap stored = HorizonChannelCache.get(context, key);
        assertEquals(256, stored.getWidth());
        assertEquals(128, stored.getHeight());
        assertNotEquals(key, HorizonChannelCache.scope(context, "outra", "http://l/a.png|x"));
        String staleB = HorizonChannelCache.scope(context, "lista", "http://l/b.png");
        HorizonChannelCache.reset(context);
        String fresh = HorizonChannelCache.scope(context, "lista", "http://l/a.png|x");
        assertNotEquals(key, fresh);
        assertNull(HorizonChannelCache.get(context, fresh));
        HorizonChannelCache.put(context, staleB, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertNull(HorizonChannelCache.get(context, staleB));
        HorizonChannelCache.put(context, "solta", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertNull(HorizonChannelCache.get(context, "solta"));
    }
}
