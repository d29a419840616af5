package com.talrinor.key.server.hsm;

import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.CertCache;
import com.talrinor.key.server.model.Session;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类说明：通过 Chips 系统离线初始化
 */
public class ChipsDataHandler implements IDataHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(ChipsDataHandler.class);

	private final String chipsZkAddress;
	private final int chipsTimeout;
	private final String appID;
	private final String chipsSysId;
	private final int chipsFamily;

	public ChipsDataHandler(String chipsZkAddress, int chipsTimeout, String appID, String chipsSysId, int chipsFamily) {
		this.chipsZkAddress = chipsZkAddress;
		this.chipsTimeout = chipsTimeout;
		this.appID = appID;
		this.chipsSysId = chipsSysId;
		this.chipsFamily = chipsFamily;
	}

	@Override
	public void initSession(Session session) throws Exception {
		List<String> keys = new ArrayList<String>();
		String token = AKSNativeCryptoService.loginChips(appID, chipsZkAddress, chipsSysId, chipsTimeout, chipsFamily, keys);
		LOGGER.info("Chips login, appID: {}, keys: {}", appID, keys.size());
		SessionFiller.fill(session, token, keys);
	}

	@Override
	public void getKeysR6(Session session, List<String> aliases, List<CertCache> certs) throws Exception {
		AKSNativeCryptoService.getAndPutKeysByChips(appID, aliases, certs);
	}
}
