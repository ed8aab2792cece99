/*
 * Saves audio samples as JSON files through Gson with AudioSampleSerializer and loads them back,
 * keeping recently loaded samples in memory. By default the files sit in a "voice" folder of the
 * working directory and are named after the sample with an ".aud" extension. On load, the name is
 * taken from the file name and the state is set to Downloaded, because the JSON holds neither.
 */
package norvivex.plugins.record.audio.sample;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.WorkingDirectoryManager;
import norvivex.dc.common.ExceptionUtils;

public class LocalAudioSampleRepository {
    private static final String DEFAULT_SAVE_PATH = WorkingDirectoryManager.getInstance().createFolderInWorkingDirectoryIfNotExist("voice");

    private static final Logger logger = LogManager.getLogger(LocalAudioSampleRepository.class.getName());
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(AudioSample.class, new AudioSampleSerializer())
            .create();

    /**
     * Insertion-ordered map: putting a 51st entry evicts the oldest one inserted, so at most 50
     * samples stay cached. Keys are path strings exactly as given, so two spellings of one file
     * make separate entries.
     */
    private final Map<String, AudioSample> cache = new LinkedHashMap<String, AudioSample>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, AudioSample> eldest) {
            return size() > 50;
        }
    };

    public void create(AudioSample audioSample) {
        final String path = String.format("%s/%s.aud", DEFAULT_SAVE_PATH, audioSample.getName());
        create(audioSample, path);
    }

    /**
     * Truncating before writing stops a shorter JSON text from leaving old trailing bytes. The
     * cache is not touched, so getByPath keeps returning any instance it loaded earlier for this
     * path.
     */
    public void create(AudioSample audioSample, String path) {
        try {
            final File file = new File(path);
            final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            try {
                randomAccessFile.setLength(0);
                randomAccessFile.write(gson.toJson(audioSample).getBytes());
            } finally {
                randomAccessFile.close();
            }
        } catch (IOException e) {
            // I/O errors are only logged, and the caller gets no signal that nothing was saved.
            logger.error(ExceptionUtils.buildStackTrace(e));
        }
    }

    public AudioSample getByName(final String name) {
        final String path = String.format("%s/%s.aud", DEFAULT_SAVE_PATH, name);
        return getByPath(path);
    }

    /**
     * Synchronized because the LinkedHashMap cache is not thread-safe. Returns null when the file
     * is absent or reading fails; a hit returns the same shared instance each time.
     */
    public synchronized AudioSample getByPath(final String path) {
        AudioSample audioSample = cache.get(path);
        if (audioSample != null) {
            return audioSample;
        }

        try {
            final File file = new File(path);
            if (!file.exists()) return null;
            final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            final byte[] data;
            try {
                data = new byte[(int) randomAccessFile.length()];
                randomAccessFile.readFully(data);
            } finally {
                randomAccessFile.close();
            }
            audioSample = gson.fromJson(new String(data, StandardCharsets.UTF_8), AudioSample.class);
            // For example, ".../voice/abc.aud" yields the name "abc".
            audioSample.setName(FilenameUtils.removeExtension(file.getName()));
            audioSample.setState(AudioSampleState.Downloaded);
            cache.put(path, audioSample);
        } catch (IOException e) {
            logger.error(ExceptionUtils.buildStackTrace(e));
        }

        return audioSample;
    }

}
