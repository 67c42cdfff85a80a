/*
 * Sends the app's user and playback events to the HTTP API and refreshes the locally cached
 * subscription ids. Every request is a POST through HttpCon that runs off the main thread, either
 * on a new Thread or on BaseData.backgroundExecutor. Each request carries a "v" field: the MD5 of
 * a fixed prefix plus that request's key values. The user id comes from SharedPre, with "-1"
 * meaning no stored user; init, initUser and getZjIds send nothing for that value, while playAudio
 * and delHistory still send it. Subscription ids returned by the server are written to SharedPre
 * first and then parsed back into the shared VodApp.subZjIds list.
 */
package com.elritia.vod.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.entity.UserCenter;
import com.elritia.vod.util.BaseData;
import com.elritia.vod.util.JsonUtil;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NetUtil {

	/**
	 * v is built before the check, so a null uId only yields a signature string that is never
	 * sent; no request goes out for null or "-1".
	 */
	public static void init(final String uId) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				String v = "YOUR_SIGN_SALT" + uId;
				if (uId != null && !uId.equals("-1")) {

					new HttpCon().getHttpPostReponse(
							"http://api.media.example/u.do?m=init",
							new Parmas("uId", uId),
							new Parmas("v", Tools.MD5(v)));
				}
			}
		}).start();
	}
	public static void initUser(final Context context) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// SharedPre.getUserId is read twice here, and a null result maps to "-1", so the
				// equals call below cannot throw.
				String uId =  SharedPre.getUserId(context)==null ? "-1" : SharedPre.getUserId(context);
				String v = "YOUR_SIGN_SALT" + uId;
				if (!uId.equals("-1")) {
					// Both requests run in order on this one thread, so getSubZjIds is sent only
					// after the init call has returned.
					new HttpCon().getHttpPostReponse(
							"http://api.media.example/u.do?m=init",
							new Parmas("uId", uId),
							new Parmas("v", Tools.MD5(v)));
					
					String result = new HttpCon().getHttpPostReponse(
							"http://api.media.example/u.do?m=getSubZjIds",
							new Parmas("uId", uId),
							new Parmas("v", Tools.MD5(v)));
					if (result != null) {
						try {
							JSONObject obj = new JSONObject(result);
							// getString throws when the response has no data field, and the catch
							// below then leaves the cached ids unchanged.
							String data = obj.getString("data");
							if(JsonUtil.isValidateJson(data)){
								// The ids are saved first and the shared list is parsed from the
								// stored copy, so SharedPre and VodApp.subZjIds hold the same
								// list.
								SharedPre.saveSubZjIds(context, data);
								VodApp.subZjIds = (ArrayList<String>) JSONArray
										.parseArray(SharedPre.getSubZjIds(context),
												String.class);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				}
			}
		}).start();
	}
	/**
	 * Runs the same subscription-id refresh as initUser, but without the init request.
	 */
	public static void getZjIds(final Context context) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String uId =  SharedPre.getUserId(context)==null ? "-1" : SharedPre.getUserId(context);
				
				String v = "YOUR_SIGN_SALT" + uId;
				if (!uId.equals("-1")) {
					String result = new HttpCon().getHttpPostReponse(
							"http://api.media.example/u.do?m=getSubZjIds",
							new Parmas("uId", uId),
							new Parmas("v", Tools.MD5(v)));
					if (result != null) {
						try {
							JSONObject obj = new JSONObject(result);
							String data = obj.getString("data");
							if(JsonUtil.isValidateJson(data)){
								SharedPre.saveSubZjIds(context, data);
								VodApp.subZjIds = (ArrayList<String>) JSONArray
										.parseArray(SharedPre.getSubZjIds(context),
												String.class);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * hasSub tells whether the item is already subscribed: true posts to cancelSub, false posts to
	 * sub. The caller's Parmas are sent as given, so any uId and signature must be among them.
	 */
	public static void subcribe(final Context context, final boolean hasSub,
			final Parmas... p) {
		BaseData.backgroundExecutor.submit(new Runnable() {

			@Override
			public void run() {
				String result = new HttpCon().getHttpPostReponse(hasSub ? "http://api.media.example/u.do?m=cancelSub"
						: "http://api.media.example/u.do?m=sub", p);
				// A null or empty response does nothing: no id update, no broadcast and no toast.
				if (result != null && !result.equals("")) {
					try {
						final JSONObject obj = new JSONObject(result);
						// If the data field is missing, the exception also skips the broadcast and
						// the toast; otherwise the local ids are updated before listeners hear of
						// the change.
						Tools.resetIds(hasSub, obj.getString("data"));
						context.sendBroadcast(new Intent(
								"com.elritia.vod.subscribe"));
						// Toast needs a looper thread, so the message is posted to the main
						// looper; the text follows the server's method field rather than hasSub.
						new Handler(Looper.getMainLooper()).post(new Runnable() {

							@Override
							public void run() {
								try {
									if (obj.getBoolean("status")) {
										
										if(obj.getString("method").equals("cancelSub")){
											Toast.makeText(context, "收藏取消成功！",
													Toast.LENGTH_SHORT).show();
										}else{
											Toast.makeText(context, "收藏成功！",
													Toast.LENGTH_SHORT).show();
										}
									} else {
										// On a false status, the server's msg text is shown as is.
										Toast.makeText(context,
												obj.getString("msg"),
												Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	// 播放audio请求
	public static void playAudio(final Context context, final MusicData data) {

		// A user with no stored id is still reported, as "-1".
		final String uId = SharedPre.getUserId(context) == null ? "-1"
				: SharedPre.getUserId(context);

		// Fields are read on the caller's thread, so data must be non-null here, and later changes
		// to it don't reach the request.
		final String audioId = data.getId();
		final String audioName = data.getTitle();
		final String zjId = data.getZjId();
		final String zjName = data.getZj();
		final String url = data.getUrl();
		final String img = data.getZjImg();
		final String catId = data.getCatId();

		// The signature covers only uId, audioId and zjId, in that order; the other fields are
		// sent outside it.
		final String v = Tools.MD5("YOUR_SIGN_SALT" + uId + audioId + zjId);

		BaseData.backgroundExecutor.submit(new Runnable() {

			@Override
			public void run() {
				// History is saved locally before the request, so it is recorded even when the
				// network call fails.
				BaseData.cacheInfo.saveHistory(zjId, audioId, zjName,
						audioName, url, null, img, null);
				new HttpCon().getHttpPostReponse("http://api.media.example/wv.do?m=play",
						new Parmas("uId", uId), new Parmas("audioId", audioId),
						new Parmas("zjId", zjId), new Parmas("audioName",
								audioName), new Parmas("zjName", zjName),
						new Parmas("url", url), new Parmas("img", img),
						new Parmas("catId", catId), new Parmas("v", v));
			}
		});
	}

	// 播放audio请求
	public static void realPlayAudio(final Context context,
			final MusicData data) {
		// Unlike playAudio, this sends nothing when data is null or no user id is stored.
		if (data != null) {
			final String uId = SharedPre.getUserId(context);

			if (uId != null) {

				final String audioId = data.getId();
				final String audioName = data.getTitle();
				final String zjId = data.getZjId();
				final String zjName = data.getZj();
				final String url = data.getUrl();
				final String img = data.getZjImg();
				final String catId = data.getCatId();

				final String v = Tools.MD5("YOUR_SIGN_SALT" + uId + audioId + zjId);

				BaseData.backgroundExecutor.submit(new Runnable() {

					@Override
					public void run() {
						BaseData.cacheInfo.saveHistory(zjId, audioId, zjName,
								audioName, url, null, img, null);
						new HttpCon().getHttpPostReponse(
								"http://api.media.example/wv.do?m=realPlay",
								new Parmas("uId", uId), new Parmas("audioId",
										audioId), new Parmas("zjId", zjId),
								new Parmas("audioName", audioName), new Parmas(
										"zjName", zjName), new Parmas("url",
										url), new Parmas("img", img),
								new Parmas("catId", catId), new Parmas("v", v));
					}
				});
			}
		}
	}

	public static void downloadAudioReq(final String aId) {
		// UserCenter.userId is read here for the signature and read again on the worker thread for
		// the uId field.
		final String v = Tools.MD5("YOUR_SIGN_SALT" + UserCenter.userId + aId);
		BaseData.backgroundExecutor.submit(new Runnable() {

			@Override
			public void run() {
				new HttpCon().getHttpPostReponse("http://api.media.example/wv.do?m=download",
						new Parmas("uId", UserCenter.userId),
						new Parmas("aId", aId), new Parmas("v", v));
			}
		});
	}

	public static void delHistory(final Context context) {
		// With no stored user, the delete is still sent, for uId "-1".
		final String uId =  SharedPre.getUserId(context)==null ? "-1" : SharedPre.getUserId(context);
		
		final String v = Tools.MD5("YOUR_SIGN_SALT" + uId);

		BaseData.backgroundExecutor.submit(new Runnable() {

			@Override
			public void run() {
				new HttpCon().getHttpPostReponse("http://api.media.example/u.do?m=delAllPl",
						new Parmas("uId", uId), new Parmas("v", v));
			}
		});
	}

}
