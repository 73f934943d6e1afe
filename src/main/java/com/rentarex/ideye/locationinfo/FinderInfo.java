package com.rentarex.ideye.locationinfo;

/**
 * ファインダー情報
 */
public class FinderInfo {

	// 0:利用不可　1:利用可能
	public int available;
	
	// ファインダーのU2リクエストURL
	public String url;
	
}
