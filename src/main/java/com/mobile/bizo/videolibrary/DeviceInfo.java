/*
 * Static helpers that report device limits: the VM heap ceiling, the CPU core count read from
 * sysfs, total RAM from ActivityManager, free bytes on a file system, and whether the platform is
 * at least Gingerbread MR1.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class DeviceInfo {
	public static long getMaxHeapBytes() {
		return Runtime.getRuntime().maxMemory();

	}

	/**
	 * Counts the entries whose whole name is cpu followed by digits, so cpu0 to cpu7 give 8, while
	 * cpufreq or cpuidle are skipped. If listFiles returns null, files.length throws and the catch
	 * turns that into -1.
	 */
	public static int getCpuCount() {
		try {
			class CpuFileFilter implements FileFilter {
				@Override
				public boolean accept(File pathname) {
					if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
						return true;
					}
					return false;
				}

			}
			//Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			//Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFileFilter());
			//Return the number of cores (virtual CPU devices)
			return files.length;
		} catch(Exception ex) {
			return -1; // Default to "don't know"
		}
	}

	public static boolean isSdkSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
	}
	
	public static long getTotalMemory(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(info);
		return info.totalMem;
	}

	@SuppressLint("NewApi")
	public static long getAvailableBytes(File path) {
		StatFs stats = new StatFs(path.getPath());

		// Before API 18 the block-based calls are used: 4096-byte blocks × 1000 free blocks =
		// 4096000. Both factors are cast to long first so the product cannot overflow int.
		boolean newApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
		return newApi ? stats.getAvailableBytes() : ((long)stats.getBlockSize() * (long)stats.getAvailableBlocks());
	}
}
