/*
 * Keeps application settings as a JSON object loaded once from Properties.json in the working
 * directory. The constructor reads the file, falling back to an empty object when it cannot be
 * read. Reads are served from memory, and each put rewrites the whole file from the in-memory
 * object.
 */
package norvivex.settings;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONObject;

import norvivex.Globals;

public class JsonSettingsProvider implements ISettingsProvider {

    private static final String PROPERTIES_FILENAME = "Properties.json";
    private static final Logger LOGGER = Logger.getLogger(JsonSettingsProvider.class.getName());
    private JSONObject properties;
    private Connection dbConnection;

    public JsonSettingsProvider() {
        init();
    }

    private void init() {
        String path = getSettingsFilaneme();
        StringBuilder responseStrBuilder = new StringBuilder();

        // read properties from the json file
        try (Stream<String> stream = Files.lines(Paths.get(path))) {

            // Lines are concatenated with no separator; JSON uses line breaks only as whitespace
            // between tokens, so the parsed object is the same.
            stream.forEach(responseStrBuilder::append);
        } catch (IOException e) {
            LOGGER.severe(String.format("Failed to read json file %s. %s",  path, e.getMessage()));
            Globals.NOTIFICATION_MANAGER.error(String.format("%s %s.",
                Globals.NOTIFICATION_BUNDLE.getString("read_json"), path), e);

            // A missing or unreadable file yields an empty settings object, so every lookup
            // returns null until something is put.
            responseStrBuilder = new StringBuilder("{}");
        }

        // Content that is not valid JSON is not caught here, so the JSONObject exception
        // propagates out of the constructor.
        this.properties = new JSONObject(responseStrBuilder.toString());
    }


    public String getSettingsFilaneme() {

        Path currentRelativePath = Paths.get(PROPERTIES_FILENAME);

        return currentRelativePath.toAbsolutePath().toString();
    }

    @Override
    public String getApplicationSetting(String key) {
        // Returns null for an absent key, which Settings turns into the registered default.
        if (this.properties.has(key)) {
            return this.properties.getString(key);
        }

        return null;
    }

    @Override
    public void putApplicationSetting(String key, String value) {
        // The in-memory value is updated before the write, so later reads still see it even if
        // saving fails.
        this.properties.put(key, value);

        Path filePath = Paths.get(PROPERTIES_FILENAME);

        // The relative name resolves against the working directory, the same file init read.
        try (FileWriter file = new FileWriter(filePath.toString())) {
            file.write(this.properties.toString());
        } catch (IOException e) {
            LOGGER.severe(String.format("Failed writePropertiesAsJSON to json file. %s", e.getMessage()));
            Globals.NOTIFICATION_MANAGER.error("Properties.json", e);
        }
    }
}
