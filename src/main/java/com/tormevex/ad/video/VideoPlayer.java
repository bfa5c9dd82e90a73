package com.tormevex.ad.video;

import android.media.MediaPlayer;

/** The player that VideoPlayerView plays with, handed to each VideoPlayListener callback. */
public class VideoPlayer extends MediaPlayer {
}
