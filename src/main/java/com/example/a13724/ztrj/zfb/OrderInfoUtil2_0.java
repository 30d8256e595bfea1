/*
 * Builds the parameter map for an Alipay SDK account-authorisation request and turns it into two
 * strings: the URL-encoded parameter list and a sign= entry. Both come from the same key-sorted
 * join, once with values URL-encoded and once raw, and the signature covers the raw form. The same
 * map must therefore go to both buildOrderParam and getSign, or the signature will not match the
 * parameters sent.
 */
package com.example.a13724.ztrj.zfb;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 拼装支付宝授权参数并签名
 */
public class OrderInfoUtil2_0 {

    /**
     * 授权参数
     *
     * @param pid       签约的支付宝账号对应的支付宝唯一用户号
     * @param appId     支付宝分配给开发者的应用 ID
     * @param targetId  商户标识该次用户授权请求的 ID
     * @param rsa2      true 用 RSA2（SHA256withRSA）签名，false 用 RSA（SHA1withRSA）
     */
    public static Map<String, String> buildAuthInfoMap(String pid, String appId, String targetId, boolean rsa2) {
        Map<String, String> keyValues = new HashMap<>();
        keyValues.put("app_id", appId);
        keyValues.put("pid", pid);
        keyValues.put("apiname", "com.alipay.account.auth");
        keyValues.put("method", "alipay.open.auth.sdk.code.get");
        keyValues.put("app_name", "mc");
        keyValues.put("biz_type", "openservice");
        keyValues.put("product_id", "APP_FAST_LOGIN");
        keyValues.put("scope", "kuaijie");
        keyValues.put("target_id", targetId);
        keyValues.put("auth_type", "AUTHACCOUNT");
        // sign_type is part of the signed content, so the rsa2 flag given here must match the one
        // passed to getSign, or the declared type and the real algorithm differ.
        keyValues.put("sign_type", rsa2 ? "RSA2" : "RSA");
        return keyValues;
    }

    /**
     * 按 key 排序、值做 URL 编码后用 & 拼接的参数串
     */
    public static String buildOrderParam(Map<String, String> map) {
        // Values are URL-encoded but keys are not, e.g. {b: "x y", a: "1"} gives a=1&b=x+y.
        return join(map, true);
    }

    /**
     * 对按 key 排序的原始参数串签名，返回 sign=URL编码后的签名
     *
     * @param rsaKey PKCS8 格式、Base64 编码的私钥
     */
    public static String getSign(Map<String, String> map, String rsaKey, boolean rsa2) {
        // The signed content is the unencoded join; for the same map that is a=1&b=x y.
        String content = join(map, false);
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // below turns into the same invalid-key error as a key that fails to parse.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(rsaKey, Base64.DEFAULT));
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            Signature signature = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
            signature.initSign(privateKey);
            signature.update(content.getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 on one line; URL encoding then escapes its +, / and = so
            // the signature survives as a parameter value.
            String sign = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
            return "sign=" + URLEncoder.encode(sign, "UTF-8");
        } catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
            throw new IllegalArgumentException("签名失败，私钥无效", e);
        }
    }

    private static String join(Map<String, String> map, boolean encode) {
        // Keys sort in String's natural, case-sensitive order by UTF-16 value, so "Z" comes before
        // "a".
        List<String> keys = new ArrayList<>(map.keySet());
        Collections.sort(keys);
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            String value = map.get(key);
            try {
                // A null value makes URLEncoder throw NullPointerException when encoding, and
                // appears as the text null when not encoding.
                builder.append(key).append("=").append(encode ? URLEncoder.encode(value, "UTF-8") : value);
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                throw new IllegalStateException(e);
            }
        }
        return builder.toString();
    }
}
