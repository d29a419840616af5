package com.talrinor.key.server.model;

/**
 * 
 * 类说明：付款码类型枚举类（0：二维码，1：条形码）
 * 
 */
public enum PayCodeEnum {
	PAYCODE_QR("0", "二维码"),
	PAYCODE_BAR("1", "条形码");

	/** 付款码类型 */
	private String type;
	/** 类型描述 */
	private String desc;

	PayCodeEnum(String type, String desc) {
		this.type = type;
		this.desc = desc;
	}

	public String getType() {
		return type;
	}

	public String getDesc() {
		return desc;
	}
}
