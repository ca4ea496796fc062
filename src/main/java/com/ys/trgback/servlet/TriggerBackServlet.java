/*
 * Serves /tunnel for GET and POST. It first validates the action, sn and token parameters and
 * turns expire into minutes within a fixed range. It then authenticates the device and loads the
 * device and its tunnel record, creating a PUNCH-state tunnel when none exists. The action sets
 * the tunnel's state and expiry and the device's trigger event. The device and tunnel are saved in
 * that order, and ReconnectService.connect decides whether the JSON reply is success or
 * ESTABLISH_TUNNEL_FAILED.
 */
package com.ys.trgback.servlet;

import com.alibaba.druid.util.StringUtils;
import com.ys.trgback.ErrorCode;
import com.ys.trgback.TriggerEvent;
import com.ys.trgback.TunnelState;
import com.ys.trgback.domain.Device;
import com.ys.trgback.domain.DeviceTunnel;
import com.ys.trgback.exception.DeviceCreateTunnelFailedException;
import com.ys.trgback.exception.DeviceNotFoundException;
import com.ys.trgback.exception.DeviceTunnelNotFoundException;
import com.ys.trgback.exception.ReconnectException;
import com.ys.trgback.service.DeviceService;
import com.ys.trgback.service.ReconnectService;
import com.ys.util.HttpMessageReply;
import com.ys.util.JsonMessageBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet("/tunnel")
public class TriggerBackServlet extends HttpServlet {
    private static final String ATTR_ACTION = "action";
    private static final String ATTR_DEVICE_KEY = "sn";
    private static final String ATTR_TOKEN = "token";
    private static final String ATTR_EXPIRE = "expire";

    private static final String ACTION_TUNNEL_ESTABLISH = "create";
    private static final String ACTION_TUNNEL_EXTEND_TIME = "extend";
    private static final String ACTION_TUNNEL_FORCE_QUIT = "broken";

    /**
     * Both limits are in minutes: 30 minutes up to 24*60 = 1440 minutes, one day.
     */
    private final static int TUNNEL_MIN_EXPIRE_TIME = 30;
    private final static int TUNNEL_MAX_EXPIRE_TIME = 24*60;

