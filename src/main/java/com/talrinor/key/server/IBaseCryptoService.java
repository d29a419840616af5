package com.talrinor.key.server;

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

import java.util.List;
import java.util.Map;

public interface IBaseCryptoService {

    String login(String userName, String passWord) throws AuthException;

    String loginCert(String userName, String passWord) throws AuthException;

    void logout(String token) throws AuthException;

    void createKey(Session session, Key key, String certData) throws KeyException;


    byte[] getKey(String token, String userName, String aliasName) throws KeyException;

    byte[] getPwd(String token, String userName, String aliasName) throws KeyException;

    List<byte[]> deP7envelop(String token, String userName, String aliasName, String envData) throws KeyException;

    List<Key> getAliasList(String token, String userName) throws AuthException;

    String autoReqRegist(String token, String userName) throws AuthException;

    String setPayStatus(PayCode payCode) throws KeyException;

    String getPayStatus(PayCode payCode) throws KeyException;

    String createUserSeed(PayCode payCode) throws KeyException;


    String checkQRcode(PayCode payCode) throws KeyException;

    String getQRcode(PayCode payCode) throws KeyException;

    String getPaymentcode(PayCode payCode) throws KeyException;

    Boolean sendStatus(String token, String userName) throws AuthException;

    Session init(String appId, String appName) throws AuthException;

    String getOfflineStatus(String message, String userName) throws AuthException;

    String getServerPolicy(String message, String type) throws AuthException;

    byte[] private_decrypt(String token, String userName, String aliasName, byte[] data) throws KeyException;

    byte[] public_encrypt(String token, String userName, String aliasName, byte[] data, byte[] append) throws KeyException;

    byte[] private_encrypt(String token, String userName, String aliasName, byte[] data) throws KeyException;

    byte[] public_decrypt(String token, String userName, String aliasName, byte[] data, byte[] extra) throws KeyException;

    byte[] p1Sign(String token, String userName, String aliasName, byte[] plainData) throws KeyException;

    boolean p1Verify(String token, String userName, String aliasName, byte[] plainData, byte[] signData, byte[] serverData) throws KeyException;

    byte[] encrypt(String token, String userName, String aliasName, ModeEnum mode,
                   PaddingEnum padding, byte[] iv, byte[] srcData) throws KeyException;

    byte[] encryptByVersion(String token, String userName, String aliasName,
                            ModeEnum mode, PaddingEnum padding,
                            byte[] srcData) throws KeyException;

    byte[] decrypt(String token, String userName, String aliasName, ModeEnum mode,
                   PaddingEnum padding, byte[] iv, byte[] envData) throws KeyException;

    byte[] decryptByVersion(String token, String userName, String aliasName,
                            ModeEnum mode, PaddingEnum padding,
                            byte[] iv, byte[] envData) throws KeyException;

    String encryptFF1(String token, String userName, String aliasName, RadixEnum radix, String tweak, String plainText) throws KeyException;

    String decryptFF1(String token, String userName, String aliasName, RadixEnum radix, String tweak, String cipherText) throws KeyException;


    Boolean setNewBankZPK(String token, String userName, String aliasName, String keyData, String newKey, String keyCheck) throws KeyException;

    Boolean setNewBankZAK(String token, String userName, String aliasName, String keyData, String newKey, String keyCheck) throws KeyException;

    String calculateMAC(String token, String userName, String aliasName, String sessionKey, String extra) throws KeyException;

    Boolean verifyMAC(String token, String userName, String aliasName, String sessionKey, String data, String mac) throws KeyException;

    String decryptoPW(String token, String userName, String aliasName, String certData, String cipherPw, String extra) throws KeyException;


    String getRSAPublicKeyN(String token, String userName, String aliasName) throws KeyException;


    List<String> getRSAPrivateKey(String token, String userName, String aliasName, String certData) throws KeyException;


    List<String> encryptUserPwd(String token, String userName, String aliasName, String srcPwd, String cardNo, String extraString, String rsaKey) throws KeyException;


    String verifyUserPwd(String token, String userName, String aliasName, String srcPwd, String cardNo, String certData, String extraData, String targetCipher) throws KeyException;

