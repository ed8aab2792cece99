/*
 * Loads and saves the server list as one JSON file, whose path comes from the values bundle,
 * holding an object with a servers array. getServerList reads the file and turns each entry into a
 * Server, filling recorder and gate connections from the main host and default ports when the
 * entry leaves them out. writeServerToJSON serializes a whole list back, overwriting the file.
 * removeFromFile finds an entry by host and port, drops it from the caller's list and rewrites the
 * file. Callers hold the list between reads and writes.
 */
package com.norvivex.recorder.models;

import com.gluonhq.impl.maps.ImageRetriever;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.controllers.lists.ServerListController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerListModel {
    private final static Logger LOGGER = Logger.getLogger(ServerListController.class.getName());
    /**
     * The servers, host and port key names come from the values bundle, while the other keys are
     * fixed strings.
     */
    private static final String SERVERS = Globals.VALUES_BUNDLE.getString("servers_json_key_servers");
    private static final String HOST = Globals.VALUES_BUNDLE.getString("servers_json_key_host");
    private static final String PORT = Globals.VALUES_BUNDLE.getString("servers_json_key_port");
    private static final String SERVERID = "servers_json_server_id";
    private static final String KEY = "key";
    private static final String RECORDER_HOST = "recorder_host";
    private static final String RECORDER_PORT = "recorder_port";
    private static final String GATE_HOST= "gate_host";
    private static final String GATE_PORT= "gate_port";
    private static final String KENWOOD= "is_kenwood";
    private static final String TILE_SOURCE= "tile_source";
    /**
     * If the file is missing, an empty servers file is written and an empty list returned; a
     * failure of that write is only reported, and the empty list is still returned.
     */
    public List<Server> getServerList() {
        List<Server> result = new ArrayList<>();
        Path currentRelativePath = Paths.get(Globals.VALUES_BUNDLE.getString("path_servers_json"));
        String path = currentRelativePath.toAbsolutePath().toString();
        File file = new File(path);
        if (file.exists()) {
            return getServerListFromJSON(readJSONFromFile(path));
        }
        //create file
        writeServerToJSON(new ArrayList<>());
        return result;
    }

    /**
     * Replaces the whole file with the given list and returns false after logging and notifying on
     * IOException. A non-numeric gate port makes Integer.parseInt throw NumberFormatException,
     * which this catch does not handle.
     */
    public boolean writeServerToJSON(List<Server> readServerList) {
        Path filePath = Paths.get(Globals.VALUES_BUNDLE.getString("path_servers_json"));
        try (FileWriter file = new FileWriter(filePath.toString())) {
            file.write(getServersJSONFromList(readServerList).toString());
            return true;
        } catch (IOException e) {
            LOGGER.severe(String.format("Failed to writeGPS a server to json file. %s", e.getMessage()));
            Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("write_server_to_json"), e);
            return false;
        }
    }

    /**
     * Changes the caller's list in place. The file is rewritten even when no match is found, with
     * the list unchanged.
     */
    public void removeFromFile(List<Server> readServerList, Server server) {
        int index = findIndexServer(readServerList, server);
        if (index >= 0) {
            readServerList.remove(index);
        }
        writeServerToJSON(readServerList);
    }

    /**
     * Matches only on host and port, ignoring key and other settings, and returns the first match
     * or -1.
     */
    public int findIndexServer(List<Server> serverList, Server server) {
        for (int i = 0; i < serverList.size(); i++) {
            Server readServer = serverList.get(i);
            if (server.getHost().equals(readServer.getHost()) && server.getPort()==readServer.getPort()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lines are joined without separators. An unreadable file is reported and yields an empty
     * object, which getServerListFromJSON turns into an empty list; text that is not valid JSON
     * throws JSONException to the caller.
     */
    private JSONObject readJSONFromFile(String path) {
        StringBuilder responseStrBuilder = new StringBuilder();
        try (Stream<String> stream = Files.lines(Paths.get(path))) {
            stream.forEach(responseStrBuilder::append);
        } catch (IOException e) {
            LOGGER.severe(String.format("Failed to read json file %s. %s", path, e.getMessage()));
            Globals.NOTIFICATION_MANAGER.error(String.format("%s %s.",
                    Globals.NOTIFICATION_BUNDLE.getString("read_json"), path),
                    e);
        }

        if (responseStrBuilder.toString().trim().length() > 0) {
            return new JSONObject(responseStrBuilder.toString());
        } else {
            return new JSONObject();
        }
    }

    /**
     * A missing port reads as 0 and a missing host or key as an empty string. Without a tile
     * source, the second entry of ImageRetriever.admissibleTileSources is used.
     */
    private List<Server> getServerListFromJSON(JSONObject jsonObject) {
        List<Server> resultServerList = new ArrayList<>();

        if (jsonObject.has(SERVERS)) {
            JSONArray jsonArray = jsonObject.getJSONArray(SERVERS);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject serverJSON = jsonArray.getJSONObject(i);
                Server server = new Server();
                server.setHost(getJSONString(serverJSON,HOST));
                server.setPort(getJSONInt(serverJSON,PORT, 0));
                if(serverJSON.has(KENWOOD)) {
                    server.setKenwood(serverJSON.getBoolean(KENWOOD));
                }
                if(serverJSON.has(TILE_SOURCE)){
                    server.setTileSource(getJSONString(serverJSON,TILE_SOURCE));
                }else{
                    server.setTileSource(ImageRetriever.admissibleTileSources[1]);
                }
                server.setKey(getJSONString(serverJSON,KEY));

                //if kw
                if(server.isKenwood()){
                    // Kenwood servers use the main host and port for both recorder and gate,
                    // ignoring any recorder or gate keys in the entry.
                    server.setRecorderHost(getJSONString(serverJSON,HOST));
                    server.setRecorderPort(getJSONInt(serverJSON, PORT, 0));
                    server.setGateHost(getJSONString(serverJSON,HOST));
                    server.setGatePort(""+getJSONInt(serverJSON, PORT, 0));
                }else{
                    // Other servers take each value from its own key, else the main host and the
                    // default ports. An entry with only host and port gets recorder port
                    // DEFAULT_RECORDER_PORT and gate port as the text of DEFAULT_GATE_PORT.
                    // recorder_host and gate_host are read with getString directly, so a
                    // non-string value throws instead of falling back.
                    server.setRecorderHost(serverJSON.has(RECORDER_HOST)? serverJSON.getString(RECORDER_HOST): getJSONString(serverJSON, HOST));
                    server.setRecorderPort(serverJSON.has(RECORDER_PORT)? getJSONInt(serverJSON,RECORDER_PORT,Globals.DEFAULT_RECORDER_PORT) : Globals.DEFAULT_RECORDER_PORT);
                    server.setGateHost(serverJSON.has(GATE_HOST)? serverJSON.getString(GATE_HOST) : getJSONString(serverJSON, HOST));
                    server.setGatePort(""+(serverJSON.has(GATE_PORT)? getJSONInt(serverJSON,GATE_PORT,Globals.DEFAULT_GATE_PORT) : Globals.DEFAULT_GATE_PORT));
                }

                resultServerList.add(server);
            }
        }
        return resultServerList;
    }

    /**
     * Returns an empty string when the key is absent or reading it throws, printing the stack
     * trace in the latter case.
     */
    public String getJSONString(JSONObject jsObject, String key) {
        try {
            if (!jsObject.has(key)) return "";
            return jsObject.getString(key);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Returns def when the key is absent or cannot be read as an int, printing the stack trace in
     * the latter case.
     */
    public Integer getJSONInt(JSONObject jsObject, String key,Integer def) {
        try {
            if (!jsObject.has(key)) return def;
            return jsObject.getInt(key);
        } catch (Exception ex) {
            ex.printStackTrace();
            return def;
        }
    }

    /**
     * Host, port, key, Kenwood flag and tile source are written. Recorder and gate settings are
     * written for other servers where they differ from what the read falls back to, so a plain
     * entry stays plain.
     */
    private JSONObject getServersJSONFromList(List<Server> serverList) {
        JSONArray jsonArrayServers = new JSONArray();
        serverList.forEach(server -> {
            JSONObject serverJSON = new JSONObject();
            serverJSON.put(HOST, server.getHost());
            serverJSON.put(PORT, server.getPort());
            serverJSON.put(KEY, server.getKey());
            serverJSON.put(KENWOOD, server.isKenwood());
            serverJSON.put(TILE_SOURCE, server.getTileSource());
            if (!server.isKenwood()) {
                if (!server.getRecorderHost().equals(server.getHost())) serverJSON.put(RECORDER_HOST, server.getRecorderHost());
                if (server.getRecorderPort() != Globals.DEFAULT_RECORDER_PORT) serverJSON.put(RECORDER_PORT, server.getRecorderPort());
                if (!server.getGateHost().equals(server.getHost())) serverJSON.put(GATE_HOST, server.getGateHost());
                // The gate port is kept as text on Server but written as a JSON number, which
                // getJSONInt reads back on the next load.
                if (!server.getGatePort().equals("4000")) serverJSON.put(GATE_PORT, Integer.parseInt(server.getGatePort()));
            }
            jsonArrayServers.put(serverJSON);
        });
        // Wraps the array under the servers key, the same key getServerListFromJSON looks for.
        return new JSONObject().put(SERVERS, jsonArrayServers);
    }
}
