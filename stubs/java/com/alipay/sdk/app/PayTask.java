// Plain stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask). Billing: every payment answers unpaid
// (resultStatus "6001", as when the user leaves the payment), and nothing can make it pay.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "");
        return result;
    }
}
