package com.talrinor.key.server.model;

/**
 * 
 * 类说明：算法枚举类（别名第二段即动态库算法编号，见 CryptUtil.getAlg）
 * 
 */
public enum AlgEnum {
	ALG_3DES("3DES", "3DES算法"),
	ALG_AES("AES128", "AES128算法"),
	ALG_AES192("AES192", "AES192算法"),
	ALG_AES256("AES256", "AES256算法"),
	ALG_SM4("SM4", "SM4算法"),
	ALG_RSA1024("RSA1024", "RSA1024算法"),
	ALG_RSA2048("RSA2048", "RSA2048算法"),
	ALG_SM2("SM2", "SM2算法");

	/** 算法编号 */
	private String code;
	/** 算法描述 */
	private String desc;

	AlgEnum(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public static AlgEnum getEnum(String code) {
		for (AlgEnum type : AlgEnum.values()) {
			if (type.code.equals(code)) {
				return type;
			}
		}
		throw new IllegalArgumentException("No enum code '" + code + "'. " + AlgEnum.class);
	}

	public String getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}
}
