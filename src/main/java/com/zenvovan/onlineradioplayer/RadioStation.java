/*
 * Serializable title and stream URL pair for one radio station.
 */
package com.zenvovan.onlineradioplayer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RadioStation implements Serializable
{
    private static final long serialVersionUID = -9139234915683114858L;

    private String fURL;
    private String fTitle;

    public RadioStation(String title, String url)
    {
        fTitle = title;
        fURL = url;
    }

    public String getURL()
    {
        return fURL;
    }

    public String getTitle()
    {
        return fTitle;
    }

    public void setURL(String url)
    {
        fURL = url;
    }

    public void setTitle(String title)
    {
        fTitle = title;
    }

    /**
     * Reads title then URL, the same order writeObject writes them; the two must stay in step.
     */
    private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException
    {
        this.fTitle = stream.readUTF();
        this.fURL = stream.readUTF();
    }

    /**
     * Only the two strings are written, as UTF. writeUTF throws NullPointerException if either
     * field is null.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException
    {
        stream.writeUTF(this.fTitle);
        stream.writeUTF(this.fURL);
    }

    @Override
    public String toString()
    {
        return "RadioStation{tile=" + fTitle + ", url=" + fURL + "}";
    }
}
