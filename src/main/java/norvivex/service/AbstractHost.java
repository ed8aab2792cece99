package norvivex.service;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;

/**
 * base class for different message-handling-hosts
 */
public class AbstractHost {

    /**
     * base for an action to perform on protocol messages
     */
    protected abstract class ProtocolMessage implements Runnable {
        /**
         * message implementation - calls {@link #process()} and invokes
         * {@link #broadcast} for all {@link #getObservers()}
         */
        @Override
        public final void run() {
            // A disabled host skips process() and does not broadcast to any
            // observer.
            if (isDisabled()) {
                LogManager.getLogger(AbstractHost.class.getName()).warn("Ignoring message, Service is disconnected");
                return;
            } else {
                process();
            }
            for (NorvivexService.ServiceObserver observer : getObservers())
                broadcast(observer);
        }

        /**
         * executed on message data
         */
        protected abstract void process();

        /**
         * @return list of observers to broadcast the message to
         */
        protected abstract Iterable<NorvivexService.ServiceObserver> getObservers();

        /**
         * broadcast the message to a single observer
         */
        protected void broadcast(NorvivexService.ServiceObserver observer) {
        }
    }

    /**
     * post a message to be handled in the javafx-thread
     */
    protected void post(Runnable protocolMessage) {
        // process() and broadcast() therefore run on the JavaFX thread, in post order.
        Platform.runLater(protocolMessage);
    }

    boolean disabled = false;

    /**
     * One-way: nothing shown here sets disabled back to false.
     */
    public void disable() {
        disabled = true;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
