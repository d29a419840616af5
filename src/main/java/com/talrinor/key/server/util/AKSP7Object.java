package com.talrinor.key.server.util;

import java.io.Serializable;
import java.util.List;

/**
 * 类说明：解带签名数字信封的结果：原文（Base64）与签名者证书
 */
public class AKSP7Object implements Serializable {

	private static final long serialVersionUID = -7102284465218003841L;
	private String dataB64;
	private List<AKSCertInfo> certInfos;

	public String getDataB64() {
		return dataB64;
	}

	public void setDataB64(String dataB64) {
		this.dataB64 = dataB64;
	}

	public List<AKSCertInfo> getCertInfos() {
		return certInfos;
	}

	public void setCertInfos(List<AKSCertInfo> certInfos) {
		this.certInfos = certInfos;
	}
}
