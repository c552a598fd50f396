/*
 * Checks a remote version file on a worker thread and compares its data.version with the one saved
 * in the "ver" preferences. If they match, or the remote version is empty, it starts the Egret
 * game at once; otherwise it downloads a zip named after the version, unpacks it under the files
 * directory and saves the new version before starting. Every path ends with a message to handler,
 * which builds EgretNativeAndroid on Init's thread and reports status 201 or 202 to the plugin.
 * Network and parse failures go to alertNetworkError. Init must run first, and exitGame,
 * listenGameEvent and callbackGameEvent need the engine that enterGame creates.
 */
package com.garmevex.AdsSdk.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevex.AdsSdk.DSAdsSDKLogic;
import com.garmevex.AdsSdk.DSAdsSDKPlugin;
import com.garmevex.AdsSdk.params.DSAdsParams;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

public class DSGameUpdate {
	private final String TAG = "DSGameUpdate";
	/**
	 * Counts calls to alertNetworkError over the object's life and is never reset, so only the
	 * first failure retries silently.
	 */
	private int retryTimes = 0;

	private Handler handler;
	private Handler loadingTextHandler;

	private EgretNativeAndroid nativeAndroid;
	private String preloadPath;
	private Activity mactivity;

	private SharedPreferences sp;
	private TextView mloadingText;

	//加载的Egret游戏入口数据
	private final String domain = "http://s1.game.example";
	/**
	 * Overwritten with the server value in onGetVersionConfig, then used for the zip name, the
	 * saved version and the reply to reqAppVersion.
	 */
	private  String version = "1.0";
	private String versionUrl =  domain + "/android/vercheck.json";
	private final String zipRoot =  domain + "/android/packages/";
	private String gameUrl = domain + "/index.html";

