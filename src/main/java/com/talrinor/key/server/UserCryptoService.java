package com.talrinor.key.server;

import com.talrinor.key.server.exception.AuthException;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.util.AKSConstant;
import com.talrinor.key.server.util.CryptUtil;
import com.talrinor.key.server.util.Preconditions;
import com.talrinor.key.server.util.StatusUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserCryptoService extends CryptoServiceBase {

    private static Map<String, String> nameSession = new ConcurrentHashMap<>();
    private CryptoDistanceService cryptoDisService;

    @Override
    public CryptoDistanceService getCryptoDisService() {
        return cryptoDisService;
    }

    public void setCryptoDisService(CryptoDistanceService cryptoDisService) {
        this.cryptoDisService = cryptoDisService;
    }


    public String login(String userName, String passWord) throws AuthException {
        Preconditions.validate(userName, passWord);
        String token = this.cryptoDisService.login(userName, passWord);
        token_keyAlias = createTokenKeyAlias(token);
        nameSession.put(token, userName);
        return token;
    }

    public void logout(String token) throws AuthException {
        Preconditions.checkToken(token);
        cryptoDisService.logout(token);
        nameSession.remove(token);
    }

    public byte[] getPwd(String token, String aliasName) throws KeyException {
        Preconditions.checkToken(token);
        Preconditions.checkPasswordAliasName(aliasName);

        String userName = nameSession.get(token);

        byte[] pwd = cryptoDisService.getPwd(getToken(token), userName, aliasName);

        AKSNativeCryptoService.put_token(token_keyAlias, token);

        return AKSNativeCryptoService.crypto(token_keyAlias, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, pwd);
    }




    public byte[] encrypt(String token, String aliasName, byte[] srcData) throws KeyException {
        AlgEnum alg = CryptUtil.getAlgByAliasName(aliasName);
        return encrypt(token, aliasName, AKSConstant.DEFAULT_MODE, CryptUtil.getPaddingByAlg(alg), null, srcData);
    }

    public byte[] encrypt(String token, String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] srcData) throws KeyException {
        Preconditions.checkToken(token);
        Preconditions.validate(aliasName);
        Preconditions.validate(srcData);

        Preconditions.validate(aliasName, mode, padding, iv);

        String userName = nameSession.get(token);

        return cryptoDisService.encrypt(getToken(token), userName, aliasName, mode, padding, iv, srcData);
    }

    public byte[] decrypt(String token, String aliasName, byte[] envData) throws KeyException {
        AlgEnum alg = CryptUtil.getAlgByAliasName(aliasName);
        return decrypt(token, aliasName, AKSConstant.DEFAULT_MODE, CryptUtil.getPaddingByAlg(alg), null, envData);
    }

    public byte[] decrypt(String token, String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] envData) throws KeyException {
        Preconditions.checkToken(token);
        Preconditions.validate(aliasName);
        Preconditions.validate(envData);

        Preconditions.validate(aliasName, mode, padding, iv);

        AlgEnum alg = CryptUtil.getAlgByAliasName(aliasName);
        Preconditions.checkEncryptedData(alg, envData);

        String userName = nameSession.get(token);

        return cryptoDisService.decrypt(getToken(token), userName, aliasName, mode, padding, iv, envData);
    }


    private String getToken(String token) {
        return token + "|" + StatusUtil.getApiVersion();
    }
}