    byte[] decryptoAKSWebData(String token, String userName, String aliasName, String session, String sign, String formData, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] IV, String tag) throws KeyException;

    byte[] encryptoAKSWebData(String token, String userName, String aliasName, String session, String sign, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] clientData, String tag, byte[] extradata) throws KeyException;

    String decryptUserID(PayCode payCode) throws KeyException;

    List<String> createUserSeedByJDPin(PayCode payCode) throws KeyException;

    String deleteSeedByJDPin(PayCode payCode) throws KeyException;

    String checkPaymentcode(PayCode payCode) throws KeyException;

    String encryptSignedEnvelop(String token, String userName, String aliasName, byte[] srcData, byte[] recipientCert) throws KeyException;

    String exportCert(String token, String userName, String aliasName) throws KeyException;

    String p7Sign(String token, String userName, String aliasName, boolean includeRootCerts, byte[] srDgData) throws KeyException;

    void pubPayCodeInfo(String token, String userName, String aliasName, String oldPayCode, String newPaycode) throws KeyException;

    List<String> cleanPW(String token, String userName, String aliasName, String cardNo, String extraData) throws KeyException;

    boolean removePW(String token, String userName, String aliasName) throws KeyException;

    List<String> resetPWAks(String token, String userName, String aliasName, String cardNo, String extraData, String oldData, String newData, String rsaKeyN) throws KeyException;

    List<String> checkPWAks(String token, String userName, String aliasName, String cardNo, String extraData, String oldCipher, String rsaKeyN, String mac, String newCipher, String newKey) throws KeyException;

    List<String> resetPWMD5(String token, String userName, String aliasName, String cardNo, String oldPwd, String newPwd) throws KeyException;

    String checkPWMD5(String token, String userName, String aliasName, String cardNo, String pwd, String srdata, String rsaExp, String cipherData, String systemPwd) throws KeyException;

    List<String> encryptEvpWithSymm(String token, String userName, String aliasName, String keyAlgCode, AlgEnum cipherAlgCode, ModeEnum mode, PaddingEnum padding, String tag, byte[] clearData) throws KeyException;

    byte[] decryptEvpWithSymm(String token, String userName, String aliasName, AlgEnum cipherAlgCode, ModeEnum mode, PaddingEnum padding, String keyData, byte[] tag, byte[] srcData) throws KeyException;

    List<String> p7Verify(String token, String userName, String aliasName, boolean detached, String signedData, byte[] srcData) throws KeyException;

    String encryptEnvelop(String token, String userName, String aliasName, byte[] srcData, byte[] recipientCert) throws KeyException;

    String decryptEnvelop(String token, String userName, String aliasName, String recipientData) throws KeyException;

    String convertEncrypt(String token, String userName, String srcKeyAlias, String srcCipData, ModeEnum srcMode, PaddingEnum srcPadding, byte[] srcIv,
                          String destKeyAlias, ModeEnum destMode, PaddingEnum destPadding, byte[] destIv, String destTag) throws KeyException;

    boolean compareCiphertext(String token, String userName, String srcKeyAlias, String srcCipData, ModeEnum srcMode, PaddingEnum srcPadding, byte[] srcIv,
                              String destKeyAlias, String destCipData, ModeEnum destMode, PaddingEnum destPadding, byte[] destIv, String destTag) throws KeyException;

    Map<String, Boolean> antiCheatForSdk(String token, String userName, String aliasName) throws KeyException;

    String getSoftTokenSeed(String token, String userName, String uuid) throws KeyException;

    String deleteSoftTokenSeed(String token, String userName, String uuid) throws KeyException;

    String checkSoftToken(String token, String userName, String uuid, String seedNo) throws KeyException;

    String checkSoftTokenOTP(String token, String userName, String uuid, String otp) throws KeyException;

    List<Key> getAuthorizedKeys(String appId, String appName);

    String initPasswordForE2E(String token, String userName, String clientSeed, String[] authorization) throws KeyException;

    String validatePasswordForE2E(String token, String userName, String authorization, String ciphertext) throws KeyException;

    String updatePasswordForE2E(String token, String userName, String authorization, String ciphertext, String newCiphertext, String[] newClientSeed) throws KeyException;

    List<String> getRootCert(String token, String userName);

    String indexing(String token, String userName, byte[] data) throws KeyException;

    byte[] crypto(boolean enc, AlgEnum alg, ModeEnum mode, PaddingEnum padding, byte[] data,byte[] iv, byte[] key) throws KeyException;

    String antiRush(String token, String userName, String key, String deviceId, String mobile, String ipAddress, String userAgent, String sign, String riskData, int rushCount, int rushWindow) throws KeyException;

    byte[] hash(String token, String userName, DigestAlgEnum alg, byte[] data) throws KeyException;

    AKSCertInfo getCertInfo(String token, String userName, String alias) throws KeyException;

    byte[] checkForGeneralKeyboard(String token, String userName, String keyboardType, String keyboardData, String checkValue, boolean force) throws KeyException;

    String antiRush2JS(String token, String userName, String aliasName, String deviceId, String keyData) throws KeyException;

    String antiRush2(String token, String userName, String key, String deviceId, String mobile, String ipAddress, String userAgent, String sign, String riskData, int rushCount, int rushWindow) throws KeyException;

    String getKeyAliasFromCipherText(String token, String userName, String cipher) throws KeyException;

    void report(String reportData) throws KeyException;
}
