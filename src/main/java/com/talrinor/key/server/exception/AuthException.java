package com.talrinor.key.server.exception;

/**
 * 类说明：认证异常（非受检），与 KeyException 平级
 */
public class AuthException extends RuntimeException {

	private static final long serialVersionUID = 4726981270913623118L;

	private final String code;

	public AuthException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
