package com.talrinor.key.server.util;

import java.util.Base64;

/**
 * 类说明：替代 javax.xml.bind.DatatypeConverter（JDK 11 起已移除）的 Base64 / 十六进制转换
 */
public final class DatatypeConverter {

	private DatatypeConverter() {
	}

	/** 宽松的 Base64 解码：忽略换行等空白 */
	public static byte[] parseBase64Binary(String lexicalXSDBase64Binary) {
		return Base64.getMimeDecoder().decode(lexicalXSDBase64Binary);
	}

	public static String printBase64Binary(byte[] val) {
		return Base64.getEncoder().encodeToString(val);
	}

	public static byte[] parseHexBinary(String lexicalXSDHexBinary) {
		return ByteUtil.hexStringToBytes(lexicalXSDHexBinary);
	}

	/** 大写十六进制 */
	public static String printHexBinary(byte[] val) {
		return ByteUtil.binaryToHexString(val);
	}
}
