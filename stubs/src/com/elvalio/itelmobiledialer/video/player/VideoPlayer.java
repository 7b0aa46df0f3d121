package com.elvalio.itelmobiledialer.video.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the video renderer, which decodes and draws frames and is not rebuilt here: it
 * keeps the frames handed to it, in order, and counts the times it is told to play.
 */
public class VideoPlayer {
	public static volatile boolean isPlaying = false;

	public final List<VideoFrame> frames = new ArrayList<VideoFrame>();
	public int starts = 0;

	public synchronized void addFrame(VideoFrame frame) {
		frames.add(frame);
	}

	public void prepare() {
	}

	public void play() {
		starts++;
		isPlaying = true;
	}

	public void stopPlayback() {
		isPlaying = false;
	}
}
