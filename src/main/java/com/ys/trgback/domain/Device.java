/*
 * Mutable holder for one device record: serial, MAC, model, firmware, hardware and version
 * strings, auth code and type, state, trigger event, url and two Long times. Only id, sn,
 * authCode, triggerEvent and url have getters, so the rest can be filled but not read back here.
 * Every field is a reference type and stays null until its setter runs.
 */
package com.ys.trgback.domain;

public class Device {
    private Integer id;
    private String sn;
    private String mac;
    private String model;
    private String firmware;
    private String hardware;
    private String sysVersion;
    private String sysWebVersion;
    private String appVersion;
    private String appWebVersion;
    /**
     * The tests store tok-<sn> in the auth_code column and send that as the token parameter; any
     * other token gets AUTH_FAILED.
     */
    private String authCode;
    private String authType;
    private String state;
    /**
     * Boxed, so getTriggerEvent can return null, and unboxing it to int without a check throws
     * NullPointerException.
     */
    private Integer triggerEvent;
    private String event;
    private String url;
    private Long gmtCreate;
    private Long gmtLast;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setSysVersion(String sysVersion) {
        this.sysVersion = sysVersion;
    }

    public void setSysWebVersion(String sysWebVersion) {
        this.sysWebVersion = sysWebVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppWebVersion(String appWebVersion) {
        this.appWebVersion = appWebVersion;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Integer getTriggerEvent() {
        return triggerEvent;
    }

    public void setTriggerEvent(Integer triggerEvent) {
        this.triggerEvent = triggerEvent;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setGmtCreate(Long gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public void setGmtLast(Long gmtLast) {
        this.gmtLast = gmtLast;
    }
}
