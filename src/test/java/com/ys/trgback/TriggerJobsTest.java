/*
 * Drives the tunnel, download and upload servlets and VerifyService.authByAuthcode through Mockito
 * request and response mocks, reads the code from each JSON reply and checks the rows left in the
 * device, tunnel, file task and delivery file tables. setUp clears every TJOB and tjob- row, then
 * inserts the two devices each test starts from. The code, request and response helpers fake one
 * GET call; assertTunnel and assertTask check stored rows; rows and sql run statements through the
 * shared DBUtils pool.
 */
package com.ys.trgback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alibaba.druid.support.json.JSONUtils;
import com.alibaba.druid.util.JdbcUtils;
import com.sun.net.httpserver.HttpServer;
import com.ys.trgback.domain.Device;
import com.ys.trgback.service.VerifyService;
import com.ys.trgback.servlet.DownloadTriggerServlet;
import com.ys.trgback.servlet.TriggerBackServlet;
import com.ys.trgback.servlet.UploadTriggerServlet;
import com.ys.util.DBUtils;
import com.ys.util.HexUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs each job through its servlet as the container calls it, against the MariaDB of db.properties.
 * Devices with a udp:// url_req need no listener; the HTTP device points at a closed port.
 */
public class TriggerJobsTest {
    /**
     * Both serials start with TJOB so the LIKE 'TJOB%' cleanup removes them; TJOB9, used below, is
     * never inserted and so is an unknown device.
     */
    private static final String SN = "TJOB1";
    private static final String SN_DOWN = "TJOB2";

    @BeforeEach
    public void setUp() throws Exception {
        // Clears the previous run's rows first, so inserts don't collide and assertTask's
        // single-row check starts from zero tasks.
        for (String table : new String[]{"tbl_acs_device", "tbl_acs_ssh_tunnel", "tbl_acs_file_task"}) {
            sql("DELETE FROM `" + table + "` WHERE sn LIKE 'TJOB%'");
        }
        sql("DELETE FROM tbl_acs_delivery_file WHERE file_name LIKE 'tjob-%'");
        // Port 9 on loopback: a datagram is sent without any handshake, so the trigger for SN
        // succeeds whether or not anything is bound there.
        addDevice(SN, "udp://127.0.0.1:9");
        // ServerSocket(0) takes a free port and is closed before the insert, so nothing listens
        // there and connecting to SN_DOWN is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            addDevice(SN_DOWN, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
    }

    @Test
    public void createStoresPunchTunnelAndTriggersDevice() throws Exception {
        // No expire parameter is sent, so the default of 30 minutes applies.
        assertEquals(0, code(new TriggerBackServlet(), "action", "create", "sn", SN, "token", "tok-" + SN));
        assertTunnel(SN, "punch", 30);
        assertEquals(1, device(SN).get("trigger_event"));
    }

    @Test
    public void extendKeepsConnectedTunnelAndSetsExpiry() throws Exception {
        // Seeds a connected tunnel so the test shows extend keeps that state instead of setting
        // punch.
        sql("INSERT INTO tbl_acs_ssh_tunnel (sn, state, gmt_create) VALUES (?, 'connected', 1)", SN);
        // Action names match regardless of case: Extend here, BROKEN below, create elsewhere.
        assertEquals(0, code(new TriggerBackServlet(), "action", "Extend", "sn", SN, "token", "tok-" + SN, "expire", "120"));
        assertTunnel(SN, "connected", 120);
        assertEquals(1, device(SN).get("trigger_event"));
    }

    @Test
    public void brokenClosesTunnel() throws Exception {
        sql("INSERT INTO tbl_acs_ssh_tunnel (sn, state, gmt_create) VALUES (?, 'connected', 1)", SN);
        assertEquals(0, code(new TriggerBackServlet(), "action", "BROKEN", "sn", SN, "token", "tok-" + SN));
        // Broken sets the expiry to now, 0 minutes, and trigger_event to 2, against 1 for create
        // and extend.
        assertTunnel(SN, "closing", 0);
        assertEquals(2, device(SN).get("trigger_event"));
    }

    @Test
    public void expireOutsideRangeGivesThirtyMinutes() throws Exception {
        // Pairs of sent expire and expected minutes: 60 and 1440 are kept, while 5, 2000 and a
        // non-number all fall back to 30.
        String[][] cases = {{"60", "60"}, {"1440", "1440"}, {"5", "30"}, {"2000", "30"}, {"abc", "30"}};
        for (String[] c : cases) {
            // Every case creates again on the same sn and assertTunnel reads the first row, so
            // this relies on create updating that one row rather than adding another.
            assertEquals(0, code(new TriggerBackServlet(), "action", "create", "sn", SN, "token", "tok-" + SN, "expire", c[0]));
            assertTunnel(SN, "punch", Integer.parseInt(c[1]));
        }
    }

