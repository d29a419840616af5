/*
 * Wraps a native crypto library behind static Java methods for symmetric and FF1 encryption,
 * envelopes, signatures, hashing, password handling, pay codes and key loading. On Linux, the
 * static initializer picks a home directory, writes two log config files and copies the bundled
 * shared library there under a per-process name. It then loads that copy and calls native init,
 * which sets the flag checked by checkEnv. Each public wrapper validates its arguments and calls
 * one native method. It then strips a 4-byte error-code prefix from the reply, turning a non-zero
 * code into a KeyException whose code is "AKS99" followed by the number.
 */
package com.talrinor.key.server.jni;

import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.CertCache;
import com.talrinor.key.server.model.DigestAlgEnum;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.model.RadixEnum;
import com.talrinor.key.server.util.AKSCertInfo;
import com.talrinor.key.server.util.ByteUtil;
import com.talrinor.key.server.util.CryptUtil;
import com.talrinor.key.server.util.DatatypeConverter;
import com.talrinor.key.server.util.EncryptUtil;
import com.talrinor.key.server.util.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static. The static initializer must finish before any native method is usable,
 * and most public methods call checkEnv first so that they fail with a KeyException rather than
 * reaching an unloaded library.
 */
public class AKSNativeCryptoService {

    /**
     * Shared logger; several wrappers log the failing input (Base64 of bytes, a string, or only a
     * length) before throwing.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(AKSNativeCryptoService.class);
    // Linux?
    public static boolean isLinuxSystem = false;
    /**
     * Becomes true only when the library was copied, loaded and native init returned 0; any
     * exception during class loading leaves it false.
     */
    private static boolean isJNIInit = false; /// 标记JNI是否初始化OK

    /**
     * Picks the working directory. It tries the aks.file.home property first, then falls back to
     * user.home. Under the chosen base the first candidate is "aks". If that path exists but is a
     * plain file, the next candidate becomes "aks" plus the md5Hex of the previous candidate's
     * name, and the loop repeats until it finds an existing directory or a missing path, which it
     * creates.
     */
    private static String getAKSHomeDir()
    {
        // 1.优先使用aks.file.home下的目录
        String home = System.getProperty("aks.file.home");
        // An unset or empty aks.file.home skips this block and goes straight to user.home.
        if (null != home && 0 != home.length())
        {
            String tmpPath = "aks";
            File baseDir = new File(home, tmpPath);

            while (true)
            {
                if (baseDir.exists())
                {
                    if (!baseDir.isDirectory())
                    {
                        // Hashing the previous candidate name makes each retry name differ from
                        // the last, so the loop moves on rather than testing the same file again.
                        tmpPath = "aks" + EncryptUtil.md5Hex(tmpPath.getBytes());
                        baseDir = new File(home, tmpPath);
                        continue;
                    }
                }
                else
                {
                    // If mkdirs fails under aks.file.home, the break leaves this loop and the
                    // method falls through to the user.home branch instead of returning an
                    // uncreated path.
                    boolean ret = baseDir.mkdirs(); ///< 创建目录
                    if (!ret)
                    {
                        break;
                    }
                }

                return baseDir.getAbsolutePath();
            }
        }

        // 2.否则使用user.home下的目录
        home = System.getProperty("user.home");
        String tmpPath = "aks";
        File baseDir = new File(home, tmpPath);

        // Same candidate search as above but under user.home. This branch returns the path after
        // calling mkdirs whether or not the directory could be created.
        while (true)
        {
            if (baseDir.exists())
            {
                if (!baseDir.isDirectory())
                {
                    tmpPath = "aks" + EncryptUtil.md5Hex(tmpPath.getBytes());
                    baseDir = new File(home, tmpPath);
                    continue;
                }
            }
            else
            {
                baseDir.mkdirs();
            }

            return baseDir.getAbsolutePath();
        }
    }

    /**
     * Creates the directory and any missing parents. An empty path does nothing, and an existing
     * directory is left as it is.
     */
    private static void mkdir(String path) {
        File dir=null;
        if(!path.isEmpty()){
            dir = new File(path);
            if(!dir.exists()){
                dir.mkdirs();
            }
        }
    }

    static {

        // Runs once when the class is loaded. The OS name decides isLinuxSystem, and only on Linux
        // does the native library get installed and initialized. On other systems the name and
        // architecture are just logged, and every checkEnv call later throws.
        Properties props = System.getProperties();
        String os_name = props.getProperty("os.name");
        String os_arch = props.getProperty("os.arch");
        isLinuxSystem = "Linux".equalsIgnoreCase(os_name);
        if (!isLinuxSystem) {
            LOGGER.info("os name is {}", os_name);
            LOGGER.info("os arch is {}", os_arch);
        }

        // 从classpath根路径加载so资源
        if (isLinuxSystem) {
            InputStream in = null;
            FileOutputStream out = null;
            String so_name ="/libCryptoJNI";
            // On aarch64 the resource name becomes "/libCryptoJNI-arm", so the matching ".so" from
            // the classpath root is used.
            if("aarch64".equalsIgnoreCase(os_arch)) {
                so_name += "-arm";
            }
            try {
                //1.获取基本配置路径
                String basePath = AKSNativeCryptoService.getAKSHomeDir();
                String jvmName = ManagementFactory.getRuntimeMXBean().getName() ;
                // The runtime name has the form "pid@host"; for example "12345@node1" gives
                // "12345", which becomes part of the copied library's file name.
                String pid = jvmName.split("@")[0];
                // The URL is only logged. If the resource is missing, getResource returns null and
                // the resulting exception is caught below, leaving JNI uninitialized.
                String url = AKSNativeCryptoService.class.getResource(so_name+".so").getPath();

                //2.将so拷贝到配置路径中
                String so_name_with_pid = String.format("%s%s_%s.so",basePath,so_name,pid);
                // Example: basePath "/home/u/aks", name "/libCryptoJNI" and pid "12345" give
                // "/home/u/aks/libCryptoJNI_12345.so". Because the pid is in the name, processes
                // sharing one directory each write and load their own copy.
                File dll = new File(so_name_with_pid);
                byte[] buf = new byte[1024];


                LOGGER.info("libCryptoJNI.so path is:{}",url);
                LOGGER.info("libCryptoJNI.so confing path is:{}",basePath);

                //2.1生成日志配置文件
                File log_conf = new File(basePath,"aks_front_api.conf");
                // The front API log config is deleted and rewritten on every start, so its
                // contents always follow the current basePath.
                if(log_conf.exists()){
                    log_conf.delete();
                }
                // The text refers to basePath for the rotation lock file and for the log file and
                // its rotated names, so the log lands next to the library copy.
                String log_config_str = new StringBuilder()
                        .append("[global]\n")
                        .append("rotate lock file = ")
                        .append(basePath)
                        .append("/aks_log.lock\n")
                        .append("[formats]\n")
                        .append("aks_default_fmt = \"%d(%F.%T).%ms [%p-%T]\t%V\t%F\t- (%us) %L\t%m%n\"\n")
                        .append("[rules]\n")
                        .append("aks_log.* \"")
                        .append(basePath)
                        .append("/aks_front_api.log\", 100MB * 5 ~ \"")
                        .append(basePath)
                        .append("/aks_front_api.log.#r\"; aks_default_fmt\n")
                        .toString();
                try (FileOutputStream log_config_out = new FileOutputStream(log_conf)) {
                    log_config_out.write(log_config_str.getBytes());
                }

                //2.2创建日志路径
                String log_config_path = basePath + "/log";
                // Creates basePath/log, which the aksclient.conf written below names as the native
                // log_path.
                mkdir(log_config_path);

                //2.3创建后台日志配置文件
                log_config_path = basePath + "/conf";
                // log_config_path is reassigned to basePath/conf here, and that later value is
                // what native init receives.
                mkdir(log_config_path);

                log_conf = new File(log_config_path,"aksclient.conf");
                if(log_conf.exists()){
                    log_conf.delete();
                }
                // A single section whose log_path points to the log directory created above.
                log_config_str = "[aks_client]\nlog_path=" + basePath + "/log\n";
                try (FileOutputStream log_config_out = new FileOutputStream(log_conf)) {
                    log_config_out.write(log_config_str.getBytes());
                }

                //2.4拷贝so文件到配置路径中
                in = AKSNativeCryptoService.class.getResource(so_name+".so").openStream();
                out = new FileOutputStream(dll);
                int i = 0;
                while ((i = in.read(buf)) != -1) {
                    out.write(buf, 0, i);
                }

                // The copy is removed at normal JVM exit; the library stays loaded until then.
                dll.deleteOnExit();

                //3.加载拷贝的so文件
                System.load(dll.toString());
                // init gets the conf directory (for example "/home/u/aks/conf"); only a return of
                // 0 marks JNI as ready.
                isJNIInit  = (0 == AKSNativeCryptoService.init(log_config_path));
                LOGGER.info("JNI库初始化状态 {}",isJNIInit?"成功":"失败");
            } catch (Exception e) {
                // Any failure above, including a missing resource or an I/O error, is only logged.
                // Class loading still succeeds and isJNIInit stays false.
                LOGGER.error(AksExceptionEnum.AKS_99_00013.getDesc(), e);
            } finally{
                // Closes the resource stream and the library copy's stream; the two config-file
                // writers are closed by their own try-with-resources blocks.
                try {
                    if (null != in) {
                        in.close();
                    }

                    if (null != out) {
                        out.close();
                    }
                } catch (IOException e) {
                    LOGGER.error(AksExceptionEnum.AKS_99_00007.getDesc(), e);
                }
            }
        }

    }

    /**
     * Returns 0 on success, as tested by the static initializer. Its argument is the conf
     * directory.
     */
    private static native int init(String confPath);

    /**
     * Like most native byte[] methods here, the reply is read by the wrappers as a 4-byte error
     * code followed by either the payload or an error message.
     */
    private static native byte[] parseCert(String certB64);

    /**
     * The alias bytes name a key held by the native side; alg, mode and padding are integer codes
     * produced by CryptUtil.
     */
    private static native byte[] encrypt(int alg, int mode, int padding, byte[] aliasName, byte[] iv, byte[] srcData);

