package com.talrinor.key.server.model;

/**
 * 
 * 类说明：各算法的分组长度（对称）或模长（RSA），单位字节
 * 
 */
public enum EncryptedDataLengthEnum {
	ALG_3DES192_LEN(8),
	ALG_AES128_LEN(16),
	ALG_AES192_LEN(16),
	ALG_AES256_LEN(16),
	ALG_SM4_LEN(16),
	ALG_RSA1024_LEN(128),
	ALG_RSA2048_LEN(256);

	private int len = 0;

	EncryptedDataLengthEnum(int len) {
		this.len = len;
	}

	public int getLen() {
		return len;
	}
}
