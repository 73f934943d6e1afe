package com.rentarex.ideye.locationinfo;

/**
 * ランチ情報
 */
public class LaunchInfo {

	// 0:利用不可　1:利用可能
	public int available;

	// ランチインタラクションのu2リクエストURL
	public String url;
	
}
