/*
 * Builds the message table's columns, each with a header and a cell value factory that pulls one
 * value from a Message row. Most columns use PropertyValueFactory, which looks the named property
 * up on Message by reflection. The subtype and file-name columns use lambdas instead. The date,
 * subtype and file-name columns also install their own cell classes for display.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.messages;

import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.data.MessageSubtype;
import com.norvivex.recorder.data.MessageType;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;

import java.util.Date;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

public class MessageColumnFactoryImpl implements MessageColumnFactory {

    @Override
    public TableColumn<Message, Integer> createIdColumn() {
        // The header strings are the same literals that MessagesTabController.processFilter
        // switches on, so a header renamed here must be renamed there too, or filters on that
        // column are ignored.
        final TableColumn<Message, Integer> result = new TableColumn<>("ID");
        // PropertyValueFactory resolves "id" to an idProperty() method if Message has one,
        // otherwise to getId(); a name that matches neither leaves the cells empty.
        result.setCellValueFactory(new PropertyValueFactory<>("id"));
        return result;
    }

    @Override
    public TableColumn<Message, Integer> createSenderIdColumn() {
        final TableColumn<Message, Integer> result = new TableColumn<>("Sender ID");
        result.setCellValueFactory(new PropertyValueFactory<>("senderId"));
        return result;
    }

    @Override
    public TableColumn<Message, String> createSenderNameColumn() {
        final TableColumn<Message, String> result = new TableColumn<>("Sender name");
        result.setCellValueFactory(new PropertyValueFactory<>("senderName"));
        return result;
    }

    @Override
    public TableColumn<Message, String> createSenderAliasColumn() {
        final TableColumn<Message, String> result = new TableColumn<>("Sender alias");
        result.setCellValueFactory(new PropertyValueFactory<>("senderAlias"));
        return result;
    }

    @Override
    public TableColumn<Message, Date> createDateColumn() {
        final TableColumn<Message, Date> result = new TableColumn<>("Date");
        result.setCellValueFactory(new PropertyValueFactory<>("date"));
        // The raw Date value is handed to DateCell, which controls how it is rendered.
        result.setCellFactory(column -> new DateCell<>());
        return result;
    }

    @Override
    public TableColumn<Message, Integer> createReceiverIdColumn() {
        final TableColumn<Message, Integer> result = new TableColumn<>("Receiver ID");
        result.setCellValueFactory(new PropertyValueFactory<>("receiverId"));
        return result;
    }

    @Override
    public TableColumn<Message, String> createReceiverNameColumn() {
        final TableColumn<Message, String> result = new TableColumn<>("Receiver name");
        result.setCellValueFactory(new PropertyValueFactory<>("receiverName"));
        return result;
    }

    @Override
    public TableColumn<Message, String> createReceiverAliasColumn() {
        final TableColumn<Message, String> result = new TableColumn<>("Receiver alias");
        result.setCellValueFactory(new PropertyValueFactory<>("receiverAlias"));
        return result;
    }

    @Override
    public TableColumn<Message, MessageType> createTypeColumn() {
        final TableColumn<Message, MessageType> result = new TableColumn<>("Type");
        result.setCellValueFactory(new PropertyValueFactory<>("messageType"));
        return result;
    }

    @Override
    public TableColumn<Message, MessageSubtype> createSubtypeColumn() {
        final TableColumn<Message, MessageSubtype> result = new TableColumn<>("Subtype");
        // The lambda reads getSubtype() and wraps it in a fresh property detached from the
        // Message, so a later change to the subtype shows only once the cell is refreshed;
        // SubtypeCell renders the value.
        result.setCellValueFactory((TableColumn.CellDataFeatures<Message, MessageSubtype> p) -> {
            return new SimpleObjectProperty<>(p.getValue().getSubtype());
        });
        result.setCellFactory(column -> new SubtypeCell<>());
        return result;
    }

    @Override
    public TableColumn<Message, String> createTextColumn() {
        final TableColumn<Message, String> result = new TableColumn<>("Text");
        result.setCellValueFactory(new PropertyValueFactory<>("text"));
        return result;
    }

    @Override
    public TableColumn<Message, Message> createFileNameColumn() {
        final TableColumn<Message, Message> result = new TableColumn<>("File name");
        // The cell value is the row's Message itself, so FileCell can combine the file name with
        // the deleted flag.
        result.setCellValueFactory((TableColumn.CellDataFeatures<Message, Message> p) -> new SimpleObjectProperty<>(p.getValue()));
        result.setCellFactory(column -> new FileCell<>());
        return result;
    }
}
