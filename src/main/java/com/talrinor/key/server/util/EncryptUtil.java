package com.talrinor.key.server.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 类说明：摘要工具
 */
public final class EncryptUtil {

	private EncryptUtil() {
	}

	/** MD5 小写十六进制 */
	public static String md5Hex(byte[] data) {
		return ByteUtil.bytesToHexString(digest("MD5", data));
	}

	public static String md5Hex(String data) {
		return md5Hex(data.getBytes(StandardCharsets.UTF_8));
	}

	/** SHA-256，Base64 编码（与客户端上送的 shaKey 比较） */
	public static String getSHA256(String data) {
		return DatatypeConverter.printBase64Binary(digest("SHA-256", data.getBytes(StandardCharsets.UTF_8)));
	}

	private static byte[] digest(String alg, byte[] data) {
		try {
			return MessageDigest.getInstance(alg).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(alg + " not available", e);
		}
	}
}
