package com.talrinor.key.server.util;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * 类说明：字符串工具
 */
public final class StringUtil {

	private static final Pattern BASE64 = Pattern.compile("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$");

	private StringUtil() {
	}

	/** 当前进程号 */
	public static String getPid() {
		return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
	}

	public static boolean isBase64(String str) {
		if (str == null || str.isEmpty()) {
			return false;
		}
		return BASE64.matcher(str.replaceAll("\\s", "")).matches();
	}

	public static boolean isBase64(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return false;
		}
		return isBase64(new String(bytes, StandardCharsets.ISO_8859_1));
	}
}
