package com.talrinor.key.server.util;

/**
 * 类说明：全角转半角
 */
public final class BCConvert {

	private BCConvert() {
	}

	/** 全角字符（U+FF01..U+FF5E）转半角，全角空格转空格 */
	public static String qj2bj(String src) {
		if (src == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(src.length());
		for (char c : src.toCharArray()) {
			if (c == '\u3000') {
				sb.append(' ');
			} else if (c >= '\uFF01' && c <= '\uFF5E') {
				sb.append((char) (c - 0xFEE0));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
