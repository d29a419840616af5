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
import com.talrinor.key.server.util.AKSCertInfo;
import com.talrinor.key.server.util.AKSConstant;
import com.talrinor.key.server.util.ByteUtil;
import com.talrinor.key.server.util.CryptUtil;
import com.talrinor.key.server.util.DatatypeConverter;
import com.talrinor.key.server.util.JSON;
import com.talrinor.key.server.util.Preconditions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCryptoService extends CryptoServiceBase {

	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceCryptoService.class);
	
    private byte[] offLinePrivateKeyEncrypt(String aliasName, byte[] srcData) throws KeyException {
		setOffLineStatus();
		MonitorMessage monitorMessage = new MonitorMessage();
    	try {
    		monitorMessage.head(DeviceCryptoService.class.getName(), "offLinePrivateKeyEncrypt", appID, aliasName, srcData.length);
    		monitorMessage.tail(200, null, null);
			return AKSNativeCryptoService.privateKeyEncrypt(aliasName, srcData);
    	} catch (RuntimeException e) {
    		monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
    		throw e;
    	} finally {
    		report(monitorMessage);
    	}
	}


	@Deprecated
	public boolean p1_verify_old(String certAliasName, byte[] publicKey_Cert, byte[] srcData, byte[] p1Data) throws KeyException {
    	Preconditions.validate(certAliasName);
		Preconditions.validate(srcData, p1Data);
		Preconditions.checkCertAliasName(certAliasName);
		
		AlgEnum _alg = CryptUtil.getAlgByAliasName(certAliasName);
    	Preconditions.checkEncryptedData(_alg, p1Data);
		
		this.checkPermission();
		
		try {
			// 判断证书是否已经过期
			if(null != publicKey_Cert && publicKey_Cert.length > 0) {
				AKSCertInfo certInfo = this.getCertInfo(publicKey_Cert);
				if(null != certInfo && certInfo.getCertResidualTime() < 0) {
					LOGGER.error("cert has expired, {}", certInfo.getCertResidualTime());
					throw new KeyException(AksExceptionEnum.AKS_99_00032.getCode(), 
							AksExceptionEnum.AKS_99_00032.getDesc());
				}
			}
			
			/*
	    	 * 解密后的明文数据，证书公钥加密数据分以下格式
	    	 *  --|sha-256 hash 标准前缀|32 bytes hash data|
    		 *  --|sha-256 hash 非标准前缀|32 bytes hash data|
    		 *  --|sha-1 hash 前缀|20 bytes hash data|
    		 *  --|md5 hash 前缀|16 bytes hash data|
	    	 */
			byte[] deData;
			
			// 请求参数校验
			if(128 != p1Data.length && 256 != p1Data.length && 512 != p1Data.length) {
				LOGGER.error("p1_verify_old验签数据的长度错误 {}", p1Data.length);
				throw new KeyException(AksExceptionEnum.AKS_99_00021.getCode(), AksExceptionEnum.AKS_99_00021.getDesc() + p1Data.length);
			}
			
			try {
				if(isOnLine()) {
					deData = cryptoDisService.public_decrypt(getTokenAndApiVersion(), appID, certAliasName, publicKey_Cert, p1Data);
				} else {
					deData = offLinePublicKeyDecrypt(certAliasName, publicKey_Cert, p1Data);
				}
			} catch (KeyException k) {
				if(AKSConstant.errorcodes.contains(k.getCode())) {
					LOGGER.warn("AKS转被动离线处理 ... P1验签. KeyException:{}", k.getMessage());
					deData = offLinePublicKeyDecrypt(certAliasName, publicKey_Cert, p1Data);
				} else {
					throw k;
				}
			} catch (Throwable t) {
				if(isRpcException(t)) {
					LOGGER.warn("AKS转被动离线处理 ... P1验签. RpcException:{}", t.getMessage());
					deData = offLinePublicKeyDecrypt(certAliasName, publicKey_Cert, p1Data);
				} else {
					LOGGER.error("An exception occured when p1_verify failed.", t);
					throw new KeyException(AksExceptionEnum.AKS_99_00030.getCode(), AksExceptionEnum.AKS_99_00030.getDesc());
				}
			}
			// 根据签名的Hash算法计算对应原文数据的哈希值，并与从签名密文解密出来的数据尾部的Hash值做比较，返回比较结果
			// 判断Hash前缀类型，初始化消息摘要类型，计算原数据散列值，并与解密数据作比较
			//默认为SHA-256(标准)
			String alg = DigestAlgEnum.ALG_SHA256.getCode();
			int algPrefixLength  = AKSConstant.HASH_PREFIX_SHA256_STANDARD.length;
			byte[] prefix = ByteUtil.copy(deData, 0, algPrefixLength);
			if(!Arrays.equals(prefix, AKSConstant.HASH_PREFIX_SHA256_STANDARD)) {
				//若不是SHA-256(标准)则判断是否为SHA-256
				algPrefixLength = AKSConstant.HASH_PREFIX_SHA256.length;
				prefix = ByteUtil.copy(deData, 0, algPrefixLength);
				if(!Arrays.equals(prefix, AKSConstant.HASH_PREFIX_SHA256)) {
					//若不是SHA-256则判断是否为SHA-1
					alg = DigestAlgEnum.ALG_SHA1.getCode();
					algPrefixLength = AKSConstant.HASH_PREFIX_SHA1.length;
					prefix = ByteUtil.copy(deData, 0, algPrefixLength);
					if(!Arrays.equals(prefix, AKSConstant.HASH_PREFIX_SHA1)) {
						//若不是SHA-1则判断是否为MD5
						alg = DigestAlgEnum.ALG_MD5.getCode();
						algPrefixLength = AKSConstant.HASH_PREFIX_MD5.length;
						prefix = ByteUtil.copy(deData, 0, algPrefixLength);
						if(!Arrays.equals(prefix, AKSConstant.HASH_PREFIX_MD5)) {
							//不是sha256, sha1, md5则直接报错
			    			LOGGER.error("p1_verify验签错误，不支持的Hash类型 ");
			    			throw new KeyException(AksExceptionEnum.AKS_99_00022.getCode(), AksExceptionEnum.AKS_99_00022.getDesc());
						}
					}
				}
			} 
	    	MessageDigest md = MessageDigest.getInstance(alg);
	    	byte[] shaData = md.digest(srcData);
	    	byte[] retData = ByteUtil.copy(deData, algPrefixLength, deData.length - algPrefixLength);
	    	boolean result = Arrays.equals(shaData, retData);
	    	return result;
		} catch (NoSuchAlgorithmException e) {
			throw new KeyException(AksExceptionEnum.AKS_99_00026.getCode(), AksExceptionEnum.AKS_99_00026.getDesc(), e);
		}
	}
    
    private byte[] offLinePublicKeyDecrypt(String aliasName, byte[] cert, byte[] srcData) throws KeyException {
		setOffLineStatus();
		MonitorMessage monitorMessage = new MonitorMessage();
    	try {
    		monitorMessage.head(DeviceCryptoService.class.getName(), "offLinePublicKeyDecrypt", appID, aliasName, srcData.length);
    		monitorMessage.tail(200, null, null);
			return AKSNativeCryptoService.publicKeyDecrypt(aliasName, cert, srcData);
    	} catch (RuntimeException e) {
    		monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
    		throw e;
    	} finally {
    		report(monitorMessage);
    	}
	}
    
