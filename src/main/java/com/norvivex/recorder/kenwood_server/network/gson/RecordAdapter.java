/*
 * Turns one JSON object from the server into a Record by copying each known key into the matching
 * setter, only when that key is present, so absent keys leave the Record's defaults in place.
 */
package com.norvivex.recorder.kenwood_server.network.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.model.RecordStatus;

import java.lang.reflect.Type;

public class RecordAdapter implements JsonDeserializer<Record> {
    @Override
    public Record deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Record record = new Record();

        // The cast and the getAsJsonPrimitive and getAs calls throw runtime exceptions when an
        // element is not an object or a value has the wrong shape, for example a non-numeric id.
        // processJson in the connection manager catches RuntimeException for this.
        JsonObject jsonObject = (JsonObject) json;

        if (jsonObject.has("id")) record.setId(jsonObject.getAsJsonPrimitive("id").getAsInt());
        if (jsonObject.has("source_id")) record.setSourceId(jsonObject.getAsJsonPrimitive("source_id").getAsInt());
        if (jsonObject.has("destination_id")) record.setDestinationId(jsonObject.getAsJsonPrimitive("destination_id").getAsInt());
        if (jsonObject.has("call_type")) record.setCallType(jsonObject.getAsJsonPrimitive("call_type").getAsInt());
        // Only the number 1 maps to true; 0, 2 or any other integer gives false.
        if (jsonObject.has("emergency")) record.setEmergency(jsonObject.getAsJsonPrimitive("emergency").getAsInt() == 1);
        if (jsonObject.has("update_time")) record.setUpdateTime(jsonObject.getAsJsonPrimitive("update_time").getAsString());
        if (jsonObject.has("begin_time")) record.setBeginTime(jsonObject.getAsJsonPrimitive("begin_time").getAsLong());
        if (jsonObject.has("end_time")) record.setEndTime(jsonObject.getAsJsonPrimitive("end_time").getAsLong());
        if (jsonObject.has("duration")) record.setDuration(jsonObject.getAsJsonPrimitive("duration").getAsLong());
        if (jsonObject.has("status"))
            record.setStatus(RecordStatus.getStatus(jsonObject.getAsJsonPrimitive("status").getAsString()));

        return record;
    }
}
