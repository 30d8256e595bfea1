// Stand-in for ShareSDK's OnekeyShare: a dialog listing the platforms; the one picked shares the
// parameters set here through ShareSDK (so the share is recorded like any other).
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class OnekeyShare {
    private final Platform.ShareParams params = new Platform.ShareParams();

    /** No single-sign-on client is used for authorising: kept with the shared parameters. */
    public void disableSSOWhenAuthorize() {
        params.put("disableSSO", true);
    }

    public void setTitle(String title) {
        params.setTitle(title);
    }

    public void setTitleUrl(String titleUrl) {
        params.setTitleUrl(titleUrl);
    }

    public void setText(String text) {
        params.setText(text);
    }

    public void setImagePath(String imagePath) {
        params.put("imagePath", imagePath);
    }

    public void setUrl(String url) {
        params.setUrl(url);
    }

    public void setComment(String comment) {
        params.put("comment", comment);
    }

    public void show(Context context) {
        final String[] names = {Wechat.NAME, WechatMoments.NAME, QQ.NAME, QZone.NAME};
        // A plain list dialog of four fixed names takes the place of the grid of platform icons
        // that ShareSDK's OnekeyShare shows.
        new AlertDialog.Builder(context)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShareSDK.getPlatform(names[which]).share(params);
                    }
                })
                .show();
    }
}
