/*
 * Parses the map returned by Alipay's authV2 call. The resultStatus, result and memo entries are
 * copied out, then result is split on & into key=value pairs, and only three known keys are kept.
 * A null map, or a null result entry, leaves the related fields null.
 */
package com.example.a13724.ztrj.zfb;

import java.util.Map;

/**
 * 支付宝 SDK 授权接口 authV2 返回的结果。
 * result 形如 success=true&auth_code=xxx&result_code=200&alipay_open_id=xxx
 */
public class AuthResult {

    private String resultStatus;
    private String result;
    private String memo;
    private String resultCode;
    private String authCode;
    private String alipayOpenId;

    /**
     * @param removeBrackets 是否去掉 result 中各个值两边的引号
     */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        if (result == null) {
            return;
        }
        // Splitting at the first '=' keeps any later '=' in the value, so "auth_code=a=b" gives
        // "a=b"; pairs without '=' and unknown keys are skipped, and a repeated key keeps its last
        // value.
        for (String pair : result.split("&")) {
            int index = pair.indexOf('=');
            if (index < 0) {
                continue;
            }
            String key = pair.substring(0, index);
            String value = pair.substring(index + 1);
            // Only a value that both starts and ends with a double quote loses them, so "\"200\""
            // becomes 200; a lone quote character (length 1) is kept.
            if (removeBrackets && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            if (key.equals("result_code")) {
                resultCode = value;
            } else if (key.equals("auth_code")) {
                authCode = value;
            } else if (key.equals("alipay_open_id")) {
                alipayOpenId = value;
            }
        }
    }

    /**
     * 状态码，9000 表示调用成功
     */
    public String getResultStatus() {
        return resultStatus;
    }

    /**
     * 授权结果码，200 表示授权成功
     */
    public String getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        // authCode and alipayOpenId have no getters, so this string is the only way to read them.
        return "authCode={" + authCode + "}; alipayOpenId={" + alipayOpenId + "}; resultStatus={"
                + resultStatus + "}; memo={" + memo + "}; result={" + result + "}";
    }
}