/***********************************以下为用户密码加密 规范****************/
    
    @Deprecated
	public EncryptPWResponse encryptUserPwdForSHA1_24(String SHA1_24) throws KeyException {
    	//1 参数检查
        Preconditions.validate(SHA1_24);
        Preconditions.checkIsBase64Data(SHA1_24);
        
        //2 权限检查
        checkPermission();
        
        //3 业务处理
        EncryptPWResponse response = new EncryptPWResponse() ;
        try{
        	//生成随机数，RSA加密, 返回给sp随机数加密后的密文
            byte[] salt = new byte[32];  //随机数
    		SecureRandom  random = new SecureRandom();
    		random.nextBytes(salt);
    		byte[] enSalt = AKSNativeCryptoService.crypto(true, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, salt);
    		//密码+salt混合加密
    		byte[] keys = digestByte(DigestAlgEnum.ALG_SHA256, ByteUtil.joinBytes(SHA1_24.getBytes(), salt));
    		byte[] pw = AKSNativeCryptoService.crypto(true, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, keys);
    		//set sp
    		response.setSuccess(true);
    		response.setCryptPW(DatatypeConverter.printBase64Binary(pw));
    		response.setCryptSalt(DatatypeConverter.printBase64Binary(enSalt));
        }catch(Exception e){
        	LOGGER.error("用户密码加密(用于密码注册或重置服务) encryptUserPwdForSHA1_24  失败：{}", e.getMessage());
        	response.setSuccess(false);
        }
		return response;
	}
    
    @Deprecated
    public EncryptPWResponse verifyUserPwdForSHA1_24(String SHA1_24, String dbPW, String dbSalt) throws KeyException {
    	//1 参数检查
        Preconditions.validate(SHA1_24, dbPW, dbSalt);
        Preconditions.checkIsBase64Data(SHA1_24, dbSalt);
        
        //2 权限检查
        checkPermission();
        
        //3 业务处理
        try {
        	//随机数解密
    		byte[] salt= AKSNativeCryptoService.crypto(false, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, DatatypeConverter.parseBase64Binary(dbSalt));
    		//密码+salt混合加密 
    		byte[] keys = digestByte(DigestAlgEnum.ALG_SHA256, ByteUtil.joinBytes(SHA1_24.getBytes(), salt));
    		byte[] pw = AKSNativeCryptoService.crypto(true, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, keys);
    		//set sp
    		return checkPWResponse(DatatypeConverter.printBase64Binary(pw), dbPW, null);	
        } catch (Exception e) {
        	LOGGER.error("用户密码验证verifyUserPwdForSHA1_24 失败 ：{}", e.getMessage());
        	return checkPWResponse("", dbPW, null);
        }
	}
    
    @Deprecated
	public EncryptPWResponse encryptUserPwdForSHA1_JS(String certAliasName, String cryptoPwdB64, String shaKeyB64) throws KeyException {
    	//1 参数检查
        Preconditions.validate(certAliasName, cryptoPwdB64);
        
        //2 权限检查
        checkPermission();
        
        //3 业务处理
        EncryptPWResponse response = new EncryptPWResponse() ;
        try {
        	//JS部分用户密码的SHA1运算 
        	String SHA1 = null;
        	//判断是否是JSON串
        	if(cryptoPwdB64.startsWith("{")){
        		JSON.JSONObject jsonobj = (JSON.JSONObject)JSON.parse(cryptoPwdB64);
        		cryptoPwdB64 = jsonobj.getString("data");
        		//如果是2，取之前转过码的转码串，如果不是2，取之前的shakey
        		String version = jsonobj.getString("version");
        		if("2".equals(version)){
        			shaKeyB64 = jsonobj.getString("shakey");
        		}
        	}
        	Preconditions.validate(shaKeyB64);
            Preconditions.checkIsBase64Data(shaKeyB64);
        	//离线时，直接本地私钥解密
    		if(isRSAOffLine(certAliasName, shaKeyB64)) {
    			byte[] result = AKSNativeCryptoService.privateKeyDecrypt(certAliasName, DatatypeConverter.parseBase64Binary(cryptoPwdB64));
    			SHA1 = digestPrivate(DigestAlgEnum.ALG_SHA1, result);
    		} else {
    			List<String> privateKey = this.cryptoDisService.getRSAPrivateKey(getTokenAndApiVersion(), appID, "rsa_04_001", shaKeyB64);
    			if(privateKey != null && privateKey.size() == 2){
    				//RSA私钥解密
        			String sessionkey = privateKey.get(0);
        			String keypair = privateKey.get(1);
        			//解密 key
        			byte[] keyBytes = AKSNativeCryptoService.crypto(false, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, null, DatatypeConverter.parseBase64Binary(sessionkey));
        			//解密密钥对
        			byte[] keypairBytes = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, keyBytes, null, DatatypeConverter.parseBase64Binary(keypair));
        			//解密密码
        			byte[] result = AKSNativeCryptoService.privateKeyDecrypt(keypairBytes, DatatypeConverter.parseBase64Binary(cryptoPwdB64));
        			//摘要计算
        			SHA1 =  digestPrivate(DigestAlgEnum.ALG_SHA1, result);
    			}
    		}
    		if (SHA1 != null) {
    			String SHA1_24 = DatatypeConverter.printBase64Binary(ByteUtil.hexStringToBytes(SHA1)).substring(0, 24);
    			//生成随机数，RSA加密, 返回给sp随机数加密后的密文
                byte[] salt = new byte[32];  //随机数
        		SecureRandom  random = new SecureRandom();
        		random.nextBytes(salt);
        		byte[] enSalt = AKSNativeCryptoService.crypto(true, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, salt);
        		//密码+salt混合加密
        		byte[] keys = digestByte(DigestAlgEnum.ALG_SHA256, ByteUtil.joinBytes(SHA1_24.getBytes(), salt));
        		byte[] pw = AKSNativeCryptoService.crypto(true, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, keys);
        		//set sp
        		response.setSuccess(true);
        		response.setCryptPW(DatatypeConverter.printBase64Binary(pw));
        		response.setCryptSalt(DatatypeConverter.printBase64Binary(enSalt));
        		response.setSha1(DatatypeConverter.printBase64Binary(ByteUtil.hexStringToBytes(SHA1)));
            } else {
            	response.setSuccess(false);
            }				
        } catch (Exception e) {
        	LOGGER.error("用户密码加密(用于密码注册或重置服务)encryptUserPwdForSHA1_JS 失败 ：{}", e.getMessage()); 		
        	response.setSuccess(false);
        }	
		return response;
	}
	
    @Deprecated
    public EncryptPWResponse verifyUserPwdForSHA1_JS(String certAliasName, String cryptoPwdB64, String shaKeyB64, String dbPW, String dbSalt) throws KeyException {
    	//1 参数检查
        Preconditions.validate(certAliasName, cryptoPwdB64, dbPW, dbSalt);
        
        //2 权限检查
        checkPermission();
        
        //3 业务处理
        try {
        	//JS部分用户密码的SHA1运算 
        	String SHA1 = null; 
        	//判断密码是否是JSON串
        	if(cryptoPwdB64.startsWith("{")){
        		JSON.JSONObject jsonobj = (JSON.JSONObject)JSON.parse(cryptoPwdB64);
        		cryptoPwdB64 = jsonobj.getString("data");
        		//如果是2，取之前转过码的转码串，如果不是2，取之前的shakey
        		String version = jsonobj.getString("version");
        		if("2".equals(version)){
        			shaKeyB64 = jsonobj.getString("shakey");
        		}
        	}
        	Preconditions.validate(shaKeyB64);
            Preconditions.checkIsBase64Data(shaKeyB64, dbSalt);
    		//离线时，直接本地私钥解密
    		if(isRSAOffLine(certAliasName, shaKeyB64)) {
    			byte[] result = AKSNativeCryptoService.privateKeyDecrypt(certAliasName, DatatypeConverter.parseBase64Binary(cryptoPwdB64));
    			SHA1 = digestPrivate(DigestAlgEnum.ALG_SHA1, result);
    		} else {  			
    			List<String> privateKey = this.cryptoDisService.getRSAPrivateKey(getTokenAndApiVersion(), appID, "rsa_04_001", shaKeyB64);
    			if(privateKey != null && privateKey.size() == 2){
    				//RSA私钥解密
        			String sessionkey = privateKey.get(0);
        			String keypair = privateKey.get(1);
        			//解密 key
        			byte[] keyBytes = AKSNativeCryptoService.crypto(false, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, null, DatatypeConverter.parseBase64Binary(sessionkey));
        			//解密密钥对
        			byte[] keypairBytes = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, keyBytes, null, DatatypeConverter.parseBase64Binary(keypair));
        			//解密密码
        			byte[] result = AKSNativeCryptoService.privateKeyDecrypt(keypairBytes, DatatypeConverter.parseBase64Binary(cryptoPwdB64));
        			//摘要计算
        			SHA1 =  digestPrivate(DigestAlgEnum.ALG_SHA1, result);
    			}
    		}
    		if (SHA1 != null) {
    			String SHA1_24 = DatatypeConverter.printBase64Binary(ByteUtil.hexStringToBytes(SHA1)).substring(0, 24);
    			//随机数解密
        		byte[] salt= AKSNativeCryptoService.crypto(false, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, DatatypeConverter.parseBase64Binary(dbSalt));
        		//密码 + salt混合加密  
        		byte[] keys = digestByte(DigestAlgEnum.ALG_SHA256, ByteUtil.joinBytes(SHA1_24.getBytes(), salt));
        		byte[] pw = AKSNativeCryptoService.crypto(true, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, keys);
        		//set sp
        		return checkPWResponse(DatatypeConverter.printBase64Binary(pw), dbPW, null);
    		}
        } catch (Exception e) {
        	LOGGER.error("用户密码验证 verifyUserPwdForSHA1_JS 失败：{}", e.getMessage());
        }
        return checkPWResponse("", dbPW, null);
	}
    
    @Deprecated
   	public EncryptPWResponse encryptUserPwdForSHA1_KeyBoard(String aksPWData, boolean isCheckOTP) throws KeyException {
    	//1 参数检查
        Preconditions.validate(aksPWData);
        
        //2 权限检查
        checkPermission();
        
        //3 业务处理
        EncryptPWResponse response = new EncryptPWResponse();
        try {
        	//js key部分用户密码的SHA-1运算
        	if(aksPWData.length() <= 4){
    			LOGGER.warn("用户密码加密(用于密码注册或重置服务) encryptUserPwdForSHA1_KeyBoard 失败. aksPWData : {}", aksPWData);
    			response.setSuccess(false);
    			return response;
    		}
        	//index前两位表示密码的转码方式
    		String index = aksPWData.substring(0,4);
    		//content是转码后的内容
    		String content = aksPWData.substring(4);
    		String SHA1 = null; 
    		//index为1开头时,走JAKS转码
    		if(index.charAt(0) == '1'){
    			//index是11时,走新的算法
    			String alias = null;
    			if(index.charAt(1) == '1'){
    				alias = "APB_13_001";
    			}else if(index.charAt(1) == '0'){
    				alias = "APB_12_001";
    			}else{
    				LOGGER.warn("用户密码加密(用于密码注册或重置服务) encryptUserPwdForSHA1_KeyBoard 失败. index : {}", index);
        			response.setSuccess(false);
        			return response;
    			}
    			SHA1 = digestPrivate(DigestAlgEnum.ALG_SHA1, ByteUtil.hexStringToBytes(AKSNativeCryptoService.checkPWDForKeyboard(isCheckOTP, alias, content)));
    		//index为0开头时，不转码,直接SHA-1
    		}else if(index.charAt(0) == '0'){
    			//直接拿content的bytes进行SHA-1处理
    			SHA1 = digestPrivate(DigestAlgEnum.ALG_SHA1, content.getBytes());
    		}else{
    			LOGGER.warn("用户密码加密(用于密码注册或重置服务) encryptUserPwdForSHA1_KeyBoard 失败. index : {}", index);
    			response.setSuccess(false);
    			return response;
    		}
    		//-------------------以下与js加密方式一样--------------------------//
    		if (SHA1 != null) {
    			String SHA1_24 = DatatypeConverter.printBase64Binary(ByteUtil.hexStringToBytes(SHA1)).substring(0, 24);
    			//生成随机数，RSA加密, 返回给sp随机数加密后的密文
                byte[] salt = new byte[32];  //随机数
        		SecureRandom  random = new SecureRandom();
        		random.nextBytes(salt);
        		byte[] enSalt = AKSNativeCryptoService.crypto(true, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, salt);
        		//密码+salt混合加密
        		byte[] keys = digestByte(DigestAlgEnum.ALG_SHA256, ByteUtil.joinBytes(SHA1_24.getBytes(), salt));
        		byte[] pw = AKSNativeCryptoService.crypto(true, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, keys);
        		//set sp
        		response.setSuccess(true);
        		response.setCryptPW(DatatypeConverter.printBase64Binary(pw));
        		response.setCryptSalt(DatatypeConverter.printBase64Binary(enSalt));
        		response.setSha1(DatatypeConverter.printBase64Binary(ByteUtil.hexStringToBytes(SHA1)));
            } else {
            	response.setSuccess(false);
            }				
        } catch (Exception e) {
        	LOGGER.error("用户密码加密(用于密码注册或重置服务) encryptUserPwdForSHA1_KeyBoard 失败：{}", e.getMessage()); 		
        	response.setSuccess(false);
        }	
		return response;
	}

}
