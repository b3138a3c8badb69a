/*
 * Installs an FFmpeg executable into the app's private files directory and runs it as a child
 * process to probe, trim, transcode, concatenate and mix media. Every public operation builds an
 * argument list, starting with the absolute path of that executable, and passes it to
 * runWithInstallCheck. That method first makes sure a file is installed, then calls runProcess,
 * which launches the command, collects stderr line by line and returns an FFmpegOutput. Installed
 * version, installed build name and the pids of running processes are kept in one
 * SharedPreferences file, so they outlive the app process. runningPids mirrors those pids in
 * memory.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.Log;

import com.mobile.bizo.common.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegManager {
    /**
     * One private preferences file holds three kinds of keys: the installed version, the installed
     * build name, and one key per running process.
     */
    public static final String PREFS_NAME = "ffmpeg_preferences";
    protected static final String KEY_VERSION = "version";
    protected static final String KEY_NAME = "name";
    /**
     * A running process is stored as a boolean key made of this prefix and its pid, e.g. pid 1234
     * becomes "pid_1234". getSavedPids and clearPids find these keys by the prefix.
     */
    protected static final String PID_KEY_PREFIX = "pid_";

    // When set, no process is started
    public static boolean disabled;
    
    /**
     * Raw resource whose first line is read as an integer by getApkFFmpegVersion and compared with
     * the saved version.
     */
    protected static final int ffmpegVersionResId = R.raw.ffmpeg_version;
	/**
	 * Wrapped in a synchronized set because runProcess registers and unregisters pids on whatever
	 * thread calls it.
	 */
	public static Set<Integer> runningPids = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * Video filters for encodeImageSequence, which passes the filter string to -filter_complex.
     * Multi-step strings chain their steps through named pads such as [gray] or [invert].
     */
    public enum Filter {
        NONE(R.string.filter_none, R.drawable.filter_none, ""),
        GRAYSCALE(R.string.filter_grayscale, R.drawable.filter_grayscale, "hue=s=0"),
        SEPIA(R.string.filter_sepia, R.drawable.filter_sepia, "colorchannelmixer=.393:.769:.189:0:.349:.686:.168:0:.272:.534:.131:0"),
        INVERT(R.string.filter_invert, R.drawable.filter_invert, "lutrgb=r=negval:g=negval:b=negval"),
        BLACK_AND_WHITE(R.string.filter_black_and_white, R.drawable.filter_black_and_white, "lutyuv=y=0.8*val[darken];[darken]colorchannelmixer=1.3:1.3:1.3:0:1.3:1.3:1.3:0:1.3:1.3:1.3:0"),
        POLAROID(R.string.filter_polaroid, R.drawable.filter_polaroid, "lutyuv=u=(val-maxval/2)*2+maxval/2:v=(val-maxval/2)*2+maxval/2"),
        NEG_LUM(R.string.filter_neg_lum, R.drawable.filter_neg_lum, "lutyuv=y=negval"),
        XRAY(R.string.filter_xray, R.drawable.filter_xray, "lutrgb=r=negval:g=negval:b=negval[invert];[invert]colorchannelmixer=.3:.59:.11:0:.345:.68:.13:0:.36:.7:.13:0"),
        THERMAL(R.string.filter_thermal, R.drawable.filter_thermal, "hue=s=0[gray];[gray]lutrgb=r='st(0,gte(val,0.5*maxval));st(1,ld(0)*maxval);st(2,maxval);st(3,(val/maxval-ld(0)*0.5)/0.5);ld(1)*(1.0-ld(3))+ld(2)*ld(3)':g='st(0,gte(val,0.5*maxval));st(1,ld(0)*maxval);st(2,(1.0-ld(0))*maxval);st(3,(val/maxval-ld(0)*0.5)/0.5);ld(1)*(1.0-ld(3))+ld(2)*ld(3)':b='st(0,gte(val,0.5*maxval));st(1,(1.0-ld(0))*maxval);st(2,minval);st(3,(val/maxval-ld(0)*0.5)/0.5);ld(1)*(1.0-ld(3))+ld(2)*ld(3)'"),
        INFRARED(R.string.filter_infrared, R.drawable.filter_infrared, "hue=s=0[gray];[gray]curves=r='0.4/0 0.6/1':g='.25/1 .75/.5 .9/0 1/1':b='0/1 .25/0 .75/0 1/1'"),
        NIGHT_VISION(R.string.filter_night_vision, R.drawable.filter_night_vision, "hue=s=0[gray];[gray]lutrgb=r=0:g=2*val:b=0"),
        VINTAGE(R.string.filter_vintage, R.drawable.filter_vintage, "curves=r='0/0.11 .42/.51 1/0.95':g='0/0 0.50/0.48 1/1':b='0/0.22 .49/.44 1/0.8'"),
        ;

        protected int nameResId;
        protected int iconResId;
        /**
         * The ffmpeg filter graph text. NONE is never passed on, because encodeImageSequence skips
         * it.
         */
        public final String filter;

        Filter(final int nameResId, final int iconResId, String filter) {
            this.nameResId = nameResId;
            this.iconResId = iconResId;
            this.filter = filter;
        }
        
        public String getLocalizedName(Context context) {
            return context.getString(nameResId);
        }
        
        public int getNameResId() {
        	return nameResId;
        }

        public int getIconResId() {
            return iconResId;
        }
    }

    /**
     * Outcome stored in FFmpegOutput. INSTALL_ERROR and ARCHITECTURE_NOT_SUPPORTED come from
     * installIfNeeded, and OPERATION_ERROR means the process exited with a non-zero code.
     */
    public enum FFmpegResult {
        INSTALL_ERROR,
        ARCHITECTURE_NOT_SUPPORTED,
        OPERATION_ERROR,
        SUCCESS
    }

    /**
     * value is the number written into the ffmpeg "transpose=%d" filter. NONE's -1 is never
     * written, because every caller tests for NONE first.
     */
    public enum Transpose {
        NONE(-1),
        CCLOCK_FLIP(0),
        CLOCK(1),
        CCLOCK(2),
        CLOCK_FLIP(3),
        ;
        public final int value;
        Transpose(int value) {
            this.value = value;
        }
    }

    /**
     * Candidate builds to try for each CPU family, in order. In every constant the first list is
     * empty, so raw resources come only from the Pie list. Asset paths are tried only after
     * extraction and download have failed.
     */
    protected static enum Architecture {
        ARM(new Integer[] {}, new Integer[] { R.raw.ffmpeg_arm }),
        X86(new Integer[] {}, new Integer[] { R.raw.ffmpeg_x86, R.raw.ffmpeg_x86_noasm, R.raw.ffmpeg_arm }, new String[] { "ffmpeg_x86_noasm_feature" }),
        MIPS(new Integer[] {}, new Integer[] { R.raw.ffmpeg_arm }),
        UNKNOWN(new Integer[] {}, new Integer[] { R.raw.ffmpeg_arm, R.raw.ffmpeg_x86, R.raw.ffmpeg_x86_noasm }, new String[] { "ffmpeg_x86_noasm_feature" }),
        ;
        public final List<Integer> ffmpegResIds;
        public final List<Integer> ffmpegPieResIds;
        public final List<String> ffmpegAssetPaths;

        /**
         * Convenience constructor for architectures with no asset fallback. It passes an empty
         * asset list, so the asset loop in installIfNeeded does nothing for them.
         */
        Architecture(Integer[] ffmpegResIds, Integer[] ffmpegPieResIds) {
            this(ffmpegResIds, ffmpegPieResIds, new String[] {});
        }

        Architecture(Integer[] ffmpegResIds, Integer[] ffmpegPieResIds, String[] ffmpegAssetPaths) {
            this.ffmpegResIds = Arrays.asList(ffmpegResIds);
            this.ffmpegPieResIds = Arrays.asList(ffmpegPieResIds);
            this.ffmpegAssetPaths = Arrays.asList(ffmpegAssetPaths);
        }
    }

    /**
     * Result of an ffmpeg run, including its unprocessed log
     */
    public static class FFmpegOutput {
        public final List<String> command;
        public final String log;
        public final float runningTime;
        /**
         * Besides real process exit codes, this holds values set in this class: -1 when disabled,
         * 31 when the process could not start, 15 when waiting was interrupted, and 1 when
         * installation failed.
         */
        public final int exitCode;

        /**
         * Set only by probeMedia, which stores a VideoInfo here.
         */
        private Object data; // For more detailed output
        /**
         * Stays null for outputs that come straight from runProcess. Only runWithInstallCheck and
         * probeMedia set it.
         */
        private FFmpegResult result;

        public FFmpegOutput(List<String> command, String log, float runningTime, int exitCode) {
            this(command, log, runningTime, exitCode, null);
        }

		public FFmpegResult getResult() {
			return result;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("{").append("command=").append(Arrays.toString(command.toArray())); builder.append(" ; ");
			builder.append("log=").append(log); builder.append(" ; ");
			builder.append("runningTime=").append(runningTime); builder.append(" ; ");
			builder.append("exitCode=").append(exitCode); builder.append(" ; ");
			builder.append("result=").append(result); builder.append(" ; ");
			builder.append("data=").append(data);
			builder.append("}");
			return builder.toString();
		}

		public FFmpegOutput(List<String> command, String log, float runningTime, int exitCode, FFmpegResult result) {
            this.command = command;
            this.log = log;
            this.runningTime = runningTime;
            this.exitCode = exitCode;
            this.result = result;
        }

        public void setResult(FFmpegResult result) {
            this.result = result;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }

    /**
     * Fields parsed by probeMedia from ffmpeg's stream dump. resolution, duration and startTime
     * are null when their line was not found, and rotation defaults to 0.
     */
    public static class VideoInfo {
        public final Point resolution;
        public final int rotation;
        public final Float duration;
        public final Float startTime;
        public final boolean hasAudio;

        public VideoInfo(Point resolution, int rotation, Float duration, Float startTime, boolean hasAudio) {
            this.resolution = resolution;
            this.rotation = rotation;
            this.duration = duration;
            this.startTime = startTime;
            this.hasAudio = hasAudio;
        }

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("{").append("resolution=").append(resolution); builder.append(" ; ");
			builder.append("rotation=").append(rotation); builder.append(" ; ");
			builder.append("duration=").append(duration); builder.append(" ; ");
			builder.append("startTime=").append(startTime); builder.append(" ; ");
			builder.append("hasAudio=").append(hasAudio); builder.append(" ; ");
			builder.append("}");
			return builder.toString();
		}
    }

	/**
	 * commit writes synchronously, so the pid key is on disk before the process output is read. If
	 * the app dies mid-run, getSavedPids still reports it.
	 */
	protected static void registerPid(Context context, int pid) {
		runningPids.add(pid);
		getPreferences(context).edit().putBoolean(PID_KEY_PREFIX+pid,true).commit();
	}

	/**
	 * Called from runProcess's finally block even when the pid was never registered, e.g. -1.
	 * Removing an absent element or key leaves both stores unchanged.
	 */
	protected static void unregisterPid(Context context, int pid) {
		runningPids.remove(pid);
		getPreferences(context).edit().remove(PID_KEY_PREFIX+pid).commit();
		
	}

	/**
	 * apply writes asynchronously, unlike the pid methods, but the in-memory preferences already
	 * show the new value to getSavedVersion.
	 */
	protected static void setSavedVersion(Context context, int version) {
		getPreferences(context).edit().putInt(KEY_VERSION, version).apply();
	}

	/**
	 * Defaults to 0 when nothing has been saved, so a fresh install counts as up to date only if
	 * the resource version also reads 0.
	 */
	protected static int getSavedVersion(Context context) {
		return getPreferences(context).getInt(KEY_VERSION, 0);
	}

	/**
	 * Rebuilds the pid set from preference keys rather than from runningPids, so it also sees pids
	 * saved by an earlier app process. Keys whose suffix is not an integer are logged and skipped.
	 */
	public static Set<Integer> getSavedPids(Context context) {
		Set<Integer> result = new HashSet<Integer>();
		Set<String> keys = getPreferences(context).getAll().keySet();
		for(String key:keys) {
			if(key.startsWith(PID_KEY_PREFIX)) {
				try {
					result.add(Integer.parseInt(key.substring(PID_KEY_PREFIX.length())));
				}
				catch(NumberFormatException nfe) {
					Log.e("FFmpegManager", "parsing saved pid failed, key="+key);
				}
			}
		}
		
		return result;
	}

	protected static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

    /**
     * Turns ffmpeg progress lines into elapsed-seconds callbacks. Each callback receives the new
     * time and the previous one, which starts at 0.
     */
    public static LogListener createProgressParser(final ProgressListener progressListener) {
        return new LogListener() {
            private float lastProgress = 0;
            @Override
            public void onLogLine(String line) {
                // Only status lines starting with "frame" or "size" carry the running time, so all
                // other log lines are ignored cheaply.
                if (line.startsWith("frame") || line.startsWith("size")) {
                    // The time must have exactly two-digit minutes, seconds and hundredths and be
                    // surrounded by whitespace. A line lacking that format produces no callback.
                    final Matcher matcher = Pattern.compile("\\stime\\s*\\=\\s*(\\d+):(\\d\\d):(\\d\\d)\\.(\\d\\d)\\s").matcher(line);
                    if (matcher.find()) {
                        int hour = Integer.parseInt(matcher.group(1));
                        int minutes = Integer.parseInt(matcher.group(2));
                        int seconds = Integer.parseInt(matcher.group(3));
                        int hundredths = Integer.parseInt(matcher.group(4));
                        // e.g. "time=00:01:02.50 " gives 0*3600 + 1*60 + 2 + 50/100 = 62.5
                        // seconds.
                        float progress = hour * 3600 + minutes * 60 + seconds + ((float) hundredths) / 100;
                        progressListener.onProgress(progress, lastProgress);
                        lastProgress = progress;
                    }
                }
            }
        };
    }

	/**
	 * Makes sure a runnable executable exists at getFFmpegFile, trying sources in order: bundled
	 * raw resources, then the downloader, then assets. Every candidate is written over the same
	 * file, so a failed one is simply replaced by the next. With checkWorking false, an existing
	 * file alone counts as success and nothing is launched.
	 */
	private static FFmpegResult installIfNeeded(final Context context, boolean checkWorking) {
        final File ffmpegFile = getFFmpegFile(context);
		if (ffmpegFile.exists()) { // FFMpeg file exists
			if (!checkWorking)
				return FFmpegResult.SUCCESS; // return success without check
			// Both must pass: the binary answers -version with exit 0, and the saved version is at
			// least the one bundled in the APK. Otherwise the code falls through and reinstalls
			// over the existing file.
			if (isFFmpegWorking(context) && isVersionUpToDate(context)) // FFMpeg can be run and its version is not too old
				return FFmpegResult.SUCCESS;
			// Version check failed, needs install or update!
		}
		Architecture arch = getArchitecture();
		// Pie builds come first when DeviceInfo.isSdkSupported() is true, and the other list
		// follows as a fallback. For X86 on such a device the order is ffmpeg_x86,
		// ffmpeg_x86_noasm, ffmpeg_arm.
		boolean usePieVersion = DeviceInfo.isSdkSupported();
        List<Integer> preferredResIds = new ArrayList<Integer>(usePieVersion ? arch.ffmpegPieResIds : arch.ffmpegResIds);
        preferredResIds.addAll(usePieVersion ? arch.ffmpegResIds : arch.ffmpegPieResIds);
		for(Integer resIdToCheck : preferredResIds) {
			// A resource that cannot be written to disk ends the whole install with INSTALL_ERROR.
			// Later candidates and the download are not tried.
			if (!extractRawResource(context, resIdToCheck, ffmpegFile)) { // try extracting from resources
				return FFmpegResult.INSTALL_ERROR;
			}
			// The first candidate that runs wins. Its version and resource entry name are saved so
			// later checks skip reinstalling.
			if (isFFmpegWorking(context)) {
				setSavedVersion(context, getApkFFmpegVersion(context));
				try {
					setInstalledName(context, context.getResources().getResourceEntryName(resIdToCheck));
				} catch (Resources.NotFoundException e) {
				}
				return FFmpegResult.SUCCESS;
			}
		}
        // The last non-working candidate is removed before downloading.
        ffmpegFile.delete();
        // The verifier ignores its file argument and runs the executable at the fixed install
        // path. It succeeds only if the downloader put the file there.
        if (FFmpegDownloader.getInstance().install(context, ffmpegFile, new FFmpegDownloader.FileVerifier() {
            @Override
            public boolean verify(File file) {
                return isFFmpegWorking(context);
            }
        })) {
            setSavedVersion(context, getApkFFmpegVersion(context));
            setInstalledName(context, "ffmpeg_downloaded");
            return FFmpegResult.SUCCESS;
        }
        // Downloading failed, try from assets
        ffmpegFile.delete();
        // Only X86 and UNKNOWN list asset paths. Each asset is copied, made executable and
        // test-run, and the first that works is recorded by its asset path.
        for (String ffmpegAssetPath : arch.ffmpegAssetPaths) { // try extracting from assets
            if (FileHelper.copyFromAssets(context, ffmpegAssetPath, ffmpegFile)) {
                try {
                    // Failure to set the executable bit is ignored here; the following test run
                    // reveals whether the file can be launched.
                    ffmpegFile.setExecutable(true);
                } catch (Exception e) {
                }
                if (isFFmpegWorking(context)) {
                    setSavedVersion(context, getApkFFmpegVersion(context));
                    setInstalledName(context, ffmpegAssetPath);
                    return FFmpegResult.SUCCESS;
                }
            }
        }
		// Nothing worked, so no broken file is left behind. The next call then starts from scratch
		// instead of trusting the existing file.
		ffmpegFile.delete();
		return FFmpegResult.ARCHITECTURE_NOT_SUPPORTED;
	}

	/**
	 * Unlike the per-operation check, this forces the test run and version comparison, so a stale
	 * or broken binary gets replaced.
	 */
	public static FFmpegResult installFFmpeg(Context context) {
		return installIfNeeded(context, true);
	}

    /**
     * Matching is by lower-cased prefix of os.arch. e.g. "armv7l" gives ARM, "i686" gives X86,
     * while "aarch64" gives UNKNOWN, which tries the arm build first.
     */
    public static Architecture getArchitecture() {
        String arch = System.getProperty("os.arch").toLowerCase(Locale.US);
        Log.i("FFmpegManager", "os.arch=" + arch);
        if (arch.startsWith("arm")) {
            return Architecture.ARM;
        } else if (arch.startsWith("i686") || arch.startsWith("x86") || arch.startsWith("i386")) {
            return Architecture.X86;
        } else if (arch.startsWith("mips")) {
            return Architecture.MIPS;
        } else {
            return Architecture.UNKNOWN;
        }
    }

	protected static boolean isVersionUpToDate(Context context) {
		return getSavedVersion(context) >= getApkFFmpegVersion(context);
	}

	/**
	 * Uses runProcess directly, not runWithInstallCheck, because installIfNeeded calls this method
	 * and would otherwise recurse into itself.
	 */
	protected static boolean isFFmpegWorking(Context context) {
        File ffmpegFile = getFFmpegFile(context);
        // A missing file also reports length 0, so both missing and empty files return false
        // without starting a process.
        if (ffmpegFile.length() == 0) {
        	return false;
        }
        List<String> commands = new LinkedList<String>();
        commands.add(ffmpegFile.getAbsolutePath());
        commands.add("-version");
        FFmpegOutput versionOutput = runProcess(context, commands, null);
        if (versionOutput.exitCode == 0) {
        	return true;
        } else {
        	return false;
        }
    }

	/**
	 * Probes whether the installed binary accepts the -noautorotate option. There is no install
	 * check, so a missing binary fails to start (exit 31) and yields false.
	 */
	public static boolean isNoAutorotateSupported(Context context) {
        List<String> commands = new LinkedList<String>();
        commands.add(getFFmpegFile(context).getAbsolutePath());
        commands.add("-noautorotate");
        commands.add("-version");
        return runProcess(context, commands, null).exitCode == 0;
    }

    /**
     * Stream-copies the video into outputPath and drops audio with -an, so nothing is re-encoded.
     * -y overwrites an existing output.
     */
    public static FFmpegOutput copyVideoOnly(final Context context, final String inputPath, final String outputPath, final LogListener logListener) {
        final List<String> commands = new LinkedList<>();
        commands.add(getFFmpegFile(context).getAbsolutePath());
        commands.add("-y");
        commands.add("-i");
        commands.add(inputPath);
        commands.add("-c:v");
        commands.add("copy");
        commands.add("-an");
        commands.add("-strict");
        commands.add("-2");

        commands.add(outputPath);

        return runWithInstallCheck(context, commands, logListener);
    }

    /**
     * Mirror of copyVideoOnly: copies only the audio stream and drops video with -vn.
     */
    public static FFmpegOutput copyAudioOnly(final Context context, final String inputPath, final String outputPath, final LogListener logListener) {
        final List<String> commands = new LinkedList<>();
        commands.add(getFFmpegFile(context).getAbsolutePath());
        commands.add("-y");
        commands.add("-i");
        commands.add(inputPath);
        commands.add("-c:a");
        commands.add("copy");
        commands.add("-vn");
        commands.add("-strict");
        commands.add("-2");

        commands.add(outputPath);

        return runWithInstallCheck(context, commands, logListener);
    }

    /**
     * Uses the concat demuxer: inputPathListFile is a list of inputs, and -safe 0 lets that list
     * contain absolute paths. -loglevel error keeps the log to errors only, so a progress parser
     * gets no time lines.
     */
    public static FFmpegOutput concatFiles(final Context context, final File inputPathListFile, final String outputPath, final LogListener logListener) {
        final List<String> commands = new LinkedList<>();
        commands.add(getFFmpegFile(context).getAbsolutePath());
        commands.add("-y");
        commands.add("-loglevel");
        commands.add("error");
        commands.add("-safe");
        commands.add("0");
        commands.add("-f");
        commands.add("concat");
        commands.add("-i");
        commands.add(inputPathListFile.getAbsolutePath());
        commands.add(outputPath);

        return runWithInstallCheck(context, commands, logListener);
    }

    /**
     * Passes sample rate 0, which means the -ar option is left out and the input's rate is kept.
     */
    public static FFmpegOutput encodeAudio(final Context context, final String inputPath, final float startTime, final float duration, final String outputPath, final LogListener logListener) {
        return encodeAudio(context, inputPath, startTime, duration, outputPath, 0, logListener);
    }

    /**
     * Passes channel 0, which means -ac is left out and the channel count is kept.
     */
    public static FFmpegOutput encodeAudio(final Context context, final String inputPath, final float startTime, final float duration, final String outputPath, final int sampleRate, final LogListener logListener) {
        return encodeAudio(context, inputPath, startTime, duration, outputPath, sampleRate,0,logListener);
    }

    public static FFmpegOutput encodeAac(final Context context, final String inputPath, Float startTime, Float duration, final String outputPath, final LogListener logListener) {
        return encodeAudioWithOptions(context, inputPath, startTime, duration, 92f, "aac", outputPath, logListener);
    }

    public static FFmpegOutput encodeAc3(final Context context, final String inputPath, Float startTime, Float duration, final String outputPath, final LogListener logListener) {
        return encodeAudioWithOptions(context, inputPath, startTime, duration, 160f, "ac3", outputPath, logListener);
    }

    /**
     * Any null argument drops its option. -ss sits before -i and seeks the input, while -t sits
     * after it and limits the output length.
     */
    public static FFmpegOutput encodeAudioWithOptions(final Context context, final String inputPath, Float startTime, Float duration, final Float bitrate, final String codec, final String outputPath, final LogListener logListener) {
        final List<String> commands = new LinkedList<>();
        commands.add(getFFmpegFile(context).getAbsolutePath());
        commands.add("-y");
        if (startTime != null) {
            commands.add("-ss");
            commands.add(formatFloat(startTime));
        }
        commands.add("-i");
        commands.add(inputPath);

        if (duration != null) {
            commands.add("-t");
            commands.add(formatFloat(duration));
        }

        if (codec != null) {
            commands.add("-c:a");
            commands.add(codec);
        }

        if (bitrate != null) {
            commands.add("-b:a");
            // Bitrate is in kbit/s. e.g. 92f is formatted as "92.0000k".
            commands.add(formatFloat(bitrate)+"k");
        }

        commands.add("-strict");
        commands.add("-2");

        commands.add(outputPath);

        return runWithInstallCheck(context, commands, logListener);
    }

    /**
     * Here both -ss and -t come before -i, so they act as input options. Video is always dropped
     * with -vn.
     */
    public static FFmpegOutput encodeAudio(final Context context, final String inputPath, Float startTime, Float duration, final String outputPath, final int sampleRate, final int channel, final LogListener logListener) {
        final List<String> commands = new LinkedList<>();
        commands.add(getFFmpegFile(context).getAbsolutePath());
        commands.add("-y");
        if (startTime != null) {
            commands.add("-ss");
            commands.add(formatFloat(startTime));
        }

        if (duration != null) {
            commands.add("-t");
            commands.add(formatFloat(duration));
        }

        commands.add("-i");
        commands.add(inputPath);

        commands.add("-vn");

        // Zero or negative sample rate or channel count leaves the option out.
        if (sampleRate > 0) {
            commands.add("-ar");
            commands.add("" + sampleRate);
        }
        
        if (channel > 0) {
        	commands.add("-ac");
        	commands.add(""+channel);
        }

        commands.add("-strict");
        commands.add("-2");

        commands.add(outputPath);

        return runWithInstallCheck(context, commands, logListener);
    }

    /**
     * Mixes the two inputs with the default amix filter into one output. The order of the inputs
     * sets their order in the filter.
     */
    public static FFmpegOutput mixAudio(final Context context, final File inputFile0, final File inputFile1, final String outputPath, final LogListener logListener) {
        final List<String> commands = new LinkedList<>();
        commands.add(getFFmpegFile(context).getAbsolutePath());
        commands.add("-y");

        commands.add("-i");
        commands.add(inputFile0.getAbsolutePath());

        commands.add("-i");
        commands.add(inputFile1.getAbsolutePath());

        commands.add("-filter_complex");
        commands.add("amix");
        commands.add(outputPath);

        return runWithInstallCheck(context, commands, logListener);
    }
    
    public static interface LogListener {
        public void onLogLine(String line);
    }

    public static interface ProgressListener {
        public void onProgress(float time, float lastTime);
    }

	/**
	 * "None" is returned until an install records a resource name, asset path or
	 * "ffmpeg_downloaded".
	 */
	public static String getInstalledName(Context context) {
		return getPreferences(context).getString(KEY_NAME,"None");
	}

	/**
	 * Forgets every tracked pid, both in memory and in preferences. It does not touch the
	 * processes themselves.
	 */
	public static void clearPids(Context context) {
		runningPids.clear();
		
		SharedPreferences.Editor preferencesEditor = getPreferences(context).edit();
		// The key set is copied before the loop, so the removals queued on the editor do not
		// affect the iteration.
		Set<String> knownPids = new HashSet<String>(getPreferences(context).getAll().keySet());
		for(String key:knownPids) {
			if(key.startsWith(PID_KEY_PREFIX)) {
				preferencesEditor.remove(key);
			}
		}
		preferencesEditor.commit();
	}

	protected static void setInstalledName(Context context, String name) {
		getPreferences(context).edit().putString(KEY_NAME, name).apply();
	}

	/**
	 * Fixed install path "ffmpeg" in the app's files directory, shared by install, test runs and
	 * every command.
	 */
	protected static File getFFmpegFile(Context context) {
		return new File(context.getFilesDir(),"ffmpeg");
	}
    
	/**
	 * Any failure, e.g. a missing resource or a non-numeric first line, is logged and gives 0.
	 */
	protected static int getApkFFmpegVersion(Context context) {
		InputStream inputStream = null;
		try {
			inputStream = context.getResources().openRawResource(ffmpegVersionResId);

			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			
			String result = reader.readLine();
			return Integer.parseInt(result);
		} catch (Exception ex) {
			Log.e("FFmpegManager", "readApkFFmpegVersion exception", ex);
		}
		finally {
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
		}
		return 0;
	}

	/**
	 * Copies a raw resource byte for byte to output and marks it executable. Any exception while
	 * opening or copying returns false, and both streams are closed either way.
	 */
	protected static boolean extractRawResource(Context context, int resourceId,
			File output) {
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			inputStream = context.getResources().openRawResource(resourceId);
			
			outputStream = new FileOutputStream(output);
			
			copyStream(inputStream,outputStream);
		} catch (Exception ex) {
			return false;
		}
		finally {
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
			try {
				outputStream.close();
			} catch (Exception ex) {
			}
		}
		// Runs only after a successful copy. The return value of setExecutable is not checked, so
		// a non-executable file is caught later by isFFmpegWorking.
		output.setExecutable(true);
		return true;
	}

	protected static void copyStream(InputStream inputStream,
			OutputStream outputStream) throws IOException {
		byte[] buffer = new byte[10240];
		int rc = 0;

		// Stops when read returns -1 at end of stream, or 0.
		while ((rc = inputStream.read(buffer)) > 0)
			outputStream.write(buffer, 0, rc);
	}

	/**
	 * Locale.US keeps a dot as the decimal separator, which ffmpeg needs, on every device locale.
	 * e.g. 2.5f becomes "2.5000".
	 */
	protected static String formatFloat(float value) {
		return String.format(Locale.US,"%.4f", value);
	}

    /**
     * Runs ffmpeg with only an input and parses its stream dump from the log into a VideoInfo
     * stored as data. The exit code is not what decides success here: any stored VideoInfo sets
     * the result to SUCCESS.
     */
    public static FFmpegOutput probeMedia(final Context context, final String inputPath) {
        final List<String> commands = new LinkedList<>();
        commands.add(getFFmpegFile(context).getAbsolutePath());
        commands.add("-hide_banner");
        commands.add("-i");
        commands.add(inputPath);

        FFmpegOutput ffmpegOutput = runWithInstallCheck(context,commands,null);
        if (ffmpegOutput.log != null) {
            final Pattern videoLinePattern = Pattern.compile("\\s*Stream #\\d+:\\d+(\\(\\w+\\)\\s*)*:\\s*Video");
            final Pattern audioLinePattern = Pattern.compile("\\s*Stream #\\d+:\\d+(\\(\\w+\\)\\s*)*:\\s*Audio");
            final Pattern videoSizePattern = Pattern.compile(",\\s*(\\d+)x(\\d+)\\s*");
            final Pattern rotationPattern = Pattern.compile("\\s*rotate\\s*:\\s*(\\-?\\d+)");
            final Pattern durationPattern = Pattern.compile("\\s*Duration:\\s*(\\d+):(\\d+):(\\d+)(\\.\\d+)?,");
            final Pattern startTimePattern = Pattern.compile("\\s*start:\\s*(-)?([0-9]+(\\.[0-9]+))");

            try {
                // Each line is tested against at most one kind of field, in this order: duration,
                // first video stream, rotation, audio. A line consumed by an earlier field is not
                // tested again.
                final String[] logLines = ffmpegOutput.log.split("\\r?\\n");
                Point videoSize = null;
                boolean hasAudio = false;
                Integer videoRotation = null;
                Float duration = null;
                Float startTime = null;
                boolean videoLineFound = false;
                for (String logLine : logLines) {
                    boolean lineProcessed = false;
                    if (duration == null) {
                        final Matcher durationMatcher = durationPattern.matcher(logLine);
                        if (durationMatcher.find()) {
                            // Hours, minutes and seconds are folded into seconds, and group 4
                            // keeps its leading dot. e.g. "Duration: 00:02:05.40," gives
                            // (0*60+2)*60+5+0.40 = 125.4.
                            duration = (Integer.parseInt(durationMatcher.group(1)) * 60 + Integer.parseInt(durationMatcher.group(2))) * 60 + Integer.parseInt(durationMatcher.group(3)) + (durationMatcher.group(4) != null ? Float.parseFloat(durationMatcher.group(4)) : 0f);
                            lineProcessed = true;

                            final Matcher startTimeMatcher = startTimePattern.matcher(logLine);
                            if(startTimeMatcher.find()) {
                            	// Start time is read from the same line as the duration and needs
                            	// a fractional part. e.g. "start: -0.023000" gives -0.023.
                            	startTime = Float.parseFloat(startTimeMatcher.group(2))*(startTimeMatcher.group(1)!=null?-1:1);
                            }
                        }
                    }
                    if (!lineProcessed) {
                        // Only the first video stream line is used. Its size comes from the first
                        // ", WxH" on it, e.g. ", 1920x1080" gives Point(1920, 1080), and it stays
                        // null if absent.
                        if (!videoLineFound) {
                            if (videoLinePattern.matcher(logLine).find()) {
                                final Matcher videoSizeMatcher = videoSizePattern.matcher(logLine);
                                if (videoSizeMatcher.find()) {
                                    videoSize = new Point(Integer.parseInt(videoSizeMatcher.group(1)), Integer.parseInt(videoSizeMatcher.group(2)));
                                }
                                videoLineFound = true;
                                lineProcessed = true;
                            }
                        }
                    }
                    // The first "rotate: N" line found sets the rotation; later rotate lines are
                    // ignored.
                    if (!lineProcessed && videoRotation == null) {
                        final Matcher rotationMatcher = rotationPattern.matcher(logLine);
                        if (rotationMatcher.find()) {
                            videoRotation = Integer.parseInt(rotationMatcher.group(1));
                            lineProcessed = true;
                        }
                    }
                    if (!lineProcessed) {
                        if (!hasAudio) {
                            if (audioLinePattern.matcher(logLine).find()) {
                                hasAudio = true;
                            }
                        }
                    }
                }
                // If any parse throws, the exception is logged, no data is set and the result
                // keeps the value runWithInstallCheck gave it.
                ffmpegOutput.setData(new VideoInfo(videoSize, videoRotation != null ? videoRotation : 0, duration, startTime, hasAudio));
            } catch (Exception ex) {
                Log.e("FFmpegManager", "extractVideoInfo exception", ex);
            }

        }
        if (ffmpegOutput.getData() != null) {
            ffmpegOutput.setResult(FFmpegResult.SUCCESS);
        }
        return ffmpegOutput;
    }

    /**
     * Re-encodes video to mpeg4 at a fixed frame size, frame rate and bitrate in kbit/s. Optional
     * transposes are applied first through -vf.
     */
    public static FFmpegOutput transcodeToSize(final Context context, final String inputPath, final String outputPath, final Point size, final Transpose transpose0, final Transpose transpose1, final float fps, final int videoBitrate, final LogListener logListener) {
        final List<String> commands = new LinkedList<>();
        commands.add(getFFmpegFile(context).getAbsolutePath());
        commands.add("-y");

        commands.add("-i");
        commands.add(inputPath);
        // Two non-NONE transposes are chained in order. One alone is used by itself, e.g.
        // transpose0 CLOCK and transpose1 NONE give "transpose=1".
        if (transpose0 != Transpose.NONE || transpose1 != Transpose.NONE) {
            commands.add("-vf");
            if (transpose0 != Transpose.NONE && transpose1 != Transpose.NONE) {
                commands.add(String.format(Locale.US, "transpose=%d,transpose=%d", transpose0.value, transpose1.value));
            } else {
                commands.add(String.format(Locale.US, "transpose=%d", transpose0 != Transpose.NONE ? transpose0.value : transpose1.value));
            }
        }

        commands.add("-c:v");
        commands.add("mpeg4");

        commands.add("-s");
        // The size is given as "WxH". e.g. Point(640, 360) gives "640x360".
        commands.add(String.format(Locale.US, "%dx%d", size.x, size.y));

        commands.add("-r");
        commands.add(formatFloat(fps));

        commands.add("-b:v");
        commands.add(formatFloat(videoBitrate)+"k");

        commands.add("-strict");
        commands.add("-2");

        commands.add(outputPath);

        return runWithInstallCheck(context, commands, logListener);
    }

    /**
     * Joins the files named in the list file with the concat demuxer and stream-copies both video
     * and audio. An audio file, if given, replaces the clips' audio.
     */
    public static FFmpegOutput concatVideos(final Context context, final File inputPathListFile, final File audioPathFile, final int rotation, final boolean shortest, final String outputPath, final LogListener logListener) {
        final boolean addAudio = (audioPathFile != null);
        final List<String> commands = new LinkedList<>();
        commands.add(getFFmpegFile(context).getAbsolutePath());
        commands.add("-y");

        // The audio file is added as input 0, before the list, so the maps below take audio from
        // input 0 and video from input 1.
        if (addAudio) {
            commands.add("-i");
            commands.add(audioPathFile.getAbsolutePath());
        }

        commands.add("-safe");
        commands.add("0");
        commands.add("-f");
        commands.add("concat");
        commands.add("-i");
        commands.add(inputPathListFile.getAbsolutePath());

        if (addAudio) {
            commands.add("-map");
            commands.add("0:a");
            commands.add("-map");
            commands.add("1:v");
        }

        commands.add("-c:v");
        commands.add("copy");
        commands.add("-c:a");
        commands.add("copy");
        commands.add("-strict");
        commands.add("-2");

        // A non-zero rotation is written as metadata on the first video stream, without
        // re-encoding.
        if (rotation != 0) {
            commands.add("-metadata:s:v:0");
            commands.add(String.format(Locale.US, "rotate=%d", rotation));
        }

        if (shortest) {
            commands.add("-shortest");
        }

        commands.add(outputPath);

        return runWithInstallCheck(context, commands, logListener);
    }

    /**
     * Here the list is input 0 and the optional audio is input 1, re-encoded to 92k AAC. No -map
     * is given, so ffmpeg's default stream selection picks the streams.
     */
    public static FFmpegOutput concatWithAudio(final Context context, final File inputPathListFilePath, final File audioPathFile, final int rotation, final boolean shortest, final String outputPath, final LogListener logListener) {
        final List<String> commands = new LinkedList<>();
        commands.add(getFFmpegFile(context).getAbsolutePath());
        commands.add("-y");
        commands.add("-safe");
        commands.add("0");
        commands.add("-f");
        commands.add("concat");
        commands.add("-i");
        commands.add(inputPathListFilePath.getAbsolutePath());

        if (audioPathFile != null) {
            commands.add("-i");
            commands.add(audioPathFile.getAbsolutePath());

            commands.add("-strict");
            commands.add("-2");
            commands.add("-c:a");
            commands.add("aac");
            commands.add("-b:a");
            commands.add("92k");
        }

        commands.add("-c:v");
        commands.add("copy");

        if (rotation != 0) {
            commands.add("-metadata:s:v:0");
            commands.add(String.format(Locale.US, "rotate=%d", rotation));
        }

        if (shortest) {
            commands.add("-shortest");
        }

        commands.add(outputPath);

        return runWithInstallCheck(context, commands, logListener);
    }

    /**
     * Uses the full overload above with shortest false.
     */
    public static FFmpegOutput concatWithAudio(final Context context, final File inputPathListFilePath, final File audioPathFile, final int rotation, final String outputPath, final LogListener logListener) {
        return concatWithAudio(context, inputPathListFilePath, audioPathFile, rotation, false, outputPath, logListener);
    }

    /**
     * Goes to concatVideos rather than the full concatWithAudio, so this path copies audio and
     * writes no rotation.
     */
    public static FFmpegOutput concatWithAudio(final Context context, final File inputPathListFilePath, final File audioPathFile, final String outputPath, final LogListener logListener) {
        return concatWithAudio(context, inputPathListFilePath, audioPathFile, false, outputPath, logListener);
    }

    public static FFmpegOutput concatWithAudio(final Context context, final File inputPathListFilePath, final File audioPathFile, final boolean shortest, final String outputPath, final LogListener logListener) {
        return concatVideos(context, inputPathListFilePath, audioPathFile, 0, shortest, outputPath, logListener);
    }

    /**
     * With no audio file, concatVideos copies whatever streams the listed files contain.
     */
    public static FFmpegOutput concatWithAudio(final Context context, final File inputPathListFilePath, final String outputPath, final LogListener logListener) {
        return concatWithAudio(context, inputPathListFilePath, null, outputPath, logListener);
    }

    public static FFmpegOutput encodeImageSequence(final Context context, final String inputPathPattern, final int start, final String outputPath, final float fps, final int videoBitrate, final LogListener logListener) {
        return encodeImageSequence(context, inputPathPattern, start, null, outputPath, fps, videoBitrate, logListener);
    }

    public static FFmpegOutput encodeImageSequence(final Context context, final String inputPathPattern, final int start, final Float inputFps, final String outputPath, final float fps, final int videoBitrate, final LogListener logListener) {
        return encodeImageSequence(context, inputPathPattern, start, inputFps, outputPath, fps, videoBitrate, null, logListener);
    }

    /**
     * Encodes a numbered image sequence such as "frame%04d.jpg" into mpeg4. start is the first
     * number, and inputFps, when given, sets the input frame rate before -i. -r then sets the
     * output rate.
     */
    public static FFmpegOutput encodeImageSequence(final Context context, final String inputPathPattern, final int start, final Float inputFps, final String outputPath, final float fps, final int videoBitrate, final Filter filter, final LogListener logListener) {
        final List<String> commands = new LinkedList<>();
        commands.add(getFFmpegFile(context).getAbsolutePath());
        commands.add("-y");

        commands.add("-threads");
        commands.add("1");

        commands.add("-start_number");
        commands.add(String.valueOf(start));

        if (inputFps != null) {
            commands.add("-framerate");
            commands.add(formatFloat(inputFps));
        }

        commands.add("-i");
        commands.add(inputPathPattern);

        // Null and NONE both mean no filter option is written.
        if (filter != null && filter != Filter.NONE) {
            commands.add("-filter_complex");
            commands.add(filter.filter);
        }

        commands.add("-c:v");
        commands.add("mpeg4");

        commands.add("-r");
        commands.add(formatFloat(fps));

        commands.add("-b:v");
        commands.add(formatFloat(videoBitrate)+"k");

        commands.add(outputPath);

        return runWithInstallCheck(context, commands, logListener);
    }

    /**
     * Writes frames from startTime for duration seconds at fps as images named by outFileName in
     * outDir. -q:v 4 sets a fixed quality scale instead of a bitrate.
     */
    public static FFmpegOutput extractFrames(final Context context, final String inputPath, final float startTime, final float duration, final float fps, final int outWidth,  final int outHeight, final File outDir, final String outFileName, final boolean noAutorotate, final LogListener logListener) {
        final List<String> commands = new LinkedList<>();
        commands.add(getFFmpegFile(context).getAbsolutePath());
        commands.add("-y");
        if(noAutorotate) {
        	commands.add("-noautorotate");
        }
        commands.add("-threads");
        commands.add("1");
        commands.add("-ss");
        commands.add(formatFloat(startTime));
        commands.add("-i");
        commands.add(inputPath);
        commands.add("-t");
        commands.add(formatFloat(duration));
        commands.add("-r");
        commands.add(formatFloat(fps));
        commands.add("-q:v");
        commands.add("4");

        // Scaling is skipped only when both sides are -1. A single -1 is passed through as is,
        // e.g. "scale=-1:720".
        if (outWidth != -1 || outHeight != -1) {
            commands.add("-vf");
            commands.add(String.format(Locale.US, "scale=%d:%d", outWidth, outHeight));

            commands.add("-sws_flags");
            commands.add("bilinear");
        }

        final File outputFile = new File(outDir, outFileName);
        commands.add(outputFile.getAbsolutePath());

        return runWithInstallCheck(context, commands, logListener);
    }

    /**
     * Cuts a time range and re-encodes it to mpeg4 without audio. Scale, transposes and an extra
     * filter are combined into one -vf chain, in that order.
     */
    public static FFmpegOutput trimAndTranscode(final Context context, final String inputPath, final String outputPath, final float startTime, final float duration, final Transpose transpose0, final Transpose transpose1, final float fps, final int videoBitrate, final Point size, final String additionalFilter, final boolean noAutorotate, final LogListener logListener) {
        final List<String> commands = new LinkedList<>();
        commands.add(getFFmpegFile(context).getAbsolutePath());
        commands.add("-y");
        if(noAutorotate) {
        	commands.add("-noautorotate");
        }

        commands.add("-ss");
        commands.add(formatFloat(startTime));

        commands.add("-i");
        commands.add(inputPath);

        commands.add("-t");
        commands.add(formatFloat(duration));

        // Each part is appended with a trailing comma. e.g. size 640x360 with CLOCK gives
        // "scale=640:360,transpose=1,", and appending "hue=s=0" yields
        // "scale=640:360,transpose=1,hue=s=0".
        StringBuilder filterBuilder = new StringBuilder();
        if (size != null) {
            filterBuilder.append(String.format(Locale.US, "scale=%d:%d,", size.x, size.y));
        }
        if (transpose0 != Transpose.NONE || transpose1 != Transpose.NONE) {
            if (transpose0 != Transpose.NONE && transpose1 != Transpose.NONE) {
                filterBuilder.append(String.format(Locale.US, "transpose=%d,transpose=%d,", transpose0.value, transpose1.value));
            } else {
                filterBuilder.append(String.format(Locale.US, "transpose=%d,", transpose0 != Transpose.NONE ? transpose0.value : transpose1.value));
            }
        }
        // The extra filter closes the chain after the last comma. Without it, the trailing comma
        // is removed so the chain does not end in an empty filter.
        if (additionalFilter != null && additionalFilter.length() > 0) {
            filterBuilder.append(additionalFilter);
        } else if (filterBuilder.length()>0) {
            filterBuilder.deleteCharAt(filterBuilder.length() - 1); // Delete comma
        }
        if (filterBuilder.length() > 0) {
            commands.add("-vf");
            commands.add(filterBuilder.toString());
        }

        commands.add("-metadata:s:v"); // Prevent double rotation
        commands.add("rotate=0");

        commands.add("-c:v");
        commands.add("mpeg4");

        commands.add("-r");
        commands.add(formatFloat(fps));

        commands.add("-b:v");
        commands.add(formatFloat(videoBitrate)+"k");

        commands.add("-sws_flags");
        commands.add("bilinear");

        commands.add("-c:a");
        commands.add("copy"); // no effect due to -an

		commands.add("-an"); // remove audio stream here

        commands.add("-strict");
        commands.add("-2");

        commands.add(outputPath);

        return runWithInstallCheck(context, commands, logListener);
    }

    /**
     * Every operation goes through here: it installs lazily without a test run, then maps the exit
     * code to SUCCESS or OPERATION_ERROR.
     */
    protected static FFmpegOutput runWithInstallCheck(Context context, List<String> commands, LogListener logListener) {
        FFmpegOutput output;
        FFmpegResult canRunResult = installIfNeeded(context,false);
        if (canRunResult != FFmpegResult.SUCCESS) {
            // No process runs, so the output carries an empty log, exit code 1 and the install
            // result.
            output = new FFmpegOutput(commands, "", 0f, 1, canRunResult);
        } else {
            output = runProcess(context, commands, logListener);
            output.setResult((output.exitCode == 0) ? FFmpegResult.SUCCESS : FFmpegResult.OPERATION_ERROR);
        }
        return output;
    }

	/**
	 * Reads the private "pid" field of the Process implementation through reflection. Any failure,
	 * including a class without that field, gives -1.
	 */
	private static synchronized long getProcessId(final Process process) {
		long result = -1;
		try {
			Field f = process.getClass().getDeclaredField("pid");
			f.setAccessible(true);
			result = f.getLong(process);
			f.setAccessible(false);
		} catch (Exception e) {
			result = -1;
		}
		return result;
	}

	/**
	 * Starts the command, reads its stderr to completion on a helper thread, and waits for exit.
	 * It returns the whole log, the running time in seconds and the exit code; no result is set
	 * here.
	 */
	protected static FFmpegOutput runProcess(Context context, final List<String> commands, final LogListener logListener) {
		// When disabled, nothing is launched and exit code -1 is returned, so callers treat it as
		// a failure.
		if(disabled) {
			return new FFmpegOutput(commands, "FFmpegManager disabled", 0f, -1);
		}
		
		final long startTime = System.nanoTime();
		final StringBuilder output = new StringBuilder();
		final Thread thread;
		int exitCode = 15; // returned if waiting is interrupted
        final ProcessBuilder pb = new ProcessBuilder(commands);
        final Process process;
        try {
            process = pb.start();
        } catch (IOException e) {
            Log.e("FFmpegManager", "IOException starting process", e);
            // A start failure is returned with exit code 31 and the stack trace as the log, and no
            // pid is registered.
            return new FFmpegOutput(commands, stackTraceToString(e), 0f, 31);
        }
        
        // The long pid is cast to int. Pids of 0 or below, including the -1 failure value, are not
        // registered.
        int pid = (int)getProcessId(process);
        if(pid > 0) {
        	registerPid(context,pid);
        }

        // stderr is drained on its own thread while this thread blocks in waitFor. Each line goes
        // to the listener first and then into the log buffer. stdout is never read.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String line = null;
                final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                try {
                    while ((line = reader.readLine()) != null) {
                        if (logListener != null) {
                            logListener.onLogLine(line);
                        }
                        output.append(line).append("\n");
                    }
                } catch (IOException e) {
                    Log.e("FFmpegManager", "Exception while reading from error stream: ", e);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        });

        thread.start();

        // join after waitFor makes sure the reader has appended every line before the log is
        // turned into a string. If interrupted, exit code 15 and a partial log are returned.
        try {
            exitCode = process.waitFor();
            thread.join();
        } catch (InterruptedException e) {
            Log.e("FFmpegManager", "Process interrupted!", e);
        }
        finally {
        	// Runs on every path after start, so the pid is always unregistered and the process
        	// handle destroyed.
        	unregisterPid(context,pid);
            process.destroy();
        }

        // Elapsed nanoseconds divided by 1e9, e.g. 2,500,000,000 ns gives 2.5 seconds.
        return new FFmpegOutput(commands, output.toString(), ((float)(System.nanoTime()-startTime)) / 1000000000f, exitCode);
	}

    /**
     * Renders the full stack trace into a string, so it can be used as the log of a failed start.
     */
    private static String stackTraceToString(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        return sw.toString();
    }
    
}
