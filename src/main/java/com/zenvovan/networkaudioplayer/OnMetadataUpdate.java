package com.zenvovan.networkaudioplayer;

import java.util.EventListener;

/**
 * Called with the station name as album, then the current title and artist.
 */
public interface OnMetadataUpdate extends EventListener
{
    public void MetadataUpdate(String Album, String Title, String Artist);
}
