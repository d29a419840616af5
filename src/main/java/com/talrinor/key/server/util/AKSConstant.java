package com.talrinor.key.server.util;

import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 类说明：SDK 常量
 */
public final class AKSConstant {

	private AKSConstant() {
	}

	/** 心跳默认间隔（秒） */
	public static final int retryInterval = 60;

	public static final ModeEnum DEFAULT_MODE = ModeEnum.MODE_ECB;

	/** 带版本号密文的模式，其解密使用 DEFAULT_MODE */
	public static final ModeEnum DEFAULT_MODE_VERSION = ModeEnum.MODE_ECB;

	public static final PaddingEnum DEFAULT_PADDING = PaddingEnum.PADDING_PKCS7;

	/** 对称数字信封的默认对称算法 */
	public static final AlgEnum DEFAULT_ALG = AlgEnum.ALG_AES;

	/**
	 * 服务端返回后需降级到本地动态库（被动离线）的错误码。
	 * 真实取值由服务端约定，代码中无从得知；此处取最简单的一组：密码机不可用、服务端超时。
	 */
	public static final Set<String> errorcodes = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"AKS9910001", "AKS9910002")));

	/**
	 * 使 init() 转为离线初始化的认证错误码。
	 * 真实取值由服务端约定；此处取最简单的一个：认证服务不可用。
	 */
	public static final Set<String> authCodes = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"AKS9914001")));

	/** 标准 SHA-256 DigestInfo 前缀（带 NULL 参数） */
	public static final byte[] HASH_PREFIX_SHA256_STANDARD = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
			0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

	/** 非标准 SHA-256 DigestInfo 前缀（无 NULL 参数） */
	public static final byte[] HASH_PREFIX_SHA256 = { 0x30, 0x2f, 0x30, 0x0b, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65,
			0x03, 0x04, 0x02, 0x01, 0x04, 0x20 };

	public static final byte[] HASH_PREFIX_SHA1 = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00,
			0x04, 0x14 };

	public static final byte[] HASH_PREFIX_MD5 = { 0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
			(byte) 0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10 };

	/** appVerify 中 AES-CBC 的默认 IV（需与客户端一致） */
	public static final byte[] default_iv = "0102030405060708".getBytes();
}
