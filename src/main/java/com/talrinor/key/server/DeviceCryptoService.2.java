package com.talrinor.key.server;

import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.model.RadixEnum;
import com.talrinor.key.server.monitor2.MonitorMessage;
import com.talrinor.key.server.util.AKSConstant;
import com.talrinor.key.server.util.CryptUtil;
import com.talrinor.key.server.util.DatatypeConverter;
import com.talrinor.key.server.util.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCryptoService extends CryptoServiceBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceCryptoService.class);

    /**
     * 解密(对称解密)
     *
     * @param aliasName  别名
     * @param mode       分组加密模式
     * @param padding    填充方式
     * @param iv         初始向量
     * @param envData   背景报文 二进制
     * @return 解密结果 二进制
     */
    public byte[] decryptBytes(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv,
                             final byte[] envData) throws KeyException {
        Preconditions.validate(aliasName);
        Preconditions.validate(envData);
        Preconditions.validate(aliasName, mode, padding, iv);

        Preconditions.checkEncryptedDataByVersion(CryptUtil.getAlgByAliasName(aliasName), envData);
        checkPermission();

        try {
            if(isOnLine() && (envData.length / 3 * 4 < 9984)){
                return cryptoDisService.decrypt(getTokenAndApiVersion(), appID, aliasName,mode,padding,iv,envData);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }
            LOGGER.warn("AKS转被动离线处理 ... 对称解密. KeyException:{}", k.getMessage());
            setOffLineStatus();
        } catch (Throwable t) {
            if (!isRpcException(t)) {
                LOGGER.error("An exception occured when decrypt failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00015.getCode(),
                        AksExceptionEnum.AKS_99_00015.getDesc() + t + t.getMessage());
            }
            LOGGER.warn("AKS转被动离线处理 ... 对称加密. RpcException:{}", t.getMessage());
            setOffLineStatus();
        }
        return AKSNativeCryptoService.crypto(false, aliasName, mode, padding, iv, envData);
    }

    /**
     * 加密
     *
     * @param aliasName  别名
     * @param srcData 源数据
     * @return 加密结果 base64格式字符串
     */
    public String encryptString(String aliasName,byte[] srcData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService",
                    "encryptString", appID, aliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);
            byte[] result = encryptBytes(aliasName,AKSConstant.DEFAULT_MODE, CryptUtil.getPaddingByAliasName(aliasName), null, srcData);
            return DatatypeConverter.printBase64Binary(result);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * 对称加密
     *
     * @param aliasName  别名
     * @param srcData 源数据
     * @param mode       分组加密模式
     * @param padding    填充方式
     * @param iv         初始向量
     * @return 加密结果 base64格式字符串
     */
    public String encryptString(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv,
                                final byte[] srcData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService",
                    "encryptString2", appID, aliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);
            byte[] result = encryptBytes(aliasName, mode, padding, iv, srcData);
            return DatatypeConverter.printBase64Binary(result);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }

    }

    /**
     * 对称解密
     *
     * @param aliasName  别名
     * @param content 背景报文 base64格式字符串
     * @return 解密结果 二进制
     */
    public byte[] decryptString(String aliasName,
                              String content) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService",
                    "decryptString", appID, aliasName, lengthOf(content));
            monitorMessage.tail(200, null, null);

            Preconditions.validate(content);
            Preconditions.checkIsBase64Data(content);

            byte[] result = DatatypeConverter.parseBase64Binary(content);
            return decryptBytes(aliasName, AKSConstant.DEFAULT_MODE,CryptUtil.getPaddingByAliasName(aliasName),null, result);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * 对称解密
     *
     * @param aliasName  别名
     * @param mode       分组加密模式
     * @param padding    填充方式
     * @param iv         初始向量
     * @param content   背景报文 base64格式字符串
     * @return 解密结果 二进制
     */
    public byte[] decryptString(String aliasName,
                              ModeEnum mode, PaddingEnum padding, byte[] iv,
                              String content) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService",
                    "decryptString2", appID, aliasName, lengthOf(content));
            monitorMessage.tail(200, null, null);
            Preconditions.validate(content);
            Preconditions.checkIsBase64Data(content);

            byte [] result = DatatypeConverter.parseBase64Binary(content);
            return decryptBytes(aliasName, mode, padding, iv, result);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * 对称加密(带密钥版本)
     *
     * @param aliasName  别名
     * @param srcData 源数据
     * @return 加密结果 base64格式字符串
     */
    public String encryptStringByVersion(String aliasName,byte[] srcData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService",
                    "encryptStringByVersion", appID, aliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);

            byte[] result = encryptBytesByVersion(aliasName,AKSConstant.DEFAULT_MODE_VERSION, CryptUtil.getPaddingByAliasName(aliasName), srcData);
            return DatatypeConverter.printBase64Binary(result);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * 对称加密(带密钥版本)
     *
     * @param aliasName  别名
     * @param srcData 源数据
     * @param mode       分组加密模式
     * @param padding    填充方式
     * @return 加密结果 base64格式字符串
     */
    public String encryptStringByVersion(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] srcData)
            throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService",
                    "encryptStringByVersion2", appID, aliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);
            byte[] result = encryptBytesByVersion(aliasName, mode, padding, srcData);
            return DatatypeConverter.printBase64Binary(result);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }


    /**
     * 加密(带密钥版本)
     *
     * @param aliasName  别名
     * @param mode       分组加密模式
     * @param padding    填充方式
     * @param srcData 源数据
     * @return 加密结果 二进制
     */
    public byte[] encryptByVersion(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] srcData) {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService",
                    "encryptByVersion", appID, aliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);
            return encryptBytesByVersion(aliasName, mode, padding, srcData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * 加密
     *
     * @param aliasName  别名
     * @param mode       分组加密模式
     * @param padding    填充方式
     * @param srcData 源数据
     * @return 加密结果 二进制
     */
    private byte[] encryptBytesByVersion(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] srcData) {
        Preconditions.validate(aliasName);
        Preconditions.validate(srcData);
        Preconditions.validateForSysmVersion(aliasName, mode, padding);
        Preconditions.checkPlaintext(aliasName, padding, srcData);
        checkPermission();

        try {
            if(isOnLine() && (srcData.length / 3 * 4 < 9984)){
                return cryptoDisService.encryptByVersion(getTokenAndApiVersion(), appID, aliasName, mode, padding, srcData);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }
            LOGGER.warn("AKS转被动离线处理 ... 对称加密(带密钥版本). KeyException:{}", k.getMessage());
            setOffLineStatus();
        } catch (Throwable t) {
            if (!isRpcException(t)) {
                LOGGER.error("An exception occured when encrypt failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00014.getCode(),
                        AksExceptionEnum.AKS_99_00014.getDesc() + t + t.getMessage());
            }
            LOGGER.warn("AKS转被动离线处理 ... 对称加密(带密钥版本). RpcException:{}", t.getMessage());
            setOffLineStatus();
        }
        return AKSNativeCryptoService.symmEncryptByte(aliasName, mode, padding, srcData);
    }

