/*
 * Callback reporting the end of playback, with an error flag and code.
 */
package com.zenvovan.networkaudioplayer;

import java.util.EventListener;

public interface OnPlaybackComplete extends EventListener
{
    public void PlaybackComplete(boolean is_error, int error_code);
}
