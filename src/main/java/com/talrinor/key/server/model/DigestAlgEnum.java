package com.talrinor.key.server.model;

/**
 * 
 * 类说明：摘要算法枚举类，code 为 JCA 算法名
 * 
 */
public enum DigestAlgEnum {
	ALG_MD5("MD5", "MD5摘要算法"),
	ALG_SHA1("SHA1", "SHA1摘要算法"),
	ALG_SHA256("SHA-256", "SHA256摘要算法"),
	ALG_SHA512("SHA-512", "SHA512摘要算法"),
	ALG_SM3("SM3", "SM3摘要算法");

	/** 算法编号 */
	private String code;
	/** 算法描述 */
	private String desc;

	DigestAlgEnum(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public static DigestAlgEnum getEnum(String code) {
		for (DigestAlgEnum type : DigestAlgEnum.values()) {
			if (type.code.equals(code)) {
				return type;
			}
		}
		throw new IllegalArgumentException("No enum code '" + code + "'. " + DigestAlgEnum.class);
	}

	public String getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}
}