/**
     * 对称解密(带密钥版本)
     *
     * @param aliasName  别名
     * @param envData 背景报文 base64格式字符串
     * @return 解密结果 二进制
     */
    public byte[] decryptStringByVersion(String aliasName,
                                       String envData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService",
                    "decryptStringByVersion", appID, aliasName, lengthOf(envData));
            monitorMessage.tail(200, null, null);
            Preconditions.validate(envData);
            Preconditions.checkIsBase64Data(envData);

            byte[] result = DatatypeConverter.parseBase64Binary(envData);
            return decryptBytesByVersion(aliasName, result);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * 对称解密(带密钥版本)
     *
     * @param aliasName  别名
     * @param envData 背景报文 base64格式字符串
     * @param mode       分组加密模式
     * @param padding    填充方式
     * @param iv         初始向量
     * @return 解密结果 二进制
     */
    public byte[] decryptStringByVersion(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, String envData)
            throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService",
                    "decryptStringByVersion2", appID, aliasName, lengthOf(envData));
            monitorMessage.tail(200, null, null);
            Preconditions.validate(envData);
            Preconditions.checkIsBase64Data(envData);

            byte[] result = DatatypeConverter.parseBase64Binary(envData);
            return decryptBytesByVersion(aliasName, mode, padding, iv, result);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * 解密(带密钥版本)
     *
     * @param aliasName  别名
     * @param mode       分组加密模式
     * @param padding    填充方式
     * @param iv         初始向量
     * @param envData 背景报文 二进制
     * @return 解密结果 二进制
     */
    public byte[] decryptByVersion(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] envData)
            throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService",
                    "decryptByVersion", appID, aliasName, lengthOf(envData));
            monitorMessage.tail(200, null, null);
            return decryptBytesByVersion(aliasName, mode, padding, iv, envData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * 对称解密(带密钥版本)
     *
     * @param aliasName  别名
     * @param envData 背景报文 二进制
     * @return 解密结果 二进制
     */
    private byte[] decryptBytesByVersion(String aliasName,
                                   byte[] envData) throws KeyException {
        return decryptBytesByVersion(aliasName, AKSConstant.DEFAULT_MODE, CryptUtil.getPaddingByAliasName(aliasName), null, envData);
    }

    /**
     * 对称密钥解密(带密钥版本)
     *
     * @param aliasName  别名
     * @param envData 背景报文 二进制
     * @param mode       分组加密模式
     * @param padding    填充方式
     * @param iv         初始向量
     * @return 解密结果 二进制
     */
    private byte[] decryptBytesByVersion(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] envData)
            throws KeyException {
        Preconditions.validate(aliasName);
        Preconditions.validate(envData);
        Preconditions.validate(aliasName, mode, padding, iv);

        Preconditions.checkEncryptedDataByVersion(CryptUtil.getAlgByAliasName(aliasName), envData);

        checkPermission();

        try {
            if(isOnLine() && (envData.length / 3 * 4 < 9984)){
                return cryptoDisService.decryptByVersion(getTokenAndApiVersion(), appID, aliasName,mode,padding,iv,envData);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }
            LOGGER.warn("AKS转被动离线处理 ... 对称解密(带密钥版本). KeyException:{}", k.getMessage());
            setOffLineStatus();
        } catch (Throwable t) {
            if (!isRpcException(t)) {
                LOGGER.error("An exception occured when decrypt failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00015.getCode(),
                        AksExceptionEnum.AKS_99_00015.getDesc() + t + t.getMessage());
            }
            LOGGER.warn("AKS转被动离线处理 ... 对称加密(带密钥版本). RpcException:{}", t.getMessage());
            setOffLineStatus();
        }
        return AKSNativeCryptoService.symmDecrypt(aliasName, mode, padding, iv,
                DatatypeConverter.printBase64Binary(envData));
    }

    /**
     * GCM模式对称加密
     *
     * @param aliasName  别名
     * @param srcData 源数据
     * @param nonce     随机数
     * @param iv        初始向量
     * @return 加密结果 base64格式字符串
     */
    public String encryptStringByGCM(String aliasName, byte[] srcData,
                                   byte[] nonce, byte[] iv)
            throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService",
                    "encryptStringByGCM", appID, aliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);

            Preconditions.validate(aliasName);
            Preconditions.validate(srcData, nonce);

            checkPermission();

            byte[] result = AKSNativeCryptoService.symmEncryptForGCM(aliasName, PaddingEnum.PADDING_PKCS7,
                    srcData, nonce, iv);
            return DatatypeConverter.printBase64Binary(result);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * GCM模式对称解密
     *
     * @param aliasName  别名
     * @param envData 背景报文 base64格式字符串
     * @param nonce     随机数
     * @param iv        初始向量
     * @return 解密结果 二进制
     */
    public byte[] decryptStringByGCM(String aliasName,String envData,
                              byte[] nonce, byte [] iv) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService",
                    "decryptStringByGCM", appID, aliasName, lengthOf(envData));
            monitorMessage.tail(200, null, null);
            return decryptBytesStringByGCM(aliasName, AKSConstant.DEFAULT_MODE, envData, nonce, iv);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * GCM模式对称解密
     *
     * @param aliasName  别名
     * @param mode       分组加密模式
     * @param envData 背景报文 base64格式字符串
     * @param nonce     随机数
     * @param iv        初始向量
     * @return 解密结果 二进制
     */
    public byte[] decryptStringByGCM(String aliasName, ModeEnum mode,String envData,
                              byte[] nonce, byte [] iv) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService",
                    "decryptStringByGCM2", appID, aliasName, lengthOf(envData));
            monitorMessage.tail(200, null, null);
            return decryptBytesStringByGCM(aliasName, mode, envData, nonce, iv);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * GCM模式对称解密
     *
     * @param aliasName      别名
     * @param mode           分组加密模式
     * @param envData     背景报文 base64格式字符串
     * @param nonce          随机数
     * @param iv             初始向量
     * @return 解密结果 二进制
     */
    private byte[] decryptBytesStringByGCM(String aliasName, ModeEnum mode, String envData,
                              byte[] nonce, byte[] iv) throws KeyException {
        Preconditions.validate(aliasName, envData);
        Preconditions.checkIsBase64Data(envData);
        checkPermission();
        byte[] envDataBytes = DatatypeConverter.parseBase64Binary(envData);
        return AKSNativeCryptoService.symmDecryptForGCM(aliasName, mode, PaddingEnum.PADDING_PKCS7,
                envDataBytes, nonce, iv);
    }

    /**
     * FF1 方式保型加密
     *
     * @param aliasName  别名
     * @param radix   输入源数据的字符范围
     * @param tweak           扭曲算子
     * @param srcData 源数据
     * @return 加密结果
     */
    public String encryptByFF1(String aliasName, RadixEnum radix, String tweak, String srcData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService",
                    "encryptByFF1", appID, aliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);

            Preconditions.validate(aliasName, srcData);
            // tweak非空时须为base64格式
            if (tweak != null && tweak.length() != 0) {
                Preconditions.checkIsBase64Data(tweak);
            }
            Preconditions.checkFF1DataType(radix, srcData);
            checkPermission();

            try {
                if(isOnLine() && (srcData.length() < 9984)){
                    return cryptoDisService.encryptFF1(getTokenAndApiVersion(), appID, aliasName, radix, tweak, srcData);
                }
            } catch (KeyException k) {
                if (!AKSConstant.errorcodes.contains(k.getCode())) {
                    throw k;
                }
                LOGGER.warn("AKS转被动离线处理 ... FF1保型加密. KeyException:{}", k.getMessage());
                setOffLineStatus();
            } catch (Throwable t) {
                if (!isRpcException(t)) {
                    LOGGER.error("An exception occured when encryptByFF1 failed.", t);
                    throw new KeyException(AksExceptionEnum.AKS_99_00014.getCode(),
                            AksExceptionEnum.AKS_99_00014.getDesc() + t + t.getMessage());
                }
                LOGGER.warn("AKS转被动离线处理 ... FF1保型加密. RpcException:{}", t.getMessage());
                setOffLineStatus();
            }
            return AKSNativeCryptoService.cryptoByFF1(true, aliasName, radix, tweak, srcData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * FF1 方式保型解密
     *
     * @param aliasName  别名
     * @param radix            输入源数据的字符范围
     * @param tweak            扭曲算子
     * @param envData 密文
     * @return 解密结果
     */
    public String decryptByFF1(String aliasName, RadixEnum radix, String tweak, String envData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService",
                    "decryptByFF1", appID, aliasName, lengthOf(envData));
            monitorMessage.tail(200, null, null);

            Preconditions.validate(aliasName, envData);
            // tweak非空时须为base64格式
            if (tweak != null && tweak.length() != 0) {
                Preconditions.checkIsBase64Data(tweak);
            }
            Preconditions.checkFF1DataType(radix, envData);
            checkPermission();

            try {
                if(isOnLine() && (envData.length() < 9984)){
                    return cryptoDisService.decryptFF1(getTokenAndApiVersion(), appID, aliasName, radix, tweak, envData);
                }
            } catch (KeyException k) {
                if (!AKSConstant.errorcodes.contains(k.getCode())) {
                    throw k;
                }
                LOGGER.warn("AKS转被动离线处理 ... FF1保型解密. KeyException:{}", k.getMessage());
                setOffLineStatus();
            } catch (Throwable t) {
                if (!isRpcException(t)) {
                    LOGGER.error("An exception occured when decryptByFF1 failed.", t);
                    throw new KeyException(AksExceptionEnum.AKS_99_00015.getCode(),
                            AksExceptionEnum.AKS_99_00015.getDesc() + t + t.getMessage());
                }
                LOGGER.warn("AKS转被动离线处理 ... FF1保型解密. RpcException:{}", t.getMessage());
                setOffLineStatus();
            }
            return AKSNativeCryptoService.cryptoByFF1(false,aliasName, radix, tweak, envData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * 检索索引
     *
     * @param srcData 源数据
     * @return 索引结果
     */
    public String indexing(byte[] srcData)  {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService",
                    "indexing", appID, null, lengthOf(srcData));
            monitorMessage.tail(200, null, null);

            return indexingWithAppIdPrivate(appID,srcData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * 检索索引(带应用号)
     *
     * @param appId  访问AKS的应用号
     * @param srcData 源数据
     * @return 索引结果
     */
    public String indexingWithAppId(String appId,byte[] srcData)  {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService",
                    "indexingWithAppId", appID, appId, lengthOf(srcData));
            monitorMessage.tail(200, null, null);
            return indexingWithAppIdPrivate(appId,srcData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

}
