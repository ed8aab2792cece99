/*
 * Builds the map screen as an AnchorPane. The OnmapPanel is stretched to all four edges, and a
 * narrow, initially hidden panel lists users whose positions were not found. The ListView is
 * created here and handed to OnmapPanel, which fills it and toggles its parent. The start centre
 * and zoom come from OnmapSettings, and the current centre and zoom are written back after each
 * scroll and after each mouse release on the map.
 */
package com.norvivex.recorder.gui.controllers.onmap;

import com.gluonhq.maps.MapPoint;
import com.gluonhq.maps.MapView;
import com.norvivex.recorder.data.Server;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import norvivex.dc.core.NorvivexDC;

public class OnmapPanelController extends AnchorPane implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(OnmapPanelController.class.getName());
    /**
     * Static, so every controller instance reads and writes the same settings object.
     */
    private static OnmapSettings settings = NorvivexDC.SETTINGS.getSettings(OnmapSettings.class);

    private OnmapPanel onmapPanel;
    /**
     * Initialised before the constructor body runs, so OnmapPanel receives a ready ListView.
     */
    private ListView<String> unknownList = new ListView<>();

    public OnmapPanelController(Server server) {
        onmapPanel = new OnmapPanel(server, unknownList);
        initMap();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    public void initMap() {

        MapPoint startPoint = new MapPoint(settings.getLattitude(), settings.getLongitude());

        Pane panel = this;
        panel.getStylesheets().add("/style/Timeline.css");

        Label unknownCaption = new Label(" Unknown positions:");
        unknownCaption.setStyle("-fx-font-weight: bold");

        VBox unknownPanel = new VBox();
        unknownPanel.setMaxWidth(140.0);
        unknownPanel.setPrefWidth(140.0);
        // Stays hidden until processGpsData finds users without positions.
        unknownPanel.setVisible(false);
        unknownPanel.getChildren().add(unknownCaption);
        unknownPanel.getChildren().add(unknownList);

        // The map is added first, so the unknown panel is drawn on top of it.
        panel.getChildren().add(onmapPanel);
        panel.getChildren().add(unknownPanel);


        onmapPanel.setCenter(startPoint);
        onmapPanel.setZoom(settings.getZoom());


        AnchorPane.setTopAnchor(onmapPanel, 0.0);
        AnchorPane.setBottomAnchor(onmapPanel, 0.0);
        AnchorPane.setLeftAnchor(onmapPanel, 0.0);
        AnchorPane.setRightAnchor(onmapPanel, 0.0);

        // Scrolling covers zoom changes and mouse release covers the end of a drag; both store the
        // view.
        onmapPanel.addEventHandler(ScrollEvent.SCROLL, event -> savePosition(onmapPanel));
        onmapPanel.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> savePosition(onmapPanel));

    }

    /**
     * Stores the base map's live centre, not startPoint, together with the current zoom.
     */
    private void savePosition(MapView view) {
        final MapPoint mapPoint = new MapPoint(
                view.getBaseMap().centerLat().doubleValue(),
                view.getBaseMap().centerLon().doubleValue()
        );
        settings.writePropertiesAsJSON(
                mapPoint.getLatitude(),
                mapPoint.getLongitude(),
                view.getZoom()
        );
    }

    public OnmapPanel getOnmapPanel() {
        return onmapPanel;
    }

}
