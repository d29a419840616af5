package com.talrinor.key.server.pdf;

import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.OcspClient;
import com.itextpdf.text.pdf.security.TSAClient;
import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.util.CryptUtil;

import java.security.cert.Certificate;
import java.util.Collection;

/**
 * 类说明：PDF 分离式 CMS 签名，签名私钥为 AKS 密钥别名（经动态库 P1 签名）
 */
public final class CAMakeSignature {

	private CAMakeSignature() {
	}

	public static void signDetached(final String aliasName, PdfSignatureAppearance sap, ExternalDigest externalDigest,
			Certificate[] chain, Collection<CrlClient> crlList, OcspClient ocspClient, TSAClient tsaClient,
			int estimatedSize, MakeSignature.CryptoStandard sigtype) throws Exception {
		final String encryptionAlgorithm = CryptUtil.getAlgByAliasName(aliasName) == AlgEnum.ALG_SM2 ? "ECDSA" : "RSA";
		ExternalSignature signature = new ExternalSignature() {
			@Override
			public String getHashAlgorithm() {
				return "SHA-256";
			}

			@Override
			public String getEncryptionAlgorithm() {
				return encryptionAlgorithm;
			}

			@Override
			public byte[] sign(byte[] message) {
				return AKSNativeCryptoService.p1Sign(aliasName, message);
			}
		};
		MakeSignature.signDetached(sap, externalDigest, signature, chain, crlList, ocspClient, tsaClient, estimatedSize, sigtype);
	}
}
