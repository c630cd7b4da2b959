/*
 * Two static helpers: one reads a whole file and decodes it as UTF-8, and one prints a millisecond
 * timestamp to the second in the device's default time zone.
 */
package Norlerix.PZH.OA;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's file and time helpers that the plug-ins call.
 */
public class AppConfig {
	/**
	 * 读取文件内容; returns "" when the file can't be read.
	 */
	public static String readSDFile(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * 将毫秒时间戳格式化为 yyyy-MM-dd HH:mm:ss
	 */
	public static String getStandardTime(long timestamp) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
	}
}
