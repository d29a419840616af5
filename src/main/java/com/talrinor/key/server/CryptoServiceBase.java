package com.talrinor.key.server;

import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.AuthException;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.AksMessage;
import com.talrinor.key.server.model.DigestAlgEnum;
import com.talrinor.key.server.model.ErrorMessage;
import com.talrinor.key.server.thread.ChannelExecutor;
import com.talrinor.key.server.util.AKSConstant;
import com.talrinor.key.server.util.ByteUtil;
import com.talrinor.key.server.util.CacheUtil;
import com.talrinor.key.server.util.Preconditions;
import com.talrinor.key.server.util.StatusUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class CryptoServiceBase {

    String token_keyAlias = "";
    IBaseCryptoService cryptoDisService;
    String appID, appName, aliasNames;
    String tsaUrl = "http://timestamp-proxy.example/j/tsa";
    String hsmZkAddress = "zk1.example:22181,zk2.example:22181,zk3.example:22181,zk4.example:22181,zk5.example:22181";
    int hsmTimeout = 10000;

    String initType = "hsmsys";
    String chipsZkAddress = "zk1.example:22181,zk2.example:22181,zk3.example:22181,zk4.example:22181,zk5.example:22181";
    int chipsTimeout = 10000;
    String chipsSysId = "first-sys";
    int chipsFamily = 1;
    int heartbeatInterval = AKSConstant.retryInterval;
    boolean ignoreInitError = false;
    boolean initSuccess = true;

    ConcurrentHashMap<String, Long> indexHandle = new ConcurrentHashMap<>();

    void readProps() throws IOException {
        if (appID == null || appID.length() == 0) {
            Properties prop = new Properties();
            InputStream in = DeviceCryptoService.class.getResourceAsStream("/key.properties");
            if (in == null) {
                throw new KeyException(AksExceptionEnum.AKS_99_99979.getCode(), AksExceptionEnum.AKS_99_99979.getDesc());
            }
            try {
                prop.load(in);
            } finally {
                in.close();
            }
            appID = prop.getProperty("AppID");
            if (appID == null || appID.length() == 0) {
                throw new KeyException(AksExceptionEnum.AKS_99_99980.getCode(), AksExceptionEnum.AKS_99_99980.getDesc());
            }
            appName = prop.getProperty("AppName") == null ? appID : prop.getProperty("AppName");
            aliasNames = prop.getProperty("aliasNames");
            tsaUrl = prop.getProperty("TSAUrl") == null ? "http://timestamp-proxy.example/j/tsa" : prop.getProperty("TSAUrl");
            hsmZkAddress = prop.getProperty("hsm.zk.address") == null ? "zk1.example:22181,zk2.example:22181,zk3.example:22181,zk4.example:22181,zk5.example:22181" : prop.getProperty("hsm.zk.address");
            try {
                hsmTimeout = Integer.parseInt(prop.getProperty("hsm.timeout"));
            } catch (NumberFormatException e) {
                hsmTimeout = 10000;
            }

            initType = prop.getProperty("init.type") == null ? "hsmsys" : prop.getProperty("init.type");
            chipsZkAddress = prop.getProperty("chips.zk.address") == null ? "zk1.example:22181,zk2.example:22181,zk3.example:22181,zk4.example:22181,zk5.example:22181" : prop.getProperty("chips.zk.address");
            try {
                chipsTimeout = Integer.parseInt(prop.getProperty("chips.timeout"));
            } catch (NumberFormatException e) {
                chipsTimeout = 10000;
            }

            chipsSysId = prop.getProperty("chips.sys.id") == null ? "first-sys" : prop.getProperty("chips.sys.id");
            try {
                chipsFamily = Integer.parseInt(prop.getProperty("chips.family"));
            } catch (NumberFormatException e) {
                chipsFamily = 1;
            }
        }
    }

    String getToken() throws KeyException {
        Preconditions.validate(appID);
        return CacheUtil.getInstance().getToken(appID);
    }

    String getApiVersion() throws KeyException {
        Preconditions.validate(appID);
        return CacheUtil.getInstance().getApiVersion(appID);
    }


    String getTokenAndApiVersion() throws KeyException {
        String serverVersion = CacheUtil.getInstance().getServerVersion(appID);
        String value;
        if (serverVersion == null || serverVersion.isEmpty())
            value = getToken();
        else
            value = getToken() + "|" + getApiVersion();

        return value;
    }


    boolean isOnLine() {
        if (!AKSNativeCryptoService.isLinuxSystem) {
            return true;
        }
        return StatusUtil.getInstance().isOnLine(appID);
    }

    void setOffLineStatus() {
        StatusUtil.getInstance().setOffLineStatus(appID);
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAliasNames(String aliasNames) {
        this.aliasNames = aliasNames;
    }


    public void setTsaUrl(String tsaUrl) {
        this.tsaUrl = tsaUrl;
    }

    public void setHsmZkAddress(String hsmZkAddress) {
        this.hsmZkAddress = hsmZkAddress;
    }

    public void setHsmTimeout(int hsmTimeout) {
        this.hsmTimeout = hsmTimeout;
    }

    public String getChipsZkAddress() {
        return chipsZkAddress;
    }

    public void setChipsZkAddress(String chipsZkAddress) {
        this.chipsZkAddress = chipsZkAddress;
    }

    public int getChipsTimeout() {
        return chipsTimeout;
    }

    public void setChipsTimeout(int chipsTimeout) {
        this.chipsTimeout = chipsTimeout;
    }

    public String getChipsSysId() {
        return chipsSysId;
    }

    public void setChipsSysId(String chipsSysId) {
        this.chipsSysId = chipsSysId;
    }

    public int getChipsFamily() {
        return chipsFamily;
    }

    public void setChipsFamily(int chipsFamily) {
        this.chipsFamily = chipsFamily;
    }

    public void setAppId(String appId) {
        this.appID = appId;
    }

    public void setHeartbeatInterval(int heartbeatInterval) {
        if (heartbeatInterval == Integer.MAX_VALUE)
            this.heartbeatInterval = heartbeatInterval;
        else if (heartbeatInterval > 60 * 60) this.heartbeatInterval = 60 * 60;
        else
            this.heartbeatInterval = heartbeatInterval;
    }

    public ErrorMessage getErrorMessage(String key) {
        return AksMessage.getMessage(key);
    }


    public IBaseCryptoService getCryptoDisService() {
        return cryptoDisService;
    }

    public void setCryptoDisService(IBaseCryptoService cryptoDisService) {
        this.cryptoDisService = cryptoDisService;
    }


    public boolean isIgnoreInitError() {
        return ignoreInitError;
    }

    public void setIgnoreInitError(boolean ignoreInitError) {
        this.ignoreInitError = ignoreInitError;
    }


    String createTokenKeyAlias(String token) {
        String ret = "tok_02_001-";
        String tmp_value = "";
        byte[] salt = new byte[32];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        tmp_value = String.format("%s-%d-%s", token, System.nanoTime(), ByteUtil.bytesToHexString(salt));
        tmp_value = md5(tmp_value.getBytes());
        ret += tmp_value.substring(tmp_value.length() - 12);
        return ret;
    }

    String md5(byte[] srcData) throws KeyException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(DigestAlgEnum.ALG_MD5.getCode());
        } catch (NoSuchAlgorithmException e) {
            return "773a3d14fddab4813e4ed234f9525802";
        }
        return ByteUtil.bytesToHexString(md.digest(srcData));
    }

    public void logout() throws AuthException {
        ChannelExecutor.getExecutor().stopStatusMonitor(appID);
    }

}
