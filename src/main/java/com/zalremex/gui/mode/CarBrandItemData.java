/*
 * Serializable CarItem row holding only strings. One type can therefore describe a brand, a user's
 * car or a coupon, and can go whole into a Bundle. Each caller fills the subset it needs and
 * leaves the rest null. isCarBrandTitle returns false, which is how lists tell it apart from
 * CarBrandItemTitleData. CMEmergPhoneAdpater reuses three fields for emergency phone rows, as
 * noted on them.
 */
package com.zalremex.gui.mode;

import java.io.Serializable;

/**
 * Brand, car or coupon row; passed in a Bundle as "carDetails".
 */
public class CarBrandItemData implements CarItem, Serializable {
	/**
	 * Every field is a String, including prices, dates and flags, so any numeric or date handling
	 * falls to the caller.
	 */
	private String area_id;
	private String area_name;
	private String brand_firstChar;
	/**
	 * CMEmergPhoneAdpater puts the emergency entry's desc here, not an id.
	 */
	private String brand_id;
	/**
	 * CMEmergPhoneAdpater puts the emergency entry's name here.
	 */
	private String brand_name;
	private String brand_pinyin;
	private String brand_url;
	private String carColor;
	private String carLi;
	private String chassis_number;
	private String engine_number;
	/**
	 * This is kept as the server's string and is not a boolean.
	 */
	private String is_new;
	private String logoUrl;
	private String plate_number;
	/**
	 * This is the price text exactly as received.
	 */
	private String price;
	/**
	 * This is the purchase time text and is not parsed here.
	 */
	private String purchase_time;
	private String series_id;
	private String status;
	private String vendorName;
	/**
	 * CMEmergPhoneAdpater puts the phone number (the entry's content) here. Its parent adapter
	 * dials the first number it finds.
	 */
	private String vendor_id;

	public String getArea_id() {
		return area_id;
	}

	public void setArea_id(String area_id) {
		this.area_id = area_id;
	}

	public String getArea_name() {
		return area_name;
	}

	public void setArea_name(String area_name) {
		this.area_name = area_name;
	}

	public String getBrand_firstChar() {
		return brand_firstChar;
	}

	public void setBrand_firstChar(String brand_firstChar) {
		this.brand_firstChar = brand_firstChar;
	}

	public String getBrand_id() {
		return brand_id;
	}

	public void setBrand_id(String brand_id) {
		this.brand_id = brand_id;
	}

	public String getBrand_name() {
		return brand_name;
	}

	public void setBrand_name(String brand_name) {
		this.brand_name = brand_name;
	}

	public String getBrand_pinyin() {
		return brand_pinyin;
	}

	public void setBrand_pinyin(String brand_pinyin) {
		this.brand_pinyin = brand_pinyin;
	}

	public String getBrand_url() {
		return brand_url;
	}

	public void setBrand_url(String brand_url) {
		this.brand_url = brand_url;
	}

	public String getCarColor() {
		return carColor;
	}

	public void setCarColor(String carColor) {
		this.carColor = carColor;
	}

	public String getCarLi() {
		return carLi;
	}

	public void setCarLi(String carLi) {
		this.carLi = carLi;
	}

	public String getChassis_number() {
		return chassis_number;
	}

	public void setChassis_number(String chassis_number) {
		this.chassis_number = chassis_number;
	}

	public String getEngine_number() {
		return engine_number;
	}

	public void setEngine_number(String engine_number) {
		this.engine_number = engine_number;
	}

	public String getIs_new() {
		return is_new;
	}

	public void setIs_new(String is_new) {
		this.is_new = is_new;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getPlate_number() {
		return plate_number;
	}

	public void setPlate_number(String plate_number) {
		this.plate_number = plate_number;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPurchase_time() {
		return purchase_time;
	}

	public void setPurchase_time(String purchase_time) {
		this.purchase_time = purchase_time;
	}

	public String getSeries_id() {
		return series_id;
	}

	public void setSeries_id(String series_id) {
		this.series_id = series_id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public String getVendor_id() {
		return vendor_id;
	}

	public void setVendor_id(String vendor_id) {
		this.vendor_id = vendor_id;
	}

	/**
	 * Returning false keeps this row out of the title-row handling.
	 */
	@Override
	public boolean isCarBrandTitle() {
		return false;
	}

	@Override
	public boolean isAnswer() {
		return false;
	}
}
