package com.norvivex.recorder.gui.controllers.eventsdata;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.gui.controllers.MainWindowController;
import com.norvivex.recorder.gui.controllers.onmap.OnmapPanelController;
import com.norvivex.recorder.models.EventsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

/**
 * Draws the events list along time: one row per user, with a bar for each call the user took part
 * in and a tick for each journal entry. The left pane gets the user names, row by row, and the top
 * pane a time ruler. Offsets are fractions from 0 to 1 of the part hidden by the zoom (realScale)
 * or by the rows below the panel.
 */
public class TimelinePanel extends Pane {

    private static final double ROW_HEIGHT = 24;
    private static final double BAR_HEIGHT = 14;
    private static final long[] RULER_STEPS = {1000, 5000, 10000, 30000, 60000, 300000, 600000, 1800000,
            3600000, 10800000, 21600000, 43200000, 86400000};

    /**
     * One drawn span of an event on a user's row; a journal entry has begin == end.
     */
    private static class Bar {
        final int row;
        final long begin;
        final long end;
        final Color color;
        final EventRow eventRow;

        Bar(int row, long begin, long end, Color color, EventRow eventRow) {
            this.row = row;
            this.begin = begin;
            this.end = end;
            this.color = color;
            this.eventRow = eventRow;
        }
    }

    private final Pane left;
    private final Canvas canvas = new Canvas();
    private final Canvas ruler = new Canvas();

    private final Map<Integer, String> userNames = new HashMap<>();
    private final Map<Integer, Integer> userRows = new HashMap<>();
    private final List<Bar> bars = new ArrayList<>();
    private long minTime;
    private long maxTime;

    private double offsetX;
    private double offsetY;
    private double realScale = 1;
    private EventRow selectedRow;

    public TimelinePanel(Pane top, Node leftContent) {
        this.left = (Pane) leftContent;
        getChildren().add(canvas);
        top.getChildren().add(ruler);
        setMinSize(0, 0);

        canvas.widthProperty().bind(widthProperty());
        canvas.heightProperty().bind(heightProperty());
        ruler.heightProperty().bind(top.heightProperty());
        ruler.widthProperty().bind(top.widthProperty());
        canvas.widthProperty().addListener(o -> draw());
        canvas.heightProperty().addListener(o -> draw());
        ruler.widthProperty().addListener(o -> draw());

        canvas.setOnMouseClicked(this::onMouseClicked);
    }

    /**
     * Rebuilds rows and bars from the events list. Users are named from the calls; a user known
     * only by id is shown by the id.
     */
    public void updateModel() {
        userNames.clear();
        userRows.clear();
        bars.clear();
        List<EventRow> events = new ArrayList<>(EventsManager.getEventsObservableList());
        for (EventRow row : events) {
            collectUserNames(row);
        }
        List<Integer> users = new ArrayList<>(userNames.keySet());
        users.sort(Comparator.comparing((Integer id) -> userNameById(id).toLowerCase()).thenComparing(id -> id));
        left.getChildren().clear();
        for (Integer userId : users) {
            userRows.put(userId, userRows.size());
            Label label = new Label(userNameById(userId));
            label.setMinHeight(ROW_HEIGHT);
            label.setPrefHeight(ROW_HEIGHT);
            label.setMaxHeight(ROW_HEIGHT);
            left.getChildren().add(label);
        }
        minTime = Long.MAX_VALUE;
        maxTime = Long.MIN_VALUE;
        for (EventRow row : events) {
            collectBars(row);
        }
        for (Bar bar : bars) {
            minTime = Math.min(minTime, bar.begin);
            maxTime = Math.max(maxTime, bar.end);
        }
        if (maxTime <= minTime) {
            maxTime = minTime + 60000;
        }
        // a margin, so the first and last events are not cut by the edges
        long margin = (maxTime - minTime) / 50;
        minTime -= margin;
        maxTime += margin;
        draw();
    }

