package com.talrinor.key.server;
import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.DigestAlgEnum;
import com.talrinor.key.server.model.EncryptPWResponse;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.monitor2.MonitorMessage;
import com.talrinor.key.server.util.AKSConstant;
import com.talrinor.key.server.util.BCConvert;
import com.talrinor.key.server.util.ByteUtil;
import com.talrinor.key.server.util.CryptUtil;
import com.talrinor.key.server.util.DatatypeConverter;
import com.talrinor.key.server.util.KeyboardHelper;
import com.talrinor.key.server.util.PKIHelper;
import com.talrinor.key.server.util.Preconditions;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCryptoService extends CryptoServiceBase{

	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceCryptoService.class);
	
	
	/**
	 * 密码清洗
	 * 
	 * @param bizPinUuid
	 * @param pwHex
	 * @return 清洗结果
	 * @throws KeyException 
	 */
	@Deprecated
	public EncryptPWResponse cleanPW(String bizPinUuid, String pwHex) throws KeyException {
		Preconditions.validate(bizPinUuid, pwHex);
		checkPermission();
		List<String> ret = null;
		try {

			if (isOnLine()) {
				ret = cryptoDisService.cleanPW(getTokenAndApiVersion(), appID, "rsa_04_001", bizPinUuid, pwHex);
			}else{
				ret = aksNativeCleanPW(bizPinUuid, pwHex);
			}
		} catch (KeyException e) {
			if(!AKSConstant.errorcodes.contains(e.getCode())){//非动离线处理范围内错误码直接抛出
				throw e;
			}
			LOGGER.warn("AKS转被动离线处理 ... 密码清洗. KeyException:{}", e.getMessage());
			ret = aksNativeCleanPW(bizPinUuid, pwHex);
		} catch (Throwable t) {
			if(!isRpcException(t)){
				LOGGER.error("An exception occured when cleanPW failed.", t);
				throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(),
						AksExceptionEnum.AKS_99_99999.getDesc() + t + t.getMessage());
			}
			LOGGER.warn("AKS转被动离线处理 ... 密码清洗. RpcException:{}", t.getMessage());
			ret = aksNativeCleanPW(bizPinUuid, pwHex);
		}
		return resetPWResponse(ret);
	}
	
	private List<String> aksNativeCleanPW(String jdpin, String pwHex){
		setOffLineStatus();
		MonitorMessage monitorMessage = new MonitorMessage();
		try {
			monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "aksNativeCleanPW",  appID, null, null);
			monitorMessage.tail(200, null, null);
			return AKSNativeCryptoService.cleanPW("rsa_05_001", jdpin, pwHex);
		}catch(RuntimeException e){
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			throw e;
		}finally{
			report(monitorMessage);
		}
	}
	
	/**
	 * 删除bizPinUuid对应的密码
	 * 
	 * @param bizPinUuid
	 * @return true删除成功，false删除失败
	 */
	public boolean removePW(String bizPinUuid) {
		Preconditions.validate(bizPinUuid);
		return cryptoDisService.removePW(getTokenAndApiVersion(), appID, bizPinUuid);
	}	

	public EncryptPWResponse resetPWAks(String certAliasName, String bizPinUuid, String jdpin, String pubKeyPW,
			String shaKeyB64, String behavior) throws KeyException {
		Preconditions.validate(certAliasName, bizPinUuid, jdpin, pubKeyPW, shaKeyB64);
		Preconditions.checkAliasName(certAliasName);
		checkPermission();
		jdpin = BCConvert.qj2bj(jdpin.toLowerCase()).trim(); //jdpin全角转半角、大写转小写
		MonitorMessage monitorMessage = new MonitorMessage();
		try {
			monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "resetPWAks",  appID, certAliasName, null);
			monitorMessage.tail(200, null, null);
			List<String> ret = null;
			if (isRSAOffLine(certAliasName, shaKeyB64)) {// 直接本地密码重置
				ret = AKSNativeCryptoService.resetPWAks("rsa_04_001", certAliasName, jdpin, pubKeyPW);
			}else{
				ret = cryptoDisService.resetPWAks(getTokenAndApiVersion(), appID, "rsa_04_001", bizPinUuid, jdpin, pubKeyPW, shaKeyB64, behavior);
			}
			return resetPWResponse(ret);			
		}catch(KeyException e){
			if(AKSConstant.errorcodes.contains(e.getCode())){
				LOGGER.warn("AKS转被动离线处理 ... AKS支付密码重置. KeyException:{}", e.getMessage());
				setOffLineStatus();
				try{
					List<String> privateKey = cryptoDisService.getRSAPrivateKey(getTokenAndApiVersion(), appID, "rsa_04_001", shaKeyB64);
					if(privateKey == null || privateKey.size() != 2){
						LOGGER.warn("AKS转降级离线处理 ... AKS支付密码重置. ");
						return pwDegradeHandle(certAliasName);
					}
					String sessionkey = privateKey.get(0);
					String keypair = privateKey.get(1);
					byte[] keyBytes = AKSNativeCryptoService.crypto(false,"rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, null, DatatypeConverter.parseBase64Binary(sessionkey));
					byte[] keypairBytes = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, keyBytes, null, DatatypeConverter.parseBase64Binary(keypair));

					List<String> ret = AKSNativeCryptoService.resetPWAks_ex("rsa_04_001", keypairBytes, jdpin, pubKeyPW);
					return resetPWResponse(ret);
				}catch(Exception e2){
					LOGGER.warn("AKS转降级离线处理 ... AKS支付密码重置. Exception:{}", e2.getMessage());
					return pwDegradeHandle(certAliasName);
				}
			}
			throw e;
		}catch(Throwable t){		
			if(isRpcException(t)){
				monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
				LOGGER.warn("AKS转降级离线处理 ... AKS支付密码重置. RpcException:"+ t.getMessage());
				return pwDegradeHandle(certAliasName);
			}
			monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
			LOGGER.error("An exception occured when resetPWAks failed.", t);
			throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(),
					AksExceptionEnum.AKS_99_99999.getDesc() + t + t.getMessage());
		}finally{
			report(monitorMessage);			
		}
	}	
		

	public EncryptPWResponse resetPWAksForSM(String certAliasName, String bizPinUuid, String jdpin, String pubKeyPW,
			String shaKeyB64, String behavior) throws KeyException {
		Preconditions.validate(certAliasName, bizPinUuid, jdpin, pubKeyPW);
		Preconditions.checkAliasName(certAliasName);
		boolean isSM = true;//SM2 OR RSA-1024
		if(CryptUtil.getAlgByAliasName(certAliasName).equals(AlgEnum.ALG_RSA1024)){
			isSM = false;
			Preconditions.validate(shaKeyB64);
		}
		checkPermission();
		jdpin = BCConvert.qj2bj(jdpin.toLowerCase()).trim(); //jdpin全角转半角、大写转小写
		MonitorMessage monitorMessage = new MonitorMessage();
		try {	
			monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "resetPWAksForSM",  appID, certAliasName, null);
			monitorMessage.tail(200, null, null);
			if(isSM){//密码重置-国密
				Preconditions.checkAliasName(certAliasName, AlgEnum.ALG_SM2);
				Preconditions.checkIsBase64Data(pubKeyPW);
				byte[][] data = PKIHelper.parseSMWebData(pubKeyPW);
				byte[] key = privateDecryptBytes(certAliasName, data[3]);
				byte[] plain = crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key, data[1], data[2]);
				String sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, plain);
				return _resetPWMD5(bizPinUuid, jdpin, sourcePwd, "rsa_05_001");
			}else{
				List<String> ret = null;
				if (isRSAOffLine(certAliasName, shaKeyB64)) {// 直接本地密码重置
					ret = AKSNativeCryptoService.resetPWAks("rsa_05_001", certAliasName, jdpin, pubKeyPW);
				}else{
					ret = cryptoDisService.resetPWAks(getTokenAndApiVersion(), appID, "rsa_05_001", bizPinUuid, jdpin, pubKeyPW, shaKeyB64, behavior);
				}
				return resetPWResponse(ret);
			}
			
		}catch(KeyException e){
			if((!isSM)&&(AKSConstant.errorcodes.contains(e.getCode()))){//RSA支持动离线容灾处理
				LOGGER.warn("AKS转被动离线处理 ... AKS支付密码重置. KeyException:{}", e.getMessage());
				setOffLineStatus();
				try{
					List<String> privateKey = cryptoDisService.getRSAPrivateKey(getTokenAndApiVersion(), appID, "rsa_05_001", shaKeyB64);
					if(privateKey == null || privateKey.size() != 2){
						LOGGER.warn("AKS转降级离线处理 ... AKS支付密码重置. ");
						return pwDegradeHandle(certAliasName);
					}
					String sessionkey = privateKey.get(0);
					String keypair = privateKey.get(1);
					byte[] keyBytes = AKSNativeCryptoService.crypto(false,"rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, null, DatatypeConverter.parseBase64Binary(sessionkey));
					byte[] keypairBytes = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, keyBytes, null, DatatypeConverter.parseBase64Binary(keypair));

					List<String> ret = AKSNativeCryptoService.resetPWAks_ex("rsa_05_001", keypairBytes, jdpin, pubKeyPW);
					return resetPWResponse(ret);
				}catch(Exception e2){
					LOGGER.warn("AKS转降级离线处理 ... AKS支付密码重置. Exception:{}", e2.getMessage());
					return pwDegradeHandle(certAliasName);
				}
			}
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			LOGGER.error("An KeyException occured when resetPWAksForSM failed.", e);
			throw e;
		}catch(Throwable t){
			if((!isSM)&&(isRpcException(t))){//SM离线容灾不支持和正常情况一样处理；RSA支持被动离线容灾处理
				monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
				LOGGER.warn("AKS转降级离线处理 ... AKS支付密码重置. RpcException:"+ t.getMessage());
				return pwDegradeHandle(certAliasName);
			}
			monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
			LOGGER.error("An exception occured when resetPWAksForSM failed.", t);
			throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(),
					AksExceptionEnum.AKS_99_99999.getDesc() + t + t.getMessage());
		}finally{
			report(monitorMessage);
		}
	}
	
	
	/**
	 * deprecated
	 * @param bizPinUuid
	 * @param jdpin
	 * @param encPW
	 * @param isCheckOTP
	 * @return
	 * @throws KeyException 
	 */
	@Deprecated
	public EncryptPWResponse resetPWForKeyboard(String bizPinUuid, String jdpin, String encPW, boolean isCheckOTP) throws KeyException{
		return _resetPWForKeyboard(bizPinUuid, jdpin, encPW, isCheckOTP, "rsa_04_001");
	}
	
	/**
	 * deprecated
	 * @param bizPinUuid
	 * @param jdpin
	 * @param encPW
	 * @param isCheckOTP
	 * @return
	 * @throws KeyException 
	 */
	@Deprecated
	public EncryptPWResponse resetPWForKeyboardSM(String bizPinUuid, String jdpin, String encPW, boolean isCheckOTP) throws KeyException{
		return _resetPWForKeyboard(bizPinUuid, jdpin, encPW, isCheckOTP, "rsa_05_001");
	}	
	

	/**
	 * 处理移动端安全键盘数据
	 * @param bizPinUuid
	 * @param jdpin
	 * @param encPW
	 * @param isCheckOTP
	 * @param webAliasName
	 * @return
	 * @throws KeyException 
	 */
	private EncryptPWResponse _resetPWForKeyboard(String bizPinUuid, String jdpin, String encPW, boolean isCheckOTP, String webAliasName) throws KeyException{
		Preconditions.validate(bizPinUuid, jdpin, encPW);
		checkPermission();
		EncryptPWResponse response = new EncryptPWResponse();
		jdpin = BCConvert.qj2bj(jdpin.toLowerCase()).trim(); //jdpin全角转半角、大写转小写
		MonitorMessage monitorMessage = new MonitorMessage();
		try {
			monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "resetPWForKeyboard",  appID, webAliasName, null);
			monitorMessage.tail(200, null, null);
			String[] data;
			try{
				data = KeyboardHelper.parseForKeyboard(encPW);
			}catch(KeyException e){
				LOGGER.warn("AKS移动端安全键盘支付密码重置失败. ");
				response.setSuccess(false);
				return response;
			}
			String alias = data[0];
			String content = data[1];
			if(data[0] == null || data[0].length() == 0){//非加密密码重置
				String sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, content.getBytes());
				
				return _resetPWMD5(bizPinUuid, jdpin, sourcePwd, webAliasName);
			}
			Preconditions.checkIsBase64Data(content);
			String sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, ByteUtil.hexStringToBytes(
					AKSNativeCryptoService.checkPWDForKeyboard(isCheckOTP, alias, content)));
			return _resetPWMD5(bizPinUuid, jdpin, sourcePwd, webAliasName);				
			
		}catch(KeyException e){
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			LOGGER.warn("AKS移动端安全键盘支付密码重置失败. Exception:{}", e.getMessage());
			//这些错误码返回失败结果，其它错误码继续抛出
			if("AKS9920219".equals(e.getCode()) || "AKS9932002".equals(e.getCode()) || "AKS9920353".equals(e.getCode())){
				response.setSuccess(false);
				return response;
			}else{
				throw e;
			}		
		}catch(Throwable t){
			monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
			LOGGER.error("AKS移动端安全键盘支付密码重置失败.", t);
			throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(),
					AksExceptionEnum.AKS_99_99999.getDesc() + t + t.getMessage());
		}finally{
			report(monitorMessage);			
		}
	}
	
	
	/**
	 * 用于移动端(含原生,H5,包括JS方式)安全键盘获取PIN
	 */	
	public EncryptPWResponse resetPWForGeneralKeyboard(String bizPinUuid, String jdpin, String encPW, boolean isCheckOTP) throws KeyException{	
		return _resetPWForGeneralKeyboard(bizPinUuid, jdpin, encPW, isCheckOTP, "rsa_04_001");
	}
	
	
	/**
	 * 用于移动端(含原生,H5,包括JS方式)安全键盘获取PIN
	 */
	public EncryptPWResponse resetPWForGeneralKeyboardSM(String bizPinUuid, String jdpin, String encPW, boolean isCheckOTP) throws KeyException{
		return _resetPWForGeneralKeyboard(bizPinUuid, jdpin, encPW, isCheckOTP, "rsa_05_001");
	}
	

	private EncryptPWResponse _resetPWForGeneralKeyboard(String bizPinUuid, String jdpin, String encPW, boolean isCheckOTP, String webAliasName) throws KeyException {
		Preconditions.validate(bizPinUuid, jdpin, encPW);
		checkPermission();
		EncryptPWResponse response = new EncryptPWResponse();
		jdpin = BCConvert.qj2bj(jdpin.toLowerCase()).trim(); //jdpin全角转半角、大写转小写
		MonitorMessage monitorMessage = new MonitorMessage();
		try {
			monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "resetPWForGeneralKeyboard",  appID, webAliasName, null);
			monitorMessage.tail(200, null, null);
			String[] data;
			try{
				data = KeyboardHelper.parseForGeneralKeyboard(encPW);
			}catch(KeyException e){
				LOGGER.warn("AKS移动端H5安全键盘(原生&H5)支付密码重置失败. ");
				response.setSuccess(false);
				return response;
			}
			if(data.length == 4){//四元素：alias/randomPW/encPIN/...
				String aliasName = data[0];
				String pwd = data[1];
				String encPin = data[2];
				byte[] zpk = AKSNativeCryptoService.crypto(false, aliasName, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, DatatypeConverter.parseBase64Binary(pwd));
				byte[] pinByte = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, zpk, null, ByteUtil.hexStringToBytes(encPin));
				String pin = ByteUtil.binaryToHexString(pinByte).replaceAll("F", "");
				String sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, pin.getBytes());
				return _resetPWMD5(bizPinUuid, jdpin, sourcePwd, webAliasName);
			}			
			
			String alias = data[0];
			String content = data[1];
			if(data[0] == null || data[0].length() == 0){//非加密密码重置
				String sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, content.getBytes());	
				return _resetPWMD5(bizPinUuid, jdpin, sourcePwd, webAliasName);
			}
			Preconditions.checkIsBase64Data(content);
			if("JS".equals(data[2])){
				byte[] plain = null;
				if("APB_12_001".equals(alias)){//前256字节为加密的AES密钥，其后为加密数据
					 byte[] envData = DatatypeConverter.parseBase64Binary(content);
					 byte[] encKey = ByteUtil.copy(envData, 0, 256);
					 byte[] encData = ByteUtil.copy(envData, 256, envData.length - 256);
					 byte[] aesKey = AKSNativeCryptoService.privateKeyDecrypt(alias, encKey);
					 plain = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, aesKey, null, encData);
				}else{//国密
					byte[][] keyData = PKIHelper.parseSMKeyboardData(content);
					byte[] key = privateDecryptBytes(alias, keyData[2]);
					plain = crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key, keyData[0], keyData[1]);
				}
				String sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, 
						AKSNativeCryptoService.checkOTP(isCheckOTP, plain));
				
				return _resetPWMD5(bizPinUuid, jdpin, sourcePwd, webAliasName);							
			}			
			String sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, ByteUtil.hexStringToBytes(
					AKSNativeCryptoService.checkPWDForKeyboard(isCheckOTP, alias, content)));
			return _resetPWMD5(bizPinUuid, jdpin, sourcePwd, webAliasName);				
			
		}catch(KeyException e){
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			LOGGER.warn("AKS移动端安全键盘支付(原生&H5)密码重置失败. Exception:{}", e.getMessage());
			//这些错误码返回失败结果，其它错误码继续抛出
			if("AKS9920219".equals(e.getCode()) || "AKS9932002".equals(e.getCode()) || "AKS9920353".equals(e.getCode())){
				response.setSuccess(false);
				return response;
			}else{
				throw e;
			}			
		}catch(Throwable t){
			monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
			LOGGER.error("AKS移动端安全键盘(原生&H5)支付密码重置失败.", t);
			throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(),
					AksExceptionEnum.AKS_99_99999.getDesc() + t + t.getMessage());
		}finally{
			report(monitorMessage);					
		}
	}
}
