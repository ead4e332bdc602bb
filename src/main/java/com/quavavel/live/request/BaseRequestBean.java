/*
 * Base request body carrying common metadata. Every instance stamps its creation time and an
 * identity from UdidUtils, and starts with fixed platform, channel, version and bundle values;
 * callers set apiName to pick the service.
 */
package com.quavavel.live.request;

import com.quavavel.live.utils.UdidUtils;

import java.io.Serializable;

/**
 * 文件描述: 请求实体类基类
 */
public class BaseRequestBean implements Serializable {
    /**
     * 请求时间
     */
    public long timestamp = System.currentTimeMillis();
    /**
     * 请求唯一码
     */
    public String uniqueNo = UdidUtils.getIdentity();
    /**
     * 平台, 值固定：22
     */
    public int platform = 22;
    /**
     * 渠道号
     */
    public Integer channel = 2001001;
    /**
     * 版本号
     */
    public String vt = "3.2.01";
    /**
     * 服务代号
     */
    public String apiName;

    /**
     * Unlike the other fields this one is private, so it can be read or changed only through
     * getBid and setBid.
     */
    private String bid = "com.souqiu.live";


    /**
     * Field initializers still run here, so timestamp and uniqueNo are captured when the object is
     * built; apiName stays null until set.
     */
    public BaseRequestBean() {
    }

    public BaseRequestBean(String apiName) {
        this.apiName = apiName;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public Integer getChannel() {
        return channel;
    }

    /**
     * channel is a boxed Integer, so null is accepted here, unlike the primitive platform.
     */
    public void setChannel(Integer channel) {
        this.channel = channel;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUniqueNo() {
        return uniqueNo;
    }

    public void setUniqueNo(String uniqueNo) {
        this.uniqueNo = uniqueNo;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public String getVt() {
        return vt;
    }

    public void setVt(String vt) {
        this.vt = vt;
    }

    public String getBid() {
        return bid;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }
}
