package com.talrinor.key.server.model;

import java.io.Serializable;

/**
 * 类说明：证书缓存（别名 + Base64 证书），动态库通过 JNI 以 (String, String) 构造
 */
public class CertCache implements Serializable {

	private static final long serialVersionUID = -5236021873512409823L;
	private String alias;
	private String cert;

	public CertCache(String alias, String cert) {
		this.alias = alias;
		this.cert = cert;
	}

	public String getAlias() {
		return alias;
	}

	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}
}
