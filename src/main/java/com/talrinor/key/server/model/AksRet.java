package com.talrinor.key.server.model;

import java.io.Serializable;

/**
 * 类说明：批量加解密的单条结果，code 为 "success" 或 "fail"
 */
public class AksRet implements Serializable {

	private static final long serialVersionUID = 2931645017264811452L;
	private String code;
	private byte[] data;

	public AksRet(String code, byte[] data) {
		this.code = code;
		this.data = data;
	}

	public String getCode() {
		return code;
	}

	public byte[] getData() {
		return data;
	}
}
