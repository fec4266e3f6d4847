/*
 * Holds one answer entry for a list of CarItem rows. isAnswer returns true and isCarBrandTitle
 * returns false, which is how a list consumer can tell it apart from CarBanner and CarBrandItem.
 * Its fields are plain values set one at a time through setters. It also carries a list of
 * CarReplyItem entries that stays null until setListReply is called.
 */
package com.zalremex.gui.mode;

import java.util.List;

public class CMAnswer implements CarItem {
	private String id;
	private String url;
	private String name;
	private String carUrl;
	private String carDesc;
	private String content;
	private String time;
	/**
	 * An int, not a boolean, so isClose returns the stored number as it is; it is 0 until setClose
	 * is called.
	 */
	private int isClose;
	private String yonghuTitle;
	private String certificateContent;
	private String stringAid;
	private String partenerUrl;
	private int indexIndicate;
	private int gender;
	/**
	 * Held by reference: setListReply stores the caller's list object and getListReply returns
	 * that same object, so changes made on either side are shared.
	 */
	private List<CarReplyItem> listReply;

	public List<CarReplyItem> getListReply() {
		return listReply;
	}

	public void setListReply(List<CarReplyItem> listReply) {
		this.listReply = listReply;
	}

	public int isClose() {
		return isClose;
	}

	public void setClose(int isClose) {
		this.isClose = isClose;
	}
	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCarUrl() {
		return carUrl;
	}

	public void setCarUrl(String carUrl) {
		this.carUrl = carUrl;
	}

	public String getCarDesc() {
		return carDesc;
	}

	public void setCarDesc(String carDesc) {
		this.carDesc = carDesc;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public boolean isCarBrandTitle() {
		return false;
	}

	/**
	 * Accessor names differ from field names here and below: setTitle writes the value that
	 * getYonghuTitle reads, and the certificate, aid, indicate and sex accessor pairs likewise map
	 * onto differently named fields.
	 */
	public void setTitle(String yonghuTitle) {
		this.yonghuTitle = yonghuTitle;
	}

	public String getYonghuTitle() {
		return yonghuTitle;
	}

	public void setCertifiContent(String certificateContent) {
		this.certificateContent = certificateContent;
	}

	public String getCertifiContent() {
		return certificateContent;
	}

	public void setAid(String stringAid) {
		this.stringAid = stringAid;
	}

	public String getAid() {
		return stringAid;
	}

	public void setCertifidIndicate(int indexIndicate) {
		this.indexIndicate = indexIndicate;
	}

	public int getCertifidIndicate() {
		return indexIndicate;
	}

	public void setSexIndex(int gender) {
		this.gender = gender;
	}

	public int getSexIndex() {
		return gender;
	}

	public void setPartenerUrl(String partenerUrl) {
		this.partenerUrl = partenerUrl;
	}

	public String getPartenerUrl() {
		return partenerUrl;
	}

	@Override
	public boolean isAnswer() {
		return true;
	}
}