    private void collectUserNames(EventRow row) {
        switch (row.getPureType()) {
            case IndividualCall:
                putUser(row.getIndividualCall().getSenderId(), row.getIndividualCall().getSenderName());
                putUser(row.getIndividualCall().getUserId(), row.getIndividualCall().getUserName());
                break;
            case GroupCall:
                for (PTTSession session : sessionsOf(row.getGroupCall())) {
                    putUser(session.getUserId(), session.getUserName());
                }
                break;
            case EmergencyCall:
                putUser(row.getEmergencyCall().getSenderId(), row.getEmergencyCall().getSenderName());
                break;
            case JournalRecord:
                putUser(row.getJournalRecord().getUserId(), row.getJournalRecord().getUserName());
                break;
        }
    }

    private void putUser(Integer userId, String name) {
        if (userId == null || userId == 0) {
            return;
        }
        if (name != null && !name.trim().isEmpty()) {
            userNames.put(userId, name);
        } else {
            userNames.putIfAbsent(userId, null);
        }
    }

    private List<PTTSession> sessionsOf(GroupCall groupCall) {
        List<PTTSession> sessions = new ArrayList<>();
        if (groupCall.getListeners() != null) {
            sessions.addAll(groupCall.getListeners());
        }
        if (groupCall.getPttSessions() != null) {
            sessions.addAll(groupCall.getPttSessions());
        }
        return sessions;
    }

    /**
     * Group calls span their listeners' rows in a light colour and each push-to-talk in a dark
     * one; individual calls span sender and receiver; emergencies span the sender.
     */
    private void collectBars(EventRow row) {
        Date begin = row.getBeginDate();
        if (begin == null) {
            return;
        }
        long start = begin.getTime();
        long end = start + (long) Math.max(0, row.getLength());
        switch (row.getPureType()) {
            case IndividualCall:
                addBar(row.getIndividualCall().getSenderId(), start, end, Color.web("#43a047"), row);
                addBar(row.getIndividualCall().getUserId(), start, end, Color.web("#43a047"), row);
                break;
            case GroupCall:
                GroupCall groupCall = row.getGroupCall();
                Color color = groupCall.isEmergency() ? Color.web("#e53935") : Color.web("#1e88e5");
                if (groupCall.getEndDate() != null) {
                    end = Math.max(end, groupCall.getEndDate().getTime());
                }
                if (groupCall.getListeners() != null) {
                    for (PTTSession listener : groupCall.getListeners()) {
                        addBar(listener.getUserId(), start, end, color.deriveColor(0, 0.4, 1.3, 1), row);
                    }
                }
                for (PTTSession session : groupCall.getPttSessions() != null ? groupCall.getPttSessions() : new ArrayList<PTTSession>()) {
                    if (session.getBeginDate() != null && session.getEndDate() != null) {
                        addBar(session.getUserId(), session.getBeginDate().getTime(), session.getEndDate().getTime(), color, row);
                    }
                }
                break;
            case EmergencyCall:
                addBar(row.getEmergencyCall().getSenderId(), start, end, Color.web("#e53935"), row);
                break;
            case JournalRecord:
                addBar(row.getJournalRecord().getUserId(), start, start, Color.web("#ffab00"), row);
                break;
        }
    }

    private void addBar(Integer userId, long begin, long end, Color color, EventRow eventRow) {
        Integer row = userRows.get(userId);
        if (row != null) {
            bars.add(new Bar(row, begin, end, color, eventRow));
        }
    }

    private double hiddenWidth() {
        return Math.max(0, getVirtualWidth() - getWidth());
    }

    private double timeToX(long time) {
        return (time - minTime) * getVirtualWidth() / (maxTime - minTime) - offsetX * hiddenWidth();
    }

    private double rowToY(int row) {
        return row * ROW_HEIGHT - offsetY * Math.max(0, getVirtualHeight() - getHeight());
    }

