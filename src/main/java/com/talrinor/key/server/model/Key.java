package com.talrinor.key.server.model;

import java.io.Serializable;

/**
 * 类说明：授权密钥（别名、密钥值、会话token）
 */
public class Key implements Serializable {

	private static final long serialVersionUID = 7391180243576642091L;
	private String alias;
	private byte[] value;
	private String token;

	public Key() {
	}

	public Key(String alias, byte[] value) {
		this.alias = alias;
		this.value = value;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public byte[] getValue() {
		return value;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
