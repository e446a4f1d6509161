package com.zenvovan.mpeg;

import android.media.MediaFormat;

import java.util.Arrays;

/**
 * The four header bytes of an MPEG-1, MPEG-2 or MPEG-2.5 Layer I/II/III audio frame: 11 sync bits,
 * version, layer, protection bit, bitrate index, sample rate index, padding and channel mode.
 */
public class MPEGAudioFrameHeader
{
    // Bitrates in kbps by bitrate index: MPEG-1 Layer I, II, III, then MPEG-2/2.5 Layer I, II and III.
    private static final int[][] BITRATES = {
        {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    // Sample rates in Hz by version bits (MPEG-2.5, reserved, MPEG-2, MPEG-1) and rate index.
    private static final int[][] SAMPLE_RATES = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};

    private byte[] HeaderData = new byte[4];
    private boolean Valid;
    private int Version; // version bits: 0 - MPEG-2.5, 2 - MPEG-2, 3 - MPEG-1
    private int Layer; // 1, 2 or 3
    private int Bitrate; // kbps
    private int SampleRate;
    private int Padding;
    private int ChannelMode; // 3 - mono
    private int ExtraBytesCount;

    public MPEGAudioFrameHeader()
    {
        Reset();
    }

    public MPEGAudioFrameHeader(byte[] headerBytes)
    {
        Parse(headerBytes);
    }

    public void Reset()
    {
        HeaderData = new byte[4];
        Valid = false;
        Version = Layer = Bitrate = SampleRate = Padding = ChannelMode = ExtraBytesCount = 0;
    }

    /**
     * Reads the first four bytes of data; they are copied, so the caller may reuse its array.
     */
    public void Parse(byte[] data)
    {
        Reset();
        HeaderData = Arrays.copyOf(data, 4);
        int h = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        Version = (h >>> 19) & 3;
        Layer = 4 - ((h >>> 17) & 3);
        int BitrateIndex = (h >>> 12) & 15;
        int SampleRateIndex = (h >>> 10) & 3;
        Padding = (h >>> 9) & 1;
        ChannelMode = (h >>> 6) & 3;
        if((h >>> 21) != 0x7FF || Version == 1 || Layer == 4 || BitrateIndex == 0 || BitrateIndex == 15 || SampleRateIndex == 3)
            return;
        Bitrate = BITRATES[Version == 3 ? Layer - 1 : Math.min(Layer, 2) + 2][BitrateIndex];
        SampleRate = SAMPLE_RATES[Version][SampleRateIndex];
        Valid = true;
    }

    public boolean isValid()
    {
        return Valid;
    }

    public boolean isMP3()
    {
        return Valid && Layer == 3;
    }

    public byte[] getHeaderData()
    {
        return HeaderData.clone();
    }

    /**
     * The whole frame in bytes, header included, plus the extra bytes added to its payload.
     */
    public int getFrameLenght()
    {
        if(!Valid)
            return 0;
        int length;
        if(Layer == 1)
            length = (12 * Bitrate * 1000 / SampleRate + Padding) * 4;
        else if(Layer == 3 && Version != 3)
            length = 72 * Bitrate * 1000 / SampleRate + Padding;
        else
            length = 144 * Bitrate * 1000 / SampleRate + Padding;
        return length + ExtraBytesCount;
    }

    public int getFrameDataLenght()
    {
        return Valid ? getFrameLenght() - 4 : 0;
    }

    public int getExtraBytesCount()
    {
        return ExtraBytesCount;
    }

    public void setExtraBytesCount(int extraBytesCount)
    {
        ExtraBytesCount = extraBytesCount;
    }

    private int getSamplesCount()
    {
        if(Layer == 1)
            return 384;
        return (Layer == 3 && Version != 3) ? 576 : 1152;
    }

    public int getLenghtInMiliseconds()
    {
        return Valid ? getSamplesCount() * 1000 / SampleRate : 0;
    }

    public MediaFormat getMediaFormat()
    {
        String mime = Layer == 3 ? MediaFormat.MIMETYPE_AUDIO_MPEG : "audio/mpeg-L" + Layer;
        return MediaFormat.createAudioFormat(mime, SampleRate, ChannelMode == 3 ? 1 : 2);
    }

    @Override
    public String toString()
    {
        if(!Valid)
            return "Invalid MPEG audio frame header";
        return (Version == 3 ? "MPEG-1" : Version == 2 ? "MPEG-2" : "MPEG-2.5") + " Layer " + Layer + ", " + Bitrate + " kbps, "
                + SampleRate + " Hz, " + (ChannelMode == 3 ? "mono" : "stereo") + ", frame " + getFrameLenght() + " bytes";
    }
}