    @Test
    public void tunnelRejectsIllegalArgumentsAndWrongToken() throws Exception {
        // Each entry breaks one argument: no action, no sn, no token, the unknown action open, a
        // 13-character sn and a 129-character token.
        String[][] illegal = {
                {"sn", SN, "token", "t"}, {"action", "create", "token", "t"}, {"action", "create", "sn", SN},
                {"action", "open", "sn", SN, "token", "t"},
                {"action", "create", "sn", "TJOB123456789", "token", "t"},
                {"action", "create", "sn", SN, "token", "x".repeat(129)}};
        for (String[] params : illegal) {
            assertEquals(ErrorCode.ARGS_ILLEGAL.getCode(), code(new TriggerBackServlet(), params));
        }
        // A wrong token and an unknown sn both give AUTH_FAILED here, whereas the download servlet
        // and authByAuthcode report DEVICE_NOT_FOUND for an unknown sn.
        assertEquals(ErrorCode.AUTH_FAILED.getCode(), code(new TriggerBackServlet(), "action", "create", "sn", SN, "token", "bad"));
        assertEquals(ErrorCode.AUTH_FAILED.getCode(), code(new TriggerBackServlet(), "action", "create", "sn", "TJOB9", "token", "t"));
        // No rejected call may leave a tunnel row or move trigger_event off 0.
        assertTrue(rows("SELECT * FROM tbl_acs_ssh_tunnel WHERE sn = ?", SN).isEmpty());
        assertEquals(0, device(SN).get("trigger_event"));
    }

    @Test
    public void downloadFirmwareDeploysTask() throws Exception {
        sql("INSERT INTO tbl_acs_delivery_file (file_name, file_type) VALUES ('tjob-fw.bin', 'firmware')");
        // file_id is read back rather than fixed, because the table assigns it on insert.
        Object fileId = rows("SELECT file_id FROM tbl_acs_delivery_file WHERE file_name = 'tjob-fw.bin'").get(0).get("file_id");
        assertEquals(0, code(new DownloadTriggerServlet(), "sn", SN, "token", "tok-" + SN, "type", "firmware", "name", "tjob-fw.bin"));
        assertTask(fileId, "download", "delivery_upgrade_file");
    }

    @Test
    public void downloadRejectsWrongTokenUnknownDeviceAndFile() throws Exception {
        sql("INSERT INTO tbl_acs_delivery_file (file_name, file_type) VALUES ('tjob-app.apk', 'app'), ('tjob-fw.bin', 'firmware')");
        // The replies show the order of checks: no parameters gives ARGS_ILLEGAL, then an unknown
        // sn DEVICE_NOT_FOUND before any token check, then a missing token AUTH_FAILED.
        assertEquals(ErrorCode.ARGS_ILLEGAL.getCode(), code(new DownloadTriggerServlet()));
        assertEquals(ErrorCode.DEVICE_NOT_FOUND.getCode(), code(new DownloadTriggerServlet(), "sn", "TJOB9"));
        assertEquals(ErrorCode.AUTH_FAILED.getCode(), code(new DownloadTriggerServlet(), "sn", SN, "type", "firmware", "name", "tjob-fw.bin"));
        // The name exists but its stored type is app, not the requested firmware, so the lookup by
        // type and name finds nothing.
        assertEquals(ErrorCode.DELIVERYFILE_NOT_FOUND.getCode(),
                code(new DownloadTriggerServlet(), "sn", SN, "token", "tok-" + SN, "type", "firmware", "name", "tjob-app.apk"));
        // The app file is found, yet deploying a task for it fails.
        assertEquals(ErrorCode.DEPLOY_TASK_FAILED.getCode(),
                code(new DownloadTriggerServlet(), "sn", SN, "token", "tok-" + SN, "type", "app", "name", "tjob-app.apk"));
        // None of these failures may leave a file task behind.
        assertTrue(rows("SELECT * FROM tbl_acs_file_task WHERE sn = ?", SN).isEmpty());
    }

    @Test
    public void uploadConfigDeploysTask() throws Exception {
        // The wrong token is tried first and must leave no task, since assertTask below expects
        // exactly one row.
        assertEquals(ErrorCode.AUTH_FAILED.getCode(), code(new UploadTriggerServlet(), "sn", SN, "token", "bad", "type", "config_file"));
        assertEquals(0, code(new UploadTriggerServlet(), "sn", SN, "token", "tok-" + SN, "type", "config_file"));
        // A config upload has no delivery file, so its task carries file_id -1.
        assertTask(-1, "upload", "upload_configuration");
    }

