/*
 * Identifies PNG or PDF content by turning the bytes into an uppercase hex string and checking
 * whether it starts with one of the signature constants; isFileType builds on getFlieType, which
 * builds on byteToHexString.
 */
package com.talrinor.key.server.pdf;

/**
 * 
 * 文件校验类
 *
 */
public class FileTypeVerify {
	/**
	 * PNG校验16进制字符
	 */
	public static final String PNG = "89504E47";
	/**
	 * PDF校验16进制字符
	 */
	public static final String PDF = "255044462D312E";

	/**
	 * 将byte数组转换为十六进制字符串
	 * 
	 * @param srcBytes
	 *            byte数组
	 * @return 十六进制字符串
	 */
	public static String byteToHexString(byte[] srcBytes) {
		// Null or empty input yields null, which getFlieType passes on as an unknown type.
		if (srcBytes == null || srcBytes.length == 0) {
			return null;
		}

		StringBuilder stringBuilder = new StringBuilder();
		for (byte srcByte : srcBytes) {
			// Masking with 0xFF maps negative bytes into 0..255, so byte -119 becomes 137 and
			// prints as "89" rather than a sign-extended value.
			int v = srcByte & 0xFF;
			String hv = Integer.toHexString(v);
			// Pads one-digit values so each byte adds exactly two chars; 10 becomes "0a".
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * 判断是否是png or pdf
	 * 
	 * @param fileContent
	 *            文件内容
	 * @return 文件类型（pdf、png）
	 */
	public static String getFlieType(byte[] fileContent) {

		// 转换为大写
		String type = byteToHexString(fileContent);
		if (type == null) {
			return null;
		}
		// toHexString emits lowercase digits, so this is needed before comparing with the
		// uppercase constants.
		type = type.toUpperCase();

		if (type.startsWith(PNG)) {
			return "png";
		}

		if (type.startsWith(PDF)) {
			return "pdf";
		}

		return null;
	}

	/**
	 * 判断字节流type为文件类型
	 * 
	 * @param fileContent
	 *            字节流
	 * @param type
	 *            文件类型（pdf、png）
	 * @return true 是文件类型，false 不是文件类型
	 */
	public static boolean isFileType(byte[] fileContent, String type) {
		if (fileContent == null || fileContent.length == 0) {
			return false;
		}

		if (type == null || type.length() == 0) {
			return false;
		}

		String fileType = getFlieType(fileContent);
		if (fileType == null) {
			return false;
		}

		// Exact, case-sensitive match, so type must be the lowercase "png" or "pdf".
		return fileType.equals(type);
	}

}
