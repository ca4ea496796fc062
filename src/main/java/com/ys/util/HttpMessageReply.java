/*
 * Writes a JSON string as the response body; the content type is set before getWriter so the UTF-8
 * charset applies.
 */
package com.ys.util;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class HttpMessageReply {
    public static void JSON(HttpServletResponse resp, String msg) throws IOException {
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(msg);
    }
}