    @Test
    public void unreachableDeviceGetsFailureReplies() throws Exception {
        // With url_req cleared SN has no address to reach, while SN_DOWN's port refuses
        // connections.
        sql("UPDATE tbl_acs_device SET url_req = NULL WHERE sn = ?", SN);
        for (String sn : new String[]{SN, SN_DOWN}) {
            assertEquals(ErrorCode.ESTABLISH_TUNNEL_FAILED.getCode(),
                    code(new TriggerBackServlet(), "action", "create", "sn", sn, "token", "tok-" + sn));
            // The tunnel row is stored as punch even though the trigger failed, so a failed
            // trigger does not undo it.
            assertTunnel(sn, "punch", 30);
            // These calls send no type or name and still get TRIGGER_CONNECT_FAILED, so reaching
            // the device is checked before those arguments.
            assertEquals(ErrorCode.TRIGGER_CONNECT_FAILED.getCode(), code(new DownloadTriggerServlet(), "sn", sn, "token", "tok-" + sn));
            assertEquals(ErrorCode.TRIGGER_CONNECT_FAILED.getCode(), code(new UploadTriggerServlet(), "sn", sn, "token", "tok-" + sn));
        }
    }

    @Test
    public void connectionRequestCarriesCredentials() throws Exception {
        // Fake device on a free loopback port: it answers 200 only to that exact Authorization
        // header and 401 to anything else, sending the challenge header either way.
        HttpServer device = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        device.createContext("/", exchange -> {
            // "Basic " + base64("cpe:cpe")
            boolean ok = "Basic Y3BlOmNwZQ==".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"cpe\"");
            exchange.sendResponseHeaders(ok ? 200 : 401, -1);
            exchange.close();
        });
        device.start();
        // Loopback socket on a free port that catches the UDP connection request.
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            sql("UPDATE tbl_acs_device SET url_req = ? WHERE sn = ?", "http://127.0.0.1:" + device.getAddress().getPort() + "/", SN);
            // The fake device gives 200 only with cpe:cpe credentials, so a 0 reply here rests on
            // the request carrying them.
            assertEquals(0, code(new UploadTriggerServlet(), "sn", SN, "token", "tok-" + SN));

