package com.talrinor.key.server.hsm;

import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.CertCache;
import com.talrinor.key.server.model.Session;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类说明：通过加密机系统（hsmsys）离线初始化
 */
public class HsmDataHandler implements IDataHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(HsmDataHandler.class);

	private final String hsmZkAddress;
	private final int hsmTimeout;
	private final String appID;

	public HsmDataHandler(String hsmZkAddress, int hsmTimeout, String appID) {
		this.hsmZkAddress = hsmZkAddress;
		this.hsmTimeout = hsmTimeout;
		this.appID = appID;
	}

	@Override
	public void initSession(Session session) throws Exception {
		List<String> keys = new ArrayList<String>();
		String token = AKSNativeCryptoService.loginHsmsys(appID, hsmZkAddress, hsmTimeout, keys);
		LOGGER.info("Hsmsys login, appID: {}, keys: {}", appID, keys.size());
		SessionFiller.fill(session, token, keys);
	}

	@Override
	public void getKeysR6(Session session, List<String> aliases, List<CertCache> certs) throws Exception {
		AKSNativeCryptoService.getAndPutKeysByHsmsys(appID, aliases, certs);
	}
}
