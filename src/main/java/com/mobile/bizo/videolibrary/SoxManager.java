/*
 * Installs a SoX binary from raw resources into the app's files directory and runs it as a child
 * process. installIfNeeded picks candidate resources by CPU architecture, writes each in turn to
 * the same "sox" file, and keeps the first one for which "--version" exits with 0. reverse and pad
 * build argument lists and pass them to runSoxCommand, which installs on demand and maps the exit
 * code to a SoxResult. runProcess hands each stderr line to an optional listener on a helper
 * thread. Call ensureInstalled first so the binary is verified, since runSoxCommand only checks
 * that the file exists.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Simple helper class for running SoX command line tool on Android.
 * <p>
 * To use it first call method {@link #ensureInstalled(Context)} it will extract proper SoX binary from resources if necessary and check that it is working.
 * <p>
 * Then you can call one of the the actions - e.g. {@link #reverse(Context, String, String, String, OutputListener)} or {@link #pad(Context, String, String, String, float, OutputListener)}
 */
public class SoxManager {
    private static final String TAG = "SoxManager";

    /**
     * Receives each stderr line from the running process, called from runProcess's reader thread
     * rather than the caller's thread.
     */
    public interface OutputListener {
        public void onLine(String line);
    }

    public static enum SoxResult {
        INSTALL_ERROR, ARCHITECTURE_NOT_SUPPORTED, OPERATION_ERROR, SUCCESS
    }

    /**
     * Each constant holds two ordered lists of raw resource ids that installIfNeeded tries as SoX
     * candidates.
     */
    private enum Architecture {
        ARM(new Integer[] {}, new Integer[] {R.raw.sox_arm}), X86(new Integer[] {}, new Integer[] {R.raw.sox_x86,
                        R.raw.sox_x86_alt, R.raw.sox_arm}), MIPS(new Integer[] {}, new Integer[] {R.raw.sox_arm}), UNKNOWN(
                        new Integer[] {}, new Integer[] {R.raw.sox_arm, R.raw.sox_x86});

        public final List<Integer> soxResIds;
        public final List<Integer> soxPieResIds;

        private Architecture(Integer[] soxResIds, Integer[] soxPieResIds) {
            this.soxResIds = Arrays.asList(soxResIds);
            this.soxPieResIds = Arrays.asList(soxPieResIds);
        }
    }

    /**
     * With checkWorks false, an existing file counts as installed without running it. A candidate
     * that extracts but fails the version check is overwritten by the next one. A failed
     * extraction returns INSTALL_ERROR at once, without trying the remaining candidates.
     */
    private static SoxResult installIfNeeded(Context context, boolean checkWorks) {
        File soxFile = getSoxFile(context);

        if (soxFile.exists() && (!checkWorks || isSoxWorking(context))) {
            // sox file is already installed
            return SoxResult.SUCCESS;
        }

        Architecture arch = detectArchitecture();

        boolean isPieSupported = DeviceInfo.isSdkSupported();

        // The list that matches DeviceInfo.isSdkSupported() comes first and the other follows. For
        // X86 the order is sox_x86, sox_x86_alt, sox_arm either way, because soxResIds is empty.
        List<Integer> resIds = new ArrayList<Integer>(isPieSupported ? arch.soxPieResIds : arch.soxResIds);
        resIds.addAll(isPieSupported ? arch.soxResIds : arch.soxPieResIds);

        for (Integer resId : resIds) {
            if (extractResource(context, resId, soxFile)) {
                if (isSoxWorking(context)) {
                    return SoxResult.SUCCESS;
                }
            } else {
                return SoxResult.INSTALL_ERROR;
            }
        }

        // No candidate ran, so the last non-working binary is removed. The next install attempt
        // then starts from scratch instead of finding an existing file.
        soxFile.delete();
        return SoxResult.ARCHITECTURE_NOT_SUPPORTED;
    }

    public static SoxResult ensureInstalled(Context context) {
        return installIfNeeded(context, true);
    }

    private static boolean isSoxWorking(Context context) {
        File soxFile = getSoxFile(context);

        // An empty file cannot run, so this skips starting a process for it.
        if (soxFile.length() == 0) {
            // sox file wasn't extracted properly by some reason
            return false;
        }

        List<String> args = new LinkedList<String>();
        args.add(soxFile.getAbsolutePath());
        args.add("--version");

        boolean success;
        try {
            success = runProcess(context, args, null) == 0;
        } catch (IOException e) {
            success = false;
        }

        return success;
    }

