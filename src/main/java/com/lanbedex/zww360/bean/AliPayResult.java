/*
 * Turns a string map of payment result fields into four read-only values, matched by exact key in
 * the constructor and exposed through getters and a toString summary.
 */
package com.lanbedex.zww360.bean;

import android.text.TextUtils;

import java.util.Map;

public class AliPayResult {
    private String resultStatus;
    private String memo;
    private String result;
    private String outtradeno;

    /**
     * A null map leaves all four fields null. Keys other than the four known ones are ignored, and
     * a key that is absent leaves its field null.
     */
    public AliPayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }

        for (String key : rawResult.keySet()) {
            if (TextUtils.equals(key, "resultStatus")) {
                resultStatus = rawResult.get(key);
            } else if (TextUtils.equals(key, "result")) {
                result = rawResult.get(key);
            } else if (TextUtils.equals(key, "memo")) {
                memo = rawResult.get(key);
            }else if (TextUtils.equals(key,"outtradeno")){
                outtradeno= rawResult.get(key);
            }
        }
    }

    @Override
    public String toString() {
        // Fields never set print as the text null. For example, a map holding only memo=ok gives
        // outtradeno={null};resultStatus={null};memo={ok};result={null}.
        return "outtradeno={"+outtradeno+"};resultStatus={" + resultStatus + "};memo={" + memo
                + "};result={" + result + "}";
    }

    /**
     * @return the resultStatus
     */
    public String getResultStatus() {
        return resultStatus;
    }


    /**
     * @return the memo
     */
    public String getMemo() {
        return memo;
    }


    /**
     * @return the result
     */
    public String getResult() {
        return result;
    }
    public String getOuttradeno() {
        return outtradeno;
    }
}
