package com.talrinor.key.server.pdf;

import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

/**
 * 类说明：RFC 3161 时间戳客户端，向配置的 TSA 地址请求时间戳，以 appId 与系统名标识调用方
 */
public class TSAClientImpl extends TSAClientBouncyCastle {

	public TSAClientImpl(String tsaUrl, String appId, String systemName) {
		super(tsaUrl, appId, systemName);
	}
}
