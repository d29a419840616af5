package com.talrinor.key.server;

import com.google.gson.JsonSyntaxException;
import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.DigestAlgEnum;
import com.talrinor.key.server.model.EncryptPWResponse;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.model.PayCode;
import com.talrinor.key.server.model.PayCodeEnum;
import com.talrinor.key.server.model.PayCodeTypeEnum;
import com.talrinor.key.server.model.Paymark;
import com.talrinor.key.server.model.RadixEnum;
import com.talrinor.key.server.monitor2.MonitorMessage;
import com.talrinor.key.server.util.AKSConstant;
import com.talrinor.key.server.util.ByteUtil;
import com.talrinor.key.server.util.DatatypeConverter;
import com.talrinor.key.server.util.JSON;
import com.talrinor.key.server.util.Preconditions;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCryptoService extends CryptoServiceBase {

	private final static Logger LOGGER = LoggerFactory.getLogger(DeviceCryptoService.class);

	/**
	 * 根据软键盘输入的密码进行sha1运算
	 * 
	 * @param aksPWData
	 * @param isCheckOTP
	 * @param dbPW
	 * @param dbSalt
	 * @return model.EncryptPWResponse
	 */
    @Deprecated
    public EncryptPWResponse verifyUserPwdForSHA1_KeyBoard(String aksPWData, boolean isCheckOTP, String dbPW, String dbSalt) throws KeyException {

        Preconditions.validate(aksPWData, dbPW, dbSalt);
        checkPermission();

        try {
            if (aksPWData.length() <= 4) {
                LOGGER.warn("用户密码验证 verifyUserPwdForSHA1_KeyBoard 失败. aksPWData : {}", aksPWData);
                return checkPWResponse("", dbPW, null);
            }
            String index = aksPWData.substring(0, 4);
            String content = aksPWData.substring(4);
            String SHA1 = null;
            if (index.charAt(0) == '1') {
                // 动态密码,调用对关的加解密
                String alias = null;
                if (index.charAt(1) == '1') {
                    alias = "APB_13_001";
                } else if (index.charAt(1) == '0') {
                    alias = "APB_12_001";
                } else {
                    LOGGER.warn("用户密码验证 verifyUserPwdForSHA1_KeyBoard 失败. index : {}", index);
                    return checkPWResponse("", dbPW, null);
                }
                SHA1 = digestPrivate(DigestAlgEnum.ALG_SHA1, ByteUtil.hexStringToBytes(AKSNativeCryptoService.checkPWDForKeyboard(isCheckOTP, alias, content)));
            } else if (index.charAt(0) == '0') {
                // 静态密码, 直接SHA1
                SHA1 = digestPrivate(DigestAlgEnum.ALG_SHA1, content.getBytes());
            } else {
                LOGGER.warn("用户密码验证 verifyUserPwdForSHA1_KeyBoard 失败. index : {}", index);
                return checkPWResponse("", dbPW, null);
            }

            if (SHA1 != null) {
                String SHA1_24 = DatatypeConverter.printBase64Binary(ByteUtil.hexStringToBytes(SHA1)).substring(0, 24);
                byte[] salt = AKSNativeCryptoService.crypto(false, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, DatatypeConverter.parseBase64Binary(dbSalt));
                byte[] keys = digestByte(DigestAlgEnum.ALG_SHA256, ByteUtil.joinBytes(SHA1_24.getBytes(), salt));
                byte[] pw = AKSNativeCryptoService.crypto(true, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, keys);
                return checkPWResponse(DatatypeConverter.printBase64Binary(pw), dbPW, null);
            }
        } catch (Exception e) {
            LOGGER.error("用户密码验证 verifyUserPwdForSHA1_KeyBoard 失败：{}", e.getMessage());
        }
        return checkPWResponse("", dbPW, null);
    }

	/********************************* 支付密码 ***************************************/

	/**
	 * 设置支付状态
	 * 
	 * @param walletId
	 * @param paycodeStatus
	 * @throws KeyException
	 * @return
	 */
	public String setPayStatus(final String walletId, final String paycodeStatus) throws KeyException {

		Preconditions.validate(walletId, paycodeStatus);
		Preconditions.checkWalletIdLength(walletId.length());
		Preconditions.checkStatusCode(paycodeStatus);

		return new Paymark() {

			@Override
			public String doPay() throws KeyException {
				PayCode payCode = createPayCode(walletId);
				payCode.setPaycodeStatus(paycodeStatus);
				return cryptoDisService.setPayStatus(payCode);
			}
		}.run(getToken());
	}

	/**
	 * 获取支付状态
	 * 
	 * @param walletId
	 * @throws KeyException
	 * @return
	 */
	public String getPayStatus(final String walletId) throws KeyException {

		Preconditions.validate(walletId);
		Preconditions.checkWalletIdLength(walletId.length());

		return new Paymark() {

			@Override
			public String doPay() throws KeyException {
				PayCode payCode = createPayCode(walletId);
				return cryptoDisService.getPayStatus(payCode);
			}
		}.run(getToken());
	}

	/**
	 * 获取用户在金融密钥服务的种子
	 * 
	 * @param walletId
	 * @return
	 * @throws KeyException
	 */
	public String createUserSeed(final String walletId) throws KeyException {

		Preconditions.validate(walletId);
		Preconditions.checkWalletIdLength(walletId.length());

		return new Paymark() {

			@Override
			public String doPay() throws KeyException {
				PayCode payCode = createPayCode(walletId);
				return cryptoDisService.createUserSeed(payCode);
			}
		}.run(getToken());
	}

	/**
	 * 验证扫描收银台二维码
	 * 
	 * @param otpcode
	 * @return
	 * @throws KeyException
	 */
	public String checkQRcode(final String otpcode) throws KeyException {

		Preconditions.validate(otpcode);
		Preconditions.checkOtpcode(otpcode);

		return new Paymark() {

			@Override
			public String doPay() throws KeyException {
				PayCode payCode = createPayCode("");
				payCode.setOptcode(otpcode);
				return cryptoDisService.checkQRcode(payCode);
			}
		}.run(getToken());
	}

	/**
	 * 码支付OTP码转换成用户身份标识
	 * 
	 * @param otpcode
	 * @throws KeyException
	 * @return
	 */
	public String decryptUserID(final String otpcode) throws KeyException {

		Preconditions.validate(otpcode);
		Preconditions.checkOtpcode(otpcode);
		return new Paymark() {

			@Override
			public String doPay() throws KeyException {
				PayCode payCode = createPayCode("");
				payCode.setOptcode(otpcode);
				return cryptoDisService.decryptUserID(payCode);
			}
		}.run(getToken());
	}

	/**
	 * 请求码支付URL链接
	 * 
	 * @param walletId
	 * @param paycodetype
	 * @param isUpdateSeed
	 * @return
	 * @throws KeyException
	 */
	public String getPaymentcode(final String walletId, final String paycodetype, final String isUpdateSeed) throws KeyException {

		Preconditions.validate(walletId, paycodetype, isUpdateSeed);
		Preconditions.checkWalletIdLength(walletId.length());
		Preconditions.checkStatusCode(paycodetype, isUpdateSeed);

		return new Paymark() {

			@Override
			public String doPay() throws KeyException {
				PayCode payCode = createPayCode(walletId);
				payCode.setPaycodeType(paycodetype);
				payCode.setUpdateSeed(isUpdateSeed);
				return cryptoDisService.getQRcode(payCode);
			}
		}.run(getToken());
	}

	/**
	 * 按支付码类型请求支付码
	 * 
	 * @param walletId
	 * @param payCode
	 * @return
	 */
	public String getPaymentcode(final String walletId, final PayCodeEnum payCode) {

		Preconditions.validate(walletId);

		try {
			return new Paymark() {

				@Override
				public String doPay() throws KeyException {
					PayCode pc = createPayCode(walletId);
					pc.setPaycodeType(payCode.getType());
					return cryptoDisService.getPaymentcode(pc);
				}
			}.run(getToken());
		} catch (KeyException e) {
			throw e;
		} catch (Throwable e) {
			LOGGER.error("An exception occured when getPaymentcode failed.", e);
			throw new KeyException(AksExceptionEnum.AKS_99_00064.getCode(), AksExceptionEnum.AKS_99_00064.getDesc());
		}
	}

	private PayCode createPayCode(String walletId) throws KeyException {
		PayCode payCode = new PayCode();
		payCode.setWalletId(walletId);
		payCode.setAppID(this.appID);
		payCode.setToken(getToken());
		payCode.setApiVersion(getApiVersion());
		return payCode;
	}

	public List<String> createUserSeedByJDPin(String jdPin) throws KeyException {

		return this.createUserSeed(PayCodeTypeEnum.PayCode_JDPIN, jdPin);
	}

	/**
	 *
	 * <p>
	 * 根据用户pin创建种子<br>
	 * 若pin对应种子已存在，则返回已创建的种子信息<br>
	 * 若pin对应种子不存在，则创建种子插入数据库，返回创建的种子信息<br>
	 * 如果创建失败，则抛出异常对应的异常错误码<br>
	 * </p>
	 *
	 * @param payCodeType
	 *            业务类型
	 * @param user_id
	 *            用户pin
	 * @return 用户种子信息
	 */
	public List<String> createUserSeed(PayCodeTypeEnum payCodeType, String user_id) throws KeyException {

		Preconditions.validate(user_id);

		if (null == getToken() || getToken().isEmpty()) {
			LOGGER.warn("Do pay business has exception when token is null...");
			throw new KeyException(AksExceptionEnum.AKS_99_00003.getCode(), AksExceptionEnum.AKS_99_00003.getDesc());
		}

		PayCode payCode = createPayCode("");
		payCode.setJDPin(DatatypeConverter.printBase64Binary(user_id.getBytes()));
		payCode.setType(payCodeType.getPayCodeType());

		return cryptoDisService.createUserSeedByJDPin(payCode);
	}

	/**
	 * 按 PayCode_JDPIN 类型调用 deleteUserSeed(final PayCodeTypeEnum payCodeType, final String
	 * user_id).
	 */
	public String deleteUserSeedByJDPin(String jdPin) throws KeyException {
		return this.deleteUserSeed(PayCodeTypeEnum.PayCode_JDPIN, jdPin);
	}

	/**
	 * 根据用户pin删除种子<br>
	 * 若种子存在，则删除对应的种子，返回删除成功的状态<br>
	 * 若种子不存在，则返回异常对应的错误码<br>
	 *
	 * @param payCodeType
	 *            业务类型
	 * @param user_id
	 *            用户pin
	 * @return 删除结果
	 */
	public String deleteUserSeed(PayCodeTypeEnum payCodeType, final String user_id) throws KeyException {

		Preconditions.validate(user_id);

		return new Paymark() {

			@Override
			public String doPay() throws KeyException {
				PayCode payCode = createPayCode("");
				payCode.setJDPin(DatatypeConverter.printBase64Binary(user_id.getBytes()));
				payCode.setType(payCodeType.getPayCodeType());

				return cryptoDisService.deleteSeedByJDPin(payCode);
			}
		}.run(getToken());
	}

	/**
	 * 校验支付码，返回类型与用户标识
	 * 
	 * @param paymentcode
	 * @throws KeyException
	 * @return
	 */
	public List<String> checkPaymentcode(final String paymentcode) throws KeyException {

		Preconditions.validate(paymentcode);
		Preconditions.checkOtpcode(paymentcode);

		List<String> result = new ArrayList<String>();

		String jdPinAndType = new Paymark() {

			@Override
			public String doPay() throws KeyException {
				PayCode payCode = createPayCode("");
				payCode.setOptcode(paymentcode);
				return cryptoDisService.checkPaymentcode(payCode);
			}
		}.run(getToken());

		if (null == jdPinAndType || "".equals(jdPinAndType)) {
			return result;
		}

		String type = jdPinAndType.substring(0, 1);
		result.add(type);
		if ("1".equals(type)) {
			result.add(new String(DatatypeConverter.parseBase64Binary(new String(DatatypeConverter.parseBase64Binary(jdPinAndType.substring(1))))));
		} else {
			result.add(new String(DatatypeConverter.parseBase64Binary(jdPinAndType.substring(1))));
		}
		return result;
	}

	/**
	 * 码支付密码因子计算
	 * 
	 * @return 密码因子
	 * @throws KeyException
	 */
	public String getSeedByPayCode(String aliasName, RadixEnum radix, String tweak_FK, String paycode, String encFK, byte[] tweak)
			throws KeyException {
		Preconditions.validate(aliasName, paycode, encFK);
		Preconditions.checkStringIsNumber(paycode);
		if (paycode.length() != 19) {
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "paycode.length() != 19");
		}
		if (tweak_FK != null && tweak_FK.length() != 0) {
			Preconditions.checkIsBase64Data(tweak_FK);
		}
		Preconditions.checkFF1DataType(radix, encFK);

		MonitorMessage monitorMessage = new MonitorMessage();

		try {
			monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "getSeedByPayCode", appID, aliasName, null);
			monitorMessage.tail(200, null, null);

			byte[] seeds = AKSNativeCryptoService.getSeedByPayCodeUnipay(aliasName, radix, tweak_FK, paycode.getBytes(), encFK.getBytes(), tweak);
			return seeds != null ? new String(seeds) : null;
		} catch (RuntimeException e) {
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			throw e;
		} finally {
			report(monitorMessage);
		}
	}

	/**
	 * 码支付密码验证
	 * 
	 * 
	 * @param aliasName
	 *            别名
	 * @param radix
	 *            16进制或者10进制
	 * @param tweak_FK
	 *            8位扰码因子base64明文
	 * @param paycode
	 *            需要解码的密码数据
	 * @param rate
	 * @param verifyPin
	 * @param sk
	 * @param encFK
	 *            码支付密码因子
	 * @param tweak
	 *            16位扰码因子
	 * @param t
	 * @return
	 * @throws KeyException
	 */
	public String checkPayCode(String aliasName, RadixEnum radix, String tweak_FK, String paycode, int rate, byte[] verifyPin, byte[] sk, String encFK,
			byte[] tweak, long t) throws KeyException {

		Preconditions.validate(aliasName, paycode, encFK);
		Preconditions.checkStringIsNumber(paycode);
		if (paycode.length() != 19) {
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "paycode.length() != 19");
		}
		if (tweak_FK != null && tweak_FK.length() != 0) {
			Preconditions.checkIsBase64Data(tweak_FK);
		}
		Preconditions.checkFF1DataType(radix, encFK);

		MonitorMessage monitorMessage = new MonitorMessage();

		try {
			monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "checkPayCode", appID, aliasName, null);
			monitorMessage.tail(200, null, null);

			byte[] seeds = AKSNativeCryptoService.checkPayCode(aliasName, radix, tweak_FK, paycode.getBytes(), rate, verifyPin, sk, encFK.getBytes(),
					tweak, t);
			return seeds != null ? new String(seeds) : null;
		} catch (RuntimeException e) {
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			throw e;
		} finally {
			report(monitorMessage);
		}
	}

	/**
	 * 
	 * 帮支付-隐私设置,隐私信息入库
	 * 
	 * @param payCodeInfo
	 *            json数据，其中 otp 为 id、paycode、user_id 的列表
	 * @throws KeyException
	 */
	public void putPayCodeInfo(String payCodeInfo) throws KeyException {

		Preconditions.validate(payCodeInfo);

		List<Object> jsonPayCode;
		try {
			JSON.JSONObject json = (JSON.JSONObject) JSON.parse(payCodeInfo);
			jsonPayCode = (List<Object>) json.get("otp");
		} catch (JsonSyntaxException e) {
			LOGGER.error("payCodeInfo不是json数据");
			throw new KeyException(AksExceptionEnum.AKS_99_00001.getCode(), AksExceptionEnum.AKS_99_00001.getDesc() + " payCodeInfo is " + payCodeInfo);
		} catch (Exception e) {
			LOGGER.error("payCodeInfo不是json数据");
			throw new KeyException(AksExceptionEnum.AKS_99_00001.getCode(), AksExceptionEnum.AKS_99_00001.getDesc() + " payCodeInfo is " + payCodeInfo);

		}

		for (Object o : jsonPayCode) {
			Map<String, Object> obj = (Map<String, Object>) o;
			String id = (String) obj.get("id");
			String paycode = (String) obj.get("paycode");
			String user_id = (String) obj.get("user_id");
			Preconditions.validate(id, paycode, user_id);

			if (paycode.length() != 18 || user_id.length() != 18) {
				LOGGER.error("paycode or user_id的长度不等与18");
				throw new KeyException(AksExceptionEnum.AKS_99_00001.getCode(), AksExceptionEnum.AKS_99_00001.getDesc());
			}

			cryptoDisService.pubPayCodeInfo(getTokenAndApiVersion(), appID, DatatypeConverter.printBase64Binary(id.getBytes()), paycode, user_id);
		}
	}

	/********************************* wbox OFFLINE ***************************************/

	/**
	 * 对wbox下发化数据解密
	 *
	 * @param aliasName
	 *            别名
	 *
	 * @param input
	 *            原始数据,格式为EncryptedData=ENVFEK(32byte)|ENVRK(32byte)|ENVDATA(Nbyte)
	 *            非b64数据
	 */
	private byte[] decryptWBoxData(String aliasName, byte[] input) throws KeyException {

		Preconditions.validate(aliasName);

		if (null == input || input.length <= 64) {
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "input.length <= 64");
		}

		MonitorMessage monitorMessage = new MonitorMessage();
		try {
			monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "decryptWBoxData", appID, aliasName, input.length);
			monitorMessage.tail(200, null, null);

			/**
			 * enfek,envk,envdata
			 */
			ByteBuffer wrap = ByteBuffer.wrap(input);
			byte[] enkey = new byte[32];
			byte[] enrk = new byte[32];
			byte[] endata = new byte[input.length - enkey.length - enrk.length];
			wrap.get(enkey).get(enrk).get(endata);
			byte[] key = AKSNativeCryptoService.crypto(false, aliasName, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, enkey);
			byte[] rk = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, key, null, enrk);
			return AKSNativeCryptoService.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, rk, null, endata);
		} catch (RuntimeException e) {
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			throw e;
		} finally {
			report(monitorMessage);
		}

	}

	/**
	 * 对wbox下发化数据解密
	 *
	 * @param input
	 *            密文 b64数据
	 */
	public byte[] decryptWBoxData(String input) throws KeyException {

		Preconditions.validate(input);
		Preconditions.checkIsBase64Data(input);

		return this.decryptWBoxData("SIG_04_001", DatatypeConverter.parseBase64Binary(input));
	}

	/********************************* P9 ***************************************/

	/**
	 * APP防篡改验证
	 *
	 * @param input
	 *            加密数据
	 * @param packageData
	 *            需要校验的包名
	 * @return 验证结果
	 */
	public boolean appVerify(String input, Map<String, String> packageData) {
		boolean v = false;
		MonitorMessage monitorMessage = new MonitorMessage();
		try {
			monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "appVerify", appID, null, lengthOf(input));
			monitorMessage.tail(200, null, null);

			byte[] envData = DatatypeConverter.parseBase64Binary(input);
			byte[] encKey = ByteUtil.copy(envData, 0, 256);
			byte[] encData = ByteUtil.copy(envData, 256, envData.length - 256);

			byte[] keyBytess = AKSNativeCryptoService.privateKeyDecrypt("APB_12_001", encKey);
			byte[] data = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, keyBytess, AKSConstant.default_iv,
					encData);
			String message2 = new String(data);
			String[] tokens = message2.split("\\|");
			if (tokens.length >= 2) {
				LOGGER.debug("tokens: {}", Arrays.toString(tokens));
				String name = tokens[0];
				String h1 = tokens[1];
				String h2 = "";
				if (tokens.length >= 3) {
					h2 = tokens[2];
				}

				if (packageData.containsKey(name) && h1.equalsIgnoreCase(packageData.get(name))) {
					v = h2.length() <= 0 || h2.equalsIgnoreCase(packageData.get(name));
				}
			}
			return v;
		} catch (Exception e) {
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			LOGGER.error("An exception occured when appVerify failed.", e);
			return v;
		} finally {
			report(monitorMessage);
		}
	}

	/********************************* 文件加解密 ***************************************/

	/**
	 * 使用sm4加密文件
	 *
	 * @param srcFilePath
	 *            源文件
	 * @param aliasName
	 *            密钥别名
	 * @param destFilePath
	 *            目标文件
	 */
	public void encryptFile(String aliasName, String srcFilePath, String destFilePath) throws KeyException {
		encryptFile(aliasName, srcFilePath, destFilePath, AlgEnum.ALG_SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null);
	}

	/**
	 * 使用密钥别名对文件采用对称密钥进行加密，加密算法，加密模式，填充模式由用户输入，返回加密后的文件。
	 * 
	 * 该接口代替sm4加密，使用前提是：文件都要大于1字节
	 * 
	 * @param aliasName
	 * @param srcFilePath
	 * @param destFilePath
	 * @param algEnum
	 * @param modeEnum
	 * @param paddingEnum
	 * @param iv
	 * 
	 * @throws KeyException
	 *             返回KeyException错误码为：AKS_04_00005：读取文件失败 AKS_04_00008：加解密失败
	 *             AKS_04_00009：写文件失败
	 */
	public void encryptFile(String aliasName, String srcFilePath, String destFilePath, AlgEnum algEnum, ModeEnum modeEnum, PaddingEnum paddingEnum, byte[] iv)
			throws KeyException {

		cryptoFile(true, aliasName, srcFilePath, destFilePath, algEnum, modeEnum, paddingEnum, iv);
	}

	/**
	 * 使用sm4解密文件
	 *
	 * @param srcFilePath
	 *            源文件
	 * @param aliasName
	 *            密钥别名
	 * @param destFilePath
	 *            目标文件
	 */
	public void decryptFile(String aliasName, String srcFilePath, String destFilePath) throws KeyException {
		decryptFile(aliasName, srcFilePath, destFilePath, AlgEnum.ALG_SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null);
	}

	/**
	 * 使用密钥别名对文件采用对称密钥进行解密，解密算法，解密模式，填充模式由用户输入，返回解密后的文件。
	 * 
	 * 该接口代替sm4解密，使用前提是：文件都要大于1字节
	 * 
	 * 
	 * @param aliasName
	 *            密钥别名
	 * @param srcFilePath
	 *            源文件
	 * @param destFilePath
	 *            目标文件
	 * @param algEnum
	 *            算法
	 * @param modeEnum
	 *            模式
	 * @param paddingEnum
	 *            填充
	 * @param iv
	 *            初始化向量
	 * @throws KeyException
	 * 
	 *             返回KeyException错误码为： AKS_04_00005：读取文件失败 AKS_04_00008：加解密失败
	 *             AKS_04_00009：写文件失败
	 */
	public void decryptFile(String aliasName, String srcFilePath, String destFilePath, AlgEnum algEnum, ModeEnum modeEnum, PaddingEnum paddingEnum, byte[] iv)
			throws KeyException {

		cryptoFile(false, aliasName, srcFilePath, destFilePath, algEnum, modeEnum, paddingEnum, iv);
	}

}
