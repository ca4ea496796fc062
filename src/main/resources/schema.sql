CREATE TABLE IF NOT EXISTS `tbl_acs_device` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `sn` VARCHAR(12) NOT NULL,
    `mac` VARCHAR(17),
    `model` VARCHAR(64),
    `firmware` VARCHAR(64),
    `hardware` VARCHAR(64),
    `sys_ver` VARCHAR(64),
    `sys_web` VARCHAR(64),
    `app_ver` VARCHAR(64),
    `app_web` VARCHAR(64),
    `auth_code` VARCHAR(128),
    `auth_type` VARCHAR(32),
    `state` VARCHAR(32),
    `trigger_event` INT NOT NULL DEFAULT 0,
    `event` VARCHAR(64),
    `url_req` VARCHAR(255),
    `gmt_create` BIGINT,
    `gmt_last` BIGINT,
    PRIMARY KEY (`id`),
    UNIQUE KEY `uk_device_sn` (`sn`)
);

CREATE TABLE IF NOT EXISTS `tbl_acs_ssh_tunnel` (
    `sn` VARCHAR(12) NOT NULL,
    `ip` VARCHAR(64),
    `port` INT,
    `domain` VARCHAR(255),
    `state` VARCHAR(16) NOT NULL,
    `gmt_create` BIGINT,
    `gmt_expire` BIGINT,
    PRIMARY KEY (`sn`)
);

CREATE TABLE IF NOT EXISTS `tbl_acs_delivery_file` (
    `file_id` INT NOT NULL AUTO_INCREMENT,
    `file_name` VARCHAR(255) NOT NULL,
    `file_type` VARCHAR(32) NOT NULL,
    `md5` VARCHAR(32),
    `expect` VARCHAR(255),
    PRIMARY KEY (`file_id`)
);

CREATE TABLE IF NOT EXISTS `tbl_acs_file_task` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `file_id` INT NOT NULL,
    `sn` VARCHAR(12) NOT NULL,
    `action` VARCHAR(16) NOT NULL,
    `task` VARCHAR(32) NOT NULL,
    `stage` VARCHAR(16) NOT NULL,
    `terminable` VARCHAR(8) NOT NULL,
    `create_time` BIGINT,
    PRIMARY KEY (`id`)
);
