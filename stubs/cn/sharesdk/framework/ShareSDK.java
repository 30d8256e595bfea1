// Stand-in for ShareSDK's ShareSDK: hands out the four platforms the app shares to and keeps
// every share made (platform name and ShareParams) in a list that callers and tests can read.
package cn.sharesdk.framework;

import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
    /** One share made: the platform's name and the parameters shared. */
    public static class Shared {
        public final String platform;
        public final Platform.ShareParams params;

        Shared(String platform, Platform.ShareParams params) {
            this.platform = platform;
            this.params = params;
        }
    }

    private static final List<Shared> shared = new ArrayList<>();

    /** The platform of that name, or null for a platform the stand-in does not know. */
    public static Platform getPlatform(String name) {
        for (Platform platform : new Platform[]{new QQ(), new QZone(), new Wechat(), new WechatMoments()}) {
            if (platform.getName().equals(name)) {
                return platform;
            }
        }
        return null;
    }

    static synchronized void record(Platform platform, Platform.ShareParams params) {
        shared.add(new Shared(platform.getName(), params));
    }

    /** Every share made so far, oldest first. */
    public static synchronized List<Shared> getShared() {
        return new ArrayList<>(shared);
    }
}
