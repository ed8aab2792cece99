/*
 * Builds the form for entering a recorder server's address, port, key, Kenwood flag and map tile
 * source. It is laid out as a heading, a one-tab pane of input rows, and a bottom strip holding an
 * attention label with save and cancel buttons. The constructor must create the buttons before the
 * bottom strip that places them, and the text fields before their prompt texts are set. The form
 * holds no save or cancel logic: callers fill and read the controls through the setters and
 * getters and attach handlers to the exposed buttons. Both the checkbox's action handler and
 * setCheckBoxIsKenwood keep the Kenwood checkbox and the tile source row in step.
 */
package com.norvivex.recorder.gui.ServerForm;

import com.gluonhq.impl.maps.ImageRetriever;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.ButtonFactory;

import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;

public class ServerFormView extends BorderPane
{
    private Button saveButton;
    private Button cancelButton;
    private Label attentionLabel;

    private TextField textFieldRecorderPort;
    private TextField textFieldRecorderServer;
    private TextField keyTextFieldServer;
    private CheckBox isKenwoodCheckBox;
    private ComboBox<String> mapSourceComboBox;

    public ServerFormView()
    {
        // Created before createBottomView runs, because that method reads these two fields to fill
        // the button row.
        saveButton = new ButtonFactory().createFloatButton("SAVE", "saveServerButton");
        cancelButton = new ButtonFactory().createFloatButton("CANCEL", "cancelServerButton");
        VBox topVBox = createTop();
        VBox centerVBox = createCenter();
        VBox bottomVBox = createBottomView();

        // Must come after createCenter, which creates the three text fields that receive prompt
        // texts here.
        handleTextFields();

        setTop(topVBox);
        setCenter(centerVBox);
        setBottom(bottomVBox);

        setId("BorderPaneAddServer");
        getStylesheets().add("/style/AddServer.css");
    }

    private VBox createTop()
    {
        VBox vBox = new VBox();
        VBox.setVgrow(vBox, Priority.ALWAYS);

        vBox.setId("topVBox");

        Label label = new Label("Add");
        label.setId("addServerLabel");
        vBox.getChildren().add(label);

        return vBox;
    }

    private VBox createCenter()
    {
        VBox vBox = new VBox();
        VBox.setVgrow(vBox, Priority.ALWAYS);

        vBox.setId("centerVBox");

        Tab recorderTab = new Tab("T.RECORDER");
        VBox recorderTabView = createRecorderTabView();
        recorderTab.setContent(recorderTabView);

        TabPane tabPane = new TabPane(recorderTab);
        // Tabs cannot be closed, so the single recorder tab always stays in place.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        vBox.getChildren().addAll(tabPane);

        return vBox;
    }

    private VBox createRecorderTabView()
    {
        VBox textFieldsVBox = new VBox();
        textFieldsVBox.setId("textFieldsVBox");
        VBox.setVgrow(textFieldsVBox, Priority.ALWAYS);

        textFieldRecorderServer = new TextField();
        textFieldRecorderServer.setId("textFieldRecorderServer");
        textFieldRecorderPort = new TextField();
        textFieldRecorderPort.setId("textFieldRecorderPort");
        keyTextFieldServer = new TextField();
        keyTextFieldServer.setId("textFieldRecorderPort");
        isKenwoodCheckBox = new CheckBox("Kenwood server");
        // The choices come from the map library's list of tile sources, and none is selected until
        // setSelectedTileSource finds a match.
        mapSourceComboBox = new ComboBox<>(FXCollections.observableArrayList(ImageRetriever.admissibleTileSources));

        HBox serverTextFieldHBox = createTextFieldHBox("serverTextFieldHBox", "serverIconVBox", "serverIcon",
                Globals.VALUES_BUNDLE.getString("icon_server_svg"), textFieldRecorderServer);
        HBox portTextFieldHBox = createTextFieldHBox("portTextFieldHBox", "portIconVBox", "portIcon",
                Globals.VALUES_BUNDLE.getString("icon_port_svg"), textFieldRecorderPort);
        // The key row reuses the port row's ids, so stylesheet rules keyed to those ids style both
        // rows alike.
        HBox keyTextFieldHBox = createTextFieldHBox("portTextFieldHBox", "portIconVBox", "portIcon",
                Globals.VALUES_BUNDLE.getString("icon_key"), keyTextFieldServer);
        HBox isKenwoodCheckBoxHBox = createCheckBoxHBox("checkBoxHBox", isKenwoodCheckBox);
        // The label and combo box share their own VBox so they can be shown or hidden together,
        // and setCheckBoxIsKenwood reaches this row as the combo box's parent.
        final VBox mapSourceComboBoxRow = new VBox();
        mapSourceComboBoxRow.setId("comboBoxTileSource");
        mapSourceComboBoxRow.getChildren().addAll(new Label(Globals.VALUES_BUNDLE.getString("map_tile_source")), mapSourceComboBox);

        textFieldsVBox.getChildren().addAll(serverTextFieldHBox, portTextFieldHBox, keyTextFieldHBox, isKenwoodCheckBoxHBox, mapSourceComboBoxRow);
        // The tile source selection is hidden for Kenwood servers
        isKenwoodCheckBox.onActionProperty().setValue(event -> mapSourceComboBoxRow.setVisible(!isKenwoodCheckBox.isSelected()));
        return textFieldsVBox;
    }

