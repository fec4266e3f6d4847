/*
 * Data holder for one CarItem list cell, made of an int and a count string. It answers false to
 * both CarItem checks, so it is treated as neither a title row nor an answer.
 */
package com.zalremex.gui.mode;

/**
 * Badge cell of the points shop: drawable and count text.
 */
public class CMCaina implements CarItem {
	/**
	 * This is an int and defaults to 0 until set.
	 */
	private int certificate;
	private String caiNaCount;

	public int getCertificate() {
		return certificate;
	}

	public void setCertificate(int certificate) {
		this.certificate = certificate;
	}

	public String getCaiNaCount() {
		return caiNaCount;
	}

	public void setCaiNaCount(String caiNaCount) {
		this.caiNaCount = caiNaCount;
	}

	@Override
	public boolean isCarBrandTitle() {
		return false;
	}

	@Override
	public boolean isAnswer() {
		return false;
	}
}
