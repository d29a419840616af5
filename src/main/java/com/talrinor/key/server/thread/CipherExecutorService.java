/*
 * Runs a batch of encrypt or decrypt calls in parallel on a shared fixed pool and collects one
 * result per input block. execute submits one CipherRunnable per element of datas. Each task
 * writes its own slot of a shared AksRet array and counts down a shared latch. execute waits on
 * the latch and then returns the array as a list in input order.
 */
package com.talrinor.key.server.thread;

import com.talrinor.key.server.DeviceCryptoService;
import com.talrinor.key.server.model.AksRet;
import com.talrinor.key.server.model.CipherOptEnum;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 创建密码服务线程池
 */
public class CipherExecutorService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CipherExecutorService.class);

    /**
     * Volatile so that double-checked locking in getInstance publishes the single instance across
     * threads.
     */
    private static volatile CipherExecutorService instance = null;

    private ExecutorService executorService;

    private CipherExecutorService() {

    }

    public static CipherExecutorService getInstance() {
        if (instance == null) {
            synchronized (CipherExecutorService.class) {
                if (instance == null) {
                    instance = new CipherExecutorService();
                    instance.initCipherThreadPool();
                }
            }
        }
        return instance;
    }

    private void initCipherThreadPool() {
        // Core and maximum are both ten and the queue is unbounded, so at most ten cipher calls
        // run at once and extra blocks wait rather than being rejected.
        executorService = new ThreadPoolExecutor(10, 10, 5L, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
    }

    /**
     * Returns null for null or empty datas; otherwise element i of the list belongs to
     * datas.get(i), whichever thread finishes first.
     */
    public List<AksRet> execute(DeviceCryptoService deviceCryptoService, CipherOptEnum cipherOpt, String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, List<byte[]> datas) {
        if (datas == null || datas.isEmpty()) {
            return null;
        }
        AksRet[] aksRets = new AksRet[datas.size()];
        // Starts at the block count and each task decrements it once, so await returns only after
        // every block has been handled.
        CountDownLatch counter = new CountDownLatch(datas.size());
        for (int index = 0; index < datas.size(); index++) {
            CipherRunnable runnable = new CipherRunnable(deviceCryptoService, cipherOpt, aliasName, mode, padding, iv, datas.get(index), index, aksRets, counter);
            executorService.execute(runnable);
        }
        try {
            counter.await();
        } catch (InterruptedException e) {
            LOGGER.error("CipherExecutorService execute sleep exception.", e);
        }
        return Arrays.asList(aksRets);
    }

    /**
     * Carries one block plus its index into the shared result array; distinct indexes mean no two
     * tasks write the same slot.
     */
    private static class CipherRunnable implements Runnable {
        private DeviceCryptoService cryptoService;
        private CipherOptEnum cipherOpt;
        private String aliasName;
        private ModeEnum mode;
        private PaddingEnum padding;
        private byte[] iv;
        private byte[] data;
        private int index;
        private AksRet[] aksRets;
        private CountDownLatch counter;

        public CipherRunnable(DeviceCryptoService deviceCryptoService, CipherOptEnum cipherOpt, String aliasName, ModeEnum mode, PaddingEnum padding, byte[] iv, byte[] data,
                int index, AksRet[] aksRets, CountDownLatch counter) {
            this.cryptoService = deviceCryptoService;
            this.cipherOpt = cipherOpt;
            this.aliasName = aliasName;
            this.mode = mode;
            this.padding = padding;
            this.iv = iv;
            this.data = data;
            this.index = index;
            this.aksRets = aksRets;
            this.counter = counter;
        }

        @Override
        public void run() {
            try {
                byte[] result;
                // Any operation other than ENCRYPT is treated as decrypt.
                if (cipherOpt == CipherOptEnum.ENCRYPT) {
                    result = cryptoService.encrypt(aliasName, mode, padding, iv, data);
                } else {
                    result = cryptoService.decrypt(aliasName, mode, padding, iv, data);
                }
                // A null result from the crypto service is recorded as "fail" with a null payload.
                String code = result == null ? "fail" : "success";
                aksRets[index] = new AksRet(code, result);
            } catch (Throwable e) {
                LOGGER.error("CipherRunnable exception.", e);
                String message = e.getMessage();
                aksRets[index] = new AksRet("fail", message == null ? null : message.getBytes());
            } finally {
                // 保证等待中的调用方总能被唤醒
                counter.countDown();
            }
        }
    }

}
