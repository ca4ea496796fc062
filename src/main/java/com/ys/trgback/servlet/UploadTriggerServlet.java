/*
 * Serves /upload_trigger for GET and POST. The device is authenticated through VerifyService, and
 * an upload task of the requested type is deployed for its sn when a type is given. The device is
 * then asked to reconnect through ReconnectService, and the reconnect outcome decides the single
 * JSON success or failure reply.
 */
package com.ys.trgback.servlet;

import com.alibaba.druid.util.StringUtils;
import com.ys.trgback.ErrorCode;
import com.ys.trgback.domain.Device;
import com.ys.trgback.exception.ReconnectException;
import com.ys.trgback.service.ReconnectService;
import com.ys.trgback.service.TransferService;
import com.ys.trgback.service.VerifyService;
import com.ys.util.HttpMessageReply;
import com.ys.util.JsonMessageBuilder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name = "UploadTriggerServlet", urlPatterns = "/upload_trigger")
public class UploadTriggerServlet extends HttpServlet {
    private static final Logger LOG = LoggerFactory.getLogger(UploadTriggerServlet.class);

    private static final String ATTR_TYPE = "type";
    /*
     * Optionally deploys an upload task of the given type, then triggers the
     * device to reconnect.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        // GET and POST both go to process, so either method behaves identically.
        process(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }

    private void process(HttpServletRequest req, HttpServletResponse resp) throws IOException{
        // The sn and token are checked first. On a null device nothing more is written here;
        // authByAuthcode is handed the response along with the request.
        Device device = VerifyService.authByAuthcode(req, resp);
        if (null == device) {
            return;
        }

        String type = req.getParameter(ATTR_TYPE);

        // Without a type, no task is deployed and the request only triggers a reconnect.
        if(!StringUtils.isEmpty(type)) {
            // No result from deployUploadTask is inspected here, so the reply depends only on the
            // reconnect outcome.
            TransferService.deployUploadTask(device.getSn(), type);
        }

        boolean isSuccess;
        // A ReconnectException is treated like a false return, and both reply with
        // TRIGGER_CONNECT_FAILED.
        try{
            isSuccess = ReconnectService.connect(device);
        } catch (ReconnectException e) {
            isSuccess = false;
        }
        if (false == isSuccess) {
            String msg = JsonMessageBuilder.failure(
                    ErrorCode.TRIGGER_CONNECT_FAILED.getCode(),
                    ErrorCode.TRIGGER_CONNECT_FAILED.getDesc());
            HttpMessageReply.JSON(resp, msg);
        } else {
            String responseMsg = JsonMessageBuilder.success();
            HttpMessageReply.JSON(resp, responseMsg);
        }

        // Logged after the reply for every authenticated request, with the sn and the reconnect
        // result.
        LOG.info("trigger back upload {} {}", device.getSn(), isSuccess);
    }

}
