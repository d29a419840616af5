/*
 * Mutable state record holding a last-time Date and four flags. lastTime starts null, isOffLine,
 * isInitiative and logout start false, and monitor starts true. Every field is read and written
 * only through its plain getter and setter.
 */
package com.talrinor.key.server.model;

import java.util.Date;

public class Status {
	
    private Date lastTime;
	
	private boolean isOffLine;
	
	private boolean isInitiative;
	
	private boolean logout = false;
	
	/**
	 * Starts true, so a new Status counts as monitored until setMonitor(false) is called.
	 */
	private boolean monitor = true;

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    public boolean isOffLine() {
        return isOffLine;
    }

    public void setOffLine(boolean isOffLine) {
        this.isOffLine = isOffLine;
    }

    public boolean isInitiative() {
        return isInitiative;
    }

    public void setInitiative(boolean isInitiative) {
        this.isInitiative = isInitiative;
    }

    public boolean isLogout() {
        return logout;
    }

    public void setLogout(boolean logout) {
        this.logout = logout;
    }

    public boolean isMonitor() {
        return monitor;
    }

    public void setMonitor(boolean monitor) {
        this.monitor = monitor;
    }

}