	public void Init(Activity thisActivity,TextView progressTxt){
		mactivity = thisActivity;

		mloadingText = progressTxt;
		mloadingText.setText("游戏资源加载中");

		preloadPath = mactivity.getApplicationContext().getFilesDir() + "/";

		// The no-argument Handler binds to the looper of the thread calling Init. Worker threads
		// post any message here so enterGame runs on that thread. The message content is ignored.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Boolean isOK = enterGame();
				if(isOK){
					DSAdsSDKPlugin.getInstance().onDSAdsStatusListener(201, "游戏更新成功", 0,"", 0, "", 0);
				}else{
					DSAdsSDKPlugin.getInstance().onDSAdsStatusListener(202, "游戏更新失败", 0,"", 0, "", 0);
				}
			};
		};

		// Only messages with what == 0 are shown, which is what updateLoadingText sends.
		loadingTextHandler = new Handler() {
			public void handleMessage(Message msg) {
				if(msg.what == 0){
					mloadingText.setText((String) msg.obj);
				}
			};
		};

		getVersionConfig();
	}

	private Boolean enterGame(){
		nativeAndroid = new EgretNativeAndroid(mactivity);
		if (nativeAndroid.checkGlEsVersion()) {
			nativeAndroid.config.showFPS = false;
			nativeAndroid.config.fpsLogTime = 30;
			nativeAndroid.config.disableNativeRender = true;
			nativeAndroid.config.clearCache = false;
			nativeAndroid.config.loadingTimeout = 0;

			// The game-facing interfaces are registered before initialize(gameUrl) is called.
			setSDKExtInterfaces();

			// This is the same base directory that preloadGame creates its folder in and extracts
			// into.
			nativeAndroid.config.preloadPath = preloadPath;
			Log.d(TAG, "preloadPath  "+ preloadPath);
			Log.d(TAG, "gameUrl  "+ gameUrl);

			if (!nativeAndroid.initialize(gameUrl)) {
				Toast.makeText(mactivity, "Initialize native failed.", Toast.LENGTH_LONG).show();
				return false;
			}else{
				// The engine's layout replaces the activity content only when initialization
				// succeeds.
				mactivity.setContentView(nativeAndroid.getRootFrameLayout());
				return true;
			}
		} else {
			Toast.makeText(mactivity, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
			return false;
		}
	}
	// 设置游戏与app的交流接口
	private void setSDKExtInterfaces() {
		// Builds an id from the TalkingData device id followed by DSAdsParams.DSAppId. It returns
		// the id to the game as "sdk_ok" with callSucc false, so no finish event is sent to
		// DSAdsSDKLogic.
		nativeAndroid.setExternalInterface("sdk",new INativePlayer.INativeInterface() {
			public void callback(String message) {
				Log.e(TAG, " listenGameEvent, ====== sdk ");
				//给到广告id
				String deviceId =TalkingDataGA.getDeviceId(mactivity);
				String sdkid = deviceId + DSAdsParams.DSAppId;
				Log.e(TAG, " listenGameEvent, ====== sdk id: " + sdkid);
				DSAdsSDKPlugin.getInstance().getDSGameUpdate().callbackGameEvent(false, "sdk_ok", sdkid);
			}
		});

		nativeAndroid.setExternalInterface("reqAppVersion",new INativePlayer.INativeInterface() {
			public void callback(String message) {
				// An empty version string is answered as "1.0".
				nativeAndroid.callExternalInterface("appVersionResp", version.length() == 0 ? "1.0" : version);
			}
		} );
	}

	public void onPause() {
		if (null != nativeAndroid) {
			nativeAndroid.pause();
		}
	}

	public void onResume() {
		if (null != nativeAndroid) {
			nativeAndroid.resume();
		}
	}

	//获取版本config
	private void getVersionConfig(){
		// Runs off the main thread, so onGetVersionConfig and alertNetworkError also run on this
		// worker thread.
		new Thread(new Runnable(){
			public void run(){
				try {
					URL url = new URL(versionUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setUseCaches(true);
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Content-Type","application/json");
					conn.connect();
					// Any status other than 200 is handled like a network failure and goes to the
					// retry logic.
					if (conn.getResponseCode() == 200) {
						InputStream inputStream = conn.getInputStream();
						String result = streamToString(inputStream);
						Log.e(TAG, "Get方式请求成功，result--->" + result);

						onGetVersionConfig(result);
					} else {
						Log.e(TAG, "Get方式请求失败 " + versionUrl);
						alertNetworkError();
					}
					conn.disconnect();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					alertNetworkError();
				}
			}
		}).start();
	}

	private void onGetVersionConfig(String result){
		try {
			JSONObject json = new JSONObject(result);
			JSONObject data = json.getJSONObject("data");
			// A missing "data" object or "version" key throws and goes to alertNetworkError. An
			// empty version skips the stored-version check and enters the game with the query flag
			// appended.
			version = data.getString("version");
			Log.e(TAG,"version" + version);
			if(version.equals("")){
				gameUrl = gameUrl + "?ignoreVersionConfig=true";
				handler.sendEmptyMessage(1);
				return;
			}

			sp = mactivity.getSharedPreferences("ver", Activity.MODE_PRIVATE);
			// Defaults to "1.0", so on a fresh install a server version of "1.0" enters without a
			// download.
			String localVersion = sp.getString("version", "1.0");
			Log.e(TAG,"localVersion" + localVersion);
			// The versions are compared for plain string equality, not order, so any different
			// value, older or newer, triggers a download.
			if(localVersion.equals(version)){
				handler.sendEmptyMessage(1);
			}else{
				preloadGame();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			alertNetworkError();
		}
	}

	// stream to String
	private String streamToString(InputStream is) {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int i;
			while ((i = is.read(buffer)) != -1) {
				bo.write(buffer, 0, i);
			}
			bo.close();
			is.close();
			// Decodes the bytes with the platform default charset.
			return new String(bo.toByteArray());
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	private void preloadGame(){
		String dirPath = preloadPath + getFileDirByUrl(gameUrl);
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// For example, version "1.2" gives zipRoot + "1.2.zip".
		String zipUrl = zipRoot + version + ".zip";
		downloadGameRes(zipUrl, dirPath);
	}

	private void updateLoadingText(String str){
		loadingTextHandler.obtainMessage(0, str).sendToTarget();
	}

	private void downloadGameRes(final String zipUrl, final String dirPath) {
		//显示下载进度
		updateLoadingText("资源加载中" +  0 + "%");
		Log.i("下载更新包:", "资源加载中");

		// The zip is saved as game.zip inside the target folder, extracted in place, and deleted
		// after a successful extraction.
		final File result = new File(dirPath + "game.zip");
		new Thread(  new Runnable() {
			@Override
			public void run() {
				InputStream inputStream = null;
				FileOutputStream fileOutputStream = null;
				HttpURLConnection conn = null;
				boolean isDone = false;
				try {
					URL url = new URL(zipUrl);
					conn = (HttpURLConnection) url.openConnection();
					if (conn.getResponseCode() == 200) {
						int total = conn.getContentLength();
						inputStream = conn.getInputStream();

						//True if writing to a file or false to write from the beginning of the file.
						fileOutputStream = new FileOutputStream(result,
								false);

						byte[] buffer = new byte[1024 * 4];
						int read = 0;
						int localtotal = 0;
						int showProgress = 0;
						String showProgressString = "";
						while ((read = inputStream.read(buffer)) != -1) {
							localtotal += read;
							fileOutputStream.write(buffer, 0, read);

							// For example, 2,500,000 of 10,000,000 bytes gives 25.
							int progress = (int) ((Math.floor(localtotal) / Math
									.floor(total)) * 100);
							if (progress < 100) {
								showProgressString = "" + progress + "%";
							} else {
								showProgressString = "100%";
							}

							// The text is refreshed only when progress passes the last shown value
							// by at least 2 points: from 10, a value of 11 is skipped and 12 is
							// shown.
							if ((progress > showProgress + 1)) {
								showProgress = progress;
								// 显示更新的百分比
								Log.i("MainActivity", "更新百分比:"
										+ showProgressString);

								updateLoadingText("资源加载中" + showProgressString);
							}
						}
						// Set only after a 200 response has been read to the end.
						isDone = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					alertNetworkError();
					// After cleanup the thread ends without unzipping or entering the game.
					// alertNetworkError restarts from the version check.
					return;
				} finally {
					try {
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}

						if (inputStream != null) {
							inputStream.close();
						}
						if (conn != null) {
							conn.disconnect();
						}
					} catch (Exception e) {
						e.printStackTrace();
						alertNetworkError();
						return;
					}
				}

				if (isDone) {
					unzip(result);
				} else {
					// A non-200 download enters the game with the existing files and leaves the
					// saved version unchanged, so the next launch tries again.
					Log.e(TAG,"未更新成功，直接进入游戏,version:" + version);
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	private void unzip(File file){
		updateLoadingText("正在解压");

		try {
			unZipFile(file.getPath(), file.getParent() + "/");
			// sp was assigned in onGetVersionConfig before preloadGame ran. The version is saved
			// only after extraction succeeds, so a failed extraction is downloaded again next
			// time.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("version", version);
			editor.commit();
		} catch (Exception e)  {
			Log.e(TAG, e.toString());
			alertNetworkError();
			return;
		}

		file.delete();

		updateLoadingText("加载成功");

		Log.e(TAG,"解压成功,更新成功" + version);
		// Called on the download thread. The handler moves game entry onto Init's thread.
		handler.sendEmptyMessage(1);
	}

	public void unZipFile(String zipFileString, String outPathString)
			throws IOException, FileNotFoundException, ZipException {
		ZipFile zipFile = new ZipFile(zipFileString);
		// The trailing separator stops a sibling folder whose name starts with the same prefix
		// from passing the check below.
		String outCanonical = new File(outPathString).getCanonicalPath() + File.separator;
		Enumeration<?> entryEnum = zipFile.entries();
		while (entryEnum.hasMoreElements()) {
			ZipEntry zipEntry = (ZipEntry) entryEnum.nextElement();
			String entryName = zipEntry.getName();
			String totalPathString = outPathString  + "/" + entryName;
			// skip entries that would be written outside the target directory
			if (!(new File(totalPathString).getCanonicalPath() + File.separator).startsWith(outCanonical)) {
				continue;
			}
			if (zipEntry.isDirectory()) {
				File file = new File(totalPathString);
				if (!file.exists()) {
					file.mkdirs();
				}
			} else {
				// Creates the entry's parent folders, because zips need not list directory entries
				// before the files in them.
				File file = new File(totalPathString.substring(0, totalPathString.lastIndexOf("/")));
				if (!file.exists()) {
					file.mkdirs();
				}

				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
						new FileOutputStream(outPathString + "/" + entryName));
				BufferedInputStream bufferedInputStream = new BufferedInputStream(
						zipFile.getInputStream(zipEntry));
				int readLen = 0;
				byte[] bufLen = new byte[1024];
				while ((readLen = bufferedInputStream.read(bufLen)) != -1) {
					bufferedOutputStream.write(bufLen, 0, readLen);
				}
				bufferedOutputStream.close();
				bufferedInputStream.close();
			}
		}
		zipFile.close();
	}

	private static String getFileDirByUrl(String url) {
		return url.substring(0, url.lastIndexOf('/') + 1).replaceFirst("://",
		"/").replace(":", "#0A");
	}

	private void alertNetworkError(){
		retryTimes++;
		if(retryTimes > 1){
			// Prepares a looper on this worker thread so the dialog can be built there.
			// Looper.loop then blocks the thread until OK starts a new check thread and quits this
			// loop.
			Looper.prepare();
			new AlertDialog.Builder(mactivity)
					.setTitle("网络异常")
					.setMessage("请确认连接网络后重试")
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int which) {
							getVersionConfig();
							Looper.myLooper().quitSafely();
						}
					}).show().setCanceledOnTouchOutside(false);
			Looper.loop();

		}else {
			// The first failure retries the version check at once, with no dialog.
			getVersionConfig();
		}
	}

	/**
	 * Shows a dialog with no follow-up action. It must be called from a thread that can show UI.
	 */
	public void alertSDKError(){
		new AlertDialog.Builder(mactivity)
				.setTitle("网络异常")
				.setMessage("游戏初始化失败")
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {
					}
				}).show().setCanceledOnTouchOutside(false);
	}

	//退出游戏
	public void exitGame(){
		// Works only after enterGame has created nativeAndroid.
		nativeAndroid.exitGame();
	}

	//游戏监听广告事件
	public void listenGameEvent(Boolean callSucc, String query, INativePlayer.INativeInterface listener){
		// Registers the game listener under the query name. With callSucc true, it also reports
		// the request to DSAdsSDKLogic.
		nativeAndroid.setExternalInterface(query, listener);
		if (callSucc) {
			DSAdsSDKLogic.getInstance().sendGameEventReq(query);
		}
	}

	//游戏回调广告事件
	public void callbackGameEvent(Boolean callSucc, String query, String res){
		// Sends res to the game interface named query. With callSucc true, it also reports the
		// finished event to DSAdsSDKLogic.
		nativeAndroid.callExternalInterface(query,res);
		if (callSucc) {
			DSAdsSDKLogic.getInstance().sendGameEventFinish(query);
		}
	}
}
