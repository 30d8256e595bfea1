/*
 * Turns payment parameters that arrive already signed into a WeChat PayReq and hands it to the
 * WeChat open SDK. Callers fill a PayParamsBuilder field by field, call build() to get an instance
 * bound to that builder, then call toWXPayNotSign with a Context. Nothing is signed or checked on
 * the device.
 */
package com.example.a13724.ztrj.wx;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付：服务器下单后返回的参数（已签名）交给微信 SDK 调起支付
 */
public class WXPayUtils {

    /**
     * The builder itself is kept, not a copy, so setter calls made on it after build() still
     * change what toWXPayNotSign sends.
     */
    private PayParamsBuilder builder;

    private WXPayUtils(PayParamsBuilder builder) {
        this.builder = builder;
    }

    /**
     * 用服务器已签好名的参数调起微信支付，返回请求是否发给了微信
     */
    public boolean toWXPayNotSign(Context context) {
        // A new API object is created and registered with the builder's appId on every call; the
        // appId comes from registerApp, not from this factory call.
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp(builder.appId);
        PayReq request = new PayReq();
        request.appId = builder.appId;
        request.partnerId = builder.partnerId;
        request.prepayId = builder.prepayId;
        request.packageValue = builder.packageValue;
        request.nonceStr = builder.nonceStr;
        request.timeStamp = builder.timeStamp;
        // Each value is copied unchanged, so any builder field that was never set reaches the
        // request as null.
        request.sign = builder.sign;
        // true only means the request was handed to WeChat; the payment outcome arrives separately
        // as an onResp call, such as the one WXPayEntryActivity handles.
        return api.sendReq(request);
    }

    /**
     * Every setter returns this so calls can be chained; none of them checks for null or empty
     * values.
     */
    public static class PayParamsBuilder {

        private String appId;
        private String partnerId;
        private String prepayId;
        private String packageValue;
        private String nonceStr;
        private String timeStamp;
        private String sign;

        public PayParamsBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public PayParamsBuilder setPartnerId(String partnerId) {
            this.partnerId = partnerId;
            return this;
        }

        public PayParamsBuilder setPrepayId(String prepayId) {
            this.prepayId = prepayId;
            return this;
        }

        public PayParamsBuilder setPackageValue(String packageValue) {
            this.packageValue = packageValue;
            return this;
        }

        public PayParamsBuilder setNonceStr(String nonceStr) {
            this.nonceStr = nonceStr;
            return this;
        }

        public PayParamsBuilder setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public PayParamsBuilder setSign(String sign) {
            this.sign = sign;
            return this;
        }

        public WXPayUtils build() {
            return new WXPayUtils(this);
        }
    }
}