    private static native byte[] decrypt(int alg, int mode, int padding, byte[] aliasName, byte[] iv, byte[] srcData);

    private static native int putKey(String token, String aliasName, byte[] value);

    private static native void deleteKey(String aliasName);

    private static native byte[] encryptUserPW(String userID, String PW, byte[] salt16, byte[] salt32, String pwkeyAlias, String hashKeyAlias);

    private static native byte[] encryptUserPasswordMD5(String userID, byte[] MD5Value, byte[] salt16, byte[] salt32, String pwkeyAlias, String hashKeyAlias);

    private static native int checkUserPW(String userID, String PW, byte[] secureValue, String pwkeyAlias, String hashKeyAlias);

    // 握手到前置
    public static native byte[][] handshakeToMobile(String aliasName, byte[] jdpinAlias, byte[] appidAlias, long keepaliveTime, byte[] clientRand);
    // 解析前置请求信息
    public static native byte[][] decodeMoblieMessage(String aliasName, byte[] jdpinAlias, byte[] appidAlias, long keepaliveTime, int count, boolean isClean, byte[] serialNo, byte[] sd_ebusiness);
    // 加密返回前置信息
    public static native byte[][] encodeServerMessage(String aliasName, byte[] jdpinAlias, byte[] appidAlias, byte[] dgst);
    // 前置会话过期
    public static native byte[][] sessionExpiredToMobile();

    ///< P7解密
    private static native byte[] decryptSignedEnvelop(byte[] aliasName, byte[] srcData);

    ///< P7加密
    private static native byte[] encryptSignedEnvelop(byte[] aliasName, byte[] recipCert, byte[] reqCert, int envelopSymmAlg, byte[] srcData, int isFmtGM);

    private static native byte[] private_key_decrypt(byte[] aliasName, byte[] srcData);

    private static native byte[] private_key_encrypt(byte[] aliasName, byte[] srcData);

    private static native byte[] public_key_decrypt(byte[] aliasName, byte[] recipCert, byte[] srcData);

    private static native byte[] public_key_encrypt(byte[] aliasName, byte[] recipCert, byte[] srcData);

    private static native byte[] getPublicKey(byte[] aliasName, boolean isDerEncoder);

    private static native byte[] getPublicKeyN(byte[] aliasName);

    //用户密码相关
    private static native byte[] encryptPassword(byte[] alias_symm, byte[] alias_asym, byte[] in_data);

    private static native byte[] verifyPassword(byte[] alias_symm, byte[] alias_asym, byte[] encryptedAksPin, byte[] encryptedSalt);

    private static native byte[] p7Sign(byte[] aliasName, boolean isDataFmt, byte[] signedCert, byte[] srcData, boolean isFmtGM);

    private static native byte[] p7Verify(boolean isDataFmt, byte[] signedData, byte[] srcData);

    private static native byte[] cleanPassword(byte[] aliasName, byte[] jdpin, byte[] pw);

    private static native byte[] resetPasswordByMD5(byte[] aliasName, byte[] jdpin, byte[] pwdHashHex);
    private static native byte[] resetPasswordByAKS(byte[] alias_symm, byte[] alias_asym, byte[] jdpin_appid, byte[] encryptedAksPin);
    private static native byte[] checkPasswordByMD5(byte[] aliasName, byte[] jdpin, byte[] pwdHashHex, byte[] salt, byte[] pw);
    private static native byte[] checkPasswordByAKS(byte[] alias_symm, byte[] alias_asym, byte[] jdpin_appid, byte[] encryptedAksPin, byte[] salt, byte[] pwd);

    private static native byte[] encryptEvpWithSymm(int alg, int mode, int padding, byte[] rand_iv,
                                                    int evpSymmAlg, byte[] recipCert, byte[] srcData,
                                                    int isFmtGM);

    private static native byte[] decryptEvpWithSymm(byte[] aliasName, int alg, int mode, int padding,
                                                    byte[] rand_iv, byte[] evp, byte[] srcData);


    private static native byte[] encryptEnvelop(int evpSymmAlg, byte[] recipCert, byte[] srcData, int isFmtGM);

    private static native byte[] decryptEnvelop(byte[] aliasName, byte[] srcData);

    private static native byte[] decryptWithAsym(byte[] aliasName, byte[] serverSessionKey, byte[] jdepinKeyPair,
                                                 byte[] srcSessionKey, int alg, int mode, int padding,
                                                 byte[] iv, byte[] srcData);

    private static native byte[] decryptWithAsym_offline(byte[] aliasName, byte[] srcSessionKey, int alg, int mode, int padding,
                                                         byte[] iv, byte[] srcData);

    private static native byte[] encryptByFF1(byte[] aliasName, int radix, byte[] tweak, byte[] srcData);

    private static native byte[] decryptByFF1(byte[] aliasName, int radix, byte[] tweak, byte[] srcData);

    private static native byte[] chkPayCode(byte[] jdpin, int radix, byte[] user_id, byte[] payCode, int input_len, byte[] paycodePin, byte[] ek, byte[] sk_fk, byte[] sk_fk_seed, long t);

    private static native byte[] getSeedByPayCode(byte[] jdpin, int radix, byte[] user_id, byte[] payCode, byte[] sk_fk, byte[] sk_fk_seed);

    ///< 对称加解密
    private static native byte[] encrypt_ex(int alg, int mode, int padding, byte[] key, byte[] iv, byte[] srcData);

    private static native byte[] decrypt_ex(int alg, int mode, int padding, byte[] key, byte[] iv, byte[] srcData);

    ///< 新私钥解密
    private static native byte[] private_key_decrypt_ex(byte[] key, byte[] srcData);

    ///< 握手到前置
    public static native byte[][] handshakeToMobile2(String aliasName, String rand_sign, byte[] jdpinAlias, byte[] appidAlias, long keepaliveTime, byte[] clientRand, int deviceId);

    ///< 解析前置请求信息
    public static native byte[][] decodeMoblieMessage2(String aliasName, String rand_sign, byte[] jdpinAlias, byte[] appidAlias, long keepaliveTime, int count, boolean isClean, byte[] serialNo, byte[] sd_ebusiness);

    ///< 新APP用户密码相关
    private static native byte[] encryptPassword_ex(byte[] alias_symm, byte[] asym_key, byte[] in_data);

    private static native byte[] verifyPassword_ex(byte[] alias_symm, byte[] asym_key, byte[] encryptedAksPin, byte[] encryptedSalt);

    private static native byte[] resetPasswordByAKS_ex(byte[] alias_symm, byte[] asym_key, byte[] jdpin_appid, byte[] encryptedAksPin);

    private static native byte[] checkPasswordByAKS_ex(byte[] alias_symm, byte[] asym_key, byte[] jdpin_appid, byte[] encryptedAksPin, byte[] salt, byte[] pwd);

    ///< 安全键盘解密
    private static native byte[] checkPassword(boolean isCheckOTP, String aliasName, String encryptedAksPin);

    ///< HMAC
    private static native byte[] hmac(String aliasName, int alg, byte[] in);

    ///< 单向HASH
    private static native byte[] hash_handle(int alg, byte[] in);

    ///< XkeyIndex
    private static native byte[] createIndex(String aliasName, int alg,  byte[] in);

    ///< 密钥托管对称加解密
    private static native byte[] symm_encrypt(byte[] aliasName, int alg, int mode, int padding, byte[] iv, byte[] srcData, byte[] nonce);

    private static native byte[] symm_decrypt(byte[] aliasName, int alg, int mode, int padding, byte[] iv, byte[] srcData, byte[] nonce);

    /// OTP动态密码校验
    private static native int checkOTP(byte[] OTP, byte[] pinBlock);

    //P1单向签名验签
    private static native byte[] p1Sign(byte[] aliasName, byte[] srcData);

    private static native byte[] p1_Verify(String signedDataB64, String signedCertB64, byte[] srcData);

    ///< P1根证书导入
    private static native int addRootCert(String rootCertB64);

    /// 判断是否为国密信封
    private static native boolean isSM2Evp(String srcData);

    ///< 反欺诈
    private static native String[] antiCheatForSdk(String extInfo);

    ///< 芯片列表
    private static native byte[] login(String appid, String addressList, String sysid, int timeoutMs, int family, List<String> keys);
    private static native byte[] getKeys(String appid, List<String> keys, List<CertCache> certs);

    ///< hsmsys列表
    private static native byte[] loginByHsmsys(String appid, String addressList, int timeoutMs, List<String> keys);
    private static native byte[] getKeysByHsmsys(String appid, List<String> keys, List<CertCache> certs);

    ///< XkeyIndex
    private static native long addKey(String appid);

    private static native byte[] encryptIndex(long handle, byte[] in_data, int segment_len);

    public static native byte[][] handshakeToMobile3(String version, String aliasName, String rand_sign, String jdpinAlias,
                                                     byte[] appidSign, byte[] timestamp, long keepaliveTime, byte[] clientRand, int deviceId);
    public static native byte[][] decodeMoblieMessage3(String version, String aliasName, String rand_sign, String jdpinAlias,
                                                       byte[] appidSign, byte[] timestamp, long keepaliveTime, int count, boolean isClean, byte[] serialNo, byte[] sd_ebusiness);
    public static native byte[][] encodeServerMessage3(String clean, String aliasName, byte[] dgst, byte[] msig, byte[] mserial);
    private static native byte[] getKeyAliasFromCiphertext(byte[] src_data);

    ///< HMAC（按密钥别名）
    private static native byte[] hmac2(String aliasName, int alg, byte[] in);

    /**
     * Guard at the start of almost every public wrapper. It throws AKS_99_99970 when not on Linux
     * and AKS_99_99971 when the library failed to load or init, in that order, so a non-Linux host
     * always gets the first code.
     */
    private static void checkEnv() throws KeyException {
        if (!isLinuxSystem) {
            throw new KeyException(AksExceptionEnum.AKS_99_99970.getCode(), AksExceptionEnum.AKS_99_99970.getDesc());
        }
        if (!isJNIInit) {
            throw new KeyException(AksExceptionEnum.AKS_99_99971.getCode(), AksExceptionEnum.AKS_99_99971.getDesc());
        }
    }

