/*
 * Callback contract for string-list results and a completion signal.
 */
package com.lanbedex.zww360.utils;

import java.util.List;

public interface ResultCallback {
    /**
     * 成功后返回的结果
     */
    void onResult(List<String> results);

    /**
     * 全部执行完毕之后回调
     */
    void onComplete();
}
