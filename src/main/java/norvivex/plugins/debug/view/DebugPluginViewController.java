package norvivex.plugins.debug.view;

import com.google.protobuf.MessageLite;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.TextArea;

import norvivex.plugins.debug.IncomingProtoMessageConverter;
import norvivex.plugins.debug.OutgoingProtoMessageConverter;
import norvivex.service.MessageType;

/**
 * Appends every relayed message, as the converters render it, to a read-only log.
 */
public class DebugPluginViewController {

    private final IncomingProtoMessageConverter incomingProtoMessageConverter;
    private final OutgoingProtoMessageConverter outgoingProtoMessageConverter;
    private final TextArea view = new TextArea();

    public DebugPluginViewController(IncomingProtoMessageConverter incomingProtoMessageConverter,
                                     OutgoingProtoMessageConverter outgoingProtoMessageConverter) {
        this.incomingProtoMessageConverter = incomingProtoMessageConverter;
        this.outgoingProtoMessageConverter = outgoingProtoMessageConverter;
        view.setEditable(false);
    }

    public Node getView() {
        return view;
    }

    public void onProtoMessageReceived(MessageType messageType, byte[] data) {
        append("<< " + incomingProtoMessageConverter.convert(messageType, data));
    }

    public void onProtoMessageSent(MessageType messageType, MessageLite.Builder proto) {
        append(">> " + outgoingProtoMessageConverter.convert(messageType, proto));
    }

    private void append(String text) {
        Platform.runLater(() -> view.appendText(text + "\n"));
    }
}
