/*
 * Reads and writes device and tunnel rows through a pooled data source, with every statement bound
 * by position. Lookups by serial number map the first returned row into a Device or DeviceTunnel
 * and raise a not-found exception when there are no rows. auth builds on the device lookup to
 * compare a stored code with a token. Tunnel creation inserts only serial, state and start time.
 * The two update methods rewrite the trigger event or the tunnel state and times, log failures and
 * return normally.
 */
package com.ys.trgback.service;

import com.alibaba.druid.util.JdbcUtils;
import com.ys.trgback.domain.Device;
import com.ys.trgback.domain.DeviceTunnel;
import com.ys.trgback.exception.DeviceCreateTunnelFailedException;
import com.ys.trgback.exception.DeviceNotFoundException;
import com.ys.trgback.exception.DeviceTunnelNotFoundException;
import com.ys.util.DBUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceService {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceService.class);


    /**
     * Selects every device column for one serial; if several rows match, only the first is used.
     */
    private static final String SQL_FIND_DEVICE_BY_SN = "SELECT `id`, `sn`, `mac`, `model`, `firmware`, `hardware`, " +
            "`sys_ver`, `sys_web`, `app_ver`, " +
            "`app_web`, `auth_code`, `auth_type`, `state`, `trigger_event`, `event`, `url_req`, `gmt_create`, `gmt_last` FROM `tbl_acs_device` where sn = ?";

    private static final String SQL_FIND_DEVICE_TUNNEL_BY_SN = "select `sn`, `ip`, `port`, `domain`, `state`, " +
            "`gmt_create`, `gmt_expire` from `tbl_acs_ssh_tunnel` where sn = ?";

    /**
     * The insert leaves ip, port, domain and gmt_expire unset; gmt_expire can later be written by
     * updateDeviceTunnel.
     */
    private static final String SQL_CREATE_DEVICE_TUNNEL = "insert into `tbl_acs_ssh_tunnel` " +
            "(`sn`, `state`, `gmt_create`) values (?, ?, ?)";

    /**
     * Only trigger_event changes, and the row is keyed by the numeric device id rather than the
     * serial.
     */
    private static final String SQL_UPDATE_DEVICE_TRIGGER_EVENT = "update `tbl_acs_device` set " +
            "trigger_event = ? where id = ?";

    /**
     * Rewrites state, start and expiry times for every tunnel row with the given serial, leaving
     * ip, port and domain unchanged.
     */
    private static final String SQL_UPDATE_DEVICE_TUNNEL = "update `tbl_acs_ssh_tunnel` set " +
            "`state` = ?, `gmt_create` = ?, `gmt_expire` = ? where sn = ?";

    /**
     * Returns true only when a device with this serial exists and its auth code equals the token
     * exactly. A missing device, a database error or a null auth code each log and yield false.
     */
    public static boolean auth(String deviceKey, String token) {
        try {
            Device device = findDeviceBySN(deviceKey);
            return device.getAuthCode().equals(token);
        } catch (DeviceNotFoundException | SQLException | NullPointerException e) {
            LOG.error("device auth failed. ", e);
            return false;
        }
    }

    /**
     * A new Device is filled from the first result row. The casts expect Integer for id and
     * trigger_event and Long for the two time columns; any other type throws ClassCastException,
     * which is not caught here.
     */
    public static Device findDeviceBySN(String deviceKey) throws DeviceNotFoundException, SQLException {
        Device device = new Device();
        try {
            List<Map<String, Object>> result = JdbcUtils.executeQuery(DBUtils.getDataSource(), SQL_FIND_DEVICE_BY_SN, deviceKey);
            // The not-found exception is not an SQLException, so it passes the handler below
            // without being logged there.
            if (result.size() == 0) {
                throw new DeviceNotFoundException();
            }
            Map<String, Object> rs = result.get(0);
            device.setId((Integer) rs.get("id"));
            device.setSn((String) rs.get("sn"));
            device.setMac((String) rs.get("mac"));
            device.setModel((String) rs.get("model"));
            device.setFirmware((String) rs.get("firmware"));
            device.setHardware((String) rs.get("hardware"));
            device.setSysVersion((String) rs.get("sys_ver"));
            device.setSysWebVersion((String) rs.get("sys_web"));
            device.setAppVersion((String) rs.get("app_ver"));
            device.setAppWebVersion((String) rs.get("app_web"));
            device.setAuthCode((String) rs.get("auth_code"));
            device.setAuthType((String) rs.get("auth_type"));
            device.setState((String) rs.get("state"));
            device.setTriggerEvent((Integer) rs.get("trigger_event"));
            device.setEvent((String) rs.get("event"));
            device.setUrl((String) rs.get("url_req"));
            device.setGmtCreate((Long) rs.get("gmt_create"));
            device.setGmtLast((Long) rs.get("gmt_last"));
        } catch (SQLException e) {
            LOG.error("query device by sn failed. ", e);
            throw e;
        } finally {
            // Runs on success, not-found and failure alike, so every lookup logs its statement and
            // serial.
            LOG.debug("query device by sn SQL: {}, ARGS: {}", SQL_FIND_DEVICE_BY_SN, deviceKey);
        }
        return device;
    }

    /**
     * Mirrors findDeviceBySN for the tunnel table and uses the same first-row rule.
     */
    public static DeviceTunnel findDeviceTunnelBySN(String deviceKey) throws DeviceTunnelNotFoundException, SQLException {
        DeviceTunnel tunnel = new DeviceTunnel();
        try {
            List<Map<String, Object>> result = JdbcUtils.executeQuery(DBUtils.getDataSource(), SQL_FIND_DEVICE_TUNNEL_BY_SN, deviceKey);
            if (result.size() == 0) {
                throw new DeviceTunnelNotFoundException();
            }
            Map<String, Object> rs = result.get(0);
            tunnel.setSn((String) rs.get("sn"));
            tunnel.setIp((String) rs.get("ip"));
            // port must come back as an Integer and the two time columns as Long, or the cast
            // throws.
            tunnel.setPort((Integer) rs.get("port"));
            tunnel.setDomain((String) rs.get("domain"));
            tunnel.setState((String) rs.get("state"));
            // The table's gmt_create column becomes the tunnel's start time.
            tunnel.setGmtStart((Long) rs.get("gmt_create"));
            tunnel.setGmtExpire((Long) rs.get("gmt_expire"));
        } catch (SQLException e) {
            LOG.error("find device tunnel by sn failed. ", e);
            throw e;
        } finally {
            LOG.debug("find device tunnel by sn. SQL: {}, ARGS: {}", SQL_FIND_DEVICE_TUNNEL_BY_SN, deviceKey);
        }
        return tunnel;
    }

    /**
     * Binds serial, state and start time in the order of the insert's placeholders; SQL errors are
     * logged and rethrown.
     */
    public static void createDeviceTunnel(DeviceTunnel tunnel) throws DeviceCreateTunnelFailedException, SQLException {

        List<Object> obs = new ArrayList<>(3);
        obs.add(tunnel.getSn());
        obs.add(tunnel.getState());
        obs.add(tunnel.getGmtStart());

        try {
            JdbcUtils.execute(DBUtils.getDataSource(), SQL_CREATE_DEVICE_TUNNEL, obs);
        } catch (SQLException e) {
            LOG.error("create device tunnel failed. ", e);
            throw e;
        } finally {
            LOG.debug("create device tunnel SQL: {}, ARGS: {}", SQL_CREATE_DEVICE_TUNNEL, obs);
        }
    }


    /**
     * Writes only the device's trigger event by id; an SQL error is logged and not rethrown, so
     * the method returns normally either way.
     */
    public static void updateDevice(Device device) {

        // The parameter order must match the placeholders: trigger event first, then id.
        List<Object> obs = new ArrayList<>(2);
        obs.add(device.getTriggerEvent());
        obs.add(device.getId());

        try {
            JdbcUtils.execute(DBUtils.getDataSource(), SQL_UPDATE_DEVICE_TRIGGER_EVENT, obs);
        } catch (SQLException e) {
            LOG.error("update device state failed. ", e);
            return;
        } finally {
            LOG.debug("update device state SQL: {}, ARGS: {}", SQL_UPDATE_DEVICE_TRIGGER_EVENT, obs);
        }
    }

    /**
     * Updates the tunnel row by serial; as in updateDevice, an SQL error is logged and the method
     * returns normally.
     */
    public static void updateDeviceTunnel(DeviceTunnel tunnel) {

        // The list order state, start, expiry, serial follows the placeholders of
        // SQL_UPDATE_DEVICE_TUNNEL.
        List<Object> obs = new ArrayList<>(4);
        obs.add(tunnel.getState());
        obs.add(tunnel.getGmtStart());
        obs.add(tunnel.getGmtExpire());
        obs.add(tunnel.getSn());

        try {
            JdbcUtils.execute(DBUtils.getDataSource(), SQL_UPDATE_DEVICE_TUNNEL, obs);
        } catch (SQLException e) {
            LOG.error("update device tunnel failed. ", e);
            return;
        } finally {
            LOG.debug("update device tunnel SQL: {}, ARGS: {}", SQL_UPDATE_DEVICE_TUNNEL, obs);
        }
    }
}
