/*
 * Serializable per-login record holding an operator name and password, a user type, a token, an IP
 * string, an offline status, a list of Key aliases and version strings. String fields start empty
 * rather than null, and the user type defaults to DEV_CRYPTO. Either constructor therefore yields
 * usable values before any setter runs, except aliases, which stays null until setAliases.
 */
package com.talrinor.key.server.model;

import java.io.Serializable;
import java.util.List;

public class Session implements Serializable{
    
	private static final long serialVersionUID = 1598718722336610916L;
	private String optName = "";
    private String optPwd = "";
    private UserEnum userType = UserEnum.DEV_CRYPTO;
    private String token = "";
    private String ip = "";
    private String offlineStatus = "";
    /**
     * Stores whatever list setAliases is given without copying it, so holders of that list share
     * changes with this session.
     */
    private List<Key> aliases = null;
    private String apiVersion = "";
    private String serverVersion = "";
    
    public Session() {
    }
    
    public Session(String optName, String optPwd) {
    	this.optName = optName;
    	this.optPwd = optPwd;
    }
    
    public String getOptName() {
        return optName;
    }
    public void setOptName(String optName) {
        this.optName = optName;
    }
    public String getOptPwd() {
        return optPwd;
    }
    public void setOptPwd(String optPwd) {
        this.optPwd = optPwd;
    }
    
    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = token;
    }
    public UserEnum getUserType() {
        return userType;
    }
    public void setUserType(UserEnum userType) {
        this.userType = userType;
    }
    public String getIp() {
        return ip;
    }
    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getOfflineStatus() {
        return offlineStatus;
    }

    /**
     * This is the only writer for offlineStatus in this class; it takes the plain name setStatus.
     */
    public void setStatus(String status){
       
        this.offlineStatus = status;
    }

	public List<Key> getAliases() {
		return aliases;
	}

	public void setAliases(List<Key> aliases) {
		this.aliases = aliases;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}
    
}
