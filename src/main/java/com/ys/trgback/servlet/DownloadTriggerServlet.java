/*
 * Handles /download_trigger the same way for GET and POST. It first authenticates the device
 * through VerifyService. When both type and name are given, it looks up the delivery file and
 * deploys a download task for the device's sn. It then asks ReconnectService to make the device
 * reconnect and replies with one JSON message. A missing delivery file or a failed deploy writes a
 * JSON failure and returns before any reconnect is tried.
 */
package com.ys.trgback.servlet;

import com.alibaba.druid.util.StringUtils;
import com.ys.trgback.ErrorCode;
import com.ys.trgback.domain.DeliveryFile;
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

@WebServlet(name = "DownloadTriggerServlet", urlPatterns = "/download_trigger")
public class DownloadTriggerServlet extends HttpServlet {
    private static final Logger LOG = LoggerFactory.getLogger(DownloadTriggerServlet.class);

    private static final String ATTR_TYPE = "type";
    private static final String ATTR_NAME = "name";
    /*
     * Optionally deploys a download task for the named delivery file, then
     * triggers the device to reconnect.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        // GET and POST both go to process, so the parameters and replies are identical for either
        // method.
        process(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }
    
    protected void process(HttpServletRequest req, HttpServletResponse resp) throws IOException{
        // The sn and token are checked first. On a null device nothing more is written here;
        // authByAuthcode is handed the response along with the request.
        Device device = VerifyService.authByAuthcode(req, resp);
        if (null == device) {
            return;
        }
        String type = req.getParameter(ATTR_TYPE);
        String name = req.getParameter(ATTR_NAME);

        // Both parameters must be non-empty for a task to be deployed. If either is missing or
        // empty, the task step is skipped without error and only the reconnect runs.
        if(!StringUtils.isEmpty(type) && !StringUtils.isEmpty(name)) {
            DeliveryFile df = TransferService.getDeliveryFile(name, type);
            if(df == null) {
                String msg = JsonMessageBuilder.failure(
                        ErrorCode.DELIVERYFILE_NOT_FOUND.getCode(),
                        ErrorCode.DELIVERYFILE_NOT_FOUND.getDesc());
                HttpMessageReply.JSON(resp, msg);
                return;
            }
            // The task is keyed on the file id and type stored in the looked-up record, not on the
            // raw request values.
            boolean isSuccess = TransferService.deployDownloadTask(df.getFile_id(), df.getFile_type(), device.getSn());
            if (false == isSuccess) {
                String msg = JsonMessageBuilder.failure(
                        ErrorCode.DEPLOY_TASK_FAILED.getCode(),
                        ErrorCode.DEPLOY_TASK_FAILED.getDesc());
                HttpMessageReply.JSON(resp, msg);
                return;
            }
        }

        boolean isSuccess;
        // A ReconnectException is folded into false, so a thrown error and a false return both
        // reply with TRIGGER_CONNECT_FAILED.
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

        // Only requests that reach the reconnect step are logged here. The early returns for auth,
        // lookup or deploy failures produce no log line.
        LOG.info("trigger back download {} {}", device.getSn(), isSuccess);

    }

}
