package com.mivorio.dev931669.app1066522;

// How a podcast episode is played by default (DEFAULT_PLAY_MODE): the podcast context menu's modes
public enum PlaybackType {
    STREAM,
    DOWNLOAD,
    DOWNLOAD_AND_PLAY
}
