// Stand-in for ShareSDK's Platform: a share records the platform and its ShareParams in ShareSDK
// and tells the listener on the main thread, as no social service can be reached here.
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.mob.MobSDK;

import java.util.HashMap;

public class Platform {
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_SHARE = 1;

    private final String name;
    private PlatformActionListener listener;

    protected Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(final ShareParams params) {
        final PlatformActionListener l = listener;
        final boolean ready = MobSDK.getContext() != null;
        if (ready) {
            ShareSDK.record(this, params);
        }
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ready) {
                    l.onComplete(Platform.this, ACTION_SHARE, params);
                } else {
                    l.onError(Platform.this, ACTION_SHARE, new IllegalStateException("MobSDK.init was not called"));
                }
            }
        });
    }

    /** The parameters of one share, kept by key (title, titleUrl, text, imageUrl, site, siteUrl, url, shareType, imageData, ...). */
    public static class ShareParams extends HashMap<String, Object> {
        public void setTitle(String title) {
            put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            put("titleUrl", titleUrl);
        }

        public void setText(String text) {
            put("text", text);
        }

        public void setImageUrl(String imageUrl) {
            put("imageUrl", imageUrl);
        }

        public void setSite(String site) {
            put("site", site);
        }

        public void setSiteUrl(String siteUrl) {
            put("siteUrl", siteUrl);
        }

        public void setUrl(String url) {
            put("url", url);
        }

        public void setShareType(int shareType) {
            put("shareType", shareType);
        }

        public void setImageData(Bitmap imageData) {
            put("imageData", imageData);
        }
    }
}
