/*
 * Parses a JSON response into an observable list of users for JavaFX views. The array under the
 * bundle's users key is walked in order, and each element becomes a User holding only id, name and
 * server id. Entries whose name is exactly "recorder" are dropped. A missing key or wrong type
 * raises the org.json exception and aborts the whole list.
 */
package com.norvivex.recorder.operations;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.User;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetUsers {

    public @NotNull ObservableList<User> getUsers(String resultJSON) {

        ObservableList<User> result = FXCollections.observableArrayList();
        JSONObject usersJSON = new JSONObject(resultJSON);

        JSONArray usersJSONArray = usersJSON.getJSONArray(Globals.VALUES_BUNDLE.getString("user_json_key_users"));
        for (int i = 0; i < usersJSONArray.length(); i++) {
            JSONObject jsonObject = usersJSONArray.getJSONObject(i);
            User user = createSimple(jsonObject);

            // The comparison is case-sensitive, and putting the literal first avoids a
            // NullPointerException on a null name.
            if (!("recorder".equals(user.getName()))) {
                result.add(user);
            }
        }
        return result;
    }

    private @NotNull User createSimple(JSONObject jsonObject) {
        User user = new User();
        user.setUserId(jsonObject.getInt(Globals.VALUES_BUNDLE.getString("user_json_key_id")));
        user.setName(jsonObject.getString(Globals.VALUES_BUNDLE.getString("user_json_key_name")));
        user.setServerId(jsonObject.getLong(Globals.VALUES_BUNDLE.getString("user_json_key_server_id")));
        return user;
    }
}