    /**
     * Returns the exit code. stderr is drained on a separate thread while this thread waits, and
     * the join makes sure every line reaches the listener before the method returns.
     */
    private static int runProcess(Context context, List<String> args, final OutputListener listener) throws IOException {
        Process process;

        ProcessBuilder processBuilder = new ProcessBuilder(args);
        process = processBuilder.start();

        final Process fprocess = process;
        Thread readOutputThread = new Thread(new Runnable() {
            public void run() {
                BufferedReader reader = new BufferedReader(new InputStreamReader(fprocess.getErrorStream()));
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        if (listener != null) {
                            listener.onLine(line);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Exception while reading from error stream: ", e);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        });

        readOutputThread.start();

        // This non-zero value is returned if the wait is interrupted. Callers therefore treat an
        // interrupted run as a failure.
        int result = 15;

        try {
            result = process.waitFor();

            // wait for read output thread to finish
            readOutputThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "Process interrupted!", e);
        } finally {
            // Runs even after an interrupt, so a process that is still running is not left behind.
            process.destroy();
        }

        return result;
    }

    public static Architecture detectArchitecture() {
        // Matching is done on a prefix. For example, "aarch64" starts with none of these prefixes
        // and becomes UNKNOWN, which tries sox_arm and then sox_x86.
        String archStr = System.getProperty("os.arch").toLowerCase(Locale.US);

        Log.i(TAG, "os.arch=" + archStr);

        if (archStr.startsWith("arm")) {
            return Architecture.ARM;
        } else if (archStr.startsWith("i686") || archStr.startsWith("x86") || archStr.startsWith("i386") || archStr.startsWith("x86_64")) {
            return Architecture.X86;
        } else if (archStr.startsWith("mips")) {
            return Architecture.MIPS;
        } else {
            return Architecture.UNKNOWN;
        }
    }

    /**
     * Returns false only on IOException. A missing resource throws a runtime exception, which
     * propagates to the caller instead.
     */
    private static boolean extractResource(Context context, int resourceId, File outFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getResources().openRawResource(resourceId);
            out = new FileOutputStream(outFile);

            copyStream(in, out);
        } catch (IOException e) {
            return false;
        } finally {
            // Catching Exception also covers a stream that is still null because opening it
            // failed.
            try {
                in.close();
            } catch (Exception e) {
                // ignore
            }

            try {
                out.close();
            } catch (Exception e) {
                // ignore
            }
        }

        // The result of setExecutable is ignored. A binary that cannot run is caught later when
        // isSoxWorking gets a non-zero exit or an IOException.
        outFile.setExecutable(true);

        return true;
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[10240];
        int readBytes = 0;

        // Copies in chunks of up to 10240 bytes and stops when read returns 0 or -1.
        while ((readBytes = in.read(buffer)) > 0) {
            out.write(buffer, 0, readBytes);
        }
    }

    private static File getSoxFile(Context context) {
        return new File(context.getFilesDir(), "sox");
    }

    /**
     * Runs "sox --temp tempDir input output reverse". SoX's temporary files go to tempDir.
     */
    public static SoxResult reverse(Context context, String input, String output, String tempDir, OutputListener listener) throws IOException {
        List<String> args = new LinkedList<String>();
        args.add(getSoxFile(context).getAbsolutePath());
        args.add("--temp");
        args.add(tempDir);
        args.add(input);
        args.add(output);
        args.add("reverse");

        return runSoxCommand(context, args, listener);
    }

    /**
     * For padTimeS 1.5 the tail of the command is "pad 0 1.5000", so silence is added only at the
     * end.
     */
    public static SoxResult pad(Context context, String input, String output, String tempDir, float padTimeS, OutputListener listener) throws IOException {
        List<String> args = new LinkedList<String>();
        args.add(getSoxFile(context).getAbsolutePath());
        args.add("--temp");
        args.add(tempDir);
        args.add(input);
        args.add(output);
        args.add("pad");

        // set beginning padding to 0
        args.add("0");

        // padding appended at the end
        args.add(formatFloat(padTimeS));

        return runSoxCommand(context, args, listener);
    }

    /**
     * This method uses locale US so that the decimal separator doesn't depend on the device locale.
     */
    protected static String formatFloat(float value) {
        // For example, 0.25f gives "0.2500". The value is always written with four decimals and a
        // dot.
        return String.format(Locale.US, "%.4f", value);
    }

    /**
     * Only checks that the file exists, not that it runs, so repeated calls avoid a "--version"
     * run. Any non-zero exit code maps to OPERATION_ERROR.
     */
    private static SoxResult runSoxCommand(Context context, List<String> args, OutputListener listener) throws IOException {
        SoxResult result = installIfNeeded(context, false);
        if (result != SoxResult.SUCCESS) {
            return result;
        }

        return runProcess(context, args, listener) == 0 ? SoxResult.SUCCESS : SoxResult.OPERATION_ERROR;
    }
}
