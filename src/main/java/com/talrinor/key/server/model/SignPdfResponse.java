/*
 * Pairs signed PDF bytes with an expiry value kept as a long. The no-argument constructor leaves
 * the bytes null and the expiry at 0 until the setters run.
 */
package com.talrinor.key.server.model;

public class SignPdfResponse {

	private byte[] signPdf;

	private long expireDate;

	public SignPdfResponse() {
	}

	public SignPdfResponse(byte[] signPdf, long expireDate) {
		super();
		this.signPdf = signPdf;
		this.expireDate = expireDate;
	}

	public byte[] getSignPdf() {
		return signPdf;
	}

	public void setSignPdf(byte[] signPdf) {
		this.signPdf = signPdf;
	}

	public long getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(long expireDate) {
		this.expireDate = expireDate;
	}
}
