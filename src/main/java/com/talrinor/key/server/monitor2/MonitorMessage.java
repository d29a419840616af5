/*
 * Collects timing and outcome data for one monitored call in three steps: head records identity
 * and start times, tail records the status and any exception text, and beforeSend stamps the end
 * times, derives cost and clears the nano counters. Each step first asks StatusUtil whether
 * monitoring is on. tail and beforeSend ask with the appId field, which head stores only when its
 * own check passes. toString and toJson render the collected state.
 */
package com.talrinor.key.server.monitor2;

import com.talrinor.key.server.util.JSON;
import com.talrinor.key.server.util.Nets;
import com.talrinor.key.server.util.StatusUtil;

import java.io.Serializable;

public class MonitorMessage implements Serializable {

    //tcp的ip
    public static final String IP = Nets.getIp("monitor-host.example");

    //异常信息
    private String exception;

    //年月日
    private String date;

    //耗时
    private Long cost;

    //开始时间
    private Long startTimestamp;

    /**
     * Filled by head from the IP constant, which is resolved once when the class loads and shared
     * by every message.
     */
    private String ip;

    private String apiVersion;

    private String aliasName;

    private String nativeMessage;

    /**
     * Stored by head exactly as the caller passes it, null included.
     */
    private Integer paramDataLength;

    private String exceptionMessage;

    //结束时间
    private Long endTimestamp;

    //方法名字
    private String methodName;

    //类名
    private String className;

    /**
     * Set only by head, and only after the monitoring check passes. tail and beforeSend reuse this
     * value for their own checks, so they depend on head having run first.
     */
    private String appId;

    //接口返回状态
    private Short status;

    //用于计算时间
    private Long startNano;

    /**
     * Reset to null together with startNano by beforeSend once their difference is stored in cost.
     */
    private Long endNano;

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Long getCost() {
        return cost;
    }

    public void setCost(Long cost) {
        this.cost = cost;
    }

    public Long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getNativeMessage() {
        return nativeMessage;
    }

    public void setNativeMessage(String nativeMessage) {
        this.nativeMessage = nativeMessage;
    }

    public Integer getParamDataLength() {
        return paramDataLength;
    }

    public void setParamDataLength(Integer paramDataLength) {
        this.paramDataLength = paramDataLength;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public Long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(Long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        // Appends instead of replacing while the stored name is non-null and at most 2048 chars,
        // so repeated calls build a chain: "a" then "b" gives "a-b". Once the stored name grows
        // past 2048 chars, the next call starts over with only the new name.
        if (this.methodName != null && this.methodName.length() <= 2048) {
            this.methodName = this.methodName + "-" + methodName;
        } else {
            this.methodName = methodName;
        }
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Short getStatus() {
        return status;
    }

    public void setStatus(Short status) {
        this.status = status;
    }

    public Long getStartNano() {
        return startNano;
    }

    public void setStartNano(Long startNano) {
        this.startNano = startNano;
    }

    public Long getEndNano() {
        return endNano;
    }

    public void setEndNano(Long endNano) {
        this.endNano = endNano;
    }


    /**
     * When monitoring is off for appId it returns this untouched, so chained calls still work but
     * no field is filled.
     */
    public MonitorMessage head(String className,
                               String methodName,
                               String appId,
                               String aliasName,
                               final Integer paramDataLength) {

        if (!StatusUtil.getInstance().isMonitor(appId)) {
            return this;
        }
        setClassName(className);
        setMethodName(methodName);
        setAppId(appId);
        setAliasName(aliasName);
        setParamDataLength(paramDataLength);
        // Both clocks are read: the millisecond value is the recorded start time, while nanoTime
        // only serves to measure elapsed cost in beforeSend.
        setStartTimestamp(System.currentTimeMillis());
        setStartNano(System.nanoTime());
        setIp(IP);
        setApiVersion(StatusUtil.getApiVersion());
        return this;

    }

    public MonitorMessage tail(int status, String exception, String exceptionMessage) {

        if (!StatusUtil.getInstance().isMonitor(appId)) {
            return this;
        }
        // The int is narrowed to short, so values outside -32768..32767 wrap; for example, 70000
        // becomes 4464.
        setStatus((short) status);
        setException(exception);
        setExceptionMessage(exceptionMessage);
        return this;
    }

    public MonitorMessage beforeSend() {

        if (!StatusUtil.getInstance().isMonitor(appId)) {
            return this;
        }
        // End readings are taken before cost is computed so the difference covers the whole span
        // since head.
        setEndNano(System.nanoTime());
        setEndTimestamp(System.currentTimeMillis());
        Long start, end;
        // Cost is set only when head recorded a start. A second beforeSend without a new head
        // finds startNano null and keeps the old cost while still moving endTimestamp. Cost is in
        // nanoseconds, e.g. start 1000 and end 5000 give 4000.
        if ((start = getStartNano()) != null && (end = getEndNano()) != null) {
            setCost(end - start);
        }
        setStartNano(null);
        setEndNano(null);
        return this;
    }

    @Override
    public String toString() {
        // Leaves out startNano and endNano, which beforeSend clears anyway.
        return "MonitorMessage{" +
                "exception='" + exception + '\'' +
                ", date='" + date + '\'' +
                ", cost=" + cost +
                ", startTimestamp=" + startTimestamp +
                ", ip='" + ip + '\'' +
                ", apiVersion='" + apiVersion + '\'' +
                ", aliasName='" + aliasName + '\'' +
                ", nativeMessage='" + nativeMessage + '\'' +
                ", paramDataLength=" + paramDataLength +
                ", exceptionMessage='" + exceptionMessage + '\'' +
                ", endTimestamp=" + endTimestamp +
                ", methodName='" + methodName + '\'' +
                ", className='" + className + '\'' +
                ", appId='" + appId + '\'' +
                ", status=" + status +
                '}';
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }

}
