/*
 * Static argument checks for the key service's cryptographic requests. Each check either returns
 * normally or throws a KeyException whose code and text come from AksExceptionEnum, usually after
 * logging. Alias names of the form segment_type_segment are central: checkAliasName vets the
 * middle segment, and several checks then derive the algorithm from the alias through CryptUtil to
 * choose block-length, padding and IV rules. Other methods check the length and character set of
 * tokens, wallet ids, one-time codes, status flags and MAC input. No state is kept apart from the
 * logger.
 */
package com.talrinor.key.server.util;

import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.EncryptedDataLengthEnum;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.model.RadixEnum;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Preconditions {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(Preconditions.class);

	/**
	 * Fails on the first null or zero-length string, and an empty argument list passes. The alias
	 * and token checks call this first, so their split and length calls never see null.
	 */
	public static void validate(String... args) throws KeyException {
		for (String arg : args) {
			if (arg == null || arg.length() == 0) {
				LOGGER.error("An exception occured when check argument failed");
				throw new KeyException(AksExceptionEnum.AKS_99_00001.getCode(),AksExceptionEnum.AKS_99_00001.getDesc());
			}
		}
	}

	/**
	 * Byte-array counterpart of the string check: a null or zero-length array fails with the same
	 * error code.
	 */
	public static void validate(byte[]... args) throws KeyException {
		for (byte[] arg : args) {
			if (arg == null || arg.length == 0) {
				LOGGER.error("An exception occured when check argument failed");
				throw new KeyException(AksExceptionEnum.AKS_99_00001.getCode(),AksExceptionEnum.AKS_99_00001.getDesc());
			}
		}
	}

	/**
	 * <p>描述：别名规范校验，格式为三段以"_"分隔，第二段为算法类型或pass</p>
	 */
	public static void checkAliasName(String aliasName) {
		validate(aliasName);
		// split drops trailing empty pieces, so "a_01_" yields two parts and fails the count test.
		// "a__b" yields three parts with an empty middle, which fails the next test.
		String[] nameList = aliasName.split("_");
		boolean isException = true;
		if (3 != nameList.length) {
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(),AksExceptionEnum.AKS_99_00008.getDesc() + "aliasName = " + aliasName);
		}
		// Screens only the shape: the middle part must be two characters long or be "pass" in any
		// case. The chain below then narrows two-character codes to the accepted values.
		if (2 != nameList[1].length() && !"pass".equalsIgnoreCase(nameList[1])) {
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(),AksExceptionEnum.AKS_99_00008.getDesc() + "aliasName = " + aliasName);
		}

		// The accepted type codes are 01 to 05 and 11 to 13. For example, "x_03_y" clears the
		// flag, while "x_07_y" passes the length test but leaves isException true and is rejected
		// below.
		if ("01".equalsIgnoreCase(nameList[1])) {
			isException = false;
		} else if ("02".equalsIgnoreCase(nameList[1])) {
			isException = false;
		} else if ("03".equalsIgnoreCase(nameList[1])) {
			isException = false;
		} else if ("04".equalsIgnoreCase(nameList[1])) {
			isException = false;
		} else if ("05".equalsIgnoreCase(nameList[1])) {
			isException = false;
		} else if ("11".equalsIgnoreCase(nameList[1])) {
			isException = false;
		} else if ("12".equalsIgnoreCase(nameList[1])) {
			isException = false;
		} else if ("13".equalsIgnoreCase(nameList[1])) {
			isException = false;
		} 
		
		// "pass" is allowed again here because it never matched a numeric code above.
		if (isException && !"pass".equalsIgnoreCase(nameList[1])) {
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(),AksExceptionEnum.AKS_99_00008.getDesc() + "aliasName = " + aliasName);
		}
	}

	public static void checkAliasName(String aliasName, AlgEnum alg) {
		checkAliasName(aliasName);
		// Compares the algorithm CryptUtil derives from the alias with the caller's by enum
		// identity, and any mismatch fails with the alias in the message.
		if (alg != CryptUtil.getAlgByAliasName(aliasName)) {
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(),AksExceptionEnum.AKS_99_00008.getDesc() + " aliasName = " + aliasName);
		}
	}

	public static void checkMode(ModeEnum mode, byte[] iv) {
		// Only a mode whose code is "CBC" needs an IV; for every other mode iv may be null.
		if ("CBC".equals(mode.getCode())) {
			if (null == iv || iv.length == 0) {
				LOGGER.error(AksExceptionEnum.AKS_99_00009.getDesc());
				throw new KeyException(AksExceptionEnum.AKS_99_00009.getCode(),AksExceptionEnum.AKS_99_00009.getDesc());
			}
		}
	}

	public static void checkPlaintext(String aliasName, PaddingEnum paddingEnum, byte[] srcData) {
		// Length rules apply only without padding. The algorithm is taken from the alias, and the
		// data length must be an exact multiple of that algorithm's EncryptedDataLengthEnum
		// length. Algorithms other than the five listed pass unchecked.
		if (paddingEnum.equals(PaddingEnum.PADDING_NOPADDING)) {
			boolean isException = false;
			AlgEnum alg = CryptUtil.getAlgByAliasName(aliasName);
			switch (alg) {
			case ALG_3DES:
				isException = srcData.length % EncryptedDataLengthEnum.ALG_3DES192_LEN.getLen() != 0;
				break;
			case ALG_AES:
				isException = srcData.length % EncryptedDataLengthEnum.ALG_AES128_LEN.getLen() != 0;
				break;
			case ALG_AES192:
				isException = srcData.length % EncryptedDataLengthEnum.ALG_AES192_LEN.getLen() != 0;
				break;
			case ALG_AES256:
				isException = srcData.length % EncryptedDataLengthEnum.ALG_AES256_LEN.getLen() != 0;
				break;
			case ALG_SM4:
				isException = srcData.length % EncryptedDataLengthEnum.ALG_SM4_LEN.getLen() != 0;
				break;
			default:
				break;
			}

			if (isException) {
				LOGGER.error(AksExceptionEnum.AKS_99_00075.getCode(),
						AksExceptionEnum.AKS_99_00075.getDesc() + "alg = " + alg.getCode() + ", length = " + srcData.length);
				throw new KeyException(AksExceptionEnum.AKS_99_00075.getCode(),
						AksExceptionEnum.AKS_99_00075.getDesc() + "alg = " + alg.getCode() + ", length = " + srcData.length);
			}
		}
	}

	public static void checkPlaintextAsymm(AlgEnum alg, byte[] srcData) {
		boolean isException = false;
		switch (alg) {
		case ALG_RSA1024:
			// RSA input may be at most the EncryptedDataLengthEnum length minus 11 bytes, and a
			// length exactly at that limit passes because the test is strictly greater-than. SM2
			// and any other algorithm have no upper bound here.
			isException = srcData.length > (EncryptedDataLengthEnum.ALG_RSA1024_LEN.getLen() - 11);
			break;
		case ALG_RSA2048:
			isException = srcData.length > (EncryptedDataLengthEnum.ALG_RSA2048_LEN.getLen() - 11);
			break;
		case ALG_SM2:
			isException = false;
			break;
		default:
			break;
		}
		if (isException) {
			// 非对称加密数据超长
			LOGGER.error(AksExceptionEnum.AKS_99_00084.getCode(), AksExceptionEnum.AKS_99_00084.getDesc());
			throw new KeyException(AksExceptionEnum.AKS_99_00084.getCode(), AksExceptionEnum.AKS_99_00084.getDesc() + "alg = " + alg.getCode()
					+ ", length = " + srcData.length);
		}

	}

	public static void checkEncryptedData(AlgEnum alg, byte[] encData) {
		boolean isException = false;
		// Symmetric ciphertext must first have an even length, and only then is the per-algorithm
		// rule applied. RSA and SM2 skip the evenness test.
		if (AlgEnum.ALG_RSA1024 != alg && AlgEnum.ALG_RSA2048 != alg && AlgEnum.ALG_SM2 != alg
				&& encData.length % 2 != 0) {
			isException = true;
		} else {
			switch (alg) {
			case ALG_3DES:
				// Symmetric ciphertext must be a whole multiple of its EncryptedDataLengthEnum
				// length. RSA ciphertext may not exceed its EncryptedDataLengthEnum length, and
				// SM2 is not constrained.
				isException = encData.length % EncryptedDataLengthEnum.ALG_3DES192_LEN.getLen() != 0;
				break;
			case ALG_AES:
				isException = encData.length % EncryptedDataLengthEnum.ALG_AES128_LEN.getLen() != 0;
				break;
			case ALG_AES192:
				isException = encData.length % EncryptedDataLengthEnum.ALG_AES192_LEN.getLen() != 0;
				break;
			case ALG_AES256:
				isException = encData.length % EncryptedDataLengthEnum.ALG_AES256_LEN.getLen() != 0;
				break;
			case ALG_SM4:
				isException = encData.length % EncryptedDataLengthEnum.ALG_SM4_LEN.getLen() != 0;
				break;
			case ALG_RSA1024:
				isException = encData.length > EncryptedDataLengthEnum.ALG_RSA1024_LEN.getLen();
				break;
			case ALG_RSA2048:
				isException = encData.length > EncryptedDataLengthEnum.ALG_RSA2048_LEN.getLen();
				break;
			case ALG_SM2:
				isException = false;
				break;
			default:
				break;
			}
		}
		if (isException) {
			LOGGER.error(AksExceptionEnum.AKS_99_00010.getCode(), AksExceptionEnum.AKS_99_00010.getDesc());
			throw new KeyException(AksExceptionEnum.AKS_99_00010.getCode(),
					AksExceptionEnum.AKS_99_00010.getDesc() + "alg = " + alg.getCode() + ", length = " + encData.length);
		}

	}

	/**
	 * <p>描述：校验密文长度，校验时减掉密钥版本信息的长度校验密文长度</p> 
	 */
	public static void checkEncryptedDataByVersion(AlgEnum alg, byte[] encData) {
		boolean isException = false;
		// RSA and SM2 always fall to the else branch and are rejected, so only symmetric
		// ciphertext can pass this check.
		if (AlgEnum.ALG_RSA1024 != alg && AlgEnum.ALG_RSA2048 != alg && AlgEnum.ALG_SM2 != alg ) {
				switch (alg) {
				case ALG_3DES:
					// Passes when either the length minus 21 or the full length is a whole
					// multiple, so ciphertext with or without the version prefix is accepted. It
					// fails only when both remainders are nonzero, and algorithms that are not
					// listed pass.
					isException = ((encData.length - 21) % EncryptedDataLengthEnum.ALG_3DES192_LEN.getLen() != 0)
							&& encData.length % EncryptedDataLengthEnum.ALG_3DES192_LEN.getLen() != 0;
					break;
				case ALG_AES:
					isException = ((encData.length - 21) % EncryptedDataLengthEnum.ALG_AES128_LEN.getLen() != 0)
							&& encData.length % EncryptedDataLengthEnum.ALG_AES128_LEN.getLen() != 0;
					break;
				case ALG_AES192:
					isException = ((encData.length - 21) % EncryptedDataLengthEnum.ALG_AES192_LEN.getLen() != 0)
							&& encData.length % EncryptedDataLengthEnum.ALG_AES192_LEN.getLen() != 0;
					break;
				case ALG_AES256:
					isException = ((encData.length - 21) % EncryptedDataLengthEnum.ALG_AES256_LEN.getLen() != 0)
							&& encData.length % EncryptedDataLengthEnum.ALG_AES256_LEN.getLen() != 0;
					break;
				case ALG_SM4:
					isException = ((encData.length - 21) % EncryptedDataLengthEnum.ALG_SM4_LEN.getLen() != 0)
							&& encData.length % EncryptedDataLengthEnum.ALG_SM4_LEN.getLen() != 0;
					break;

				default:
					break;
				}
		} else {
			isException = true;
		}

		if (isException) {
			LOGGER.error(AksExceptionEnum.AKS_99_00010.getCode(), AksExceptionEnum.AKS_99_00010.getDesc(), "（带密钥版本信息）");
			throw new KeyException(AksExceptionEnum.AKS_99_00010.getCode(),AksExceptionEnum.AKS_99_00010.getDesc());
		}

	}

	public static void checkIsBase64Data(String... args) {
		for (String base64Data : args) {
			// Each string goes through StringUtil.isBase64, the first failure throws, and an empty
			// argument list passes.
			if (!StringUtil.isBase64(base64Data)) {
				LOGGER.error(AksExceptionEnum.AKS_99_00011.getCode(), AksExceptionEnum.AKS_99_00011.getDesc());
				throw new KeyException(AksExceptionEnum.AKS_99_00011.getCode(), AksExceptionEnum.AKS_99_00011.getDesc());
			}
		}
	}

	public static void checkWalletIdLength(int walletIdLength) throws KeyException {
		//钱包标识必须为18位
		if (18 != walletIdLength) {
			LOGGER.error(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "18 != walletIdLength");
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "18 != walletIdLength");
		}

	}

	/**
	 * 状态检查只能传入0或1，否则抛异常
	 * @param codes
	 * @throws KeyException
	 */
	public static void checkStatusCode(String... codes) throws KeyException {
		boolean flag = false;
		// A null code fails because it equals neither literal, and the loop stops at the first bad
		// code. With no codes at all, flag stays false and the check passes.
		for (String code : codes) {
			if (!"1".equals(code) && !"0".equals(code)) {
				flag = true;
				break;
			}
		}

		if (flag) {
			LOGGER.error(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc());
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc());
		}
	}

	/**
	 * 校验字符串只含数字
	 * @param value
	 * @throws KeyException
	 */
	public static void checkStringIsNumber(String value) throws KeyException {
		// The star quantifier lets the empty string match, so "" passes and only a non-digit
		// character fails.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher numMatcher = pattern.matcher(value);
		if (!numMatcher.matches()) {
			LOGGER.error(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc());
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "checkStringIsNumber");
		}
	}

	public static void checkOtpcode(String otpcode)  {
		// Length is tested first, so checkPayCodeFormat always receives 16 or 20 characters and
		// its charAt(0) cannot run past the end. "0000000000000000" passes the length and digit
		// checks but is rejected as all-repeated.
		if (16 == otpcode.length() || 20 == otpcode.length()) {
			checkStringIsNumber(otpcode);
		} else {
			LOGGER.error(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc());
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc());
		}
		
		checkPayCodeFormat(otpcode);
	}

	public static void checkCertAliasName(String aliasName) {
		checkAliasName(aliasName);
		// Runs the general alias check, then requires the type code from CryptUtil to be 11, 12 or
		// 13. Any other accepted alias, such as type 01 or pass, is rejected.
		String algType = CryptUtil.getAlgtype(aliasName);
		if (!"11".equals(algType) && !"12".equals(algType) && !"13".equals(algType)) {
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "certAliasName = "
					+ aliasName);
		}
	}
	/**
	 * <p>描述：token校验，长度必须为32位</p> 
	 */
	public static void checkToken( String  token) {
		validate(token);
		// Only the length is constrained, so any 32 characters pass.
		if (32 != token.length()) {
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "32 != token.length()");
		}
	}

	/**
	 * <p>描述：密码别名校验，第二段必须为pass</p> 
	 */
	public static void checkPasswordAliasName(String aliasName) {
		validate(aliasName);
		// Unlike checkAliasName, "pass" is matched case-sensitively here, so "a_PASS_b" is
		// rejected. The count test runs first, so nameList[1] is never read from a shorter array.
		String[] nameList = aliasName.split("_");
		boolean isException = false;
		if (3 != nameList.length) {
			isException = true;
		} else if (!"pass".equals(nameList[1])) {
			isException = true;
		}
		if (isException) {
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "passAliasName = "
					+ aliasName);
		}
	}

	// 兼容方法，alg参数不参与校验
	public void validate(String aliasName, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] iv) {
		// Delegates to the static overload, and the algorithm checked is always the one derived
		// from the alias, not alg.
		validate(aliasName, mode, padding, iv);
	}

	public static void validate(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv) {
		checkAliasName(aliasName);
		AlgEnum alg = CryptUtil.getAlgByAliasName(aliasName);
		boolean isPaddingOK = false;
		// Padding is accepted only for the five symmetric algorithms and only as PKCS5, PKCS7 or
		// none. For any other algorithm isPaddingOK stays false, so asymmetric aliases always fail
		// here.
		switch (alg) {
		case ALG_3DES:
		case ALG_AES:
		case ALG_AES192:
		case ALG_AES256:
		case ALG_SM4:
			isPaddingOK = (PaddingEnum.PADDING_PKCS5 == padding) || (PaddingEnum.PADDING_PKCS7 == padding) || (PaddingEnum.PADDING_NOPADDING == padding);
			break;

		default:
			break;
		}
		if (!isPaddingOK) {
			LOGGER.error("An exception occured when check padding argument failed");
			throw new KeyException(AksExceptionEnum.AKS_99_00023.getCode(),AksExceptionEnum.AKS_99_00023.getDesc());
		}
		
		// This null test must come before the length checks below, which read iv.length without a
		// guard. Outside CBC the IV is not examined at all.
		if (null == iv && ModeEnum.MODE_CBC == mode) {
			LOGGER.error("An exception occured when check iv argument failed");
			throw new KeyException(AksExceptionEnum.AKS_99_00009.getCode(),AksExceptionEnum.AKS_99_00009.getDesc());
		}
		
		/*
		 * CBC模式下校验iv长度：3DES为8字节，其他算法为16字节
		 */
		if(ModeEnum.MODE_CBC == mode && AlgEnum.ALG_3DES == alg){
			
			// Only the byte count of the literal is compared; its content is never used as an IV.
			byte [] iv3des="8a6c4ddd".getBytes();
			if(iv.length != iv3des.length){
				LOGGER.error("An exception occured when check iv argument failed");
				throw new KeyException(AksExceptionEnum.AKS_99_00009.getCode(),AksExceptionEnum.AKS_99_00009.getDesc());
			}
		}else if(ModeEnum.MODE_CBC == mode && AlgEnum.ALG_3DES != alg){
			
			byte [] ivOthers = "8a6c4ddd8a6c4ddd".getBytes();
			if(iv.length != ivOthers.length){
				LOGGER.error("An exception occured when check iv argument failed");
				throw new KeyException(AksExceptionEnum.AKS_99_00009.getCode(),AksExceptionEnum.AKS_99_00009.getDesc());
			}
		}
	}

	/**
	 * <p>描述：基于sys-version，只检查别名和padding</p> 
	 */
	public static void validateForSysmVersion(String aliasName, ModeEnum mode, PaddingEnum padding) {
		// Applies the same alias and padding rules as the full validate, but without any IV
		// checks.
		checkAliasName(aliasName);
		AlgEnum alg = CryptUtil.getAlgByAliasName(aliasName);
		boolean isPaddingOK = false;
		switch (alg) {
		case ALG_3DES:
		case ALG_AES:
		case ALG_AES192:
		case ALG_AES256:
		case ALG_SM4:
			isPaddingOK = (PaddingEnum.PADDING_PKCS5 == padding) || (PaddingEnum.PADDING_PKCS7 == padding) || (PaddingEnum.PADDING_NOPADDING == padding);
			break;

		default:
			break;
		}
		if (!isPaddingOK) {
			LOGGER.error("An exception occured when check padding argument failed");
			throw new KeyException(AksExceptionEnum.AKS_99_00023.getCode(),AksExceptionEnum.AKS_99_00023.getDesc());
		}
	}

	/**
	 * 校验DataToMAC字符串，不能含有特殊字符
	 * @param dataToMAC
	 * @throws KeyException
	 */
	public static void checkDataToMAC(String dataToMAC) {
		// The + quantifier requires at least one character, so an empty string fails. Letters,
		// digits, comma, space, underscore and dot are the only characters allowed.
		Pattern pattern = Pattern.compile("[a-zA-Z0-9, _.]+");
		boolean isMatcher = pattern.matcher(dataToMAC).matches();
		if (!isMatcher) {
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc());
		}
	}
	
	/**
	 * 检查payCode的格式，全部字符相同则抛异常
	 * @param payCodeStr
	 * @throws KeyException
	 */
	protected static void checkPayCodeFormat(String payCodeStr) throws KeyException {
		boolean isRepeat = true;
		// Needs a non-empty string, because charAt(0) throws on "". Every character is compared
		// with the first, and one difference clears isRepeat. So "1211111111111111" passes and
		// "7777777777777777" is rejected.
		char value = payCodeStr.charAt(0);
		for (int i = 0; i < payCodeStr.length(); i++) {
			char c = payCodeStr.charAt(i);
			if (value != c) {
				isRepeat = false;
			}
		}
		if (isRepeat) {
			LOGGER.error("{} 付款码 {}", AksExceptionEnum.AKS_99_00044.getDesc(), payCodeStr);
			throw new KeyException(AksExceptionEnum.AKS_99_00044.getCode(), AksExceptionEnum.AKS_99_00044.getDesc());
		}
	}
	
	public static void checkFF1DataType(RadixEnum radix, String srcData ){
		// Radix 64 input must be Base64, and radix 10 input must be digits only, with the empty
		// string counting as digits. Any other radix passes without a content check.
		if(radix.equals(RadixEnum.Radix_64) && !StringUtil.isBase64(srcData)){
			LOGGER.error(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc());
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "radix = "
					+ radix.getDesc());
		}
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher numMatcher = pattern.matcher(srcData);
		if(radix.equals(RadixEnum.Radix_10) && !numMatcher.matches()){
			LOGGER.error(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc());
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "radix = "
					+ radix.getDesc());
		}
	}
	
	
}
