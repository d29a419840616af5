package com.talrinor.key.server.model;

import com.talrinor.key.server.exception.AksExceptionEnum;

/**
 * 类说明：按错误码查询可读的错误说明，未知错误码返回 null
 */
public class AksMessage {

	public static ErrorMessage getMessage(String code) {
		for (AksExceptionEnum e : AksExceptionEnum.values()) {
			if (e.getCode().equals(code)) {
				return new ErrorMessage(e.getCode(), e.getDesc().trim());
			}
		}
		return null;
	}
}
