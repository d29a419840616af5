/*
 * STAND-IN, not part of the SDK: an in-process stand-in for the remote AKS key service (in production an RPC consumer
 * proxy of IBaseCryptoService / JSFCryptoDistanceService / CryptoDistanceService, handed to setCryptoDisService).
 * It keeps sessions and tokens, serves the per-app keys of KeyVault (shared with the native-library stand-in), and does
 * the crypto for real with BouncyCastle. setReachable(false) makes every call throw StandInRpcException, as an
 * unreachable RPC service would, so that the SDK's offline fallback can be run.
 */
package standin;

import com.talrinor.key.server.CryptoDistanceService;
import com.talrinor.key.server.JSFCryptoDistanceService;
import com.talrinor.key.server.exception.AuthException;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.DigestAlgEnum;
import com.talrinor.key.server.model.Key;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.model.PayCode;
import com.talrinor.key.server.model.RadixEnum;
import com.talrinor.key.server.model.Session;
import com.talrinor.key.server.util.AKSCertInfo;
import com.talrinor.key.server.util.CryptUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AksServerStandIn implements JSFCryptoDistanceService, CryptoDistanceService {

    /** Server version reported by init(). */
    public static final String SERVER_VERSION = "2.1.8-standin";
    /** Unknown or logged-out token. */
    public static final String CODE_BAD_TOKEN = "AKS9914003";
    /** App without any granted alias. */
    public static final String CODE_UNKNOWN_APP = "AKS9914002";
    /** Alias not granted to the app of the token. */
    public static final String CODE_NOT_GRANTED = "AKS9914004";
    /** Wrong user name or password. */
    public static final String CODE_BAD_LOGIN = "AKS9914005";
    /** Bad input or a failed operation on the server. */
    public static final String CODE_FAILED = "AKS9914006";

    private static final SecureRandom RANDOM = new SecureRandom();

    private volatile boolean reachable = true;
    /** token → appId of app sessions. */
    private final Map<String, String> appSessions = new ConcurrentHashMap<>();
    /** token → user name of user sessions. */
    private final Map<String, String> userSessions = new ConcurrentHashMap<>();
    /** user name → password of the users that may log in. */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    /** appIds the service has put offline. */
    private final Map<String, Boolean> offline = new ConcurrentHashMap<>();
    /** Monitor reports received. */
    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private volatile int offlineInterval = 1800;
    private volatile boolean monitor = true;

    // ---- configuration (what the service's operators would do) ----

    /** false: every call throws StandInRpcException, as an unreachable RPC service would. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /** Registers a user of UserCryptoService; its aliases are granted as for an app named like the user. */
    public void addUser(String userName, String password, String... aliases) {
        users.put(userName, password);
        KeyVault.grant(userName, aliases);
    }

    /** The service puts the app offline (getOfflineStatus answers "Y") or back online. */
    public void setOffline(String appId, boolean isOffline) {
        offline.put(appId, isOffline);
    }

    /** The heartbeat policy getServerPolicy hands out: offline-check interval in seconds, monitor reports on/off. */
    public void setPolicy(int offlineIntervalSeconds, boolean monitorOn) {
        this.offlineInterval = offlineIntervalSeconds;
        this.monitor = monitorOn;
    }

    /** Monitor reports received (JSON texts), oldest first. */
    public List<String> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    // ---- helpers shared by all methods ----

    /** Throws as an unreachable RPC service would. Every public service method calls it first. */
    protected void reach() {
        if (!reachable) {
            throw new StandInRpcException("key service unreachable (stand-in switched off)");
        }
    }

    /** "token|apiVersion" → token. */
    protected static String tokenOf(String tokenAndVersion) {
        return tokenAndVersion == null ? "" : tokenAndVersion.split("\\|")[0];
    }

    /** The app (or user) of a token; KeyException CODE_BAD_TOKEN when unknown. Also checks reachability. */
    protected String principal(String tokenAndVersion) {
        reach();
        String token = tokenOf(tokenAndVersion);
        String who = appSessions.get(token);
        if (who == null) {
            who = userSessions.get(token);
        }
        if (who == null) {
            throw new KeyException(CODE_BAD_TOKEN, "stand-in: unknown token");
        }
        return who;
    }

    /** Checks token and grant; returns the alias without any "|3" suffix. */
    protected String granted(String tokenAndVersion, String alias) {
        String who = principal(tokenAndVersion);
        String a = alias == null ? "" : alias.split("\\|")[0];
        if (!KeyVault.aliases(who).contains(a) && !KeyVault.aliases(who).contains(KeyVault.baseAlias(a))) {
            throw new KeyException(CODE_NOT_GRANTED, "stand-in: alias not granted: " + a);
        }
        return a;
    }

    protected static KeyException failed(String what, Exception e) {
        if (e instanceof KeyException) {
            return (KeyException) e;
        }
        return new KeyException(CODE_FAILED, "stand-in: " + what + " failed: " + e, e);
    }

    private static String newToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static List<Key> keysOf(String who) {
        List<Key> keys = new ArrayList<>();
        for (String alias : KeyVault.aliases(who)) {
            byte[] value;
            try {
                value = KeyVault.keyValue(alias);
            } catch (KeyException e) {
                value = new byte[0];
            }
            keys.add(new Key(alias, value));
        }
        return keys;
    }

    /** Secrets served by getPwd: "principal|alias" → secret. */
    private final Map<String, byte[]> secrets = new ConcurrentHashMap<>();

    /** Stores a secret (e.g. a password under a "xxx_pass_nnn" alias) that getPwd hands to the principal. */
    public void putSecret(String principal, String alias, byte[] secret) {
        secrets.put(principal + "|" + alias, secret.clone());
    }

    protected static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    protected static byte[] unb64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    /** CBC without an IV gets a zero IV of the block size (8 for 3DES, else 16). */
    private static byte[] ivFor(AlgEnum alg, ModeEnum mode, byte[] iv) {
        if (mode == ModeEnum.MODE_CBC && (iv == null || iv.length == 0)) {
            return new byte[alg == AlgEnum.ALG_3DES ? 8 : 16];
        }
        return iv;
    }

    /** Symmetric crypt with the alias' key. */
    protected static byte[] symmetric(boolean encrypt, String alias, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] data) {
        AlgEnum alg = CryptUtil.getAlgByAliasName(alias);
        if (KeyVault.isAsymmetric(alg)) {
            throw new KeyException(CODE_FAILED, "stand-in: not a symmetric alias: " + alias);
        }
        try {
            return KeyVault.crypt(encrypt, alg, mode, padding, KeyVault.secretKey(alias), ivFor(alg, mode, iv), data);
        } catch (Exception e) {
            throw failed(encrypt ? "encrypt" : "decrypt", e);
        }
    }

    /**
     * Decrypts plain or key-versioned ciphertext. Versioned data (header naming the key; its length is 21 more than a
     * whole number of blocks) is decrypted with the key its header names, which must be granted too.
     */
    protected byte[] decryptAny(String token, String alias, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] data) {
        String named = KeyVault.versionedAlias(data);
        int block = CryptUtil.getAlgByAliasName(alias) == AlgEnum.ALG_3DES ? 8 : 16;
        if (named != null && data.length % block != 0) {
            return symmetric(false, granted(token, named), mode, padding, iv, KeyVault.versionedBody(data));
        }
        return symmetric(false, alias, mode, padding, iv, data);
    }

    /** Private key of an RSA/SM2 alias. */
    protected static java.security.PrivateKey privateKeyOf(String alias) {
        if (!KeyVault.isAsymmetric(CryptUtil.getAlgByAliasName(alias))) {
            throw new KeyException(CODE_FAILED, "stand-in: not an RSA/SM2 alias: " + alias);
        }
        return KeyVault.keyPair(alias).getPrivate();
    }

    /** The certificate handed in (DER, Base64 or PEM), or the alias' own when none is. */
    protected static java.security.cert.X509Certificate certOf(String alias, byte[] certData) {
        if (certData == null || certData.length == 0) {
            privateKeyOf(alias);
            return KeyVault.cert(alias);
        }
        try {
            return KeyVault.parseCert(certData);
        } catch (Exception e) {
            throw failed("certificate parsing", e);
        }
    }

    /** Raw RSA private-key operation (PKCS#1 type 1) or its public-key inverse. */
    private static byte[] rawRsa(boolean sign, java.security.Key key, byte[] data) {
        if (KeyVault.isSm2(key)) {
            throw new KeyException(CODE_FAILED, "stand-in: raw private/public key operation needs an RSA key");
        }
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding", KeyVault.BC);
            cipher.init(sign ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw failed(sign ? "private_encrypt" : "public_decrypt", e);
        }
    }

    /** The asymmetric alias granted to the principal whose SHA-256 (Base64, EncryptUtil.getSHA256) is shaKey. */
    private String aliasOfShaKey(String principal, String shaKey) {
        String alias = KeyVault.shaKeyAlias(principal, shaKey);
        if (alias == null || !KeyVault.aliases(principal).contains(alias)) {
            throw new KeyException(CODE_NOT_GRANTED, "stand-in: no key of this app has shaKey " + shaKey);
        }
        return alias;
    }

    // ---- the service ----

    @Override
    public String login(String userName, String passWord) throws AuthException {
        reach();
        String pw = users.get(userName);
        if (pw == null || !pw.equals(passWord)) {
            throw new AuthException(CODE_BAD_LOGIN, "stand-in: bad user name or password");
        }
        String token = newToken();
        userSessions.put(token, userName);
        return token;
    }

    @Override
    public String loginCert(String userName, String passWord) throws AuthException {
        throw new AuthException(CODE_FAILED, "stand-in: loginCert is not served (the SDK does not call it)");
    }

    @Override
    public void logout(String token) throws AuthException {
        reach();
        String t = tokenOf(token);
        if (appSessions.remove(t) == null && userSessions.remove(t) == null) {
            throw new AuthException(CODE_BAD_TOKEN, "stand-in: unknown token");
        }
    }

    @Override
    public void createKey(Session session, Key key, String certData) throws KeyException {
        throw new KeyException(CODE_FAILED, "stand-in: createKey is not served (the SDK does not call it)");
    }

    @Override
    public byte[] getKey(String token, String userName, String aliasName) throws KeyException {
        return KeyVault.keyValue(granted(token, aliasName));
    }

    @Override
    public byte[] getPwd(String token, String userName, String aliasName) throws KeyException {
        // the secret, AES-128/ECB/PKCS7 under the session token (32 hex = 16 bytes), as the SDK decrypts it
        String who = principal(token);
        byte[] secret = secrets.get(who + "|" + aliasName);
        if (secret == null) {
            throw new KeyException(CODE_NOT_GRANTED, "stand-in: no secret under " + aliasName);
        }
        try {
            byte[] key = com.talrinor.key.server.util.DatatypeConverter.parseHexBinary(tokenOf(token));
            return KeyVault.crypt(true, AlgEnum.ALG_AES, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, key, null, secret);
        } catch (Exception e) {
            throw failed("getPwd", e);
        }
    }

    @Override
    public List<byte[]> deP7envelop(String token, String userName, String aliasName, String envData) throws KeyException {
        // → [data, signer certificates DER…]
        String alias = granted(token, aliasName);
        try {
            return KeyVault.openSignedEnvelope(privateKeyOf(alias), unb64(envData));
        } catch (Exception e) {
            throw failed("deP7envelop", e);
        }
    }

    @Override
    public List<Key> getAliasList(String token, String userName) throws AuthException {
        throw new AuthException(CODE_FAILED, "stand-in: getAliasList is not served (the SDK does not call it)");
    }

    @Override
    public String autoReqRegist(String token, String userName) throws AuthException {
        throw new AuthException(CODE_FAILED, "stand-in: autoReqRegist is not served (the SDK does not call it)");
    }

    // ---- state and helpers of the password, bank-key, pay-code, soft-token, E2E and anti-rush methods ----

    /** app:bizPinUuid → failed checkPWAks in a row, for each password set or checked here. */
    private final Map<String, Integer> passwords = new ConcurrentHashMap<>();
    /** app:ZPK|alias, app:ZAK|alias → {algorithm, clear key} of the imported bank keys. */
    private final Map<String, Map.Entry<AlgEnum, byte[]>> bankKeys = new ConcurrentHashMap<>();
    /** app:type:userIdB64 → pay-code seed (type "1" = wallet id). */
    private final Map<String, byte[]> paySeeds = new ConcurrentHashMap<>();
    /** status:app:walletId → pay-code status; help:app:id → help-pay info "paycode|user_id". */
    private final Map<String, String> payInfo = new ConcurrentHashMap<>();
    /** app:user → soft-token seed; app:user → antiRush2 signing key. */
    private final Map<String, byte[]> softSeeds = new ConcurrentHashMap<>();
    private final Map<String, byte[]> rushKeys = new ConcurrentHashMap<>();
    /** app:nonce:… → end of the nonce's validity, app:uid:… → last request (ms). */
    private final Map<String, Long> rushSeen = new ConcurrentHashMap<>();

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    /** Decrypts what a web control encrypted with the public key its shaKey names; null when it names no key pair. */
    private byte[] webDecrypt(String token, String shaKeyB64, String dataB64) {
        String alias = KeyVault.shaKeyAlias(principal(token), shaKeyB64);
        try {
            return alias == null ? null : KeyVault.privateDecrypt(KeyVault.keyPair(alias).getPrivate(), Base64.getDecoder().decode(dataB64));
        } catch (Exception e) {
            throw failed("decryption with the web control's key", e);
        }
    }

    /** A new stored password [cryptPW, cryptSalt] (KeyVault.passwordReset), recorded for bizPinUuid when given. */
    private List<String> resetPassword(String token, String aliasName, String bizPinUuid, String jdpin, byte[] secret) {
        String alias = granted(token, aliasName);
        try {
            List<String> stored = new ArrayList<>(java.util.Arrays.asList(
                    KeyVault.passwordReset(alias, KeyVault.secretKey(alias), jdpin, secret).split("\\|")));
            if (bizPinUuid != null) {
                passwords.put(principal(token) + ":" + bizPinUuid, 0);
            }
            return stored;
        } catch (Exception e) {
            throw failed("password reset", e);
        }
    }

    /** cryptPW recomputed from a stored salt (KeyVault.passwordCheck), to compare with the stored one. */
    private String checkPassword(String token, String aliasName, String jdpin, String cryptSaltB64, byte[] secret) {
        granted(token, aliasName);
        try {
            return KeyVault.passwordCheck(KeyVault::secretKey, jdpin, Base64.getDecoder().decode(cryptSaltB64), secret);
        } catch (Exception e) {
            throw failed("password check", e);
        }
    }

    /** Imports a bank key sent as hex, ECB/NoPadding under the alias' key; true when the check value (the start, 6 hex
     * digits or more, of the key's encryption of a zero block) matches. */
    private Boolean importBankKey(String token, String aliasName, String bankAlias, String keyHex, String check) {
        String alias = granted(token, aliasName);
        AlgEnum alg = CryptUtil.getAlgByAliasName(alias);
        try {
            byte[] key = KeyVault.crypt(false, alg, ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, KeyVault.secretKey(alias), null,
                    org.bouncycastle.util.encoders.Hex.decode(keyHex));
            byte[] zero = new byte[alg == AlgEnum.ALG_3DES ? 8 : 16];
            String kcv = org.bouncycastle.util.encoders.Hex.toHexString(
                    KeyVault.crypt(true, alg, ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, key, null, zero));
            if (check.length() < 6 || !kcv.startsWith(check.toLowerCase())) {
                return false;
            }
            bankKeys.put(principal(token) + ":" + bankAlias, new java.util.AbstractMap.SimpleEntry<>(alg, key));
            return true;
        } catch (Exception e) {
            throw failed("bank key import", e);
        }
    }

    private Map.Entry<AlgEnum, byte[]> bankKey(String token, String bankAlias) {
        Map.Entry<AlgEnum, byte[]> key = bankKeys.get(principal(token) + ":" + bankAlias);
        if (key == null) {
            throw new KeyException(CODE_FAILED, "stand-in: bank key not set: " + bankAlias);
        }
        return key;
    }

    /** The pay-code seed under app:key, made when missing or when renewed. */
    private byte[] paySeed(PayCode payCode, String key, boolean renew) {
        String k = principal(payCode.getToken()) + ":" + key;
        if (renew) {
            paySeeds.remove(k);
        }
        return paySeeds.computeIfAbsent(k, x -> {
            byte[] seed = new byte[20];
            RANDOM.nextBytes(seed);
            return seed;
        });
    }

    /** The pay code of a seed in a 60-second step: decimal HMAC-SHA256 of type|step, 20 digits for QR (type "0"), else 16. */
    private static String payCodeOf(byte[] seed, String type, long step) {
        int len = "0".equals(type) ? 20 : 16;
        java.math.BigInteger n = new java.math.BigInteger(1, KeyVault.hmac("HmacSHA256", seed, (type + "|" + step).getBytes()));
        return String.format("%" + len + "s", n.mod(java.math.BigInteger.TEN.pow(len))).replace(' ', '0');
    }

    /** {"type:userIdB64", code type} of the app's seed that made this pay code in this or the last step; null if none. */
    private String[] payCodeOwner(PayCode payCode) {
        String app = principal(payCode.getToken()) + ":";
        long step = System.currentTimeMillis() / 60_000L;
        for (Map.Entry<String, byte[]> seed : paySeeds.entrySet()) {
            for (String type : new String[] {"0", "1"}) {
                for (long s = step; seed.getKey().startsWith(app) && s >= step - 1; s--) {
                    if (payCodeOf(seed.getValue(), type, s).equals(payCode.getOptcode())) {
                        return new String[] {seed.getKey().substring(app.length()), type};
                    }
                }
            }
        }
        return null;
    }

    /** The password in an E2E envelope (a CMS digital envelope, Base64, for one of the app's certificates). */
    private byte[] e2ePassword(String token, String envelopeB64) {
        byte[] der = Base64.getDecoder().decode(envelopeB64);
        for (String alias : KeyVault.aliases(principal(token))) {
            try {
                if (KeyVault.isAsymmetric(CryptUtil.getAlgByAliasName(alias))) {
                    return KeyVault.openEnvelope(KeyVault.keyPair(alias).getPrivate(), der);
                }
            } catch (Exception notForThisKey) {
                // try the next certificate
            }
        }
        throw new KeyException(CODE_FAILED, "stand-in: the E2E envelope is for none of the app's certificates");
    }

    /**
     * Anti-rush verdict: "1" bad signature (Base64 of SHA-256, or for antiRush2 of HMAC-SHA256 under the user's
     * antiRush2JS key, of signData ‖ nonce), "2" nonce used again within its validity (seconds), "3" the same user
     * again within the interval (seconds), else "0".
     */
    private String rushVerdict(String app, String uid, String signData, String signature, String nonce, byte[] key, int validity,
            int interval) {
        byte[] data = (signData + nonce).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] expected;
        try {
            expected = key == null ? java.security.MessageDigest.getInstance("SHA-256").digest(data) : KeyVault.hmac("HmacSHA256", key, data);
        } catch (java.security.GeneralSecurityException e) {
            throw failed("antiRush", e);
        }
        if (!Base64.getEncoder().encodeToString(expected).equals(signature)) {
            return "1";
        }
        long now = System.currentTimeMillis();
        Long until = rushSeen.put(app + ":nonce:" + nonce, now + validity * 1000L);
        if (until != null && until > now) {
            return "2";
        }
        Long last = rushSeen.put(app + ":uid:" + uid, now);
        return last != null && now - last < interval * 1000L ? "3" : "0";
    }

    @Override
    public String setPayStatus(PayCode payCode) throws KeyException {
        payInfo.put("status:" + principal(payCode.getToken()) + ":" + payCode.getWalletId(), payCode.getPaycodeStatus());
        return payCode.getPaycodeStatus();
    }

    @Override
    public String getPayStatus(PayCode payCode) throws KeyException {
        return payInfo.getOrDefault("status:" + principal(payCode.getToken()) + ":" + payCode.getWalletId(), "0");
    }

    @Override
    public String createUserSeed(PayCode payCode) throws KeyException {
        return Base64.getEncoder().encodeToString(paySeed(payCode, "1:" + b64(payCode.getWalletId()), false));
    }

    @Override
    public String checkQRcode(PayCode payCode) throws KeyException {
        String[] owner = payCodeOwner(payCode);
        return owner != null && "0".equals(owner[1]) ? "Y" : "N";
    }

    @Override
    public String getQRcode(PayCode payCode) throws KeyException {
        byte[] seed = paySeed(payCode, "1:" + b64(payCode.getWalletId()), "1".equals(payCode.getUpdateSeed()));
        return payCodeOf(seed, payCode.getPaycodeType(), System.currentTimeMillis() / 60_000L);
    }

    @Override
    public String getPaymentcode(PayCode payCode) throws KeyException {
        byte[] seed = paySeed(payCode, "1:" + b64(payCode.getWalletId()), false);
        return payCodeOf(seed, payCode.getPaycodeType(), System.currentTimeMillis() / 60_000L);
    }

    @Override
    public Boolean sendStatus(String token, String userName) throws AuthException {
        // the SDK sends "Y/N|pid|apiVersion|appId": accepted when well formed and about the token's own app
        String who = principal(token);
        String[] parts = userName == null ? new String[0] : userName.split("\\|");
        return parts.length == 4 && parts[3].equals(who);
    }

    @Override
    public Session init(String appId, String appName) throws AuthException {
        reach();
        String app = appId == null ? "" : appId.split("\\|")[0];
        if (KeyVault.aliases(app).isEmpty()) {
            throw new AuthException(CODE_UNKNOWN_APP, "stand-in: app not registered: " + app);
        }
        String token = newToken();
        appSessions.put(token, app);
        Session session = new Session();
        session.setToken(token);
        session.setServerVersion(SERVER_VERSION);
        session.setStatus(Boolean.TRUE.equals(offline.get(app)) ? "Y" : "N");
        session.setAliases(keysOf(app));
        return session;
    }

    @Override
    public String getOfflineStatus(String message, String userName) throws AuthException {
        principal(userName);
        return Boolean.TRUE.equals(offline.get(message)) ? "Y" : "N";
    }

    @Override
    public String getServerPolicy(String message, String type) throws AuthException {
        principal(type);
        return offlineInterval + "|" + (monitor ? "Y" : "N");
    }

    @Override
    public byte[] private_decrypt(String token, String userName, String aliasName, byte[] data) throws KeyException {
        String alias = granted(token, aliasName);
        try {
            return KeyVault.privateDecrypt(privateKeyOf(alias), data);
        } catch (Exception e) {
            throw failed("private_decrypt", e);
        }
    }

    @Override
    public byte[] public_encrypt(String token, String userName, String aliasName, byte[] data, byte[] append) throws KeyException {
        // the SDK passes (…, certificate or empty, data)
        String alias = granted(token, aliasName);
        try {
            return KeyVault.publicEncrypt(certOf(alias, data).getPublicKey(), append);
        } catch (Exception e) {
            throw failed("public_encrypt", e);
        }
    }

    @Override
    public byte[] private_encrypt(String token, String userName, String aliasName, byte[] data) throws KeyException {
        return rawRsa(true, privateKeyOf(granted(token, aliasName)), data);
    }

    @Override
    public byte[] public_decrypt(String token, String userName, String aliasName, byte[] data, byte[] extra) throws KeyException {
        // the SDK passes (…, certificate or empty, signature)
        String alias = granted(token, aliasName);
        return rawRsa(false, certOf(alias, data).getPublicKey(), extra);
    }

    @Override
    public byte[] p1Sign(String token, String userName, String aliasName, byte[] plainData) throws KeyException {
        String alias = granted(token, aliasName);
        try {
            return KeyVault.sign(privateKeyOf(alias), plainData);
        } catch (Exception e) {
            throw failed("p1Sign", e);
        }
    }

    @Override
    public boolean p1Verify(String token, String userName, String aliasName, byte[] plainData, byte[] signData, byte[] serverData) throws KeyException {
        // the SDK passes (…, certificate or empty, signature, data)
        String alias = granted(token, aliasName);
        return KeyVault.verify(certOf(alias, plainData).getPublicKey(), serverData, signData);
    }

    @Override
    public byte[] encrypt(String token, String userName, String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] srcData) throws KeyException {
        return symmetric(true, granted(token, aliasName), mode, padding, iv, srcData);
    }

    @Override
    public byte[] encryptByVersion(String token, String userName, String aliasName, ModeEnum mode, PaddingEnum padding, byte[] srcData) throws KeyException {
        String alias = granted(token, aliasName);
        return KeyVault.versioned(alias, symmetric(true, alias, mode, padding, null, srcData));
    }

    @Override
    public byte[] decrypt(String token, String userName, String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] envData) throws KeyException {
        return decryptAny(token, granted(token, aliasName), mode, padding, iv, envData);
    }

    @Override
    public byte[] decryptByVersion(String token, String userName, String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] envData) throws KeyException {
        return decryptAny(token, granted(token, aliasName), mode, padding, iv, envData);
    }

    @Override
    public String encryptFF1(String token, String userName, String aliasName, RadixEnum radix, String tweak, String plainText) throws KeyException {
        return ff1(true, token, aliasName, radix, tweak, plainText);
    }

    @Override
    public String decryptFF1(String token, String userName, String aliasName, RadixEnum radix, String tweak, String cipherText) throws KeyException {
        return ff1(false, token, aliasName, radix, tweak, cipherText);
    }

    private String ff1(boolean encrypt, String token, String aliasName, RadixEnum radix, String tweak, String text) {
        String alias = granted(token, aliasName);
        try {
            return KeyVault.ff1(encrypt, alias, KeyVault.secretKey(alias), Integer.parseInt(radix.getCode()),
                    tweak == null || tweak.isEmpty() ? null : unb64(tweak), text);
        } catch (RuntimeException e) {
            throw failed(encrypt ? "encryptFF1" : "decryptFF1", e);
        }
    }

    @Override
    public Boolean setNewBankZPK(String token, String userName, String aliasName, String keyData, String newKey, String keyCheck) throws KeyException {
        return importBankKey(token, aliasName, "ZPK|" + keyData, newKey, keyCheck);
    }

    @Override
    public Boolean setNewBankZAK(String token, String userName, String aliasName, String keyData, String newKey, String keyCheck) throws KeyException {
        return importBankKey(token, aliasName, "ZAK|" + keyData, newKey, keyCheck);
    }

    @Override
    public String calculateMAC(String token, String userName, String aliasName, String sessionKey, String extra) throws KeyException {
        granted(token, aliasName);
        Map.Entry<AlgEnum, byte[]> zak = bankKey(token, "ZAK|" + sessionKey);
        int block = zak.getKey() == AlgEnum.ALG_3DES ? 8 : 16;
        byte[] data = extra.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        try {
            // CBC-MAC, zero IV, data zero-padded to whole blocks: the first 8 bytes of the last block, hex
            byte[] chain = KeyVault.crypt(true, zak.getKey(), ModeEnum.MODE_CBC, PaddingEnum.PADDING_NOPADDING, zak.getValue(),
                    new byte[block], java.util.Arrays.copyOf(data, (data.length + block - 1) / block * block));
            return org.bouncycastle.util.encoders.Hex.toHexString(chain, chain.length - block, 8).toUpperCase();
        } catch (Exception e) {
            throw failed("calculateMAC", e);
        }
    }

    @Override
    public Boolean verifyMAC(String token, String userName, String aliasName, String sessionKey, String data, String mac) throws KeyException {
        return calculateMAC(token, userName, aliasName, sessionKey, data).equalsIgnoreCase(mac);
    }

    @Override
    public String decryptoPW(String token, String userName, String aliasName, String certData, String cipherPw, String extra) throws KeyException {
        granted(token, aliasName);
        Map.Entry<AlgEnum, byte[]> zpk = bankKey(token, "ZPK|" + certData);
        try {
            // ISO 9564 format 0 widened to the block: "0" L PIN F…, XOR 0…0 ‖ the 12 PAN digits before the check digit
            byte[] block = KeyVault.crypt(false, zpk.getKey(), ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, zpk.getValue(), null,
                    org.bouncycastle.util.encoders.Hex.decode(cipherPw));
            String pan = extra.substring(extra.length() - 13, extra.length() - 1);
            byte[] panBlock = org.bouncycastle.util.encoders.Hex.decode(String.format("%" + 2 * block.length + "s", pan).replace(' ', '0'));
            for (int i = 0; i < block.length; i++) {
                block[i] ^= panBlock[i];
            }
            String field = org.bouncycastle.util.encoders.Hex.toHexString(block);
            return field.substring(2, 2 + Integer.parseInt(field.substring(1, 2), 16));
        } catch (Exception e) {
            throw failed("decryptoPW", e);
        }
    }

    @Override
    public String getRSAPublicKeyN(String token, String userName, String aliasName) throws KeyException {
        // the SDK asks for "rsa_04_001" (the password scheme); the answer is the app's RSA password key:
        // the alias itself when it is RSA, else the first granted RSA-1024, else RSA-2048 alias. JSON {pubKey, shaKey}.
        String who = principal(token);
        String rsa = null;
        for (String type : new String[] {"11", "12"}) {
            for (String a : KeyVault.aliases(who)) {
                if (rsa == null && a.split("_").length == 3 && a.split("_")[1].equals(type)) {
                    rsa = a;
                }
            }
        }
        String asked = aliasName == null ? "" : aliasName;
        if (asked.split("_").length == 3 && (asked.split("_")[1].equals("11") || asked.split("_")[1].equals("12"))) {
            rsa = granted(token, asked);
        }
        if (rsa == null) {
            throw new KeyException(CODE_NOT_GRANTED, "stand-in: the app has no RSA key");
        }
        com.talrinor.key.server.util.JSON.JSONObject json = new com.talrinor.key.server.util.JSON.JSONObject();
        json.put("pubKey", KeyVault.modulusHex(rsa));
        json.put("shaKey", com.talrinor.key.server.util.EncryptUtil.getSHA256(rsa));
        return com.talrinor.key.server.util.JSON.json(json);
    }

    @Override
    public List<String> getRSAPrivateKey(String token, String userName, String aliasName, String certData) throws KeyException {
        // [sessionkey, keypair]: a fresh AES-256 key wrapped (ECB, no padding) under rsa_04_001's key, and the PKCS#8
        // private key of the app's alias whose SHA-256 is the shaKey (certData), AES-256/ECB/PKCS7 under that fresh key
        String who = principal(token);
        granted(token, aliasName);
        String keyAlias = aliasOfShaKey(who, certData);
        try {
            byte[] session = new byte[32];
            RANDOM.nextBytes(session);
            List<String> out = new ArrayList<>();
            out.add(b64(KeyVault.crypt(true, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING,
                    KeyVault.secretKey("rsa_04_001"), null, session)));
            out.add(b64(KeyVault.crypt(true, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, session, null,
                    KeyVault.keyValue(keyAlias))));
            return out;
        } catch (Exception e) {
            throw failed("getRSAPrivateKey", e);
        }
    }

    @Override
    public List<String> encryptUserPwd(String token, String userName, String aliasName, String srcPwd, String cardNo, String extraString, String rsaKey) throws KeyException {
        byte[] secret = webDecrypt(token, extraString, cardNo);
        return secret == null ? new ArrayList<>() : resetPassword(token, aliasName, null, "", secret);
    }

    @Override
    public String verifyUserPwd(String token, String userName, String aliasName, String srcPwd, String cardNo, String certData, String extraData, String targetCipher) throws KeyException {
        byte[] secret = webDecrypt(token, certData, cardNo);
        return secret == null ? "" : checkPassword(token, aliasName, "", extraData, secret);
    }

    @Override
    public byte[] decryptoAKSWebData(String token, String userName, String aliasName, String session, String sign, String formData, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] IV, String tag) throws KeyException {
        granted(token, aliasName);
        byte[] key = webDecrypt(token, formData, sign);
        try {
            return key == null ? new byte[0] : KeyVault.crypt(false, alg, mode, padding, key, IV, Base64.getDecoder().decode(session));
        } catch (Exception e) {
            throw failed("decryptoAKSWebData", e);
        }
    }

    @Override
    public byte[] encryptoAKSWebData(String token, String userName, String aliasName, String session, String sign, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] clientData, String tag, byte[] extradata) throws KeyException {
        granted(token, aliasName);
        byte[] key = webDecrypt(token, sign, session);
        try {
            return key == null ? new byte[0] : KeyVault.crypt(true, alg, mode, padding, key, clientData, extradata);
        } catch (Exception e) {
            throw failed("encryptoAKSWebData", e);
        }
    }

    @Override
    public String decryptUserID(PayCode payCode) throws KeyException {
        String[] owner = payCodeOwner(payCode);
        if (owner == null) {
            throw new KeyException(CODE_FAILED, "stand-in: not a valid pay code");
        }
        return new String(Base64.getDecoder().decode(owner[0].substring(owner[0].indexOf(':') + 1)));
    }

    @Override
    public List<String> createUserSeedByJDPin(PayCode payCode) throws KeyException {
        String key = payCode.getType() + ":" + payCode.getJDPin();
        boolean existed = paySeeds.containsKey(principal(payCode.getToken()) + ":" + key);
        return new ArrayList<>(java.util.Arrays.asList(Base64.getEncoder().encodeToString(paySeed(payCode, key, false)), existed ? "0" : "1"));
    }

    @Override
    public String deleteSeedByJDPin(PayCode payCode) throws KeyException {
        if (paySeeds.remove(principal(payCode.getToken()) + ":" + payCode.getType() + ":" + payCode.getJDPin()) == null) {
            throw new KeyException(CODE_FAILED, "stand-in: no pay-code seed for this user");
        }
        return "true";
    }

    @Override
    public String checkPaymentcode(PayCode payCode) throws KeyException {
        String[] owner = payCodeOwner(payCode);
        if (owner == null) {
            return "";
        }
        String type = owner[0].substring(0, owner[0].indexOf(':'));
        String id = owner[0].substring(type.length() + 1);
        return type + ("1".equals(type) ? b64(id) : id);
    }

    @Override
    public String encryptSignedEnvelop(String token, String userName, String aliasName, byte[] srcData, byte[] recipientCert) throws KeyException {
        // the SDK passes (…, alias[|3 for GM/T 0010], recipient certificate, data)
        String alias = granted(token, aliasName);
        boolean gm = aliasName.endsWith("|3");
        try {
            return b64(KeyVault.signedEnvelope(privateKeyOf(alias), KeyVault.cert(alias), certOf(alias, srcData), recipientCert, gm));
        } catch (Exception e) {
            throw failed("encryptSignedEnvelop", e);
        }
    }

    @Override
    public String exportCert(String token, String userName, String aliasName) throws KeyException {
        String alias = granted(token, aliasName);
        if (!KeyVault.isAsymmetric(CryptUtil.getAlgByAliasName(alias))) {
            throw new KeyException(CODE_FAILED, "stand-in: no certificate for a symmetric alias: " + alias);
        }
        try {
            return Base64.getEncoder().encodeToString(KeyVault.cert(alias).getEncoded());
        } catch (Exception e) {
            throw failed("exportCert", e);
        }
    }

    @Override
    public String p7Sign(String token, String userName, String aliasName, boolean includeRootCerts, byte[] srDgData) throws KeyException {
        // the SDK passes the attach flag in the slot named includeRootCerts; alias + "|3" for GM/T 0010
        String alias = granted(token, aliasName);
        try {
            return b64(KeyVault.p7Sign(privateKeyOf(alias), KeyVault.cert(alias), srDgData, includeRootCerts, aliasName.endsWith("|3")));
        } catch (Exception e) {
            throw failed("p7Sign", e);
        }
    }

    @Override
    public void pubPayCodeInfo(String token, String userName, String aliasName, String oldPayCode, String newPaycode) throws KeyException {
        payInfo.put("help:" + principal(token) + ":" + new String(Base64.getDecoder().decode(aliasName)), oldPayCode + "|" + newPaycode);
    }

    @Override
    public List<String> cleanPW(String token, String userName, String aliasName, String cardNo, String extraData) throws KeyException {
        return resetPassword(token, aliasName, cardNo, cardNo, extraData.toUpperCase().getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    @Override
    public boolean removePW(String token, String userName, String aliasName) throws KeyException {
        return passwords.remove(principal(token) + ":" + aliasName) != null;
    }

    @Override
    public List<String> resetPWAks(String token, String userName, String aliasName, String cardNo, String extraData, String oldData, String newData, String rsaKeyN) throws KeyException {
        byte[] secret = webDecrypt(token, newData, oldData);
        if (secret == null) {
            throw new KeyException(CODE_FAILED, "stand-in: the shaKey names no key pair of the app");
        }
        return resetPassword(token, aliasName, cardNo, extraData, secret);
    }

    @Override
    public List<String> checkPWAks(String token, String userName, String aliasName, String cardNo, String extraData, String oldCipher, String rsaKeyN, String mac, String newCipher, String newKey) throws KeyException {
        byte[] secret = webDecrypt(token, mac, oldCipher);
        if (secret == null) {
            return new ArrayList<>();
        }
        String cryptPW = checkPassword(token, aliasName, extraData, newCipher, secret);
        // security level: the failed checks in a row for this bizPinUuid
        int failures = cryptPW.equalsIgnoreCase(rsaKeyN) ? 0 : passwords.getOrDefault(principal(token) + ":" + cardNo, 0) + 1;
        passwords.put(principal(token) + ":" + cardNo, failures);
        return new ArrayList<>(java.util.Arrays.asList(cryptPW, String.valueOf(failures)));
    }

    @Override
    public List<String> resetPWMD5(String token, String userName, String aliasName, String cardNo, String oldPwd, String newPwd) throws KeyException {
        return resetPassword(token, aliasName, cardNo, oldPwd, newPwd.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    @Override
    public String checkPWMD5(String token, String userName, String aliasName, String cardNo, String pwd, String srdata, String rsaExp, String cipherData, String systemPwd) throws KeyException {
        return checkPassword(token, aliasName, pwd, cipherData, srdata.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    @Override
    public List<String> encryptEvpWithSymm(String token, String userName, String aliasName, String keyAlgCode, AlgEnum cipherAlgCode, ModeEnum mode, PaddingEnum padding, String tag, byte[] clearData) throws KeyException {
        // the SDK passes (…, certB64, alg, mode, padding, ivB64 or "", data) → [Base64 envelope, Base64 data]
        granted(token, aliasName);
        try {
            String[] pair = KeyVault.evpWithSymm(KeyVault.parseCert(keyAlgCode.getBytes(java.nio.charset.StandardCharsets.US_ASCII)),
                    cipherAlgCode, mode, padding, tag == null || tag.isEmpty() ? null : unb64(tag), clearData);
            List<String> out = new ArrayList<>();
            out.add(pair[0]);
            out.add(pair[1]);
            return out;
        } catch (Exception e) {
            throw failed("encryptEvpWithSymm", e);
        }
    }

    @Override
    public byte[] decryptEvpWithSymm(String token, String userName, String aliasName, AlgEnum cipherAlgCode, ModeEnum mode, PaddingEnum padding, String keyData, byte[] tag, byte[] srcData) throws KeyException {
        // the SDK passes (…, alg, mode, padding, ivB64 or "", envelope, data)
        String alias = granted(token, aliasName);
        try {
            return KeyVault.openEvpWithSymm(privateKeyOf(alias), cipherAlgCode, mode, padding,
                    keyData == null || keyData.isEmpty() ? null : unb64(keyData), tag, srcData);
        } catch (Exception e) {
            throw failed("decryptEvpWithSymm", e);
        }
    }

    @Override
    public List<String> p7Verify(String token, String userName, String aliasName, boolean detached, String signedData, byte[] srcData) throws KeyException {
        // the SDK passes the attach flag in the slot named detached → [Base64 data, Base64 signer certificates…]
        granted(token, aliasName);
        try {
            List<byte[]> items = KeyVault.p7Verify(unb64(signedData), detached ? null : srcData);
            List<String> out = new ArrayList<>();
            for (byte[] item : items) {
                out.add(b64(item));
            }
            return out;
        } catch (Exception e) {
            throw failed("p7Verify", e);
        }
    }

    @Override
    public String encryptEnvelop(String token, String userName, String aliasName, byte[] srcData, byte[] recipientCert) throws KeyException {
        // the SDK passes (…, alias[|3 for GM/T 0010], recipient certificate or empty, data)
        String alias = granted(token, aliasName);
        try {
            return b64(KeyVault.envelope(certOf(alias, srcData), recipientCert, aliasName.endsWith("|3")));
        } catch (Exception e) {
            throw failed("encryptEnvelop", e);
        }
    }

    @Override
    public String decryptEnvelop(String token, String userName, String aliasName, String recipientData) throws KeyException {
        String alias = granted(token, aliasName);
        try {
            return b64(KeyVault.openEnvelope(privateKeyOf(alias), unb64(recipientData)));
        } catch (Exception e) {
            throw failed("decryptEnvelop", e);
        }
    }

    @Override
    public String convertEncrypt(String token, String userName, String srcKeyAlias, String srcCipData, ModeEnum srcMode, PaddingEnum srcPadding, byte[] srcIv, String destKeyAlias, ModeEnum destMode, PaddingEnum destPadding, byte[] destIv, String destTag) throws KeyException {
        // the SDK passes (…, alias, srcAlias, srcMode, srcPadding, srcIv, destAlias, destMode, destPadding, destIv, dataB64)
        granted(token, srcKeyAlias);
        String src = granted(token, srcCipData);
        String dest = granted(token, destKeyAlias);
        byte[] plain = decryptAny(token, src, srcMode, srcPadding, srcIv, unb64(destTag));
        return b64(symmetric(true, dest, destMode, destPadding, destIv, plain));
    }

    @Override
    public boolean compareCiphertext(String token, String userName, String srcKeyAlias, String srcCipData, ModeEnum srcMode, PaddingEnum srcPadding, byte[] srcIv, String destKeyAlias, String destCipData, ModeEnum destMode, PaddingEnum destPadding, byte[] destIv, String destTag) throws KeyException {
        // the SDK passes (…, alias, alias1, mode1, padding1, iv1, c1B64, alias2, mode2, padding2, iv2, c2B64)
        granted(token, srcKeyAlias);
        String a1 = granted(token, srcCipData);
        String a2 = granted(token, destCipData);
        byte[] p1 = decryptAny(token, a1, srcMode, srcPadding, srcIv, unb64(destKeyAlias));
        byte[] p2 = decryptAny(token, a2, destMode, destPadding, destIv, unb64(destTag));
        return java.security.MessageDigest.isEqual(p1, p2);
    }

    @Override
    public Map<String, Boolean> antiCheatForSdk(String token, String userName, String aliasName) throws KeyException {
        principal(token);
        String[] verdict = KeyVault.antiCheat(aliasName);
        if (verdict == null) {
            throw new KeyException(CODE_FAILED, "stand-in: anti-cheat data is not a JSON object");
        }
        Map<String, Boolean> map = new HashMap<>();
        map.put("isAndroid", !"iOS".equalsIgnoreCase(verdict[1]));
        for (int i = 2; i < verdict.length; i++) {
            map.put(verdict[i].substring(0, verdict[i].lastIndexOf(':')), verdict[i].endsWith(":Y"));
        }
        return map;
    }

    @Override
    public String getSoftTokenSeed(String token, String userName, String uuid) throws KeyException {
        byte[] seed = new byte[20];
        RANDOM.nextBytes(seed);
        softSeeds.put(principal(token) + ":" + uuid.split("\\|")[0], seed);
        return Base64.getEncoder().encodeToString(seed);
    }

    @Override
    public String deleteSoftTokenSeed(String token, String userName, String uuid) throws KeyException {
        return String.valueOf(softSeeds.remove(principal(token) + ":" + uuid.split("\\|")[0]) != null);
    }

    @Override
    public String checkSoftToken(String token, String userName, String uuid, String seedNo) throws KeyException {
        // the soft token of a transfer: Base64 HMAC-SHA256, under the seed of the user its info starts with, of the info
        byte[] seed = softSeeds.get(principal(token) + ":" + uuid.split("\\|")[0]);
        return String.valueOf(seed != null && Base64.getEncoder().encodeToString(KeyVault.hmac("HmacSHA256", seed, uuid.getBytes())).equals(seedNo));
    }

    @Override
    public String checkSoftTokenOTP(String token, String userName, String uuid, String otp) throws KeyException {
        // RFC 6238 TOTP of the user's seed: HMAC-SHA1, 30-second steps, 6 digits, one step of drift either way
        byte[] seed = softSeeds.get(principal(token) + ":" + uuid.split("\\|")[0]);
        long step = System.currentTimeMillis() / 30_000L;
        for (long s = step - 1; seed != null && s <= step + 1; s++) {
            byte[] h = KeyVault.hmac("HmacSHA1", seed, java.nio.ByteBuffer.allocate(8).putLong(s).array());
            int o = h[h.length - 1] & 0xf;
            if (String.format("%06d", (java.nio.ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1_000_000).equals(otp)) {
                return "true";
            }
        }
        return "false";
    }

    @Override
    public List<Key> getAuthorizedKeys(String appId, String appName) {
        String who = principal(appId);
        if (appName != null && !appName.equals(who)) {
            throw new KeyException(CODE_NOT_GRANTED, "stand-in: token of another app");
        }
        return keysOf(who);
    }

    @Override
    public String initPasswordForE2E(String token, String userName, String clientSeed, String[] authorization) throws KeyException {
        // the envelope: a digital envelope (CMS, Base64) of the password for one of the app's certificates; each policy
        // is a regular expression the password must match; the answer is the stored form "cryptPW|cryptSalt"
        byte[] password = e2ePassword(token, clientSeed);
        for (String policy : authorization == null ? new String[0] : authorization) {
            if (!new String(password, java.nio.charset.StandardCharsets.UTF_8).matches(policy)) {
                throw new KeyException(CODE_FAILED, "stand-in: the password breaks the policy " + policy);
            }
        }
        try {
            return KeyVault.passwordReset("rsa_04_001", KeyVault.secretKey("rsa_04_001"), "", password);
        } catch (Exception e) {
            throw failed("initPasswordForE2E", e);
        }
    }

    @Override
    public String validatePasswordForE2E(String token, String userName, String authorization, String ciphertext) throws KeyException {
        String[] stored = ciphertext.split("\\|");
        byte[] password = e2ePassword(token, authorization);
        try {
            return stored.length == 2 && KeyVault.passwordCheck(KeyVault::secretKey, "", Base64.getDecoder().decode(stored[1]), password)
                    .equals(stored[0]) ? "0" : "1";
        } catch (Exception e) {
            throw failed("validatePasswordForE2E", e);
        }
    }

    @Override
    public String updatePasswordForE2E(String token, String userName, String authorization, String ciphertext, String newCiphertext, String[] newClientSeed) throws KeyException {
        if (!"0".equals(validatePasswordForE2E(token, userName, ciphertext, authorization))) {
            throw new KeyException(CODE_FAILED, "stand-in: the current password does not match");
        }
        return initPasswordForE2E(token, userName, newCiphertext, newClientSeed);
    }

    @Override
    public List<String> getRootCert(String token, String userName) {
        principal(token);
        try {
            List<String> certs = new ArrayList<>();
            certs.add(Base64.getEncoder().encodeToString(KeyVault.rootCert().getEncoded()));
            return certs;
        } catch (Exception e) {
            throw failed("getRootCert", e);
        }
    }

    @Override
    public String indexing(String token, String userName, byte[] data) throws KeyException {
        // userName is the appId whose index key is used (indexingWithAppId)
        principal(token);
        return b64(KeyVault.index(userName, 3, data));
    }

    @Override
    public byte[] crypto(boolean enc, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] data,byte[] iv, byte[] key) throws KeyException {
        // the SDK passes the key in the slot named data and the data in the slot named key
        reach();
        try {
            return KeyVault.crypt(enc, alg, mode, padding, data, ivFor(alg, mode, iv), key);
        } catch (Exception e) {
            throw failed("crypto", e);
        }
    }

    @Override
    public String antiRush(String token, String userName, String key, String deviceId, String mobile, String ipAddress, String userAgent, String sign, String riskData, int rushCount, int rushWindow) throws KeyException {
        return rushVerdict(principal(token), mobile, userAgent, sign, riskData, null, rushCount, rushWindow);
    }

    @Override
    public byte[] hash(String token, String userName, DigestAlgEnum alg, byte[] data) throws KeyException {
        principal(token);
        try {
            return java.security.MessageDigest.getInstance(alg.getCode(), KeyVault.BC).digest(data);
        } catch (Exception e) {
            throw failed("hash", e);
        }
    }

    @Override
    public AKSCertInfo getCertInfo(String token, String userName, String alias) throws KeyException {
        String a = granted(token, alias);
        try {
            return com.talrinor.key.server.util.PKIHelper.getCertInfo(KeyVault.cert(a).getEncoded());
        } catch (Exception e) {
            throw failed("getCertInfo", e);
        }
    }

    @Override
    public byte[] checkForGeneralKeyboard(String token, String userName, String keyboardType, String keyboardData, String checkValue, boolean force) throws KeyException {
        java.security.PrivateKey key = KeyVault.keyPair(granted(token, keyboardType)).getPrivate();
        try {
            if (!"JS".equals(checkValue)) {
                return KeyVault.keyboardPin(key, keyboardData, force);
            }
            byte[] plain; // JS form, as DeviceCryptoService.decryptForGeneralKeyBoard reads it: time (8 bytes) then PIN
            if (KeyVault.isSm2(key)) {
                byte[][] parts = com.talrinor.key.server.util.PKIHelper.parseSMKeyboardData(keyboardData);
                plain = KeyVault.crypt(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7,
                        KeyVault.privateDecrypt(key, parts[2]), parts[0], parts[1]);
            } else {
                byte[] env = Base64.getDecoder().decode(keyboardData);
                plain = KeyVault.crypt(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7,
                        KeyVault.privateDecrypt(key, java.util.Arrays.copyOf(env, 256)), null, java.util.Arrays.copyOfRange(env, 256, env.length));
            }
            if (plain.length <= 8 || force && !KeyVault.otpValid(java.util.Arrays.copyOf(plain, 8))) {
                throw new IllegalStateException("keyboard OTP check failed");
            }
            return java.util.Arrays.copyOfRange(plain, 8, plain.length);
        } catch (Exception e) {
            throw failed("checkForGeneralKeyboard", e);
        }
    }

    @Override
    public String antiRush2JS(String token, String userName, String aliasName, String deviceId, String keyData) throws KeyException {
        // the signing key of user keyData for antiRush2: HMAC-SHA256, under the alias' private key, of version|name
        byte[] key = KeyVault.hmac("HmacSHA256", KeyVault.keyValue(granted(token, aliasName)), (deviceId + "|" + keyData).getBytes());
        rushKeys.put(principal(token) + ":" + keyData, key);
        return Base64.getEncoder().encodeToString(key);
    }

    @Override
    public String antiRush2(String token, String userName, String key, String deviceId, String mobile, String ipAddress, String userAgent, String sign, String riskData, int rushCount, int rushWindow) throws KeyException {
        byte[] userKey = rushKeys.get(principal(token) + ":" + mobile);
        return userKey == null ? "1" : rushVerdict(principal(token), mobile, userAgent, sign, riskData, userKey, rushCount, rushWindow);
    }

    @Override
    public String getKeyAliasFromCipherText(String token, String userName, String cipher) throws KeyException {
        principal(token);
        try {
            return KeyVault.versionedAlias(unb64(cipher));
        } catch (IllegalArgumentException e) {
            throw failed("getKeyAliasFromCipherText", e);
        }
    }

    @Override
    public void report(String reportData) throws KeyException {
        reach();
        reports.add(reportData);
        if (reports.size() > 1000) {
            reports.remove(0);
        }
    }

    @Override
    public byte[] encrypt(String token, String userName, String aliasName, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] srcData) throws KeyException {
        String a = granted(token, aliasName);
        if (alg != null && alg != CryptUtil.getAlgByAliasName(a)) {
            throw new KeyException(CODE_FAILED, "stand-in: " + alg + " is not the algorithm of " + a);
        }
        return symmetric(true, a, mode, padding, iv, srcData);
    }

    @Override
    public byte[] decrypt(String token, String userName, String aliasName, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] envData) throws KeyException {
        String a = granted(token, aliasName);
        if (alg != null && alg != CryptUtil.getAlgByAliasName(a)) {
            throw new KeyException(CODE_FAILED, "stand-in: " + alg + " is not the algorithm of " + a);
        }
        return decryptAny(token, a, mode, padding, iv, envData);
    }
}
