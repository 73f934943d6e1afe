/*
 * Package-level HTTP client that fetches the service list from a CMS as raw text. A static
 * production flag picks the prod or qa path, and getServices joins that base with the ServiceInfo/
 * endpoint and GETs it through the shared client from DataManager. The nested GetServices.Key
 * constants hold the field names used to read that response. Network and body-read failures do not
 * throw out of get; they leave an empty string and the default code.
 */
package com.rentarex.ideye.service;

import com.rentarex.ideye.model.DataManager;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;
import org.apache.http.util.EntityUtils;

class JPCMSRestClient {

	static final int STATUS_OK = 0;

	private static final String JP_CMS_URL = "http://cms.example/app/cms/prod/";
	private static final String QA_JP_CMS_URL = "http://cms.example/app/cms/qa/";

	/**
	 * Static and shared by every caller, and production by default. A change applies to every
	 * later getUrl call in the process.
	 */
	private static boolean isProduction = true;
	static void setProduction(boolean flg) {
		isProduction = flg;
	}
	static boolean isProduction() {
		return isProduction;
	}

	static String getUrl() {
		// -Dideye.cms.url=http://127.0.0.1:<port>/app/cms/ points both profiles at another server, such as the stand-in stubs/CmsServer
		String cmsUrl = System.getProperty("ideye.cms.url");
		if (cmsUrl != null) return cmsUrl + (isProduction ? "prod/" : "qa/");
		return isProduction ? JP_CMS_URL : QA_JP_CMS_URL;
	}

	static String getServices() {
		// Returns the body even when the HTTP status is an error, because only resultString is
		// used. If there is no client or the request fails, it returns an empty string.
		return get(getUrl() + GetServices.API).resultString;
	}


	class GetServices {
		static final String API = "ServiceInfo/";
		class Key {
			static final String UUID_INFO = "uuid_info";
			static final String SERVICE_INFO = "service_info";
			static final String STATUS_CODE = "rtn";
			static final String UUID = "uuid";


			static final String SHORT_COMMENT = "short_comment";
			static final String THUMB_URL = "thumb_url";
			static final String ACTIVE = "active";
			static final String SERVICE_STATUS_URL = "service_status_url";
			static final String SERVICE_NAME = "service_name";
			static final String SERVICE_END_DATETIME = "service_end_datetime";
			static final String APP_URL = "app_url";
			static final String GOOGLEPLAY_URL = "googleplay_url";
			static final String SERVICE_ACTIVATION_URL = "service_activation_url";
			static final String SERVICE_MENU_AVAILABLE = "service_menu_available";
			static final String SERVICE_TOP_URL = "service_top_url";
			static final String SERVICE_DETAIL = "service_detail";
			static final String SERVICE_CATEGORY = "service_category";
			static final String PUBLICATION_ID = "publication_id";
			static final String SERVICE_START_DATETIME = "service_start_datetime";
			static final String COLLECTION_ID = "collection_id";
			static final String SERVICE_LOCATION = "service_location";

			static final String IMAGE_INFO = "image_info";
			static final String IMAGE_ID = "image_id";
			static final String SNS_INFO = "sns_info";
			static final String AVAILABLE = "available";
			static final String SNS_KINDS = "sns_kinds";
			static final String CLIP_INFO = "clip_info";
			static final String CLIP_SCENE = "clip_scene";
			static final String CAPTURE_FINDER_INFO = "capture_finder_info";
			static final String LOCATION_INFO = "lbs_info";
			static final String AUTO_ACTIVATE_INFO = "auto_activate_info";
			static final String AUTO_ACTIVATE_ACTION = "action";
			static final String AUTO_ACTIVATE_COLLECTION_INFO = "collection_info";
			static final String SERVICE_INFO_URL = "service_info_url";
		}
	}

	/**
	 * Runs a blocking GET on the shared client with a fresh context for each call. Without a
	 * client, it returns the default result at once.
	 */
	private static RequestResult get(String url) {
		HttpClient client = DataManager.getHttpClient();
		if (client == null) {
			return new RequestResult();
		}

		HttpGet request = new HttpGet(url);
		// SyncBasicHttpContext wraps the basic context so that attribute access is synchronized.
		HttpContext context = new SyncBasicHttpContext(new BasicHttpContext());
		RequestResult result = new RequestResult();
		try {
			HttpResponse response = client.execute(request, context);
			if (response == null) {
				return result;
			}
			// The body is read before the status. A failure while reading therefore returns the
			// default code even though a response arrived.
			try {
				result.resultString = EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				return result;
			}
			// The status is stored only after a body was read. An IOException from execute leaves
			// the code at 9999 and the string empty.
			result.resultCode = response.getStatusLine().getStatusCode();
		} catch (IOException | IllegalStateException e) {
		}

		return result;
	}


	/**
	 * The defaults describe a request that never completed: empty text and a code of 9999.
	 */
	private static class RequestResult {
		int resultCode = 9999;
		String resultString = "";
		/**
		 * Anything below 300 counts as success: 200 and 204 pass, while 301, 404 and the default
		 * 9999 fail.
		 */
		boolean succeeded() {
			return resultCode < 300;
		}
	}
}
