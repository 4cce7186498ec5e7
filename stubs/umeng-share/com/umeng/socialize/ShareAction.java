// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry): hands a web link to the
// platform's app with an intent started for a result; the answer comes back through UMShareAPI.onActivityResult.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private UMWeb web;
    private SHARE_MEDIA platform;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only web links can be set here, while Umeng's ShareAction also offers withText and withMedia
     * overloads for images and other media.
     */
    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        UMShareAPI api = UMShareAPI.get(activity);
        if (callback != null) callback.onStart(platform);
        if (!api.isInstall(activity, platform)) {
            if (callback != null) {
                callback.onError(platform, new IllegalStateException(platform + " app is not installed"));
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(platform.getPackageName())
                .setType("text/plain")
                .putExtra("appId", PlatformConfig.appId(platform))
                .putExtra(Intent.EXTRA_SUBJECT, web.getTitle())
                .putExtra("description", web.getDescription())
                .putExtra(Intent.EXTRA_TEXT, web.toUrl());
        UMImage thumb = web.getThumbImage();
        if (thumb != null) intent.putExtra("thumb", thumb.toByte());
        api.await(platform, callback);
        try {
            activity.startActivityForResult(intent, UMShareAPI.SHARE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            api.release();
            if (callback != null) callback.onError(platform, e);
        }
    }
}
