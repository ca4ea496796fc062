/*
 * Authenticates an incoming request against the device table using its sn and token parameters.
 * Each failed check writes a JSON failure reply to the response and returns null, so a caller must
 * stop on null without writing a reply of its own. authByAuthcode runs the serial lookup first,
 * then compares the token with the device's stored auth code.
 */
package com.ys.trgback.service;

import com.alibaba.druid.util.StringUtils;
import com.ys.trgback.ErrorCode;
import com.ys.trgback.domain.Device;
import com.ys.trgback.exception.DeviceNotFoundException;
import com.ys.util.HttpMessageReply;
import com.ys.util.JsonMessageBuilder;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyService {

    public static final Logger LOG = LoggerFactory.getLogger(VerifyService.class);

    private static final String ATTR_DEVICE_SN = "sn";
    private static final String ATTR_TOKEN = "token";

    /**
     * An empty or absent sn gives ARGS_ILLEGAL; a database error is reported as DEVICE_NOT_FOUND,
     * the same as a missing device.
     */
    public static Device authBySn(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String sn = req.getParameter(ATTR_DEVICE_SN);
        if (StringUtils.isEmpty(sn)) {
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL.getCode(), ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(resp, msg);
            return null;
        }
        //find device
        try {
            return DeviceService.findDeviceBySN(sn);
        } catch (DeviceNotFoundException | SQLException e) {
            String msg = JsonMessageBuilder.failure(ErrorCode.DEVICE_NOT_FOUND.getCode(), ErrorCode.DEVICE_NOT_FOUND.getDesc());
            HttpMessageReply.JSON(resp, msg);
            return null;
        }
    }

    public static Device authByAuthcode(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String token = req.getParameter(ATTR_TOKEN);
        Device device = authBySn(req, resp);
        if (null == device) {
            return null;
        }

        // DeviceService.auth looks the device up again by serial; a missing token fails here as
        // AUTH_FAILED.
        if (!DeviceService.auth(device.getSn(), token)) {
            String msg = JsonMessageBuilder.failure(ErrorCode.AUTH_FAILED.getCode(), ErrorCode.AUTH_FAILED.getDesc());
            LOG.error("{} did not pass auth", device.getSn());
            HttpMessageReply.JSON(resp, msg);
            return null;
        }
        return device;
    }

}
