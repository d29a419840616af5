package com.talrinor.key.server.exception;

/**
 * 类说明：密钥服务异常（非受检），code 为 AksExceptionEnum 的编码或 "AKS99" + 动态库错误码
 */
public class KeyException extends RuntimeException {

	private static final long serialVersionUID = -3617412046537104585L;

	private final String code;

	public KeyException(String code, String message) {
		super(message);
		this.code = code;
	}

	public KeyException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
