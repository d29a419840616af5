package com.talrinor.key.server;

import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;

public interface CryptoDistanceService extends IBaseCryptoService { 
	public byte[] encrypt(String token, String userName, String aliasName, AlgEnum alg, ModeEnum mode,
			PaddingEnum padding, byte[] iv, byte[] srcData) throws KeyException;

	public byte[] decrypt(String token, String userName, String aliasName, AlgEnum alg, ModeEnum mode,
			PaddingEnum padding, byte[] iv, byte[] envData) throws KeyException;
}
