/*
 * Looks up deliverable files and queues file transfer tasks for a device in the database.
 * getDeliveryFile maps the first row that matches a name and type into a DeliveryFile, and returns
 * null when none matches or the query fails. Each deploy method inserts one task row in the
 * wait_start stage, marked terminable and stamped with the current time in seconds. They report
 * success as a boolean instead of throwing.
 */
package com.ys.trgback.service;

import com.alibaba.druid.util.JdbcUtils;
import com.ys.trgback.domain.DeliveryFile;
import com.ys.util.DBUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferService {
    public static final Logger LOG = LoggerFactory.getLogger(TransferService.class);

    public static final String SELECT_DELIVERYFILE_SQL = "SELECT `file_id`,`file_name`,`file_type`,`md5`,`expect` " +
            "FROM tbl_acs_delivery_file " +
            "WHERE `file_name`=? AND `file_type`=?";

    public static final String INSERT_FILE_TASK_SQL = "INSERT INTO `tbl_acs_file_task` " +
            "(`file_id`,`sn`,`action`,`task`,`stage`,`terminable`,`create_time`) " +
            "VALUES (?,?,?,?,?,?,?);";

    /**
     * Null means either no matching row or an SQL error; on error only the exception message is
     * logged.
     */
    public static DeliveryFile getDeliveryFile(String fileName, String type){
        DeliveryFile df = null;
        try {
            LOG.debug("get DeliveryFile sql:{}", SELECT_DELIVERYFILE_SQL, fileName, type);
            List<Map<String, Object>> result = JdbcUtils.executeQuery(DBUtils.getDataSource(),
                    SELECT_DELIVERYFILE_SQL, fileName, type);
            if (result.size() == 0){
                LOG.debug("can not get DelieveryFile {}-{}", type, fileName);
                return null;
            }
            Map<String, Object> rs = result.get(0);

            df = new DeliveryFile();
            df.setFile_id((Integer) rs.get("file_id"));
            df.setFile_name((String) rs.get("file_name"));
            df.setFile_type((String) rs.get("file_type"));
            df.setMd5((String) rs.get("md5"));
            df.setExpect((String) rs.get("expect"));
            return df;

        } catch (SQLException e) {
            LOG.error("get DeliveryFile error:{}", e.getMessage());
            return null;
        }
    }

    /**
     * Maps the type to a task name: firmware gives delivery_upgrade_file and config_file gives
     * delivery_configuration. Any other type returns false before anything is written.
     */
    public static boolean deployDownloadTask(int file_id, String type,String sn){
        // Integer division turns milliseconds into whole seconds, so 5,432 ms becomes 5.
        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
        String task;
        List<Object> obs = new ArrayList<>();
        switch (type){
            case "firmware":
                task = "delivery_upgrade_file";
                break;
            case "config_file":
                task = "delivery_configuration";
                break;
            default:
                return false;
        }
        // Values follow the insert's column order: file id, serial, action, task, stage,
        // terminable flag, creation time.
        obs.add(file_id);
        obs.add(sn);
        obs.add("download");
        obs.add(task);
        obs.add("wait_start");
        obs.add("yes");
        obs.add(currentTime);
        // SQL errors are logged with their stack trace and become false.
        try {
            LOG.debug("insert download file task {}, {}", INSERT_FILE_TASK_SQL, obs);
            JdbcUtils.execute(DBUtils.getDataSource(), INSERT_FILE_TASK_SQL, obs);
            return true;
        } catch (SQLException e) {
            LOG.error("insert file task failed",e);
            return false;
        }

    }

    /**
     * Only config_file is handled; it queues an upload_configuration task with file id -1, and
     * every other type falls through to return false.
     */
    public static boolean deployUploadTask(String sn,String type){
        Long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
        List<Object> obs = new ArrayList<>();
        switch (type){
            case "config_file":
                obs.add(-1);
                obs.add(sn);
                obs.add("upload");
                obs.add("upload_configuration");
                obs.add("wait_start");
                obs.add("yes");
                obs.add(currentTime);
                try {
                    LOG.debug("insert upload file task {}, {}", INSERT_FILE_TASK_SQL, obs);
                    JdbcUtils.execute(DBUtils.getDataSource(), INSERT_FILE_TASK_SQL, obs);
                    return true;
                } catch (SQLException e) {
                    LOG.error("insert file task failed",e);
                    return false;
                }
        }
        return false;
    }
}
