package com.talrinor.key.server.util;

/**
 * 类说明：字节数组工具
 */
public final class ByteUtil {

	private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();
	private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();

	private ByteUtil() {
	}

	/** 小写十六进制 */
	public static String bytesToHexString(byte[] src) {
		return toHex(src, HEX_LOWER);
	}

	/** 大写十六进制 */
	public static String binaryToHexString(byte[] src) {
		return toHex(src, HEX_UPPER);
	}

	private static String toHex(byte[] src, char[] digits) {
		if (src == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(src.length * 2);
		for (byte b : src) {
			sb.append(digits[(b >> 4) & 0x0f]).append(digits[b & 0x0f]);
		}
		return sb.toString();
	}

	/** 十六进制（大小写均可）转字节数组 */
	public static byte[] hexStringToBytes(String hex) {
		if (hex == null) {
			return null;
		}
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("hex length is odd: " + hex.length());
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not a hex string");
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/** 大端序读取 int（动态库返回的4字节错误码） */
	public static int byteToInt(byte[] b) {
		int n = 0;
		for (int i = 0; i < b.length && i < 4; i++) {
			n = (n << 8) | (b[i] & 0xff);
		}
		return n;
	}

	public static byte[] copy(byte[] src, int offset, int length) {
		byte[] out = new byte[length];
		System.arraycopy(src, offset, out, 0, length);
		return out;
	}

	public static byte[] joinBytes(byte[]... parts) {
		int len = 0;
		for (byte[] p : parts) {
			len += p == null ? 0 : p.length;
		}
		byte[] out = new byte[len];
		int pos = 0;
		for (byte[] p : parts) {
			if (p != null) {
				System.arraycopy(p, 0, out, pos, p.length);
				pos += p.length;
			}
		}
		return out;
	}
}
