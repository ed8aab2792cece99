/*
 * Holds the settings for one server and derives endpoints and credentials from them. The recorder
 * host, gate host and gate port getters fall back to the main host or to fixed defaults when their
 * own value was never set. getRecorderPort falls back to Globals.DEFAULT_RECORDER_PORT.
 * getGateAuth builds a JSON credential from the stored ids and password, and getGateAuthToken
 * chooses between a key-based token and a stored token according to a boolean flag.
 */
package com.norvivex.recorder.data;

import com.norvivex.recorder.Globals;

import org.json.JSONArray;
import org.json.JSONObject;

public class Server {
    private String host;
    private Integer port;
    private int serverId;
    private int userId;
    private String recorderHost;
    /**
     * Boxed so that null can mark the value as not set; getRecorderPort relies on that null to
     * choose the default.
     */
    private Integer recorderPort;
    private String gateHost;
    private String gatePort;
    private String password;
    private String gateAuthToken;
    private boolean isRecording;
    private boolean isRecordingGPS;
    private String key;
    private boolean isKenwood = false;
    private String tileSource;

    /**
     * For example, after setHost("a") alone this returns "a"; once setRecorderHost("b") is called
     * it returns "b".
     */
    public String getRecorderHost() {
        return (recorderHost != null) ? recorderHost : host;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setRecorderHost(String recorderHost) {
        this.recorderHost = recorderHost;
    }

    public int getRecorderPort() {
        return (recorderPort != null) ? recorderPort : Globals.DEFAULT_RECORDER_PORT;
    }

    public void setRecorderPort(int recorderPort) {
        this.recorderPort = recorderPort;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getGateHost() {
        return (gateHost != null) ? gateHost : host;
    }

    public void setGateHost(String gateHost) {
        this.gateHost = gateHost;
    }

    /**
     * The gate port is kept as text, and "4000" is returned until a port is set.
     */
    public String getGatePort() {
        return (gatePort != null) ? gatePort : "4000";
    }

    public void setGatePort(String gatePort) {
        this.gatePort = gatePort;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean recording) {
        this.isRecording = recording;
    }

    public boolean isRecordingGPS() {
        return isRecordingGPS;
    }

    public void setRecordingGPS(boolean recordingGPS) {
        this.isRecordingGPS = recordingGPS;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Builds a new JSON string on each call with the keys id, password, server_id and roles. The
     * roles array always holds the same three entries, and the ids are 0 if their setters were
     * never called.
     */
    public String getGateAuth() {

        JSONObject data = new JSONObject();
        data.put("id", userId);
        data.put("password", password);
        data.put("server_id", serverId);

        JSONArray roles = new JSONArray();
        roles.put("user").put("service").put("dispatcher");
        data.put("roles", roles);

        return data.toString();
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getGateAuthToken() {
        // When the flag is set, this returns "Internal " followed by the key (key "k1" gives
        // "Internal k1") and ignores gateAuthToken. Otherwise it returns the stored token, which
        // may be null.
        return isKenwood ? String.format("Internal %s", key) : gateAuthToken;
    }

    public void setGateAuthToken(String gateAuthToken) {
        this.gateAuthToken = gateAuthToken;
    }

    public boolean isKenwood() {
        return isKenwood;
    }

    public void setKenwood(boolean kenwood) {
        this.isKenwood = kenwood;
    }

    public String getTileSource() {
        return tileSource;
    }

    public void setTileSource(String tileSource) {
        this.tileSource = tileSource;
    }
}
