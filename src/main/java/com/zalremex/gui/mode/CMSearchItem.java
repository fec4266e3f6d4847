/*
 * One question row for CarItem lists, filled by parsers such as
 * CMAnswerquestionFragment.parseQuestion. Several fields carry different data from what their
 * names suggest, as noted on each field. It answers false to both CarItem checks, so lists draw it
 * as an ordinary row.
 */
package com.zalremex.gui.mode;

import java.util.List;

/**
 * Question row of the home, search and category lists.
 */
public class CMSearchItem implements CarItem {
	/**
	 * parseQuestion stores the question's qid here.
	 */
	private String id;
	private String title;
	private String name;
	private String avartar;
	/**
	 * parseQuestion stores the latest answer's content here, not a time.
	 */
	private String time;
	/**
	 * parseQuestion stores the answer_count text here.
	 */
	private String huifu;
	/**
	 * parseQuestion stores the certified answerer's company here, and only when is_certified is 1.
	 */
	private String fenlei;
	/**
	 * parseQuestion stores the certified answerer's website here.
	 */
	private String carIcon;
	/**
	 * This is the is_certified int turned into a string, for example "1". It stays null when the
	 * question has no answer.
	 */
	private String is_verifed;
	private String userId;
	/**
	 * parseQuestion stores the certified answerer's title here.
	 */
	private String userGender;
	/**
	 * This is null until set. parseQuestion always sets it, possibly to an empty list.
	 */
	private List<String> tags;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getAvartar() {
		return avartar;
	}

	public void setAvartar(String avartar) {
		this.avartar = avartar;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getHuifu() {
		return huifu;
	}

	public void setHuifu(String huifu) {
		this.huifu = huifu;
	}

	public String getFenlei() {
		return fenlei;
	}

	public void setFenlei(String fenlei) {
		this.fenlei = fenlei;
	}

	public String getCarIcon() {
		return carIcon;
	}

	public void setCarIcon(String carIcon) {
		this.carIcon = carIcon;
	}

	public String getIs_verifed() {
		return is_verifed;
	}

	public void setIs_verifed(String is_verifed) {
		this.is_verifed = is_verifed;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserGender() {
		return userGender;
	}

	public void setUserGender(String userGender) {
		this.userGender = userGender;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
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
