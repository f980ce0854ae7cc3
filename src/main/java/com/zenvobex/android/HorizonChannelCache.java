/*
 * Caches channel logo bitmaps in a shared in-memory LRU and as PNG files in the app's files
 * directory, both addressed by keys from scope(). A key holds a SHA-256 hex of the playlist, the
 * stored revision and the logo string, and the file name is the digest of that whole key, so
 * raising the revision in reset() leaves earlier entries unreachable. put() accepts only
 * current-revision keys and shrinks logos to a 256-pixel edge, while get() tries memory first and
 * then disk.
 */
package com.zenvobex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

public final class HorizonChannelCache {
    private static final String PREFERENCES = "channel_logo_cache";
    private static final long MEMORY_BUDGET = 8 * 1024 * 1024;
    private static final int LOGO_EDGE = 256;
    /**
     * Size is counted in bytes, not entries: a 256x256 ARGB_8888 logo takes 1024 row bytes times
     * 256 rows, 262144 bytes, so about 32 fit in 8 MiB.
     */
    private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(
            (int) MEMORY_BUDGET
    ) {
        @Override protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    };

    public static String scope(Context context, String playlist, String logo) {
        long generation = context.getSharedPreferences(
                PREFERENCES,
                Context.MODE_PRIVATE
        ).getLong("revision", 0);
        // With revision 3 and logo "a.png" this gives channel|<64 hex chars>|3|a.png, and put()
        // reads the revision back from the third field.
        return "channel|" + digest(playlist) + "|" + generation + "|" + logo;
    }

    private static String digest(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(
                    text.getBytes("UTF-8")
            );
            StringBuilder hash = new StringBuilder();
            for (byte item : bytes) {
                // Masking after the shift stops negative bytes from sign-extending, so each byte
                // becomes exactly two lowercase hex digits, 0xAB giving "ab".
                hash.append(Character.forDigit(item >> 4 & 0x0f, 16));
                hash.append(Character.forDigit(item & 0x0f, 16));
            }
            return hash.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static File file(Context context, String key) {
        return new File(context.getFilesDir(), "img_logo_" + digest(key));
    }

    public static synchronized Bitmap get(Context context, String key) {
        Bitmap bitmap = memory.get(key);
        if (bitmap != null) return bitmap;

        File source = file(context, key);
        if (!source.isFile()) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getPath(), bounds);
            // Only the header is read first, and a file with a dimension below 1 or above
            // LOGO_EDGE is deleted instead of being fully decoded.
            if (bounds.outWidth < 1 || bounds.outHeight < 1 ||
                    bounds.outWidth > LOGO_EDGE || bounds.outHeight > LOGO_EDGE) {
                source.delete();
                return null;
            }
            bitmap = BitmapFactory.decodeFile(source.getPath());
            if (bitmap != null) memory.put(key, bitmap);
            else source.delete();
        } catch (RuntimeException ignored) {}
        return bitmap;
    }

    public static synchronized void put(Context context, String key, Bitmap source) {
        if (source == null) return;
        long generation = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getLong("revision", 0);
        // Keys built by scope() for an older revision are ignored.
        String[] parts = key.split("\\|", 4);
        if (parts.length != 4 || !Long.toString(generation).equals(parts[2])) return;
        Bitmap bitmap = source;
        int edge = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // The longer side becomes 256 and the ratio is kept, so 1024x512 becomes 256x128, and
        // Math.max keeps a 2000x3 image 1 pixel high instead of 0.
        if (edge > LOGO_EDGE) {
            bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    Math.max(1, bitmap.getWidth() * LOGO_EDGE / edge),
                    Math.max(1, bitmap.getHeight() * LOGO_EDGE / edge),
                    true
            );
        }
        memory.put(key, bitmap);

        File target = file(context, key);
        // An existing file is kept as is. Otherwise the PNG goes to a .tmp sibling and is then
        // renamed, so the final name never holds a partial file, and a failure only removes the
        // temporary file while the memory entry stays.
        if (target.isFile()) return;
        File temporary = new File(target.getPath() + ".tmp");
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IOException("Logo inválida");
                }
            }
            if (!temporary.renameTo(target)) temporary.delete();
        } catch (Exception ignored) {
            temporary.delete();
        }
    }

    public static synchronized void reset(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES,
                Context.MODE_PRIVATE
        );
        long next = preferences.getLong("revision", 0) + 1;
        // commit() writes synchronously, so scope() calls after reset() return keys with the new
        // revision.
        preferences.edit().putLong("revision", next).commit();
        memory.evictAll();
    }
}
