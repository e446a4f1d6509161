package com.zenvovan.networkaudioplayer;

import java.util.EventListener;

/**
 * Called with the current title, author and album.
 */
public interface OnMetadataUpdate extends EventListener
{
    public void MetadataUpdate(String Title, String Author, String Album);
}
