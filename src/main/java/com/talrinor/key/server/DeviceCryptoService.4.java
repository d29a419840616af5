package com.talrinor.key.server;
import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.AksRet;
import com.talrinor.key.server.model.CipherOptEnum;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.model.SecureChannel;
import com.talrinor.key.server.monitor2.MonitorMessage;
import com.talrinor.key.server.thread.CipherExecutorService;
import com.talrinor.key.server.util.AKSConstant;
import com.talrinor.key.server.util.CryptUtil;
import com.talrinor.key.server.util.DatatypeConverter;
import com.talrinor.key.server.util.Preconditions;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCryptoService extends CryptoServiceBase {

	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceCryptoService.class);

    private final Set<String> aliasNameSet = new HashSet<String>();

	/**
	 * 国密标准 P7签名
	 * @param certAliasName 签名证书别名
	 * @param attachFlag 是否附原文，true:附原文
	 * @param srcData   签名原文
	 * @return 签名原文的PKCS7格式的签名数据(base64编码)
	 */
	public String GMT_p7Sign(String certAliasName, boolean attachFlag, byte[] srcData) throws KeyException {
		MonitorMessage message = new MonitorMessage();
		try {
			message.head("com.talrinor.key.server.DeviceCryptoService", "GMT_p7Sign", appID, certAliasName, lengthOf(srcData));

            message.tail(200, null, null);

			Preconditions.validate(certAliasName);
			Preconditions.validate(srcData);

			Preconditions.checkCertAliasName(certAliasName);

			checkPermission();
			
			try {
				if (isOnLine() && (srcData.length/3) * 4 < 7984){
					return cryptoDisService.p7Sign(getTokenAndApiVersion(), appID, certAliasName + "|3", attachFlag, srcData);
				}
			}catch(KeyException e) {
				if (!AKSConstant.errorcodes.contains(e.getCode())) {
					throw e;
				}else{
					LOGGER.warn("AKS转被动离线处理 ... GMT_p7Sign签名. KeyException:{}", e.getMessage());
					setOffLineStatus();
				}
            }catch(Throwable t) {
				if (!isRpcException(t))	{
	        		LOGGER.error("An exception occured when GMT_p7Sign failed.", t);
					throw new KeyException(AksExceptionEnum.AKS_99_00042.getCode(), AksExceptionEnum.AKS_99_00042.getDesc() + t + t.getMessage());
				}else{
					LOGGER.warn("AKS转被动离线处理 ... GMT_p7Sign签名. RpcException:{}", t.getMessage());
					setOffLineStatus();
				}
            }
			
        	String signedCertB64 = getAndCheckCert(certAliasName);
        	if (signedCertB64 == null){
        		throw new KeyException(AksExceptionEnum.AKS_99_00043.getCode(), AksExceptionEnum.AKS_99_00043.getDesc());
        	}

            byte[] sign = AKSNativeCryptoService.p7Sign(certAliasName, attachFlag, signedCertB64, srcData, true);

        	return DatatypeConverter.printBase64Binary(sign);
		}
		catch (RuntimeException e){
			message.tail(500, e.getClass().getName(), e.getMessage());
			throw e;
		}
		finally {
            report(message);
		}
	}

	/**
	 * p7签名
	 * @param certAliasName 签名证书别名
	 * @param attachFlag 是否附原文，true:附原文
	 * @param srcData   签名原文
	 *
	 * @return 签名原文的PKCS7格式的签名数据(base64编码)
	 */
	public String p7_sign(String certAliasName, boolean attachFlag, byte[] srcData) throws KeyException {

		MonitorMessage message = new MonitorMessage();
		try {
			message.head("com.talrinor.key.server.DeviceCryptoService", "p7_sign", appID, certAliasName, lengthOf(srcData));

			message.tail(200, null, null);

			Preconditions.validate(certAliasName);
			Preconditions.validate(srcData);

			Preconditions.checkCertAliasName(certAliasName);

			checkPermission();

			try {
				if (isOnLine() && (srcData.length/3) * 4 < 7984){
					return cryptoDisService.p7Sign(getTokenAndApiVersion(), appID, certAliasName, attachFlag, srcData);
				}
			}catch(KeyException e) {
				if (!AKSConstant.errorcodes.contains(e.getCode())) {
					throw e;
				}else{
					LOGGER.warn("AKS转被动离线处理 ... P7签名. KeyException:{}", e.getMessage());
					setOffLineStatus();
				}
			}catch(Throwable t) {
				if (!isRpcException(t)){
					LOGGER.error("An exception occured when p7_sign failed.", t);
					throw new KeyException(AksExceptionEnum.AKS_99_00042.getCode(), AksExceptionEnum.AKS_99_00042.getDesc() + t + t.getMessage());
				}else{
					LOGGER.warn("AKS转被动离线处理 ... P7签名. RpcException:{}", t.getMessage());
					setOffLineStatus();
				}
			}

			String signedCertB64 = getAndCheckCert(certAliasName);
			if (signedCertB64 == null){
				throw new KeyException(AksExceptionEnum.AKS_99_00043.getCode(), AksExceptionEnum.AKS_99_00043.getDesc());
			}

			byte[] sign = AKSNativeCryptoService.p7Sign(certAliasName, attachFlag, signedCertB64, srcData, false);

			return DatatypeConverter.printBase64Binary(sign);
		}
		catch (RuntimeException e) {
			message.tail(500, e.getClass().getName(), e.getMessage());
			throw e;
		}
		finally {
			report(message);
		}
	}

    /**
     * p7验签
     * @param certAliasName
     * @param attachFlag
     * @param signedDataB64
     * @param srcData
     * @return 验签结果列表，首项为base64编码，其余按字符串返回
     * @throws KeyException
     */
    public List<String> p7_verify(String certAliasName, boolean attachFlag, String signedDataB64, byte[] srcData) throws KeyException {

		MonitorMessage message = new MonitorMessage();
		try {
			message.head("com.talrinor.key.server.DeviceCryptoService", "p7_verify", appID, certAliasName, lengthOf(srcData));

			message.tail(200, null, null);

			Preconditions.validate(certAliasName, signedDataB64);

            //签名数据必须是base64编码格式的
            Preconditions.checkIsBase64Data(signedDataB64);

			Preconditions.checkCertAliasName(certAliasName);

			if (!attachFlag && null == srcData) {
				LOGGER.error("An exception occured when p7_verify() check argument failed");
	            throw new KeyException(AksExceptionEnum.AKS_99_00001.getCode(), AksExceptionEnum.AKS_99_00001.getDesc());
	        }

			checkPermission();
            
            if (!aliasNameSet.contains(certAliasName)) {
                LOGGER.error("An exception occured when p7_verify() check argument certAliasName permission");
                throw new KeyException(AksExceptionEnum.AKS_99_00076.getCode(), AksExceptionEnum.AKS_99_00076.getDesc() + "certAliasName = " + certAliasName);
            }

			try {
				if (isOnLine() && (null == srcData || (srcData.length/3) * 4 <9984)){
					return cryptoDisService.p7Verify(getTokenAndApiVersion(), appID, certAliasName, attachFlag, signedDataB64, srcData);
				}
			}catch(KeyException e) {
                if (!AKSConstant.errorcodes.contains(e.getCode())) {
                    throw e;
				}else{
					LOGGER.warn("AKS转被动离线处理 ... P7验签. KeyException:{}", e.getMessage());
					setOffLineStatus();
                }
			}catch(Throwable t) {
                if (!isRpcException(t)){
	        		LOGGER.error("An exception occured when p7_verify failed.", t);
	                throw new KeyException(AksExceptionEnum.AKS_99_00052.getCode(), AksExceptionEnum.AKS_99_00052.getDesc() + t + t.getMessage());
                }else{
					LOGGER.warn("AKS转被动离线处理 ... P7验签. RpcException:{}", t.getMessage());
					setOffLineStatus();
				}
			}

            List<String> verifyRetsB64 = new ArrayList<String>();
            
            List<byte[]> verifyRets = AKSNativeCryptoService.p7Verify(attachFlag, signedDataB64, srcData);

			if(!verifyRets.isEmpty()){
                boolean first = true;
                for(byte[] data : verifyRets){
                    // 首项做base64编码，其余项直接转为字符串
    	            if (first){
    	            	verifyRetsB64.add(DatatypeConverter.printBase64Binary(data));
    	            	first = false;
    	            }else{
    	            	verifyRetsB64.add(new String(data));
    	            }
                }

			}

			return verifyRetsB64;
		}
		catch (RuntimeException e) {
			message.tail(500, e.getClass().getName(), e.getMessage());
			throw e;
		}
		finally {
			report(message);
		}
    }

    public String GMT_encryptEnvelop(String certAliasName, byte[] cert, byte[] srcData) throws KeyException{

		MonitorMessage message = new MonitorMessage();
		try {
			message.head("com.talrinor.key.server.DeviceCryptoService", "GMT_encryptEnvelop", appID, certAliasName, lengthOf(srcData));

			message.tail(200, null, null);

			Preconditions.validate(certAliasName);
			Preconditions.validate(srcData);

			Preconditions.checkCertAliasName(certAliasName);

			checkPermission();
	
            if (!aliasNameSet.contains(certAliasName)) {
                LOGGER.error("An exception occured when encryptEnvelop() check argument certAliasName permission");
                throw new KeyException(AksExceptionEnum.AKS_99_00076.getCode(), AksExceptionEnum.AKS_99_00076.getDesc() + "certAliasName = " + certAliasName);
            }
			
	        try{
	        	if (isOnLine() && (srcData.length/3) * 4 < 9984){
	        		return cryptoDisService.encryptEnvelop(getTokenAndApiVersion(), appID, certAliasName + "|3", cert, srcData);
	        	}
	        }catch(KeyException e) {
				if(!AKSConstant.errorcodes.contains(e.getCode())) {
					throw e;
				}else{
					LOGGER.warn("AKS转被动离线处理 ... GMT加密数字信封. KeyException:{}", e.getMessage());
					setOffLineStatus();
				}
            }catch(Throwable t) {
				if (!isRpcException(t)){
	        		LOGGER.error("An exception occured when GMT_encryptEnvelop failed.", t);
					throw new KeyException(AksExceptionEnum.AKS_99_00053.getCode(), AksExceptionEnum.AKS_99_00053.getDesc() + t + t.getMessage());
				}else{
					LOGGER.warn("AKS转被动离线处理 ... GMT加密数字信封. RpcException:{}", t.getMessage());
					setOffLineStatus();
				}
            }

	        String recipCertB64;
	        if (cert == null || cert.length == 0) {
		        recipCertB64 = getCert(certAliasName);
		        if (recipCertB64 == null){
	        	    throw new KeyException(AksExceptionEnum.AKS_99_00043.getCode(), AksExceptionEnum.AKS_99_00043.getDesc());
		        }
	        }else{	        	
	            recipCertB64 = getCertInfo(cert).getCertB64();
	        }

            byte[] envelop = AKSNativeCryptoService.encryptEnvelop(recipCertB64, srcData, 3);

	        return DatatypeConverter.printBase64Binary(envelop);
		}
		catch (RuntimeException e) {
			message.tail(500, e.getClass().getName(), e.getMessage());
			throw e;
		}
		finally {
			report(message);
		}
    }

    /**
     * 信封加密接口
     * @param certAliasName 别名
     * @param cert 加密证书
     * @param srcData 加密数据
     * @return
     * @throws KeyException 异常
     */
	public String encryptEnvelop(String certAliasName, byte[] cert, byte[] srcData) throws KeyException{

		MonitorMessage message = new MonitorMessage();
		try {
			message.head("com.talrinor.key.server.DeviceCryptoService", "encryptEnvelop", appID, certAliasName, lengthOf(srcData));

			message.tail(200, null, null);

			Preconditions.validate(certAliasName);
			Preconditions.validate(srcData);

			Preconditions.checkCertAliasName(certAliasName);

			checkPermission();
			
            if (!aliasNameSet.contains(certAliasName)) {
                LOGGER.error("An exception occured when encryptEnvelop() check argument certAliasName permission");
                throw new KeyException(AksExceptionEnum.AKS_99_00076.getCode(), AksExceptionEnum.AKS_99_00076.getDesc() + "certAliasName = " + certAliasName);
            }
            
			try{
	        	if (isOnLine() && (srcData.length/3) * 4 < 9984){
	        		return cryptoDisService.encryptEnvelop(getTokenAndApiVersion(), appID, certAliasName, cert, srcData);
	        	}
	        }catch(KeyException e) {
				if(!AKSConstant.errorcodes.contains(e.getCode())) {
					throw e;
				}else{
					LOGGER.warn("AKS转被动离线处理 ... 加密数字信封. KeyException:{}", e.getMessage());
					setOffLineStatus();
				}
            }catch(Throwable t) {
				if (!isRpcException(t)){
	        		LOGGER.error("An exception occured when encryptEnvelop failed.", t);
					throw new KeyException(AksExceptionEnum.AKS_99_00053.getCode(), AksExceptionEnum.AKS_99_00053.getDesc() + t + t.getMessage());
				}else{
					LOGGER.warn("AKS转被动离线处理 ... 加密数字信封. RpcException:{}", t.getMessage());
					setOffLineStatus();
				}
            }

	        String recipCertB64;
	        if (cert == null || cert.length == 0) {
		        recipCertB64 = getCert(certAliasName);
				if (recipCertB64 == null){
				    throw new KeyException(AksExceptionEnum.AKS_99_00043.getCode(), AksExceptionEnum.AKS_99_00043.getDesc());
				}
	        }else{	        	
	            recipCertB64 = getCertInfo(cert).getCertB64();
	        }

            byte[] envelop = AKSNativeCryptoService.encryptEnvelop(recipCertB64, srcData, 1);

	        return DatatypeConverter.printBase64Binary(envelop);
		}
		catch (RuntimeException e) {
			message.tail(500, e.getClass().getName(), e.getMessage());
			throw e;
		}
		finally {
			report(message);
		}
    }

