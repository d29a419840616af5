/*
 * Serializable holder that pairs a monitor time, kept as an unparsed string, with a LogLevelEnum
 * level. Both fields start null until their setters run.
 */
package com.talrinor.key.server.model;

import java.io.Serializable;

public class Log implements Serializable{
	
	private static final long serialVersionUID = 6545947780704526785L;
	
	private String monitorTime;
	private LogLevelEnum logLevel;
	
	public String getMonitorTime() {
		return monitorTime;
	}
	public void setMonitorTime(String monitorTime) {
		this.monitorTime = monitorTime;
	}
	public LogLevelEnum getLogLevel() {
		return logLevel;
	}
	public void setLogLevel(LogLevelEnum logLevel) {
		this.logLevel = logLevel;
	}
	
}
