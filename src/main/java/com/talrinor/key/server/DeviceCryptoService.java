/*
 * Runs alias-keyed crypto operations for one app. These cover symmetric and asymmetric encryption,
 * envelopes, signatures, format-preserving encryption, indexing, password hashing and checking,
 * keyboard-data decoding, payment codes and file encryption. Most operations call the remote
 * cryptoDisService when isOnLine() holds and the payload is under a size cap. If that call fails
 * with a KeyException whose code is in AKSConstant.errorcodes, or with any throwable whose class
 * chain has a name ending in RpcException, they call setOffLineStatus and redo the work in
 * AKSNativeCryptoService, using keys loaded by init. init must succeed first: it authenticates,
 * loads keys and certificates, fills aliasNameSet, and registers cache, status and native handle,
 * while checkPermission re-runs it whenever the cached permission status is false. Public entry
 * points fill a MonitorMessage with status 200, change it to 500 if a RuntimeException escapes,
 * and hand it to report.
 */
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
import com.google.gson.JsonSyntaxException;
import com.talrinor.key.server.model.AksRet;
import com.talrinor.key.server.model.CipherOptEnum;
import com.talrinor.key.server.model.EncryptPWResponse;
import com.talrinor.key.server.model.PayCode;
import com.talrinor.key.server.model.PayCodeEnum;
import com.talrinor.key.server.model.PayCodeTypeEnum;
import com.talrinor.key.server.model.Paymark;
import com.talrinor.key.server.model.RadixEnum;
import com.talrinor.key.server.model.SecureChannel;
import com.talrinor.key.server.model.SignPdfResponse;
import com.talrinor.key.server.pdf.FileTypeVerify;
import com.talrinor.key.server.pdf.PDFSigner;
import com.talrinor.key.server.thread.CipherExecutorService;
import com.talrinor.key.server.util.AKSCertInfo;
import com.talrinor.key.server.util.AKSP7Object;
import com.talrinor.key.server.util.BCConvert;
import com.talrinor.key.server.util.EncryptUtil;
import com.talrinor.key.server.util.JSON;
import com.talrinor.key.server.util.KeyboardHelper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fields and helpers used throughout but not declared here are inherited from
 * CryptoServiceBase. These include appID, cryptoDisService, initSuccess, ignoreInitError,
 * token_keyAlias, indexHandle and tsaUrl, plus isOnLine, setOffLineStatus, getToken and
 * getTokenAndApiVersion. KeyException is thrown from methods that do not declare it, so it is
 * unchecked, and every catch of RuntimeException below therefore also catches KeyException.
 */
public class DeviceCryptoService extends CryptoServiceBase {

