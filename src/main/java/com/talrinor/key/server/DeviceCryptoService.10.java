package com.talrinor.key.server;

import com.google.gson.JsonSyntaxException;
import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.DigestAlgEnum;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.monitor2.MonitorMessage;
import com.talrinor.key.server.util.AKSConstant;
import com.talrinor.key.server.util.ByteUtil;
import com.talrinor.key.server.util.CacheUtil;
import com.talrinor.key.server.util.CryptUtil;
import com.talrinor.key.server.util.DatatypeConverter;
import com.talrinor.key.server.util.JSON;
import com.talrinor.key.server.util.KeyboardHelper;
import com.talrinor.key.server.util.PKIHelper;
import com.talrinor.key.server.util.Preconditions;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCryptoService extends CryptoServiceBase{
	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceCryptoService.class);
	
	/**
	 * 解析AKS WebData。
	 * 含"#"时格式为：别名+"#"+加密的zpk+"#"+加密的pin，返回{aksWebData，pin的MD5摘要}，格式不符返回null；
	 * 否则按"_"拆分返回。
	 * @param aksWebData
	 * @return
	 */
	public String[] parseAksWebData(String aksWebData){
		MonitorMessage monitorMessage = new MonitorMessage();
		try{
			if (aksWebData == null){
				return null;
			}
			monitorMessage.head(DeviceCryptoService.class.getName(), "parseAksWebData", appID, null, lengthOf(aksWebData));
			monitorMessage.tail(200, null, null);
			
			if (aksWebData.contains("#")){
				String[] dataArray = aksWebData.split("#");
				if (dataArray.length != 3){
					return null;
				}
				String aliasName = dataArray[0];
				String pwd = dataArray[1];
				String encPin = dataArray[2];
				
				//ecb+pcks7解16位原zpk
				byte [] zpk = AKSNativeCryptoService.crypto(false, aliasName, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, DatatypeConverter.parseBase64Binary(pwd));
				//16位ecb+原zpk解密密码
				byte [] pinByte = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, zpk, null, ByteUtil.hexStringToBytes(encPin));
				
				//原控件存在F现象，将F替换为“”
				String pin=ByteUtil.binaryToHexString(pinByte).replaceAll("F", "");
				String sourcePwd=digestPrivate(DigestAlgEnum.ALG_MD5, pin.getBytes());
				return new String[]{aksWebData,sourcePwd};

			}else{
				return aksWebData.split("_");
			}
		}catch(RuntimeException e){
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			throw e;
		}finally{
			report(monitorMessage);
		}
	}
	
	/**
	 * 使用AKS web数据中的密钥加密原文
	 * @param certAliasName	别名
	 * @param data		原文数据
	 * @throws KeyException	加密异常
	 */
	public List<String> encryptoAKSWebData(String certAliasName, String aksWebData, byte[] data) throws KeyException{
		return encryptoAKSWebData(certAliasName,aksWebData,null,data);
	}
	
	/**
	 * 使用AKS web数据中的密钥加密原文
	 * @param certAliasName	别名
	 * @param data		原文数据
	 * @throws KeyException	加密异常
	 */
	public List<String> encryptoAKSWebData(String certAliasName, String aksWebData, String shaKeyB64, byte[] data) throws KeyException{
		Preconditions.validate(certAliasName,aksWebData);
		Preconditions.checkCertAliasName(certAliasName);
		List<String> resultList = new ArrayList<String>();
		checkPermission();
		MonitorMessage monitorMessage = new MonitorMessage();
		try {
			monitorMessage.head(DeviceCryptoService.class.getName(), "encryptoAKSWebData", appID, certAliasName, data.length);
			monitorMessage.tail(200, null, null);
			
			// 解析密钥数据
			JSON.JSONObject jsonobj = (JSON.JSONObject) JSON.parse(aksWebData);
			String key = jsonobj.getString("key");
			String version = jsonobj.getString("version");
			
			if ("2".equals(version)) {
				shaKeyB64= jsonobj.getString("shakey");
			}
			Preconditions.validate(shaKeyB64);
			Preconditions.checkIsBase64Data(key);
			Preconditions.checkIsBase64Data(shaKeyB64);
			
			try{
				// 如果控件公钥证书是AKS的公钥证书，则在AKS内部解密，不需要转调服务端
				if (isRSAOffLine(certAliasName,shaKeyB64)) {
					byte[] keyBytes = AKSNativeCryptoService.privateKeyDecrypt(certAliasName, DatatypeConverter.parseBase64Binary(key));
					byte[] encData = AKSNativeCryptoService.crypto(true, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, keyBytes, null, data);
					resultList.add("success");
					resultList.add(DatatypeConverter.printBase64Binary(encData));
				}else if (isOnLine()){
					byte[] encData = cryptoDisService.encryptoAKSWebData(getTokenAndApiVersion(), appID, "rsa_04_001", key,shaKeyB64,AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7,null, "", data);
					if (encData != null && encData.length > 0) {
						resultList.add("success");
						resultList.add(DatatypeConverter.printBase64Binary(encData));
					}else {
						LOGGER.warn("AKS转降级离线处理 ... 加密AKS保护web数据. shaKeyB64 not available:{}" , shaKeyB64);
					}
				}else {
					//离线processWebData特殊处理
					List<String> privateKey = cryptoDisService.getRSAPrivateKey(getTokenAndApiVersion(), appID, "rsa_04_001", shaKeyB64);
					if (privateKey == null || privateKey.size() != 2) {
						LOGGER.warn("encryptoAKSWebData.....getRSAPrivateKey error shaKeyB64:{} result:{}",shaKeyB64,privateKey==null?"null":privateKey.size());
					}else {
						String sessionkey= privateKey.get(0);
						String keypair= privateKey.get(1);
						byte[] sessionBytes = AKSNativeCryptoService.crypto(false, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, null, DatatypeConverter.parseBase64Binary(sessionkey));
						byte[] keypairBytes = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, sessionBytes, null, DatatypeConverter.parseBase64Binary(keypair));
						byte[] keyBytes = AKSNativeCryptoService.privateKeyDecrypt(keypairBytes, DatatypeConverter.parseBase64Binary(key));
						byte[] encData = AKSNativeCryptoService.crypto(true, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, keyBytes, null, data);
						resultList.add("success");
						resultList.add(DatatypeConverter.printBase64Binary(encData));
					}
				}
			}catch(KeyException e){
				if(AKSConstant.errorcodes.contains(e.getCode())){
					LOGGER.warn("AKS转降级离线处理 ... 加密AKS保护web数据. KeyException:{}",e.getMessage());
					setOffLineStatus();
				}else{
					throw e;
				}
				try {
					List<String> privateKey = cryptoDisService.getRSAPrivateKey(getTokenAndApiVersion(), appID, "rsa_04_001", shaKeyB64);
					if (privateKey == null || privateKey.size() != 2) {
						LOGGER.warn("encryptoAKSWebData.....getRSAPrivateKey error shaKeyB64:{} result:{}",shaKeyB64,privateKey==null?"null":privateKey.size());
					}else {
						String sessionkey= privateKey.get(0);
						String keypair= privateKey.get(1);
						byte[] sessionBytes = AKSNativeCryptoService.crypto(false, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, null, DatatypeConverter.parseBase64Binary(sessionkey));
						byte[] keypairBytes = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, sessionBytes, null, DatatypeConverter.parseBase64Binary(keypair));
						byte[] keyBytes = AKSNativeCryptoService.privateKeyDecrypt(keypairBytes, DatatypeConverter.parseBase64Binary(key));
						byte[] encData = AKSNativeCryptoService.crypto(true, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, keyBytes, null, data);
						resultList.add("success");
						resultList.add(DatatypeConverter.printBase64Binary(encData));
					}
				}catch(KeyException e2) {
					LOGGER.warn("AKS转降级离线处理 ... 加密AKS保护web数据. Exception:{}",e2.getMessage());
				}
			}catch(Throwable t){
				if (isRpcException(t)){
					LOGGER.warn("AKS转降级离线处理 ... 加密AKS保护web数据. RpcException:{}",t.getMessage());
				}
			}
			if(resultList.size() == 0){
				String nativePubKey = aksNativeGetPublicKeyN(certAliasName);
				resultList.add("fail");
				resultList.add(nativePubKey);
				monitorMessage.setExceptionMessage("fail");
			}
		}catch (JsonSyntaxException e) {
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			LOGGER.error("An exception occured when encryptoAKSWebData failed.", e);
			throw new KeyException(AksExceptionEnum.AKS_99_00060.getCode(), AksExceptionEnum.AKS_99_00060.getDesc() + e + e.getMessage());
		}catch (Exception e){
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			LOGGER.error("An exception occured when encryptoAKSWebData failed.", e);
			throw new KeyException(AksExceptionEnum.AKS_99_00061.getCode(), AksExceptionEnum.AKS_99_00061.getDesc() + e + e.getMessage());
		}finally{
			report(monitorMessage);
		}
		
		return resultList;
	}
	/**
	 * 获取设备中SM公钥
	 * @param certAliasName
	 * @return
	 * @throws KeyException
	 */
	public String getSMPublicKeyByAlias(String certAliasName) throws KeyException{
		MonitorMessage monitorMessage = new MonitorMessage();
		try{
			monitorMessage.head(DeviceCryptoService.class.getName(), "getSMPublicKeyByAlias", appID, certAliasName, 0);
			monitorMessage.tail(200, null, null);
			
			Preconditions.checkAliasName(certAliasName, AlgEnum.ALG_SM2);
			CacheUtil.getInstance().getCertCache(appID, certAliasName);
			String cert = getCert(certAliasName);
			if (cert == null) {
				throw new KeyException(AksExceptionEnum.AKS_99_00089.getCode(), AksExceptionEnum.AKS_99_00089.getDesc() + " alliasName: "+certAliasName);
			}
			String pubkey=PKIHelper.getPubKeyStringForSM2(certAliasName, cert.getBytes());
			return pubkey;
		}catch(RuntimeException e){
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			throw e;
		}finally{
			report(monitorMessage);
		}
	}
	
	/**
	 * 使用SM2解密AKS webData,返回明文和base64编码的密钥
	 * @param certAliasName
	 * @param aksWebData
	 * @return
	 * @throws KeyException
	 */
	public String[] decryptoAKSWebDataForSM(String certAliasName,String aksWebData) throws KeyException{
		MonitorMessage monitorMessage = new MonitorMessage();
		try{
			monitorMessage.head(DeviceCryptoService.class.getName(), "decryptoAKSWebDataForSM", appID, certAliasName, lengthOf(aksWebData));
			monitorMessage.tail(200, null, null);
			Preconditions.validate(certAliasName, aksWebData);
			Preconditions.checkAliasName(certAliasName, AlgEnum.ALG_SM2);
			Preconditions.checkIsBase64Data(aksWebData);
			checkPermission();
			byte[][] data=PKIHelper.parseSMWebData(aksWebData);
			byte[] key = privateDecryptBytes(certAliasName,data[3]);
			byte[] plain = this.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key, data[1], data[2]);
			
			return new String[]{new String(plain),DatatypeConverter.printBase64Binary(key)};
		}catch(RuntimeException e){
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			throw e;
		} finally {
			report(monitorMessage);
		}
	}
	
	/**
	 * 使用SM4(CBC)加密原文，随机生成16字节IV
	 * @param certAliasName 证书别名
	 * @param keyb64	 base64编码的SM4密钥
	 * @param srcData	 原文明文byte数组(此处输入的byte数组不做base64操作)
	 * @return
	 * @throws KeyException
	 */
	public String encryptoAKSWebDataForSM(String certAliasName, String keyb64, byte[] srcData) throws KeyException{
		MonitorMessage monitorMessage = new MonitorMessage();
		try{
			monitorMessage.head(DeviceCryptoService.class.getName(), "encryptoAKSWebDataForSM", appID, certAliasName, srcData.length);
			monitorMessage.tail(200, null, null);
			Preconditions.validate(certAliasName, keyb64);
			Preconditions.validate(new byte[][]{srcData});
			Preconditions.checkAliasName(certAliasName, AlgEnum.ALG_SM2);
			Preconditions.checkIsBase64Data(keyb64);
			checkPermission();
			byte[] key = DatatypeConverter.parseBase64Binary(keyb64);
			byte[] iv = new byte[16];
			SecureRandom random=new SecureRandom();
			random.nextBytes(iv);
			byte[] result = this.crypto(true, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key, iv, srcData);
			return DatatypeConverter.printBase64Binary(ByteUtil.joinBytes(new byte[]{0x01,0x13,0x00},iv,result));
		}catch(RuntimeException e){
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			throw e;
		}finally{
			report(monitorMessage);
		}
	}
	
	private byte[] crypto(boolean isEncrypt, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] key, byte[] iv, byte[] Data) throws KeyException{
		try{
			if (isOnLine() && (Data.length / 3) * 4 < 9984){
				return cryptoDisService.crypto(isEncrypt, alg, mode, padding, key, iv, Data);
			}
		}catch(KeyException k) {
			if (AKSConstant.errorcodes.contains(k.getCode())) {
				LOGGER.warn("AKS转被动离线处理 ... 对称加解密. KeyException:{}",k.getMessage());
				setOffLineStatus();
			}else {
				throw k;
			}
		}catch(Throwable t) {
			if (isRpcException(t)){
				LOGGER.warn("AKS转被动离线处理 ... 对称加解密. RpcException:{}",t.getMessage());
				setOffLineStatus();
			}else {
				LOGGER.error("An exception occured when crypto failed.", t);
				if(isEncrypt){
					throw new KeyException(AksExceptionEnum.AKS_99_00014.getCode(), AksExceptionEnum.AKS_99_00014.getDesc() + t + t.getMessage());
				}else{
					throw new KeyException(AksExceptionEnum.AKS_99_00015.getCode(), AksExceptionEnum.AKS_99_00015.getDesc() + t + t.getMessage());
				}
			}
		}
		return AKSNativeCryptoService.crypto(isEncrypt, alg, mode, padding, key, iv, Data);
	}
	
	/**
	 * 比较两段密文的原文数据是否相同，使用默认的加密模式和按别名确定的填充模式.
	 * @return
	 * @throws KeyException
	 */
	public boolean compareCiphertext(String aliasName, String aliasName1, String ciphertext1, String aliasName2, String ciphertext2) throws KeyException{
		return compareCiphertext(aliasName, 
								 aliasName1, AKSConstant.DEFAULT_MODE, CryptUtil.getPaddingByAliasName(aliasName1), null, ciphertext1,
								 aliasName2, AKSConstant.DEFAULT_MODE, CryptUtil.getPaddingByAliasName(aliasName2), null, ciphertext2);
	}
	
	/**
	 * 比较两段密文的原文数据是否相同，分别指定加密模式、填充模式和IV，由服务端比较.
	 * 不支持PKCS1填充。
	 * @return
	 * @throws KeyException
	 */
	public boolean compareCiphertext(	String aliasName, 
										String aliasName1, ModeEnum mode1, PaddingEnum padding1, byte[] iv1, String ciphertext1,
										String aliasName2, ModeEnum mode2, PaddingEnum padding2, byte[] iv2, String ciphertext2) throws KeyException{
		Preconditions.validate(aliasName,aliasName1,ciphertext1,aliasName2,ciphertext2);
		Preconditions.checkIsBase64Data(ciphertext1,ciphertext2);
		Preconditions.validate(aliasName1,mode1,padding1,iv1);
		Preconditions.validate(aliasName2,mode2,padding2,iv2);
		checkPermission();
		
		try{
			if(PaddingEnum.PADDING_PKCS1 == padding1 || PaddingEnum.PADDING_PKCS1 == padding2){
				throw new KeyException(AksExceptionEnum.AKS_99_00063.getCode(), AksExceptionEnum.AKS_99_00063.getDesc());
			}
			return cryptoDisService.compareCiphertext(getTokenAndApiVersion(), appID, aliasName, aliasName1, mode1, padding1, iv1, ciphertext1, aliasName2, mode2, padding2, iv2, ciphertext2);
		} catch(KeyException e) {
            throw e;
        } catch(Throwable t) {
			LOGGER.error("An exception occured when compareCiphertext failed.", t);
			throw new KeyException(AksExceptionEnum.AKS_99_00062.getCode(), AksExceptionEnum.AKS_99_00062.getDesc() + t + t.getMessage());

		}
	}
		
	@Deprecated
	public String decryptForKeyBoard(String aksPWData,boolean isCheckOTP) throws KeyException{
		String[] data = KeyboardHelper.parseForKeyboard(aksPWData);
		if(data[0] == null || data[0].length() == 0){
			return data[1];
		}
		Preconditions.checkIsBase64Data(data[1]);
        checkPermission();
        MonitorMessage monitorMessage = new MonitorMessage();
        try{
        	monitorMessage.head(DeviceCryptoService.class.getName(), "decryptForKeyBoard", appID, null, lengthOf(aksPWData));
        	monitorMessage.tail(200, null, null);
        	String pwd = AKSNativeCryptoService.checkPWDForKeyboard(isCheckOTP,data[0],data[1]);
        	return new String(ByteUtil.hexStringToBytes(pwd));
        } catch(Exception e) {
        	monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			LOGGER.error("解密安全键盘 decryptForKeyBoard 失败：{}", e.getMessage());
			throw new KeyException(AksExceptionEnum.AKS_99_00065.getCode(), AksExceptionEnum.AKS_99_00065.getDesc() + e + e.getMessage());
		} finally {
			report(monitorMessage);
		}
	}
}
