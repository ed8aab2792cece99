/*
 * Converts an AudioSample to and from a Gson JSON object with three fields: "audio" as one Base64
 * string per packet, "duration" as formatted date text and "audioLen" as a number. Name, state,
 * call type and callbacks are not written. Reading builds the sample through the audioLen
 * constructor, so the state is Initialization and the derived duration is then overwritten by the
 * stored one. Both directions share one SimpleDateFormat, which is not thread-safe, so each use
 * locks on it.
 */
package norvivex.plugins.record.audio.sample;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class AudioSampleSerializer  implements JsonSerializer<AudioSample>, JsonDeserializer<AudioSample> {

    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");

    @Override
    public JsonElement serialize(AudioSample src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();

        result.add("audio", serializeAudioData(src));
        synchronized (DATE_FORMAT) {
            result.addProperty("duration", DATE_FORMAT.format(src.getDuration()));
        }
        result.addProperty("audioLen", src.getAudioLen());

        return result;
    }

    @Override
    public AudioSample deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();
        long audioLen = jsonObject.getAsJsonPrimitive("audioLen").getAsLong();
        final AudioSample result = new AudioSample(audioLen);
        result.setAudio(deserializeAudio(jsonObject));
        try {
            synchronized (DATE_FORMAT) {
                result.setDuration(DATE_FORMAT.parse(jsonObject.getAsJsonPrimitive("duration").getAsString()));
            }
            return result;
        } catch (ParseException pe) {
            // Wraps the parse failure so that Gson callers get a single exception type for any
            // malformed input.
            throw new JsonParseException(pe);
        }
    }

    private List<byte[]> deserializeAudio(JsonObject jsonObject) {
        List<byte[]> audioData = new ArrayList<>();
        final JsonArray audio = jsonObject.getAsJsonArray("audio");
        // A missing "audio" field yields an empty list rather than null, so addAudio works on the
        // result.
        if (audio != null) {
            for (JsonElement jsonElement : audio) {
                String asString = jsonElement.getAsString();
                audioData.add(Base64.decodeBase64(asString));
            }
        }
        return audioData;
    }

    private JsonArray serializeAudioData(AudioSample src) {
        JsonArray array = new JsonArray();
        // A null sample or a null packet list is written as an empty array, which reads back as an
        // empty list.
        if (src != null && src.getAudio() != null) {
            for (byte[] bytes : src.getAudio()) {
                String string =  Base64.encodeBase64String(bytes);
                array.add(new JsonPrimitive(string));
            }
        }
        return array;
    }

}
