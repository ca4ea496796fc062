/*
 * Builds the reply body with Druid's JSONUtils as an object of code and desc; success is code 0
 * with desc success, failure takes any code. LinkedHashMap keeps code ahead of desc in the output.
 */
package com.ys.util;

import com.alibaba.druid.support.json.JSONUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonMessageBuilder {

    public static String success() {
        return message(0, "success");
    }

    public static String failure(int code, String desc) {
        return message(code, desc);
    }

    private static String message(int code, String desc) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("code", code);
        msg.put("desc", desc);
        return JSONUtils.toJSONString(msg);
    }
}