            sql("UPDATE tbl_acs_device SET url_req = ? WHERE sn = ?", "udp://127.0.0.1:" + udp.getLocalPort(), SN);
            assertEquals(0, code(new UploadTriggerServlet(), "sn", SN, "token", "tok-" + SN));
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            // After 3 seconds with no datagram, receive throws SocketTimeoutException instead of
            // hanging the test.
            udp.setSoTimeout(3000);
            udp.receive(packet);
            String req = new String(packet.getData(), 0, packet.getLength());
            Map<String, String> q = new HashMap<>();
            // Takes the text between the first ? and the next space, as in a request line GET
            // /?a=1&b=2 HTTP/1.1, and splits it into key and value pairs.
            for (String kv : req.substring(req.indexOf('?') + 1, req.indexOf(' ', req.indexOf('?'))).split("&")) {
                q.put(kv.split("=")[0], kv.split("=")[1]);
            }
            // The datagram must come from local port 3478, so the sender binds that port rather
            // than a free one.
            assertEquals(3478, packet.getPort());
            assertEquals("cpe", q.get("un"));
            assertEquals(q.get("ts"), q.get("id"));
            // Recomputes sig as lowercase hex of HMAC-SHA1 keyed with cpe over ts, id, the
            // username cpe and cn joined in that order.
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec("cpe".getBytes(), "HmacSHA1"));
            String data = q.get("ts") + q.get("id") + "cpe" + q.get("cn");
            assertEquals(HexUtils.cvtHex(mac.doFinal(data.getBytes())), q.get("sig"));
            // 40 hex digits are the 20 bytes of an SHA-1 MAC; cn must be 32 hex digits, that is 16
            // bytes.
            assertTrue(q.get("sig").matches("[0-9a-f]{40}") && q.get("cn").matches("[0-9a-f]{32}"));

            // A failed send must not keep local port 3478 bound.
            sql("UPDATE tbl_acs_device SET url_req = 'udp://tjob.invalid:7547' WHERE sn = ?", SN);
            assertEquals(ErrorCode.TRIGGER_CONNECT_FAILED.getCode(), code(new UploadTriggerServlet(), "sn", SN, "token", "tok-" + SN));
            // Throws BindException if the failed send still holds port 3478, which fails the test.
            new DatagramSocket(3478).close();
        } finally {
            // In finally, so a failed assertion still stops the HTTP server.
            device.stop(0);
        }
    }

    @Test
    public void authByAuthcodeChecksSnAndToken() throws Exception {
        StringWriter out = new StringWriter();
        // On success authByAuthcode returns the device and writes nothing to the response.
        Device device = VerifyService.authByAuthcode(request("sn", SN, "token", "tok-" + SN), response(out));
        assertEquals(SN, device.getSn());
        assertEquals("", out.toString());

        // In order: missing sn, unknown sn, wrong token, missing token; on failure the method
        // returns null and writes the JSON error itself, and a missing token on a known sn gives
        // AUTH_FAILED, not ARGS_ILLEGAL.
        String[][] cases = {{"token", "t"}, {"sn", "TJOB9", "token", "t"}, {"sn", SN, "token", "bad"}, {"sn", SN}};
        ErrorCode[] expected = {ErrorCode.ARGS_ILLEGAL, ErrorCode.DEVICE_NOT_FOUND, ErrorCode.AUTH_FAILED, ErrorCode.AUTH_FAILED};
        for (int i = 0; i < cases.length; i++) {
            out = new StringWriter();
            assertNull(VerifyService.authByAuthcode(request(cases[i]), response(out)));
            assertEquals(expected[i].getCode(), ((Map<?, ?>) JSONUtils.parse(out.toString())).get("code"));
        }
    }

    /**
     * Calls service as a container would; getMethod must return GET so HttpServlet.service
     * dispatches to doGet. The code field is cast to Integer and unboxed, so a reply without code
     * throws NullPointerException.
     */
    private static int code(HttpServlet servlet, String... params) throws Exception {
        StringWriter out = new StringWriter();
        HttpServletRequest req = request(params);
        when(req.getMethod()).thenReturn("GET");
        HttpServletResponse resp = response(out);
        servlet.service(req, resp);
        return (Integer) ((Map<?, ?>) JSONUtils.parse(out.toString())).get("code");
    }

    /**
     * params alternate name and value; an unstubbed name makes the mock return null, which is how
     * a missing parameter is sent, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static HttpServletRequest request(String... params) {
        HttpServletRequest req = mock(HttpServletRequest.class);
        for (int i = 0; i < params.length; i += 2) {
            when(req.getParameter(params[i])).thenReturn(params[i + 1]);
        }
        return req;
    }

    /**
     * Every getWriter call returns the same PrintWriter over out, so all text the code under test
     * writes lands in out for parsing.
     */
    private static HttpServletResponse response(StringWriter out) throws Exception {
        HttpServletResponse resp = mock(HttpServletResponse.class);
        when(resp.getWriter()).thenReturn(new PrintWriter(out, true));
        return resp;
    }

    /**
     * Checks only the first row for sn.
     */
    private static void assertTunnel(String sn, String state, int minutes) throws Exception {
        Map<String, Object> row = rows("SELECT * FROM tbl_acs_ssh_tunnel WHERE sn = ?", sn).get(0);
        assertEquals(state, row.get("state"));
        // Expected expiry is now in epoch seconds plus minutes times 60 in long arithmetic, with 2
        // seconds of slack; 120 minutes expects now + 7200.
        long expected = System.currentTimeMillis() / 1000 + minutes * 60L;
        assertTrue(Math.abs(expected - (Long) row.get("gmt_expire")) <= 2, "gmt_expire " + row.get("gmt_expire"));
    }

    /**
     * Always looks at SN's tasks and demands exactly one, in stage wait_start with terminable yes.
     */
    private static void assertTask(Object fileId, String action, String task) throws Exception {
        List<Map<String, Object>> tasks = rows("SELECT * FROM tbl_acs_file_task WHERE sn = ?", SN);
        assertEquals(1, tasks.size());
        Map<String, Object> row = tasks.get(0);
        // Compares as Objects, so fileId must have the same boxed type the driver returns for
        // file_id.
        assertEquals(fileId, row.get("file_id"));
        assertEquals(action, row.get("action"));
        assertEquals(task, row.get("task"));
        assertEquals("wait_start", row.get("stage"));
        assertEquals("yes", row.get("terminable"));
    }

    private static void addDevice(String sn, String url) throws Exception {
        // auth_code is always tok-<sn>, the token the tests send to pass authentication.
        sql("INSERT INTO tbl_acs_device (sn, auth_code, url_req) VALUES (?, ?, ?)", sn, "tok-" + sn, url);
    }

    private static Map<String, Object> device(String sn) throws Exception {
        // First row only; a missing device makes get(0) throw IndexOutOfBoundsException.
        return rows("SELECT * FROM tbl_acs_device WHERE sn = ?", sn).get(0);
    }

    private static List<Map<String, Object>> rows(String sql, Object... args) throws Exception {
        // Arguments bind to the ? placeholders in order, through the pool shared with the code
        // under test.
        return JdbcUtils.executeQuery(DBUtils.getDataSource(), sql, args);
    }

    private static void sql(String sql, Object... args) throws Exception {
        JdbcUtils.execute(DBUtils.getDataSource(), sql, args);
    }
}
