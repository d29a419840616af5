package com.talrinor.key.server;

public interface JSFCryptoDistanceService extends IBaseCryptoService{
}
