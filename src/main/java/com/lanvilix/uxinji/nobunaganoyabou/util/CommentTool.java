/*
 * Posts and fetches comments for a trip over HTTP, putting the trip id into the <id> placeholder
 * of one fixed URL template. The three senders differ only in their form fields. The
 * three-argument sendComment sends text, nickname and trip_id. The five-argument one adds
 * commentable_id and commentable_type. replyComment adds reply_to_id on top of those. Both
 * download methods do a GET on the same template, and downloadComments narrows the result to one
 * item with query parameters.
 */
package com.lanvilix.uxinji.nobunaganoyabou.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Each call runs on a new thread and returns at once. Senders get no result, and their failures
 * only reach the log.
 */
public class CommentTool {
	
	/**
	 * Receives the downloaded JSON text, or "" on failure, on the worker thread.
	 */
	public interface OnCommentDownloadListener {
		public void onDownload(String result);
	}

	/**
	 * String.replace swaps every <id> in this template for the trip id.
	 */
	private static String commentUrl = "http://www.travelnotes.example/trips/<id>/comments.json";

	public CommentTool() {

	}

	public static void sendComment(final String text, final String nickName,
			final String commId, final String commType, final String tripId) {

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// tripId + "" turns a null id into the text "null" rather than throwing.
				String url = commentUrl.replace("<id>", tripId + "");
				HttpPost httpRequest = new HttpPost(url);
				// A new client is made for each call and shut down after the try block, whether
				// execute succeeded or threw, because the catch does not return.
				HttpClient client = new DefaultHttpClient();
				try {
					params.add(new BasicNameValuePair("text", text));
					params.add(new BasicNameValuePair("nickname", nickName));
					params.add(new BasicNameValuePair("commentable_id", commId));
					params.add(new BasicNameValuePair("commentable_type",
							commType));
					params.add(new BasicNameValuePair("trip_id", tripId));
					// The form body is URL-encoded as UTF-8, so non-ASCII text and nicknames keep
					// their characters.
					httpRequest.setEntity(new UrlEncodedFormEntity(params,
							HTTP.UTF_8));
					// The response is neither read nor examined, so the caller learns nothing of
					// the server's status.
					client.execute(httpRequest);
				} catch (Exception e) {
					e.printStackTrace();
				}
				client.getConnectionManager().shutdown();
			}
		});

		t.start();
	}
	
	/**
	 * Same request as the five-argument form, without commentable_id and commentable_type.
	 */
	public static void sendComment(final String text, final String nickName,
			final String tripId) {

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String url = commentUrl.replace("<id>", tripId + "");
				HttpPost httpRequest = new HttpPost(url);
				HttpClient client = new DefaultHttpClient();
				try {
					params.add(new BasicNameValuePair("text", text));
					params.add(new BasicNameValuePair("nickname", nickName));
					params.add(new BasicNameValuePair("trip_id", tripId));
					httpRequest.setEntity(new UrlEncodedFormEntity(params,
							HTTP.UTF_8));
					client.execute(httpRequest);
				} catch (Exception e) {
					e.printStackTrace();
				}
				client.getConnectionManager().shutdown();
			}
		});

		t.start();
	}
	
	/**
	 * Same fields as the five-argument sendComment plus reply_to_id, posted to the same URL.
	 */
	public static void replyComment(final String text, final String nickName,
			final String commId, final String commType, final String tripId,
			final String replyToId) {

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String url = commentUrl.replace("<id>", tripId + "");
				HttpPost httpRequest = new HttpPost(url);
				HttpClient client = new DefaultHttpClient();
				try {
					params.add(new BasicNameValuePair("text", text));
					params.add(new BasicNameValuePair("nickname", nickName));
					params.add(new BasicNameValuePair("commentable_id", commId));
					params.add(new BasicNameValuePair("commentable_type",
							commType));
					params.add(new BasicNameValuePair("trip_id", tripId));
					params.add(new BasicNameValuePair("reply_to_id", replyToId));
					httpRequest.setEntity(new UrlEncodedFormEntity(params,
							HTTP.UTF_8));
					client.execute(httpRequest);
				} catch (Exception e) {
					e.printStackTrace();
				}
				client.getConnectionManager().shutdown();
			}
		});

		t.start();
	}
	
	/**
	 * listener runs on the worker thread, not the caller's. It receives only the first line of the
	 * body, or an empty text when the request fails.
	 */
	public static void downloadComments(final String tripId, final String itemId, final OnCommentDownloadListener listener) {
		
		Thread t = new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					// tripId is passed to replace as is, so a null id throws here and the listener
					// receives "".
					String url = commentUrl.replace("<id>", tripId);
					// itemId is appended as given; for trip 7 and item 12 the URL ends in
					// /trips/7/comments.json?commentable_type=item&commentable_id=12.
					url += "?commentable_type=item&commentable_id=" + itemId;
					URL aURL = new URL(url);
					URLConnection yc = aURL.openConnection();
					yc.connect();
					BufferedReader br = new BufferedReader(new InputStreamReader(yc.getInputStream()));
					String jString = "";
					// Only the first line is kept; an empty body gives the text "null", because
					// readLine returns null.
					jString += br.readLine();
					br.close();
					listener.onDownload(jString);
				} catch (Exception e) {
					e.printStackTrace();
					// This is also reached when the listener itself throws, so in that case it is
					// called a second time, with "".
					listener.onDownload("");
				}
			}});
		t.start();
		
	}
	
	/**
	 * Same as downloadComments, but the URL carries no query parameters.
	 */
	public static void downloadAllComments(final String tripId, final OnCommentDownloadListener listener) {
		
		Thread t = new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					String url = commentUrl.replace("<id>", tripId);
					URL aURL = new URL(url);
					URLConnection yc = aURL.openConnection();
					yc.connect();
					BufferedReader br = new BufferedReader(new InputStreamReader(yc.getInputStream()));
					String jString = "";
					jString += br.readLine();
					br.close();
					listener.onDownload(jString);
				} catch (Exception e) {
					e.printStackTrace();
					listener.onDownload("");
				}
			}});
		t.start();
		
	}
}
