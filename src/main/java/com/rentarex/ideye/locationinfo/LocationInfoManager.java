package com.rentarex.ideye.locationinfo;

import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.rentarex.ideye.service.LocalFileManager;
import com.rentarex.ideye.service.ServiceManager;

import java.util.List;

public class LocationInfoManager {

	/** APIの名称 */
	private static final String API_NAME = "LocationInfo";
	
	/**
	 * Parsed again on every lookup rather than once.
	 */
	private String json;
	
	private enum Scene {
		LAUNCH,
		FINDER
	}
	
	/**
	 * コンストラクタ
	 * @param json LocationInfoAPIのレスポンス(JSON形式）
	 */
	public LocationInfoManager(String json) {
		this.json = json;
	}
	
	/**
	 * ランチインタラクションの情報（URL）を取得する
	 * @param location 端末の現在地
	 * @return ランチインタラクションの情報。一致対象が存在しない場合はnull
	 */
	public LocationDetailInfo getLaunchInfo(Location location) {
		return getLocationDetailInfo(location, Scene.LAUNCH);
	}
	
	/**
	 * ファインダーの情報（URL）を取得する
	 * @param location 端末の現在地
	 * @return ファインダーの情報。一致対象が存在しない場合はnull
	 */
	public LocationDetailInfo getFinderInfo(Location location) {
		return getLocationDetailInfo(location, Scene.FINDER);
	}
	
	/**
	 * シーンに応じた位置情報（URL）を取得する
	 * @param location 端末の現在地
	 * @param scene ランチかファインダか
	 * @return 位置情報。一致対象が存在しない場合はnull
	 */
	private LocationDetailInfo getLocationDetailInfo(Location location, Scene scene) {
		Gson gson = new Gson();
		LocationInfo result = gson.fromJson(json, LocationInfo.class);
		// Throws a NullPointerException when the JSON is null or empty, or has no publications;
		// Gson returns null for empty input.
		for (Publication publication : result.publications) {
			// get a collection
			if (publication.collections != null) {
				for (Collection collection : publication.collections) {
					String url = getUrl(collection.regions, location, scene);
					if (url != null) {
						return new LocationDetailInfo(publication.objId, collection.objId, url);
					}
				}
			}
			// get a publication
			String url = getUrl(publication.regions, location, scene);
			if (url != null) {
				return new LocationDetailInfo(publication.objId, null, url);
			}
		}
		return null;
	}
	
	/**
	 * 現在地を含むregionのURLを取得する
	 * @param regions レスポンス内のregion配列
	 * @param location 端末の現在地
	 * @param scene ランチかファインダか
	 * @return ランチまたはファインダーのURL。一致対象が存在しない場合はnull
	 */
	private String getUrl(List<Region> regions, Location location, Scene scene) {
		if (regions != null) {
			for (Region region : regions) {
				// available
				if (!available(region, scene)) {
					continue;
				}
				// location check
				Location regionLocation = new Location("");
				regionLocation.setLatitude(region.latitude);		// 緯度(WGS84)
				regionLocation.setLongitude(region.longitude);	// 経度(WGS84)
				
				float distance = location.distanceTo(regionLocation);
				// The distance is in meters, so radius is treated as meters; a point on the
				// boundary counts as inside.
				if (distance <= region.radius) {
					// available has already confirmed the chosen info object is non-null.
					return (scene == Scene.LAUNCH ? region.launchInfo.url : region.finderInfo.url);
				}
			}
		}
		return null;
	}
	
	/**
	 * シーンに応じたLaunchInfoまたはFinderInfoの利用可能フラグが1かどうかを返す。
	 * ただし、情報がそもそも存在しないものは利用不可とする
	 * @param region 対象のregion
	 * @param scene シーン
	 * @return trueの場合は利用可能
	 */
	private boolean available(Region region, Scene scene) {
		// A missing info object counts as unavailable, and so does any flag other than 1.
		switch (scene) {
		case LAUNCH:
			if (region.launchInfo != null) {
				// 利用可能フラグが1
				return region.launchInfo.available == 1;
			}
			break;
		case FINDER:
			if (region.finderInfo != null) {
				// 利用可能フラグが1
				return region.finderInfo.available == 1;
			}
			break;
		}
		return false;
	}
	
	/**
	 * LocationInfo APIのU2リクエストURLを取得する
	 * @return U2リクエストURL
	 */
	public static String getUrl() {
		return ServiceManager.getUrl(API_NAME);
	}
	
	/**
	 * LocationInfo APIのレスポンスをストレージに保存する
	 * @param content LocationInfo APIのレスポンス
	 * @return 保存に成功した場合はtrue
	 */
	public static boolean save(Context context, String content) {
		return LocalFileManager.save(context, API_NAME, content);
	}
	
	/**
	 * LocationInfo APIのレスポンスをストレージから読み込む
	 * @return 読み込んだLocationInfo APIのレスポンス
	 */
	public static String load(Context context) {
		return LocalFileManager.load(context, API_NAME);
	}
}
