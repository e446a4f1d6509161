/*
 * Checks MPEGAudioFrameHeader against hand-built headers whose expected lengths follow from its
 * bitrate and sample-rate tables. It also checks that each reserved or out-of-range field makes a
 * header invalid, and that the parsed bytes are a copy. Extra payload bytes added through
 * MPEGAudioFrame must lengthen the frame of that same header object. The last test covers
 * BinaryParser's bit patterns.
 */
package com.zenvovan.mpeg;

import com.zenvovan.onlineradioplayer.BinaryParser;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MPEGAudioFrameHeaderTest {
    /**
     * Builds FF b1 b2 00. The 0xFF byte and the top three bits of b1 form the 11 sync bits. The
     * rest of b1 holds version, layer and protection bit, and b2 holds bitrate index, rate index,
     * padding and channel mode.
     */
    private static MPEGAudioFrameHeader header(int b1, int b2) {
        return new MPEGAudioFrameHeader(new byte[] {(byte) 0xFF, (byte) b1, (byte) b2, 0});
    }

    @Test
    public void knownHeadersGiveTheirFrameLengths() {
        // 0xFB gives version bits 3 and layer 3. 0x90 gives bitrate index 9 (128 kbps) and rate
        // index 0 (44100 Hz). 144 * 128000 / 44100 = 417.96, which truncates to 417, or 413
        // without the header. 1152 * 1000 / 44100 gives 26 ms.
        MPEGAudioFrameHeader mp3 = header(0xFB, 0x90); // MPEG-1 Layer III, 128 kbps, 44100 Hz
        assertTrue(mp3.isMP3());
        assertEquals(417, mp3.getFrameLenght());
        assertEquals(413, mp3.getFrameDataLenght());
        assertEquals(26, mp3.getLenghtInMiliseconds());
        assertEquals(418, header(0xFB, 0x92).getFrameLenght()); // padded
        assertEquals(208, header(0xF3, 0x80).getFrameLenght()); // MPEG-2 Layer III, 64 kbps, 22050 Hz
        // 0xE3 has version bits 0, and 0x18 has bitrate index 1 and rate index 2, so 72 * 8000 /
        // 8000 = 72.
        assertEquals(72, header(0xE3, 0x18).getFrameLenght()); // MPEG-2.5 Layer III, 8 kbps, 8000 Hz
        assertEquals(576, header(0xFD, 0xA4).getFrameLenght()); // MPEG-1 Layer II, 192 kbps, 48000 Hz
        assertFalse(header(0xFD, 0xA4).isMP3());
        assertEquals(48, header(0xFF, 0x18).getFrameLenght()); // MPEG-1 Layer I, 32 kbps, 32000 Hz
        assertEquals(768, header(0xF7, 0xE8).getFrameLenght()); // MPEG-2 Layer I, 256 kbps, 16000 Hz
    }

    @Test
    public void invalidFieldsAreRejected() {
        assertFalse(new MPEGAudioFrameHeader().isValid());
        assertFalse(header(0x1B, 0x90).isValid()); // no sync
        assertFalse(header(0xEB, 0x90).isValid()); // reserved version
        assertFalse(header(0xF9, 0x90).isValid()); // reserved layer
        assertFalse(header(0xFB, 0x00).isValid()); // free format
        assertFalse(header(0xFB, 0xF0).isValid()); // bad bitrate
        assertFalse(header(0xFB, 0x9C).isValid()); // reserved sample rate
        assertEquals(0, header(0xFB, 0x9C).getFrameDataLenght());
    }

    @Test
    public void headerBytesAreCopiedAndExtraBytesCount() throws Exception {
        byte[] bytes = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0};
        MPEGAudioFrameHeader h = new MPEGAudioFrameHeader(bytes);
        // Changing the caller's array after parsing must leave the header's own copy as parsed.
        bytes[0] = 0;
        assertTrue(h.isValid());
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0}, h.getHeaderData());
        MPEGAudioFrame frame = new MPEGAudioFrame(h, new byte[413]);
        frame.addExtraByteToAudioData((byte) 7);
        // The test expects the added byte to be counted on h itself, so h grows from 417 to 418
        // bytes and its data from 413 to 414.
        assertEquals(418, h.getFrameLenght());
        assertEquals(414, h.getFrameDataLenght());
        byte[] whole = frame.getFrame();
        assertEquals(418, whole.length);
        assertEquals((byte) 0xFB, whole[1]);
        assertEquals(7, whole[417]);
    }

    @Test
    public void frameSyncPatternMatchesBitByBit() {
        assertTrue(BinaryParser.matchPattern((byte) 0xFF, "11111111"));
        assertTrue(BinaryParser.matchPattern((byte) 0xE2, "111xxxxx"));
        assertFalse(BinaryParser.matchPattern((byte) 0xDF, "111xxxxx"));
        assertFalse(BinaryParser.matchPattern((byte) 0xFE, "11111111"));
        assertTrue(BinaryParser.matchPattern((byte) 0x05, "0000x1x1"));
    }
}
