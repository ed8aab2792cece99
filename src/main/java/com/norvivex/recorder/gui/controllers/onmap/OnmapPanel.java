/*
 * Shows, for one selected event, where each user involved in it was at the time the event started.
 * newViewLayer collects the user ids from the event's call or record, then asks the connection
 * manager for their GPS positions over a time window around the start. processGpsData keeps the
 * reading closest in time for each user, lists the users who have no reading, and swaps in a new
 * pin layer on the FX thread. customLayer is the state these methods share: every refresh removes
 * the current layer and installs a replacement.
 */
package com.norvivex.recorder.gui.controllers.onmap;

import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.Position;
import com.gluonhq.charm.down.plugins.PositionService;
import com.gluonhq.maps.MapPoint;
import com.gluonhq.maps.MapView;
import com.gluonhq.maps.demo.PoiLayer;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.controllers.userdata.tabs.messages.MessagePopup;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Popup;
import javafx.util.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnmapPanel extends MapView {
    private static final Logger LOGGER = Logger.getLogger( OnmapPanel.class.getName() );

    /**
     * Marker for the device's own position; positionLayer creates it and its listener moves it in
     * place.
     */
    private MapPoint mapPoint;
    /**
     * Layer currently on the map; it is replaced on each refresh and set to null when the server
     * returns no positions.
     */
    private PoiLayer customLayer = null;
    /**
     * Drawn when a user's reading is within two minutes of the event start.
     */
    private final Image pinImage = new Image("/draw/map_pin.png");
    /**
     * Drawn when a user's reading is more than two minutes away from the event start.
     */
    private final Image pinImageLastPosition = new Image("/draw/map_pin_prev_my.png");
    private Server server;
    /**
     * Owned by OnmapPanelController; processGpsData fills it and shows or hides its parent panel.
     */
    private ListView<String> unknownList ;

    public OnmapPanel(Server server, ListView<String> unknownList) {
        this.server = server;
        this.unknownList = unknownList;

        init();
    }

    /**
     * Called from the constructor, so the first customLayer is the device-position layer, and the
     * first event refresh removes it.
     */
    public void init() {
        customLayer = positionLayer();
        addLayer(customLayer);
    }

    class UserRec {
        int id;
        String name;
    }

    /**
     * Does nothing unless the first item of the timeline-map panel is an OnmapPanelController. A
     * null eventRow clears the map by swapping in an empty PoiLayer.
     */
    public void newViewLayer(EventRow eventRow) {
        if (!(Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController().getItems().get(0) instanceof OnmapPanelController)) return;

        int serverId = UserDataUtils.getServerIdFromGateAuthString(server.getGateAuth());
        // A set removes duplicates, so an individual call whose sender and user are the same
        // person yields one id.
        Set<Integer> userIds = new HashSet();
        if (eventRow == null) {
            Platform.runLater(() -> {
                PoiLayer newLayer = new PoiLayer();
                removeLayer(customLayer);
                customLayer = newLayer;
                addLayer(customLayer);
            });
            return;
        }
        //GroupCall / IndividualCall / EmergencyCall / JournalRecord.
        if (eventRow.getIndividualCall() != null) {
            userIds.add(eventRow.getIndividualCall().getSenderId());
            userIds.add(eventRow.getIndividualCall().getUserId());
        } else if (eventRow.getEmergencyCall() != null) {
            userIds.add(eventRow.getEmergencyCall().getSenderId());
        } else if (eventRow.getGroupCall() != null) {
            for (PTTSession item : eventRow.getGroupCall().getListeners()) {
                userIds.add(item.getUserId());
            }
        } else if (eventRow.getJournalRecord() != null) {
            userIds.add(eventRow.getJournalRecord().getUserId());
        } else {
            // An unrecognised event still sends a request, but with an empty user list.
            LOGGER.warning("Unknown type eventRow! id="+eventRow.getId()+" : "+eventRow.toString());
        }

        // The same list goes to the request and to processGpsData, which treats it as the users
        // expected to have positions.
        List<Integer> users = new ArrayList<>();
        users.addAll(userIds);
        // Positions from one day before up to one minute after the event start.
        DateRange dateRange = new DateRange(new Date(eventRow.getBeginDate().getTime() - 86400000L),
                new Date(eventRow.getBeginDate().getTime() + 60000L));

        // A failed request is logged and shown as an error, and the map is cleared; a null value is
        // handled by processGpsData as "no positions". UI changes in processGpsData go through
        // Platform.runLater.
        Globals.CONNECTION_MANAGER.getGpsData(serverId, users, dateRange, (value, exception) -> {
            // Removing customLayer leaves no event layer on the map after a failed request.
            if (exception != null) {
                LOGGER.severe(String.format("Failed to get GPS data. %s", exception.getMessage()));
                Globals.NOTIFICATION_MANAGER.error(exception);
                Platform.runLater(() -> removeLayer(customLayer));
                return;
            }
            LOGGER.info("GPSDATA: "+value);
            processGpsData(value, users, eventRow);
        });

    }





    /**
     * Map point that carries the user and the reading's time in epoch milliseconds; the time is
     * compared with the event start to choose pins and to build hints.
     */
    class NorvivexPoint extends MapPoint {
        private String userName;
        private int userId;
        private long moment;
        public NorvivexPoint(double lat, double lon, int _userId, String _userName, long time) {
            super(lat, lon);
            userId = _userId;
            userName = _userName;
            moment = time;
        }
        public String getUserName() { return userName; };
        public int getUserId() { return userId; }
        public long getMoment() { return moment; }
    }

    /**
     * Canvas used as a pin graphic, with a tooltip that appears when the mouse enters it.
     */
    class CanvasWithHint extends Canvas {
        private Tooltip tooltip;
        public CanvasWithHint(double width, double height) {
            super(width, height);
            tooltip = new Tooltip();
        }
        /**
         * Each call replaces the mouse-entered handler. The tooltip opens at the cursor's screen
         * position and a one-shot 3000 ms Timeline hides it.
         */
        public void setHint(String hint) {
            tooltip.setText(hint);
            setOnMouseEntered(e -> {
                tooltip.show(Globals.WINDOW_MANAGER.getMainWindowController(), e.getScreenX(), e.getScreenY());
                Timeline timeline = new Timeline(new KeyFrame(
                        Duration.millis(3000),
                        ae -> tooltip.hide()));
                timeline.setCycleCount(1);
                timeline.play();
            });
        }
    }

    private final Tooltip tooltipPoint = new Tooltip();

    /**
     * Every requested user starts in unpositioned and is removed once one of their readings is
     * kept. Parsing runs on the calling thread, and all scene changes are queued through
     * Platform.runLater.
     */
    private void processGpsData(String resultJSON, List<Integer> users, EventRow eventRow) {
        List<Integer> unpositioned = new ArrayList<>();
        Map<Integer,NorvivexPoint> points = new HashMap<>();
        unpositioned.addAll(users);
        if (resultJSON != null) {
            JSONObject resultObject = new JSONObject(resultJSON);
            JSONArray jsonArray = resultObject.getJSONArray("positions");
            for (Object item : jsonArray) {
                // Null and non-object array entries are skipped without error.
                if (item == null) continue;
                if (!(item instanceof JSONObject)) continue;
                JSONObject position = (JSONObject)item;
                double latitude = position.getDouble("lat");
                double longitude = position.getDouble("lon");
                // userId is boxed as an Integer, so unpositioned.remove(userId) removes that value
                // rather than the element at that index.
                Integer userId = position.getInt("user_id");
                String userName = Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController().getTimelinePanel().userNameById(userId);
                NorvivexPoint existsPoint = points.get(userId);
                Date createdAt = UserDataUtils.dateFromString(position.get("created_at").toString());
                // Keep for each user the position closest in time to the event.
                if (
                    (existsPoint == null)
                    ||
                    (
                        Math.abs(eventRow.getBeginDate().getTime()-existsPoint.getMoment()) >
                                Math.abs(eventRow.getBeginDate().getTime()-createdAt.getTime())
                    )
                ) {
                    // Example: event at 12:00:00, kept reading at 11:58:00 (120 s away), new
                    // reading at 12:00:30 (30 s away), so the new one replaces it. On a tie the
                    // reading seen first stays, because the test is a strict >.
                    unpositioned.remove(userId);
                    NorvivexPoint point = new NorvivexPoint(latitude, longitude, userId, userName, createdAt.getTime());
                    points.put(userId,point);
                }
            }

            // Names are resolved here, before runLater, so the FX-thread lambda only changes the
            // list and the layers.
            List<String> newItems = new ArrayList<>();
            for(int item:unpositioned) {
                String userName = Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController().getTimelinePanel().userNameById(item);
                newItems.add(userName);
            }

            Platform.runLater(() -> {
                unknownList.getItems().clear();
                // The panel is hidden when every user has a position.
                if (unpositioned.size()==0) {
                    unknownList.getParent().setVisible(false);
                } else {
                    unknownList.getParent().setVisible(true);
                    // 24 px per row plus 2; for three users that is 74 px.
                    int listHeight = unpositioned.size()*24+2;
                    unknownList.setMaxHeight(listHeight);
                    unknownList.setPrefHeight(listHeight);
                    unknownList.getItems().addAll(newItems);
                }
                removeLayer(customLayer);
                PoiLayer newLayer = new PoiLayer();

                for (NorvivexPoint point : points.values()) {
                    CanvasWithHint button = new CanvasWithHint(80,40);
                    GraphicsContext graphicsContext2D = button.getGraphicsContext2D();
                    // 120000 ms is two minutes. A reading taken five minutes before the start gets
                    // the previous-position pin and a hint with its time. Pins closer than that
                    // get no hint.
                    if (Math.abs(eventRow.getBeginDate().getTime()-point.getMoment()) > 120000L) {
                        graphicsContext2D.drawImage(pinImageLastPosition, 0, 0);
                        button.setHint(point.userName+", "+Globals.STRINGS_BUNDLE.getString("position_at")+ new Date(point.getMoment()));
                    } else {
                        graphicsContext2D.drawImage(pinImage, 0, 0);
                    }
                    graphicsContext2D.setStroke(new Color(0, 0, 0, 0.7));
                    // The user name is written below the pin image inside the 80x40 canvas.
                    graphicsContext2D.fillText(point.getUserName(), 18, 35);


                    // flyTo runs with no delay for each point, so the view ends on whichever point
                    // the HashMap yields last.
                    flyTo(0, point, 0.7);
                    newLayer.addPoint(point, button);
                }
                customLayer = newLayer;
                addLayer(customLayer);
            });


        } else {
            // A null result removes the layer, leaves customLayer null and shows a popup naming
            // the caller and the start time.
            Platform.runLater(() -> {
                removeLayer(customLayer);
                customLayer = null;
                Message message = new Message();
                message.setText(String.format(Globals.STRINGS_BUNDLE.getString("e_unable_find_position"),
                        eventRow.getCallerName(),
                        eventRow.getBeginDate()));
                Popup popup = new MessagePopup(getScene().getWindow(), message);
                // The popup's top-left corner sits 150 px left of and 30 px above the centre of
                // the window.
                popup.show(getScene().getWindow(),
                        ((getScene().getWindow().getX() + getScene().getWindow().getWidth() / 2) - 150),
                        ((getScene().getWindow().getY() + getScene().getWindow().getHeight() / 2) - 30)
                );
            });
        }
    }

    /**
     * Uses PositionService if it is available. The layer holds a red circle at the current
     * position, or at 51.0, 4.0 when no fix exists yet. When the service is missing it returns an
     * empty layer.
     */
    private PoiLayer positionLayer() {

        return Services
            .get(PositionService.class)
            .map(positionService -> {

                ReadOnlyObjectProperty<Position> positionProperty = positionService.positionProperty();

                Position position = positionProperty.get();
                if (position == null) {
                    position = new Position(51.0,4.0);
                }

                mapPoint = new MapPoint(position.getLatitude(), position.getLongitude());
                LOGGER.log(Level.INFO, "Initial Position: " + position.getLatitude() + ", " + position.getLongitude());

                PoiLayer answer = new PoiLayer();
                answer.addPoint(mapPoint, new Circle(7, Color.RED));

                // Updating mapPoint in place moves the circle without rebuilding the layer.
                positionProperty.addListener((InvalidationListener) e -> {
                    Position pos = positionProperty.get();
                    LOGGER.log(Level.INFO, "New Position: " + pos.getLatitude() + ", " + pos.getLongitude());
                    mapPoint.update(pos.getLatitude(), pos.getLongitude());
                });

                return answer;
            })
            .orElseGet(() -> {

                return new PoiLayer();
            });
    }
}
