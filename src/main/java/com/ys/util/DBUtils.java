/*
 * Lazily builds one shared Druid connection pool from the db.properties classpath resource on the
 * first call and hands back that same pool afterwards; synchronized, so concurrent first calls
 * still create only one.
 */
package com.ys.util;

import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.io.InputStream;
import java.util.Properties;

import javax.sql.DataSource;

public class DBUtils {
    private static final String DB_PROPERTIES = "/db.properties";

    private static DataSource dataSource;

    public static synchronized DataSource getDataSource() {
        if (dataSource == null) {
            Properties props = new Properties();
            // A missing resource gives a null stream, props.load then throws, and the catch
            // rethrows as IllegalStateException while dataSource stays null, so a later call tries
            // again.
            try (InputStream in = DBUtils.class.getResourceAsStream(DB_PROPERTIES)) {
                props.load(in);
                dataSource = DruidDataSourceFactory.createDataSource(props);
            } catch (Exception e) {
                throw new IllegalStateException("can not create data source from " + DB_PROPERTIES, e);
            }
        }
        return dataSource;
    }
}
