/*
 * Copies the first track of a video file, and optionally the first track of an audio file, into a
 * new MPEG-4 file without re-encoding. It can keep only the trailing seconds of both tracks and
 * can shift the audio so that it ends where the video ends. The extractors are opened first, then
 * both tracks are added to the muxer, and then the read positions are sought. After the muxer
 * starts, every video sample is written, then every audio sample, and finally the muxer and
 * extractors are released. Track adding must come before start(), sample writing must come after
 * it, and stop() must come before release().
 */
package com.mobile.bizo.scarymaze2;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioVideoMuxer {

	public final static String TAG = "AudioVideoMuxer";

	/**
	 * @param videoFile Video file to extract and mux.
	 * @param audioFile Audio file to extract and mux.
	 * @param outputFile Output file for resulted video.
	 * @param alignEnd if true align audio end to video end
	 * @param lastSeconds if not null then last N seconds will be extracted from both tracks (N is this parameter value)
	 * @throws IOException
	 */
	public static void mux(File videoFile, File audioFile, File outputFile, boolean alignEnd, Float lastSeconds) throws IOException {
		MediaExtractor videoExtractor = new MediaExtractor();
		videoExtractor.setDataSource(videoFile.getAbsolutePath());
		Log.d(TAG, "Video Extractor Track Count " + videoExtractor.getTrackCount());

		MediaExtractor audioExtractor = null;
		boolean include_audio = audioFile != null;
		if (include_audio) {
			audioExtractor = new MediaExtractor();
			audioExtractor.setDataSource(audioFile.getAbsolutePath());
			Log.d(TAG, "Audio Extractor Track Count " + audioExtractor.getTrackCount());
		}

		MediaMuxer muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

		// we need to select the first track

		videoExtractor.selectTrack(0);
		MediaFormat video_format = videoExtractor.getTrackFormat(0);
		int video_track_index = muxer.addTrack(video_format);
		Log.d(TAG, "Video Format " + video_format.toString());

		int audio_track_index = -1;
		MediaFormat audio_format = null;
		if (include_audio) {
			audioExtractor.selectTrack(0);
			audio_format = audioExtractor.getTrackFormat(0);
			audio_track_index = muxer.addTrack(audio_format);
			Log.d(TAG, "Audio Format " + audio_format.toString());
		}

		boolean sawEOS = false;
		int offset = 100;
		int sampleSize = 256 * 1024;
		ByteBuffer videoBuf = ByteBuffer.allocate(sampleSize);
		ByteBuffer audioBuf = ByteBuffer.allocate(sampleSize);
		MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
		MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

		long audioOffsetUs = 0;
		long offsetUs = 0;
		// Example with a 10,000,000 µs video and lastSeconds 3: the target is 7,000,000 µs. The
		// seek goes to the sync sample at or before that point, for instance 6,500,000 µs. Both
		// offsets become -6,500,000, so the first written sample lands at time 0.
		if (lastSeconds != null) {
			// Determine start offset to extract last lastSeconds seconds from file
			long lastPosUs = video_format.getLong(MediaFormat.KEY_DURATION) - (long) (lastSeconds * 1000000f);
			// Math.max keeps the seek at 0 when lastSeconds is longer than the video.
			videoExtractor.seekTo(Math.max(0, lastPosUs), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			// The actual sync-sample time is read back, so the offsets match the first frame that
			// is really copied rather than the requested time.
			lastPosUs = videoExtractor.getSampleTime();
			if (include_audio) {
				audioExtractor.seekTo(lastPosUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				audioOffsetUs = -lastPosUs;
			}
			offsetUs = -lastPosUs;
		} else {
			// Without a trim, both tracks are read from their start and keep their original
			// timestamps.
			videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			if (include_audio) {
				audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			}
		}

		// Example with a 10 s video and a 4 s audio: audioOffsetUs becomes +6,000,000, the seek
		// stays at 0, and the audio plays from 6 s to 10 s. With a 15 s audio, audioOffsetUs
		// becomes -5,000,000, the seek goes to 5 s, and that sample is written at time 0.
		if (include_audio && alignEnd) {
			audioOffsetUs += video_format.getLong(MediaFormat.KEY_DURATION) - audio_format.getLong(MediaFormat.KEY_DURATION);
			long audioOffset = Math.max(0, -audioOffsetUs);
			audioExtractor.seekTo(audioOffset, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
		}

		muxer.start();

		// Each pass reads one sample into the buffer at the given offset. The loop ends when
		// readSampleData returns a negative size, which marks the end of the track.
		while(!sawEOS) {
			videoBufferInfo.offset = offset;
			videoBufferInfo.size = videoExtractor.readSampleData(videoBuf, offset);

			if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0){
				Log.d(TAG, "saw input EOS.");
				sawEOS = true;
				videoBufferInfo.size = 0;
			}
			else {
				// Shifted timestamps are clamped at 0, so samples read before the trim point are
				// never written with negative times.
				videoBufferInfo.presentationTimeUs = Math.max(0, videoExtractor.getSampleTime() + offsetUs);
				videoBufferInfo.flags = videoExtractor.getSampleFlags();
				muxer.writeSampleData(video_track_index, videoBuf, videoBufferInfo);
				// advance() moves the extractor to the next sample. Without it, the same sample
				// would be read forever.
				videoExtractor.advance();
			}
		}

		boolean sawEOS2 = false;
		if (include_audio) {
			while (!sawEOS2) {
				audioBufferInfo.offset = offset;
				audioBufferInfo.size = audioExtractor.readSampleData(audioBuf, offset);

				if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
					Log.d(TAG, "saw input EOS2.");
					sawEOS2 = true;
					audioBufferInfo.size = 0;
				} else {
					// The audio timestamps use their own offset, which combines the trim shift and
					// the end-alignment shift.
					audioBufferInfo.presentationTimeUs = Math.max(0, audioExtractor.getSampleTime() + audioOffsetUs);
					audioBufferInfo.flags = audioExtractor.getSampleFlags();
					muxer.writeSampleData(audio_track_index, audioBuf, audioBufferInfo);
					audioExtractor.advance();


				}
			}
		}

		// stop() finalises the MP4 container; the output file is only complete after this call.
		muxer.stop();
		muxer.release();
		videoExtractor.release();
		if (include_audio) {
			audioExtractor.release();
		}
	}

}