    /**
     * 对称加密解密接口
     *
     * @param isEncrypt
     * @param aliasName
     * @param mode
     * @param padding
     * @param iv
     * @param data
     * @return
     * @throws KeyException
     */
    public static byte[] crypto(boolean isEncrypt, String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] data) throws KeyException {

        // Checks run before any native call: environment, alias, data, then the
        // alias/mode/padding/iv combination.
        checkEnv();
        Preconditions.validate(aliasName);
        Preconditions.validate(data);
        Preconditions.validate(aliasName, mode, padding, iv);
        if (!isEncrypt) {
            // Only decryption checks that the ciphertext is acceptable for the algorithm derived
            // from the alias name.
            AlgEnum alg = CryptUtil.getAlgByAliasName(aliasName);
            Preconditions.checkEncryptedData(alg, data);
        }

        byte[] result = isEncrypt ? encrypt(aliasName, mode, padding, iv, data) : decrypt(aliasName, mode, padding, iv, data);
        // Encryption errors log only the plaintext length, while decryption errors log the
        // ciphertext in Base64.
        result = isEncrypt ? getResultBytesV2(aliasName, " 加密原文长度为：", data, result) : getResultBytes(aliasName, " 解密密文为：", data, result);
        return result;
    }

    /**
     * ff1加解密接口
     * @param isEncrypt
     * @param aliasName
     * @param radix
     * @param tweak
     * @param data
     * @return
     * @throws KeyException
     */
    public static String cryptoByFF1(boolean isEncrypt, String aliasName, RadixEnum radix, String tweak, String data) throws KeyException{

        // FF1 path: radix code strings are parsed as integers, data travels as default-charset
        // bytes, and the result is turned back into a String.
        checkEnv();
        Preconditions.validate(aliasName, data);
        byte[] tweakByte=null;
        // A null or empty tweak is passed to native as null; otherwise it must be Base64 and is
        // decoded.
        if(tweak!=null&& !"".equals(tweak)){
            tweakByte = DatatypeConverter.parseBase64Binary(tweak);
        }

        byte[] srcDataByte = data.getBytes();

        byte[] result = isEncrypt ? encryptByFF1(aliasName.getBytes(), Integer.parseInt(radix.getCode()),tweakByte,srcDataByte) : decryptByFF1(aliasName.getBytes(), Integer.parseInt(radix.getCode()),tweakByte,srcDataByte);
        // Decryption failures use the String overload, so the input is logged as given rather than
        // Base64-encoded again.
        result = isEncrypt ? getResultBytesV2(aliasName, " 加密原文长度为：", srcDataByte, result) : getResultBytes(aliasName, " 解密密文为：", data, result);

        return new String(result);
    }

    /**
     * P7签名加密（默认AES）
     */
    public static byte[] encryptSignedEnvelop(String aliasName, String recipCertB64, String signedCertB64, byte[] data, int envelopType) throws KeyException {
        // Uses AES as the envelope's symmetric algorithm.
        return encryptSignedEnvelop(aliasName, recipCertB64, signedCertB64, AlgEnum.ALG_AES, data, envelopType);
    }

    // 数字签名信封数据分离出签名证书和原文数据
    public static List<byte[]> decryptSignedEnvelop(String aliasName, String dataB64) throws KeyException {
        // Decodes Base64 before delegating to the byte[] overload, so malformed Base64 is handled
        // by DatatypeConverter before any environment check.
        byte[] srcData = DatatypeConverter.parseBase64Binary(dataB64);
        return decryptSignedEnvelop(aliasName, srcData);
    }

    /**
     * Opens a signed envelope and splits the native reply into a list. The first entry is the
     * decoded original data, and each later entry is one certificate's bytes.
     */
    public static List<byte[]> decryptSignedEnvelop(String aliasName, byte[] data) throws KeyException {
        checkEnv();
        Preconditions.validate(aliasName);
        Preconditions.validate(data);

        List<byte[]> result = new ArrayList<byte[]>();
        byte[] value = decryptSignedEnvelop(aliasName.getBytes(), data);
        // Errors log only the length of the envelope.
        value = getResultBytesV2(aliasName, " 解密签名数字信封数据长度为：", data, value);

        try {
            // Reply layout: a 16-digit length, that many Base64 characters of data, a 4-digit
            // count, then count records each made of a 4-digit length and that many certificate
            // characters.
            int lengthDigits = 16;
            String msg = new String(value);
            int length = Integer.parseInt(msg.substring(0, lengthDigits));
            String part = msg.substring(lengthDigits, length + lengthDigits);
            result.add(DatatypeConverter.parseBase64Binary(part));

            // Example: "0000000000000008" + "AAECAwQF" + "0001" + "0003xyz" yields the 6 decoded
            // data bytes and then the bytes of "xyz".
            String sizeText = msg.substring(length + lengthDigits, length + lengthDigits + 4);
            int size = Integer.parseInt(sizeText);
            part = msg.substring(length + lengthDigits + 4);

            for (int i = 0; i < size; i++) {
                length = Integer.parseInt(part.substring(0, 4));
                String cert = part.substring(4, 4 + length);
                result.add(cert.getBytes());
                part = part.substring(4 + length);
            }

            return result;
        } catch (IndexOutOfBoundsException ex) {
            LOGGER.error("解密签名数字信封失败返回结果越界，解密签名数字信封数据长度为：{}", data.length);
            throw new KeyException(AksExceptionEnum.AKS_99_00028.getCode(), AksExceptionEnum.AKS_99_00028.getDesc());
        }
    }

    ///< 私钥解密
    public static byte[] privateKeyDecrypt(String aliasName, byte[] srcData) throws KeyException {
        // Decrypts with the private key stored under the alias.
        checkEnv();
        Preconditions.validate(aliasName);
        Preconditions.validate(srcData);
        byte[] result = private_key_decrypt(aliasName.getBytes(), srcData);
        result = getResultBytes(aliasName, " 私钥解密密文为：", srcData, result);
        return result;
    }

    ///< 使用传入的私钥解密
    public static byte[] privateKeyDecrypt(byte[] key, byte[] srcData) throws KeyException {
        // Takes raw key material instead of an alias, so the error message carries no alias.
        checkEnv();
        Preconditions.validate(key, srcData);
        byte[] result = private_key_decrypt_ex(key, srcData);
        result = getResultBytes(null, " 私钥解密密文为：", srcData, result);
        return result;
    }

    //密钥托管私钥加密
    public static byte[] privateKeyEncrypt(String aliasName, byte[] srcData) throws KeyException {
        // Errors log only the input length.
        checkEnv();
        Preconditions.validate(aliasName);
        Preconditions.validate(srcData);
        byte[] result = private_key_encrypt(aliasName.getBytes(), srcData);
        result = getResultBytesV2(aliasName, " 私钥加密密文长度为：", srcData, result);
        return result;
    }

    //用户提供公钥证书公钥解密
    public static byte[] publicKeyDecrypt(String aliasName, byte[] cert, byte[] srcData) throws KeyException {
        // The certificate is passed to native without a null check; only alias and data are
        // validated.
        checkEnv();
        Preconditions.validate(aliasName);
        Preconditions.validate(srcData);
        byte[] result = public_key_decrypt(aliasName.getBytes(), cert, srcData);
        result = getResultBytes(aliasName, " 公钥解密密文为：", srcData, result);
        return result;
    }
    //用户提供公钥证书公钥加密
    public static byte[] publicKeyEncrypt(String aliasName, byte[] cert, byte[] srcData) throws KeyException {
        checkEnv();
        Preconditions.validate(aliasName);
        Preconditions.validate(srcData);
        byte[] result = public_key_encrypt(aliasName.getBytes(), cert, srcData);
        result = getResultBytesV2(aliasName, " 公钥加密密文长度为：", srcData, result);
        return result;
    }

    ///< P7签名
    public static byte[] p7Sign(String aliasName, boolean isAttach, String signedCertB64, byte[] data, boolean isGMT0010) throws KeyException {
        // The certificate must be Base64; it is decoded before the native call.
        checkEnv();
        Preconditions.validate(aliasName, signedCertB64);
        Preconditions.validate(data);
        // The native flag means detached data, so isAttach is inverted: attached signatures pass
        // false.
        byte[] result = p7Sign(aliasName.getBytes(), !isAttach, DatatypeConverter.parseBase64Binary(signedCertB64), data, isGMT0010);
        result = getResultBytes(aliasName, " P7签名数据为：", data, result);
        return result;
    }

    ///< P7验签
    public static List<byte[]> p7Verify(boolean isAttach, String signedDataB64, byte[] data) throws KeyException {
        // Verification reply is parsed with the same layout as decryptSignedEnvelop: decoded
        // content first, then certificates.
        checkEnv();
        Preconditions.validate(signedDataB64);
        // Detached signatures need the original data; attached ones carry it, so data may be null.
        if (!isAttach) {
            Preconditions.validate(data);
        }

        List<byte[]> result = new ArrayList<byte[]>();
        byte[] value = p7Verify(!isAttach, DatatypeConverter.parseBase64Binary(signedDataB64), data);
        value = getResultBytes(null, " P7验签数据为：", signedDataB64, value);

        try {
            int lengthDigits = 16;
            String msg = new String(value);
            int length = Integer.parseInt(msg.substring(0, lengthDigits));
            String part = msg.substring(lengthDigits, length + lengthDigits);
            result.add(DatatypeConverter.parseBase64Binary(part));

            String sizeText = msg.substring(length + lengthDigits, length + lengthDigits + 4);
            int size = Integer.parseInt(sizeText);
            part = msg.substring(length + lengthDigits + 4);

            for (int i = 0; i < size; i++) {
                length = Integer.parseInt(part.substring(0, 4));
                String cert = part.substring(4, 4 + length);
                result.add(cert.getBytes());
                part = part.substring(4 + length);
            }

            return result;
        } catch (IndexOutOfBoundsException ex) {
            LOGGER.error("P7验签失败返回结果越界, P7验签数据为：{}", DatatypeConverter.printBase64Binary(data));
            throw new KeyException(AksExceptionEnum.AKS_99_00052.getCode(), AksExceptionEnum.AKS_99_00052.getDesc());
        }
    }

    ///< 数字信封加密
    public static byte[] encryptEnvelop(String recipCertB64, byte[] data, int envelopType) throws KeyException {
        // Uses AES for the symmetric part of the envelope.
        AlgEnum evp_symm_alg = AlgEnum.ALG_AES;
        return encryptEnvelop(evp_symm_alg, recipCertB64, data, envelopType);
    }

    /**
     * Both arguments are strings, so the envelope is validated as a string and then
     * Base64-decoded.
     */
    public static byte[] decryptEnvelop(String aliasName, String evpDataB64) throws KeyException {
        checkEnv();
        Preconditions.validate(aliasName, evpDataB64);
        byte[] result = decryptEnvelop(aliasName.getBytes(), DatatypeConverter.parseBase64Binary(evpDataB64));
        result = getResultBytes(aliasName, " 解密数字信封数据为：", evpDataB64, result);
        return result;
    }

    /**
     * Shared reply decoder. A null reply or one shorter than 4 bytes is returned untouched.
     * Otherwise the first 4 bytes are an error code: 0 strips the prefix and returns the rest,
     * while any other value logs the input in Base64 and throws. Example: code 12 with message
     * "bad key" gives code "AKS9912" and message "bad key alias: a1".
     */
    private static byte[] getResultBytes(String alias, String msg, byte[] data, byte[] result) {
        if (null != result && result.length >= 4) {
            byte[] b = ByteUtil.copy(result, 0, 4);
            int errorCode = ByteUtil.byteToInt(b);
            if (errorCode != 0) {
                byte[] errorMsg = ByteUtil.copy(result, 4, result.length - 4);
                String code = String.valueOf(errorCode);
                /* 错误码+之前密文 */
                String msgString = new String(errorMsg);
                LOGGER.error("{} {} {} {}", msgString, msg, alias, DatatypeConverter.printBase64Binary(data));
                throw new KeyException("AKS99" + code, msgString + (null == alias ? "" : (" alias: " + alias)));
            }
            result = ByteUtil.copy(result, 4, result.length - 4);
        }
        return result;
    }

    /**
     * Same decoding as the byte[] version, but the input is logged as the given string.
     */
    private static byte[] getResultBytes(String alias, String msg, String data, byte[] result) {
        if (null != result && result.length >= 4) {
            byte[] b = ByteUtil.copy(result, 0, 4);
            int errorCode = ByteUtil.byteToInt(b);
            if (errorCode != 0) {
                byte[] errorMsg = ByteUtil.copy(result, 4, result.length - 4);
                String code = String.valueOf(errorCode);
                /* 错误码+之前密文 */
                String msgString = new String(errorMsg);
                LOGGER.error("{} {} {} {}", msgString, msg, alias, data);
                throw new KeyException("AKS99" + code, msgString + (null == alias ? "" : (" alias: " + alias)));
            }
            result = ByteUtil.copy(result, 4, result.length - 4);
        }
        return result;
    }

    /**
     * Same decoding, but on error it logs only data.length, so data must not be null when the code
     * is non-zero.
     */
    private static byte[] getResultBytesV2(String alias, String msg, byte[] data, byte[] result) {
        if (null != result && result.length >= 4) {
            byte[] b = ByteUtil.copy(result, 0, 4);
            int errorCode = ByteUtil.byteToInt(b);
            if (errorCode != 0) {
                byte[] errorMsg = ByteUtil.copy(result, 4, result.length - 4);
                String code = String.valueOf(errorCode);
                /* 错误码+数据长度 */
                String msgString = new String(errorMsg);
                LOGGER.error("{} {} {} {}", msgString, msg, alias, data.length);
                throw new KeyException("AKS99" + code, msgString + (null == alias ? "" : (" alias: " + alias)));
            }
            result = ByteUtil.copy(result, 4, result.length - 4);
        }
        return result;
    }

    /**
     * Resolves the algorithm from the alias name and maps every enum to its native integer code
     * before calling the alias-based native decrypt.
     */
    private static byte[] decrypt(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] srcData) {
        AlgEnum alg = CryptUtil.getAlgByAliasName(aliasName);
        return decrypt(CryptUtil.getAlg(alg), CryptUtil.getMode(mode), CryptUtil.getPadding(padding), aliasName.getBytes(),
                iv, srcData);
    }

    private static byte[] encrypt(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] srcData) {
        AlgEnum alg = CryptUtil.getAlgByAliasName(aliasName);
        return encrypt(CryptUtil.getAlg(alg), CryptUtil.getMode(mode), CryptUtil.getPadding(padding), aliasName.getBytes(),
                iv, srcData);
    }

    /**
     * Key-material variant: the caller supplies the algorithm and the raw key, which go to
     * decrypt_ex.
     */
    private static byte[] decrypt(AlgEnum alg, byte[] key, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] srcData) {
        return decrypt_ex(CryptUtil.getAlg(alg), CryptUtil.getMode(mode), CryptUtil.getPadding(padding), key, iv,
                srcData);
    }

    private static byte[] encrypt(AlgEnum alg, byte[] key, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] srcData) {
        return encrypt_ex(CryptUtil.getAlg(alg), CryptUtil.getMode(mode), CryptUtil.getPadding(padding), key, iv,
                srcData);
    }

    /**
     * Skips checkEnv, so only the Linux flag gates it. A non-zero native code is logged as a
     * warning and returned rather than thrown; on non-Linux it returns 0 without touching the
     * native side.
     */
    public static int setKey(String token, String aliasName, byte[] value) throws KeyException {
        if (!isLinuxSystem) {
            return 0;
        }

        Preconditions.validate(aliasName);
        Preconditions.validate(value);
        Preconditions.checkAliasName(aliasName);
        int code = putKey(token, aliasName, value);
        if (0 != code) {
            LOGGER.warn("WARNING: put key error. alias {}, code {} ", aliasName, code);
        }
        return code;
    }

    /**
     * The alias is validated on every system, but the native delete runs only on Linux.
     */
    public static void removeKey(String aliasName) throws KeyException {
        Preconditions.validate(aliasName);
        Preconditions.checkAliasName(aliasName);
        if (isLinuxSystem) {
            deleteKey(aliasName);
        }
    }

    /**
     * The token must be a hex string; it is converted to bytes and stored under token_keyAlias
     * with the fixed token argument "put_token". Returns 0 on non-Linux.
     */
    public static int put_token(String token_keyAlias, String token) throws KeyException {
        if (!isLinuxSystem) {
            return 0;
        }
        int errorCode = putKey("put_token", token_keyAlias, ByteUtil.hexStringToBytes(token));
        if (0 != errorCode) {
            LOGGER.error("set {} key error, errorCode is {}", token_keyAlias, errorCode);
        } else {
            LOGGER.info("set {} key ok", token_keyAlias);
        }
        return errorCode;
    }

    /**
     * Decrypt only: despite its name it always calls crypto with isEncrypt false. It returns null
     * on non-Linux instead of throwing.
     */
    public static byte[] crypto(String token_keyAlias, ModeEnum mode, PaddingEnum padding, byte[] iv,
                                byte[] data) throws KeyException {
        if (!isLinuxSystem) {
            return null;
        }
        return crypto(false, token_keyAlias, mode, padding, iv, data);
    }

    /**
     * No checkEnv, validation or reply decoding: the native result is returned exactly as
     * produced.
     */
    @Deprecated
    public static byte[] encryptUserPasswordWithMD5(String userID, byte[] MD5Value, byte[] salt16, byte[] salt32, String
            pwkeyAlias, String hashKeyAlias) {
        return encryptUserPasswordMD5(userID, MD5Value, salt16, salt32, pwkeyAlias, hashKeyAlias);
    }

    @Deprecated
    public static byte[] encryptUserPassword(String userID, String password, byte[] salt16, byte[] salt32, String
            pwkeyAlias, String hashKeyAlias) {
        return encryptUserPW(userID, password, salt16, salt32, pwkeyAlias, hashKeyAlias);
    }

    /**
     * Returns the native integer directly, with no environment check.
     */
    @Deprecated
    public static int checkUserPassword(String userID, String password, byte[] secureValue, String pwkeyAlias, String
            hashKeyAlias) {
        return checkUserPW(userID, password, secureValue, pwkeyAlias, hashKeyAlias);
    }

    /**
     * The boolean selects the encoding requested from native; the payload is returned as a String
     * in the default charset.
     */
    public static String getPublicKey(String aliasName, boolean isSubjectPublicKeyInfoStructure) throws KeyException {
        checkEnv();
        Preconditions.validate(aliasName);
        Preconditions.checkAliasName(aliasName);
        byte[] result = getPublicKey(aliasName.getBytes(), isSubjectPublicKeyInfoStructure);
        result = getResultBytes(aliasName, " 获取公钥失败 aliasName：", aliasName, result);
        return new String(result);
    }

    public static String getPublicKeyN(String aliasName) throws KeyException {
        checkEnv();
        Preconditions.validate(aliasName);
        Preconditions.checkAliasName(aliasName);
        byte[] result = getPublicKeyN(aliasName.getBytes());
        result = getResultBytes(aliasName, " 获取公钥N失败 aliasName：", aliasName, result);
        return new String(result);
    }

    /**
     * The password must be Base64. The decoded payload must contain exactly one '|' to produce two
     * list entries; "a|b" gives [a, b], while "a|b|c" or text with no bar gives an empty list.
     */
    public static List<String> encryptPassword(String symmKeyAliasName, String asymKeyAliasName, String pubKeyEncryptedPasswordB64) throws KeyException {
        checkEnv();
        Preconditions.validate(symmKeyAliasName, asymKeyAliasName, pubKeyEncryptedPasswordB64);
        Preconditions.checkAliasName(symmKeyAliasName);
        Preconditions.checkAliasName(asymKeyAliasName);
        List<String> result_list = new ArrayList<>();
        byte[] result = encryptPassword(symmKeyAliasName.getBytes(), asymKeyAliasName.getBytes(), DatatypeConverter.parseBase64Binary(pubKeyEncryptedPasswordB64));
        result = getResultBytes(asymKeyAliasName, " 加密密码失败：", pubKeyEncryptedPasswordB64, result);
        String[] values = new String(result).split("[|]");
        if (2 == values.length) {
            result_list.add(values[0]);
            result_list.add(values[1]);
        }
        return result_list;
    }

    /**
     * Both Base64 inputs are decoded before the native call, and errors log the password
     * ciphertext string.
     */
    public static String verifyPassword(String symmKeyAliasName, String asymKeyAliasName, String pubKeyEncryptedPasswordB64, String encryptedSaltB64) throws KeyException {
        checkEnv();
        Preconditions.validate(symmKeyAliasName, asymKeyAliasName, pubKeyEncryptedPasswordB64, encryptedSaltB64);
        Preconditions.checkAliasName(symmKeyAliasName);
        Preconditions.checkAliasName(asymKeyAliasName);
        byte[] result = verifyPassword(symmKeyAliasName.getBytes(), asymKeyAliasName.getBytes(), DatatypeConverter.parseBase64Binary(pubKeyEncryptedPasswordB64), DatatypeConverter.parseBase64Binary(encryptedSaltB64));
        result = getResultBytes(asymKeyAliasName, " 验证密码失败：", pubKeyEncryptedPasswordB64, result);
        return new String(result);
    }

    /**
     * Uses AES for the envelope wrapping the symmetric data key.
     */
    public static List<String> encryptEvpWithSymm(String certB64, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] data, int envelopType) {
        AlgEnum envelopSymm_alg = AlgEnum.ALG_AES;
        return encryptEvpWithSymm(envelopSymm_alg, certB64, alg, mode, padding, iv, data, envelopType);
    }

    /**
     * The alias derived from alg is used only to validate mode, padding and iv. The ciphertext is
     * checked against alg before the native call.
     */
    public static byte[] decryptEvpWithSymm(String certAliasName, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] evp, byte[] data) {
        checkEnv();
        String symmAliasName = CryptUtil.getAliasNameByAlg(alg);
        Preconditions.validate(certAliasName);
        Preconditions.validate(evp, data);
        Preconditions.validate(symmAliasName, mode, padding, iv);
        Preconditions.checkAliasName(certAliasName);
        Preconditions.checkEncryptedData(alg, data);
        byte[] result = decryptEvpWithSymm(certAliasName.getBytes(), CryptUtil.getAlg(alg), CryptUtil.getMode(mode), CryptUtil.getPadding(padding), iv, evp, data);
        result = getResultBytes(certAliasName, " 解密外带数据数字信封密文: ", data, result);
        return result;
    }

    /**
     * The same bar-split rule applies: exactly two parts fill the list, anything else leaves it
     * empty.
     */
    public static List<String> cleanPW(String aliasName, String jdpin, String pwHex) throws KeyException {
        checkEnv();
        Preconditions.validate(aliasName, jdpin, pwHex);
        Preconditions.checkAliasName(aliasName);
        List<String> result_list = new ArrayList<>();
        // The hex password is uppercased before it is sent, so "ab12" and "AB12" reach native
        // identically.
        byte[] result = cleanPassword(aliasName.getBytes(), jdpin.getBytes(), pwHex.toUpperCase().getBytes());
        result = getResultBytesV2(aliasName, " 密码清洗失败. pwHex长度: ", pwHex.getBytes(), result);
        String msg = new String(result);
        String[] values = msg.split("[|]");
        if (2 == values.length) {
            result_list.add(values[0]);
            result_list.add(values[1]);
        }
        return result_list;
    }

    /**
     * The password hash is Base64-decoded. Exactly two '|' parts are returned; any other split
     * count gives an empty list.
     */
    public static List<String> resetPWAks(String symmKeyAliasName, String asymKeyAliasName, String jdpin, String pubKeyEncryptedPasswordHashB64) throws KeyException {
        checkEnv();
        Preconditions.validate(symmKeyAliasName, asymKeyAliasName, jdpin, pubKeyEncryptedPasswordHashB64);
        Preconditions.checkAliasName(symmKeyAliasName);
        Preconditions.checkAliasName(asymKeyAliasName);
        List<String> result_list = new ArrayList<>();
        byte[] result = resetPasswordByAKS(symmKeyAliasName.getBytes(), asymKeyAliasName.getBytes(), jdpin.getBytes(), DatatypeConverter.parseBase64Binary(pubKeyEncryptedPasswordHashB64));
        result = getResultBytes(asymKeyAliasName, " 用户密码重置(AKS)失败. pubKeyEncryptedPasswordHashB64: ", pubKeyEncryptedPasswordHashB64, result);
        String msg = new String(result);
        String[] values = msg.split("[|]");
        if (2 == values.length) {
            result_list.add(values[0]);
            result_list.add(values[1]);
        }
        return result_list;
    }

    /**
     * Salt and hash ciphertext arrive in different forms: the salt is Base64-decoded, while the
     * hash string is sent as raw bytes.
     */
    public static String checkPWAks(String symmKeyAliasName, String asymKeyAliasName, String jdpin, String pubKeyEncryptedPasswordHashB64, String cryptSalt64, String cryptPasswordHashB64) throws KeyException {
        checkEnv();
        Preconditions.validate(symmKeyAliasName, asymKeyAliasName, jdpin, pubKeyEncryptedPasswordHashB64, cryptSalt64, cryptPasswordHashB64);
        Preconditions.checkAliasName(symmKeyAliasName);
        Preconditions.checkAliasName(asymKeyAliasName);
        byte[] result = checkPasswordByAKS(symmKeyAliasName.getBytes(), asymKeyAliasName.getBytes(), jdpin.getBytes(), DatatypeConverter.parseBase64Binary(pubKeyEncryptedPasswordHashB64), DatatypeConverter.parseBase64Binary(cryptSalt64), cryptPasswordHashB64.getBytes());
        result = getResultBytes(asymKeyAliasName, " 用户密码验证(AKS)失败. pubKeyEncryptedPasswordHashB64: ", pubKeyEncryptedPasswordHashB64, result);
        return new String(result);
    }

    /**
     * The MD5 hex string is sent as bytes unchanged. Errors log only its length, and the bar-split
     * rule decides whether the list is filled.
     */
    public static List<String> resetPWMD5(String aliasName, String jdpin, String pwd_hash_hex) throws KeyException {
        checkEnv();
        Preconditions.validate(aliasName, jdpin, pwd_hash_hex);
        Preconditions.checkAliasName(aliasName);
        List<String> result_list = new ArrayList<>();
        byte[] result = resetPasswordByMD5(aliasName.getBytes(), jdpin.getBytes(), pwd_hash_hex.getBytes());
        result = getResultBytesV2(aliasName, " 用户密码重置(MD5)失败. pwd_hash_hex长度: ", pwd_hash_hex.getBytes(), result);
        String msg = new String(result);
        String[] values = msg.split("[|]");
        if (2 == values.length) {
            result_list.add(values[0]);
            result_list.add(values[1]);
        }
        return result_list;
    }

    /**
     * The salt is Base64-decoded, while the hex hash and hash ciphertext are sent as raw bytes.
     */
    public static String checkPWMD5(String aliasName, String jdpin, String pwd_hash_hex, String cryptSaltB64, String cryptPasswordHashB64) throws KeyException {
        checkEnv();
        Preconditions.validate(aliasName, jdpin, pwd_hash_hex, cryptSaltB64, cryptPasswordHashB64);
        Preconditions.checkAliasName(aliasName);
        byte[] result = checkPasswordByMD5(aliasName.getBytes(), jdpin.getBytes(), pwd_hash_hex.getBytes(), DatatypeConverter.parseBase64Binary(cryptSaltB64), cryptPasswordHashB64.getBytes());
        result = getResultBytesV2(aliasName, " 用户密码验证(MD5)失败. pwd_hash_hex长度: ", pwd_hash_hex.getBytes(), result);
        return new String(result);
    }

    /**
     * Four Base64 inputs are decoded up front. The data ciphertext is checked against alg, and the
     * encrypted session key is checked against the algorithm of symmKeyAliasName, before one
     * native call does the whole decryption.
     */
    public static byte[] decryptWithAsym(String symmKeyAliasName, String encryptedSessionKeyB64, String encryptedPrivateKeyB64, String publicKeyEncryptedSessionKeyB64, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] iv, String encryptedDataB64) {
        checkEnv();

        Preconditions.validate(symmKeyAliasName, encryptedSessionKeyB64, encryptedPrivateKeyB64, publicKeyEncryptedSessionKeyB64, encryptedDataB64);
        String symmAliasName = CryptUtil.getAliasNameByAlg(alg);
        byte[] encryptedPrivateKey = DatatypeConverter.parseBase64Binary(encryptedPrivateKeyB64);
        byte[] publicKeyEncryptedSessionKey = DatatypeConverter.parseBase64Binary(publicKeyEncryptedSessionKeyB64);
        byte[] encryptedData = DatatypeConverter.parseBase64Binary(encryptedDataB64);
        byte[] encryptedSessionKey = DatatypeConverter.parseBase64Binary(encryptedSessionKeyB64);
        Preconditions.validate(symmAliasName, mode, padding, iv);
        Preconditions.checkAliasName(symmKeyAliasName);
        Preconditions.checkEncryptedData(alg, encryptedData);
        Preconditions.checkEncryptedData(CryptUtil.getAlgByAliasName(symmKeyAliasName), encryptedSessionKey);
        byte[] result = decryptWithAsym(symmKeyAliasName.getBytes(), encryptedSessionKey, encryptedPrivateKey, publicKeyEncryptedSessionKey, CryptUtil.getAlg(alg), CryptUtil.getMode(mode), CryptUtil.getPadding(padding), iv, encryptedData);
        result = getResultBytes(symmKeyAliasName, " decryptWithAsym error. encryptedDataB64: ", encryptedDataB64, result);
        return result;

    }

    /**
     * Variant with fewer inputs: only the session key encrypted under the alias's key and the data
     * are needed, and there is no symmetric-key alias.
     */
    public static byte[] decryptWithAsym(String asymKeyAliasName, String publicKeyEncryptedSessionKeyB64, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] iv, String encryptedDataB64) {
        checkEnv();

        Preconditions.validate(asymKeyAliasName, publicKeyEncryptedSessionKeyB64, encryptedDataB64);
        String symmAliasName = CryptUtil.getAliasNameByAlg(alg);
        byte[] publicKeyEncryptedSessionKey = DatatypeConverter.parseBase64Binary(publicKeyEncryptedSessionKeyB64);
        byte[] encryptedData = DatatypeConverter.parseBase64Binary(encryptedDataB64);
        Preconditions.validate(symmAliasName, mode, padding, iv);
        Preconditions.checkAliasName(asymKeyAliasName);
        Preconditions.checkEncryptedData(alg, encryptedData);
        byte[] result = decryptWithAsym_offline(asymKeyAliasName.getBytes(), publicKeyEncryptedSessionKey, CryptUtil.getAlg(alg), CryptUtil.getMode(mode), CryptUtil.getPadding(padding), iv, encryptedData);
        result = getResultBytes(asymKeyAliasName, " decryptWithAsym error. encryptedDataB64: ", encryptedDataB64, result);
        return result;

    }

    /**
     * 校验支付码
     *
     * @param aliasName
     * @param radix
     * @param tweak_FK
     * @param paycode
     * @param rate
     * @param verifyPin
     * @param sk
     * @param fk
     * @param tweak
     * @param t
     * @return
     * @throws KeyException
     */
    public static byte[] checkPayCode(String aliasName, RadixEnum radix, String tweak_FK, byte[] paycode, int rate, byte[] verifyPin, byte[] sk, byte[] fk, byte[] tweak, long t) throws KeyException {
        // A non-empty tweak_FK must be Base64 and is decoded into the user_id argument; null or
        // empty sends null.
        checkEnv();
        Preconditions.validate(aliasName);
        Preconditions.validate(paycode, verifyPin, sk, fk);
        byte[] user_id_byte = null;
        if (tweak_FK != null && !"".equals(tweak_FK)) {
            user_id_byte = DatatypeConverter.parseBase64Binary(tweak_FK);
        }
        // Parameters map by position: rate becomes input_len, verifyPin becomes paycodePin, sk
        // becomes ek, fk becomes sk_fk and tweak becomes sk_fk_seed.
        byte[] result = chkPayCode(aliasName.getBytes(), Integer.parseInt(radix.getCode()), user_id_byte, paycode, rate, verifyPin, sk, fk, tweak, t);
        // An empty string is passed as the logged data, so errors do not expose the pay code.
        result = getResultBytes(aliasName, " checkPayCode error ", "", result);
        return result;
    }


    public static byte[] getSeedByPayCodeUnipay(String aliasName, RadixEnum radix, String tweak_FK, byte[] paycode, byte[] fk, byte[] tweak) throws KeyException {
        checkEnv();
        Preconditions.validate(aliasName);
        Preconditions.validate(paycode, fk);
        byte[] user_id_byte = null;
        if (tweak_FK != null && !"".equals(tweak_FK)) {
            user_id_byte = DatatypeConverter.parseBase64Binary(tweak_FK);
        }
        // Same positional mapping as checkPayCode: fk becomes sk_fk and tweak becomes sk_fk_seed.
        byte[] result = getSeedByPayCode(aliasName.getBytes(), Integer.parseInt(radix.getCode()), user_id_byte, paycode, fk, tweak);
        result = getResultBytes(aliasName, " getSeedByPayCode error ", "", result);
        return result;
    }

    /**
     * 获得用户支付密码
     *
     * @param key
     * @param keypair
     * @param pubKeyPW
     * @return
     * @throws KeyException
     */
    public static byte[] decryptPW(String key, String keypair, String pubKeyPW) throws KeyException {
        // Runs three steps in order, each feeding the next. It decrypts key with the fixed alias
        // "rsa_04_001", uses the result as an AES256 key in ECB/PKCS7 to decrypt keypair, then
        // uses that as a private key to decrypt pubKeyPW. Any failure is logged and yields null.
        try {
            byte[] keyBytes = crypto(false, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, null, DatatypeConverter.parseBase64Binary(key));
            byte[] keypairBytes = crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, keyBytes, null, DatatypeConverter.parseBase64Binary(keypair));
            return privateKeyDecrypt(keypairBytes, DatatypeConverter.parseBase64Binary(pubKeyPW));
        } catch (KeyException ex) {
            LOGGER.warn(" decryptPW error. Msg:{}", ex.getMessage());
        } catch (Exception e) {
            LOGGER.warn(" decryptPW error. Exception：" + e, e);
        }
        return null;
    }

    /**
     * The alias derived from alg is used only for validation; the supplied key is what encrypts or
     * decrypts.
     */
    public static byte[] crypto(boolean isEncrypt, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] key, byte[] iv, byte[] data) throws KeyException {

        checkEnv();
        String aliasName = CryptUtil.getAliasNameByAlg(alg);
        Preconditions.validate(key, data);
        Preconditions.validate(aliasName, mode, padding, iv);
        // As in the alias variant, only decryption checks the ciphertext against the algorithm.
        if (!isEncrypt)
            Preconditions.checkEncryptedData(alg, data);
        byte[] result = isEncrypt ? encrypt(alg, key, mode, padding, iv, data) : decrypt(alg, key, mode, padding, iv, data);
        result = isEncrypt ? getResultBytesV2(null, " 加密原文长度为：", data, result) : getResultBytes(null, " 解密密文为：", data, result);
        return result;
    }

    /**
     * ///< 密钥托管新用户密码相关
     */
    public static List<String> encryptPassword_ex(String symmKeyAliasName, byte[] asymKey, String pubKeyEncryptedPasswordB64) throws KeyException {
        // Takes the asymmetric key as bytes instead of an alias. The two-part bar split applies to
        // the result.
        checkEnv();
        Preconditions.validate(symmKeyAliasName, pubKeyEncryptedPasswordB64);
        Preconditions.validate(asymKey);
        Preconditions.checkAliasName(symmKeyAliasName);
        List<String> result_list = new ArrayList<>();
        byte[] result = encryptPassword_ex(symmKeyAliasName.getBytes(), asymKey, DatatypeConverter.parseBase64Binary(pubKeyEncryptedPasswordB64));
        result = getResultBytes(null, " 密码加密失败，密文为：", pubKeyEncryptedPasswordB64, result);
        String msg = new String(result);
        String[] values = msg.split("[|]");
        if (2 == values.length) {
            result_list.add(values[0]);
            result_list.add(values[1]);
        }
        return result_list;

    }

    /**
     * Errors log the password ciphertext with no alias.
     */
    public static String verifyPassword_ex(String symmKeyAliasName, byte[] asymKey, String pubKeyEncryptedPasswordB64, String encryptedSaltB64) throws KeyException {
        checkEnv();
        Preconditions.validate(symmKeyAliasName, pubKeyEncryptedPasswordB64, encryptedSaltB64);
        Preconditions.validate(asymKey);
        Preconditions.checkAliasName(symmKeyAliasName);
        byte[] result = verifyPassword_ex(symmKeyAliasName.getBytes(), asymKey, DatatypeConverter.parseBase64Binary(pubKeyEncryptedPasswordB64), DatatypeConverter.parseBase64Binary(encryptedSaltB64));
        result = getResultBytes(null, " 密码验证失败，密文为：", pubKeyEncryptedPasswordB64, result);
        return new String(result);
    }

    /**
     * Exactly two '|' parts fill the list; otherwise it stays empty.
     */
    public static List<String> resetPWAks_ex(String symmKeyAliasName, byte[] asymKey, String jdpin, String pubKeyEncryptedPasswordHashB64) throws KeyException {
        checkEnv();
        Preconditions.validate(symmKeyAliasName, jdpin, pubKeyEncryptedPasswordHashB64);
        Preconditions.validate(asymKey);
        Preconditions.checkAliasName(symmKeyAliasName);
        List<String> result_list = new ArrayList<>();
        byte[] result = resetPasswordByAKS_ex(symmKeyAliasName.getBytes(), asymKey, jdpin.getBytes(), DatatypeConverter.parseBase64Binary(pubKeyEncryptedPasswordHashB64));
        result = getResultBytes(null, " 密码重置失败，密文为：", pubKeyEncryptedPasswordHashB64, result);
        String msg = new String(result);
        String[] values = msg.split("[|]");
        if (2 == values.length) {
            result_list.add(values[0]);
            result_list.add(values[1]);
        }
        return result_list;
    }

    /**
     * The salt is Base64-decoded, while the hash ciphertext is sent as raw bytes.
     */
    public static String checkPWAks_ex(String symmKeyAliasName, byte[] asymKey, String jdpin, String pubKeyEncryptedPasswordHashB64, String cryptSalt64, String cryptPasswordHashB64) throws KeyException {
        checkEnv();
        Preconditions.validate(symmKeyAliasName, jdpin, pubKeyEncryptedPasswordHashB64, cryptSalt64, cryptPasswordHashB64);
        Preconditions.validate(asymKey);
        Preconditions.checkAliasName(symmKeyAliasName);
        byte[] result = checkPasswordByAKS_ex(symmKeyAliasName.getBytes(), asymKey, jdpin.getBytes(), DatatypeConverter.parseBase64Binary(pubKeyEncryptedPasswordHashB64), DatatypeConverter.parseBase64Binary(cryptSalt64), cryptPasswordHashB64.getBytes());
        result = getResultBytes(null, " 密码解密失败，密文为：", pubKeyEncryptedPasswordHashB64, result);
        return new String(result);
    }

    /**
     * 安全键盘
     */
    public static String checkPWDForKeyboard(boolean isCheckOTP, String aliasName, String evpB64) {
        // The envelope is passed to native as the Base64 string itself, not decoded, and the
        // decoded payload is returned as an uppercase-or-lowercase hex string as ByteUtil produces
        // it.
        checkEnv();
        Preconditions.validate(aliasName, evpB64);
        byte[] result = checkPassword(isCheckOTP, aliasName, evpB64);
        result = getResultBytes(aliasName, " 安全键盘解密失败，密文为：", evpB64, result);
        return ByteUtil.bytesToHexString(result);
    }

    /**
     * HMAC
     */
    public static String hMac(DigestAlgEnum hashAlg, String appid, byte[] in) {
        checkEnv();
        Preconditions.validate(appid);
        Preconditions.validate(in);
        // Only the code "SHA-256" switches the algorithm; every other digest enum falls back to 5.
        int alg = 5;    // 1:MD5; 2:SHA1; 3:SHA256; 4:SHA512; 5:SM3
        if (hashAlg.getCode().equals("SHA-256")) {
            alg = 3;
        }
        byte[] result = hmac(appid, alg, in);
        result = getResultBytes(appid, " HMAC " + hashAlg.getDesc() + " 失败：", in, result);
        return ByteUtil.bytesToHexString(result);
    }

    public static String hMac2(DigestAlgEnum hashAlg, String aliasName, byte[] in) {
        checkEnv();
        Preconditions.validate(aliasName);
        Preconditions.validate(in);
        // Codes are matched as exact strings; any unmatched code keeps the default of 5.
        int alg = 5;    // 1:MD5; 2:SHA1; 3:SHA256; 4:SHA512; 5:SM3
        if(hashAlg.getCode().equals("MD5"))
            alg = 1;
        else if(hashAlg.getCode().equals("SHA1"))
            alg = 2;
        else if(hashAlg.getCode().equals("SHA-256"))
            alg = 3;
        else if(hashAlg.getCode().equals("SHA-512"))
            alg = 4;
        else if(hashAlg.getCode().equals("SM3"))
            alg = 5;
        byte[] result = hmac2(aliasName, alg, in);
        result = getResultBytes(aliasName, " HMAC " + hashAlg.getDesc() + " 失败：", in, result);
        return ByteUtil.bytesToHexString(result);
    }

    /**
     * hash
     */
    public static byte[] hash(DigestAlgEnum hashAlg, byte[] in) {
        checkEnv();
        Preconditions.validate(in);
        // Same mapping as hMac2, and unmatched codes again fall back to 5. The result is returned
        // as bytes, not hex.
        int alg = 5;    // 1:MD5; 2:SHA1; 3:SHA256; 4:SHA512; 5:SM3
        if(hashAlg.getCode().equals("MD5"))
            alg = 1;
        else if(hashAlg.getCode().equals("SHA1"))
            alg = 2;
        else if(hashAlg.getCode().equals("SHA-256"))
            alg = 3;
        else if(hashAlg.getCode().equals("SHA-512"))
            alg = 4;
        else if(hashAlg.getCode().equals("SM3"))
            alg = 5;
        byte[] result = hash_handle(alg, in);
        return getResultBytes(null, " HASH " + hashAlg.getDesc() + " 失败：", in, result);
    }

    /**
     * createIndex
     */
    public static String createIndex(String appId, byte[] in) {
        checkEnv();
        Preconditions.validate(appId);
        Preconditions.validate(in);
        // The algorithm is fixed at 3 for every call, and the index is returned as Base64.
        int alg = 3;    // 1:MD5; 2:SHA1; 3:SHA256; 4:SHA512; 5:SM3

        byte[] result = createIndex(appId, alg, in);
        result = getResultBytes(appId, " createIndex  失败：", in, result);

        return DatatypeConverter.printBase64Binary(result);
    }

    /**
     * Passes null iv and null nonce, so the mode given must not need a caller-supplied IV. Errors
     * log only the data length.
     */
    public static byte[] symmEncryptByte(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] data) throws KeyException {
        checkEnv();
        Preconditions.validate(aliasName);
        Preconditions.validate(data);
        AlgEnum alg = CryptUtil.getAlgByAliasName(aliasName);
        byte[] result = symm_encrypt(aliasName.getBytes(), CryptUtil.getAlg(alg), CryptUtil.getMode(mode),
                CryptUtil.getPadding(padding), null, data, null);
        result = getResultBytesV2(aliasName, " 加密原文长度为：", data, result);
        return result;
    }

    /**
     * 密钥托管对称加密接口
     */
    public static String symmEncrypt(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] data) throws KeyException {
        // Base64 wrapper around symmEncryptByte.
        return DatatypeConverter.printBase64Binary(symmEncryptByte(aliasName, mode, padding, data));
    }

    /**
     * 密钥托管对称解密
     */
    public static byte[] symmDecrypt(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, String data) throws KeyException {
        // The ciphertext arrives as Base64 and is decoded once; the same bytes are reused by the
        // fallback below.
        checkEnv();
        Preconditions.validate(aliasName);
        Preconditions.validate(data);
        Preconditions.validate(aliasName, mode, padding, iv);

        AlgEnum alg = CryptUtil.getAlgByAliasName(aliasName);
        byte[] inData = DatatypeConverter.parseBase64Binary(data);
        // The versioned format is checked first. If that rejects the data, the plain check is
        // tried, and only its failure propagates.
        try {
            Preconditions.checkEncryptedDataByVersion(alg, inData);
        } catch (KeyException e) {
            Preconditions.checkEncryptedData(alg, inData);
        }

        byte[] result = symm_decrypt(aliasName.getBytes(), CryptUtil.getAlg(alg), CryptUtil.getMode(mode),
                CryptUtil.getPadding(padding), iv, inData, null);

        // Decodes the reply by hand instead of calling getResultBytes, so that one error code can
        // be handled differently.
        if (null != result && result.length >= 4) {
            byte[] b = ByteUtil.copy(result, 0, 4);
            int errorCode = ByteUtil.byteToInt(b);
            if (errorCode != 0) {
                byte[] errorMsg = ByteUtil.copy(result, 4, result.length - 4);
                String code = String.valueOf(errorCode);
                // For code 20119 the data is decrypted again through crypto(false, ...) with the
                // same alias, mode, padding and iv, and that result is returned.
                if ("20119".equals(code)) {
                    result = crypto(false, aliasName, mode, padding, iv, inData);
                } else {
                    /* 错误码+之前密文 */
                    String msgString = new String(errorMsg);
                    LOGGER.error("{} 解密密文为：{}", msgString, ByteUtil.bytesToHexString(inData));
                    throw new KeyException("AKS99" + code, msgString);
                }
            } else {
                result = ByteUtil.copy(result, 4, result.length - 4);
            }
        }
        return result;
    }

    /**
     * GCM加密接口
     */
    public static byte[] symmEncryptForGCM(String aliasName, PaddingEnum padding, byte[] data, byte[] nonce, byte[] iv) throws KeyException {
        // The mode is fixed as the raw native code 3 instead of being mapped from a ModeEnum.
        // Nonce and iv are passed through as given.
        checkEnv();
        Preconditions.validate(aliasName);
        Preconditions.validate(data);

        AlgEnum alg = CryptUtil.getAlgByAliasName(aliasName);
        byte[] result = symm_encrypt(aliasName.getBytes(), CryptUtil.getAlg(alg), 3,
                CryptUtil.getPadding(padding), iv, data, nonce);
        result = getResultBytesV2(aliasName, " GCM加密原文长度为：", data, result);
        return result;
    }

    /**
     * GCM解密
     */
    public static byte[] symmDecryptForGCM(String aliasName, ModeEnum mode, PaddingEnum padding, byte[] inData, byte[] nonce, byte[] iv) throws KeyException {
        // Unlike symmDecrypt, the ciphertext is neither Base64-decoded nor format-checked before
        // the native call.
        checkEnv();
        Preconditions.validate(aliasName);
        Preconditions.validate(inData);

        AlgEnum alg = CryptUtil.getAlgByAliasName(aliasName);
        byte[] result = symm_decrypt(aliasName.getBytes(), CryptUtil.getAlg(alg), CryptUtil.getMode(mode),
                CryptUtil.getPadding(padding), iv, inData, nonce);

        if (null != result && result.length >= 4) {
            byte[] b = ByteUtil.copy(result, 0, 4);
            int errorCode = ByteUtil.byteToInt(b);
            if (errorCode != 0) {
                byte[] errorMsg = ByteUtil.copy(result, 4, result.length - 4);
                String code = String.valueOf(errorCode);
                // Same 20119 fallback as symmDecrypt, retrying through crypto(false, ...) with the
                // same inputs.
                if ("20119".equals(code)) {
                    result = crypto(false, aliasName, mode, padding, iv, inData);
                } else {
                    /* 错误码+之前密文 */
                    String msgString = new String(errorMsg);
                    LOGGER.error("{} GCM解密密文为：{} alias: {}", msgString, ByteUtil.bytesToHexString(inData), aliasName);
                    throw new KeyException("AKS99" + code, msgString + " alias: " + aliasName);
                }
            } else {
                result = ByteUtil.copy(result, 4, result.length - 4);
            }
        }
        return result;
    }

    /**
     * OTP动态密码校验
     */
    public static byte[] checkOTP(boolean isCheckOTP, byte[] otpData) {
        // Input layout: 8 bytes of time followed by the pin block. For example, 24 bytes split
        // into 8 time bytes and a 16-byte pin block.
        checkEnv();

        Preconditions.validate(otpData);

        // Exactly 8 bytes or fewer is rejected, so the pin block always holds at least one byte.
        if (otpData.length <= 8) {
            throw new KeyException(AksExceptionEnum.AKS_99_00071.getCode(), AksExceptionEnum.AKS_99_00071.getDesc() + "otpData.length <= 8");
        }

        byte[] time = ByteUtil.copy(otpData, 0, 8);
        byte[] pinBlock = ByteUtil.copy(otpData, 8, otpData.length - 8);

        // When isCheckOTP is false the native check is skipped and the pin block is returned
        // without verification.
        if (isCheckOTP) {
            int check = checkOTP(time, pinBlock);
            if (check != 0) {
                throw new KeyException(AksExceptionEnum.AKS_99_00072.getCode(), AksExceptionEnum.AKS_99_00072.getDesc());
            }
        }
        return pinBlock;
    }

    /**
     * Converts the enum to its native code; the certificate must be Base64.
     */
    public static byte[] encryptEnvelop(AlgEnum evp_symm_alg, String recipCertB64, byte[] data, int envelopType) throws KeyException {
        checkEnv();
        Preconditions.validate(recipCertB64);
        Preconditions.validate(data);
        int alg = CryptUtil.getAlg(evp_symm_alg);

        byte[] result = encryptEnvelop(alg, DatatypeConverter.parseBase64Binary(recipCertB64), data, envelopType);

        result = getResultBytesV2(null, " 加密数字信封数据长度为：", data, result);
        return result;
    }

    /**
     * P7签名加密接口
     */
    public static byte[] encryptSignedEnvelop(String aliasName, String recipCertB64, String signedCertB64, AlgEnum evp_symm_alg, byte[] data, int envelopType) throws KeyException {
        // The recipient and signer certificates are both Base64-decoded before the native call,
        // and the envelope type is passed through unchanged.
        checkEnv();
        Preconditions.validate(aliasName, recipCertB64, signedCertB64);
        Preconditions.validate(data);
        int alg = CryptUtil.getAlg(evp_symm_alg);

        byte[] result = encryptSignedEnvelop(aliasName.getBytes(), DatatypeConverter.parseBase64Binary(recipCertB64),
                DatatypeConverter.parseBase64Binary(signedCertB64), alg, data, envelopType);

        result = getResultBytesV2(aliasName, " 加密签名数字信封数据长度为：", data, result);
        return result;
    }

    /**
     * 外带数据数字信封加密接口
     */
    public static List<String> encryptEvpWithSymm(AlgEnum evp_symm_alg, String certB64, AlgEnum alg, ModeEnum mode,
                                                  PaddingEnum padding, byte[] iv, byte[] data, int envelopType) {
        // The alias derived from alg is used only to validate mode, padding and iv.
        checkEnv();
        String symmAliasName = CryptUtil.getAliasNameByAlg(alg);

        Preconditions.validate(certB64);
        Preconditions.validate(data);
        Preconditions.validate(symmAliasName, mode, padding, iv);

        List<String> results = new ArrayList<>();
        int symm_alg = CryptUtil.getAlg(evp_symm_alg);
        byte[] result = encryptEvpWithSymm(CryptUtil.getAlg(alg), CryptUtil.getMode(mode), CryptUtil.getPadding(padding), iv, symm_alg, DatatypeConverter.parseBase64Binary(certB64), data, envelopType);

        // Decoded by hand because the payload holds two length-prefixed strings. A null or short
        // reply returns an empty list.
        if (null != result && result.length >= 4) {
            byte[] b = ByteUtil.copy(result, 0, 4);
            int errorCode = ByteUtil.byteToInt(b);
            if (errorCode != 0) {
                byte[] errorMsg = ByteUtil.copy(result, 4, result.length - 4);
                String code = String.valueOf(errorCode);
                /* 错误码+原文长度 */
                String msgString = new String(errorMsg);
                LOGGER.error("{} 加密外带数据数字信封原文长度：{} \n证书: {}", msgString, data.length, certB64);
                throw new KeyException("AKS99" + code, msgString);
            }
            result = ByteUtil.copy(result, 4, result.length - 4);
            String tmp_value = new String(result);
            // Payload layout: a 4-digit length and that string, then a 5-digit length and the
            // second string. For example, "0003abc00002xy" gives ["abc", "xy"].
            int length = Integer.parseInt(tmp_value.substring(0, 4));
            String value = tmp_value.substring(4, length + 4);
            results.add(value);
            tmp_value = tmp_value.substring(length + 4);
            length = Integer.parseInt(tmp_value.substring(0, 5));
            value = tmp_value.substring(5, length + 5);
            results.add(value);
        }
        return results;
    }

    /**
     * P1签名接口
     */
    public static byte[] p1Sign(String aliasName, byte[] data) throws KeyException {
        // Errors log only the data length.
        checkEnv();
        Preconditions.validate(aliasName);
        Preconditions.validate(data);
        byte[] result = p1Sign(aliasName.getBytes(), data);
        result = getResultBytesV2(aliasName, " P1签名数据长度为：", data, result);
        return result;
    }

    /**
     * P1验签接口
     */
    public static boolean p1Verify(String signedDataB64, String signedCertB64, byte[] data) throws KeyException {
        // The signature and certificate go to native as Base64 strings.
        checkEnv();
        Preconditions.validate(signedDataB64, signedCertB64);
        Preconditions.validate(data);
        byte[] result = p1_Verify(signedDataB64, signedCertB64, data);
        result = getResultBytes(null, " P1验签数据为：", signedDataB64 + " " + signedCertB64, result);
        // True only when the payload reads exactly "0000"; any other payload returns false without
        // throwing.
        return "0000".equals(new String(result));
    }

    /**
     * 根公钥导入接口
     */
    public static int importRootCert(String certB64) throws KeyException {
        // Returns the native status code as is, without turning a failure into an exception.
        checkEnv();
        Preconditions.validate(certB64);
        return addRootCert(certB64);
    }

    /**
     * 判断是否为国密信封
     */
    public static boolean isSM2Envelope(String evpDataB64) throws KeyException {
        // The envelope is passed as its Base64 string.
        checkEnv();
        Preconditions.validate(evpDataB64);
        return isSM2Evp(evpDataB64);
    }

    ///< 反欺诈检测
    public static Map<String, Boolean> antiCheatForSdkJni(String dataString) throws KeyException {
        // Null or empty native output throws AKS_99_00066.
        checkEnv();
        Preconditions.validate(dataString);
        String[] result = antiCheatForSdk(dataString);

        if (null == result || 0 == result.length) {
            throw new KeyException(AksExceptionEnum.AKS_99_00066.getCode(), AksExceptionEnum.AKS_99_00066.getDesc() + "result is null");
        }
        try {
            // If the first element does not parse as a long, the method returns null rather than a
            // map.
            Long.parseLong(result[0]);
        } catch (NumberFormatException e) {
            return null;
        }

        Map<String, Boolean> map = new HashMap<>();
        // Two or fewer elements give an empty map.
        if (result.length > 2) {
            // Any platform text other than "iOS" (case-insensitive) counts as Android.
            map.put("isAndroid", !"iOS".equalsIgnoreCase(result[1]));

            // Every remaining element must look like "name:flag". For example, "root:Y" gives
            // root=true and "root:N" gives root=false. An element with no colon throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 2; i < result.length; ++i) {
                String[] splits = result[i].split(":");
                map.put(splits[0], "Y".equalsIgnoreCase(splits[1]));
            }
        }
        return map;
    }

    ///< 芯片管理
    public static String loginChips(String appid, String address_list, String sysid, int timeoutMs, int family, List<String> keys) {
        // The caller's keys list is handed to native and may be filled there. A native error
        // throws, and an empty token clears the list.
        checkEnv();
        byte[] result = login(appid, address_list, sysid, timeoutMs, family, keys);
        result = getResultBytes(null, " Hsmsys登录失败：", appid, result);
        String token = new String(result);
        if (token.isEmpty()) {
            keys.clear();
        }
        return token;
    }

    /**
     * Only the error check matters: a non-zero code throws and the payload is discarded. Results
     * reach the caller through the keys and certs lists passed in.
     */
    public static void getAndPutKeysByChips(String appid, List<String> keys, List<CertCache> certs) {
       checkEnv();
       byte[] result = getKeys(appid, keys, certs);
       getResultBytes(null, " Chips getAndPutKeys 失败：", appid, result);
    }

    /**
     * Same flow as loginChips, including clearing keys when the token is empty.
     */
    public static String loginHsmsys(String appid, String address_list, int timeoutMs, List<String> keys) {
        checkEnv();
        byte[] result = loginByHsmsys(appid, address_list, timeoutMs, keys);
        result = getResultBytes(null, " Hsmsys登录失败：", appid, result);
        String token = new String(result);
        if (token.isEmpty()) {
            keys.clear();
        }
        return token;
    }

    /**
     * Same flow as getAndPutKeysByChips; a non-zero code throws, otherwise the lists passed in
     * carry the results.
     */
    public static void getAndPutKeysByHsmsys(String appid, List<String> keys, List<CertCache> certs) {
        checkEnv();
        byte[] result = getKeysByHsmsys(appid, keys, certs);
        getResultBytes(null, " Hsmsys getAndPutKeys 失败：", appid, result);
    }

    /**
     * Any failure while decoding or parsing, including a KeyException from a non-zero native code,
     * is logged and turned into a null return.
     */
    public static AKSCertInfo getCertInfo(String certB64) {
        checkEnv();
        AKSCertInfo certInfo = new AKSCertInfo();
        byte[] value = parseCert(certB64);
        try {
            value = getResultBytes(null, " 解析数字证书失败：", certB64, value);
            certInfo.parseCert(new String(value));
            return certInfo;
        } catch (Exception e) {
            LOGGER.warn("获取证书的信息失败, cert is {}", certB64);
            return null;
        }
    }

    ///< Xkey
    public static long initKey(String appid) {
        // Returns 0 on non-Linux without calling native. It does not call checkEnv, so the Linux
        // flag is the only gate.
        if (!isLinuxSystem) {
            return 0L;
        }
        return addKey(appid);
    }

    /**
     * handle is the value returned by initKey; nSegmentLength is passed through as segment_len.
     */
    public static byte[] ciphertextIndex(long handle, byte[] in_data, int nSegmentLength) {
        checkEnv();
        byte[] result = encryptIndex(handle, in_data, nSegmentLength);
        result = getResultBytes(null, " ciphertextIndex 失败：", in_data, result);
        return result;
    }

    /**
     * 获取密文中存储的keyAlias
     * @param encDataB64
     * @return
     */
    public static String ciphertextKeyAlias(String encDataB64) {
        // Errors are not thrown: a failed or too-short native reply makes this method return null.
        checkEnv();
        Preconditions.validate(encDataB64);
        byte[] encData = DatatypeConverter.parseBase64Binary(encDataB64);
        byte[] result = getKeyAliasFromCiphertext(encData);
        result = getResultBytesV3(result);
        return null == result ? null : new String(result);
    }

    /**
     * Lenient decoder: returns the payload after the 4-byte code only when the code is 0. It
     * returns null for a null reply, a reply under 4 bytes, or any non-zero code, and it neither
     * logs nor throws.
     */
    private static byte[] getResultBytesV3(byte[] result) {
        if (null != result && result.length >= 4) {
            byte[] b = ByteUtil.copy(result, 0, 4);
            int errorCode = ByteUtil.byteToInt(b);
            if (errorCode == 0) {
                return ByteUtil.copy(result, 4, result.length - 4);
            }
        }
        return null;
    }
}
