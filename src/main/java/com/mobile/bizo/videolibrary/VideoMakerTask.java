/*
 * EditorTask variant that renders each part as one FFmpeg video cut at the scaled music offset,
 * then concatenates the parts with the music track. It overrides the space estimate, the audio
 * file name and the progress weights to fit that flow.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;

import java.io.File;

public class VideoMakerTask extends EditorTask {

    protected static final float TIME_OFFSET = 0.08f;

    public VideoMakerTask(Activity activity, File saveFile, int musicClipStartTimeMs,
                          int musicClipEndTimeMs,
                          int videoClipCount, Point videoOutputSize, int videoClipMovieTimeMs) {
        super(activity, saveFile, musicClipStartTimeMs, musicClipEndTimeMs, videoClipCount,
                videoOutputSize, videoClipMovieTimeMs);
    }

    @Override
    protected long estimateNeededSpace(float audioSec, boolean includeExternalVideo) {
        final float delta = 1.15f;
        long spaceForVideos = (long) (audioSec * (getVideoBitrate() + 200) * 1024f / 8f);
        long spaceForExternalVideo = includeExternalVideo ? 2097152L : 0;
        long sum = spaceForVideos + spaceForExternalVideo;
        return (long) (sum * delta);
    }

    @Override
    protected File getAudioFile() {
        // Keeps the parent's directory but fixes the name to audio.mp4.
        return new File(super.getAudioFile().getParentFile(), "audio.mp4");
    }

    @Override
    protected void setProgressWeights(float audioTotalDuration, boolean includeExternalVideo) {
        float externalMovieDuration = includeExternalVideo ? 2.0f : 0;
        float totalVideosDuration = audioTotalDuration * 1.2750001f;
        float totalAudioDuration = audioTotalDuration * 0.22500001f;
        float totalDuration = externalMovieDuration + totalVideosDuration + totalAudioDuration;

        videoPartsWeight = 0;
        audioWeight = (totalVideosDuration / totalDuration) * (1f - reservedWeight);
        extraMovieWeight = (externalMovieDuration / totalDuration) * (1f - reservedWeight);
        musicWeight = (totalAudioDuration / totalDuration) * (1f - reservedWeight);
    }

    @Override
    protected void runPartWorker(int partIdx, float musicOffsetSec, float videoDuration, float playTime,
                                 float timeOffset, Point outputSize, float unionChunkRatio) {
        final float SAFE_DELTA = 0.08f;
        // The part's duration scaled by unionChunkRatio, plus a 0.08 s margin: 4 s at ratio 0.5
        // gives 2.08 s.
        float allTimeToJoin = videoDuration * unionChunkRatio + SAFE_DELTA;
        logger.putCustomData("allTimeToJoin" + partIdx, allTimeToJoin);

        FFmpegManager.FFmpegOutput createOutput = createPartVideo(partIdx, musicOffsetSec * unionChunkRatio, allTimeToJoin, getPartFilePath(partIdx, 0), outputSize);
        Log.e("time", "makeVideoTime=" + createOutput.runningTime * 1000.0f);
        Log.i("makeVideo", "makeVideoResult=" + createOutput.getResult());
        logger.putCustomData("makeVideo" + partIdx + "_0", createOutput);

        // On failure the result is set, the log is checked for a no-space error and handled, and
        // the exception stops the task before partCounts records this part.
        if (createOutput.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
            Log.e("makeVideo", "makeVideo error, log=" + createOutput.log);
            result = Result.FFMPEG_ERROR;

            checkNoSpaceError(createOutput.log);

            handleFFmpegResult(createOutput);
            throw new MakeVideoException(createOutput.exitCode);
        }
        // Each part here produces exactly one file, index 0.
        partCounts.put(partIdx, 1);
    }

    @Override
    protected FFmpegManager.FFmpegOutput ffmpegConcat(File list, File music, File destination, int rotation) {
        // The rotation argument is not passed on; the concat uses the list file and the music file
        // as they are.
        return FFmpegManager.concatWithAudio(activity, list, music, destination.getAbsolutePath(), null);
    }
}
