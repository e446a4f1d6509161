package com.zenvovan.networkaudioplayer;

import java.util.EventListener;

/**
 * Reports the whole player state as four flags in one call.
 */
public interface OnStateChange extends EventListener
{
    public void StateChange(boolean IsPlaying, boolean IsLoading, boolean IsPaused, boolean IsStopped);
}
