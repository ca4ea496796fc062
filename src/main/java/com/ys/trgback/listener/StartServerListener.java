/*
 * Logs one line when the servlet container initializes the web application context and one when it
 * destroys it, each tagged with the version string.
 */
package com.ys.trgback.listener;

import com.ys.trgback.VERSION;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
public class StartServerListener implements ServletContextListener {
    public static final Logger LOG = LoggerFactory.getLogger(StartServerListener.class);
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        LOG.info(">>>>>>>>>> Trigger Back Http Server Starting <<<<<<<<<< VERSION: {}", VERSION.getVersionNumber());
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        LOG.info(">>>>>>>>>> Trigger Back Http Server Stopping <<<<<<<<<< VERSION: {}", VERSION.getVersionNumber());
    }
}
