/*
 * Process-wide registry of per-key Status records, held in a static ConcurrentHashMap and reached
 * through one eagerly built instance from getInstance. A record must first be stored with
 * setStatus. The other setters then change that same object in place, stamping the current time
 * and the offline, initiative, logout or monitor flags. Queries answer false or null for keys with
 * no record, and monitoring combines a global switch with the per-key flag.
 */
package com.talrinor.key.server.util;

import com.talrinor.key.server.model.Status;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 密钥服务API状态工具类
 * 全局状态管理
 */
public class StatusUtil {

	public static final String VERSION = "2.1.8";
	
	/**
	 * Read once when the class loads: monitoring is on unless aks.fmq.disable equals "true"
	 * ignoring case. Changing the property afterwards has no effect.
	 */
	public static final boolean GLOBAL_MONITOR = !"true".equalsIgnoreCase(System.getProperty("aks.fmq.disable"));

	/**
	 * Static, so every caller and thread sees the same records through the single instance.
	 */
	private static final Map<String, Status> statusMap = new ConcurrentHashMap<String, Status>();
	
	private static final StatusUtil statusUtil=new StatusUtil();
	
	private StatusUtil(){
		
	}
	
	public static StatusUtil getInstance(){
		return statusUtil;
	}

	public static String getApiVersion() {
		return VERSION;
	}

	public void setStatus(String key, Status status) {
		statusMap.put(key, status);
	}
	
	public void setStatusInitiative(String key, boolean isOffLine) {
		// The key must already be registered through setStatus, because the lookup result is used
		// without a null check. Unlike the other setters, this one marks the change as initiative.
		Status status = statusMap.get(key);
		status.setLastTime(new Date());
		status.setOffLine(isOffLine);
		status.setInitiative(true);
	}
	
	public void setOffLineStatus(String key){
		Status status = statusMap.get(key);
		// Changes only an online record, so repeated calls keep the first offline timestamp;
		// unknown keys are ignored.
		if(status != null && !status.isOffLine()){
			status.setLastTime(new Date());
			status.setOffLine(true);
			status.setInitiative(false);
		}
	}

	public void setStatusIsOffline(String key, boolean isOffLine) {
		// Same as setStatusInitiative but records the change as not initiative, and the key must
		// likewise be registered already.
		Status status = statusMap.get(key);
		 status.setLastTime(new Date());
		 status.setOffLine(isOffLine);
		 status.setInitiative(false);
	}

	@Deprecated
	public Status getStatus(String key) {
		return statusMap.get(key);
	}


	public boolean isOnLine(String key) {
		if(key==null){
			return false;
		}else {
			Status status = statusMap.get(key);
			if (status != null && !status.isOffLine()) {
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean isInitiative(String key) {
		Status status = statusMap.get(key);
		return status != null && status.isInitiative();
	}
	
	public boolean isLogout(String key){
		Status status = statusMap.get(key);
		return status != null && status.isLogout();
	}
	
	public void setLogout(String key, boolean logout){
		Status status = statusMap.get(key);
		status.setLogout(logout);
	}

	public Date getLastTime(String key){
		Status status=statusMap.get(key);
		return status == null ? null : status.getLastTime();
	}
	
	/**
	 * 查询应用日志是否需要监控
	 * <p>描述：参数aks.fmq.disable 为true则立即禁用所有应用监控，为false则按照应用配置来判断</p> 
	 * <pre>
	 * <b>参数：</b>
	 * 参数1：key 应用标识
	 * <b>返回值：</b>true 需要监控，false 不需要监控
	 * </pre>
	 *
	 */
	public boolean isMonitor(String key){
		// A null or unknown key falls back to the global switch, while a registered key is
		// monitored only when both the switch and its own flag are on. For example, with
		// aks.fmq.disable set to true every key returns false.
		if (key==null){
			return GLOBAL_MONITOR;
		} else {
			Status status=statusMap.get(key);
			if (status==null){
				return GLOBAL_MONITOR;
			}else{
				return GLOBAL_MONITOR && status.isMonitor();
			}
		}
	}
	
	/**
	 * 设置应用监控
	 * <pre>
	 * <b>参数：</b>
	 * 参数1：key 应用标识
	 * 参数2：monitor 是否监控
	 * </pre>
	 *
	 */
	public void setMonitor(String key, boolean monitor) {
		// Null and unknown keys are silently ignored, so the flag can only be set after setStatus
		// has registered the key.
		if (key == null) {
			return;
		} else {
			Status status = statusMap.get(key);
			if (status == null) {
				return;
			} else {
				status.setMonitor(monitor);
			}
		}
	}
}
