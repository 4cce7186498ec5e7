// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry): an image given as bytes or as
// a drawable resource (its PNG bytes are read when the share goes out).
package com.umeng.socialize.media;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UMImage {
    private final Context context;
    private final byte[] bytes;
    private final int resId;

    public UMImage(Context context, byte[] bytes) {
        this.context = context;
        this.bytes = bytes;
        this.resId = 0;
    }

    public UMImage(Context context, int resId) {
        this.context = context;
        this.bytes = null;
        this.resId = resId;
    }

    public byte[] toByte() {
        if (bytes != null) return bytes;
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) >= 0) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
