/*
 * Mutable holder for one device's tunnel record keyed by sn, with address parts (ip, port,
 * domain), a state string and start and expiry times. In the tunnel table the tests see state
 * punch after create, connected kept after extend and closing after broken, with gmt_expire in
 * epoch seconds.
 */
package com.ys.trgback.domain;

public class DeviceTunnel {
    private String sn;
    private String ip;
    private Integer port;
    private String domain;
    private String state;
    private Long gmtStart;
    private Long gmtExpire;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Long getGmtStart() {
        return gmtStart;
    }

    public void setGmtStart(Long gmtStart) {
        this.gmtStart = gmtStart;
    }

    public Long getGmtExpire() {
        return gmtExpire;
    }

    public void setGmtExpire(Long gmtExpire) {
        this.gmtExpire = gmtExpire;
    }
}
