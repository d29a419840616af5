package com.talrinor.key.server.hsm;

import com.talrinor.key.server.model.Key;
import com.talrinor.key.server.model.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * 类说明：离线登录后填充会话：别名列表、token，并置为离线状态
 */
final class SessionFiller {

	private SessionFiller() {
	}

	static void fill(Session session, String token, List<String> keys) {
		List<Key> aliases = new ArrayList<Key>();
		for (String alias : keys) {
			Key key = new Key();
			key.setAlias(alias);
			key.setToken(token);
			aliases.add(key);
		}
		session.setAliases(aliases);
		session.setToken(token);
		session.setStatus("Y");
	}
}
