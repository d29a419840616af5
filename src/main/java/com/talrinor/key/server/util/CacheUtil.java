package com.talrinor.key.server.util;

import com.talrinor.key.server.model.Cache;
import com.talrinor.key.server.model.CertCache;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 类说明：按 appID 缓存的应用信息（token、版本、证书、授权状态）
 */
public final class CacheUtil {

	private static final CacheUtil INSTANCE = new CacheUtil();

	private final ConcurrentHashMap<String, Cache> caches = new ConcurrentHashMap<String, Cache>();

	private CacheUtil() {
	}

	public static CacheUtil getInstance() {
		return INSTANCE;
	}

	public void setCache(String appId, Cache cache) {
		if (cache.getCerts() != null) {
			cache.setCerts(new CopyOnWriteArrayList<CertCache>(cache.getCerts()));
		}
		caches.put(appId, cache);
	}

	private Cache get(String appId) {
		return appId == null ? null : caches.get(appId);
	}

	public String getToken(String appId) {
		Cache cache = get(appId);
		return cache == null ? null : cache.getToken();
	}

	public String getApiVersion(String appId) {
		Cache cache = get(appId);
		return cache == null ? null : cache.getApiVersion();
	}

	public String getServerVersion(String appId) {
		Cache cache = get(appId);
		return cache == null ? null : cache.getServerVersion();
	}

	public boolean getStatus(String appId) {
		Cache cache = get(appId);
		return cache != null && cache.getStatus();
	}

	public CertCache getCertCache(String appId, String alias) {
		Cache cache = get(appId);
		if (cache == null || cache.getCerts() == null) {
			return null;
		}
		for (CertCache certCache : cache.getCerts()) {
			if (certCache.getAlias().equals(alias)) {
				return certCache;
			}
		}
		return null;
	}

	public synchronized void updateCertCache(String appId, String alias, String certB64) {
		Cache cache = get(appId);
		if (cache == null) {
			return;
		}
		CertCache certCache = getCertCache(appId, alias);
		if (certCache != null) {
			certCache.setCert(certB64);
			return;
		}
		List<CertCache> certs = cache.getCerts();
		if (certs == null) {
			certs = new CopyOnWriteArrayList<CertCache>();
			cache.setCerts(certs);
		}
		certs.add(new CertCache(alias, certB64));
	}
}
