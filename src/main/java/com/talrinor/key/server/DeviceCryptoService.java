package com.talrinor.key.server;
import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.AuthException;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.hsm.ChipsDataHandler;
import com.talrinor.key.server.hsm.HsmDataHandler;
import com.talrinor.key.server.hsm.IDataHandler;
import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.Cache;
import com.talrinor.key.server.model.CertCache;
import com.talrinor.key.server.model.DigestAlgEnum;
import com.talrinor.key.server.model.Key;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.model.Session;
import com.talrinor.key.server.model.Status;
import com.talrinor.key.server.monitor2.MonitorMessage;
import com.talrinor.key.server.thread.ChannelExecutor;
import com.talrinor.key.server.util.AKSConstant;
import com.talrinor.key.server.util.ByteUtil;
import com.talrinor.key.server.util.CacheUtil;
import com.talrinor.key.server.util.CryptUtil;
import com.talrinor.key.server.util.DatatypeConverter;
import com.talrinor.key.server.util.PKIHelper;
import com.talrinor.key.server.util.Preconditions;
import com.talrinor.key.server.util.StatusUtil;
import com.talrinor.key.server.util.StringUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCryptoService extends CryptoServiceBase {

    private static final String MY_NAME = "com.talrinor.key.server.DeviceCryptoService";

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceCryptoService.class);

    private final Set<String> aliasNameSet = new HashSet<String>();

    private boolean isRpcException(Throwable t) {
        Class<?> clz = t.getClass();
        while (clz != null) {
            if (clz.getName().endsWith("RpcException"))
                return true;
            clz = clz.getSuperclass();
        }
        return false;
    }

    public Boolean init() {
        long startTime = System.nanoTime();
        List<CertCache> certs = new ArrayList<CertCache>();
        Session session = new Session();
        String offlineInit = "";
        if (cryptoDisService == null) {
            LOGGER.error("AKS init error... cryptoDisService is null ");
            initSuccess = false;
            if (!ignoreInitError) {
                throw new AuthException(AksExceptionEnum.AKS_99_99981.getCode(), AksExceptionEnum.AKS_99_99981.getDesc());
            }
        } else {
            try {
                readProps();
                session = cryptoDisService.init(appID + "|" + StringUtil.getPid() + "|" + StatusUtil.getApiVersion(), "");
                String token = session.getToken();
                token_keyAlias = createTokenKeyAlias(token);
                getAndPutKeys(token, certs);
            } catch (AuthException auth) {
                if (AKSConstant.errorcodes.contains(auth.getCode()) || AKSConstant.authCodes.contains(auth.getCode())) {
                    offlineInit = initOffline(session, certs, " AuthException: " + auth.getMessage());
                } else {
                    initSuccess = false;
                    if (!ignoreInitError) {
                        throw new AuthException(AksExceptionEnum.AKS_99_00005.getCode(), AksExceptionEnum.AKS_99_00005.getDesc() + " ERROR: " + auth.getMessage());
                    }
                }
            } catch (KeyException key) {
                if (AKSConstant.errorcodes.contains(key.getCode()) || AKSConstant.authCodes.contains(key.getCode())) {
                    offlineInit = initOffline(session, certs, " KeyException: " + key.getMessage());
                } else {
                    initSuccess = false;
                    if (!ignoreInitError) {
                        throw new AuthException(AksExceptionEnum.AKS_99_00005.getCode(), AksExceptionEnum.AKS_99_00005.getDesc() + " ERROR: " + key.getMessage());
                    }
                }
            } catch (Throwable t) {
                if(isRpcException(t)){
                    offlineInit = initOffline(session, certs, "RpcException: " + t.getMessage());
                }else{
                    LOGGER.error("AKS init error... Throwable: " + t, t);
                    initSuccess = false;
                    if (!ignoreInitError) {
                        throw new AuthException(AksExceptionEnum.AKS_99_00005.getCode(), AksExceptionEnum.AKS_99_00005.getDesc() + " ERROR: " + t);
                    }
                }
            }

            if (!"".equals(offlineInit)) {
                LOGGER.error("AKS init error... : {}", offlineInit);
                initSuccess = false;
                if (!ignoreInitError) {
                    throw new AuthException(AksExceptionEnum.AKS_99_00005.getCode(), AksExceptionEnum.AKS_99_00005.getDesc() + " ERROR: " + offlineInit);
                }
            }

            //判断别名是否完全符合
            if (initSuccess) {
                checkKeys();
                if (initSuccess) {
                    Cache cache = new Cache();
                    cache.setCerts(certs);
                    cache.setServerVersion(session.getServerVersion());
                    cache.setApiVersion(StatusUtil.getApiVersion());
                    cache.setToken(session.getToken());
                    cache.setStatus(cache.isAuthPermission());
                    CacheUtil.getInstance().setCache(appID, cache);
                    boolean boolOfflineStatus = "Y".equalsIgnoreCase(session.getOfflineStatus());
                    if (boolOfflineStatus) {
                        LOGGER.info("AKS in offline mode.");
                    }
                    Status status = new Status();
                    status.setLastTime(new Date());
                    status.setOffLine(boolOfflineStatus);
                    status.setInitiative(true);
                    StatusUtil.getInstance().setStatus(appID, status);
                    long handle = AKSNativeCryptoService.initKey(appID);
                    indexHandle.put(appID, handle);

                    if (this.heartbeatInterval != 118 && this.heartbeatInterval != Integer.MAX_VALUE) {
                        ChannelExecutor.getExecutor().startStatusMonitor(appID, cache, cryptoDisService, token_keyAlias, heartbeatInterval);
                    }
                }
            }
        }
        long endTime = System.nanoTime();
        LOGGER.info("AKS init {} total time: {} 微秒", initSuccess ? "success" : "fail", (endTime - startTime) / 1000);
        return initSuccess;
    }

    private void checkKeys() {
        if (aliasNames != null && !"".equals(aliasNames)) {
            StringBuilder sb = new StringBuilder();
            for (String alias : aliasNames.split("\\|")) {
                if (!aliasNameSet.contains(alias)) {
                    sb.append("|").append(alias);
                }
            }
            if (sb.length() != 0) {
                LOGGER.error("AKS init error... checkKeys failure. errorAlias: {}", sb.substring(1));
                initSuccess = false;
                if (!ignoreInitError) {
                    throw new AuthException(AksExceptionEnum.AKS_99_00077.getCode(), AksExceptionEnum.AKS_99_00077.getDesc() + " ERROR: Check keys failure some alias not found, errorAlias: " + sb.substring(1));
                }
            }
        }
    }

    private String initOffline(Session session, List<CertCache> certs, String msg) {
        LOGGER.warn("AKS开始离线初始化 ... appID: {}, {}", appID, msg);
        boolean result = false;
        StringBuilder resultMsg = new StringBuilder(msg + " 且离线初始化错误：");
        try {
            IDataHandler dataHandler;
            if ("hsmsys".equals(initType)) {
                dataHandler = new HsmDataHandler(hsmZkAddress, hsmTimeout, appID);
            } else {
                dataHandler = new ChipsDataHandler(chipsZkAddress, chipsTimeout, appID, chipsSysId, chipsFamily);
            }
            dataHandler.initSession(session);
            List<String> aliasList = new ArrayList<String>();
            for (int i = 0; i < session.getAliases().size(); i++) {
                try {
                    aliasNameSet.add(session.getAliases().get(i).getAlias().split("-")[0]);
                } catch (RuntimeException e) {
                    LOGGER.warn("WARNING: Unexpected aliasName type: " + session.getAliases().get(i).getAlias(), e);
                    aliasNameSet.add(session.getAliases().get(i).getAlias());
                }
                aliasList.add(session.getAliases().get(i).getAlias());
            }
            dataHandler.getKeysR6(session, aliasList, certs);
            result = true;
        } catch (Exception e) {
            LOGGER.error("initOffline error. Exception: {}", e.getMessage());
            resultMsg.append(" : ").append(e.getMessage());
        }
        if (result)
            return "";
        else
            return resultMsg.toString();
    }

    private void getAndPutKeys(String token, List<CertCache> certs) {
        List<Key> keys = cryptoDisService.getAuthorizedKeys(token + "|" + StatusUtil.getApiVersion(), appID);
        if (keys != null && keys.size() > 0) {
            AKSNativeCryptoService.put_token(token_keyAlias, token);
            for (Key k : keys) {
                k.setToken(token);
                try {
                    AlgEnum algEnum = CryptUtil.getAlgByAliasName(k.getAlias());
                    if (AlgEnum.ALG_3DES == algEnum
                            || AlgEnum.ALG_AES == algEnum
                            || AlgEnum.ALG_AES192 == algEnum
                            || AlgEnum.ALG_AES256 == algEnum
                            || AlgEnum.ALG_SM4 == algEnum
                            || AlgEnum.ALG_RSA1024 == algEnum
                            || AlgEnum.ALG_RSA2048 == algEnum
                            || AlgEnum.ALG_SM2 == algEnum) {
                        try {
                            aliasNameSet.add(k.getAlias().split("-")[0]);
                        } catch (RuntimeException e) {
                            LOGGER.warn("WARNING: Unexpected aliasName type: " + k.getAlias(), e);
                            aliasNameSet.add(k.getAlias());
                        }
                        int code = AKSNativeCryptoService.setKey(k.getToken(), k.getAlias(), k.getValue());
                        if (code == 0) {
                            LOGGER.info("{} put key ok", k.getAlias());
                        }
                    }
                    if (AlgEnum.ALG_RSA1024 == algEnum
                            || AlgEnum.ALG_RSA2048 == algEnum
                            || AlgEnum.ALG_SM2 == algEnum) {
                        try {
                            String cert = cryptoDisService.exportCert(token + "|" + StatusUtil.getApiVersion(), appID, k.getAlias());
                            certs.add(new CertCache(k.getAlias(), cert));
                        } catch (Exception e) {
                            LOGGER.warn("{}证书获取时失败。 Exception:{}", k.getAlias(), e.getMessage());
                        }
                    }
                } catch (KeyException e) {
                    if (!AksExceptionEnum.AKS_99_00008.getCode().equals(e.getCode())) {
                        throw e;
                    }
                }
            }
        } else {
            LOGGER.warn("获取密钥列表为空，appId:{}", appID);
        }

        if (AKSNativeCryptoService.isLinuxSystem) {
            try {
                List<String> rootCerts = cryptoDisService.getRootCert(token, appID);
                if (rootCerts != null && rootCerts.size() > 0) {
                    for (String rootCert : rootCerts) {
                        AKSNativeCryptoService.importRootCert(rootCert);
                    }
                }
            } catch (KeyException e) {
                LOGGER.warn("更新设置根证书时失败。 Exception: {}", e.getMessage());
            }
        }
    }

    private void checkPermission() throws KeyException {

        if (!CacheUtil.getInstance().getStatus(appID)) {//授权异常后再次授权
            LOGGER.warn("设备权限未认证，AKS重试init初始化");
            initSuccess = true;
            if (!init()) {
                throw new KeyException(AksExceptionEnum.AKS_99_00012.getCode(), AksExceptionEnum.AKS_99_00012.getDesc());
            }
        }
    }

    private String getAndCheckCert(String alias) {
        CertCache cache = CacheUtil.getInstance().getCertCache(appID, alias);
        if (cache == null || cache.getCert() == null
                || PKIHelper.certIsExpire(DatatypeConverter.parseBase64Binary(cache.getCert()))) {
            try {
                String cert = cryptoDisService.exportCert(getTokenAndApiVersion(), appID, alias);
                if (cert == null || PKIHelper.certIsExpire(DatatypeConverter.parseBase64Binary(cert))) {
                    LOGGER.warn("{}证书过期，重新获取证书过期。", alias);
                    return null;
                }
                CacheUtil.getInstance().updateCertCache(appID, alias, cert);
                return cert;
            } catch (Exception e) {
                LOGGER.warn("{}证书过期，重新获取时失败。 Exception: {}", alias, e.getMessage());
                return null;
            }
        }
        return cache.getCert();
    }

    private String getCert(String alias) {
        CertCache cache = CacheUtil.getInstance().getCertCache(appID, alias);
        if (cache == null || cache.getCert() == null) {
            try {
                String cert = cryptoDisService.exportCert(getTokenAndApiVersion(), appID, alias);
                if (cert != null) {
                    CacheUtil.getInstance().updateCertCache(appID, alias, cert);
                }
                return cert;
            } catch (Exception e) {
                LOGGER.warn("{}重新获取证书时失败。 Exception: {}", alias, e.getMessage());
                return null;
            }
        }
        return cache.getCert();
    }

    private int lengthOf(byte[] data) {
        return data == null ? 0 : data.length;
    }

    private int lengthOf(String data) {
        return data == null ? 0 : data.length();
    }

    //monitor上报线程池，队列满时丢弃
    private final ExecutorService reportPool = new ThreadPoolExecutor(4, 4, 60, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(2048),
            Executors.defaultThreadFactory(),
            new ThreadPoolExecutor.DiscardPolicy());

    private void report(final MonitorMessage message) {
        try {
            message.beforeSend();
            if (StatusUtil.getInstance().isMonitor(appID)) {
                reportPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        String text = message.toJson();
                        cryptoDisService.report(text);
                    }
                });
            }
        } catch (Exception ex) {
            //empty
        }
    }

    public String digest(DigestAlgEnum digestAlg, byte[] srcData) throws KeyException {
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "digest", appID, "", lengthOf(srcData));
            monitorMessage.tail(200, null, null);
            return ByteUtil.bytesToHexString(digestByte(digestAlg, srcData));
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    private String digestPrivate(DigestAlgEnum digestAlg, byte[] srcData) throws KeyException {
        return ByteUtil.bytesToHexString(digestByte(digestAlg, srcData));
    }

    byte[] digestByte(DigestAlgEnum digestAlg, byte[] srcData) throws KeyException {
        Preconditions.validate(srcData);
        try {
            if (isOnLine()) {
                return cryptoDisService.hash(getTokenAndApiVersion(), appID, digestAlg, srcData);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw new KeyException(AksExceptionEnum.AKS_99_00086.getCode(), AksExceptionEnum.AKS_99_00086.getDesc() + "KeyException:" + k.getMessage());
            }
            LOGGER.warn("摘要运算 降级处理 ... KeyException:{}", k.getMessage());
            setOffLineStatus();
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("摘要运算 降级处理. RpcException:{}", t.getMessage());
                setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when digestByte failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00086.getCode(), AksExceptionEnum.AKS_99_00086.getDesc() + t + t.getMessage());
            }
        }
        return AKSNativeCryptoService.hash(digestAlg, srcData);
    }

    public byte[] encrypt(String aliasName, byte[] srcData) throws KeyException {
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "encrypt", appID, aliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);
            return encryptBytes(aliasName, AKSConstant.DEFAULT_MODE, CryptUtil.getPaddingByAliasName(aliasName), null, srcData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    public byte[] encrypt(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] srcData) throws KeyException {
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "encrypt2", appID, aliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);
            return encryptBytes(aliasName, mode, padding, iv, srcData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    private byte[] encryptBytes(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] srcData) throws KeyException {

        Preconditions.validate(aliasName);
        Preconditions.validate(srcData);
        Preconditions.validate(aliasName, mode, padding, iv);
        Preconditions.checkPlaintext(aliasName, padding, srcData);
        checkPermission();
        try {
            if (isOnLine() && srcData.length / 3 * 4 < 9984) {//对称加密算法，小于9984
                return cryptoDisService.encrypt(getTokenAndApiVersion(), appID, aliasName, mode, padding, iv, srcData);
            }
        } catch (KeyException k) {
            if (AKSConstant.errorcodes.contains(k.getCode())) {
                LOGGER.warn("AKS转被动离线处理 ... 对称加密. KeyException:{}", k.getMessage());
                setOffLineStatus();
            } else {
                throw k;
            }
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("AKS转被动离线处理 ... 对称加密. RpcException:{}", t.getMessage());
                setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when encrypt failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00014.getCode(), AksExceptionEnum.AKS_99_00014.getDesc() + t + t.getMessage());
            }
        }
        return AKSNativeCryptoService.crypto(true, aliasName, mode, padding, iv, srcData);
    }

    public byte[] decrypt(String aliasName, byte[] envData) throws KeyException {
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "decrypt", appID, aliasName, lengthOf(envData));
            monitorMessage.tail(200, null, null);
            return decryptBytes(aliasName, AKSConstant.DEFAULT_MODE, CryptUtil.getPaddingByAliasName(aliasName), null, envData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    public byte[] decrypt(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] envData) throws KeyException {
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "decrypt2", appID, aliasName, lengthOf(envData));
            monitorMessage.tail(200, null, null);
            return decryptBytes(aliasName, mode, padding, iv, envData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }
}
