package com.talrinor.key.server.model;

import java.util.List;

/**
 * 类说明：应用的缓存信息（token、版本、证书、授权状态）
 */
public class Cache {

	private List<CertCache> certs;
	private String serverVersion;
	private String apiVersion;
	private String token;
	private boolean status;

	public List<CertCache> getCerts() {
		return certs;
	}

	public void setCerts(List<CertCache> certs) {
		this.certs = certs;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	/** 初始化取得了会话token即视为已授权 */
	public boolean isAuthPermission() {
		return token != null && !token.isEmpty();
	}
}