/**
     * 解密数字信封
     * @param certAliasName 证书别名
     * @param envelopB64 b64格式的数字信封
     * @return
     * @throws KeyException 错误
     */
	public String decryptEnvelop(String certAliasName, String envelopB64) throws KeyException{
		
		MonitorMessage message = new MonitorMessage();
		try {
			message.head("com.talrinor.key.server.DeviceCryptoService", "decryptEnvelop", appID, certAliasName, lengthOf(envelopB64));

			message.tail(200, null, null);

			Preconditions.validate(certAliasName, envelopB64);

            //信封必须是base64编码格式的
            Preconditions.checkIsBase64Data(envelopB64);

			Preconditions.checkCertAliasName(certAliasName);

			checkPermission();
	
			try{
				if (isOnLine() && (envelopB64.length()) < 9984){
					return cryptoDisService.decryptEnvelop(getTokenAndApiVersion(), appID, certAliasName, envelopB64);
				}
			}catch(KeyException e) {
				if(!AKSConstant.errorcodes.contains(e.getCode())) {
	                throw e;
				}else{
					LOGGER.warn("AKS转被动离线处理 ... 解密数字信封. KeyException:{}", e.getMessage());
					setOffLineStatus();
				}
	        }catch(Throwable t) {
				if (!isRpcException(t)){
	        		LOGGER.error("An exception occured when decryptEnvelop failed.", t);
	                throw new KeyException(AksExceptionEnum.AKS_99_00054.getCode(), AksExceptionEnum.AKS_99_00054.getDesc() + t + t.getMessage());
	            }else{
					LOGGER.warn("AKS转被动离线处理 ... 解密数字信封. RpcException:{}", t.getMessage());
					setOffLineStatus();
				}
	        }
            byte[] srcData = AKSNativeCryptoService.decryptEnvelop(certAliasName, envelopB64);

	        return DatatypeConverter.printBase64Binary(srcData);
		}
		catch (RuntimeException e) {
			message.tail(500, e.getClass().getName(), e.getMessage());
			throw e;
		}
		finally {
			report(message);
		}
    }

	/**
	 * 批量加密
	 * @param aliasName 算法别名
	 * @param srcDataList	明文list
	 * @return List<AksRet>
	 */
	public List<AksRet> batchEncrypt(String aliasName, List<byte[]> srcDataList) throws KeyException {
		return batchEncrypt(aliasName, AKSConstant.DEFAULT_MODE,
							CryptUtil.getPaddingByAliasName(aliasName), null, srcDataList);
	}

	/**
	 * 批量加密
	 * @param aliasName 算法别名
	 * @param mode 算法模式
	 * @param padding 填充方式
	 * @param iv 加密向量
	 * @param srcDataList 明文list
	 * @return List<AksRet>
	 */
	public List<AksRet> batchEncrypt(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, List<byte[]> srcDataList)
			throws KeyException {
		Preconditions.validate(aliasName);
		Preconditions.validate(aliasName, mode, padding, iv);

		CipherExecutorService executorService = CipherExecutorService.getInstance();

		return executorService.execute(this, CipherOptEnum.ENCRYPT, aliasName,
				mode, padding, iv, srcDataList);
	}

	/**
	 * 批量解密
	 * @param aliasName 算法别名
	 * @param envDataList 密文list
	 * @return List<AksRet>
	 */
	public List<AksRet> batchDecrypt(String aliasName, List<byte[]> envDataList)
			throws KeyException {
		return batchDecrypt(aliasName, AKSConstant.DEFAULT_MODE,
							CryptUtil.getPaddingByAliasName(aliasName), null, envDataList);
	}

	/**
	 * 批量解密
	 * @param aliasName 算法别名
	 * @param mode 算法模式
	 * @param padding 填充方式
	 * @param iv 解密向量
	 * @param envDataList 密文list
	 * @return List<AksRet>
	 */
	public List<AksRet> batchDecrypt(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, List<byte[]> envDataList)
			throws KeyException {
		Preconditions.validate(aliasName);
		Preconditions.validate(aliasName, mode, padding, iv);

		CipherExecutorService executorService = CipherExecutorService.getInstance();

		return executorService.execute(this, CipherOptEnum.DECRYPT, aliasName,
				mode, padding, iv, envDataList);
	}

	public Map<String, byte[]> handshakeToMobile(byte[] mobilePublicKey) {
		return handshakeToMobile("SIG_04_001", mobilePublicKey);
	}

	/**
	 * 生成协商密钥参数 默认有效期30分钟
	 * @param aksKeyAliasName [in]	AKS密钥别名
	 * @param mobilePublicKey [in]	移动终端公钥
	 */
	public Map<String, byte[]> handshakeToMobile(String aksKeyAliasName, byte[] mobilePublicKey) {
		return handshakeToMobile(aksKeyAliasName, mobilePublicKey, 1800);
	}

	/**
	 * 生成协商密钥参数 有效期自定义
	 * @param aksKeyAliasName [in]	AKS密钥别名
	 * @param mobilePublicKey [in]	移动终端公钥
	 * @param expirationInterval [in] 有效期时间 单位为秒
	 * @return Map<String, byte[]> 协商响应数据
	 */
	@SuppressWarnings("WeakerAccess")
	public Map<String, byte[]> handshakeToMobile(String aksKeyAliasName, byte[] mobilePublicKey, int expirationInterval) {

		MonitorMessage message = new MonitorMessage();
		try {
			SecureChannel sc = new SecureChannel();
			long currentTime = sc.getCurrentTime();
			message.head("com.talrinor.key.server.DeviceCryptoService", "handshakeToMobile",appID, aksKeyAliasName,lengthOf(mobilePublicKey));

			message.tail(200, null, null);

			Preconditions.validate(mobilePublicKey);
			//调用AKS加解密cpp接口
			byte[][] message2 = AKSNativeCryptoService.handshakeToMobile3(aksKeyAliasName, "APB_12_001", "SIG_05_001",
					"APB_13_001", mobilePublicKey, null, currentTime, null, expirationInterval);
			//将jni返回值包装成map
			return sc.addParam(message2);
		}
		catch (RuntimeException e) {
			message.tail(500, e.getClass().getName(), e.getMessage());
			throw e;
		}
		finally {
			report(message);
		}
	}

	public Map<String, byte[]> decodeMobileMessage(byte[] mobileMessage,byte[] digestProtectKey,
												   int sessionExpiredTime ,boolean isCheckOTP,
												   byte[] OTPSeed,byte[] OTPSeedKey){
		return decodeMoblieMessage("SIG_04_001", mobileMessage, digestProtectKey,
				sessionExpiredTime, isCheckOTP, OTPSeed, OTPSeedKey);
	}

	/**
	 * 解码移动端上传信息
	 * @param aksKeyAliasName		[In]	AKS密钥别名
	 * @param mobileMessage			[In]	移动端发送的信息
	 * @param digestProtectKey	[In]	防篡改key
	 * @param sessionExpiredTime	[In]	协商有效期时间
	 * @param OTPSeed			[In]	OTP密钥
	 * @param OTPSeedKey			[In]	OTP解密密钥
	 * @return Map<String, byte[]> 解码响应数据
	 */
	@SuppressWarnings("WeakerAccess")
	public Map<String, byte[]> decodeMoblieMessage(String aksKeyAliasName,byte[] mobileMessage,byte[] digestProtectKey,
						int sessionExpiredTime ,boolean isCheckOTP, byte[] OTPSeed, byte[] OTPSeedKey){
		SecureChannel sc = new SecureChannel();
		long currentTime = sc.getCurrentTime();
		if (digestProtectKey!=null&&digestProtectKey.length==0){
			digestProtectKey = null;
		}
		if (OTPSeed!=null&&OTPSeed.length==0){
			OTPSeed = null;
		}
		if (OTPSeedKey!=null&&OTPSeedKey.length==0){
			OTPSeedKey = null;
		}
		MonitorMessage message = new MonitorMessage();
		try {
			message.head("com.talrinor.key.server.DeviceCryptoService", "decodeMoblieMessage",appID, aksKeyAliasName,lengthOf(mobileMessage));
			message.tail(200, null, null);
			Preconditions.validate(mobileMessage);
			//调用AKS加解密cpp接口
			byte[][] messsage = AKSNativeCryptoService.decodeMoblieMessage3(aksKeyAliasName, "APB_12_001", "SIG_05_001",
					"APB_13_001", mobileMessage, digestProtectKey, currentTime, sessionExpiredTime,
					isCheckOTP, OTPSeed, OTPSeedKey);
			//将jni返回值包装成map
			return sc.addParam(messsage);
		}
		catch (RuntimeException e) {
			message.tail(500, e.getClass().getName(), e.getMessage());
			throw e;
		}
		finally {
			report(message);
		}
	}

	public Map<String, byte[]> encodeServerMessage(byte[] sessionInfo,byte[] serverMessage,
												   byte[] digestProtectKey){
		return encodeServerMessage("SIG_04_001", sessionInfo, serverMessage, digestProtectKey);
	}

}
