/*
 * Sends a connection request to a device, either as a single UDP datagram or as an HTTP GET,
 * chosen by the URL scheme. The constructor stores the target URL and credentials, and
 * requestConnection picks the transport and returns a status code. The UDP path signs a timestamp,
 * the username and a random nonce with HMAC-SHA1 keyed by the password, then packs them into an
 * HTTP-style request line. The HTTP path leaves authentication to the client's credential
 * handling.
 */
package com.ys.trgback.cpe;

import com.ys.util.HexUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyCpeConnector {

    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    private static final Logger LOG = LoggerFactory.getLogger(DummyCpeConnector.class);

    private final String url;
    private final String username;
    private final String password;

    public DummyCpeConnector(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public int requestConnection() throws IOException {
        final String conReqUser = getConReqUser();
        final String conReqPass = getConReqPass();
        if (url == null) {
            throw new IOException();
        }
        int status;
        if (url.startsWith("udp://")) {
            status = requestConnectionUDP(url, conReqUser, conReqPass);
        } else {
            status = requestConnectionHttp(url, conReqUser, conReqPass);
        }
        return status;
    }

    private int requestConnectionUDP(String url, String user, String pass) throws IOException {
        LOG.debug("requestConnectionUDP {} {}", url, user);
        // Reuse is enabled before the bind because it only takes effect on an unbound socket; the
        // request always leaves from local port 3478.
        try (DatagramSocket s = new DatagramSocket(null)) {
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(3478));

            // The millisecond timestamp and the hex form of the 16 random nonce bytes both feed
            // the signed data and the query string.
            String ts = Long.toString(Calendar.getInstance().getTimeInMillis());
            SecureRandom rnd = new SecureRandom();
            byte[] nonceArray = new byte[16];
            rnd.nextBytes(nonceArray);

            String cn = HexUtils.cvtHex(nonceArray);
            url = url.substring(6);

            // u[0] is the host and u[1] must be a bare port number, or parseInt below throws
            // NumberFormatException.
            final String[] u = url.split(":");
            SecretKeySpec signingKey = new SecretKeySpec(pass.getBytes(), HMAC_SHA1_ALGORITHM);
            byte[] breq = null;
            try {
                // Get an hmac_sha1 Mac instance and initialize with the signing key
                Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
                mac.init(signingKey);
                // Compute the hmac on input data bytes
                String data = ts + ts + user + cn;
                byte[] rawHmac = mac.doFinal(data.getBytes());
                String signature = HexUtils.cvtHex(rawHmac);

                String req = "GET http://" + url + "?ts=" + ts + "&id=" + ts + "&un=" + user + "&cn=" + cn + "&sig=" + signature +
                        " HTTP/1.1\r\n\r\n";
                breq = req.getBytes();
            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                // If HMAC setup fails, breq stays null and no datagram is sent.
                e.printStackTrace();
            }
            if (breq != null) {
                DatagramPacket packet = new DatagramPacket(breq, breq.length);
                packet.setAddress(InetAddress.getByName(u[0]));
                packet.setPort(Integer.parseInt(u[1]));
                s.send(packet);
            }
        }
        // No reply is read, so 200 comes back whenever nothing above threw.
        return 200;
    }

    private int requestConnectionHttp(String url, String user, String pass) throws IOException {
        LOG.debug("requestConnectionHttp {} {}", url, user);
        CredentialsProvider credProvider = new BasicCredentialsProvider();
        // AuthScope.ANY lets the client answer an authentication challenge from any host with the
        // configured username and password.
        credProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, pass));
        // Connect and read both time out after 3000 ms, so an unreachable device makes execute
        // throw an IOException instead of blocking.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(3000).setSocketTimeout(3000).build();
        try (CloseableHttpClient httpclient = HttpClients.custom().setDefaultRequestConfig(config).
                setDefaultCredentialsProvider(credProvider).build()) {

            HttpGet httpget = new HttpGet(url);
            try (CloseableHttpResponse response = httpclient.execute(httpget)) {
                // Any HTTP status is returned as is; only transport failures throw, and
                // try-with-resources closes both the response and the client.
                return response.getStatusLine().getStatusCode();
            }
        }
    }

    private String getConReqUser() {
        return username;
    }

    private String getConReqPass() {
        return password;
    }

}
