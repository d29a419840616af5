package com.talrinor.key.server.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 类说明：日期工具
 */
public final class DateUtil {

	private DateUtil() {
	}

	/** 当前小时，"HH"（24小时制） */
	public static String getCurrentHour() {
		return new SimpleDateFormat("HH").format(new Date());
	}

	public static String getCurrentDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
