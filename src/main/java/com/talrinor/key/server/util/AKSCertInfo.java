package com.talrinor.key.server.util;

import java.io.Serializable;

/**
 * 类说明：证书信息（Base64、主题、序列号、签发者、剩余天数）
 */
public class AKSCertInfo implements Serializable {

	private static final long serialVersionUID = 5560233079143390518L;
	private String certB64;
	private String certDN;
	private String certSN;
	private String certIDN;
	private long certResidualTime;

	/** 由动态库 parseCert 返回的证书（Base64）填充各字段 */
	public void parseCert(String cert) {
		AKSCertInfo info = PKIHelper.getCertInfo(cert.trim().getBytes());
		this.certB64 = info.certB64;
		this.certDN = info.certDN;
		this.certSN = info.certSN;
		this.certIDN = info.certIDN;
		this.certResidualTime = info.certResidualTime;
	}

	public String getCertB64() {
		return certB64;
	}

	public void setCertB64(String certB64) {
		this.certB64 = certB64;
	}

	public String getCertDN() {
		return certDN;
	}

	public void setCertDN(String certDN) {
		this.certDN = certDN;
	}

	public String getCertSN() {
		return certSN;
	}

	public void setCertSN(String certSN) {
		this.certSN = certSN;
	}

	public String getCertIDN() {
		return certIDN;
	}

	public void setCertIDN(String certIDN) {
		this.certIDN = certIDN;
	}

	public long getCertResidualTime() {
		return certResidualTime;
	}

	public void setCertResidualTime(long certResidualTime) {
		this.certResidualTime = certResidualTime;
	}
}
