package com.talrinor.key.server.hsm;

import com.talrinor.key.server.model.CertCache;
import com.talrinor.key.server.model.Session;

import java.util.List;

/**
 * 类说明：离线初始化的数据源（加密机系统 / Chips 系统）
 */
public interface IDataHandler {

	/** 登录并填充会话（别名、token、离线状态） */
	void initSession(Session session) throws Exception;

	/** 将密钥装入动态库并收集证书 */
	void getKeysR6(Session session, List<String> aliases, List<CertCache> certs) throws Exception;
}
