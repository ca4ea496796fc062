package com.ys.trgback.service;

import com.ys.trgback.cpe.DummyCpeConnector;
import com.ys.trgback.domain.Device;
import com.ys.trgback.exception.ReconnectException;

import java.io.IOException;

public class ReconnectService {
    public static boolean connect(Device device) throws ReconnectException {
        String conReqUrl = device.getUrl();
        String conReqUser = "cpe";
        String conReqPass = "cpe";
        try {
            DummyCpeConnector connector = new DummyCpeConnector(conReqUrl, conReqUser, conReqPass);
            int status = connector.requestConnection();
            return  status == 200;
        } catch (IOException e) {
            throw new ReconnectException("trigger cpe reconnecting failed.");
        }
    }
}
