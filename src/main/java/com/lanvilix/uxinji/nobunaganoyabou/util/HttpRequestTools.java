/*
 * One-shot form POST over Apache HttpClient: every call builds its own client, sends the map's
 * entries as fields, and shuts the client's connection manager down after reading the answer.
 */
package com.lanvilix.uxinji.nobunaganoyabou.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpRequestTools {

	/**
	 * Posts the map as a UTF-8 form. Answers the body, or null when the status isn't 200.
	 */
	public static String doPostRequest(String url, Map<String, String> rawParams)
			throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(url);
		HttpClient client = new DefaultHttpClient();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Each entry becomes one field; an empty map posts an empty form.
		for (Map.Entry<String, String> entry : rawParams.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse response = client.execute(post);
		String body = null;
		// Any other status, e.g. 404 or 500, gives null with the body unread; only transport
		// failures throw.
		if (response.getStatusLine().getStatusCode() == 200) {
			body = EntityUtils.toString(response.getEntity(), "UTF-8");
		}
		client.getConnectionManager().shutdown();
		return body;
	}
}
