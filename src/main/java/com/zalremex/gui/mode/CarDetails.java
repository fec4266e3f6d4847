/*
 * Loose holder whose fields are reused by different screens for their own JSON, so a field's
 * meaning depends on the parser that filled it. Strings stay null, certifacate stays 0 and
 * acceptBook stays false until set.
 */
package com.zalremex.gui.mode;

import java.util.List;

/**
 * Generic row of a server list; each screen maps its own JSON keys onto these fields.
 */
public class CarDetails {
	private String id;
	private String qid;
	private String title;
	private String name;
	private String desc;
	private String time;
	private String avartar;
	private String category;
	private String provinceName;
	/**
	 * This is an int and defaults to 0.
	 */
	private int certifacate;
	/**
	 * This is false unless set.
	 */
	private boolean acceptBook;
	private List<String> listTags;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getQid() {
		return qid;
	}

	public void setQid(String qid) {
		this.qid = qid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAvartar() {
		return avartar;
	}

	public void setAvartar(String avartar) {
		this.avartar = avartar;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}

	public int getCertifacate() {
		return certifacate;
	}

	public void setCertifacate(int certifacate) {
		this.certifacate = certifacate;
	}

	public boolean isAcceptBook() {
		return acceptBook;
	}

	public void setAcceptBook(boolean acceptBook) {
		this.acceptBook = acceptBook;
	}

	public List<String> getListTags() {
		return listTags;
	}
}
