/*
 * Runs background monitoring for each application id. startStatusMonitor validates the cache, then
 * starts two threads: a one-shot UpdateTask that reports the status once, and a looping
 * AcquireTask heartbeat. The heartbeat polls the server policy and the offline status, and on
 * Linux it pushes keys and root certificates into the native layer. Both threads share per-app
 * state through the StatusUtil singleton. stopStatusMonitor sets that app's logout flag, which the
 * heartbeat's sleep checks, and then joins both threads.
 */
package com.talrinor.key.server.thread;

import com.talrinor.key.server.IBaseCryptoService;
import com.talrinor.key.server.exception.AuthException;
import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.Cache;
import com.talrinor.key.server.model.Key;
import com.talrinor.key.server.util.DateUtil;
import com.talrinor.key.server.util.StatusUtil;
import com.talrinor.key.server.util.StringUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通道管理类，用于管理服务心跳，监测状态
 */
public class ChannelExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelExecutor.class);

    /**
     * Each map holds the most recent thread started for an appId; a second start for the same id
     * replaces the entry, and no entry is ever removed.
     */
    private Map<String, Thread> doLoginStatusThreadMap = new ConcurrentHashMap<String, Thread>();
    private Map<String, Thread> doOfflineStatusThreadMap = new ConcurrentHashMap<String, Thread>();

    private ChannelExecutor() {
    }

    public static ChannelExecutor getExecutor() {
        // The holder class is initialised on the first call, so the single instance is created
        // once, lazily, by JVM class initialisation.
        return SingletonHolder.instance;
    }

    /**
     * 按100毫秒分段休眠，检测到应用登出时提前结束
     * @param appId
     * @param millis 休眠毫秒数
     * @return 是否因登出而结束
     */
    public static boolean aks_sleep(String appId, long millis) {
    	boolean isStop = false;
    	try {
    		// The wait is split into 100 ms slices so logout is noticed quickly. For 250 ms that
    		// gives 2 slices of 100 ms (200 ms in total); for 50 ms it gives 1 slice of 50 ms; for
    		// 0 it gives 1 slice of 0 ms.
    		long count = (millis / 100) == 0 ? 1:(millis / 100);
    		long sliceMillis = (millis / 100) == 0 ? millis:100;
    		for(long i = 0;i < count;i++) {
    			if(StatusUtil.getInstance().isLogout(appId)) {
    				isStop = true;
    				break;
    			}
    			Thread.sleep(sliceMillis);
    		}
    	} catch (InterruptedException e) {
    		// An interrupt can only arrive during a sleep that follows a failed logout check, so
    		// this path returns false.
    		LOGGER.error("The Thread.sleep has error!.",e);
    	}
    	return isStop;
    }
    
    public void startStatusMonitor(String appId, Cache cache, IBaseCryptoService cryptoDisService, String token_keyAlias,int heartbeatInterval) {
        // Nothing is started unless the token, the appId and the cache status all pass check. The
        // report thread starts before the heartbeat thread.
        if (!check(appId, cache)) {
            return;
        }
        doLoginStatus(appId, cache, cryptoDisService);
        doOfflineStatus(appId, cache, cryptoDisService, token_keyAlias, heartbeatInterval);
    }

    public void stopStatusMonitor(String appId) {
        // The heartbeat loop sees this flag in aks_sleep and exits within one slice; the joins
        // then wait for it. An interrupted join is swallowed, and the second join is then skipped.
        StatusUtil.getInstance().setLogout(appId, true);
        try {
            Thread doOfflineStatusThread = doOfflineStatusThreadMap.get(appId);
            if(doOfflineStatusThread != null) {
            	doOfflineStatusThread.join();
            }
            
            Thread doLoginStatusThread = doLoginStatusThreadMap.get(appId);
            if(doLoginStatusThread != null) {
            	doLoginStatusThread.join();
            }
        } catch (InterruptedException e) {
        }
    }

    private boolean check(String appId, Cache cache) {
        if(cache.getToken() == null || "".equals(cache.getToken())) {
            LOGGER.error("token is null or empty,so can not do business.");
            return false;
        }
        if(appId == null || "".equals(appId)) {
            LOGGER.error("appId is null or empty,so can not do business.");
            return false;
        }
        if(!cache.getStatus()) {
            LOGGER.error("status is false,so can not do business.");
            return false;
        }
        return true;
    }

    private void doOfflineStatus(String appId, Cache cache, IBaseCryptoService cryptoDisService, String token_keyAlias,int heartbeatInterval) {
        AcquireTask acquireTask = new AcquireTask(appId, cache, cryptoDisService, token_keyAlias,heartbeatInterval);
        Thread taskThread = new Thread(acquireTask);
        // The thread is started before it is registered, so a stop that runs in between finds no
        // entry to join.
        taskThread.start();
        doOfflineStatusThreadMap.put(appId, taskThread);
    }

    private void doLoginStatus(String appId, Cache cache, IBaseCryptoService cryptoDisService) {
        UpdateTask task = new UpdateTask(appId, cache, cryptoDisService);
        Thread taskThread = new Thread(task);
        taskThread.start();
        doLoginStatusThreadMap.put(appId, taskThread);
    }
    
    private static class SingletonHolder {
        public final static ChannelExecutor instance = new ChannelExecutor();
    }


    private static class AcquireTask implements Runnable {

        private IBaseCryptoService cryptoDisService;
        private String token;
        private String appId;
        private String token_keyAlias;
        private int heartbeatInterval;

        public AcquireTask(String appId, Cache cache, IBaseCryptoService cryptoDisService, String token_keyAlias,int heartbeatInterval) {
            this.cryptoDisService = cryptoDisService;
            this.appId = appId;
            // The token is copied once, so later token changes in the Cache are not seen by this
            // thread.
            this.token = cache.getToken();
            this.token_keyAlias = token_keyAlias;
            this.heartbeatInterval = heartbeatInterval;
        }

        @Override
        public void run() {
        	boolean isFirst = true;
        	boolean isGetRootCert = false;
            // Both values are in seconds; offlineInterval also caps the backoff and falls back to
            // 1800.
            int currentSleep = heartbeatInterval;
            int offlineInterval = 1800;
            while (true) {
                try {
                    //更新心跳间隔、在线监测开关
                    String policy = cryptoDisService.getServerPolicy(appId, token);
                    // The backoff resets only when getServerPolicy returns. With an interval of 10
                    // s, successful passes sleep 10 s each, while repeated failures sleep 10, 20,
                    // 40 s and so on, up to offlineInterval.
                    currentSleep =  heartbeatInterval;
                    if(policy != null && !"".equals(policy)) {
                    	// The policy is "offlineInterval|monitorFlag". A missing second field
                    	// throws an index error that is caught, leaving the monitor switch
                    	// unchanged.
                    	String[] policies = policy.split("\\|");
                    	try {
                    		offlineInterval = Integer.parseInt(policies[0]);
                    	}catch(Exception  e){
                    		LOGGER.debug("系统服务器下发策略offlineInterval:"+ policy);
                    		offlineInterval = 1800;
                    	}
                    	try {
                    		boolean monitorSwitch = "Y".equalsIgnoreCase(policies[1]);
                    		StatusUtil.getInstance().setMonitor(appId, monitorSwitch);
                    	}catch(Exception  e){
                    		LOGGER.debug("系统服务器下发策略monitorSwitch:"+ policy);
                    	}
                    }	
                    // The offline status is queried when it is not yet set initiatively, or when
                    // offlineInterval seconds have passed since the last time recorded for the
                    // app.
                    if (!StatusUtil.getInstance().isInitiative(appId) || (new Date().getTime() - StatusUtil.getInstance().getLastTime(appId).getTime()) >= offlineInterval * 1000) {
                        String status = cryptoDisService.getOfflineStatus(appId, token);
                        boolean boolOfflineStatus = "Y".equalsIgnoreCase(status);//服务器主动下发offline状态
                        // isFirst suppresses the transition logs on the first pass, when there is
                        // no earlier state to compare against.
                        if (!isFirst && boolOfflineStatus && StatusUtil.getInstance().isOnLine(appId)) {
                            LOGGER.info("系统设置应用为offline模式");
                        }
                        if (!isFirst && !boolOfflineStatus && !StatusUtil.getInstance().isOnLine(appId)) {
                            LOGGER.info("系统恢复应用为online模式");
                        }
                        LOGGER.debug("主动设置离线状态：" + boolOfflineStatus);
                        StatusUtil.getInstance().setStatusInitiative(appId, boolOfflineStatus);
                        // 同步密钥、根证书信息
                        if (AKSNativeCryptoService.isLinuxSystem) {
                            // from system get auth key,set native key pool
                            if (!isFirst) {
                                // Keys are pushed on every qualifying pass after the first; a
                                // non-zero return code is ignored without logging.
                                List<Key> list = cryptoDisService.getAuthorizedKeys(token, appId);
                                // 每次轮询setkey密钥
                                for (Key key : list) {
                                    int code = AKSNativeCryptoService.setKey(token, key.getAlias(), key.getValue());
                                    if (code == 0) {
                                        LOGGER.info("{} put key ok", key.getAlias());
                                    }
                                }
                            }
                            boolean isUpdate = false;
                            // Root certificates load on the first pass and once during hour "03".
                            // The flag is cleared outside that hour, so the next day's 03 triggers
                            // again. A failed fetch leaves the flag false, so the fetch is retried
                            // on later passes within the same hour.
                            String hour = DateUtil.getCurrentHour();
                            if(!"03".equals(hour)) {
                            	isGetRootCert = false;
                            }else if(!isGetRootCert) {
                            	isUpdate = true;
                            }
                            if(isFirst || isUpdate){
                            	try {
	                                // from system get auth rootCert,set native rootCert pool
	                                List<String> rootCerts = cryptoDisService.getRootCert(token, appId);
	                                //每次轮询setcert根证书
	                                if (rootCerts != null && rootCerts.size() > 0) {
	                                    for (String rootCert : rootCerts) {
	                                        AKSNativeCryptoService.importRootCert(rootCert);
	                                    }
	                                }
	                                LOGGER.info("更新设置根证书完成 @{}",DateUtil.getCurrentDateTime());
	                                isGetRootCert = true;
                            	}catch(Exception e) {
                            		LOGGER.info("getRootCert error! {}", e.getMessage());
                            	}
                            }
                            // isFirst is only cleared on this Linux branch.
                            isFirst = false;
                        }
                    }
                } catch(AuthException ae) {
                	//系统返回 AKS9914008 错误时结束监测
                	if("AKS9914008".equalsIgnoreCase(ae.getCode())) {
                		// The break still runs the finally block, so one more sleep happens before
                		// the thread exits. Other AuthException codes just retry after the sleep.
                		break;
                	}
                }catch(Throwable e) {
                	// The match is on the class-name suffix, so any exception type whose name ends
                	// this way switches the app to offline mode.
                	if(e.getClass().getName().endsWith("RpcException")) {
                		StatusUtil.getInstance().setStatusIsOffline(appId, true);
                		LOGGER.warn("Rpc connection timeout! turn to offLineCrypto.");
                	}else {
                		LOGGER.warn("Heartbeat has error.{}",e.getMessage());
                	}
                } finally {
                    // currentSleep is in seconds. A logout seen during the wait ends the loop.
                    if(aks_sleep(appId, currentSleep * 1000)) {
                    	break;
                    }
                    // The next wait doubles and is capped at offlineInterval; for example, with
                    // 1000 and 1800, the next value is 1800 rather than 2000.
                    currentSleep *= 2;
                    if (currentSleep > offlineInterval) {
                        currentSleep = offlineInterval;
                    }
                }
            }
        }
    }

    private static class UpdateTask implements Runnable {

        private IBaseCryptoService cryptoDisService;

        private String token;
        private String status;
        private String appId;

        public UpdateTask(String appId, Cache cache, IBaseCryptoService cryptoDisService ) {
            this.token = cache.getToken();
            // The status is captured as "Y" or "N" when the task is built.
            this.status = cache.getStatus() ? "Y" : "N";
            this.cryptoDisService = cryptoDisService;
            this.appId = appId;
        }

        @Override
        public void run() {
            try {
            	//格式: 状态|进程号|API版本|appId
                cryptoDisService.sendStatus(token, status + "|" + StringUtil.getPid() + "|" + StatusUtil.getApiVersion()+ "|" + appId);
            } catch (Exception e) {
                LOGGER.info("UpdateTask error! {}", e.getMessage());
            }
        }
    }
}
