/*
 * Declares one builder per column of the message table, each returning a TableColumn whose second
 * type argument is the value its cells receive.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.messages;

import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.data.MessageSubtype;
import com.norvivex.recorder.data.MessageType;

import java.util.Date;

import javafx.scene.control.TableColumn;

public interface MessageColumnFactory {

    TableColumn<Message, Integer> createIdColumn();

    TableColumn<Message, Integer> createSenderIdColumn();

    TableColumn<Message, String> createSenderNameColumn();

    TableColumn<Message, String> createSenderAliasColumn();

    TableColumn<Message, Date> createDateColumn();

    TableColumn<Message, Integer> createReceiverIdColumn();

    TableColumn<Message, String> createReceiverNameColumn();

    TableColumn<Message, String> createReceiverAliasColumn();

    TableColumn<Message, MessageType> createTypeColumn();

    TableColumn<Message, MessageSubtype> createSubtypeColumn();

    TableColumn<Message, String> createTextColumn();

    /**
     * Typed on the whole Message rather than a String so the cell can read both the file name and
     * the deleted flag.
     */
    TableColumn<Message, Message> createFileNameColumn();
}
