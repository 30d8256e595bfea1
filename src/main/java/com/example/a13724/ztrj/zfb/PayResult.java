/*
 * Copies the resultStatus and result entries out of the map returned by Alipay's payV2 call. A
 * null map leaves both fields null, and the getters return the raw strings without interpreting
 * them.
 */
package com.example.a13724.ztrj.zfb;

import java.util.Map;

/**
 * 支付宝 SDK 支付接口 payV2 返回的结果
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    /**
     * 状态码，9000 表示支付成功
     */
    public String getResultStatus() {
        return resultStatus;
    }

    /**
     * 同步返回的需要验证的信息
     */
    public String getResult() {
        return result;
    }
}
