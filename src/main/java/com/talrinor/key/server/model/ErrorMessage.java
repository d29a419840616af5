package com.talrinor.key.server.model;

import java.io.Serializable;

/**
 * 类说明：错误码的可读说明
 */
public class ErrorMessage implements Serializable {

	private static final long serialVersionUID = -1843097632418723905L;
	private String code;
	private String message;

	public ErrorMessage(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
