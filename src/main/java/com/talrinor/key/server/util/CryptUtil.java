package com.talrinor.key.server.util;

import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 类说明：别名与算法、模式、填充之间的换算
 * 别名格式 XXX_NN_NNN[-后缀]，第二段为算法类型：01 3DES，02 AES128，03 AES192，04 AES256，05 SM4，
 * 11 RSA1024，12 RSA2048，13 SM2；该编号同时是动态库的算法编号
 */
public final class CryptUtil {

	/** 历史 DES 密码的解码密钥（遗留数据所用，需与服务端一致） */
	private static final byte[] LEGACY_DES_KEY = "AKS@2018".getBytes(StandardCharsets.US_ASCII);

	static {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private CryptUtil() {
	}

	public static String getAlgtype(String aliasName) {
		String[] segments = aliasName.split("_");
		if (segments.length < 3) {
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "aliasName = " + aliasName);
		}
		return segments[1];
	}

	public static AlgEnum getAlgByAliasName(String aliasName) {
		switch (getAlgtype(aliasName)) {
		case "01":
			return AlgEnum.ALG_3DES;
		case "02":
			return AlgEnum.ALG_AES;
		case "03":
			return AlgEnum.ALG_AES192;
		case "04":
			return AlgEnum.ALG_AES256;
		case "05":
			return AlgEnum.ALG_SM4;
		case "11":
			return AlgEnum.ALG_RSA1024;
		case "12":
			return AlgEnum.ALG_RSA2048;
		case "13":
			return AlgEnum.ALG_SM2;
		default:
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "aliasName = " + aliasName);
		}
	}

	/** 动态库算法编号 = 别名类型编号 */
	public static int getAlg(AlgEnum alg) {
		switch (alg) {
		case ALG_3DES:
			return 1;
		case ALG_AES:
			return 2;
		case ALG_AES192:
			return 3;
		case ALG_AES256:
			return 4;
		case ALG_SM4:
			return 5;
		case ALG_RSA1024:
			return 11;
		case ALG_RSA2048:
			return 12;
		default:
			return 13;
		}
	}

	/** 动态库模式编号：ECB 1，CBC 2（GCM 为 3） */
	public static int getMode(ModeEnum mode) {
		return mode == ModeEnum.MODE_CBC ? 2 : 1;
	}

	/** 动态库填充编号：NoPadding 0，PKCS5 1，PKCS7 2，PKCS1 3 */
	public static int getPadding(PaddingEnum padding) {
		switch (padding) {
		case PADDING_NOPADDING:
			return 0;
		case PADDING_PKCS5:
			return 1;
		case PADDING_PKCS7:
			return 2;
		default:
			return 3;
		}
	}

	public static PaddingEnum getPaddingByAliasName(String aliasName) {
		return getPaddingByAlg(getAlgByAliasName(aliasName));
	}

	/** 对称算法默认 PKCS7，非对称默认 PKCS1 */
	public static PaddingEnum getPaddingByAlg(AlgEnum alg) {
		return isAsymmetric(alg) ? PaddingEnum.PADDING_PKCS1 : PaddingEnum.PADDING_PKCS7;
	}

	private static boolean isAsymmetric(AlgEnum alg) {
		return alg == AlgEnum.ALG_RSA1024 || alg == AlgEnum.ALG_RSA2048 || alg == AlgEnum.ALG_SM2;
	}

	public static String getAliasNameByAlg(AlgEnum alg) {
		return String.format("eee_%02d_001", getAlg(alg));
	}

	/** JCA 密钥算法名 */
	public static String getAlgorithmString(AlgEnum alg) {
		switch (alg) {
		case ALG_3DES:
			return "DESede";
		case ALG_SM4:
			return "SM4";
		case ALG_RSA1024:
		case ALG_RSA2048:
			return "RSA";
		case ALG_SM2:
			return "SM2";
		default:
			return "AES";
		}
	}

	public static String getAlgorithmString(AlgEnum alg, ModeEnum mode, PaddingEnum padding) {
		return getAlgorithmString(alg) + "/" + mode.getCode() + "/" + padding.getCode();
	}

	/** 对称密钥长度（字节） */
	public static int getKeyLength(AlgEnum alg) {
		switch (alg) {
		case ALG_3DES:
		case ALG_AES192:
			return 24;
		case ALG_AES256:
			return 32;
		default:
			return 16;
		}
	}

	/** keyLength 为字节数 */
	public static Key generateKey(AlgEnum alg, int keyLength) throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance(getAlgorithmString(alg), BouncyCastleProvider.PROVIDER_NAME);
		generator.init(keyLength * 8);
		return generator.generateKey();
	}

	/** 分组密码密文长度：PKCS5/7 补齐到下一个分组，NoPadding 不变 */
	public static int getEncryptedDataLength(String aliasName, PaddingEnum padding, int plainLen) {
		if (padding == PaddingEnum.PADDING_NOPADDING) {
			return plainLen;
		}
		int blockSize = getAlgByAliasName(aliasName) == AlgEnum.ALG_3DES ? 8 : 16;
		return (plainLen / blockSize + 1) * blockSize;
	}

	/** 解码历史 DES 加密的密码（十六进制密文，DES/ECB/PKCS5），非此格式时抛出异常 */
	public static String decodePwdDesType(String desHex) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(LEGACY_DES_KEY, "DES"));
		return new String(cipher.doFinal(ByteUtil.hexStringToBytes(desHex)), StandardCharsets.UTF_8);
	}
}
