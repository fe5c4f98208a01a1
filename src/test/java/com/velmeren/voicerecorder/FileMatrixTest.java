/*
 * Checks that FileMatrix splits an underscore-separated name into id, format, sampling rate,
 * channel, display name and segment index, and rebuilds the same name from those parts. It also
 * checks renumbering, and that names with too few or too many parts fail with exceptions.
 */
package com.velmeren.voicerecorder;

import static org.junit.Assert.assertEquals;

import com.velmeren.voicerecorder.dto.FileMatrix;

import org.junit.Test;

/**
 * The names that carry a recording's setup, segment index and display name.
 */
public class FileMatrixTest {

    private static final String NAME = "20240101120000123_FLAC_44100_STEREO_20240101-120000_3";

    @Test
    public void aSystemNameIsParsedAndRebuilt() {
        FileMatrix matrix = new FileMatrix(NAME);
        assertEquals("20240101120000123", matrix.getId());
        assertEquals("FLAC", matrix.getFormat());
        assertEquals("44100", matrix.getSampleRate());
        assertEquals("STEREO", matrix.getChannel());
        // The display name gains the lower-case format as its extension.
        assertEquals("20240101-120000.flac", matrix.getFileNameUI());
        assertEquals(Integer.valueOf(3), matrix.getIndex());
        assertEquals(NAME, matrix.getSystemName());
    }

    @Test
    public void theNextSegmentTakesTheNextIndex() {
        FileMatrix matrix = new FileMatrix(NAME);
        // incrementIndex takes the index from 3 to 4 and setIndex overwrites it; every other part
        // stays as it was.
        matrix.incrementIndex();
        assertEquals("20240101120000123_FLAC_44100_STEREO_20240101-120000_4", matrix.getSystemName());
        matrix.setIndex(0);
        assertEquals("20240101120000123_FLAC_44100_STEREO_20240101-120000_0", matrix.getSystemName());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void aNameWithTooFewPartsIsRefused() {
        // This name has five parts and no display name.
        new FileMatrix("20240101120000123_WAV_44100_MONO_0");
    }

    @Test(expected = NumberFormatException.class)
    public void anUnderscoreInTheDisplayNameBreaksTheIndex() {
        // The extra underscore makes seven parts, and the test expects a NumberFormatException.
        new FileMatrix("20240101120000123_WAV_44100_MONO_team_talk_0");
    }
}