    private HBox createCheckBoxHBox(String hBoxId, CheckBox checkBox)
    {
        HBox checkBoxHBox = new HBox();
        checkBoxHBox.setId(hBoxId);
        HBox.setHgrow(checkBoxHBox, Priority.ALWAYS);

        checkBoxHBox.getChildren().add(checkBox);
        return checkBoxHBox;
    }

    private HBox createTextFieldHBox(String mainHBoxId, String iconVBoxId, String iconSVGid, String iconSVG, TextField textField)
    {
        HBox textFieldHBox = new HBox();
        textFieldHBox.setId(mainHBoxId);
        HBox.setHgrow(textFieldHBox, Priority.ALWAYS);

        VBox iconVBox = new VBox();
        iconVBox.setId(iconVBoxId);
        // The icon's shape is the SVG path string passed in, which the callers read from the
        // values bundle.
        SVGPath loginIcon = new SVGPath();
        loginIcon.setId(iconSVGid);
        loginIcon.setContent(iconSVG);
        iconVBox.getChildren().add(loginIcon);

        textFieldHBox.getChildren().addAll(iconVBox, textField);
        return textFieldHBox;
    }

    private VBox createBottomView()
    {
        VBox vBox = new VBox();
        VBox.setVgrow(vBox, Priority.ALWAYS);

        attentionLabel = new Label();
        attentionLabel.setId("attentionLabel");
        HBox attentionHBox = new HBox();
        HBox.setHgrow(attentionHBox, Priority.ALWAYS);
        attentionHBox.setId("attentionHBox");
        attentionHBox.getChildren().add(attentionLabel);

        HBox buttonHBox = new HBox();
        HBox.setHgrow(buttonHBox, Priority.ALWAYS);
        buttonHBox.setId("buttonHBox");
        // Save appears to the left of cancel because it is added first.
        buttonHBox.getChildren().addAll(saveButton, cancelButton);

        vBox.getChildren().addAll(attentionHBox, buttonHBox);

        return vBox;
    }

    public Button getSaveButton()
    {
        return saveButton;
    }

    public Button getCancelButton()
    {
        return cancelButton;
    }

    public Label getAttentionLabel()
    {
        return attentionLabel;
    }

    public void setTextFieldRecorderPort(String text)
    {
        textFieldRecorderPort.setText(text);
    }

    public void setTextFieldRecorderServer(String text)
    {
        textFieldRecorderServer.setText(text);
    }

    public void setCheckBoxIsKenwood(boolean isKenwood)
    {
        // Setting the selection from code does not fire the checkbox's action event, so this
        // method sets the tile source row's visibility itself; getParent returns the VBox row
        // built in createRecorderTabView. For example, passing true ticks the box and hides the
        // row.
        isKenwoodCheckBox.setSelected(isKenwood);
        getTileSourcesComboBox().getParent().setVisible(!isKenwood);
    }

    public TextField getTextFieldRecorderPort()
    {
        return textFieldRecorderPort;
    }

    public TextField getTextFieldRecorderServer()
    {
        return textFieldRecorderServer;
    }

    public TextField getKeyTextFieldServer()
    {
        return keyTextFieldServer;
    }

    public CheckBox getIsKenwoodCheckBox()
    {
        return isKenwoodCheckBox;
    }

    public void setKeyTextFieldServer(String text)
    {
        keyTextFieldServer.setText(text);
    }

    private void handleTextFields()
    {
        textFieldRecorderServer.setPromptText(Globals.STRINGS_BUNDLE.getString("label_enter_server"));
        textFieldRecorderPort.setPromptText(Globals.STRINGS_BUNDLE.getString("label_enter_port"));
        keyTextFieldServer.setPromptText(Globals.STRINGS_BUNDLE.getString("label_key"));
    }

    public void setSelectedTileSource(String tileSource)
    {
        // Selects the first item equal to tileSource and stops the loop there. If nothing matches,
        // which includes a null argument, the current selection is left unchanged. For example,
        // with items A, B and C and the argument B, B is selected.
        for (String item : mapSourceComboBox.getItems())
        {
            if (item.equals(tileSource))
            {
                mapSourceComboBox.getSelectionModel().select(item);
                break;
            }
        }
    }

    public ComboBox<String> getTileSourcesComboBox()
    {
        return mapSourceComboBox;
    }
}
