/*
 * Holds a service's info and status URLs, both set in one setOptions call and both null before it.
 */
package com.rentarex.ideye.service;

public class ServiceDetail {
	private String infoUrl;
	private String statusUrl;

	public void setOptions(String infoUrl, String statusUrl) {
		this.infoUrl = infoUrl;
		this.statusUrl = statusUrl;
	}

	public String getInfoUrl() {
		return infoUrl;
	}

	public String getStatusUrl() {
		return statusUrl;
	}
}
