package com.norrenex.exptvphone.XMPPService;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Stores a single integer time count. It goes to a file on external storage when storage is
 * mounted and has room, and to shared preferences otherwise.
 */
public class FileCache {

	/**
	 * the directory where the time count file is stored
	 */
	private static final String CACHDIR = "data/bstar/tvathand";

	/**
	 * the name for the time count file
	 */
	private static final String FILE_NAME = "time.cfg";
	/**
	 * unit for 1M
	 */
	private static final int MB = 1024 * 1024;

	/**
	 * the minimum free space in MB on the SDcard needed to write the file
	 */
	private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 5;

	private static final String TIME_COUNT_PREFRENCE = "timecount_pref";

	/**
	 * write the info of time count into the file in the SDcard
	 * @param context Context
	 * @param timeCount int
	 */
	public static void writeFileInfo(Context context,int timeCount) {

		if (isSdcardExist()) {
			// freeSpaceOnSd truncates to whole MB, so 4.9 MB free counts as 4 and the count goes
			// to preferences instead.
			if (FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
				Log.e("saveImageToSdcard noroom", "saveImageToSdcard noroom");
				saveAsPreference(context,timeCount);
			} else {

				String filePath = getDirectory() + "/";
				File dir = new File(filePath);
				if (!dir.exists()) {
					// Creates the whole directory chain on the first write.
					dir.mkdirs();
				}
				File file = new File(filePath + FILE_NAME);
				try {
					FileOutputStream out = new FileOutputStream(file);
					// Stored as decimal text, so 42 becomes the bytes of "42". getFileInfo trims
					// the text and parses it back.
					out.write(String.valueOf(timeCount).getBytes());
					out.close();
					Log.e("wwwwwwwwrite", "wwwwwwwwrite");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} else {
			saveAsPreference(context,timeCount);
		}
	
	}
	
	/**
	 * read the info of time count from the file in the SDcard
	 * @param context Context
	 * @return	int
	 */
	public static int getFileInfo(Context context){
		int oldTimeCount;
		if(isSdcardExist()){
			File file = new File(getDirectory() + "/" + FILE_NAME);
			String str = null;
			if(!file.exists()){
				// -1 means no count has been saved yet, the same value getPreferenceInfo returns
				// when the key is absent.
				return -1;
			} else {
				try {
					FileInputStream fis = new FileInputStream(file);
					str = convertStreamToString(fis);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// trim removes the "\n" that convertStreamToString appends, so "42\n" parses as
				// 42.
				oldTimeCount = Integer.parseInt(str.trim());
			}
		}
		else  {
			oldTimeCount = getPreferenceInfo(context);
		}
		return oldTimeCount;
		
	}

	/**
	 * Reads the whole stream as UTF-8 text, adds "\n" after every line, and closes the stream in
	 * all cases.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"),
					8192 * 64);

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			Log.e("DataProvier convertStreamToString", e.getLocalizedMessage(),
					e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * get the directory on the SDcard where the time count file is stored
	 */
	private static String getDirectory() {
		String dir = getSDPath() + "/" + CACHDIR;
		// replace removes every "/mnt" in the path, not only the leading one;
		// "/mnt/sdcard/data/..." becomes "/sdcard/data/...".
		if (dir.substring(0, 4).equals("/mnt")) {
			dir = dir.replace("/mnt", "");
		}
		return dir;
	}

	/**
	 * get the free space in MB in the sdcard
	 */
	private static int freeSpaceOnSd() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// The product is computed in double so that it cannot overflow int: 2,000,000 blocks of
		// 4096 bytes is about 7812 MB.
		double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat
				.getBlockSize()) / MB;

		return (int) sdFreeMB;
	}

	/**
	 * get the external SD card path
	 */
	private static String getSDPath() {
		return Environment.getExternalStorageDirectory().toString();
	}

	/**
	 * check if the sdcard exist
	 */
	private static boolean isSdcardExist() {
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}

	}
	
	
	private static void saveAsPreference(Context context, int timeCount) {
		// Mode 0 is private mode, and commit writes synchronously before returning.
		SharedPreferences sp=context.getSharedPreferences(TIME_COUNT_PREFRENCE,0);
		SharedPreferences.Editor edt=sp.edit();
		edt.putInt("timeCount", timeCount);
		edt.commit();
	}
	
	private static int getPreferenceInfo(Context context) {
		SharedPreferences timeCountSp = context.getSharedPreferences(TIME_COUNT_PREFRENCE,0);
		return timeCountSp.getInt("timeCount", -1);
	}

}
