/*
 * Holds one MPEG audio frame as a parsed four-byte header object plus the payload bytes that
 * follow it. Parse fills both from a raw frame array after checking the header's validity and the
 * frame length it declares. The constructors, setHeader and setData build a frame from parts
 * instead. setHeader calls Reset before storing, so any payload set earlier is dropped, and
 * setData must come after it. getFrame joins the header bytes and the payload back into one array,
 * and most queries pass straight through to the header.
 */
package com.zenvovan.mpeg;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class MPEGAudioFrame
{
    private MPEGAudioFrameHeader Header = null;
    /**
     * Payload only, without the four header bytes; its length is checked against the header's data
     * length when set.
     */
    private byte[] Data = null;

    public MPEGAudioFrame()
    {
        Reset();
    }

    public MPEGAudioFrame(MPEGAudioFrameHeader header) throws Exception
    {
        setHeader(header);
    }

    public MPEGAudioFrame(MPEGAudioFrameHeader header, byte[] audioData) throws Exception
    {
        setHeader(header);
        setData(audioData);
    }

    /**
     * The header object is reset in place before it is dropped. If it came in through setHeader,
     * the caller's object is reset as well.
     */
    public void clear()
    {
        Header.Reset();
        Header = null;
        Reset();
    }

    /**
     * Installs a fresh default header and an empty payload, so the fields are not null after any
     * constructor.
     */
    public void Reset()
    {
        Data = new byte[0];
        Header = new MPEGAudioFrameHeader();
    }

    private byte[] getDataFromArray(byte[] Bytes, boolean skipFirstFour)
    {
        if(skipFirstFour) //need to cut off header data
        {
            // Skips the four header bytes. For example, with a data length of 413 this copies
            // bytes 4 to 416. Parse refuses a shorter array.
            return Arrays.copyOfRange(Bytes, 4, (Header.getFrameDataLenght() + 4));
        }
        else //no need to cut off header data
            return Arrays.copyOfRange(Bytes, 0, Header.getFrameDataLenght());
    }

    /**
     * Reset runs first, so state from an earlier frame does not survive a parse that throws.
     */
    public void Parse(byte[] data) throws Exception
    {
        Reset();
        if(data == null)
            throw new Exception("Data is null! Nothing to parse.");
        if(data.length < 4)
            throw new Exception("Data lenght is too short! Must be more then 4 Bytes.");
        Header.Parse(data);
        if(!Header.isValid())
            throw new Exception("Invalid MPEG header data.");
        if(data.length < Header.getFrameLenght())
            throw new Exception("Data lenght is too short! Must be " + Header.getFrameLenght() + " Bytes.");
        Data = getDataFromArray(data, true);
    }

    public MPEGAudioFrameHeader getHeader()
    {
        return Header;
    }

    public void setHeader(MPEGAudioFrameHeader header) throws Exception
    {
        Reset();
        if(header == null)
            throw new Exception("Can't set null Header.");
        Header = header;
    }

    /**
     * The length must match the header's data length exactly. The copy made by getDataFromArray
     * means later changes to the caller's array do not reach this frame.
     */
    public void setData(byte[] data) throws Exception
    {
        if(!Header.isValid())
            throw new Exception("Can't set Date with invalid Header.");
        if(data.length != Header.getFrameDataLenght())
            throw new Exception("Data lenght is incorrect. Must be " + Header.getFrameDataLenght() + " Bytes");
        Data = getDataFromArray(data, false);
    }

    /**
     * Arrays.copyOf pads the header bytes with zeros up to the full frame length, and the payload
     * is then written from offset 4. With a frame length of 417, the header fills bytes 0 to 3 and
     * a 413-byte payload fills bytes 4 to 416.
     */
    public byte[] getFrame()
    {
        byte[] frame = Arrays.copyOf(Header.getHeaderData(), Header.getFrameLenght());
        System.arraycopy(Data, 0, frame, 4, Data.length);
        return frame;
    }

    /**
     * The payload grows by one byte, and the header's extra byte count is raised to match.
     */
    public void addExtraByteToAudioData(byte Data)
    {
        this.Data = Arrays.copyOf(this.Data, this.Data.length + 1);
        this.Data[this.Data.length-1] = Data;
        this.Header.setExtraBytesCount(this.Header.getExtraBytesCount() + 1);
    }

    public ByteBuffer getFrameAsBB()
    {
        return ByteBuffer.wrap(getFrame());
    }

    public byte[] getFrameData()
    {
        return Data.clone();
    }

    public byte[] getHeaderData()
    {
        return Header.getHeaderData();
    }

    public boolean isValid()
    {
        return Header.isValid();
    }

    public boolean isMP3()
    {
        return Header.isMP3();
    }

    @Override
    public String toString()
    {
        return Header.toString();
    }

    public int getLenghtInMiliseconds()
    {
        return Header.getLenghtInMiliseconds();
    }

    /**
     * An invalid header yields an empty MediaFormat instead of one built from bad fields.
     */
    public MediaFormat getMediaFormat()
    {
        if(Header.isValid())
            return Header.getMediaFormat();
        else
            return new MediaFormat();
    }
}
