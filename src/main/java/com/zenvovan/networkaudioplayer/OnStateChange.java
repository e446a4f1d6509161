/*
 * Callback that receives the connecting, buffering, playing and error flags together in one call.
 */
package com.zenvovan.networkaudioplayer;

import java.util.EventListener;

public interface OnStateChange extends EventListener
{
    public void StateChange(boolean IsConnecting, boolean IsBuffering, boolean IsPlaying, boolean IsError);
}