    private static Logger LOG = LoggerFactory.getLogger(Servlet.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        process(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        process(req, resp);
    }

    private void process(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String action = req.getParameter(ATTR_ACTION);
        String deviceKey = req.getParameter(ATTR_DEVICE_KEY);
        String token = req.getParameter(ATTR_TOKEN);
        String expireTime = req.getParameter(ATTR_EXPIRE);

        LOG.debug("action: {}, deviceKey: {}, token: {}, expire: {}", action, deviceKey, maskToken(token), expireTime);

        // The empty checks run before any length() call, so the later checks never see a null
        // action, sn or token. Expire is optional.
        if(StringUtils.isEmpty(action) || StringUtils.isEmpty(deviceKey) || StringUtils.isEmpty(token)) {
            String msg = JsonMessageBuilder.failure(
                    ErrorCode.ARGS_ILLEGAL.getCode(),
                    ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(resp, msg);
            LOG.warn("arguments is empty. action: {} sn: {} token: {}", action, deviceKey, maskToken(token));
            return;
        }

        // Only create, extend and broken are accepted, in any letter case. Any other action gets
        // ARGS_ILLEGAL.
        if(!(action.equalsIgnoreCase(ACTION_TUNNEL_ESTABLISH)
                || action.equalsIgnoreCase(ACTION_TUNNEL_FORCE_QUIT)
                || action.equalsIgnoreCase(ACTION_TUNNEL_EXTEND_TIME))) {
            String msg = JsonMessageBuilder.failure(
                    ErrorCode.ARGS_ILLEGAL.getCode(),
                    ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(resp, msg);
            LOG.warn("argument >action< illegally, value: {}", action);
            return;
        }

        // An sn of up to 12 characters passes; 13 or more is rejected as ARGS_ILLEGAL.
        if(deviceKey.length() > 12) {
            String msg = JsonMessageBuilder.failure(
                    ErrorCode.ARGS_ILLEGAL.getCode(),
                    ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(resp, msg);
            LOG.warn("argument >sn< illegally, value: {}", deviceKey);
            return;
        }

        // A token is limited to 128 characters.
        if(token.length() > 128) {
            String msg = JsonMessageBuilder.failure(
                    ErrorCode.ARGS_ILLEGAL.getCode(),
                    ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(resp, msg);
            LOG.warn("argument >token< illegally, value: {}", maskToken(token));
            return;
        }

        // expire is given in minutes; values outside the allowed range fall back to the minimum
        long time = TUNNEL_MIN_EXPIRE_TIME;
        // Worked values: 60 stays 60, 5 becomes 30, and 2000 also becomes 30, not 1440. An absent
        // or non-numeric expire, or one that is not a whole int (60.5, 1e3), gives 30.
        if(StringUtils.isNumber(expireTime)) {
            try {
                time = Integer.valueOf(expireTime);
            } catch (NumberFormatException e) {
                // A numeric string too large for an int, such as 99999999999, lands here and keeps
                // the 30-minute minimum.
                time = TUNNEL_MIN_EXPIRE_TIME;
            }
            time = (time < TUNNEL_MIN_EXPIRE_TIME || time > TUNNEL_MAX_EXPIRE_TIME
                    ? TUNNEL_MIN_EXPIRE_TIME : time);
        }

        // Authentication runs only after every argument check has passed, so malformed requests
        // never reach DeviceService.auth.
        if (!DeviceService.auth(deviceKey, token)) {
            String msg = JsonMessageBuilder.failure(
                    ErrorCode.AUTH_FAILED.getCode(),
                    ErrorCode.AUTH_FAILED.getDesc());
            HttpMessageReply.JSON(resp, msg);
            LOG.error("{} did not pass auth", deviceKey);
            return;
        }

        handleTunnelTask(resp, action, deviceKey, time);
    }

    // keeps token values out of the logs
    private static String maskToken(String token) {
        // A null or empty token is logged as it is. Any other token, whatever its length, is
        // logged as six asterisks.
        return StringUtils.isEmpty(token) ? token : "******";
    }

    private void handleTunnelTask(HttpServletResponse resp, String action, String deviceKey, long time) throws IOException {
        Device device;
        try{
            // A SQLException during the lookup is reported as DEVICE_NOT_FOUND too, so the client
            // cannot tell a database error from an unknown sn.
            device = DeviceService.findDeviceBySN(deviceKey);
        } catch (DeviceNotFoundException | SQLException e) {
            String msg = JsonMessageBuilder.failure(
                    ErrorCode.DEVICE_NOT_FOUND.getCode(),
                    ErrorCode.DEVICE_NOT_FOUND.getDesc());
            HttpMessageReply.JSON(resp, msg);
            LOG.error("device not found. sn: {}", deviceKey);
            return;
        }

        DeviceTunnel tunnel;
        try{
            tunnel = DeviceService.findDeviceTunnelBySN(deviceKey);
        } catch (DeviceTunnelNotFoundException e) {
            // With no tunnel on record, one is created and stored right away in PUNCH state, with
            // its start in epoch seconds. This happens before the action switch, so even a broken
            // request creates a tunnel and then marks it CLOSING.
            tunnel = new DeviceTunnel();
            tunnel.setSn(deviceKey);
            tunnel.setState(TunnelState.PUNCH.getState());
            tunnel.setGmtStart(Calendar.getInstance().getTimeInMillis()/1000);
            try{
                DeviceService.createDeviceTunnel(tunnel);
            } catch (DeviceCreateTunnelFailedException | SQLException exp) {
                String msg =JsonMessageBuilder.failure(
                        ErrorCode.ESTABLISH_TUNNEL_FAILED.getCode(),
                        ErrorCode.ESTABLISH_TUNNEL_FAILED.getDesc());
                HttpMessageReply.JSON(resp, msg);
                LOG.error("create device tunnel failed. ", exp);
                return;
            }
        } catch (SQLException e){
            String msg = JsonMessageBuilder.failure(
                    ErrorCode.ESTABLISH_TUNNEL_FAILED.getCode(),
                    ErrorCode.ESTABLISH_TUNNEL_FAILED.getDesc());
            HttpMessageReply.JSON(resp, msg);
            LOG.error("create device tunnel failed. ", e);
            return;
        }

        // action was validated case-insensitively, so match it the same way
        switch (action.toLowerCase(Locale.ROOT)){
            case ACTION_TUNNEL_ESTABLISH:
            case ACTION_TUNNEL_EXTEND_TIME:
                // A CONNECTED tunnel keeps its state. Any other state, including CLOSING, is reset
                // to PUNCH.
                String state = (TunnelState.CONNECTED.getState().equals(tunnel.getState())) ? tunnel.getState() : TunnelState.PUNCH.getState();
                tunnel.setState(state);
                // Expiry is the current epoch second plus the minutes times 60. With time 30, that
                // is now + 1800 seconds.
                tunnel.setGmtExpire(Calendar.getInstance().getTimeInMillis()/1000 + (time*60));
                device.setTriggerEvent(TriggerEvent.TRIGGER_TUNNEL_ESTABLISH.getCode());
                break;

            case ACTION_TUNNEL_FORCE_QUIT:
                tunnel.setState(TunnelState.CLOSING.getState());
                tunnel.setDomain(null);
                // The domain is cleared and expiry is set to the current second, so the tunnel's
                // lifetime ends at once.
                tunnel.setGmtExpire(Calendar.getInstance().getTimeInMillis()/1000);
                device.setTriggerEvent(TriggerEvent.TRIGGER_TUNNEL_CLOSING.getCode());
                break;

            // The action was already limited to the three values, so no other value arrives here.
            default:
                break;
        }

        // Both records are saved before the reconnect is tried, and they stay saved whether or not
        // the reconnect succeeds.
        DeviceService.updateDevice(device);
        DeviceService.updateDeviceTunnel(tunnel);

        boolean isSuccess;
        try{
            isSuccess = ReconnectService.connect(device);
        } catch (ReconnectException e) {
            isSuccess = false;
        }
        // A failed or thrown reconnect replies with ESTABLISH_TUNNEL_FAILED for every action,
        // including broken.
        if (false == isSuccess) {
            String responseMsg = JsonMessageBuilder.failure(
                    ErrorCode.ESTABLISH_TUNNEL_FAILED.getCode(),
                    ErrorCode.ESTABLISH_TUNNEL_FAILED.getDesc());
            HttpMessageReply.JSON(resp, responseMsg);
        } else {
            String responseMsg = JsonMessageBuilder.success();
            HttpMessageReply.JSON(resp, responseMsg);
        }

        LOG.info("trigger back tunnel {} {}", deviceKey, isSuccess);
    }
}
