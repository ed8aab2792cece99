/*
 * Drives a server form view: it fills the fields from a Server, checks them, builds a new Server
 * and shows error text in the form's attention label. getServerOrShowError checks the host, then
 * the port, then the key, so only the first failing field is reported, and it builds a Server only
 * after all three pass. The cancel button closes whatever window holds the form. The save button
 * gets no handler here and is only handed out through getSaveButton.
 */
package com.norvivex.recorder.gui.ServerForm;

import com.norvivex.recorder.data.Server;

import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Class presenting a server form
 */
public class ServerFormController {
    /**
     * Field initializers run in declaration order, so serverFormView must come before the two
     * button fields that read from it.
     */
    private ServerFormView serverFormView = new ServerFormView();
    private Button saveButton = serverFormView.getSaveButton();
    private Button cancelButton = serverFormView.getCancelButton();


    public ServerFormController(){
        // The label starts hidden and becomes visible only through attentionLabelMessage.
        serverFormView.getAttentionLabel().setVisible(false);

        //control cancel button
        cancelButton.setOnMouseClicked((MouseEvent t) -> {
            // The window is looked up at click time because the form has no scene until it is
            // placed in one.
            Stage stage = (Stage) cancelButton.getScene().getWindow();
            stage.close();
        });

    }

    public ServerFormView getServerFormView(){
        return serverFormView;
    }

    public void setServer(Server server) {
        serverFormView.setTextFieldRecorderServer(server.getHost());
        serverFormView.setTextFieldRecorderPort(String.valueOf(server.getPort()));
        serverFormView.setKeyTextFieldServer(server.getKey());
        serverFormView.setCheckBoxIsKenwood(server.isKenwood());
        serverFormView.setSelectedTileSource(server.getTileSource());

    }

    /**
     * Returns null whenever a check fails, after putting the matching message in the attention
     * label, so callers must test for null.
     */
    public  Server getServerOrShowError() {
        Server server = null;
        if(!isRecorderServerFieldValueValid())
            this.attentionLabelMessage("recorder_server_error");
        else if(!isPortFieldValueValid())
            this.attentionLabelMessage("port_error");
        else if(!isKeyValueValid())
            this.attentionLabelMessage("key_error");
        else {
            server = getServer();
        }
        return server;
    }

    private Server getServer() {
        Server server = new Server();
        server.setHost(serverFormView.getTextFieldRecorderServer().getText());
        // When reached from getServerOrShowError, parseInt cannot fail here because the port text
        // was already checked to be four or five digits.
        server.setPort(Integer.parseInt(serverFormView.getTextFieldRecorderPort().getText()));
        server.setKey(serverFormView.getKeyTextFieldServer().getText());
        server.setKenwood(serverFormView.getIsKenwoodCheckBox().isSelected());
        // If nothing is selected in the combo box, the tile source is null.
        server.setTileSource(serverFormView.getTileSourcesComboBox().getSelectionModel().getSelectedItem());
        return server;
    }

    public Button getSaveButton() {
        return saveButton;
    }

    /**
     * An unknown key leaves the label's previous text in place, but the label is still made
     * visible.
     */
    public void attentionLabelMessage(String error){
        switch(error){
            case "save_error":
                serverFormView.getAttentionLabel().setText("saving error \n please connect with Norvivex team");
                break;
            case "server_exist":
                serverFormView.getAttentionLabel().setText("server exist");
                break;
            case "key_error":
                serverFormView.getAttentionLabel().setText("key error");
                break;
            case "recorder_server_error":
                serverFormView.getAttentionLabel().setText("T.Recorder server error");
                break;
            case "lion_server_error":
                serverFormView.getAttentionLabel().setText("T.Lion server error");
                break;
            case "port_error":
                serverFormView.getAttentionLabel().setText("port error");
                break;
            case "username_error":
                serverFormView.getAttentionLabel().setText("login error");
                break;
            case "password_error":
                serverFormView.getAttentionLabel().setText("password error");
                break;
        }
        serverFormView.getAttentionLabel().setVisible(true);
    }

    /**
     * Accepts only four or five digits with a value up to 65535. For example, "8080" passes, "80"
     * fails as too short and "70000" fails as too large.
     */
    private boolean isPortFieldValueValid(){
        return serverFormView.getTextFieldRecorderPort().getText().matches("[0-9]+") &&
                (serverFormView.getTextFieldRecorderPort().getText().length() == 5 || serverFormView.getTextFieldRecorderPort().getText().length() == 4) &&
                Integer.parseInt(serverFormView.getTextFieldRecorderPort().getText()) <= 65535;
    }

    private boolean isRecorderServerFieldValueValid(){
        // String.matches must match the whole text. It needs at least two dot-separated labels of
        // lowercase letters, digits and hyphens, none starting with a hyphen, so a bare name
        // without a dot, or any uppercase letter, fails.
        return serverFormView.getTextFieldRecorderServer().getText().matches("([a-z0-9][a-z0-9\\-]*\\.)+[a-z0-9][a-z0-9\\-]*");
    }

    private boolean isKeyValueValid(){
        return !serverFormView.getKeyTextFieldServer().getText().isEmpty();
    }
}
