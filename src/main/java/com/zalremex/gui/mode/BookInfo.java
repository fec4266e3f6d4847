/*
 * Holds five string fields about a company and a related tecinfo record, each reached through a
 * plain getter and setter with no checks, so any field stays null until its setter is called.
 */
package com.zalremex.gui.mode;

import java.io.Serializable;

public class BookInfo implements Serializable {

	/**
	 * Fixed at 1, so Java serialization keeps reading data written before fields changed: fields
	 * missing from the stream get default values and extra ones are ignored.
	 */
	private static final long serialVersionUID = 1L;
	private String company;
	private String companyId;
	private String company_province_name;
	private String tecinfo_id;
	private String tecinfo_name;

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getCompany_province_name() {
		return company_province_name;
	}

	public void setCompany_province_name(String company_province_name) {
		this.company_province_name = company_province_name;
	}

	public String getTecinfo_id() {
		return tecinfo_id;
	}

	public void setTecinfo_id(String tecinfo_id) {
		this.tecinfo_id = tecinfo_id;
	}

	public String getTecinfo_name() {
		return tecinfo_name;
	}

	public void setTecinfo_name(String tecinfo_name) {
		this.tecinfo_name = tecinfo_name;
	}

}
