/*
 * Checks the conversion and recorder-setting DAOs against the database returned by
 * AppDatabase.getInstance. Each test's queries run inside AppTestBase.onBackground, so assertion
 * failures inside them still fail the test. The first test covers insert, lookup by file name,
 * update, the pending query and both forms of delete. The second shows that a recorder setting is
 * found only by its exact format, rate and channel.
 */
package com.velmeren.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velmeren.voicerecorder.dao.ConversionDao;
import com.velmeren.voicerecorder.dao.RecorderSettingDao;
import com.velmeren.voicerecorder.db.AppDatabase;
import com.velmeren.voicerecorder.domain.Conversion;
import com.velmeren.voicerecorder.domain.RecorderSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The database the app opens, through its DAOs, off the main thread as Room requires.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private static AppDatabase database() {
        return AppDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The file name also fixes absoluteFile and cloudId, so lookups by name can be checked against
     * those derived fields.
     */
    private static Conversion conversion(String fileName, String status) {
        Conversion conversion = new Conversion();
        conversion.fileName = fileName;
        conversion.absoluteFile = "/sound/" + fileName;
        conversion.speaker = false;
        conversion.status = status;
        conversion.cloudId = "cloud-" + fileName;
        conversion.samplingRate = 16000;
        return conversion;
    }

    @Test
    public void conversionsAreStoredFoundAndDeleted() throws Exception {
        AppTestBase.onBackground(() -> {
            ConversionDao dao = database().conversionDao();
            // Inserts three rows in one varargs call.
            dao.insert(conversion("a", "PENDING"), conversion("b", "DONE"), conversion("c", "PENDING"));
            assertEquals(3, dao.getAll().size());

            Conversion b = dao.findByFileName("b");
            assertEquals("/sound/b", b.absoluteFile);
            // Setting b to PENDING makes all three rows pending, so findAllPending below returns
            // three, with c first.
            b.status = "PENDING";
            b.percentage = 40;
            b.halt = true;
            dao.update(b);
            Conversion updated = dao.findByFileName("b");
            assertEquals(Integer.valueOf(40), updated.percentage);
            assertTrue(updated.halt);
            assertEquals(3, dao.findAllPending().size());
            assertEquals("c", dao.findAllPending().get(0).fileName);
            // An unknown name yields null, not an exception.
            assertNull(dao.findByFileName("x"));

            // Deletes once by entity and once by file name string, leaving b as the only row.
            dao.delete(dao.findByFileName("a"));
            dao.delete("c");
            assertEquals(1, dao.getAll().size());
            assertEquals("b", dao.getAll().get(0).fileName);
            return null;
        });
    }

    @Test
    public void recorderSettingsAreKeyedByFormatRateAndChannel() throws Exception {
        AppTestBase.onBackground(() -> {
            RecorderSettingDao dao = database().recorderSettingDao();
            RecorderSetting setting = new RecorderSetting();
            setting.format = "MP3";
            setting.sampleRate = 16000;
            setting.channel = "MONO";
            // A negative elapsed time is stored and read back unchanged.
            setting.timeLapse = -1500L;
            dao.insert(setting);

            // Each lookup differs from the stored key in exactly one of channel, rate or format,
            // and each finds nothing.
            assertNull(dao.findById("MP3", 16000, "STEREO"));
            assertNull(dao.findById("MP3", 44100, "MONO"));
            assertNull(dao.findById("WAV", 16000, "MONO"));
            assertEquals(Long.valueOf(-1500), dao.findById("MP3", 16000, "MONO").timeLapse);

            setting.timeLapse = -4000L;
            // The update also carries the generic6 column, which is read back along with the new
            // time.
            setting.generic6 = "kept";
            dao.update(setting);
            RecorderSetting found = dao.findById("MP3", 16000, "MONO");
            assertEquals(Long.valueOf(-4000), found.timeLapse);
            assertEquals("kept", found.generic6);
            // There is still one row, so the update changed the existing row instead of adding
            // one.
            assertEquals(1, dao.getAll().size());
            return null;
        });
    }
}