    /**
     * Fully qualified name passed as the first argument of MonitorMessage.head by many methods.
     * The later methods pass DeviceCryptoService.class.getName(), which yields the same text.
     */
    private static final String MY_NAME = "com.talrinor.key.server.DeviceCryptoService";

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceCryptoService.class);

    /**
     * Holds the alias names this device holds. getAndPutKeys and initOffline fill it with the part
     * of each alias before the first '-', so foo-2 is stored as foo. checkKeys compares the
     * configured aliasNames against it, and p7_verify, GMT_encryptEnvelop and encryptEnvelop
     * reject any certAliasName not found in it. Entries are only ever added, so a repeated init
     * keeps names from earlier runs.
     */
    private final Set<String> aliasNameSet = new HashSet<String>();

    /**
     * Matches by class name rather than by type. It walks the class of t and each superclass and
     * returns true as soon as one name ends with RpcException, so subclasses of such an exception
     * count too; the cause chain and interfaces are not inspected. Every fallback path below uses
     * this test to separate a transport failure, which degrades to native work, from any other
     * error, which is rethrown or wrapped.
     */
    private boolean isRpcException(Throwable t) {
        Class<?> clz = t.getClass();
        while (clz != null) {
            if (clz.getName().endsWith("RpcException"))
                return true;
            clz = clz.getSuperclass();
        }
        return false;
    }

    /**
     * Authenticates this appID with the remote service, loads the authorized keys into native
     * storage, and on success publishes a Cache, a Status and a native key handle. Failures whose
     * code is in AKSConstant.errorcodes or authCodes, and RpcExceptions, switch to initOffline,
     * which reads keys from a local data handler instead. Any other failure, and a failed offline
     * init, sets initSuccess false and throws unless ignoreInitError is set. This method only
     * assigns false to initSuccess, so success depends on the caller leaving it true, as
     * checkPermission does before calling. Returns the final initSuccess.
     */
    public Boolean init() {
        long startTime = System.nanoTime();
        List<CertCache> certs = new ArrayList<CertCache>();
        Session session = new Session();
        // An empty string means no offline init ran or it succeeded. Otherwise this holds the
        // error text initOffline returned.
        String offlineInit = "";
        // Without a remote service nothing else runs. init returns false, or throws AKS_99_99981
        // when ignoreInitError is false.
        if (cryptoDisService == null) {
            LOGGER.error("AKS init error... cryptoDisService is null ");
            initSuccess = false;
            if (!ignoreInitError) {
                throw new AuthException(AksExceptionEnum.AKS_99_99981.getCode(), AksExceptionEnum.AKS_99_99981.getDesc());
            }
        } else {
            try {
                readProps();
                // The first argument joins appID, process id and API version with '|'. The
                // returned session carries the token used for every later remote call and for the
                // native key store.
                session = cryptoDisService.init(appID + "|" + StringUtil.getPid() + "|" + StatusUtil.getApiVersion(), "");
                String token = session.getToken();
                // token_keyAlias is derived before getAndPutKeys, which registers both it and the
                // token natively through put_token. The status monitor started below also receives
                // it.
                token_keyAlias = createTokenKeyAlias(token);
                getAndPutKeys(token, certs);
            } catch (AuthException auth) {
                // If the remote sequence failed after cryptoDisService.init returned, session may
                // already hold server data. Otherwise it is still the empty Session created above,
                // and initOffline fills it through the data handler.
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
                // Any other throwable is treated as a transport failure only when isRpcException
                // recognises it by class name; otherwise it is fatal to init.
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

            // Checked after all three catch blocks, so every failed offline path reports the same
            // AKS_99_00005 error carrying the accumulated message.
            if (!"".equals(offlineInit)) {
                LOGGER.error("AKS init error... : {}", offlineInit);
                initSuccess = false;
                if (!ignoreInitError) {
                    throw new AuthException(AksExceptionEnum.AKS_99_00005.getCode(), AksExceptionEnum.AKS_99_00005.getDesc() + " ERROR: " + offlineInit);
                }
            }

            //判断别名是否完全符合
            if (initSuccess) {
                // checkKeys may set initSuccess false instead of throwing when ignoreInitError is
                // true, which is why the flag is tested again.
                checkKeys();
                if (initSuccess) {
                    // The cache snapshot holds the certificates collected by getAndPutKeys or
                    // initOffline, the server and API versions and the token. Its status is set
                    // from the cache's own isAuthPermission result before it is stored under
                    // appID.
                    Cache cache = new Cache();
                    cache.setCerts(certs);
                    cache.setServerVersion(session.getServerVersion());
                    cache.setApiVersion(StatusUtil.getApiVersion());
                    cache.setToken(session.getToken());
                    cache.setStatus(cache.isAuthPermission());
                    CacheUtil.getInstance().setCache(appID, cache);
                    // The session reports offline mode as "Y" in any letter case. The flag is
                    // copied into the Status registered for appID.
                    boolean boolOfflineStatus = "Y".equalsIgnoreCase(session.getOfflineStatus());
                    if (boolOfflineStatus) {
                        LOGGER.info("AKS in offline mode.");
                    }
                    Status status = new Status();
                    status.setLastTime(new Date());
                    status.setOffLine(boolOfflineStatus);
                    status.setInitiative(true);
                    StatusUtil.getInstance().setStatus(appID, status);
                    // The native handle returned for this app is stored in indexHandle.
                    // indexingWordByFPE reads it back and rejects values of zero or below.
                    long handle = AKSNativeCryptoService.initKey(appID);
                    indexHandle.put(appID, handle);

                    // The background status monitor starts for any heartbeatInterval other than
                    // 118 and Integer.MAX_VALUE; with either of those two values no monitor is
                    // started.
                    if (this.heartbeatInterval != 118 && this.heartbeatInterval != Integer.MAX_VALUE) {
                        ChannelExecutor.getExecutor().startStatusMonitor(appID, cache, cryptoDisService, token_keyAlias, heartbeatInterval);
                    }
                }
            }
        }
        long endTime = System.nanoTime();
        // Elapsed time is logged in microseconds: the nanoTime difference divided by 1000, so
        // 2,500,000 ns logs as 2500.
        LOGGER.info("AKS init {} total time: {} 微秒", initSuccess ? "success" : "fail", (endTime - startTime) / 1000);
        return initSuccess;
    }

    /**
     * Verifies that every alias in the '|'-separated aliasNames setting was seen while loading
     * keys. For example aliasNames a|b|c with aliasNameSet {a, c} builds "|b", and substring(1)
     * reports "b". A null or empty setting skips the check entirely.
     */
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

    /**
     * Offline fallback for init. It builds HsmDataHandler when initType is hsmsys and
     * ChipsDataHandler otherwise, lets it populate session, records each alias, then asks
     * getKeysR6 to load those aliases and append their certificates to certs. Returns an empty
     * string on success; on any Exception it returns msg followed by the offline error text, which
     * init treats as failure.
     */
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
            // Each alias is split the same way as in getAndPutKeys, so checkKeys and the
            // alias-membership checks see the same names whether keys came online or offline. The
            // unsplit alias goes to aliasList for getKeysR6.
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

    /**
     * Loads every key the service authorizes for appID into native storage under the given token.
     * Only aliases whose algorithm is 3DES, AES, AES192, AES256, SM4, RSA1024, RSA2048 or SM2 are
     * stored and recorded in aliasNameSet. For RSA1024, RSA2048 and SM2 the certificate is also
     * exported into certs, and a failed export is only logged. An empty or null key list is only
     * logged, leaving aliasNameSet for checkKeys to judge.
     */
    private void getAndPutKeys(String token, List<CertCache> certs) {
        List<Key> keys = cryptoDisService.getAuthorizedKeys(token + "|" + StatusUtil.getApiVersion(), appID);
        if (keys != null && keys.size() > 0) {
            // The token is registered natively under token_keyAlias once, before any setKey call
            // that names it.
            AKSNativeCryptoService.put_token(token_keyAlias, token);
            for (Key k : keys) {
                k.setToken(token);
                try {
                    AlgEnum algEnum = CryptUtil.getAlgByAliasName(k.getAlias());
                    // Key storage covers symmetric and asymmetric algorithms alike; any other
                    // algorithm returned for an alias is neither stored nor recorded.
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
                        // Only a zero return is logged; a non-zero code does not stop the loop or
                        // mark init as failed.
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
                    // A KeyException with code AKS_99_00008 while handling one key skips just that
                    // key. Any other code propagates and lands in init's KeyException handler.
                    if (!AksExceptionEnum.AKS_99_00008.getCode().equals(e.getCode())) {
                        throw e;
                    }
                }
            }
        } else {
            LOGGER.warn("获取密钥列表为空，appId:{}", appID);
        }

        // Root certificates are imported only when the native layer reports a Linux system. A
        // KeyException from the service here is logged and does not fail init.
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

    /**
     * Gate called by most operations, normally after their argument checks, so invalid input is
     * rejected without triggering a re-init. When the cached status for appID is false it forces
     * initSuccess to true and re-runs init. If init returns false the operation fails with
     * AKS_99_00012; init may instead throw its own error when ignoreInitError is false.
     */
    private void checkPermission() throws KeyException {

        if (!CacheUtil.getInstance().getStatus(appID)) {//授权异常后再次授权
            LOGGER.warn("设备权限未认证，AKS重试init初始化");
            initSuccess = true;
            if (!init()) {
                throw new KeyException(AksExceptionEnum.AKS_99_00012.getCode(), AksExceptionEnum.AKS_99_00012.getDesc());
            }
        }
    }

    /**
     * Returns a usable certificate for alias: the cached one if present and unexpired, else a
     * fresh export that is also unexpired, which then replaces the cache entry. A failed, null or
     * expired export returns null, and the signing callers turn that into AKS_99_00043.
     */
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

    /**
     * Same as getAndCheckCert without any expiry checks: a cached certificate is returned as it
     * is, and only a missing one is exported and cached. Used by p1VerifyPrivate, both
     * envelope-encryption methods and getSMPublicKeyByAlias. Export failures return null.
     */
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

    /**
     * Null-safe lengths for monitor messages, so a null argument is reported as length 0 before
     * validation rejects it.
     */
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

    /**
     * Finalises the message with beforeSend and, only when monitoring is enabled for appID,
     * serialises and sends it on reportPool. That pool has four threads and a 2048-entry queue and
     * discards new tasks once the queue is full, so submitting does not block the caller. Any
     * Exception here, including one from beforeSend, is swallowed.
     */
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

    /**
     * Hex-encodes the result of digestByte. The tail is set to 200 before the work and replaced
     * with 500 plus the exception class and message if a RuntimeException, which includes
     * KeyException, escapes; report runs in finally either way. Most public methods below use this
     * same wrapper shape.
     */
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

    /**
     * Unmonitored variant used inside the password methods, so a digest computed there is not
     * reported as its own operation.
     */
    private String digestPrivate(DigestAlgEnum digestAlg, byte[] srcData) throws KeyException {
        return ByteUtil.bytesToHexString(digestByte(digestAlg, srcData));
    }

    /**
     * Hashes remotely when online, with no size cap, and natively otherwise. A fallback-eligible
     * KeyException or RpcException marks the device offline and falls through to the native hash.
     * Any other KeyException or throwable is rewrapped as AKS_99_00086, whereas most operations
     * here rethrow the original KeyException.
     */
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
        // Native hash, reached when offline or after a fallback-eligible failure; a successful
        // remote hash has already returned.
        return AKSNativeCryptoService.hash(digestAlg, srcData);
    }

    /**
     * Encrypts with AKSConstant.DEFAULT_MODE, the padding CryptUtil derives from the alias, and no
     * IV.
     */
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

    /**
     * Explicit mode, padding and IV. Both encrypt overloads share encryptBytes and differ only in
     * the monitor operation name.
     */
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

    /**
     * Validates the alias, the data and the mode/padding/IV combination, checks plaintext limits
     * for the alias and padding, and only then checks permission. The remote path needs isOnLine()
     * and srcData.length / 3 * 4 below 9984, using integer division. 7487 bytes gives 2495 * 4 =
     * 9980 and goes remote; 7488 bytes gives 9984 and is encrypted natively without marking the
     * device offline.
     */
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
            // Only codes listed in AKSConstant.errorcodes degrade to native encryption. Any other
            // KeyException reaches the caller unchanged.
            if (AKSConstant.errorcodes.contains(k.getCode())) {
                LOGGER.warn("AKS转被动离线处理 ... 对称加密. KeyException:{}", k.getMessage());
                setOffLineStatus();
            } else {
                throw k;
            }
        } catch (Throwable t) {
            // Transport failures recognised by class name degrade as well. Any other throwable
            // becomes AKS_99_00014 with its description and message appended.
            if (isRpcException(t)) {
                LOGGER.warn("AKS转被动离线处理 ... 对称加密. RpcException:{}", t.getMessage());
                setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when encrypt failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00014.getCode(), AksExceptionEnum.AKS_99_00014.getDesc() + t + t.getMessage());
            }
        }
        // The native call gets the same mode, padding and IV and uses the key loaded into native
        // storage at init. The leading true selects encryption.
        return AKSNativeCryptoService.crypto(true, aliasName, mode, padding, iv, srcData);
    }

    /**
     * Decrypts with the default mode, the alias padding and no IV.
     */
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

    /**
     * Explicit mode, padding and IV. The result is exactly what decryptBytes returns.
     */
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
        // Unlike encryptBytes, this checks the ciphertext against the alias's algorithm
        // (checkEncryptedDataByVersion) instead of checking plaintext limits. The method is public
        // and unmonitored, so a direct caller skips the monitor wrappers.
        Preconditions.validate(aliasName);
        Preconditions.validate(envData);
        Preconditions.validate(aliasName, mode, padding, iv);

        Preconditions.checkEncryptedDataByVersion(CryptUtil.getAlgByAliasName(aliasName), envData);
        checkPermission();

        try {
            // The same length / 3 * 4 < 9984 rule as encryption, applied to the ciphertext.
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
        // Native decryption, reached when offline, for ciphertext of 7488 bytes or more, or after
        // a fallback-eligible failure.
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
        // Base64 text form of encrypt. The bytes from encryptBytes are passed through
        // printBase64Binary.
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME,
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
        // Base64 text form of the explicit-mode encrypt; the IV and mode checks happen in
        // encryptBytes.
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME,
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
        // Validates and Base64-decodes content inside the try, so a malformed string is reported
        // to the monitor as a 500 before decryptBytes runs.
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME,
                    "decryptString", appID, aliasName, lengthOf(content));
            monitorMessage.tail(200, null, null);

            Preconditions.validate(content);
            Preconditions.checkIsBase64Data(content);

            byte[] envDataBytes = DatatypeConverter.parseBase64Binary(content);
            return decryptBytes(aliasName, AKSConstant.DEFAULT_MODE,CryptUtil.getPaddingByAliasName(aliasName),null, envDataBytes);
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
        // Explicit-mode form of decryptString; the decoded bytes follow the same path as decrypt.
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME,
                    "decryptString2", appID, aliasName, lengthOf(content));
            monitorMessage.tail(200, null, null);
            Preconditions.validate(content);
            Preconditions.checkIsBase64Data(content);

            byte[] envDataBytes = DatatypeConverter.parseBase64Binary(content);
            return decryptBytes(aliasName, mode, padding, iv, envDataBytes);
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
        // Uses AKSConstant.DEFAULT_MODE_VERSION rather than DEFAULT_MODE and goes through
        // encryptBytesByVersion, whose remote and native calls are the versioned ones. This form
        // takes no IV.
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME,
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
        // Versioned encryption with caller-chosen mode and padding, returned as Base64.
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME,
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
        // Byte-array form of versioned encryption. cryptoFile uses it to wrap each file's random
        // key, and decryptByVersion reverses it.
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME,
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
        // Same shape as encryptBytes, but validates with validateForSysmVersion, calls
        // encryptByVersion remotely and symmEncryptByte natively, and has no IV parameter.
        // resetUserPwdForSM also uses it to encrypt its salt and password hash under rsa_05_001.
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
        // Native versioned encryption, reached offline, for large data, or after a
        // fallback-eligible failure.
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
        // Decodes the Base64 text, then decrypts with the default mode, alias padding and no IV
        // through the private two-argument decryptBytesByVersion.
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME,
                    "decryptStringByVersion", appID, aliasName, lengthOf(envData));
            monitorMessage.tail(200, null, null);
            Preconditions.validate(envData);
            Preconditions.checkIsBase64Data(envData);

            byte[] envDataBytes = DatatypeConverter.parseBase64Binary(envData);
            return decryptBytesByVersion(aliasName, envDataBytes);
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
        // Explicit mode, padding and IV for versioned decryption of Base64 text.
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME,
                    "decryptStringByVersion2", appID, aliasName, lengthOf(envData));
            monitorMessage.tail(200, null, null);
            Preconditions.validate(envData);
            Preconditions.checkIsBase64Data(envData);

            byte[] envDataBytes = DatatypeConverter.parseBase64Binary(envData);
            return decryptBytesByVersion(aliasName, mode, padding, iv, envDataBytes);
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
        // Public byte-array entry for versioned decryption. cryptoFile calls it on the key header
        // it reads from an encrypted file.
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME,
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
        // Defaults mode to AKSConstant.DEFAULT_MODE, padding to the alias's padding and IV to
        // null. verifyUserPwdForSM uses this form for its stored salt and password.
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
        // Validates the arguments, checks the ciphertext against the alias's algorithm, checks
        // permission, then follows the usual online-then-native pattern. Other throwables become
        // AKS_99_00015.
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
        // The native versioned decryptor takes the ciphertext as Base64 text, so the bytes are
        // re-encoded here, while the remote call above takes them raw.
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
        // GCM encryption has no remote path. After validation and checkPermission it goes straight
        // to the native symmEncryptForGCM with PKCS7 padding and the given nonce and IV. Only the
        // alias, srcData and nonce are validated; iv is passed through as given.
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME,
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
        // Uses AKSConstant.DEFAULT_MODE; the next overload lets the caller choose the mode passed
        // to the native GCM decrypt.
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME,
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
        // Caller-chosen mode; otherwise identical to the default-mode overload.
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME,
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
        // Validates the alias and envData, checks the Base64 text, checks permission, and only
        // then decodes and decrypts natively with PKCS7 padding. nonce and iv are not validated
        // here.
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
        // Format-preserving encryption of srcData under radix. Validation and the permission check
        // run inside the monitored try, so their failures are reported as 500. The size cap
        // compares the string length directly with 9984, without a Base64 estimate.
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME,
                    "encryptByFF1", appID, aliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);

            Preconditions.validate(aliasName, srcData);
            // tweak非空时须为base64格式
            if (tweak != null && tweak.length() != 0) {
                Preconditions.checkIsBase64Data(tweak);
            }
            // Checks that srcData fits the character set of radix before any key is used.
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
            // Both FF1 directions share cryptoByFF1 natively; the first argument selects
            // encryption. Other failures above become AKS_99_00014.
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
        // Mirror of encryptByFF1 for decryption: same tweak, radix and length rules, remote
        // decryptFF1 first, and AKS_99_00015 for unexpected failures.
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME,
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
        // Index computed under this instance's own appID.
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME,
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
        // Index computed under another appId. The monitor records this instance's appID as the app
        // and the given appId in its alias slot.
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME,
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



    /**
     * Both the remote indexing call and the native createIndex take the appId argument rather than
     * this instance's appID. The usual length / 3 * 4 < 9984 rule and fallbacks apply, and other
     * throwables become AKS_99_00074.
     */
    private String indexingWithAppIdPrivate(String appId, byte[] srcData) {
        Preconditions.validate(srcData);
        try {
            if (isOnLine() && (srcData.length / 3 * 4) < 9984) {
                return cryptoDisService.indexing(getTokenAndApiVersion(), appId, srcData);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }
            LOGGER.warn("AKS转被动离线处理 ... 计算索引. KeyException:{}", k.getMessage());
            setOffLineStatus();
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("AKS转被动离线处理 ... 计算索引. RpcException:{}", t.getMessage());
                setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when indexing failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00074.getCode(), AksExceptionEnum.AKS_99_00074.getDesc() + t + t.getMessage());
            }
        }
        // Native index computation under appId, used offline, for large input or after a
        // fallback-eligible failure.
        return AKSNativeCryptoService.createIndex(appId, srcData);
    }

    /**
     * Wraps the list from decryptSignedEnvelopPrivate into an AKSP7Object. Entry 0 is the
     * decrypted data, stored as Base64, and each later entry is parsed as a certificate with
     * getCertInfo. With fewer than two entries the object is returned empty. For example data plus
     * two certificates yields dataB64 and two certInfos.
     */
    public AKSP7Object decryptSignedEnvelop(String certAliasName, String envelop) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "decryptSignedEnvelop", appID, certAliasName, lengthOf(envelop));
            monitorMessage.tail(200, null, null);

            AKSP7Object result = new AKSP7Object();
            List<byte[]> listResult = this.decryptSignedEnvelopPrivate(certAliasName, envelop);
            if (null != listResult && listResult.size() > 1) {
                List<AKSCertInfo> certInfos = new ArrayList<AKSCertInfo>();
                for (int i = 0; i < listResult.size(); i++) {
                    if (i == 0) {
                        result.setDataB64(DatatypeConverter.printBase64Binary(listResult.get(i)));
                    } else {
                        AKSCertInfo certInfo = getCertInfo(listResult.get(i));
                        certInfos.add(certInfo);
                    }
                }
                result.setCertInfos(certInfos);
            }
            return result;
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * Returns the raw list: decrypted data first, then certificate bytes.
     */
    public List<byte[]> deP7envelop(String certAliasName, String envelop) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "deP7envelop", appID, certAliasName, lengthOf(envelop));
            monitorMessage.tail(200, null, null);
            return this.decryptSignedEnvelopPrivate(certAliasName, envelop);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * Requires a Base64 envelope and a certificate alias. The remote cap compares the envelope's
     * text length with 9984. Falls back to native decryptSignedEnvelop with the keys loaded at
     * init; other throwables become AKS_99_00029.
     */
    private List<byte[]> decryptSignedEnvelopPrivate(String certAliasName, String envelop) throws KeyException {
        Preconditions.validate(certAliasName, envelop);
        Preconditions.checkIsBase64Data(envelop);
        Preconditions.checkCertAliasName(certAliasName);
        this.checkPermission();
        try {
            if (isOnLine() && envelop.length() < 9984) {
                return cryptoDisService.deP7envelop(getTokenAndApiVersion(), appID, certAliasName, envelop);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }
            LOGGER.warn("AKS转被动离线处理 ... 解密签名的数字信封. KeyException:{}", k.getMessage());
            setOffLineStatus();
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("AKS转被动离线处理 ... 解密签名的数字信封. RpcException:{}", t.getMessage());
                setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when deP7envelop failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00029.getCode(), AksExceptionEnum.AKS_99_00029.getDesc() + t + t.getMessage());
            }
        }
        return AKSNativeCryptoService.decryptSignedEnvelop(certAliasName, envelop);
    }

    /**
     * Same flow as encryptSignedEnvelop except that the remote call receives certAliasName + "|3"
     * and the native call is passed 3 instead of 1 as its last argument.
     */
    public String GMT_encryptSignedEnvelop(String certAliasName, byte[] cert, byte[] srcData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "GMT_encryptSignedEnvelop", appID, certAliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);

            Preconditions.validate(certAliasName);
            Preconditions.validate(cert, srcData);
            Preconditions.checkCertAliasName(certAliasName);
            this.checkPermission();
            try {
                if (isOnLine() && (srcData.length / 3 * 4) < 9984) {
                    return cryptoDisService.encryptSignedEnvelop(getTokenAndApiVersion(), appID, certAliasName + "|3", cert, srcData);
                }
            } catch (KeyException e) {
                if (!AKSConstant.errorcodes.contains(e.getCode())) {
                    throw e;
                }
                LOGGER.warn("AKS转被动离线处理 ... GMT加密签名数字信封. KeyException:{}", e.getMessage());
                setOffLineStatus();
            } catch (Throwable t) {
                if (isRpcException(t)) {
                    LOGGER.warn("AKS转被动离线处理 ... GMT加密签名数字信封. RpcException:{}", t.getMessage());
                    setOffLineStatus();
                } else {
                    LOGGER.error("An exception occured when encryptSignedEnvelop failed.", t);
                    throw new KeyException(AksExceptionEnum.AKS_99_00041.getCode(),
                            AksExceptionEnum.AKS_99_00041.getDesc() + t + t.getMessage());
                }
            }
            // The native path needs both certificates as Base64: the recipient's, parsed from the
            // given cert bytes, and the signer's own. The signer's certificate must be present and
            // unexpired according to getAndCheckCert, otherwise AKS_99_00043.
            String recipCertB64 = this.getCertInfo(cert).getCertB64();
            String signedCertB64 = this.getAndCheckCert(certAliasName);
            if (signedCertB64 == null) {
                throw new KeyException(AksExceptionEnum.AKS_99_00043.getCode(),
                        AksExceptionEnum.AKS_99_00043.getDesc());
            }
            byte[] signedEnvelopBytes = AKSNativeCryptoService.encryptSignedEnvelop(certAliasName, recipCertB64, signedCertB64, srcData, 3);
            return DatatypeConverter.printBase64Binary(signedEnvelopBytes);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * Signs and encrypts srcData for the holder of cert using the key under certAliasName. The
     * remote call is used when online and srcData.length / 3 * 4 < 9984. Offline state, larger
     * data or a fallback-eligible failure lead to the native path, and other throwables become
     * AKS_99_00041.
     */
    public String encryptSignedEnvelop(String certAliasName, byte[] cert, byte[] srcData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "encryptSignedEnvelop", appID, certAliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);

            Preconditions.validate(certAliasName);
            Preconditions.validate(cert, srcData);
            Preconditions.checkCertAliasName(certAliasName);
            this.checkPermission();
            try {
                if (isOnLine() && (srcData.length / 3 * 4) < 9984) {
                    return cryptoDisService.encryptSignedEnvelop(getTokenAndApiVersion(), appID, certAliasName, cert, srcData);
                }
            } catch (KeyException e) {
                if (!AKSConstant.errorcodes.contains(e.getCode())) {
                    throw e;
                }
                LOGGER.warn("AKS转被动离线处理 ... 加密签名数字信封. KeyException:{}", e.getMessage());
                setOffLineStatus();
            } catch (Throwable t) {
                if (isRpcException(t)) {
                    LOGGER.warn("AKS转被动离线处理 ... 加密签名数字信封. RpcException:{}", t.getMessage());
                    setOffLineStatus();
                } else {
                    LOGGER.error("An exception occured when encryptSignedEnvelop failed.", t);
                    throw new KeyException(AksExceptionEnum.AKS_99_00041.getCode(),
                            AksExceptionEnum.AKS_99_00041.getDesc() + t + t.getMessage());
                }
            }
            String recipCertB64 = this.getCertInfo(cert).getCertB64();
            String signedCertB64 = this.getAndCheckCert(certAliasName);
            if (signedCertB64 == null) {
                throw new KeyException(AksExceptionEnum.AKS_99_00043.getCode(),
                        AksExceptionEnum.AKS_99_00043.getDesc());
            }
            byte[] signedEnvelopBytes = AKSNativeCryptoService.encryptSignedEnvelop(certAliasName, recipCertB64, signedCertB64, srcData, 1);
            return DatatypeConverter.printBase64Binary(signedEnvelopBytes);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * Private-key decryption, reported to the monitor as private_decrypt.
     */
    public byte[] private_decrypt(String certAliasName, final byte[] envData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "private_decrypt", appID, certAliasName, lengthOf(envData));
            monitorMessage.tail(200, null, null);
            return privateDecryptBytes(certAliasName, envData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * Shared private-key decryption. The SM2 password and keyboard methods also call it directly
     * to unwrap their SM4 keys. The ciphertext is checked against the alias's algorithm, and
     * unlike the symmetric calls there is no size cap on the remote path. Other throwables become
     * AKS_99_00016.
     */
    private byte[] privateDecryptBytes(String certAliasName, final byte[] envData) throws KeyException {
        Preconditions.validate(certAliasName);
        Preconditions.validate(envData);
        Preconditions.checkCertAliasName(certAliasName);
        AlgEnum alg = CryptUtil.getAlgByAliasName(certAliasName);
        Preconditions.checkEncryptedData(alg, envData);
        checkPermission();
        try {
            if (isOnLine()) {
                return cryptoDisService.private_decrypt(getTokenAndApiVersion(), appID, certAliasName, envData);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }
            LOGGER.warn("AKS转被动离线处理 ... 私钥解密. KeyException:{}", k.getMessage());
            setOffLineStatus();
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("AKS转被动离线处理 ... 私钥解密. RpcException:{}", t.getMessage());
                setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when private_decrypt failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00016.getCode(), AksExceptionEnum.AKS_99_00016.getDesc() + t + t.getMessage());
            }
        }
        return AKSNativeCryptoService.privateKeyDecrypt(certAliasName, envData);
    }

    /**
     * Encrypts with the alias's own public key. An empty array is passed as the certificate, so
     * publicEncryptPrivate takes its by-alias branch.
     */
    public byte[] public_encrypt(String certAliasName, final byte[] srcData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "public_encrypt", appID, certAliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);
            return publicEncryptPrivate(certAliasName, new byte[0], srcData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * Encrypts with publicKey_Cert when non-empty, otherwise with the alias's key.
     */
    public byte[] public_encrypt(String certAliasName, byte[] publicKey_Cert, final byte[] srcData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "public_encrypt2", appID, certAliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);
            return publicEncryptPrivate(certAliasName, publicKey_Cert, srcData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * Plaintext limits are checked against the alias's algorithm only when no certificate is
     * supplied. A supplied certificate with negative remaining validity fails with AKS_99_00031.
     * That throw is inside the try, so it passes through the KeyException handler and is rethrown
     * unless its code is in AKSConstant.errorcodes. Both the remote and native calls receive the
     * certificate, which may be empty.
     */
    private byte[] publicEncryptPrivate(String certAliasName, byte[] publicKey_Cert, final byte[] srcData) throws KeyException {
        Preconditions.validate(certAliasName);
        Preconditions.validate(srcData);
        Preconditions.checkCertAliasName(certAliasName);
        if (publicKey_Cert == null || publicKey_Cert.length == 0) {
            AlgEnum alg = CryptUtil.getAlgByAliasName(certAliasName);   // 仅在没有证书时按别名判断算法
            Preconditions.checkPlaintextAsymm(alg, srcData);
        }

        checkPermission();
        try {
            // 验证证书是否过期
            if (null != publicKey_Cert && publicKey_Cert.length > 0) {
                // getCertInfo parses the supplied bytes; a null result skips the expiry check
                // rather than failing.
                AKSCertInfo certInfo = this.getCertInfo(publicKey_Cert);
                if (null != certInfo && certInfo.getCertResidualTime() < 0) {
                    LOGGER.error("cert has expired, {}", certInfo.getCertResidualTime());
                    throw new KeyException(AksExceptionEnum.AKS_99_00031.getCode(), AksExceptionEnum.AKS_99_00031.getDesc());
                }
            }
            if (isOnLine()) {
                return cryptoDisService.public_encrypt(getTokenAndApiVersion(), appID, certAliasName, publicKey_Cert, srcData);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }
            LOGGER.warn("AKS转被动离线处理 ... 公钥加密. KeyException:{}", k.getMessage());
            setOffLineStatus();
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("AKS转被动离线处理 ... 公钥加密. RpcException:{}", t.getMessage());
                setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when public_encrypt failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00017.getCode(), AksExceptionEnum.AKS_99_00017.getDesc() + t + t.getMessage());
            }
        }
        return AKSNativeCryptoService.publicKeyEncrypt(certAliasName, publicKey_Cert, srcData);
    }

    /**
     * Raw signature over srcData. It is signed remotely under the usual size rule, otherwise by
     * native p1Sign, including after a fallback-eligible failure. Other throwables become
     * AKS_99_00020.
     */
    public byte[] p1_sign(String certAliasName, byte[] srcData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "p1_sign", appID, certAliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);

            Preconditions.validate(certAliasName);
            Preconditions.validate(srcData);
            Preconditions.checkCertAliasName(certAliasName);
            this.checkPermission();
            try {
                if (isOnLine() && (srcData.length / 3 * 4) < 9984) {
                    return cryptoDisService.p1Sign(getTokenAndApiVersion(), appID, certAliasName, srcData);
                }
            } catch (KeyException k) {
                if (!AKSConstant.errorcodes.contains(k.getCode())) {
                    throw k;
                }
                LOGGER.warn("AKS转被动离线处理 ... P1签名. KeyException:{}", k.getMessage());
                setOffLineStatus();
            } catch (Throwable t) {
                if (isRpcException(t)) {
                    LOGGER.warn("AKS转被动离线处理 ... P1签名. RpcException:{}", t.getMessage());
                    setOffLineStatus();
                } else {
                    LOGGER.error("An exception occured when p1_sign failed.", t);
                    throw new KeyException(AksExceptionEnum.AKS_99_00020.getCode(), AksExceptionEnum.AKS_99_00020.getDesc() + t + t.getMessage());
                }
            }
            return AKSNativeCryptoService.p1Sign(certAliasName, srcData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * Verifies with the alias's own certificate. The empty certificate array makes p1VerifyPrivate
     * look it up with getCert.
     */
    public boolean p1_verify(String certAliasName, byte[] srcData, byte[] p1Data) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "p1_verify", appID, certAliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);
            return p1VerifyPrivate(certAliasName, new byte[0], srcData, p1Data);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * Verifies against publicKey_Cert when it is non-empty, otherwise against the alias's own
     * certificate.
     */
    public boolean p1_verify(String certAliasName, byte[] publicKey_Cert, byte[] srcData, byte[] p1Data) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "p1_verify2", appID, certAliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);
            return p1VerifyPrivate(certAliasName, publicKey_Cert, srcData, p1Data);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * The signature length must be 128, 256 or 512 bytes, or 68 to 72 bytes inclusive, otherwise
     * AKS_99_00021; this is checked before permission. Remote verification has no size cap. When
     * no certificate is given, the signature is also checked against the alias's algorithm.
     */
    private boolean p1VerifyPrivate(String certAliasName, byte[] publicKey_Cert, byte[] srcData, byte[] p1Data) throws KeyException {
        Preconditions.validate(certAliasName);
        Preconditions.validate(srcData, p1Data);
        Preconditions.checkCertAliasName(certAliasName);
        if (publicKey_Cert == null || publicKey_Cert.length == 0) {
            AlgEnum alg = CryptUtil.getAlgByAliasName(certAliasName);   // 仅在没有证书时按别名判断算法
            Preconditions.checkEncryptedData(alg, p1Data);
        }

        // For example a 70-byte signature passes this test and a 64-byte one fails.
        if (128 != p1Data.length && 256 != p1Data.length && 512 != p1Data.length
                && 68 != p1Data.length && 69 != p1Data.length && 70 != p1Data.length
                && 71 != p1Data.length && 72 != p1Data.length) {
            LOGGER.error("p1_verify验签数据的长度错误 {}", p1Data.length);
            throw new KeyException(AksExceptionEnum.AKS_99_00021.getCode(), AksExceptionEnum.AKS_99_00021.getDesc());
        }
        this.checkPermission();
        try {
            if (isOnLine()) {
                return cryptoDisService.p1Verify(getTokenAndApiVersion(), appID, certAliasName, publicKey_Cert, p1Data, srcData);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }
            LOGGER.warn("AKS转被动离线处理 ... P1验签. KeyException:{}", k.getMessage());
            setOffLineStatus();
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("AKS转被动离线处理 ... P1验签. RpcException:{}", t.getMessage());
                setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when p1_verify failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00030.getCode(),
                        AksExceptionEnum.AKS_99_00030.getDesc() + t + t.getMessage());
            }
        }
        // The native verifier needs a Base64 certificate. It takes the alias's certificate from
        // cache or export, where expiry is not checked and a missing one gives AKS_99_00043, or
        // else the supplied one. The signature is passed as Base64 too.
        String signedCertB64;
        if (publicKey_Cert == null || publicKey_Cert.length == 0) {
            signedCertB64 = this.getCert(certAliasName);
            if (signedCertB64 == null) {
                throw new KeyException(AksExceptionEnum.AKS_99_00043.getCode(),
                        AksExceptionEnum.AKS_99_00043.getDesc());
            }
        } else {
            signedCertB64 = this.getCertInfo(publicKey_Cert).getCertB64();
        }
        return AKSNativeCryptoService.p1Verify(DatatypeConverter.printBase64Binary(p1Data), signedCertB64, srcData);
    }



	/**
	 * 国密标准 P7签名
	 * @param certAliasName 签名证书别名
	 * @param attachFlag 是否附原文，true:附原文
	 * @param srcData   签名原文
	 * @return 签名原文的PKCS7格式的签名数据(base64编码)
	 */
	public String GMT_p7Sign(String certAliasName, boolean attachFlag, byte[] srcData) throws KeyException {
		// Same flow as p7_sign, except that the remote alias gets the "|3" suffix and the native
		// p7Sign receives true as its last argument.
		MonitorMessage message = new MonitorMessage();
		try {
			message.head(MY_NAME, "GMT_p7Sign", appID, certAliasName, lengthOf(srcData));

            message.tail(200, null, null);

			Preconditions.validate(certAliasName);
			Preconditions.validate(srcData);

			Preconditions.checkCertAliasName(certAliasName);

			checkPermission();
			
			try {
				// This cap is lower than elsewhere. (srcData.length / 3) * 4 < 7984 admits up to
				// 5987 bytes, since 1995 * 4 = 7980, while 5988 bytes gives 7984 and is signed
				// natively.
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

		// PKCS#7 signature returned as Base64. It is signed remotely when online under the 7984
		// cap. Otherwise the native signer needs the alias's unexpired certificate from
		// getAndCheckCert and fails with AKS_99_00043 without one.
		MonitorMessage message = new MonitorMessage();
		try {
			message.head(MY_NAME, "p7_sign", appID, certAliasName, lengthOf(srcData));

			message.tail(200, null, null);

			Preconditions.validate(certAliasName);
			Preconditions.validate(srcData);

			Preconditions.checkCertAliasName(certAliasName);

			checkPermission();

			try {
				// Same 7984 cap as GMT_p7Sign: at most 5987 bytes go to the service.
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

		// Verifies a Base64 PKCS#7 signature. Detached mode (attachFlag false) requires srcData,
		// while attached mode allows null. After checkPermission the alias must be in
		// aliasNameSet, else AKS_99_00076. Remote results are returned exactly as the service
		// produces them; native results are reformatted below.
		MonitorMessage message = new MonitorMessage();
		try {
			message.head(MY_NAME, "p7_verify", appID, certAliasName, lengthOf(srcData));

			message.tail(200, null, null);

			Preconditions.validate(certAliasName, signedDataB64);

            //签名数据必须是base64编码格式的
            Preconditions.checkIsBase64Data(signedDataB64);

			Preconditions.checkCertAliasName(certAliasName);

			// Rejects a detached verification with no data with AKS_99_00001 before the permission
			// check.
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
				// A null srcData, which only attached mode allows, counts as within the cap.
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
            
            // The native verifier returns raw byte entries. The loop keeps their order,
            // Base64-encoding the first and turning the others into text.
            List<byte[]> verifyRets = AKSNativeCryptoService.p7Verify(attachFlag, signedDataB64, srcData);

			if(!verifyRets.isEmpty()){
                boolean first = true;
                for(byte[] data : verifyRets){
                    // 首项做base64编码，其余项直接转为字符串
    	            if (first){
    	            	verifyRetsB64.add(DatatypeConverter.printBase64Binary(data));
    	            	first = false;
    	            }else{
    	            	// new String(data) decodes with the JVM's default charset.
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

    /**
     * Like encryptEnvelop, but the remote alias carries the "|3" suffix and the native
     * encryptEnvelop gets 3 instead of 1. cert is not validated: null or empty means the alias's
     * own certificate is used.
     */
    public String GMT_encryptEnvelop(String certAliasName, byte[] cert, byte[] srcData) throws KeyException{

		MonitorMessage message = new MonitorMessage();
		try {
			message.head(MY_NAME, "GMT_encryptEnvelop", appID, certAliasName, lengthOf(srcData));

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

	        // Without a certificate, the recipient is the alias itself via getCert, which does not
	        // reject an expired certificate. AKS_99_00043 is raised only when none is found.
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

		// Builds a digital envelope for the recipient certificate, or for the alias's own
		// certificate when cert is null or empty. The alias must be in aliasNameSet. Encryption is
		// remote under the usual cap, otherwise native with a Base64 recipient certificate and
		// mode argument 1; other throwables become AKS_99_00053.
		MonitorMessage message = new MonitorMessage();
		try {
			message.head(MY_NAME, "encryptEnvelop", appID, certAliasName, lengthOf(srcData));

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
		
		// Opens a Base64 envelope with the alias's private key. The remote result is returned as
		// the service gives it, while the native plaintext is Base64-encoded before return.
		MonitorMessage message = new MonitorMessage();
		try {
			message.head(MY_NAME, "decryptEnvelop", appID, certAliasName, lengthOf(envelopB64));

			message.tail(200, null, null);

			Preconditions.validate(certAliasName, envelopB64);

            //信封必须是base64编码格式的
            Preconditions.checkIsBase64Data(envelopB64);

			Preconditions.checkCertAliasName(certAliasName);

			checkPermission();
	
			try{
				// The cap compares the envelope's text length directly with 9984.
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
            // Native opening of the envelope, used offline, for long envelopes or after a
            // fallback-eligible failure; other throwables become AKS_99_00054.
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
		// Default mode, alias padding and no IV.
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
		// Only the alias and the mode/padding/IV combination are validated here. The list is
		// handed to the shared CipherExecutorService singleton together with this instance and
		// CipherOptEnum.ENCRYPT, and that service produces the per-item AksRet results.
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
		// Default mode, alias padding and no IV.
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
		// Same as batchEncrypt, with CipherOptEnum.DECRYPT.
		Preconditions.validate(aliasName);
		Preconditions.validate(aliasName, mode, padding, iv);

		CipherExecutorService executorService = CipherExecutorService.getInstance();

		return executorService.execute(this, CipherOptEnum.DECRYPT, aliasName,
				mode, padding, iv, envDataList);
	}

	/**
	 * Uses alias SIG_04_001 and, through the next overload, an expiration of 1800 seconds.
	 */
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

		// Native-only key agreement with a mobile public key. The current time comes from
		// SecureChannel, and the fixed aliases APB_12_001, SIG_05_001 and APB_13_001 are passed
		// alongside the caller's alias. The two-dimensional native result is turned into a map by
		// sc.addParam.
		MonitorMessage message = new MonitorMessage();
		try {
			SecureChannel sc = new SecureChannel();
			long currentTime = sc.getCurrentTime();
			message.head(MY_NAME, "handshakeToMobile",appID, aksKeyAliasName,lengthOf(mobilePublicKey));

			message.tail(200, null, null);

			Preconditions.validate(mobilePublicKey);
			//调用AKS加解密cpp接口
			byte[][] jniResult = AKSNativeCryptoService.handshakeToMobile3(aksKeyAliasName, "APB_12_001", "SIG_05_001",
					"APB_13_001", mobilePublicKey, null, currentTime, null, expirationInterval);
			//将jni返回值包装成map
			return sc.addParam(jniResult);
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
	 * Defaults the alias to SIG_04_001 and delegates to decodeMoblieMessage.
	 */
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
		// Native-only decoding of a mobile message. It is timestamped with SecureChannel's current
		// time and passes sessionExpiredTime, isCheckOTP and the optional keys through with the
		// same fixed aliases as the handshake.
		SecureChannel sc = new SecureChannel();
		long currentTime = sc.getCurrentTime();
		// An empty digestProtectKey, OTPSeed or OTPSeedKey array is replaced by null before the
		// native call, so an empty key and an absent key are treated alike.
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
			message.head(MY_NAME, "decodeMoblieMessage",appID, aksKeyAliasName,lengthOf(mobileMessage));
			message.tail(200, null, null);
			Preconditions.validate(mobileMessage);
			//调用AKS加解密cpp接口
			byte[][] jniResult = AKSNativeCryptoService.decodeMoblieMessage3(aksKeyAliasName, "APB_12_001", "SIG_05_001",
					"APB_13_001", mobileMessage, digestProtectKey, currentTime, sessionExpiredTime,
					isCheckOTP, OTPSeed, OTPSeedKey);
			//将jni返回值包装成map
			return sc.addParam(jniResult);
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
	 * Defaults the alias to SIG_04_001.
	 */
	public Map<String, byte[]> encodeServerMessage(byte[] sessionInfo,byte[] serverMessage,
												   byte[] digestProtectKey){
		return encodeServerMessage("SIG_04_001", sessionInfo, serverMessage, digestProtectKey);
	}


    /**
     * Native-only encoding of a server message for the session described by sessionInfo, with the
     * fixed alias SIG_05_001 next to the caller's. sessionInfo and serverMessage must both be
     * present.
     */
    public Map<String, byte[]> encodeServerMessage(String aksKeyAliasName, byte[] sessionInfo, byte[] serverMessage,
            byte[] digestProtectKey) {
        SecureChannel sc = new SecureChannel();
        // 空的摘要保护密钥按未提供处理
        if (digestProtectKey != null && digestProtectKey.length == 0) {
            digestProtectKey = null;
        }
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "encodeServerMessage", appID, aksKeyAliasName,
                    this.lengthOf(serverMessage));
            monitorMessage.tail(200, null, null);
            Preconditions.validate(sessionInfo, serverMessage);
            byte[][] message = AKSNativeCryptoService.encodeServerMessage3(aksKeyAliasName,
                    "SIG_05_001", sessionInfo, serverMessage, digestProtectKey);
            return sc.addParam(message);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            this.report(monitorMessage);
        }
    }

    /**
     * Builds the native session-expired message, which takes no input, and wraps the returned
     * arrays into a map.
     */
    public Map<String, byte[]> sessionExpiredToMobile() {
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "sessionExpiredToMobile", appID, null, null);
            monitorMessage.tail(200, null, null);
            SecureChannel sc = new SecureChannel();
            byte[][] message = AKSNativeCryptoService.sessionExpiredToMobile();
            return sc.addParam(message);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            this.report(monitorMessage);
        }
    }

    /**
     * Remote only, with no offline fallback and no monitoring. bankKeyAlias must split on '|' into
     * at least five parts: a|b|c|d|e passes and a|b|c|d fails. a|b|c|d| also fails, because
     * String.split drops trailing empty strings.
     */
    public Boolean setNewBankZPK(String aliasName, String bankKeyAlias, String ZPK, String ZPKCRC) throws KeyException {
        Preconditions.validate(bankKeyAlias, ZPK, ZPKCRC);
        // 银行密钥别名以"|"分隔，至少5段
        String[] alias = bankKeyAlias.split("\\|");
        if (alias.length < 5) {
            throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(),
                    AksExceptionEnum.AKS_99_00008.getDesc() + "alias.length < 5");
        }
        return cryptoDisService.setNewBankZPK(getTokenAndApiVersion(), appID, aliasName, bankKeyAlias, ZPK, ZPKCRC);
    }

    /**
     * Same five-part alias rule as setNewBankZPK, applied to bankZAKAlias; remote only.
     */
    public Boolean setNewBankZAK(String aliasName, String bankZAKAlias, String ZAK, String ZAKCRC) throws KeyException {
        Preconditions.validate(bankZAKAlias, ZAK, ZAKCRC);
        String[] alias = bankZAKAlias.split("\\|");
        if (alias.length < 5) {
            throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(),
                    AksExceptionEnum.AKS_99_00008.getDesc() + "alias.length < 5");
        }
        return cryptoDisService.setNewBankZAK(getTokenAndApiVersion(), appID, aliasName, bankZAKAlias, ZAK, ZAKCRC);
    }

    /**
     * Checks dataToMAC with checkDataToMAC and bankZAKAlias with the five-part rule, then asks the
     * service for the MAC.
     */
    public String calculateMAC(String aliasName, String bankZAKAlias, String dataToMAC) throws KeyException {
        Preconditions.validate(bankZAKAlias, dataToMAC);
        Preconditions.checkDataToMAC(dataToMAC);
        String[] alias = bankZAKAlias.split("\\|");
        if (alias.length < 5) {
            throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(),
                    AksExceptionEnum.AKS_99_00008.getDesc() + "alias.length < 5");
        }
        return cryptoDisService.calculateMAC(getTokenAndApiVersion(), appID, aliasName, bankZAKAlias, dataToMAC);
    }

    /**
     * Same checks as calculateMAC plus a required MAC, then remote verification.
     */
    public Boolean verifyMAC(String aliasName, String bankZAKAlias, String dataToMAC, String MAC) throws KeyException {
        Preconditions.validate(bankZAKAlias, dataToMAC, MAC);
        Preconditions.checkDataToMAC(dataToMAC);
        String[] alias = bankZAKAlias.split("\\|");
        if (alias.length < 5) {
            throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(),
                    AksExceptionEnum.AKS_99_00008.getDesc() + "alias.length < 5");
        }
        return cryptoDisService.verifyMAC(getTokenAndApiVersion(), appID, aliasName, bankZAKAlias, dataToMAC, MAC);
    }

    /**
     * Five-part rule on bankKeyAlias. The PIN block and pan go to the service, which returns the
     * result.
     */
    public String decryptoPW(String aliasName, String bankKeyAlias, String pinBlock, String pan) throws KeyException {
        Preconditions.validate(bankKeyAlias, pinBlock, pan);
        String[] alias = bankKeyAlias.split("\\|");
        if (alias.length < 5) {
            throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(),
                    AksExceptionEnum.AKS_99_00008.getDesc() + "alias.length < 5");
        }
        return cryptoDisService.decryptoPW(getTokenAndApiVersion(), appID, aliasName, bankKeyAlias, pinBlock, pan);
    }

    /**
     * Parses certificate bytes with PKIHelper. The envelope, encryption and verification paths use
     * it for the Base64 certificate and its remaining validity.
     */
    public AKSCertInfo getCertInfo(byte[] cert) {
        return PKIHelper.getCertInfo(cert);
    }

    /**
     * Native-only read of the alias's N value. Unlike getRSAPublicKeyN it does not contact the
     * service and returns the raw value rather than JSON.
     */
    public String getRSAPublicKeyNByAlias(String certAliasName) throws KeyException {
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "getRSAPublicKeyNByAlias", appID,
                    certAliasName, null);
            monitorMessage.tail(200, null, null);
            Preconditions.checkCertAliasName(certAliasName);
            this.checkPermission();
            return AKSNativeCryptoService.getPublicKeyN(certAliasName);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            this.report(monitorMessage);
        }
    }

    // 用证书私钥解密密码密文，再按alg做摘要，返回Base64编码的摘要
    @Deprecated
    public String transEncryptUserPwd(String certAliasName, String cryptoPwd, DigestAlgEnum alg) throws KeyException {
        // Decrypts the Base64 cryptoPwd natively with the alias's private key, digests it with the
        // JDK MessageDigest named by alg.getCode(), and returns the digest as Base64. alg and
        // permission are checked before the monitor exists, so those failures are not reported. A
        // null native result gives AKS_99_00016 and an unknown digest name gives AKS_99_00026.
        if (alg == null) {
            LOGGER.error("Check argument failed. alg is null");
            throw new KeyException(AksExceptionEnum.AKS_99_00001.getCode(), AksExceptionEnum.AKS_99_00001.getDesc());
        }

        Preconditions.checkCertAliasName(certAliasName);
        this.checkPermission();
        // 监控埋点
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "transEncryptUserPwd", appID, certAliasName, this
                    .lengthOf(cryptoPwd));
            monitorMessage.tail(200, null, null);
            byte[] pwd = AKSNativeCryptoService.privateKeyDecrypt(certAliasName, DatatypeConverter
                    .parseBase64Binary(cryptoPwd));
            if (pwd == null) {
                throw new KeyException(AksExceptionEnum.AKS_99_00016.getCode(), AksExceptionEnum.AKS_99_00016
                        .getDesc());
            }
            try {
                MessageDigest md = MessageDigest.getInstance(alg.getCode());
                byte[] digestData = md.digest(pwd);
                return DatatypeConverter.printBase64Binary(digestData);
            } catch (NoSuchAlgorithmException e) {
                throw new KeyException(AksExceptionEnum.AKS_99_00026.getCode(), AksExceptionEnum.AKS_99_00026
                        .getDesc(), e);
            }
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            this.report(monitorMessage);
        }
    }

    // 输入参数: encPW 安全键盘密文 isCheckOTP 是否校验OTP
    // 输出参数：密码摘要，MD5时为十六进制串，其余为Base64编码
    @Deprecated
    public String transEncryptUserPwdForKeyboard(String encPW, boolean isCheckOTP, DigestAlgEnum alg) throws KeyException {
        return transEncryptUserPwdForKeyboard("APB_12_001", "APB_13_001", encPW, isCheckOTP, alg);
    }

    /**
     * encPW must be longer than four characters, and its first four form an index. If index[0] is
     * '1', the content is decrypted natively with sm2AliasName when index[1] is '1' or with
     * certAliasName when it is '0', then converted from hex and digested with digestByte, which
     * may go remote. If index[0] is '0', the content's bytes are digested directly. The catch-all
     * rewraps every failure, including the KeyExceptions thrown here, as AKS_99_99999.
     */
    private String transEncryptUserPwdForKeyboard(String certAliasName, String sm2AliasName, String encPW, boolean isCheckOTP, DigestAlgEnum alg) throws KeyException {
        if (alg == null) {
            LOGGER.error("安全键盘加密用户密码转加密为Hash摘要失败. alg is null");
            throw new KeyException(AksExceptionEnum.AKS_99_00001.getCode(), AksExceptionEnum.AKS_99_00001.getDesc());
        }
        Preconditions.validate(encPW);
        this.checkPermission();
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            if (encPW.length() <= 4) {
                LOGGER.error("安全键盘加密用户密码转加密为Hash摘要失败. encPW length is: {}", encPW.length());
                throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "encPW.length() <= 4");
            }
            // 前4位为标识，其后为密码内容
            String index = encPW.substring(0, 4);
            String content = encPW.substring(4);

            String alias = null;
            // For example "1012..." selects certAliasName, "1112..." selects sm2AliasName, and
            // "2000..." is rejected with AKS_99_00008.
            if (index.charAt(0) == '1') {
                // 1-SM2别名，0-证书别名
                if (index.charAt(1) == '1') {
                    alias = sm2AliasName;
                } else if (index.charAt(1) == '0') {
                    alias = certAliasName;
                } else {
                    LOGGER.error("安全键盘加密用户密码转加密为Hash摘要失败. encPW length is: {}", encPW.length());
                    throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "index = " + index);
                }

                monitorMessage.head(DeviceCryptoService.class.getName(), "transEncryptUserPwdForKeyboard", appID, certAliasName + "|" + sm2AliasName, lengthOf(encPW));
                monitorMessage.tail(200, null, null);

                byte[] sourcePwd = digestByte(alg, ByteUtil.hexStringToBytes(AKSNativeCryptoService.checkPWDForKeyboard(isCheckOTP,
                        alias, content)));
                if (DigestAlgEnum.ALG_MD5.equals(alg)) {
                    return ByteUtil.bytesToHexString(sourcePwd);
                }
                return DatatypeConverter.printBase64Binary(sourcePwd);
            } else if (index.charAt(0) == '0') {
                byte[] sourcePwd = digestByte(alg, content.getBytes());
                if (DigestAlgEnum.ALG_MD5.equals(alg)) {
                    return ByteUtil.bytesToHexString(sourcePwd);
                }
                return DatatypeConverter.printBase64Binary(sourcePwd);
            } else {
                LOGGER.error("安全键盘加密用户密码转加密为Hash摘要失败. encPW length is: {}", encPW.length());
                throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "index = " + index);
            }
        } catch (Throwable t) {
            monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
            LOGGER.error("安全键盘加密用户密码转加密为Hash摘要失败.", t);
            throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(), AksExceptionEnum.AKS_99_99999
                    .getDesc() + t + t.getMessage());
        } finally {
            this.report(monitorMessage);
        }
    }

    /**
     * When online, asks the service for the N value under the fixed alias rsa_04_001 rather than
     * certAliasName. Offline, or after a fallback-eligible failure, it builds the JSON locally
     * from certAliasName via aksNativeGetPublicKeyN, which also marks the device offline.
     */
    public String getRSAPublicKeyN(String certAliasName) throws KeyException {
        Preconditions.validate(certAliasName);
        Preconditions.checkCertAliasName(certAliasName);
        this.checkPermission();

        String pubKeyNJson;
        try {
            if (isOnLine()) {
                pubKeyNJson = cryptoDisService.getRSAPublicKeyN(getTokenAndApiVersion(),
                        this.appID, "rsa_04_001");
            } else {
                pubKeyNJson = aksNativeGetPublicKeyN(certAliasName);
            }
        } catch (KeyException k) {
            //这些错误码可以转被动离线
            if (AKSConstant.errorcodes.contains(k.getCode())) {
                LOGGER.warn("AKS转被动离线处理 ... 获取RSA公钥的N值. KeyException:{}", k.getMessage());
                pubKeyNJson = aksNativeGetPublicKeyN(certAliasName);
            } else {
                throw k;
            }
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("AKS转被动离线处理 ... 获取RSA公钥的N值. RpcException:{}", t.getMessage());
                pubKeyNJson = aksNativeGetPublicKeyN(certAliasName);
            } else {
                LOGGER.error("An exception occured when getRSAPublicKeyN failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(), AksExceptionEnum.AKS_99_99999
                        .getDesc() + t + t.getMessage());
            }
        }
        return pubKeyNJson;
    }

    /**
     * Calls setOffLineStatus unconditionally, so every caller that falls back to the local public
     * key also switches the device offline. Returns the JSON text of {pubKey, shaKey}, or null if
     * serialisation throws.
     */
    private String aksNativeGetPublicKeyN(String certAliasName) {
        this.setOffLineStatus();

        String pubKeyNJson = null;
        try {
            JSON.JSONObject jsonObject = aksNativeGetPublicKey(certAliasName);
            pubKeyNJson = JSON.json(jsonObject);
        } catch (Exception e) {
            LOGGER.error("aksNativeGetPublicKeyN error.", e);
        }
        return pubKeyNJson;
    }

    /**
     * Builds {pubKey: native N value, shaKey: EncryptUtil.getSHA256(alias)}. isRSAOffLine compares
     * against this same hash, so a client that sends this shaKey back is served with the local
     * key. Errors are logged and reported, and the object is returned partly or wholly empty
     * instead of throwing.
     */
    private JSON.JSONObject aksNativeGetPublicKey(String certAliasName) {
        JSON.JSONObject jsonObject = new JSON.JSONObject();
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "aksNativeGetPublicKey", appID,
                    certAliasName, null);
            monitorMessage.tail(200, null, null);
            String pubKeyN = AKSNativeCryptoService.getPublicKeyN(certAliasName);
            String shaKey = EncryptUtil.getSHA256(certAliasName);
            jsonObject.put("pubKey", pubKeyN);
            jsonObject.put("shaKey", shaKey);
        } catch (Exception e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            LOGGER.error("aksNativeGetPublicKey error.", e);
        } finally {
            this.report(monitorMessage);
        }
        return jsonObject;
    }

    // 成功时返回列表首项为"success"；失败时返回["fail", 本地公钥N值JSON]
    @Deprecated
    public List<String> encryptUserPwd(String certAliasName, String cryptoPwdB64, String shaKeyB64, String shaUserPin, String ext)
            throws KeyException {

        // 监控埋点
        MonitorMessage monitorMessage = new MonitorMessage();
        // Encrypts a user password given as Base64 or as JSON {data, version, shakey}. With
        // version "2" the shakey comes from the JSON; unparseable JSON is logged and the text
        // kept. A shaKey equal to the alias hash means local native encryption with certAliasName;
        // otherwise the service is asked with the fixed alias rsa_04_001. On success "success" is
        // put in front of the result list.
        try {

            monitorMessage.head(DeviceCryptoService.class.getName(), "encryptUserPwd", appID, certAliasName,
                    this.lengthOf(cryptoPwdB64));
            monitorMessage.tail(200, null, null);

            Preconditions.validate(certAliasName, cryptoPwdB64, shaUserPin);
            Preconditions.checkCertAliasName(certAliasName);

            // The JSON form is detected only by a leading '{'. cryptoPwdB64 is replaced only after
            // parsing succeeds.
            if (cryptoPwdB64.startsWith("{")) {
                try {
                    JSON.JSONObject jsonobj = (JSON.JSONObject) JSON.parse(cryptoPwdB64);
                    cryptoPwdB64 = jsonobj.getString("data");
                    String version = jsonobj.getString("version");
                    if ("2".equals(version)) {
                        shaKeyB64 = jsonobj.getString("shakey");
                    }
                } catch (JsonSyntaxException e) {
                    LOGGER.error("An exception occured when encryptUserPwd failed.", e);
                }
            }
            Preconditions.validate(shaKeyB64);
            Preconditions.checkIsBase64Data(shaKeyB64);
            this.checkPermission();

            List<String> userPwdList = null;
            if (isRSAOffLine(certAliasName, shaKeyB64)) {
                userPwdList = AKSNativeCryptoService.encryptPassword("rsa_04_001", certAliasName,
                        cryptoPwdB64);
                userPwdList.add(0, "success");
            } else {
                try {
                    userPwdList = cryptoDisService.encryptUserPwd(getTokenAndApiVersion(),
                            this.appID, "rsa_04_001", shaUserPin, cryptoPwdB64, shaKeyB64, ext);
                } catch (KeyException e) {
                    //这些可以转被动离线
                    if (AKSConstant.errorcodes.contains(e.getCode())) {
                        LOGGER.warn("AKS转被动离线处理 ... 用户密码加密. KeyException:{}", e.getMessage());
                        this.setOffLineStatus();
                        // Fallback: fetch the key material for shaKeyB64 as [session key, key
                        // pair]. The session key is unwrapped natively with rsa_04_001 (ECB, no
                        // padding) and used as an AES-256 ECB PKCS7 key to unwrap the key pair,
                        // and encryptPassword_ex then encrypts with that pair. Any failure here is
                        // only logged and leaves the list empty.
                        try {
                            List<String> privateKey = cryptoDisService.getRSAPrivateKey(getTokenAndApiVersion(),
                                    this.appID, "rsa_04_001", shaKeyB64);
                            if (privateKey != null && privateKey.size() == 2) {
                                String sessionkey = privateKey.get(0);
                                String keypair = privateKey.get(1);
                                byte[] keyBytes = AKSNativeCryptoService.crypto(false,
                                        "rsa_04_001", ModeEnum.MODE_ECB,
                                        PaddingEnum.PADDING_NOPADDING, null, DatatypeConverter
                                                .parseBase64Binary(sessionkey));
                                byte[] keypairBytes = AKSNativeCryptoService.crypto(false,
                                        AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, keyBytes,
                                        null, DatatypeConverter.parseBase64Binary(keypair));
                                userPwdList = AKSNativeCryptoService.encryptPassword_ex("rsa_04_001",
                                        keypairBytes, cryptoPwdB64);
                            }
                        } catch (Exception e2) {
                            LOGGER.warn("AKS转降级离线处理 ... 用户密码加密. Exception:{}", e2.getMessage());
                        }
                    } else {
                        throw e;
                    }
                } catch (Throwable t) {
                    // An RpcException is only logged here. The empty result below then calls
                    // aksNativeGetPublicKeyN, which marks the device offline.
                    if (isRpcException(t)) {
                        LOGGER.warn("AKS转降级离线处理 ... 用户密码加密. RpcException:{}", t.getMessage());
                    } else {
                        throw t;
                    }
                }

                // When nothing was obtained, returns ["fail", JSON of the local public key and its
                // shaKey]. The monitor message is flagged "fail" while its tail status stays 200.
                if (userPwdList == null || userPwdList.isEmpty()) {
                    String nativePubKey = aksNativeGetPublicKeyN(certAliasName);
                    userPwdList = new ArrayList<>();
                    userPwdList.add("fail");
                    userPwdList.add(nativePubKey);
                    monitorMessage.setExceptionMessage("fail");
                } else {
                    userPwdList.add(0, "success");
                }
            }
            return userPwdList;
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            this.report(monitorMessage);
        }
    }


    /**
     * 验证用户密码
     * 
     * @param certAliasName
     *            must not be null.
     * @param cryptoPwdB64
     *            must not be null.
     * @param shaKeyB64
     *            must not be null.
     * @param salt
     *            must not be null.
     * @param shaUserPin
     *            must not be null.
     */
    @Deprecated
    public List<String> verifyUserPwd(String certAliasName, String cryptoPwdB64, String shaKeyB64, String salt,
            String shaUserPin, String ext) throws KeyException {
        // Mirrors encryptUserPwd for verification with a salt. It uses local verifyPassword when
        // shaKey matches the alias hash, otherwise the service under rsa_04_001, then the fetched
        // key pair with verifyPassword_ex. Both outcomes produce two entries: "success" with the
        // service's value, or "fail" with the local public-key JSON.
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "verifyUserPwd", appID, certAliasName,
                    lengthOf(cryptoPwdB64));
            monitorMessage.tail(200, null, null);

            Preconditions.validate(certAliasName, cryptoPwdB64, salt, shaUserPin);
            Preconditions.checkCertAliasName(certAliasName);

            if (cryptoPwdB64.startsWith("{")) {
                try {
                    JSON.JSONObject jsonobj = (JSON.JSONObject) JSON.parse(cryptoPwdB64);
                    cryptoPwdB64 = jsonobj.getString("data");
                    String version = jsonobj.getString("version");
                    if ("2".equals(version)) {
                        shaKeyB64 = jsonobj.getString("shakey");
                    }

                } catch (JsonSyntaxException e) {
                    LOGGER.error("An exception occured when verifyUserPwd failed.", e);
                }
            }
            Preconditions.validate(shaKeyB64);
            Preconditions.checkIsBase64Data(shaKeyB64);

            checkPermission();
            // In the local branch the list gets "success" whatever verifyPassword returns,
            // including an empty value.
            List<String> userPwdList = new ArrayList<String>();
            String userPwd = null;
            // 若当前是离线状态或降级离线
            if (isRSAOffLine(certAliasName, shaKeyB64)) {
                userPwd = AKSNativeCryptoService
                        .verifyPassword("rsa_04_001", certAliasName, cryptoPwdB64, salt);
                userPwdList.add("success");
                userPwdList.add(userPwd);
            } else {
                try {
                    userPwd = cryptoDisService.verifyUserPwd(getTokenAndApiVersion(), appID,
                            "rsa_04_001", shaUserPin, cryptoPwdB64, shaKeyB64, salt, ext);
                } catch (KeyException e) {
                    if (!AKSConstant.errorcodes.contains(e.getCode())) {
                        throw e;
                    }

                    LOGGER.warn("AKS转被动离线处理 ... 用户密码验证. KeyException:{}", e.getMessage());
                    setOffLineStatus();

                    try {
                        // 取得加密的会话密钥和密钥对，降级处理
                        List<String> privateKey = cryptoDisService.getRSAPrivateKey(getTokenAndApiVersion(), appID,
                                "rsa_04_001", shaKeyB64);

                        if (privateKey != null && privateKey.size() == 2) {
                            String sessionkey = privateKey.get(0);
                            String keypair = privateKey.get(1);

                            byte[] keyBytes = AKSNativeCryptoService.crypto(false,
                                    "rsa_04_001", ModeEnum.MODE_ECB,
                                    PaddingEnum.PADDING_NOPADDING, null,
                                    DatatypeConverter.parseBase64Binary(sessionkey));
                            byte[] keypairBytes = AKSNativeCryptoService.crypto(false,
                                    AlgEnum.ALG_AES256, ModeEnum.MODE_ECB,
                                    PaddingEnum.PADDING_PKCS7, keyBytes, null,
                                    DatatypeConverter.parseBase64Binary(keypair));
                            userPwd = AKSNativeCryptoService.verifyPassword_ex(
                                    "rsa_04_001", keypairBytes, cryptoPwdB64, salt);

                        }
                    } catch (Exception e1) {
                        LOGGER.warn("AKS转降级离线处理 ... 用户密码验证. Exception:{}", e1.getMessage());
                    }

                } catch (Throwable t) {
                    // 调用服务发生异常，启动降级处理
                    if (isRpcException(t)) {
                        LOGGER.warn("AKS转降级离线处理 ... 用户密码验证. RpcException:{}", t.getMessage());
                    } else {
                        throw t;
                    }
                }

                if (null == userPwd || "".equals(userPwd)) {
                    // 调用服务发生异常，返回的shakey为本地RSA公私钥证书中公钥的模
                    String nativePubKey = aksNativeGetPublicKeyN(certAliasName);
                    userPwdList.add("fail");
                    userPwdList.add(nativePubKey);
                    monitorMessage.setExceptionMessage("fail");
                } else {
                    userPwdList.add("success");
                    userPwdList.add(userPwd);
                }
            }

            return userPwdList;
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * True when the client's shaKey equals EncryptUtil.getSHA256 of the alias, the value
     * aksNativeGetPublicKey hands out as shaKey. The password and web-data methods then use this
     * device's own private key and skip the service. For any other shaKey they go to the service
     * or to the fetched key pair.
     */
    private boolean isRSAOffLine(String certAliasName, String shaKey) {
        String shaCertAliasName = EncryptUtil.getSHA256(certAliasName);

        return shaCertAliasName.equals(shaKey);
    }

    /**
     * 签名pdf
     * 
     * @param certAliasName
     * @param srcPdf
     * @param signPng
     * @param x
     *            签名坐标
     * @param y
     *            签名坐标
     * @param isAllSign
     *            是否所有页都签名
     * @param page
     *            签名页码
     */
    public SignPdfResponse signPdf(String certAliasName, byte[] srcPdf, byte[] signPng, float x, float y,
            boolean isAllSign, int page) {
        // Timestamping defaults to true.
        return signPdf(certAliasName, srcPdf, signPng, x, y, isAllSign, page, true);
    }

    /**
     * 签名pdf
     * 
     * @param certAliasName
     * @param srcPdf
     * @param signPng
     * @param x
     *            签名坐标
     * @param y
     *            签名坐标
     * @param isAllSign
     *            是否所有页都签名
     * @param page
     *            签名页码
     * @param requiredTimestamp
     *            是否需要加盖时间戳
     */
    public SignPdfResponse signPdf(String certAliasName, byte[] srcPdf, byte[] signPng, float x, float y,
            boolean isAllSign, int page, boolean requiredTimestamp) {
        // 1 check. 参数是否为null，png是否是png
        Preconditions.validate(certAliasName);
        // Places a PNG signature image at (x, y) on page, or on every page when isAllSign is set,
        // signing with certAliasName's key. The response carries the signed PDF and the
        // certificate's notAfter time in epoch milliseconds, and tsaUrl is passed for the optional
        // timestamp. Signing is done by PDFSigner in this process, with no remote or fallback
        // branch.
        Preconditions.validate(srcPdf, signPng);
        Preconditions.checkAliasName(certAliasName);

        // 1.2 检查权限
        checkPermission();

        // FileTypeVerify must accept signPng as a png, otherwise AKS_99_00034, before any
        // certificate lookup.
        if (!FileTypeVerify.isFileType(signPng, "png")) {
            throw new KeyException(AksExceptionEnum.AKS_99_00034.getCode(), AksExceptionEnum.AKS_99_00034.getDesc());
        }

        X509Certificate x509Certificate = null;
        String certB64 = getAndCheckCert(certAliasName);
        if (null != certB64) {
            x509Certificate = PKIHelper.parseCert(DatatypeConverter.parseBase64Binary(certB64));
        }

        if (null == x509Certificate) {
            throw new KeyException(AksExceptionEnum.AKS_99_00043.getCode(), AksExceptionEnum.AKS_99_00043.getDesc());
        }

        // 2 sign
        byte[] signPdf = PDFSigner.signPDF(srcPdf, signPng, certAliasName, x509Certificate, x, y, page,
                isAllSign, requiredTimestamp, tsaUrl, appID);

        // The expiry returned is that of the certificate used for signing, in milliseconds since
        // the epoch.
        long expireDate = x509Certificate.getNotAfter().getTime();

        LOGGER.debug("signPdf done.");

        return new SignPdfResponse(signPdf, expireDate);
    }

    /**
     * @param certAliasName
     * @param srcPdf
     * @param signPng
     * @param signKeyWord
     * @param isAllSign
     * @param page
     * @throws KeyException
     */
    public SignPdfResponse signPdf(String certAliasName, byte[] srcPdf, byte[] signPng, String signKeyWord,
            boolean isAllSign, int page) throws KeyException {
        // Timestamping defaults to true.
        return signPdf(certAliasName, srcPdf, signPng, signKeyWord, isAllSign, page, true);
    }

    /**
     * @param certAliasName
     * @param srcPdf
     * @param signPng
     * @param signKeyWord
     * @param isAllSign
     * @param page
     * @param requiredTimestamp
     * @throws KeyException
     */
    public SignPdfResponse signPdf(String certAliasName, byte[] srcPdf, byte[] signPng, String signKeyWord,
            boolean isAllSign, int page, boolean requiredTimestamp) throws KeyException {

        // 1 check. 参数是否为null，png是否是png
        Preconditions.validate(certAliasName, signKeyWord);
        // Keyword variant: signKeyWord is passed to PDFSigner instead of coordinates. The PNG
        // check, the certificate requirement and the response match the coordinate version.
        Preconditions.validate(srcPdf, signPng);
        Preconditions.checkAliasName(certAliasName);

        // 1.2 检查权限
        checkPermission();

        if (!FileTypeVerify.isFileType(signPng, "png")) {

            throw new KeyException(AksExceptionEnum.AKS_99_00034.getCode(), AksExceptionEnum.AKS_99_00034.getDesc());
        }

        X509Certificate x509Certificate = null;
        String certB64 = getAndCheckCert(certAliasName);
        if (null != certB64) {
            x509Certificate = PKIHelper.parseCert(DatatypeConverter.parseBase64Binary(certB64));
        }

        if (null == x509Certificate) {
            LOGGER.warn("{} isn't found public key cert.", certAliasName);

            throw new KeyException(AksExceptionEnum.AKS_99_00043.getCode(), AksExceptionEnum.AKS_99_00043.getDesc());
        }

        // 2 sign
        byte[] signPdf = PDFSigner.signPDF(srcPdf, signPng, signKeyWord, certAliasName, x509Certificate,
                isAllSign, page, requiredTimestamp, tsaUrl, appID);

        long expireDate = x509Certificate.getNotAfter().getTime();

        LOGGER.debug("signPdf done.");

        return new SignPdfResponse(signPdf, expireDate);

    }

    /**
     * Returns the cached certificate while it is unexpired, otherwise exports it. A valid export
     * replaces the cache entry. A null, expired or failed export falls back to whatever is cached,
     * which may itself be expired or null, so unlike getAndCheckCert this can return an expired
     * certificate.
     */
    public String exportCert(String certAliasName) throws KeyException {
        Preconditions.validate(certAliasName);
        Preconditions.checkAliasName(certAliasName);

        checkPermission();

        String cert = null;

        CertCache cache = CacheUtil.getInstance().getCertCache(appID, certAliasName);

        if (cache != null) {
            if (cache.getCert() != null) {
                if (!PKIHelper.certIsExpire(DatatypeConverter.parseBase64Binary(cache.getCert()))) {
                    return cache.getCert();
                }
            }
        }
        try {
            cert = cryptoDisService.exportCert(getTokenAndApiVersion(), appID, certAliasName);

            if (cert == null) {
                LOGGER.warn("{}证书过期，重新获取证书过期。", certAliasName);

                // For example, with an expired cached certificate and an expired export, the
                // cached one is returned; with no cache entry, the null or expired export itself
                // is returned.
                return (cache == null) ? cert : (cache.getCert() == null ? cert
                        : cache.getCert());
            }

            if (PKIHelper.certIsExpire(DatatypeConverter.parseBase64Binary(cert))) {
                LOGGER.warn("{}证书过期，重新获取证书过期。", certAliasName);

                return (cache == null) ? cert : (cache.getCert() == null ? cert
                        : cache.getCert());
            } else {
                CacheUtil.getInstance().updateCertCache(appID, certAliasName, cert);

                return cert;
            }

        } catch (Exception e) {
            LOGGER.warn("{}证书过期，重新获取时失败。 Exception: {}", certAliasName, e.getMessage());

            // Export errors return the cached certificate regardless of its expiry, or null when
            // nothing is cached.
            return (cache == null) ? null : cache.getCert();
        }
    }

    /**
     * Encrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param certB64
     *            server public key cert. must not be null.
     * @param dataB64
     *            must not be null.
     * @throws KeyException
     */
    public List<String> encryptEvpWithSymmString(String certAliasName, String certB64, String dataB64)
            throws KeyException {
        // Uses AKSConstant.DEFAULT_ALG.
        return encryptEvpWithSymmString(certAliasName, certB64, AKSConstant.DEFAULT_ALG, dataB64);
    }

    /**
     * Encrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param certB64
     *            server public key cert. must not be null.
     * @param alg
     * @param dataB64
     *            must not be null.
     * @throws KeyException
     */
    public List<String> encryptEvpWithSymmString(String certAliasName, String certB64, AlgEnum alg, String dataB64)
            throws KeyException {
        return encryptEvpWithSymmString(certAliasName, certB64, alg, AKSConstant.DEFAULT_MODE, null, dataB64);
    }

    /**
     * Encrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param certB64
     *            server public key cert. must not be null.
     * @param alg
     * @param mode
     * @param iv
     * @param dataB64
     *            must not be null.
     * @throws KeyException
     */
    public List<String> encryptEvpWithSymmString(String certAliasName, String certB64, AlgEnum alg, ModeEnum mode,
            byte[] iv, String dataB64) throws KeyException {
        return encryptEvpWithSymmString(certAliasName, certB64, alg, mode, AKSConstant.DEFAULT_PADDING, iv, dataB64);
    }

    /**
     * 对称加密数据信封
     * 
     * @param certAliasName
     *            must not be null.
     * @param certB64
     *            server public key cert. must not be null.
     * @param alg
     * @param mode
     * @param padding
     * @param iv
     * @param dataB64
     *            must not be null.
     * @throws KeyException
     */
    public List<String> encryptEvpWithSymmString(String certAliasName, String certB64, AlgEnum alg, ModeEnum mode,
            PaddingEnum padding, byte[] iv, String dataB64) throws KeyException {
        // Base64 front end: checks that dataB64 is present and certB64 is Base64, decodes the data
        // and delegates.
        Preconditions.validate(dataB64);
        Preconditions.checkIsBase64Data(certB64);

        byte[] data = DatatypeConverter.parseBase64Binary(dataB64);

        return encryptEvpWithSymm(certAliasName, certB64, alg, mode, padding, iv, data);
    }

    /**
     * Encrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param certB64
     *            server public key cert. must not be null.
     * @param data
     *            must not be null.
     * @throws KeyException
     */
    public List<String> encryptEvpWithSymm(String certAliasName, String certB64, byte[] data) throws KeyException {
        return encryptEvpWithSymm(certAliasName, certB64, AKSConstant.DEFAULT_ALG, data);
    }

    /**
     * Encrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param certB64
     *            server public key cert. must not be null.
     * @param data
     *            must not be null.
     * @throws KeyException
     */
    public List<String> encryptEvpWithSymm(String certAliasName, String certB64, AlgEnum alg, byte[] data)
            throws KeyException {
        return encryptEvpWithSymm(certAliasName, certB64, alg, AKSConstant.DEFAULT_MODE, null, data);
    }

    /**
     * Encrypts data using the specified algorithm (alg) in the requested mode.
     * 
     * @param alg
     * @param mode
     * @param iv
     * @param data
     * @throws KeyException
     */
    public List<String> encryptEvpWithSymm(String certAliasName, String certB64, AlgEnum alg, ModeEnum mode, byte[] iv,
            byte[] data) throws KeyException {
        return encryptEvpWithSymm(certAliasName, certB64, alg, mode, AKSConstant.DEFAULT_PADDING, iv, data);
    }

    /**
     * @param alg
     * @param mode
     * @param padding
     * @param iv
     * @param data
     * @throws KeyException
     */
    public List<String> encryptEvpWithSymm(String certAliasName, String certB64, AlgEnum alg, ModeEnum mode,
            PaddingEnum padding, byte[] iv, byte[] data) throws KeyException {
        // Encrypts data with a symmetric algorithm and wraps the result for the holder of certB64.
        // The alias for alg comes from CryptUtil.getAliasNameByAlg and is used only to validate
        // mode, padding and IV. The service is used when online and data.length / 3 * 4 < 9984.
        // Offline state or larger data goes native without marking the device offline, while a
        // fallback-eligible failure goes native and does mark it offline.
        List<String> result = null;

        String symmAliasName = CryptUtil.getAliasNameByAlg(alg);

        Preconditions.validate(certAliasName, certB64);
        Preconditions.validate(data);
        Preconditions.checkIsBase64Data(certB64);
        Preconditions.checkAliasName(certAliasName);
        Preconditions.validate(symmAliasName, mode, padding, iv);

        checkPermission();

        try {
            // 数据较大时走本地处理
            if (isOnLine() && data.length / 3 * 4 < 9984) {
                // The service takes the IV as Base64, and only for CBC with a non-null IV; in
                // every other case it gets an empty string. The native path receives the raw iv.
                String ivB64 = "";
                if ((ModeEnum.MODE_CBC == mode) && (null != iv)) {
                    ivB64 = DatatypeConverter.printBase64Binary(iv);
                }

                result = cryptoDisService.encryptEvpWithSymm(getTokenAndApiVersion(), appID, certAliasName,
                        certB64, alg, mode, padding, ivB64, data);
            } else {
                result = aksNativeEncryptEvpWithSymm(certB64, alg, mode, padding, iv, data, false);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }

            LOGGER.warn("AKS转被动离线处理 ... 加密外带数据数字信封. KeyException:{}", k.getMessage());

            // The final argument true makes aksNativeEncryptEvpWithSymm call setOffLineStatus
            // first.
            result = aksNativeEncryptEvpWithSymm(certB64, alg, mode, padding, iv, data, true);

        } catch (Throwable t) {
            if (!isRpcException(t)) {
                LOGGER.error("An exception occured when encrypt failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00045.getCode(), AksExceptionEnum.AKS_99_00045.getDesc()
                        + t + t.getMessage());
            }

            LOGGER.warn("AKS转被动离线处理 ... 加密外带数据数字信封. RpcException:{}", t.getMessage());

            result = aksNativeEncryptEvpWithSymm(certB64, alg, mode, padding, iv, data, true);
        }

        return result;

    }

    /**
     * isOffLineStatus separates a degraded call (true, marks the device offline) from a plain
     * local one. The native call is passed 1 as its last argument.
     */
    private List<String> aksNativeEncryptEvpWithSymm(String certB64, AlgEnum alg, ModeEnum mode, PaddingEnum padding,
            byte[] iv, byte[] data, boolean isOffLineStatus) {
        if (isOffLineStatus) {
            setOffLineStatus();
        }

        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "aksNativeEncryptEvpWithSymm",
                    appID, null, data.length);
            monitorMessage.tail(200, null, null);

            return AKSNativeCryptoService.encryptEvpWithSymm(certB64, alg, mode, padding, iv, data, 1);

        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * Decrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param evpB64
     *            must not be null.
     * @param dataB64
     *            must not be null.
     * @throws KeyException
     */
    public byte[] decryptEvpWithSymmString(String certAliasName, String evpB64, String dataB64) throws KeyException {
        return decryptEvpWithSymmString(certAliasName, AKSConstant.DEFAULT_ALG, evpB64, dataB64);
    }

    /**
     * Decrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param alg
     * @param evpB64
     *            must not be null.
     * @param dataB64
     *            must not be null.
     * @throws KeyException
     */
    public byte[] decryptEvpWithSymmString(String certAliasName, AlgEnum alg, String evpB64, String dataB64)
            throws KeyException {
        return decryptEvpWithSymmString(certAliasName, alg, AKSConstant.DEFAULT_MODE, null, evpB64,
                dataB64);
    }

    /**
     * Decrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param alg
     * @param mode
     * @param iv
     * @param evpB64
     *            must not be null.
     * @param dataB64
     *            must not be null.
     * @throws KeyException
     */
    public byte[] decryptEvpWithSymmString(String certAliasName, AlgEnum alg, ModeEnum mode, byte[] iv,
            String evpB64, String dataB64) throws KeyException {
        return decryptEvpWithSymmString(certAliasName, alg, mode, AKSConstant.DEFAULT_PADDING, iv, evpB64,
                dataB64);
    }

    /**
     * 对称解密数据信封
     * 
     * @param certAliasName
     *            must not be null.
     * @param alg
     * @param mode
     * @param padding
     * @param iv
     * @param evpB64
     *            must not be null.
     * @param dataB64
     *            must not be null.
     * @throws KeyException
     */
    public byte[] decryptEvpWithSymmString(String certAliasName, AlgEnum alg, ModeEnum mode, PaddingEnum padding,
            byte[] iv, String evpB64, String dataB64) throws KeyException {
        // Both the envelope and the data must be Base64.
        Preconditions.validate(evpB64, dataB64);
        Preconditions.checkIsBase64Data(evpB64, dataB64);

        byte[] evp = DatatypeConverter.parseBase64Binary(evpB64);
        byte[] data = DatatypeConverter.parseBase64Binary(dataB64);

        return decryptEvpWithSymm(certAliasName, alg, mode, padding, iv, evp, data);
    }

    /**
     * Decrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param evp
     * @param data
     * @return byte array data.
     * @throws KeyException
     */
    public byte[] decryptEvpWithSymm(String certAliasName, byte[] evp, byte[] data) throws KeyException {
        return decryptEvpWithSymm(certAliasName, AKSConstant.DEFAULT_ALG, evp, data);
    }

    /**
     * @param certAliasName
     *            must not be null.
     * @param alg
     * @param evp
     * @param data
     * @throws KeyException
     */
    public byte[] decryptEvpWithSymm(String certAliasName, AlgEnum alg, byte[] evp, byte[] data)
            throws KeyException {
        return decryptEvpWithSymm(certAliasName, alg, AKSConstant.DEFAULT_MODE, null, evp, data);
    }

    /**
     * 
     * @param certAliasName
     *            must not be null.
     * @param alg
     * @param mode
     * @param iv
     * @param evp
     * @param data
     * @throws KeyException
     */
    public byte[] decryptEvpWithSymm(String certAliasName, AlgEnum alg, ModeEnum mode, byte[] iv, byte[] evp,
            byte[] data) throws KeyException {
        return decryptEvpWithSymm(certAliasName, alg, mode, AKSConstant.DEFAULT_PADDING, iv, evp, data);
    }

    /**
     * 
     * @param certAliasName
     *            must not be null.
     * @param alg
     * @param mode
     * @param padding
     * @param iv
     * @param evp
     * @param data
     * @return byte array data.
     * @throws KeyException
     */
    public byte[] decryptEvpWithSymm(String certAliasName, AlgEnum alg, ModeEnum mode, PaddingEnum padding,
            byte[] iv, byte[] evp, byte[] data) throws KeyException {
        // Counterpart of encryptEvpWithSymm: evp and data go together to the remote or native
        // decryptEvpWithSymm under certAliasName. The same size rule, Base64 IV handling and
        // offline marking apply, and other throwables become AKS_99_00046.
        byte[] result = null;

        String symmAliasName = CryptUtil.getAliasNameByAlg(alg);

        Preconditions.validate(certAliasName);
        Preconditions.validate(evp, data);
        Preconditions.checkAliasName(certAliasName);
        Preconditions.validate(symmAliasName, mode, padding, iv);

        checkPermission();

        try {
            // 数据较大时走本地处理
            if (isOnLine() && data.length / 3 * 4 < 9984) {
                String ivB64 = "";
                if ((ModeEnum.MODE_CBC == mode) && (null != iv)) {
                    ivB64 = DatatypeConverter.printBase64Binary(iv);
                }

                result = cryptoDisService.decryptEvpWithSymm(getTokenAndApiVersion(), appID, certAliasName,
                        alg, mode, padding, ivB64, evp, data);
            } else {
                result = aksNativeDecryptEvpWithSymm(certAliasName, alg, mode, padding, iv, evp, data, false);
            }

        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }

            LOGGER.warn("AKS转被动离线处理 ... 解密外带数据数字信封. KeyException:{}", k.getMessage());

            result = aksNativeDecryptEvpWithSymm(certAliasName, alg, mode, padding, iv, evp, data, true);

        } catch (Throwable t) {
            if (!isRpcException(t)) {
                LOGGER.error("An exception occured when encrypt failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00046.getCode(), AksExceptionEnum.AKS_99_00046.getDesc()
                        + t + t.getMessage());
            }

            LOGGER.warn("AKS转被动离线处理 ... 解密外带数据数字信封. RpcException:{}", t.getMessage());

            result = aksNativeDecryptEvpWithSymm(certAliasName, alg, mode, padding, iv, evp, data, true);
        }

        return result;
    }

    /**
     * Same offline flag as aksNativeEncryptEvpWithSymm; the monitor records data.length, so data
     * must be non-null by this point, which the caller's validation ensures.
     */
    private byte[] aksNativeDecryptEvpWithSymm(String certAliasName, AlgEnum alg, ModeEnum mode,
            PaddingEnum padding, byte[] iv, byte[] evp, byte[] data, boolean isOffLineStatus) {
        if (isOffLineStatus) {
            setOffLineStatus();
        }

        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "aksNativeDecryptEvpWithSymm",
                    appID, certAliasName, data.length);
            monitorMessage.tail(200, null, null);

            return AKSNativeCryptoService.decryptEvpWithSymm(certAliasName, alg, mode, padding, iv, evp,
                    data);

        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

	
	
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
		// Calls the service when online. Offline, or after a fallback-eligible failure, it uses
		// aksNativeCleanPW, which marks the device offline. The list is mapped by resetPWResponse,
		// so a null or empty result returns null rather than a failed response.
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
	
	/**
	 * Marks the device offline before the native clean, even when the caller was merely offline
	 * already.
	 */
	private List<String> aksNativeCleanPW(String jdpin, String pwHex){
		setOffLineStatus();
		MonitorMessage monitorMessage = new MonitorMessage();
		try {
			monitorMessage.head(MY_NAME, "aksNativeCleanPW",  appID, null, null);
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
		// Remote only, with no fallback or permission check; the boolean comes straight from the
		// service.
		Preconditions.validate(bizPinUuid);
		return cryptoDisService.removePW(getTokenAndApiVersion(), appID, bizPinUuid);
	}	

	public EncryptPWResponse resetPWAks(String certAliasName, String bizPinUuid, String jdpin, String pubKeyPW,
			String shaKeyB64, String behavior) throws KeyException {
		// Resets a payment password under rsa_04_001. If shaKey matches the alias hash, the reset
		// is done locally and natively with certAliasName; otherwise the service does it. A
		// fallback-eligible KeyException retries with the fetched key pair through resetPWAks_ex.
		// An RpcException, or any problem in that retry, degrades to pwDegradeHandle.
		Preconditions.validate(certAliasName, bizPinUuid, jdpin, pubKeyPW, shaKeyB64);
		Preconditions.checkAliasName(certAliasName);
		checkPermission();
		jdpin = BCConvert.qj2bj(jdpin.toLowerCase()).trim(); //jdpin全角转半角、大写转小写
		MonitorMessage monitorMessage = new MonitorMessage();
		try {
			monitorMessage.head(MY_NAME, "resetPWAks",  appID, certAliasName, null);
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
					// The service must return exactly [session key, key pair], both Base64; any
					// other shape degrades to pwDegradeHandle.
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
		// Chooses by algorithm. An alias whose algorithm is RSA1024 follows the resetPWAks flow
		// under rsa_05_001, and shaKey is then required. Any other alias is treated as SM2 and
		// must pass checkAliasName for SM2. Errors on the SM2 branch are logged, reported and
		// rethrown without degrading.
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
			monitorMessage.head(MY_NAME, "resetPWAksForSM",  appID, certAliasName, null);
			monitorMessage.tail(200, null, null);
			if(isSM){//密码重置-国密
				Preconditions.checkAliasName(certAliasName, AlgEnum.ALG_SM2);
				Preconditions.checkIsBase64Data(pubKeyPW);
				byte[][] data = PKIHelper.parseSMWebData(pubKeyPW);
				// data[3] holds the SM2-wrapped SM4 key, data[1] the IV and data[2] the
				// ciphertext. The plaintext is MD5-hashed and reset through _resetPWMD5 under
				// rsa_05_001.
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
		// Legacy keyboard reset under alias rsa_04_001.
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
		// Legacy keyboard reset under alias rsa_05_001.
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
		// Parses legacy keyboard data into [alias, content]; a parse failure returns success
		// false. The resulting MD5 hex goes to _resetPWMD5 under webAliasName. KeyExceptions with
		// codes AKS9920219, AKS9932002 or AKS9920353 become success false, other KeyExceptions
		// propagate, and any other throwable becomes AKS_99_99999.
		Preconditions.validate(bizPinUuid, jdpin, encPW);
		checkPermission();
		EncryptPWResponse response = new EncryptPWResponse();
		jdpin = BCConvert.qj2bj(jdpin.toLowerCase()).trim(); //jdpin全角转半角、大写转小写
		MonitorMessage monitorMessage = new MonitorMessage();
		try {
			monitorMessage.head(MY_NAME, "resetPWForKeyboard",  appID, webAliasName, null);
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
			// An empty alias means plain text, whose platform-charset bytes are MD5-hashed.
			// Otherwise content must be Base64 and is decrypted natively by checkPWDForKeyboard
			// into hex, then turned into bytes before hashing.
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
		// Handles the three forms parseForGeneralKeyboard produces: four elements (alias, wrapped
		// ZPK, encrypted PIN and a fourth), a JS form marked by "JS" in element 2, and the native
		// keyboard form. Each yields a password whose MD5 hex goes to _resetPWMD5 under
		// webAliasName. Parse failures and the three listed codes give success false, as in
		// _resetPWForKeyboard.
		Preconditions.validate(bizPinUuid, jdpin, encPW);
		checkPermission();
		EncryptPWResponse response = new EncryptPWResponse();
		jdpin = BCConvert.qj2bj(jdpin.toLowerCase()).trim(); //jdpin全角转半角、大写转小写
		MonitorMessage monitorMessage = new MonitorMessage();
		try {
			monitorMessage.head(MY_NAME, "resetPWForGeneralKeyboard",  appID, webAliasName, null);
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
				// The ZPK is unwrapped with aliasName's own key (ECB, PKCS7) and then decrypts the
				// hex PIN block with SM4 in ECB mode without padding.
				String aliasName = data[0];
				String pwd = data[1];
				String encPin = data[2];
				byte[] zpk = AKSNativeCryptoService.crypto(false, aliasName, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, DatatypeConverter.parseBase64Binary(pwd));
				byte[] pinByte = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, zpk, null, ByteUtil.hexStringToBytes(encPin));
				// Every uppercase 'F' is removed from the hex text, so a block that renders as
				// 123456FFFFFFFFFF yields PIN 123456.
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
					 // ByteUtil.copy takes an offset and a length. Bytes 0-255 are the wrapped AES
					 // key and the remaining envData.length - 256 bytes the data; a 300-byte input
					 // leaves 44 bytes of data.
					 byte[] encKey = ByteUtil.copy(envData, 0, 256);
					 byte[] encData = ByteUtil.copy(envData, 256, envData.length - 256);
					 byte[] aesKey = AKSNativeCryptoService.privateKeyDecrypt(alias, encKey);
					 plain = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, aesKey, null, encData);
				}else{//国密
					// SM keyboard data: keyData[2] is the SM2-wrapped SM4 key, keyData[0] the IV
					// and keyData[1] the ciphertext, matching the CBC/PKCS5 decrypt that follows.
					byte[][] keyData = PKIHelper.parseSMKeyboardData(content);
					byte[] key = privateDecryptBytes(alias, keyData[2]);
					plain = crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key, keyData[0], keyData[1]);
				}
				// The decrypted bytes pass through native checkOTP with isCheckOTP before being
				// MD5-hashed.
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


    /**
     * 重置扫码付支付密码
     * return  true  密码未变更
     * false 密码变更
     */
    public Map<String, Boolean> resetCheckPayPW(String certAliasName, String bizPinUuid, String jdpin, String pubKeyPW,
                                                String dbPW, String shaKey, String cryptSalt, String behavior, Map<String, String> cond) throws KeyException {
        // Decrypts the new password and reports, for each cond key, whether it matches that entry,
        // plus history_pw for whether it reproduces the stored dbPW. The SM2 path yields the MD5
        // hex of the plaintext. The RSA1024 path yields the decrypted text itself, locally when
        // shaKey matches the alias hash and otherwise through the fetched key pair. Any decryption
        // exception leaves the password empty, which makes every cond entry false.
        Preconditions.validate(certAliasName, bizPinUuid, jdpin, pubKeyPW);
        Preconditions.checkAliasName(certAliasName);

        boolean isSM = true;
        if (CryptUtil.getAlgByAliasName(certAliasName).equals(AlgEnum.ALG_RSA1024)) {
            isSM = false;
            Preconditions.validate(shaKey);
        }

        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "resetCheckPayPW", appID, certAliasName, null);
            monitorMessage.tail(200, null, null);

            jdpin = BCConvert.qj2bj(jdpin.toLowerCase()).trim();

            Map<String, Boolean> result = new HashMap<String, Boolean>();

            String sourcePwd = null;
            try {
                if (isSM) {
                    Preconditions.checkAliasName(certAliasName, AlgEnum.ALG_SM2);
                    Preconditions.checkIsBase64Data(pubKeyPW);
                    byte[][] data = PKIHelper.parseSMWebData(pubKeyPW);
                    byte[] key = privateDecryptBytes(certAliasName, data[3]);
                    byte[] plain = crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key,
                            data[1], data[2]);
                    sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, plain);
                } else {
                    if (isRSAOffLine(certAliasName, shaKey)) {
                        sourcePwd = new String(AKSNativeCryptoService.privateKeyDecrypt(certAliasName,
                                DatatypeConverter.parseBase64Binary(pubKeyPW)));
                    } else {
                        List<String> privateKey = cryptoDisService.getRSAPrivateKey(getTokenAndApiVersion(), appID,
                                "rsa_05_001", shaKey);
                        if (privateKey != null && privateKey.size() == 2) {
                            String key = privateKey.get(0);
                            String keypair = privateKey.get(1);
                            byte[] bytes = AKSNativeCryptoService.decryptPW(key, keypair, pubKeyPW);
                            sourcePwd = new String(bytes == null ? new byte[0] : bytes);
                        }
                    }
                }
            } catch (Exception e) {
                sourcePwd = "";
            }
            // Each cond value is MD5-hashed and compared with the password ignoring case; an empty
            // value or an empty password gives false. For example cond {old: "abc"} is true only
            // when the password equals the MD5 hex of "abc".
            for (String key : cond.keySet()) {
                if (sourcePwd == null || "".equals(sourcePwd)) {
                    result.put(key, false);
                    continue;
                }
                String value = cond.get(key);
                if(value == null || "".equals(value)){
                    result.put(key, false);
                } else {
                    String digest = digestPrivate(DigestAlgEnum.ALG_MD5,value.getBytes());
                    result.put(key, digest.equalsIgnoreCase(sourcePwd));
                }
            }
            // history_pw is true only when dbPW and cryptSalt are both non-empty and the native
            // checkPWMD5 under rsa_05_001 reproduces dbPW. A native error counts as false.
            if (dbPW != null && !"".equals(dbPW) && cryptSalt != null && !"".equals(cryptSalt)) {
                try {
                    // 调用aks验证当前密码是否是原来的密码
                    String cryptPW = AKSNativeCryptoService.checkPWMD5("rsa_05_001", jdpin, sourcePwd,
                            cryptSalt, dbPW);
                    result.put("history_pw", dbPW.equalsIgnoreCase(cryptPW));
                } catch (Exception e) {
                    result.put("history_pw", false);
                }
            } else {
                result.put("history_pw", false);
            }

            return result;
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     *
     * 验证支付密码(安全键盘)
     *
     * @param encPW 安全键盘加密数据
     */
    @Deprecated
    public EncryptPWResponse checkPWForKeyboard(String bizPinUuid, String jdpin, String encPW, String dbPW,
                                                String cryptSalt, boolean isCheckOTP) throws KeyException {
        // Verifies a legacy keyboard password against dbPW. The MD5 of the decrypted or plain
        // password is re-encrypted by checkPWMD5ByAKS with pwType "9", and checkPWResponse
        // compares the result with dbPW. A parse failure returns success false. The three listed
        // KeyException codes return success true with login false; other errors propagate or
        // become AKS_99_99999.
        Preconditions.validate(bizPinUuid, jdpin, encPW, dbPW, cryptSalt);
        checkPermission();

        EncryptPWResponse response = new EncryptPWResponse();

        jdpin = BCConvert.qj2bj(jdpin.toLowerCase()).trim();

        String sourcePwd, alias, content, needCheckEncPassword;
        String[] data;
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "checkPWForKeyboard", appID, null, null);
            monitorMessage.tail(200, null, null);

            try {
                data = KeyboardHelper.parseForKeyboard(encPW);
            } catch (KeyException e) {
                LOGGER.warn("AKS移动端安全键盘支付密码验证失败. ");
                response.setSuccess(false);
                return response;
            }
            alias = data[0];
            content = data[1];
            if (data[0] != null && data[0].length() != 0) {
                Preconditions.checkIsBase64Data(content);
                sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, ByteUtil.hexStringToBytes(
                        AKSNativeCryptoService.checkPWDForKeyboard(isCheckOTP, alias, content)));
                needCheckEncPassword = checkPWMD5ByAKS(bizPinUuid, jdpin, sourcePwd, dbPW, cryptSalt, "9");
                response = checkPWResponse(needCheckEncPassword, dbPW, null);
            } else {
                sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, content.getBytes());
                needCheckEncPassword = checkPWMD5ByAKS(bizPinUuid, jdpin, sourcePwd, dbPW, cryptSalt, "9");
                response = checkPWResponse(needCheckEncPassword, dbPW, null);
            }
        } catch (KeyException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            LOGGER.warn("AKS移动端安全键盘支付密码验证失败. Exception:{}", e.getMessage());
            // These codes mean a wrong or unreadable password rather than a system fault, so they
            // return a normal response with login false. Any other KeyException is rethrown.
            if("AKS9920219".equals(e.getCode())
                    || "AKS9932002".equals(e.getCode())
                    || "AKS9920353".equals(e.getCode())){
                response.setSuccess(true);
                response.setLogin(false);
                return response;
            }
            throw e;
        } catch (Throwable t) {
            monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
            LOGGER.error("AKS移动端安全键盘支付密码验证失败.", t);
            throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(),
                    AksExceptionEnum.AKS_99_99999.getDesc() + t + t.getMessage());
        } finally {
            report(monitorMessage);
        }
        return response;
    }

    /**
     *
     * 验证支付密码(原生或H5安全键盘)
     *
     * @param encPW 安全键盘加密数据
     */
    public EncryptPWResponse checkPWForGeneralKeyboard(String bizPinUuid, String jdpin, String encPW, String dbPW,
                                                String cryptSalt, boolean isCheckOTP)throws KeyException {
        // General keyboard form of checkPWForKeyboard, with the same three input forms as
        // _resetPWForGeneralKeyboard and the same response rules.
        Preconditions.validate(bizPinUuid, jdpin, encPW, dbPW, cryptSalt);
        checkPermission();

        EncryptPWResponse response = new EncryptPWResponse();

        jdpin = BCConvert.qj2bj(jdpin.toLowerCase()).trim();

        String sourcePwd, alias, content, needCheckEncPassword;

        String pin;
        String[] data;
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "checkPWForGeneralKeyboard", appID, null, null);
            monitorMessage.tail(200, null, null);

            try {
                data = KeyboardHelper.parseForGeneralKeyboard(encPW);
            } catch (KeyException e) {
                LOGGER.warn("AKS移动端安全键盘(原生&H5)支付密码验证失败. ");
                response.setSuccess(false);
                return response;
            }
            // The four-element form uses pwType "10"; every other form below uses "9".
            if(data.length == 4){
                String aliasName = data[0];
                String pwd = data[1];
                String encPin = data[2];
                byte[] zpk = AKSNativeCryptoService.crypto(false, aliasName, ModeEnum.MODE_ECB,
                        PaddingEnum.PADDING_PKCS7, null, DatatypeConverter.parseBase64Binary(pwd));
                byte[] pinByte = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, zpk, null, ByteUtil.hexStringToBytes(encPin));
                pin = ByteUtil.binaryToHexString(pinByte).replaceAll("F", "");
                sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, pin.getBytes());
                needCheckEncPassword = checkPWMD5ByAKS(bizPinUuid, jdpin, sourcePwd, dbPW, cryptSalt, "10");
                response = checkPWResponse(needCheckEncPassword, dbPW, null);
            } else {
                alias = data[0];
                content = data[1];
                if (data[0] != null && data[0].length() != 0) {
                    Preconditions.checkIsBase64Data(content);
                    if ("JS".equals(data[2])) {
                        byte[] plain;
                        if("APB_12_001".equals(alias)) {
                            byte[] envData = DatatypeConverter.parseBase64Binary(content);
                            byte[] encKey = ByteUtil.copy(envData, 0, 256);
                            byte[] encData = ByteUtil.copy(envData, 256, envData.length - 256);
                            byte[] aesKey = AKSNativeCryptoService.privateKeyDecrypt(alias, encKey);
                            plain = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB,
                                    PaddingEnum.PADDING_PKCS7, aesKey, null, encData);
                        }else {
                            // 解析国密js的aliasName进行不同的解析
                            byte[][] keyData = PKIHelper.parseSMKeyboardData(content);
                            // 根据aliasName进行不同的解密
                            byte[] key = privateDecryptBytes(alias, keyData[2]);
                            // sm4解密
                            plain = crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key,keyData[0], keyData[1]);
                        }
                        sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5,
                                AKSNativeCryptoService.checkOTP(isCheckOTP, plain));
                        needCheckEncPassword = checkPWMD5ByAKS(bizPinUuid, jdpin, sourcePwd, dbPW, cryptSalt, "9");
                        response = checkPWResponse(needCheckEncPassword, dbPW, null);
                    } else {
                        sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, ByteUtil.hexStringToBytes(
                                AKSNativeCryptoService.checkPWDForKeyboard(isCheckOTP, alias, content)));
                        needCheckEncPassword = checkPWMD5ByAKS(bizPinUuid, jdpin, sourcePwd, dbPW, cryptSalt, "9");
                        response = checkPWResponse(needCheckEncPassword, dbPW, null);
                    }
                } else {
                    sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, content.getBytes());
                    needCheckEncPassword = checkPWMD5ByAKS(bizPinUuid, jdpin, sourcePwd, dbPW, cryptSalt, "9");
                    response = checkPWResponse(needCheckEncPassword, dbPW, null);
                }
            }
        } catch (KeyException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            LOGGER.warn("AKS移动端安全键盘(原生&H5)支付密码验证失败. Exception:{}", e.getMessage());
            if("AKS9920219".equals(e.getCode())
                    || "AKS9932002".equals(e.getCode())
                    || "AKS9920353".equals(e.getCode())){
                response.setSuccess(true);
                response.setLogin(false);
                return response;
            }
            throw e;
        } catch (Throwable t) {
            monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
            LOGGER.error("AKS移动端安全键盘(原生&H5)支付密码验证失败.", t);
            throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(),
                    AksExceptionEnum.AKS_99_99999.getDesc() + t + t.getMessage());
        } finally {
            report(monitorMessage);
        }
        return response;
    }

    /**
     * 验证密码(支付密码)加解密AKS化
     * @param jdpin 账号
     * @param pubKeyPW 经公钥加密的密码，base64编码
     * @param dbPW 数据库保存的密文密码
     * @param shaKeyB64 RSA私钥查询所用的key
     * @param cryptSalt 密钥派生因子
     */
    public EncryptPWResponse checkPWAks(String certAliasName, String bizPinUuid, String jdpin, String pubKeyPW,
                                        String dbPW, String shaKeyB64, String cryptSalt, String behavior) throws KeyException {

        // Verifies a web-entered payment password. SM2 aliases decrypt locally and re-encrypt the
        // MD5 through checkPWMD5ByAKS with pwType "8". RSA1024 aliases use native checkPWAks when
        // shaKey matches the alias hash, and otherwise the service. A fallback-eligible
        // KeyException retries with the fetched key pair. RSA transport failures and retry errors
        // degrade with pwDegradeHandle.
        Preconditions.validate(certAliasName, bizPinUuid, jdpin, pubKeyPW, dbPW, cryptSalt);
        Preconditions.checkAliasName(certAliasName);
        boolean isSM = true;
        if (CryptUtil.getAlgByAliasName(certAliasName).equals(AlgEnum.ALG_RSA1024)) {
            isSM = false;
            Preconditions.validate(shaKeyB64);
        }
        checkPermission();

        jdpin = BCConvert.qj2bj(jdpin.toLowerCase()).trim();

        String encryptedPWB64, sourcePwd, needCheckEncPassword;
        MonitorMessage monitorMessage = new MonitorMessage();
        EncryptPWResponse response;

        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "checkPWAks", appID, certAliasName, null);
            monitorMessage.tail(200, null, null);
            if (isSM) {
                Preconditions.checkAliasName(certAliasName, AlgEnum.ALG_SM2);
                Preconditions.checkIsBase64Data(pubKeyPW);
                byte[][] data = PKIHelper.parseSMWebData(pubKeyPW);
                byte[] key = privateDecryptBytes(certAliasName, data[3]);
                byte[] plain = crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key,
                        data[1], data[2]);
                sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, plain);
                needCheckEncPassword = checkPWMD5ByAKS(bizPinUuid, jdpin, sourcePwd, dbPW, cryptSalt, "8");
                response = checkPWResponse(needCheckEncPassword, dbPW, null);
            } else {
                if (isRSAOffLine(certAliasName, shaKeyB64)) {
                    encryptedPWB64 = AKSNativeCryptoService.checkPWAks("rsa_05_001", certAliasName, jdpin,
                            pubKeyPW, cryptSalt, dbPW);
                    response = checkPWResponse(encryptedPWB64, dbPW, null);
                } else {
                    List<String> ret = cryptoDisService.checkPWAks(getTokenAndApiVersion(), appID, "rsa_05_001",
                            bizPinUuid, jdpin, pubKeyPW, dbPW, shaKeyB64, cryptSalt, behavior);
                    // The service must answer [encrypted password, security level]; any other
                    // shape degrades. The security level is copied into the response only when
                    // non-empty.
                    if (ret != null && ret.size() == 2) {
                        String securityLevel = ret.get(1);
                        response = checkPWResponse(ret.get(0), dbPW, securityLevel);
                    } else {
                        LOGGER.warn("AKS转降级离线处理 ... AKS支付密码验证.");
                        response = pwDegradeHandle(certAliasName);
                    }
                }
            }
        } catch (KeyException e) {
            if (!isSM && AKSConstant.errorcodes.contains(e.getCode())) {
                LOGGER.warn("AKS转被动离线处理 ... AKS支付密码验证. KeyException:{}", e.getMessage());
                setOffLineStatus();

                try {
                    List<String> privateKey = cryptoDisService.getRSAPrivateKey(getTokenAndApiVersion(), appID, "rsa_05_001",
                            shaKeyB64);
                    if (privateKey != null && privateKey.size() == 2) {
                        String sessionkey = privateKey.get(0);
                        String keypair = privateKey.get(1);
                        byte[] keyBytes = AKSNativeCryptoService.crypto(false, "rsa_04_001",
                                ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, null,
                                DatatypeConverter.parseBase64Binary(sessionkey));
                        byte[] keypairBytes = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB,
                                PaddingEnum.PADDING_PKCS7, keyBytes, null, DatatypeConverter.parseBase64Binary(keypair));
                        encryptedPWB64 = AKSNativeCryptoService.checkPWAks_ex("rsa_05_001", keypairBytes, jdpin,
                                pubKeyPW, cryptSalt, dbPW);
                        response = checkPWResponse(encryptedPWB64, dbPW, null);
                    } else {
                        LOGGER.warn("AKS转降级离线处理 ... AKS支付密码验证.");
                        response = pwDegradeHandle(certAliasName);
                    }

                } catch (Exception e2) {
                    monitorMessage.tail(500, e2.getClass().getName(), e2.getMessage());
                    LOGGER.warn("AKS转降级离线处理 ... AKS支付密码验证. Exception:{}", e2.getMessage());
                    response = pwDegradeHandle(certAliasName);
                    return response;
                }
            } else {
                monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
                LOGGER.error("An KeyException occured when checkPWAks failed.", e);
                throw e;
            }
        } catch (Throwable t) {
            if (!isSM && isRpcException(t)) {
                monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
                LOGGER.warn("AKS转降级离线处理 ... AKS支付密码验证. RpcException:{}", t.getMessage());
                response = pwDegradeHandle(certAliasName);
            } else {
                monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
                LOGGER.error("An exception occured when checkPWAks failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(),
                        AksExceptionEnum.AKS_99_99999.getDesc() + t + t.getMessage());
            }
        } finally {
            report(monitorMessage);
        }
        return response;
    }

    /**
     * 降级离线处理：切换为离线状态，返回验证失败并附带该证书的公钥信息
     */
    private EncryptPWResponse pwDegradeHandle(String certAliasName) {
        // The shaKey handed back here is the one isRSAOffLine recognises, so a client retry that
        // carries it is handled with the local key.
        setOffLineStatus();
        EncryptPWResponse response = new EncryptPWResponse();
        JSON.JSONObject jsonObj = aksNativeGetPublicKey(certAliasName);
        response.setSuccess(false);
        response.setPubKey(jsonObj.getString("pubKey"));
        response.setShaKey(jsonObj.getString("shaKey"));
        return response;
    }

    /**
     * 重置支付密码AKS化
     *
     * @param bizPinUuid 业务号
     * @param jdpin      账号
     * @param pwHex      密码
     */
    public EncryptPWResponse resetPWMD5(String bizPinUuid, String jdpin, String pwHex) throws KeyException {
        // Resets with an MD5 password under alias rsa_04_001.
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "resetPWMD5", appID, "", lengthOf(pwHex));
            monitorMessage.tail(200, null, null);
            return _resetPWMD5(bizPinUuid, jdpin, pwHex, "rsa_04_001");
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * 重置支付密码AKS化
     *
     * @param bizPinUuid 业务号
     * @param jdpin      账号
     * @param pwHex      密码
     */
    public EncryptPWResponse resetPWMD5ForSM(String bizPinUuid, String jdpin, String pwHex) throws KeyException {
        // Resets with an MD5 password under alias rsa_05_001.
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "resetPWMD5ForSM", appID, "", lengthOf(pwHex));
            monitorMessage.tail(200, null, null);
            return _resetPWMD5(bizPinUuid, jdpin, pwHex, "rsa_05_001");
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }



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
		// Resets with an already MD5-hashed password. It uses the remote resetPWMD5 when online,
		// and the native resetPWMD5 under aliasName when offline or after a fallback-eligible
		// failure. Other throwables become AKS_99_99999. jdpin is normalised here as well as in
		// the callers.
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
		// Picks a verification scheme from the input. A bizPinUuid starting with 1_1_2_ goes to
		// checkMD5Des. Otherwise a dbPW starting with '@', or a pwHex made only of hex digits, is
		// checked with pwType "7"; anything else returns login false without calling the service.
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
			Matcher hexMatcher = pattern.matcher(pwHex);
			// The pattern accepts zero or more hex digits, so "0a1B" matches and "xyz" does not.
			if (dbPW.startsWith("@") || hexMatcher.matches()) {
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

	/**
	 * Decodes the input with CryptUtil.decodePwdDesType, MD5-hashes it and checks the result with
	 * checkPWMD5ByAKS under the given pwType. If decoding or hashing throws, the raw input is
	 * checked with pwType "2" instead.
	 */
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

	/**
	 * Checks the input unchanged under the given pwType.
	 */
	private String encInputPasswordMd5(String needEncPassword, String dbPassword, String bizPinUuid, String jdpin,
			String cryptSalt, String pwType) {
		return checkPWMD5ByAKS(bizPinUuid, jdpin, needEncPassword, dbPassword, cryptSalt, pwType);
	}

	/**
	 * Applies decode-then-MD5 twice: decodePwdDesType, md5Hex, decodePwdDesType on that hex, then
	 * md5Hex again. If any step throws, the raw input is checked instead, still under the given
	 * pwType.
	 */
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
		// Tries pwType 1 (decoded, then MD5), 2 (raw) and 3 (double decode) in turn and returns at
		// the first result equal to dbPassword ignoring case; after that it hands over to
		// checkUpLow. Any exception, KeyException included, is rethrown wrapped in a plain
		// RuntimeException.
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

	/**
	 * Retries only 32-character inputs. An input made only of A-Z and 0-9 is lowercased, anything
	 * else is uppercased, and pwTypes 4, 5 and 6 repeat the three attempts. For example 32
	 * uppercase hex characters are retried in lowercase, while a 31-character input returns login
	 * false at once.
	 */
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


	/**
	 * Returns the stored form of pwHex. When online the service computes it under rsa_05_001 with
	 * pwType; when offline, or after a fallback-eligible failure, native checkPWMD5 computes it,
	 * and that native call takes neither bizPinUuid nor pwType. Callers compare the result with
	 * dbPW.
	 */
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
		// Maps [cryptPW, cryptSalt] or [cryptPW, cryptSalt, securityLevel] to a successful
		// response. A null or empty list gives null, which callers return as it is.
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

		// success is true here even on a mismatch; login carries the comparison, which ignores
		// case. Passing "" gives login false for any non-empty stored password.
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
		// The source alias also serves as the aliasName argument.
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
		// The source alias also serves as the aliasName argument, with explicit modes, paddings
		// and IVs.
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
		// Default mode on both sides, padding from each alias's algorithm, and no IVs.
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
		// Re-encrypts ciphertext from one alias to another entirely on the service; there is no
		// native fallback. PKCS1 padding on either side is rejected with AKS_99_00056, other
		// KeyExceptions pass through, and any other failure becomes AKS_99_00055 without detail.
		Preconditions.validate(aliasName, srcAliasName, destAliasName, cryptDataB64);
		Preconditions.checkIsBase64Data(cryptDataB64);
		Preconditions.validate(srcAliasName, srcMode, srcPadding, srcIV);
		Preconditions.validate(destAliasName, destMode, destPadding, destIV);
		checkPermission();

		try {
			if (PaddingEnum.PADDING_PKCS1 == srcPadding || PaddingEnum.PADDING_PKCS1 == destPadding)
				throw new KeyException(AksExceptionEnum.AKS_99_00056.getCode(), AksExceptionEnum.AKS_99_00056.getDesc());

			return cryptoDisService.convertEncrypt(getTokenAndApiVersion(), appID, aliasName,
					srcAliasName, srcMode, srcPadding, srcIV, destAliasName, destMode, destPadding, destIV,
					cryptDataB64);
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
		// No shakey argument and the default charset; version "2" JSON must then carry its own
		// shakey.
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
		// Decrypts web data given as JSON {data, key, version, optional shakey}. key is an
		// asymmetrically wrapped AES-256 key and data is AES-256 ECB PKCS7 ciphertext, as the
		// local and fallback paths show. If shaKey matches the alias hash, data is decrypted
		// locally with certAliasName. Otherwise the service is used when online, or the fetched
		// key pair when offline.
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

			// Parsing happens inside the try. Malformed JSON becomes AKS_99_00057, and every other
			// Exception caught below becomes AKS_99_00058, including KeyExceptions rethrown from
			// the inner handlers and validation failures.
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
						// Offline and not local: the key pair is unwrapped from the service's
						// [session key, key pair] answer and used to unwrap the AES key in key,
						// which then decrypts data with AES-256 ECB PKCS7. An answer of any other
						// size leaves result null.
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
					} else {
						throw t;
					}
				}

				// Without plaintext the list is [fail, local public-key JSON]. Otherwise it is
				// [success, text], decoded with charsetName or the platform default.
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

	
	/**
	 * 解析AKS WebData。
	 * 含"#"时格式为：别名+"#"+加密的zpk+"#"+加密的pin，返回{aksWebData，pin的MD5摘要}，格式不符返回null；
	 * 否则按"_"拆分返回。
	 * @param aksWebData
	 * @return
	 */
	public String[] parseAksWebData(String aksWebData){
		// Input containing '#' must split into exactly three parts, alias#wrapped ZPK#encrypted
		// PIN, and returns {the input, MD5 hex of the PIN}; any other count returns null. Input
		// without '#' is split on '_', so "a_b_c" gives {a, b, c}.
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
		// Encrypts data with the AES-256 key wrapped in aksWebData's key field (ECB, PKCS7). It
		// returns [success, Base64 ciphertext], or [fail, local public-key JSON] when no route
		// produced a result. The key is unwrapped locally when shaKey matches the alias hash, by
		// the service when online, and otherwise with the fetched key pair.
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
				// Fallback-eligible codes mark the device offline and retry with the fetched key
				// pair. Only a KeyException from that retry is caught and logged, so other
				// exceptions reach the outer handler and become AKS_99_00061.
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
				}else{
					throw t;
				}
			}
			// An empty list here means every route failed without throwing.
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
		// Formats the SM2 public key from the alias's certificate, taken from cache or exported by
		// getCert. The certificate's Base64 text is handed to PKIHelper as bytes, and a missing
		// certificate gives AKS_99_00089.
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
			return PKIHelper.getPubKeyStringForSM2(certAliasName, cert.getBytes());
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
		// Returns {plaintext, Base64 SM4 key}, and that key can be passed to
		// encryptoAKSWebDataForSM to encrypt a reply under the same key. data[3] holds the
		// SM2-wrapped key, data[1] the IV and data[2] the ciphertext.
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
		// The output before Base64 is three fixed bytes 0x01 0x13 0x00, then the 16-byte random
		// IV, then the SM4 CBC PKCS5 ciphertext. A 10-byte input therefore gives 3 + 16 + 16 = 35
		// bytes, which is 48 Base64 characters.
		MonitorMessage monitorMessage = new MonitorMessage();
		try{
			monitorMessage.head(DeviceCryptoService.class.getName(), "encryptoAKSWebDataForSM", appID, certAliasName, srcData.length);
			monitorMessage.tail(200, null, null);
			Preconditions.validate(certAliasName, keyb64);
			Preconditions.validate(srcData);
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
	
	/**
	 * Symmetric crypto with an explicit key, which is sent to the service on the remote path. The
	 * service is used when online and data.length / 3 * 4 < 9984; otherwise, or after a
	 * fallback-eligible failure, native crypto runs. Other throwables map to AKS_99_00014 when
	 * encrypting and AKS_99_00015 when decrypting.
	 */
	private byte[] crypto(boolean isEncrypt, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] key, byte[] iv, byte[] data) throws KeyException{
		try{
			if (isOnLine() && (data.length / 3) * 4 < 9984){
				return cryptoDisService.crypto(isEncrypt, alg, mode, padding, key, iv, data);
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
		return AKSNativeCryptoService.crypto(isEncrypt, alg, mode, padding, key, iv, data);
	}
	
	/**
	 * 比较两段密文的原文数据是否相同，使用默认的加密模式和按别名确定的填充模式.
	 * @return
	 * @throws KeyException
	 */
	public boolean compareCiphertext(String aliasName, String aliasName1, String ciphertext1, String aliasName2, String ciphertext2) throws KeyException{
		// Default mode, per-alias padding and no IVs for both ciphertexts.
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
		// Remote only. PKCS1 padding on either side gives AKS_99_00063, other KeyExceptions pass
		// through, and anything else becomes AKS_99_00062.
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
		// Decrypts legacy keyboard data to the password text. Plain data (empty alias) is returned
		// before the permission check and monitoring. Encrypted content must be Base64; it is
		// decoded natively into hex, converted to bytes and read with the platform charset. Every
		// failure in the monitored part becomes AKS_99_00065.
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


    /**
     * Plain data returns element 1 directly. Otherwise the service's checkForGeneralKeyboard
     * result is used when online. When offline, or after a fallback-eligible failure, the JS form
     * or the native keyboard form is decrypted locally as in _resetPWForGeneralKeyboard, but
     * without MD5. Errors surface as AKS_99_00065.
     */
    public String decryptForGeneralKeyBoard(final String aksPWData, final boolean isCheckOTP) throws KeyException {
        String[] data = KeyboardHelper.parseForGeneralKeyboard(aksPWData);
        if (data[0] == null || data[0].length() == 0) {
            return data[1];
        }
        this.checkPermission();
        Preconditions.checkIsBase64Data(data[1]);
        try {
            if (this.isOnLine()) {
                return new String(this.cryptoDisService.checkForGeneralKeyboard(this.getTokenAndApiVersion(), this.appID, data[0], data[1], data[2], isCheckOTP));
            }
        } catch (KeyException k) {
            if (AKSConstant.errorcodes.contains(k.getCode())) {
                LOGGER.warn("解密安全键盘(原生&H5)数据 降级处理 ... KeyException:{}", k.getMessage());
                this.setOffLineStatus();
            } else {
                throw new KeyException(AksExceptionEnum.AKS_99_00065.getCode(), AksExceptionEnum.AKS_99_00065.getDesc() + "KeyException:" + k.getMessage());
            }
        } catch (Throwable t) {
            if (this.isRpcException(t)) {
                LOGGER.warn("解密安全键盘(原生&H5)数据 降级处理. RpcException:{}", t.getMessage());
                this.setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when decryptForGeneralKeyBoard failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00065.getCode(), AksExceptionEnum.AKS_99_00065.getDesc() + t + t.getMessage());
            }
        }
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "decryptForGeneralKeyBoard", this.appID, null, lengthOf(aksPWData));
            monitorMessage.tail(200, null, null);
            final String alias = data[0];
            final String content = data[1];
            if ("JS".equals(data[2])) {
                byte[] plain;
                if ("APB_12_001".equals(alias)) {
                    final byte[] envData = DatatypeConverter.parseBase64Binary(content);
                    final byte[] encKey = ByteUtil.copy(envData, 0, 256);
                    final byte[] encData = ByteUtil.copy(envData, 256, envData.length - 256);
                    final byte[] aesKey = AKSNativeCryptoService.privateKeyDecrypt(alias, encKey);
                    plain = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, aesKey, null, encData);
                } else {
                    final byte[][] keyData = PKIHelper.parseSMKeyboardData(content);
                    final byte[] key = this.privateDecryptBytes(alias, keyData[2]);
                    plain = this.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key, keyData[0], keyData[1]);
                }
                return new String(AKSNativeCryptoService.checkOTP(isCheckOTP, plain));
            }
            return new String(ByteUtil.hexStringToBytes(AKSNativeCryptoService.checkPWDForKeyboard(isCheckOTP, data[0], data[1])));
        } catch (Exception e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            LOGGER.error("解密安全键盘(原生&H5) decryptForKeyBoard 失败：{}", e.getMessage());
            throw new KeyException(AksExceptionEnum.AKS_99_00065.getCode(), AksExceptionEnum.AKS_99_00065.getDesc() + e + e.getMessage());
        } finally {
            this.report(monitorMessage);
        }
    }

    /**
     * 安全SDK,反作弊验证
     *
     * @param dataString 待验证的数据
     */
    public Map<String, Boolean> antiCheatForSdk(final String dataString) {
        // Calls the service when online. Otherwise, or after a fallback-eligible failure, the
        // native antiCheatForSdkJni result is returned. Non-fallback KeyExceptions and other
        // throwables become AKS_99_00066.
        Preconditions.validate(dataString);
        this.checkPermission();
        try {
            if (this.isOnLine()) {
                return this.cryptoDisService.antiCheatForSdk(this.getTokenAndApiVersion(), this.appID, dataString);
            }
        } catch (KeyException k) {
            if (AKSConstant.errorcodes.contains(k.getCode())) {
                LOGGER.warn("安全SDK反作弊验证 降级处理 ... KeyException:{}", k.getMessage());
                this.setOffLineStatus();
            } else {
                throw new KeyException(AksExceptionEnum.AKS_99_00066.getCode(), AksExceptionEnum.AKS_99_00066.getDesc() + "KeyException:" + k.getMessage());
            }
        } catch (Throwable t) {
            if (this.isRpcException(t)) {
                LOGGER.warn("安全SDK反作弊验证 降级处理. RpcException:{}", t.getMessage());
                this.setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when captchaForSdk failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00066.getCode(), AksExceptionEnum.AKS_99_00066.getDesc() + t + t.getMessage());
            }
        }
        return this.offLineAntiCheatForSdk(dataString);
    }

    /**
     * Native check, reported with alias APB_12_001 in the monitor message.
     */
    private Map<String, Boolean> offLineAntiCheatForSdk(final String dataString) throws KeyException {
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "offLineAntiCheatForSdk", this.appID, "APB_12_001", lengthOf(dataString));
            monitorMessage.tail(200, null, null);
            return AKSNativeCryptoService.antiCheatForSdkJni(dataString);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            this.report(monitorMessage);
        }
    }

    /**
     * Remote only: the seed comes directly from the service.
     */
    public String getSoftTokenSeed(final String tokenInfo) throws KeyException {
        Preconditions.validate(tokenInfo);
        return this.cryptoDisService.getSoftTokenSeed(this.getTokenAndApiVersion(), this.appID, tokenInfo);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so a null or any other
     * reply means false.
     */
    public boolean deleteSoftTokenSeedForAdmin(final String userPin) throws KeyException {
        Preconditions.validate(userPin);
        final String deleteSeed = this.cryptoDisService.deleteSoftTokenSeed(this.getTokenAndApiVersion(), this.appID, userPin);
        return Boolean.parseBoolean(deleteSeed);
    }

    public boolean deleteSoftTokenSeed(final String tokenInfo) throws KeyException {
        Preconditions.validate(tokenInfo);
        final String deleteSeed = this.cryptoDisService.deleteSoftTokenSeed(this.getTokenAndApiVersion(), this.appID, tokenInfo);
        return Boolean.parseBoolean(deleteSeed);
    }

    /**
     * softToken must be Base64. The service's text reply is parsed the same way as in
     * deleteSoftTokenSeed.
     */
    public boolean checkSoftToken(final String transferInfo, final String softToken) throws KeyException {
        Preconditions.validate(transferInfo, softToken);
        Preconditions.checkIsBase64Data(softToken);
        return Boolean.parseBoolean(this.cryptoDisService.checkSoftToken(this.getTokenAndApiVersion(), this.appID, transferInfo, softToken));
    }

    /**
     * Remote check of a one-time code; only a "true" reply gives true.
     */
    public boolean checkSoftTokenOTP(final String userPin, final String softTokenOTP) throws KeyException {
        Preconditions.validate(userPin, softTokenOTP);
        return Boolean.parseBoolean(this.cryptoDisService.checkSoftTokenOTP(this.getTokenAndApiVersion(), this.appID, userPin, softTokenOTP));
    }

    /**
     * 支付口令加密体初始化
     *
     * @param envelope 加密体
     * @param policies 口令校验策略数组
     * @return 加密体初始化后的返回串
     */
    public String initPasswordForE2E(final String envelope, final String[] policies) throws KeyException {
        // envelope must be Base64. policies is passed through unvalidated.
        Preconditions.validate(envelope);
        Preconditions.checkIsBase64Data(envelope);
        return this.cryptoDisService.initPasswordForE2E(this.getTokenAndApiVersion(), this.appID, envelope, policies);
    }

    /**
     * 支付口令加密体校验
     *
     * @param envelope   加密体
     * @param credential 待校验口令
     * @return true校验一致，false校验不一致
     */
    public boolean validatePasswordForE2E(final String envelope, final String credential) throws KeyException {
        Preconditions.validate(envelope, credential);
        Preconditions.checkIsBase64Data(envelope);
        // The service signals a match with "0"; any other reply, including null, gives false.
        return "0".equals(this.cryptoDisService.validatePasswordForE2E(this.getTokenAndApiVersion(), this.appID, envelope, credential));
    }

    /**
     * 支付口令加密体修改
     *
     * @param credential  待校验口令
     * @param envelopeVal 校验加密体
     * @param envelopeNew 新加密体
     * @param policies    口令校验策略数组
     * @return 加密体更新后的返回串
     */
    public String updatePasswordForE2E(final String credential, final String envelopeVal, final String envelopeNew, final String[] policies) throws KeyException {
        // Both envelopes must be Base64; the service returns the updated result string.
        Preconditions.validate(credential, envelopeVal, envelopeNew);
        Preconditions.checkIsBase64Data(envelopeVal, envelopeNew);
        return this.cryptoDisService.updatePasswordForE2E(this.getTokenAndApiVersion(), this.appID, credential, envelopeVal, envelopeNew, policies);
    }

    /**
     * 生成网银密码(钱包密码生成)
     *
     * @param encPW      密文数据
     * @param salt       盐值，长度不少于16
     * @param isCheckOTP 是否校验OTP
     */
    public String encryptWYPwdForGeneralKeyboard(final String encPW, final String salt, boolean isCheckOTP) throws KeyException {
        // Derives the uppercase MD5 hex of password plus salt for the three general keyboard
        // forms. salt must be at least 16 characters, and a parse failure becomes AKS_99_99999.
        // The four-element and plain forms append the salt to the password text; the JS and native
        // forms append the salt's bytes to the decrypted bytes.
        Preconditions.validate(encPW, salt);
        if (salt.length() < 16) {
            throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "salt.length = " + salt.length());
        }
        this.checkPermission();
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "encryptWYPwdForGeneralKeyboard", this.appID, null, null);
            monitorMessage.tail(200, null, null);
            String[] data;
            try {
                data = KeyboardHelper.parseForGeneralKeyboard(encPW);
            } catch (KeyException e) {
                LOGGER.warn("AKS移动端安全键盘(原生&H5) 生成网银密码(钱包密码)失败. ", e);
                throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(), AksExceptionEnum.AKS_99_99999.getDesc() + e + e.getMessage());
            }
            if (data.length == 4) {
                String aliasName = data[0];
                String pwd = data[1];
                String encPin = data[2];
                byte[] zpk = AKSNativeCryptoService.crypto(false, aliasName, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, DatatypeConverter.parseBase64Binary(pwd));
                byte[] pinByte = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, zpk, null, ByteUtil.hexStringToBytes(encPin));
                String pin = ByteUtil.binaryToHexString(pinByte).replaceAll("F", "");
                return digestPrivate(DigestAlgEnum.ALG_MD5, (pin + salt).getBytes()).toUpperCase();
            }
            final String alias = data[0];
            final String content = data[1];
            if (data[0] == null || data[0].length() == 0) {
                return digestPrivate(DigestAlgEnum.ALG_MD5, (content + salt).getBytes()).toUpperCase();
            }
            Preconditions.checkIsBase64Data(content);
            if ("JS".equals(data[2])) {
                byte[] plain;
                if ("APB_12_001".equals(alias)) {
                    final byte[] envData = DatatypeConverter.parseBase64Binary(content);
                    final byte[] encKey = ByteUtil.copy(envData, 0, 256);
                    final byte[] encData = ByteUtil.copy(envData, 256, envData.length - 256);
                    final byte[] aesKey = AKSNativeCryptoService.privateKeyDecrypt(alias, encKey);
                    plain = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, aesKey, null, encData);
                } else {
                    final byte[][] keyData = PKIHelper.parseSMKeyboardData(content);
                    final byte[] key = this.privateDecryptBytes(alias, keyData[2]);
                    plain = this.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key, keyData[0], keyData[1]);
                }
                byte[] pin = AKSNativeCryptoService.checkOTP(isCheckOTP, plain);
                return digestPrivate(DigestAlgEnum.ALG_MD5, ByteUtil.joinBytes(pin, salt.getBytes())).toUpperCase();
            } else {
                byte[] pin = ByteUtil.hexStringToBytes(AKSNativeCryptoService.checkPWDForKeyboard(isCheckOTP, alias, content));
                return digestPrivate(DigestAlgEnum.ALG_MD5, ByteUtil.joinBytes(pin, salt.getBytes())).toUpperCase();
            }
        } catch (KeyException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            LOGGER.warn("AKS移动端安全键盘(原生&H5) 生成网银密码(钱包密码)失败. Exception:" + e.getMessage(), e);
            throw e;
        } catch (Throwable t) {
            monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
            LOGGER.error("AKS移动端安全键盘(原生&H5) 生成网银密码(钱包密码)失败.", t);
            throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(), AksExceptionEnum.AKS_99_99999.getDesc() + t + t.getMessage());
        } finally {
            this.report(monitorMessage);
        }
    }

    /**
     * 安全键盘校验规则
     *
     * @param encPW      通用数据数据格式:"keyBoardData':'APB_12_004,MAw=,JS'
     * @param isCheckOTP 是否校验OTP
     * @param cond       生成网银密码之外的校验规则：key值自行定义，value值为正则表达式
     */
    public Map<String, Boolean> resetCheckForGeneralKeyboard(String encPW, boolean isCheckOTP, Map<String, String> cond) throws KeyException {
        // Recovers the plain password from any general keyboard form and tests it against each
        // cond entry. An empty cond returns an empty map right after the permission check, before
        // any decryption.
        Preconditions.validate(encPW);
        this.checkPermission();
        Map<String, Boolean> result = new HashMap<String, Boolean>();
        if (cond == null || cond.isEmpty()) {
            return result;
        }
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(MY_NAME, "resetCheckForGeneralKeyboard", this.appID, null, null);
            monitorMessage.tail(200, null, null);
            String password = null;
            String[] data;
            try {
                data = KeyboardHelper.parseForGeneralKeyboard(encPW);
            } catch (KeyException e) {
                LOGGER.warn("AKS移动端安全键盘(原生&H5) 重置校验失败. ", e);
                throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(), AksExceptionEnum.AKS_99_99999.getDesc() + e + e.getMessage());
            }

            if (data.length == 4) {
                String aliasName = data[0];
                String pwd = data[1];
                String encPin = data[2];
                byte[] zpk = AKSNativeCryptoService.crypto(false, aliasName, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, DatatypeConverter.parseBase64Binary(pwd));
                byte[] pinByte = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, zpk, null, ByteUtil.hexStringToBytes(encPin));
                password = ByteUtil.binaryToHexString(pinByte).replaceAll("F", "");
            } else {
                final String alias = data[0];
                final String content = data[1];
                if (data[0] == null || data[0].length() == 0) {
                    password = content;
                } else {
                    Preconditions.checkIsBase64Data(content);
                    if ("JS".equals(data[2])) {
                        byte[] plain;
                        if ("APB_12_001".equals(alias)) {
                            final byte[] envData = DatatypeConverter.parseBase64Binary(content);
                            final byte[] encKey = ByteUtil.copy(envData, 0, 256);
                            final byte[] encData = ByteUtil.copy(envData, 256, envData.length - 256);
                            final byte[] aesKey = AKSNativeCryptoService.privateKeyDecrypt(alias, encKey);
                            plain = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, aesKey, null, encData);
                        } else {
                            final byte[][] keyData = PKIHelper.parseSMKeyboardData(content);
                            final byte[] key = this.privateDecryptBytes(alias, keyData[2]);
                            plain = this.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key, keyData[0], keyData[1]);
                        }
                        password = new String(AKSNativeCryptoService.checkOTP(isCheckOTP, plain));
                    } else {
                        password = new String(ByteUtil.hexStringToBytes(AKSNativeCryptoService.checkPWDForKeyboard(isCheckOTP, alias, content)));
                    }
                }
            }
            // A value matches when it equals the password exactly or, read as a regular
            // expression, matches the whole password; an invalid pattern gives false. For example
            // the pattern \d{6} is true for 123456 and false for 12345.
            for (String key : cond.keySet()) {
                if (password == null || "".equals(password)) {
                    result.put(key, false);
                } else {
                    String value = cond.get(key);
                    if (value == null || "".equals(value)) {
                        result.put(key, false);
                    } else if (value.equals(password)) {
                        result.put(key, true);
                    } else {
                        try {
                            Pattern pattern = Pattern.compile(value);
                            if (pattern.matcher(password).matches()) {
                                result.put(key, true);
                            } else {
                                result.put(key, false);
                            }
                        } catch (Exception e) {
                            result.put(key, false);
                        }
                    }
                }
            }
            return result;
        } catch (KeyException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            LOGGER.warn("AKS移动端安全键盘(原生&H5) 重置校验失败. Exception:" + e.getMessage(), e);
            throw e;
        } catch (Throwable t) {
            monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
            LOGGER.error("AKS移动端安全键盘(原生&H5) 重置校验失败.", t);
            throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(), AksExceptionEnum.AKS_99_99999.getDesc() + t + t.getMessage());
        } finally {
            this.report(monitorMessage);
        }
    }

    @Deprecated
    public byte[] getPwd(final String aliasName) throws KeyException {
        // Fetches an encrypted secret for the alias from the service and decrypts it with AES ECB
        // PKCS7, using the hex-decoded token as the key. The decryption goes through crypto, which
        // may itself call the service.
        Preconditions.validate(this.appID, aliasName);
        final byte[] pwd = this.cryptoDisService.getPwd(this.getTokenAndApiVersion(), this.appID, aliasName);
        return this.crypto(false, AlgEnum.ALG_AES, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, DatatypeConverter.parseHexBinary(this.getToken()), null, pwd);
    }

    @Deprecated
    public byte[] p1_sign_old(final String certAliasName, final byte[] srcData) throws KeyException {
        // Builds the signature input by hand: the SHA-256 of srcData with
        // AKSConstant.HASH_PREFIX_SHA256 in front. It is then private-key encrypted remotely when
        // online and natively otherwise or after a fallback-eligible failure. A failure to create
        // the digest is not an RpcException and becomes AKS_99_00020.
        Preconditions.validate(certAliasName);
        Preconditions.validate(srcData);
        Preconditions.checkCertAliasName(certAliasName);
        this.checkPermission();

        byte[] result;
        byte[] data = null;
        try {
            final MessageDigest md = MessageDigest.getInstance(DigestAlgEnum.ALG_SHA256.getCode());
            final byte[] shaData = md.digest(srcData);
            data = ByteUtil.joinBytes(AKSConstant.HASH_PREFIX_SHA256, shaData);
            if (this.isOnLine()) {
                result = this.cryptoDisService.private_encrypt(this.getTokenAndApiVersion(), this.appID, certAliasName, data);
            } else {
                result = this.offLinePrivateKeyEncrypt(certAliasName, data);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }
            LOGGER.warn("AKS转被动离线处理 ... P1签名. KeyException:{}", k.getMessage());
            result = this.offLinePrivateKeyEncrypt(certAliasName, data);
        } catch (Throwable t) {
            if (this.isRpcException(t)) {
                LOGGER.warn("AKS转被动离线处理 ... P1签名. RpcException:{}", t.getMessage());
                result = this.offLinePrivateKeyEncrypt(certAliasName, data);
            } else {
                LOGGER.error("An exception occured when p1_sign failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00020.getCode(), AksExceptionEnum.AKS_99_00020.getDesc() + t + t.getMessage());
            }
        }
        return result;
    }

	
    /**
     * Marks the device offline before the native private-key operation.
     */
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
    	// Verifies by recovering the signed block with the public key, remotely or natively, and
    	// comparing its hash part with a fresh digest of srcData. Signatures must be 128, 256 or
    	// 512 bytes. A supplied certificate with negative remaining validity gives AKS_99_00032.
    	Preconditions.validate(certAliasName);
		Preconditions.validate(srcData, p1Data);
		Preconditions.checkCertAliasName(certAliasName);
		
		AlgEnum keyAlg = CryptUtil.getAlgByAliasName(certAliasName);
    	Preconditions.checkEncryptedData(keyAlg, p1Data);
		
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
			// Prefixes are tried in order: standard SHA-256, the other SHA-256 prefix, SHA-1, then
			// MD5. The first match fixes both the digest algorithm and where the hash starts; for
			// a SHA-1 match, the bytes after the prefix must equal the 20-byte SHA-1 of srcData.
			// No match gives AKS_99_00022.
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
	    	byte[] digestData = md.digest(srcData);
	    	byte[] retData = ByteUtil.copy(deData, algPrefixLength, deData.length - algPrefixLength);
	    	return Arrays.equals(digestData, retData);
		} catch (NoSuchAlgorithmException e) {
			throw new KeyException(AksExceptionEnum.AKS_99_00026.getCode(), AksExceptionEnum.AKS_99_00026.getDesc(), e);
		}
	}
    
    /**
     * Marks the device offline before the native public-key decryption.
     */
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
        // The input must be Base64. A 32-byte random salt is encrypted natively under rsa_04_001.
        // SHA-256 is taken over SHA1_24's bytes followed by the salt, that digest is encrypted the
        // same way, and both are returned as Base64. Any exception gives success false instead of
        // throwing.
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
        // Decrypts the stored salt, recomputes SHA-256 of SHA1_24 plus salt and re-encrypts it.
        // login is true only when that re-encryption equals dbPW ignoring case, and errors give
        // login false.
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
        // Recovers the password with the local key when shaKey matches the alias hash, or with the
        // fetched key pair, and takes its SHA-1. It then salts and encrypts as in
        // encryptUserPwdForSHA1_24 and also returns the full SHA-1 as Base64. A missing key pair
        // leaves SHA1 null and gives success false.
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
    			// A SHA-1 digest is 20 bytes, whose Base64 text is 28 characters. Keeping the
    			// first 24 characters covers the first 18 bytes.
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
	
    /**
     * Derives SHA1_24 the same way as encryptUserPwdForSHA1_JS, then re-encrypts SHA-256(SHA1_24 +
     * decrypted salt) and compares the result with dbPW. A missing key pair or any error falls
     * through to login false.
     */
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
        // Uses the same four-character index as transEncryptUserPwdForKeyboard, with fixed aliases
        // APB_13_001 for "11" and APB_12_001 for "10"; a leading "0" hashes the content bytes
        // directly. Short data or an unknown index returns success false. The SHA-1 then goes
        // through the same SHA1_24, salt and encryption steps as the JS variant.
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

        // Verification counterpart of encryptUserPwdForSHA1_KeyBoard: the same index rules, then
        // the stored salt is decrypted and the re-encryption compared with dbPW. Every failure
        // returns login false.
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

		// The payment-code calls share one shape. After validation, an anonymous Paymark's doPay
		// builds a PayCode carrying appID, token and API version and calls the service, and run is
		// given the current token.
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
				// Calls driven by an OTP build the PayCode with an empty wallet id and carry the
				// code in optcode.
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

		// Any throwable other than KeyException is logged and replaced by AKS_99_00064.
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

	/**
	 * Fills the common PayCode fields. getToken is read again here, separately from the value
	 * handed to run.
	 */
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

		// Unlike the Paymark calls, the token is checked here directly, and null or empty gives
		// AKS_99_00003. user_id is sent Base64-encoded from its platform-charset bytes.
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
		// Uses type PayCode_JDPIN.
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

		// The first character of the reply is the type and the rest an encoded user id: type 1 is
		// Base64-decoded twice, any other type once. For example "1WVdKag==" decodes to YWJj and
		// then to abc, giving [1, abc]. A null or empty reply returns an empty list.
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
		// Native only. paycode must be exactly 19 digits, tweak_FK must be Base64 when present,
		// and encFK must suit the radix. paycode and encFK reach the native call as
		// platform-charset bytes, and the result is turned back into a string, or null.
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
			monitorMessage.head(MY_NAME, "getSeedByPayCode", appID, aliasName, null);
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

		// Same input rules as getSeedByPayCode. rate, verifyPin, sk, tweak and t are passed
		// unchecked to the native checkPayCode.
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
			monitorMessage.head(MY_NAME, "checkPayCode", appID, aliasName, null);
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

		// Expects JSON with an otp array of objects holding id, paycode and user_id, where paycode
		// and user_id are exactly 18 characters each. Each entry is sent on its own with id
		// Base64-encoded, so a bad entry stops the loop after earlier entries were already sent.
		// Failures while reading otp become AKS_99_00001.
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

		// Input longer than 64 bytes is split into a 32-byte wrapped key, a 32-byte wrapped second
		// key and the data; a 100-byte input leaves 36 bytes of data. The first key is unwrapped
		// with aliasName (ECB, PKCS7) and used as an SM4 key to unwrap the second, which then
		// SM4-decrypts the data, all natively.
		Preconditions.validate(aliasName);

		if (null == input || input.length <= 64) {
			throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "input.length <= 64");
		}

		MonitorMessage monitorMessage = new MonitorMessage();
		try {
			monitorMessage.head(MY_NAME, "decryptWBoxData", appID, aliasName, input.length);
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

		// Public form: decodes the Base64 input and uses alias SIG_04_001.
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
		// Decrypts the package report natively. The first 256 bytes hold the AES key wrapped for
		// APB_12_001, and the rest is AES CBC PKCS7 with AKSConstant.default_iv. The plaintext
		// name|h1[|h2] verifies when packageData maps name to a value equal to h1 ignoring case,
		// and h2 is empty or equals that same value. So pkg|ab|ab with pkg→AB is true and
		// pkg|ab|cd is false. Any error returns false.
		boolean verified = false;
		MonitorMessage monitorMessage = new MonitorMessage();
		try {
			monitorMessage.head(MY_NAME, "appVerify", appID, null, lengthOf(input));
			monitorMessage.tail(200, null, null);

			byte[] envData = DatatypeConverter.parseBase64Binary(input);
			byte[] encKey = ByteUtil.copy(envData, 0, 256);
			byte[] encData = ByteUtil.copy(envData, 256, envData.length - 256);

			byte[] keyBytes = AKSNativeCryptoService.privateKeyDecrypt("APB_12_001", encKey);
			byte[] data = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, keyBytes, AKSConstant.default_iv,
					encData);
			String plainText = new String(data);
			String[] tokens = plainText.split("\\|");
			if (tokens.length >= 2) {
				LOGGER.debug("tokens: {}", Arrays.toString(tokens));
				String name = tokens[0];
				String h1 = tokens[1];
				String h2 = "";
				if (tokens.length >= 3) {
					h2 = tokens[2];
				}

				if (packageData.containsKey(name) && h1.equalsIgnoreCase(packageData.get(name))) {
					verified = h2.length() <= 0 || h2.equalsIgnoreCase(packageData.get(name));
				}
			}
			return verified;
		} catch (Exception e) {
			monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
			LOGGER.error("An exception occured when appVerify failed.", e);
			return verified;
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
		// Defaults to SM4, ECB, PKCS7 and no IV.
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
		// Defaults to SM4, ECB, PKCS7 and no IV; must match how the file was encrypted.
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



    private void cryptoFile(boolean isEncrypt, String aliasName, String srcFilePath, String destFilePath,
        AlgEnum algEnum, ModeEnum modeEnum, PaddingEnum paddingEnum, byte[] iv) throws KeyException {
        // Streams a file through a JDK Cipher from PKIHelper.getCipherBC using a fresh random file
        // key. Only algorithm codes AES128, AES192, AES256 and SM4 are allowed, and NoPadding is
        // rejected. The source must exist and be readable; the destination is created if missing
        // and must be writable. These checks run before the alias check and checkPermission.
        if (srcFilePath == null || destFilePath == null || algEnum == null || modeEnum == null || paddingEnum == null) {
            throw new KeyException(AksExceptionEnum.AKS_99_00001.getCode(), AksExceptionEnum.AKS_99_00001.getDesc());
        }
        File srcFile = null;
        File destFile = null;
        if (!"AES128".equals(algEnum.getCode()) && !"AES192".equals(algEnum.getCode())
            && !"AES256".equals(algEnum.getCode()) && !"SM4".equals(algEnum.getCode())) {
            throw new KeyException(AksExceptionEnum.AKS_99_00082.getCode(), AksExceptionEnum.AKS_99_00082.getDesc());
        }
        if ("NoPadding".equals(paddingEnum.getCode())) {
            throw new KeyException(AksExceptionEnum.AKS_99_00083.getCode(), AksExceptionEnum.AKS_99_00083.getDesc());
        }
        srcFile = new File(srcFilePath);
        destFile = new File(destFilePath);
        if (!srcFile.exists() || !srcFile.canRead()) {
            throw new KeyException(AksExceptionEnum.AKS_99_00078.getCode(), AksExceptionEnum.AKS_99_00078.getDesc()
                + "srcFilePath = " + srcFilePath);
        }
        if (!destFile.exists()) {
            try {
                destFile.createNewFile();
            } catch (IOException e) {
                throw new KeyException(AksExceptionEnum.AKS_99_00079.getCode(), AksExceptionEnum.AKS_99_00079.getDesc()
                    + "destFilePath = " + destFilePath);
            }
        }
        if (!destFile.canWrite()) {
            throw new KeyException(AksExceptionEnum.AKS_99_00079.getCode(), AksExceptionEnum.AKS_99_00079.getDesc()
                + "destFilePath = " + destFilePath);
        }

        Preconditions.checkAliasName(aliasName);

        checkPermission();

        OutputStream out = null;
        InputStream is = null;
        CipherInputStream cis = null;
        try {
            Cipher cipher = PKIHelper.getCipherBC(algEnum, modeEnum, paddingEnum);
            is = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            if (isEncrypt) {
                // Encryption writes the file key, wrapped by encryptByVersion under aliasName, as
                // a header ahead of the encrypted content. CBC needs a non-null iv, because new
                // IvParameterSpec(null) throws, and that error becomes AKS_99_00081.
                java.security.Key fileKey = CryptUtil.generateKey(algEnum, CryptUtil.getKeyLength(algEnum));
                byte[] fileKeyEncrypt = encryptByVersion(aliasName, AKSConstant.DEFAULT_MODE_VERSION, CryptUtil.getPaddingByAliasName(aliasName),
                    fileKey.getEncoded());
                out.write(fileKeyEncrypt);
                if (ModeEnum.MODE_CBC.equals(modeEnum)) {
                    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                    cipher.init(Cipher.ENCRYPT_MODE, fileKey, ivParameterSpec);
                } else {
                    cipher.init(Cipher.ENCRYPT_MODE, fileKey);
                }
            } else {
                // the encrypted file key sits in front of the file content
                byte[] enkey = new byte[21 + CryptUtil.getEncryptedDataLength(aliasName, CryptUtil.getPaddingByAliasName(aliasName),
                    CryptUtil.getKeyLength(algEnum))];
                // Decryption reads a header of 21 plus CryptUtil.getEncryptedDataLength bytes for
                // the alias padding and key length, which must equal what encryptByVersion wrote;
                // a shorter read gives AKS_99_00080. The unwrapped bytes become a SecretKeySpec
                // for the algorithm.
                int n = is.read(enkey, 0, enkey.length);
                if (n < enkey.length) {
                    throw new KeyException(AksExceptionEnum.AKS_99_00080.getCode(), AksExceptionEnum.AKS_99_00080.getDesc());
                }
                byte[] key = decryptByVersion(aliasName, AKSConstant.DEFAULT_MODE, CryptUtil.getPaddingByAliasName(aliasName), null,
                    enkey);

                java.security.Key fileKey = new SecretKeySpec(key, CryptUtil.getAlgorithmString(algEnum));
                if (ModeEnum.MODE_CBC.equals(modeEnum)) {
                    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                    cipher.init(Cipher.DECRYPT_MODE, fileKey, ivParameterSpec);
                } else {
                    cipher.init(Cipher.DECRYPT_MODE, fileKey);
                }
            }
            // Copies in 10 MiB chunks (10 * 1024 * 1024 = 10,485,760 bytes) through the
            // CipherInputStream, which applies the final block when the source ends.
            byte[] buffer = new byte[10 * 1024 * 1024];
            cis = new CipherInputStream(is, cipher);

            int length;
            while ((length = cis.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (Exception e) {
            LOGGER.error("An exception occurred when cryptoFile failed.", e);
            throw new KeyException(AksExceptionEnum.AKS_99_00081.getCode(), AksExceptionEnum.AKS_99_00081.getDesc() + e
                + e.getMessage());

        } finally {
            // Closing the CipherInputStream also closes the file stream it wraps, so is is closed
            // directly only when cis was never created. Close errors are ignored.
            if (cis != null) {
                try {
                    cis.close();
                } catch (IOException e) {
                    cis = null;
                }
            } else if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    is = null;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    out = null;
                }
            }
        }
    }

    /**
     * 防刷验证服务
     *
     * @param domain         域名
     * @param uri            相对url
     * @param uid            用户id
     * @param userIp         用户ip
     * @param signData       签名参数拼接
     * @param signature      签名值
     * @param nonce          一次性随机数
     * @param periodOfValidity 签名数据的有效时间范围
     * @param interval       时间间隔
     * @return antiRush活动防刷结果，降级时返回null
     */
    public String antiRush(String domain, String uri, String uid, String userIp, String signData, String signature,
        String nonce, int periodOfValidity, int interval) {
        // Remote only. Fallback-eligible KeyExceptions and RpcExceptions return null, and other
        // failures become AKS_99_00085. The monitor tail records the result text on success.
        Preconditions.validate(domain, uri, signData, signature, nonce);
        checkPermission();
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "antiRush", appID, null, signData.getBytes().length);
            String result = cryptoDisService.antiRush(getTokenAndApiVersion(), appID, domain, uri, uid, userIp, signData, signature, nonce,
                periodOfValidity, interval);
            monitorMessage.tail(200, null, result);
            return result;
        } catch (KeyException k) {
            monitorMessage.tail(500, k.getClass().getName(), k.getMessage());
            if (AKSConstant.errorcodes.contains(k.getCode())) {
                LOGGER.warn("活动防刷 降级处理 ... KeyException:{}", k.getMessage());
                return null;
            }
            throw new KeyException(AksExceptionEnum.AKS_99_00085.getCode(), AksExceptionEnum.AKS_99_00085.getDesc()
                + "KeyException:" + k.getMessage());
        } catch (Throwable t) {
            monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
            if (isRpcException(t)) {
                LOGGER.warn("活动防刷 降级处理. RpcException:{}", t.getMessage());
                return null;
            }
            LOGGER.error("An exception occured when antiRush failed.", t);
            throw new KeyException(AksExceptionEnum.AKS_99_00085.getCode(), AksExceptionEnum.AKS_99_00085.getDesc() + t + t.getMessage());
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * Groups consecutive characters of the same UTF-8 width, 1 or 3 bytes, and passes each group
     * to the native ciphertextIndex with the app's handle. Characters of any other width are
     * copied unchanged and end the current group. For "ab中c" the native call runs three times: for
     * "ab", for "中" and for "c".
     */
    public String indexingWordByFPE(String srcData) {
        Preconditions.validate(srcData);
        checkPermission();
        StringBuilder stringBuilder = new StringBuilder();
        // indexHandle is filled by init; a handle of zero or below gives AKS_99_00088.
        long handle = indexHandle.get(appID);
        if (handle <= 0) {
            throw new KeyException(AksExceptionEnum.AKS_99_00088.getCode(), AksExceptionEnum.AKS_99_00088.getDesc());
        }
        int size = -1;
        byte[] round = new byte[0];
        for (int i = 0; i < srcData.length(); i++) {
            byte[] charBytes = srcData.substring(i, i + 1).getBytes(Charset.forName("UTF-8"));
            if (charBytes.length == 1 || charBytes.length == 3) {
                if (size < 0) {
                    size = charBytes.length;
                    round = charBytes;
                } else {
                    if (size == charBytes.length) {
                        round = ByteUtil.joinBytes(round, charBytes);
                    } else {
                        String roundString = new String(AKSNativeCryptoService.ciphertextIndex(handle, round, size),
                            Charset.forName("UTF-8"));
                        stringBuilder.append(roundString);
                        size = charBytes.length;
                        round = charBytes;
                    }
                }
            } else {
                if (round.length != 0) {
                    String roundString = new String(AKSNativeCryptoService.ciphertextIndex(handle, round, size),
                        Charset.forName("UTF-8"));
                    stringBuilder.append(roundString);
                    size = -1;
                    round = new byte[0];
                }

                stringBuilder.append(new String(charBytes, Charset.forName("UTF-8")));
            }
        }

        if (round.length != 0) {
            String roundString = new String(AKSNativeCryptoService.ciphertextIndex(handle, round, size), Charset.forName("UTF-8"));
            stringBuilder.append(roundString);
        }

        return stringBuilder.toString();
    }

    /**
     * 获取用于防刷2的密钥
     *
     * @param certAliasName 证书别名
     * @return 证书国密公钥的小写十六进制形式
     * @throws KeyException AKS异常
     */
    public String antiRush2Key(String certAliasName) throws KeyException {
        // Drops the first 12 characters of the SM public-key string, Base64-decodes the rest and
        // returns it as lowercase hex.
        String key = getSMPublicKeyByAlias(certAliasName);
        return DatatypeConverter.printHexBinary(DatatypeConverter.parseBase64Binary(key.substring(12))).toLowerCase();
    }

    /**
     * 根据密钥版本号和用户名获取防刷2数据
     *
     * @param certAliasName 证书别名
     * @param version       密钥版本号
     * @param name          用户名
     * @return 防刷2数据，降级时返回null
     * @throws KeyException AKS异常
     */
    public String antiRush2JS(String certAliasName, String version, String name) throws KeyException {
        // Remote only. Degraded cases fall through to null, and other failures become
        // AKS_99_00085.
        Preconditions.validate(certAliasName);
        Preconditions.checkCertAliasName(certAliasName);
        checkPermission();
        try {
            return cryptoDisService.antiRush2JS(getTokenAndApiVersion(), appID, certAliasName, version, name);
        } catch (KeyException k) {
            if (AKSConstant.errorcodes.contains(k.getCode())) {
                LOGGER.warn("活动防刷2 降级处理 ... KeyException:{}", k.getMessage());
            } else {
                throw new KeyException(AksExceptionEnum.AKS_99_00085.getCode(), AksExceptionEnum.AKS_99_00085.getDesc()
                    + "KeyException:" + k.getMessage());
            }
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("活动防刷2 降级处理. RpcException:{}", t.getMessage());
            } else {
                LOGGER.error("An exception occured when antiRush2 failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00085.getCode(), AksExceptionEnum.AKS_99_00085.getDesc()
                    + t + t.getMessage());
            }
        }
        return null;
    }

    /**
     * 防刷验证服务2
     *
     * @param domain         域名
     * @param uri            相对url
     * @param uid            用户id
     * @param userIp         用户ip
     * @param signData       签名参数拼接
     * @param signature      签名值
     * @param nonce          一次性随机数
     * @param periodOfValidity 签名数据的有效时间范围
     * @param interval       时间间隔
     * @return antiRush2活动防刷结果，降级时返回null
     */
    public String antiRush2(String domain, String uri, String uid, String userIp, String signData, String signature,
        String nonce, int periodOfValidity, int interval) {
        // Same handling as antiRush, calling the service's antiRush2.
        Preconditions.validate(domain, uri, signData, signature, nonce);
        checkPermission();
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "antiRush2", appID, null, signData.getBytes().length);
            String result = cryptoDisService.antiRush2(getTokenAndApiVersion(), appID, domain, uri, uid, userIp, signData, signature,
                nonce, periodOfValidity, interval);
            monitorMessage.tail(200, null, result);
            return result;
        } catch (KeyException k) {
            monitorMessage.tail(500, k.getClass().getName(), k.getMessage());
            if (AKSConstant.errorcodes.contains(k.getCode())) {
                LOGGER.warn("活动防刷2 降级处理 ... KeyException:{}", k.getMessage());
                return null;
            }
            throw new KeyException(AksExceptionEnum.AKS_99_00085.getCode(), AksExceptionEnum.AKS_99_00085.getDesc()
                + "KeyException:" + k.getMessage());
        } catch (Throwable t) {
            monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
            if (isRpcException(t)) {
                LOGGER.warn("活动防刷2 降级处理. RpcException:{}", t.getMessage());
                return null;
            }
            LOGGER.error("An exception occured when antiRush2 failed.", t);
            throw new KeyException(AksExceptionEnum.AKS_99_00085.getCode(), AksExceptionEnum.AKS_99_00085.getDesc() + t + t.getMessage());
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * 从密文中获取加密密钥的别名
     *
     * @param ciphertext 密文
     * @return 加密密钥的别名
     */
    public String getKeyAliasFromCipherText(String ciphertext) {
        // Asks the service when online. Offline, or after a fallback-eligible failure, the native
        // ciphertextKeyAlias reads the alias from the ciphertext. verifyUserPwdForSM treats a null
        // result as a salt from the history scheme.
        Preconditions.validate(ciphertext);
        Preconditions.checkIsBase64Data(ciphertext);
        try {
            if (isOnLine()) {
                return cryptoDisService.getKeyAliasFromCipherText(getTokenAndApiVersion(), appID, ciphertext);
            }
        } catch (KeyException k) {
            if (AKSConstant.errorcodes.contains(k.getCode())) {
                LOGGER.warn("获取密文数据加密的秘钥别名 降级处理 ... KeyException:{}", k.getMessage());
                setOffLineStatus();
            } else {
                throw k;
            }
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("获取密文数据加密的秘钥别名 降级处理. RpcException:{}", t.getMessage());
                setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when getKeyAliasFromCipherText failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00091.getCode(), AksExceptionEnum.AKS_99_00091.getDesc() + t
                    + t.getMessage());
            }
        }
        return AKSNativeCryptoService.ciphertextKeyAlias(ciphertext);
    }

    /**
     * 使用证书别名重置用户密码
     *
     * @param certAliasName 证书别名
     * @param aksWebData    国密加密的web数据，SM4_CBC/PKCS5加密的密码及SM2加密的SM4密钥
     * @return 加密后的密码和盐
     * @throws KeyException AKS异常
     */
    public EncryptPWResponse resetUserPwdForSM(String certAliasName, String aksWebData) {
        // Decrypts the SM web data and draws a 32-byte random salt, which is encrypted with
        // encryptBytesByVersion under rsa_05_001. SM3 is taken over the plaintext followed by the
        // salt via digestByte, and that hash is encrypted the same way. Returns both as Base64.
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "resetUserPwdForSM", appID, certAliasName, lengthOf(aksWebData));
            monitorMessage.tail(200, null, null);
            EncryptPWResponse response = new EncryptPWResponse();
            Preconditions.validate(certAliasName, aksWebData);
            Preconditions.checkAliasName(certAliasName, AlgEnum.ALG_SM2);
            Preconditions.checkIsBase64Data(aksWebData);
            checkPermission();
            byte[][] data = PKIHelper.parseSMWebData(aksWebData);
            byte[] key = privateDecryptBytes(certAliasName, data[3]);
            byte[] plain = crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key, data[1], data[2]);
            byte[] salt = new byte[32];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            String enSalt = DatatypeConverter.printBase64Binary(encryptBytesByVersion("rsa_05_001", AKSConstant.DEFAULT_MODE_VERSION,
                CryptUtil.getPaddingByAliasName("rsa_05_001"), salt));
            byte[] keys = digestByte(DigestAlgEnum.ALG_SM3, ByteUtil.joinBytes(plain, salt));
            String pw = DatatypeConverter.printBase64Binary(encryptBytesByVersion("rsa_05_001", AKSConstant.DEFAULT_MODE_VERSION,
                CryptUtil.getPaddingByAliasName("rsa_05_001"), keys));
            response.setSuccess(true);
            response.setCryptPW(pw);
            response.setCryptSalt(enSalt);
            return response;
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * 校验国密加密的用户密码
     *
     * @param certAliasName 证书别名
     * @param aksWebData    国密加密的web数据，SM4_CBC/PKCS5加密的密码及SM2加密的SM4密钥
     * @param dbPW          库中保存的加密密码，兼容历史密码
     * @param cryptSalt     加密的盐
     * @return 登录密码是否一致
     */
    public EncryptPWResponse verifyUserPwdForSM(String certAliasName, String aksWebData, String dbPW, String cryptSalt)
        throws KeyException {
        // For a salt with a readable key alias, the salt and dbPW are both decrypted with
        // decryptBytesByVersion. login is true when the decrypted stored hash equals SM3 of
        // plaintext plus salt, byte for byte. A salt without one goes to verifyUserPwdForHistory.
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "verifyUserPwdForSM", appID, certAliasName, lengthOf(aksWebData));
            monitorMessage.tail(200, null, null);
            EncryptPWResponse response = new EncryptPWResponse();
            Preconditions.validate(certAliasName, aksWebData, dbPW, cryptSalt);
            Preconditions.checkAliasName(certAliasName, AlgEnum.ALG_SM2);
            Preconditions.checkIsBase64Data(aksWebData, dbPW, cryptSalt);
            checkPermission();
            byte[][] data = PKIHelper.parseSMWebData(aksWebData);
            byte[] key = privateDecryptBytes(certAliasName, data[3]);
            byte[] plain = crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key, data[1], data[2]);
            if (getKeyAliasFromCipherText(cryptSalt) == null) {
                return verifyUserPwdForHistory(plain, dbPW, cryptSalt);
            }
            byte[] salt = decryptBytesByVersion("rsa_05_001", DatatypeConverter.parseBase64Binary(cryptSalt));
            byte[] pw = decryptBytesByVersion("rsa_05_001", DatatypeConverter.parseBase64Binary(dbPW));

            byte[] keys = digestByte(DigestAlgEnum.ALG_SM3, ByteUtil.joinBytes(plain, salt));
            response.setSuccess(true);
            response.setLogin(Arrays.equals(pw, keys));
            response.setCryptPW(dbPW);
            return response;
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * History scheme: SHA-1 of the plaintext, keeping the first 24 Base64 characters, then SHA-256
     * with the salt decrypted natively under rsa_04_001. The result is re-encrypted and compared
     * with dbPW through checkPWResponse, as in verifyUserPwdForSHA1_JS.
     */
    private EncryptPWResponse verifyUserPwdForHistory(byte[] plain, String dbPW, String dbSalt) {
        byte[] SHA1 = digestByte(DigestAlgEnum.ALG_SHA1, plain);
        String SHA1_24 = DatatypeConverter.printBase64Binary(SHA1).substring(0, 24);
        byte[] salt = AKSNativeCryptoService.crypto(false, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null,
            DatatypeConverter.parseBase64Binary(dbSalt));
        byte[] keys = digestByte(DigestAlgEnum.ALG_SHA256, ByteUtil.joinBytes(SHA1_24.getBytes(), salt));
        byte[] pw = AKSNativeCryptoService.crypto(true, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, keys);
        return checkPWResponse(DatatypeConverter.printBase64Binary(pw), dbPW, null);
    }

}
