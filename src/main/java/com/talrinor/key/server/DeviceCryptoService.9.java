package com.talrinor.key.server;

import com.google.gson.JsonSyntaxException;
import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.EncryptPWResponse;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.monitor2.MonitorMessage;
import com.talrinor.key.server.util.AKSConstant;
import com.talrinor.key.server.util.BCConvert;
import com.talrinor.key.server.util.CryptUtil;
import com.talrinor.key.server.util.DatatypeConverter;
import com.talrinor.key.server.util.EncryptUtil;
import com.talrinor.key.server.util.JSON;
import com.talrinor.key.server.util.Preconditions;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCryptoService extends CryptoServiceBase {

	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceCryptoService.class);

	/**
	 * 重置密码, MD5密码
	 *
	 * @param bizPinUuid
	 *            业务ID
	 * @param jdpin
	 *            用户PIN
	 * @param pwHex
	 *            用户输入的 MD5密码
	 * @param aliasName
	 *            AKS别名
	 * @return EncryptPWResponse {cryptPW:密文,cryptSalt:SALT,securityLevel:安全级别}
	 */
	private EncryptPWResponse _resetPWMD5(String bizPinUuid, String jdpin, String pwHex, String aliasName)
			throws KeyException {
		Preconditions.validate(bizPinUuid, jdpin, pwHex);
		checkPermission();

		jdpin = BCConvert.qj2bj(jdpin.toLowerCase()).trim();
		try {
			if (isOnLine()) {
				List<String> ret = cryptoDisService.resetPWMD5(getTokenAndApiVersion(), appID, aliasName, bizPinUuid,
						jdpin, pwHex);
				return resetPWResponse(ret);
			}
		} catch (KeyException e) {
			if (AKSConstant.errorcodes.contains(e.getCode())) {
				LOGGER.warn("AKS转被动离线处理 ... MD5密码重置. KeyException:{}", e.getMessage());
				setOffLineStatus();
			} else
				throw e;
		} catch (Throwable t) {
			if (isRpcException(t)) {
				LOGGER.warn("AKS转被动离线处理 ... MD5密码重置. RpcException:{}", t.getMessage());
				setOffLineStatus();
			} else {
				LOGGER.error("An exception occured when resetPWMD5 failed.", t);
				throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(),
						AksExceptionEnum.AKS_99_99999.getDesc() + t + t.getMessage());
			}
		}

		List<String> ret = AKSNativeCryptoService.resetPWMD5(aliasName, jdpin, pwHex);
		return resetPWResponse(ret);
	}

	/**
	 * 检查密码, MD5密码
	 *
	 * @param bizPinUuid
	 *            业务ID
	 * @param jdpin
	 *            用户PIN
	 * @param pwHex
	 *            需要验证的密码
	 * @param dbPW
	 *            库中的密文密码
	 * @param cryptSalt
	 *            加密盐
	 * @return EncryptPWResponse 验证结果
	 */
	public EncryptPWResponse checkPWMD5(String bizPinUuid, String jdpin, String pwHex, String dbPW, String cryptSalt)
			throws KeyException {
		MonitorMessage monitorMessage = new MonitorMessage();
		try {
			monitorMessage.head(DeviceCryptoService.class.getName(), "checkPWMD5", appID, "", lengthOf(pwHex));
			monitorMessage.tail(200, null, null);

			Preconditions.validate(bizPinUuid, jdpin, pwHex, dbPW, cryptSalt);
			checkPermission();

			jdpin = BCConvert.qj2bj(jdpin.toLowerCase()).trim();
			if (bizPinUuid.startsWith("1_1_2_")) {
				return checkMD5Des(pwHex, dbPW, bizPinUuid, jdpin, cryptSalt);
			}
			Pattern pattern = Pattern.compile("[0-9A-Fa-f]*");
			Matcher isHex = pattern.matcher(pwHex);
			if (dbPW.startsWith("@") || isHex.matches()) {
				String result = this.checkPWMD5ByAKS(bizPinUuid, jdpin, pwHex, dbPW, cryptSalt, "7");
				return checkPWResponse(result, dbPW, null);
			} else {
				return checkPWResponse("", dbPW, null);
			}
		} catch (final RuntimeException e) {
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			throw e;
		} finally {
			this.report(monitorMessage);
		}
	}

	public String encInputPassword(String needEncPassword, String dbPassword, String bizPinUuid, String jdpin,
			String cryptSalt, String pwType) {
		String md5SourcePwd;
		String result;
		try {
			String desPwd = CryptUtil.decodePwdDesType(needEncPassword);
			md5SourcePwd = EncryptUtil.md5Hex(desPwd);
			result = checkPWMD5ByAKS(bizPinUuid, jdpin, md5SourcePwd, dbPassword, cryptSalt, pwType);

		} catch (Exception e) {
			md5SourcePwd = needEncPassword;
			result = checkPWMD5ByAKS(bizPinUuid, jdpin, md5SourcePwd, dbPassword, cryptSalt, "2");
		}

		return result;
	}

	private String encInputPasswordMd5(String needEncPassword, String dbPassword, String bizPinUuid, String jdpin,
			String cryptSalt, String pwType) {
		return checkPWMD5ByAKS(bizPinUuid, jdpin, needEncPassword, dbPassword, cryptSalt, pwType);
	}

	private String encInputPasswordMagic(String needEncPassword, String dbPassword, String bizPinUuid, String jdpin,
			String cryptSalt, String pwType) {
		String md5SourcePwd;
		try {
			String desPwd = CryptUtil.decodePwdDesType(needEncPassword);
			md5SourcePwd = EncryptUtil.md5Hex(desPwd);
			String desPwd2 = CryptUtil.decodePwdDesType(md5SourcePwd);
			md5SourcePwd = EncryptUtil.md5Hex(desPwd2);
		} catch (Exception e) {
			md5SourcePwd = needEncPassword;
		}
		return checkPWMD5ByAKS(bizPinUuid, jdpin, md5SourcePwd, dbPassword, cryptSalt, pwType);
	}

	/**
	 * 依次尝试DES解码后MD5、直接MD5、两次DES解码MD5的密码形式, 都不匹配时再尝试大小写转换后的形式
	 */
	private EncryptPWResponse checkMD5Des(String needCheckPassword, String dbPassword, String bizPinUuid, String jdpin,
			String cryptSalt) {
		try {
			String needCheckEncPassword = encInputPassword(needCheckPassword, dbPassword, bizPinUuid, jdpin, cryptSalt,
					"1");
			boolean checkRes = needCheckEncPassword.equalsIgnoreCase(dbPassword);
			if (checkRes)
				return checkPWResponse(needCheckEncPassword, dbPassword, null);

			String needCheckEncPasswordMd5 = encInputPasswordMd5(needCheckPassword, dbPassword, bizPinUuid, jdpin,
					cryptSalt, "2");
			checkRes = needCheckEncPasswordMd5.equalsIgnoreCase(dbPassword);
			if (checkRes)
				return checkPWResponse(needCheckEncPasswordMd5, dbPassword, null);

			String needCheckEncPasswordMagic = encInputPasswordMagic(needCheckPassword, dbPassword, bizPinUuid, jdpin,
					cryptSalt, "3");
			checkRes = needCheckEncPasswordMagic.equalsIgnoreCase(dbPassword);
			if (checkRes)
				return checkPWResponse(needCheckEncPasswordMagic, dbPassword, null);

			return checkUpLow(needCheckPassword, dbPassword, bizPinUuid, jdpin, cryptSalt);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private EncryptPWResponse checkUpLow(String needCheckPassword, String dbPassword, String bizPinUuid, String jdpin,
			String cryptSalt) {
		try {
			if (needCheckPassword == null || needCheckPassword.length() != 32) {
				return checkPWResponse("", dbPassword, null);
			}

			if (needCheckPassword.matches("[A-Z0-9]+")) {
				needCheckPassword = needCheckPassword.toLowerCase();
			} else {
				needCheckPassword = needCheckPassword.toUpperCase();
			}
			String needCheckEncPassword = encInputPassword(needCheckPassword, dbPassword, bizPinUuid, jdpin, cryptSalt,
					"4");
			boolean checkRes = needCheckEncPassword.equalsIgnoreCase(dbPassword);
			if (checkRes)
				return checkPWResponse(needCheckEncPassword, dbPassword, null);

			String needCheckEncPasswordMd5 = encInputPasswordMd5(needCheckPassword, dbPassword, bizPinUuid, jdpin,
					cryptSalt, "5");
			checkRes = needCheckEncPasswordMd5.equalsIgnoreCase(dbPassword);
			if (checkRes)
				return checkPWResponse(needCheckEncPasswordMd5, dbPassword, null);

			String needCheckEncPasswordMagic = encInputPasswordMagic(needCheckPassword, dbPassword, bizPinUuid, jdpin,
					cryptSalt, "6");
			checkRes = needCheckEncPasswordMagic.equalsIgnoreCase(dbPassword);
			if (checkRes)
				return checkPWResponse(needCheckEncPasswordMagic, dbPassword, null);

			return checkPWResponse("", dbPassword, null);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	private String checkPWMD5ByAKS(String bizPinUuid, String jdpin, String pwHex, String dbPW, String cryptSalt, String pwType)
			throws KeyException {
		try {
			if (isOnLine()) {
				return cryptoDisService.checkPWMD5(getTokenAndApiVersion(), appID, "rsa_05_001", bizPinUuid, jdpin, pwHex, dbPW,
						cryptSalt, pwType);
			}
		} catch (KeyException e) {
			if (AKSConstant.errorcodes.contains(e.getCode())) {
				LOGGER.warn("AKS转被动离线处理 ... MD5密码验证. KeyException:{}", e.getMessage());
				setOffLineStatus();
			} else
				throw e;
		} catch (Throwable t) {
			if (isRpcException(t)) {
				LOGGER.warn("AKS转被动离线处理 ... MD5密码验证. RpcException:{}", t.getMessage());
				setOffLineStatus();
			} else {
				LOGGER.error("An exception occured when checkPWMD5 failed.", t);
				throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(),
						AksExceptionEnum.AKS_99_99999.getDesc() + t + t.getMessage());
			}
		}

		return AKSNativeCryptoService.checkPWMD5("rsa_05_001", jdpin, pwHex, cryptSalt, dbPW);
	}

	/**
	 * @param ret
	 *            重置密码返回值(密文, 盐, 可选的安全级别)
	 * @return EncryptPWResponse {cryptPW: 密文, cryptSalt: 盐, securityLevel: 安全级别}
	 */
	private EncryptPWResponse resetPWResponse(List<String> ret) {
		if (ret == null || ret.isEmpty())
			return null;

		final EncryptPWResponse response = new EncryptPWResponse();
		response.setSuccess(true);
		response.setCryptPW(ret.get(0));
		response.setCryptSalt(ret.get(1));
		if (ret.size() == 3)
			response.setSecurityLevel(ret.get(2));

		return response;
	}

	/**
	 * @param md5HexPW
	 *            加密后的输入密码
	 * @param encryptPW
	 *            库中的密文密码
	 * @param securityLevel
	 *            安全级别
	 * @return EncryptPWResponse 是否匹配
	 */
	private EncryptPWResponse checkPWResponse(String md5HexPW, String encryptPW, String securityLevel) {

		final EncryptPWResponse response = new EncryptPWResponse();
		response.setSuccess(true);
		response.setCryptPW(md5HexPW);
		response.setLogin(encryptPW.equalsIgnoreCase(md5HexPW));
		if (securityLevel != null && !"".equals(securityLevel))
			response.setSecurityLevel(securityLevel);

		return response;
	}

	/**
	 * 转加密
	 *
	 * @param srcAliasName
	 *            源AKS 别名
	 * @param destAliasName
	 *            转换目标AKS 别名
	 * @param cryptDataB64
	 *            源加密Base64 String格式数据
	 * @return String Base64 加密数据
	 */
	public String convertEncrypt(String srcAliasName, String destAliasName, String cryptDataB64) throws KeyException {
		return convertEncrypt(srcAliasName, srcAliasName, destAliasName, cryptDataB64);
	}

	/**
	 * 转加密
	 *
	 * @param srcAliasName
	 *            源AKS 别名
	 * @param srcMode
	 *            源算法操作模式
	 * @param srcPadding
	 *            源算法数据填充模式
	 * @param srcIV
	 *            源对称算法初始向量
	 * @param destAliasName
	 *            转换目标AKS 别名
	 * @param destMode
	 *            目标算法操作模式
	 * @param destPadding
	 *            目标算法数据填充模式
	 * @param destIV
	 *            目标对称算法初始向量
	 * @param cryptDataB64
	 *            源加密Base64 String格式数据
	 * @return String Base64 加密数据
	 */
	public String convertEncrypt(String srcAliasName, ModeEnum srcMode, PaddingEnum srcPadding, byte[] srcIV,
			String destAliasName, ModeEnum destMode, PaddingEnum destPadding, byte[] destIV, String cryptDataB64)
			throws KeyException {
		return convertEncrypt(srcAliasName, srcAliasName, srcMode, srcPadding, srcIV, destAliasName, destMode,
				destPadding, destIV, cryptDataB64);
	}

	/**
	 * 转加密
	 *
	 * @param aliasName
	 *            AKS 别名
	 * @param srcAliasName
	 *            源AKS 别名
	 * @param destAliasName
	 *            转换目标AKS 别名
	 * @param cryptDataB64
	 *            源加密Base64 String格式数据
	 * @return String Base64 加密数据
	 */
	@Deprecated
	public String convertEncrypt(String aliasName, String srcAliasName, String destAliasName, String cryptDataB64)
			throws KeyException {
		final AlgEnum srcAlg = CryptUtil.getAlgByAliasName(srcAliasName);
		final AlgEnum destAlg = CryptUtil.getAlgByAliasName(destAliasName);

		return convertEncrypt(aliasName, srcAliasName, AKSConstant.DEFAULT_MODE, CryptUtil.getPaddingByAlg(srcAlg), null,
				destAliasName, AKSConstant.DEFAULT_MODE, CryptUtil.getPaddingByAlg(destAlg), null, cryptDataB64);
	}

	/**
	 * 转加密
	 *
	 * @param aliasName
	 *            AKS 别名
	 * @param srcAliasName
	 *            源AKS 别名
	 * @param srcMode
	 *            源算法操作模式
	 * @param srcPadding
	 *            源算法数据填充模式
	 * @param srcIV
	 *            源对称算法初始向量
	 * @param destAliasName
	 *            转换目标AKS 别名
	 * @param destMode
	 *            目标算法操作模式
	 * @param destPadding
	 *            目标算法数据填充模式
	 * @param destIV
	 *            目标对称算法初始向量
	 * @param cryptDataB64
	 *            源加密Base64 String格式数据
	 * @return String Base64 加密数据
	 */
	@Deprecated
	public String convertEncrypt(String aliasName, String srcAliasName, ModeEnum srcMode, PaddingEnum srcPadding,
			byte[] srcIV, String destAliasName, ModeEnum destMode, PaddingEnum destPadding, byte[] destIV,
			String cryptDataB64) throws KeyException {
		Preconditions.validate(aliasName, srcAliasName, destAliasName, cryptDataB64);
		Preconditions.checkIsBase64Data(cryptDataB64);
		Preconditions.validate(srcAliasName, srcMode, srcPadding, srcIV);
		Preconditions.validate(destAliasName, destMode, destPadding, destIV);
		checkPermission();

		try {
			if (PaddingEnum.PADDING_PKCS1 == srcPadding || PaddingEnum.PADDING_PKCS1 == destPadding)
				throw new KeyException(AksExceptionEnum.AKS_99_00056.getCode(), AksExceptionEnum.AKS_99_00056.getDesc());

			final String convertCryptDataB64 = cryptoDisService.convertEncrypt(getTokenAndApiVersion(), appID, aliasName,
					srcAliasName, srcMode, srcPadding, srcIV, destAliasName, destMode, destPadding, destIV,
					cryptDataB64);

			return convertCryptDataB64;
		} catch (KeyException e) {
			throw e;
		} catch (Throwable t) {
			LOGGER.error("An exception occured when convertDecrypt failed.", t);
			throw new KeyException(AksExceptionEnum.AKS_99_00055.getCode(), AksExceptionEnum.AKS_99_00055.getDesc());
		}
	}

	/**
	 * 解密AKS加密的web数据
	 *
	 * @param certAliasName
	 *            AKS别名
	 * @param jsonPassport
	 *            加密对象, 如:{"data":"","key":"","version":""}
	 * @return List 解密数据
	 */
	public List<String> decryptoAKSWebData(String certAliasName, String jsonPassport) throws KeyException {
		return decryptoAKSWebData(certAliasName, jsonPassport, null, null);
	}

	/**
	 * 解密AKS加密的web数据
	 *
	 * @param certAliasName
	 *            AKS别名
	 * @param jsonPassport
	 *            加密对象, 如:{"data":"","key":"","version":""}
	 * @param shaKeyB64
	 *            Base64格式的shakey
	 * @return List 解密数据
	 */
	public List<String> decryptoAKSWebData(String certAliasName, String jsonPassport, String shaKeyB64)
			throws KeyException {
		return decryptoAKSWebData(certAliasName, jsonPassport, shaKeyB64, null);
	}

	/**
	 * 解密AKS加密的web数据
	 *
	 * @param certAliasName
	 *            AKS别名
	 * @param jsonPassport
	 *            加密对象, 如:{"data":"","key":"","version":""}, version=2 时 shakey 取自该对象
	 * @param shaKeyB64
	 *            Base64格式的shakey
	 * @param charsetName
	 *            解密结果的字符集, 为null时使用默认字符集
	 * @return List 第一项为 success 或 fail, 第二项为解密数据或本地公钥
	 */
	public List<String> decryptoAKSWebData(String certAliasName, String jsonPassport, String shaKeyB64, String charsetName)
			throws KeyException {
		Preconditions.validate(certAliasName, jsonPassport);
		Preconditions.checkCertAliasName(certAliasName);
		checkPermission();

		final List<String> resultList = new ArrayList<>();
		byte[] result = null;

		final MonitorMessage monitorMessage = new MonitorMessage();
		try {
			monitorMessage.head(DeviceCryptoService.class.getName(), "decryptoAKSWebData", appID, certAliasName,
					lengthOf(jsonPassport));
			monitorMessage.tail(200, null, null);

			final JSON.JSONObject jsonobj = (JSON.JSONObject) JSON.parse(jsonPassport);
			final String data = jsonobj.getString("data");
			final String key = jsonobj.getString("key");
			final String version = jsonobj.getString("version");
			if ("2".equals(version)) {
				shaKeyB64 = jsonobj.getString("shakey");
			}

			Preconditions.validate(shaKeyB64);
			Preconditions.checkIsBase64Data(data);
			Preconditions.checkIsBase64Data(key);
			Preconditions.checkIsBase64Data(shaKeyB64);

			if (isRSAOffLine(certAliasName, shaKeyB64)) {
				result = AKSNativeCryptoService.decryptWithAsym(certAliasName, key, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB,
						PaddingEnum.PADDING_PKCS7, null, data);
				resultList.add("success");
				resultList.add(new String(result));
			} else {
				try {
					if (isOnLine()) {
						result = cryptoDisService.decryptoAKSWebData(getTokenAndApiVersion(), appID, "rsa_04_001", data, key,
								shaKeyB64, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, "");
					} else {
						List<String> privateKey = cryptoDisService.getRSAPrivateKey(getTokenAndApiVersion(), appID, "rsa_04_001", shaKeyB64);
						LOGGER.debug("decryptoAKSWebData.....getRSAPrivateKey result:" + (privateKey == null ? "null" : privateKey.size()));
						if(privateKey != null && privateKey.size() == 2) {
							String sessionkey = privateKey.get(0);
							String keypair = privateKey.get(1);

							byte[] keyBytes = AKSNativeCryptoService.crypto(false, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING,
									null, DatatypeConverter.parseBase64Binary(sessionkey));
							byte[] keypairBytes = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7,
									keyBytes, null, DatatypeConverter.parseBase64Binary(keypair));
							byte[] aesKey = AKSNativeCryptoService.privateKeyDecrypt(keypairBytes, DatatypeConverter.parseBase64Binary(key));
							result = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7,
									aesKey, null, DatatypeConverter.parseBase64Binary(data));
						}
					}
				} catch (KeyException e) {
					if (AKSConstant.errorcodes.contains(e.getCode())) {
						LOGGER.warn("AKS转被动离线处理 ... 解密AKS加密web数据. KeyException:{}", e.getMessage());
						setOffLineStatus();

						try {
							List<String> privateKey = cryptoDisService.getRSAPrivateKey(getTokenAndApiVersion(), appID, "rsa_04_001", shaKeyB64);
							if (privateKey != null && privateKey.size() == 2) {
								String sessionkey = privateKey.get(0);
								String keypair = privateKey.get(1);

								byte[] keyBytes = AKSNativeCryptoService.crypto(false, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING,
										null, DatatypeConverter.parseBase64Binary(sessionkey));
								byte[] keypairBytes = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7,
										keyBytes, null, DatatypeConverter.parseBase64Binary(keypair));
								byte[] aesKey = AKSNativeCryptoService.privateKeyDecrypt(keypairBytes, DatatypeConverter.parseBase64Binary(key));
								result = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7,
										aesKey, null, DatatypeConverter.parseBase64Binary(data));
							} else {
								LOGGER.warn("AKS转降级离线处理 ... 解密AKS加密web数据.");
							}
						} catch (Exception e2) {
							LOGGER.warn("AKS转降级离线处理 ... 解密AKS加密web数据. Exception:{}", e2.getMessage());
						}
					} else {
						throw e;
					}
				} catch (Throwable t) {
					if (isRpcException(t)) {
						LOGGER.warn("AKS转降级离线处理 ... 解密AKS加密web数据. RpcException:{}", t.getMessage());
					}
				}

				if (result == null || result.length == 0) {
					final String nativePubKey = aksNativeGetPublicKeyN(certAliasName);
					resultList.add("fail");
					resultList.add(nativePubKey);
					monitorMessage.setExceptionMessage("fail");
				} else {
					resultList.add("success");
					if (charsetName == null) {
						resultList.add(new String(result));
					} else {
						resultList.add(new String(result, charsetName));
					}
				}
			}
		} catch (JsonSyntaxException e) {
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			LOGGER.error("An exception occured when decryptoAKSWebData failed.", e);
			throw new KeyException(AksExceptionEnum.AKS_99_00057.getCode(),
					AksExceptionEnum.AKS_99_00057.getDesc() + e + e.getMessage());
		} catch (Exception e) {
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			LOGGER.error("An exception occured when decryptoAKSWebData failed.", e);
			throw new KeyException(AksExceptionEnum.AKS_99_00058.getCode(),
					AksExceptionEnum.AKS_99_00058.getDesc() + e + e.getMessage());
		} finally {
			report(monitorMessage);
		}

		return resultList;
	}

}
