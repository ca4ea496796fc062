/*
 * Asks a device to connect back by sending a connection request to the URL stored on the device.
 * It uses a shared username and password that are loaded once from a classpath properties file.
 */
package com.ys.trgback.service;

import com.ys.trgback.cpe.DummyCpeConnector;
import com.ys.trgback.domain.Device;
import com.ys.trgback.exception.ReconnectException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ReconnectService {
    private static final String CPE_PROPERTIES = "/cpe.properties";

    private static final Properties CONREQ = new Properties();

    static {
        try (InputStream in = ReconnectService.class.getResourceAsStream(CPE_PROPERTIES)) {
            CONREQ.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("can not read " + CPE_PROPERTIES, e);
        }
    }

    /**
     * Returns true only for status 200. A missing property key passes a null credential on. Any
     * IOException, including one for a device without a URL, becomes a ReconnectException.
     */
    public static boolean connect(Device device) throws ReconnectException {
        String conReqUrl = device.getUrl();
        String conReqUser = CONREQ.getProperty("conreq.user");
        String conReqPass = CONREQ.getProperty("conreq.password");
        try {
            DummyCpeConnector connector = new DummyCpeConnector(conReqUrl, conReqUser, conReqPass);
            int status = connector.requestConnection();
            return  status == 200;
        } catch (IOException e) {
            throw new ReconnectException("trigger cpe reconnecting failed.");
        }
    }
}
