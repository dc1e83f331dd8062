/*
 * Prepares authorised JSON requests against the portal server's REST base path. Callers add the
 * method and run the request on the shared CLIENT, whose read timeout is two minutes, and can
 * parse replies with GSON's date format.
 */
package de.cynomex.wfe.desktop.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.cynomex.foundation.string.StringUtils;
import de.cynomex.wfe.desktop.persistence.CacheManager;

import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class RestUtil {

	private RestUtil() {
	}

	public static final OkHttpClient CLIENT = new OkHttpClient.Builder().readTimeout(2, TimeUnit.MINUTES).build();

	public static final Gson GSON = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();

	/**
	 * Uses the user and password cached in CacheManager. It returns null when either is null or
	 * empty, so callers must check for null before building.
	 */
	public static Request.Builder getResource(String resource) {
		CacheManager cacheManager = CacheManager.getInstance();
		String user = (String) cacheManager.get("user");
		String password = (String) cacheManager.get("password");

		if (!(StringUtils.isNullOrEmpty(user) || StringUtils.isNullOrEmpty(password))) {
			return getResource(resource, user, password);
		}
		return null;
	}

	public static Request.Builder getResource(String resource, String user, String password) {
		// addPathSegments splits the resource on slashes, so customers/5 becomes
		// <portalserver>/apps/rest/customers/5.
		HttpUrl url = HttpUrl.parse(WFEProperties.getInstance().getPortalserver() + "/apps/rest").newBuilder()
				.addPathSegments(resource).build();

		Request.Builder request = new Request.Builder().url(url).addHeader("Accept", "application/json")
				.addHeader("Authorization", Credentials.basic(user, password)).addHeader("cache-control", "no-cache");
		return request;
	}

}
