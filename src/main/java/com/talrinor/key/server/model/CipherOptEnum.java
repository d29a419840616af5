package com.talrinor.key.server.model;

/**
 * 
 * 类说明：批量加解密操作类型
 * 
 */
public enum CipherOptEnum {
	ENCRYPT,
	DECRYPT
}