    private void draw() {
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        ruler.getGraphicsContext2D().clearRect(0, 0, ruler.getWidth(), ruler.getHeight());
        if (bars.isEmpty()) {
            return;
        }
        for (int row = 0; row < userRows.size(); row += 2) {
            gc.setFill(Color.rgb(0, 0, 0, 0.04));
            gc.fillRect(0, rowToY(row), canvas.getWidth(), ROW_HEIGHT);
        }
        for (Bar bar : bars) {
            double x = timeToX(bar.begin);
            double y = rowToY(bar.row) + (ROW_HEIGHT - BAR_HEIGHT) / 2;
            double width = Math.max(3, timeToX(bar.end) - x);
            gc.setFill(bar.color);
            gc.fillRect(x, y, width, BAR_HEIGHT);
            if (bar.eventRow == selectedRow) {
                gc.setStroke(Color.BLACK);
                gc.setLineWidth(2);
                gc.strokeRect(x, y, width, BAR_HEIGHT);
            }
        }
        drawRuler();
    }

    /**
     * Ticks at the smallest step that leaves at least 90 px between labels.
     */
    private void drawRuler() {
        GraphicsContext gc = ruler.getGraphicsContext2D();
        double pixelsPerMs = getVirtualWidth() / (maxTime - minTime);
        long step = RULER_STEPS[RULER_STEPS.length - 1];
        for (long candidate : RULER_STEPS) {
            if (candidate * pixelsPerMs >= 90) {
                step = candidate;
                break;
            }
        }
        SimpleDateFormat format = new SimpleDateFormat(step < 60000 ? "HH:mm:ss" : "dd.MM HH:mm");
        gc.setStroke(Color.GREY);
        gc.setFill(Color.GREY);
        for (long time = minTime - minTime % step; time <= maxTime; time += step) {
            double x = timeToX(time);
            if (x < 0 || x > ruler.getWidth()) {
                continue;
            }
            gc.strokeLine(x, ruler.getHeight() - 6, x, ruler.getHeight());
            gc.fillText(format.format(new Date(time)), x + 2, ruler.getHeight() - 8);
        }
    }

    /**
     * A click on a bar plays or loads its event as a click in the events list does; a double click
     * starts it.
     */
    private void onMouseClicked(MouseEvent event) {
        for (int i = bars.size() - 1; i >= 0; i--) {
            Bar bar = bars.get(i);
            double x = timeToX(bar.begin);
            double y = rowToY(bar.row) + (ROW_HEIGHT - BAR_HEIGHT) / 2;
            double width = Math.max(3, timeToX(bar.end) - x);
            if (event.getX() >= x && event.getX() <= x + width && event.getY() >= y && event.getY() <= y + BAR_HEIGHT) {
                MainWindowController mainWindow = Globals.WINDOW_MANAGER.getMainWindowController();
                mainWindow.getUserListController().getEventsTableView().getSelectionModel().select(bar.eventRow);
                EventsTableRow.onEvenrRowClick(
                        mainWindow.getTimelineMapPanelController().getTimelinePanelController().getAudioPlayerRow(),
                        Globals.SERVER.getPort(), bar.eventRow, event.getClickCount() == 2);
                return;
            }
        }
    }

    /**
     * Marks the event's bars and shows its participants on the map.
     */
    public void selectEventRow(EventRow eventRow) {
        selectedRow = eventRow;
        draw();
        OnmapPanelController onmapPanelController =
                Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController().getOnmapPanelController();
        if (onmapPanelController != null) {
            onmapPanelController.getOnmapPanel().newViewLayer(eventRow);
        }
    }

    EventRow getSelectedRow() {
        return selectedRow;
    }

    public String userNameById(int userId) {
        String name = userNames.get(userId);
        return name != null ? name : String.valueOf(userId);
    }

    public double getVirtualWidth() {
        return getWidth() * realScale;
    }

    public double getVirtualHeight() {
        return userRows.size() * ROW_HEIGHT;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(double offsetX) {
        this.offsetX = offsetX;
        draw();
    }

    public void setOffsetY(double offsetY) {
        this.offsetY = offsetY;
        draw();
    }

    public double getRealScale() {
        return realScale;
    }

    public void setRealScale(double realScale) {
        this.realScale = realScale;
        draw();
    }
}
