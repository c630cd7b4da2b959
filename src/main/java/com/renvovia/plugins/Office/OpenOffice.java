/*
 * A legacy Cordova plugin that keeps documents in a SignFiles folder on external storage. For each
 * stored document it keeps a sidecar "<base name>.txt" holding a yyyy-MM-dd HH:mm:ss timestamp.
 * openword compares the sidecar with the server's update time to decide whether to download again.
 * After a download it writes the new file's modification time into the sidecar and then opens the
 * document in an external viewer. GetfilelastModified compares the sidecar with the file's current
 * modification time to report whether the file changed after download, and gives its size.
 */
package com.renvovia.plugins.Office;

import Norlerix.PZH.OA.AppConfig;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.cordova.WaitingDialog;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenOffice extends Plugin {
	String TF_PATH = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Each method also rebuilds this same directory path inline from TF_PATH, so a change to this
	 * path must be made in both places.
	 */
	String fileStorePath = TF_PATH
			+ "/Downloads/TT.EOSS.OnlineOffice/SignFiles/";
	WaitingDialog dialog;
	@SuppressWarnings("deprecation")
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult.Status status = PluginResult.Status.OK;
		String result = "";
		Log.i("action", action);
		try {
 
			// The arguments are the URL, the server update time, the open mode and the user name.
			// If any is missing, getString throws JSONException, which becomes an ERROR result.
			if (action.equals("openword")) {
				// 打开文件  
				openword(args.getString(0), args.getString(1),
						args.getString(2),args.getString(3));
				return new PluginResult(status, result);
			} else if (action.equals("GetfilelastModified")) {
				Log.i("GetfilelastModified1", args.getString(0));  
				
				// The result has the form "true|2.00KB" when the file changed, otherwise "false|".
				String strdate=GetfilelastModified(args.getString(0));  
				return new PluginResult(status, strdate);
			} else {
 
				status = PluginResult.Status.INVALID_ACTION;
				return new PluginResult(status, result);
			}
		} 
		catch (JSONException e) {
			return new PluginResult(PluginResult.Status.ERROR, e.getMessage());
		}
		catch (IOException e) {
			return new PluginResult(PluginResult.Status.ERROR, e.getMessage());
		}
		catch (ParseException e) {
			return new PluginResult(PluginResult.Status.ERROR, e.getMessage());
		}

	}

	@SuppressWarnings("deprecation")
	private void openword(String url, String serverUpdateTime, String mode,String UserName)
			throws IOException ,ParseException{
		Log.i("cupdate", "cupdate:" + serverUpdateTime);  
		// The local name is the decoded last path segment; for example ".../docs/a%20b.doc" is
		// saved as "a b.doc". URLDecoder also turns '+' into a space.
		int j = url.lastIndexOf("/");
		String filenameForSave = URLDecoder.decode(url.substring(j + 1));
		// A name that resolves outside the store, such as "../x", throws IOException here. execute
		// turns it into an ERROR result before anything is downloaded or opened.
		ensureInStore(filenameForSave);
		boolean upToDate = false;
		// 看文件是否存在
		try {
			File f = new File(new StringBuilder(TF_PATH)
					.append("/Downloads/TT.EOSS.OnlineOffice/SignFiles/")
					.append(filenameForSave).toString());
			
			if (f.exists()) {
				upToDate = true;
			}
		} catch (Exception ee) {

		} 
		// 本地记录的时间早于服务器更新时间则重新下载
		if (upToDate) {
			// An empty server time keeps an existing copy without any timestamp check.
			if (serverUpdateTime != null && serverUpdateTime.length() > 0) {
				String baseName = baseNameOf(filenameForSave);
				Log.i("filetxt3", baseName);
				String filetxt = new StringBuilder(TF_PATH)
						.append("/Downloads/TT.EOSS.OnlineOffice/SignFiles/")
						.append(baseName).append(".txt").toString();
				Log.i("GetfilelastModifiedfiletxt", filetxt);  
				String uCdate = AppConfig.readSDFile(filetxt);
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// If the sidecar or server text does not match the pattern, ParseException goes up
				// to execute as an ERROR, and nothing is opened. Comparison is at one-second
				// resolution: a sidecar time earlier than the server time forces a download.
				Date dcdatetime = sdf.parse(uCdate);
				Date dudatetime = sdf.parse(serverUpdateTime);
				if (dcdatetime.getTime() < dudatetime.getTime()) {
					upToDate = false;
				} 
				
			}
		}

		// 下载文件到本地
		String urlpath = new StringBuilder(TF_PATH)
				.append("/Downloads/TT.EOSS.OnlineOffice/SignFiles/")
				.append(filenameForSave).toString();

		// Downloads when the file is absent or stale. Download errors, an error status among them, are
		// only logged, and opening continues with whatever file is present; the stored copy is
		// replaced only by a complete download.
		if (!upToDate) {
			File storeDir = new File(fileStorePath);
			//不存在路径自动创建
			if (!storeDir.exists()){
				storeDir.mkdirs();
			}

			Log.e("文件下载开始","文件下载开始...");
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			try {
				Log.e("文件下载开始","请求文件下载开始...");
				HttpResponse response = httpClient.execute(get);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				FileOutputStream fileOutputStream = null;
				// The download goes to "<name>.part", so a partial transfer never overwrites the
				// stored copy.
				File file = new File(fileStorePath, filenameForSave + ".part");
				try {
					// Any status whose hundreds digit is not 2 is rejected. For example 404 gives
					// 4 and throws, while 206 gives 2 and is accepted.
					if (response.getStatusLine().getStatusCode() / 100 != 2) {
						throw new IOException(response.getStatusLine().toString());
					}
					if (is != null) {
						fileOutputStream = new FileOutputStream(file);
						byte[] b = new byte[1024];
						int count;
						
						while ((count = is.read(b)) != -1) {
							fileOutputStream.write(b, 0, count);
						}
					}
					fileOutputStream.flush();
				} finally {
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					if (is != null) {
						is.close();
					}
				}
				// The sidecar is written only after the rename. It records the new file's
				// modification time, which GetfilelastModified later compares against.
				file.renameTo(new File(fileStorePath, filenameForSave));
				// 写时间戳到文件目录
				writeSDFile(filenameForSave);
			} catch (Exception e) {
				Log.e("文件下载异常",e.getMessage());
				e.printStackTrace();
			}
		}
		// 打开文档
		String openMode = "Normal";//打开方式为正常
		// An empty mode falls back to "Normal"; any other value is passed to the viewer unchanged.
		if (!"".equals(mode)) {
			openMode = mode;
		}
		Log.i("urlpath:", urlpath);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("OpenMode", openMode);
		String uname=UserName+"手机";
		 Log.i("uname", uname);
		bundle.putString("UserName", uname);
		bundle.putBoolean("ClearTrace", true);

		// Only the "Normal" mode asks the viewer to enter revise mode.
		if ("Normal".equals(openMode)){
			bundle.putBoolean("EnterReviseMode", true);
			Log.i("EnterReviseMode",openMode+"true");
		}else {
			bundle.putBoolean("EnterReviseMode", false);
			Log.i("EnterReviseMode",openMode+"false");
		}

		// NEW_TASK is needed because the viewer runs in another application's task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String packagename = "cn.wps.moffice_eng";
		String className = "cn.wps.moffice.documentmanager.PreStartActivity2";
		intent.setClassName(packagename, className);

		// 设置要用WPS打开的文件url
		File file = new File(urlpath);
		// A missing file is only logged, and the intent is still sent with its path.
		if (!file.exists()) {
			Log.i("log", "文件不存在");
		}
		Uri uri = Uri.fromFile(file);
		intent.setData(uri);
		intent.putExtras(bundle);
		try {
			cordova.getActivity().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Log.i("log", "还未安装wps office控件");
		}

	}
	/**
	 * The result starts as "false|". Every exception, including a rejected name from
	 * ensureInStore, is caught and logged, so callers get "false|" rather than an error.
	 */
	private String GetfilelastModified(String filename) {
		Log.i("filename", filename);  
		String modified="false";
		Log.i("filename1", filename); 
		String strfileSize="";
		Log.i("filename2", filename);  
		try
		{
			ensureInStore(filename);
			Log.i("filetxt1", new StringBuilder(TF_PATH)
					.append("/Downloads/TT.EOSS.OnlineOffice/SignFiles/")
					.append(filename).toString());
			File f = new File(new StringBuilder(TF_PATH)
					.append("/Downloads/TT.EOSS.OnlineOffice/SignFiles/")
					.append(filename).toString());
			Log.i("filetxt2", filename); 
			String baseName = baseNameOf(filename);
			Log.i("filetxt3", baseName);
			String filetxt = new StringBuilder(TF_PATH)
					.append("/Downloads/TT.EOSS.OnlineOffice/SignFiles/")
					.append(baseName).append(".txt").toString();
			Log.i("GetfilelastModifiedfiletxt", filetxt); 
			String Cdate=AppConfig.readSDFile(filetxt); 
			Log.i("GetfilelastModifiedCdate", Cdate); 
			// udate is the file's current modification time, in the same format the sidecar uses,
			// so the two texts can be parsed with one pattern.
			String udate=AppConfig.getStandardTime(f.lastModified());
			Log.i("GetfilelastModifiedudate", udate); 
			
			if(Cdate != "" && udate != "")
			{
				Log.i("getTime1", udate);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dcdatetime = sdf.parse(Cdate);
				Date dudatetime = sdf.parse(udate);
				Log.i("getTime2", udate);
				// A modification time later than the stored download time means the file was
				// edited locally. Its size is then formatted in KB with "#.00": 2048 bytes gives
				// "2.00KB", and 512 bytes gives ".50KB" because "#" drops the leading zero.
				if (dcdatetime.getTime()  < dudatetime.getTime() ) {
					Log.i("getTime3", udate);
					modified="true";
					FileInputStream fis = new FileInputStream(f);
					Log.i("getTime4", udate);
					long fileS = fis.available();
					fis.close();
					Log.i("getTime5", udate);
					DecimalFormat df = new DecimalFormat("#.00");
					Log.i("getTime6", udate);
					strfileSize = df.format((double) fileS / 1024)+"KB";
					Log.i("getTime7", udate);
				} 
				Log.i("getTime8", udate);
				
			}
			
			Log.i("Signfilespath",  new StringBuilder(TF_PATH)
					.append("/Downloads/TT.EOSS.OnlineOffice/SignFiles/")
					.append(filename).toString());
		}catch(Exception ee){
			Log.e("Signfilespather",ee.getMessage());
		}
		return new StringBuilder(modified).append("|").append(strfileSize).toString();
	} 

	/** The name before its last dot; a name without a dot is its own base name. */
	private static String baseNameOf(String name) {
		// "a.b.doc" gives "a.b", and "readme" stays "readme". Documents that differ only by
		// extension therefore share one sidecar.
		return name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name;
	}

	private void ensureInStore(String name) throws IOException {
		// Canonical paths resolve "." and ".." segments before the prefix test. Adding the
		// separator rejects siblings such as "SignFilesX" that share the text prefix. Only the
		// store itself or paths below it pass.
		File base = new File(fileStorePath).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.equals(base)
				&& !target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
	}

	/**
	 * 写入文件的时间戳到同名txt文件
	 * 
	 * @param fileName
	 */
	public void writeSDFile(String fileName) {
		String txtname="";
		try
		{
			File filegw = new File(new StringBuilder(TF_PATH)
					.append("/Downloads/TT.EOSS.OnlineOffice/SignFiles/")
					.append(fileName).toString());
			// The stamp is the downloaded file's modification time, not the server's update time.
			// Any error while writing it is logged and swallowed, leaving the previous sidecar, if
			// any, in place.
			String write_str = getStandardTime(filegw.lastModified()); // 写入的内容  
			txtname = new StringBuilder(TF_PATH)
					.append("/Downloads/TT.EOSS.OnlineOffice/SignFiles/")
					.append(baseNameOf(fileName))
					.append(".txt").toString();
			Log.i("txtname", txtname);
			boolean exists = false; 
			try {
				File f = new File(txtname);
				if (f.exists()) {
					exists = true;
				}
			} catch (Exception ee) {

			}
			if (!exists) {
				File cf = new File(txtname);
				cf.createNewFile();
			}
			File file = new File(txtname);
			// FileOutputStream truncates the file, so the sidecar always holds just the one latest
			// stamp.
			FileOutputStream fos = new FileOutputStream(file);
			byte[] bytes = write_str.getBytes("UTF-8"); 
			fos.write(bytes);
			fos.close();
		}
		catch(Exception e)
		{
			Log.e("txtname", e.getMessage());
		}
	}

	/**
	 * 将毫秒时间戳格式化为 yyyy-MM-dd HH:mm:ss
	 * 
	 * @param timestamp
	 * @return
	 */
	public String getStandardTime(long timestamp) {
		// The default time zone and the same pattern used for parsing let a stamp written here be
		// read back to the same second.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		cal.setTimeInMillis(timestamp);
		return formatter.format(cal.getTime());
	}
}
