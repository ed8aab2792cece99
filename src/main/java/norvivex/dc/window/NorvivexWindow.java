/*
 * Base stage for application windows: it finds the Frame at its scene root, forwards content to
 * it, and can keep itself inside the screen bounds.
 */
package norvivex.dc.window;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import norvivex.dc.view.BoundsKeepingListener;

public abstract class NorvivexWindow extends Stage {

    private final BoundsKeepingListener boundsKeepingListener = new BoundsKeepingListener();

    /**
     * Null when there is no scene or when its root is not a Frame.
     */
    public Frame getFrame() {
        Scene scene = getScene();
        Parent root = scene == null ? null : scene.getRoot();
        return root instanceof Frame ? (Frame) root : null;
    }

    /**
     * Does nothing when there is no Frame root.
     */
    public void setContent(Node node) {
        if (getFrame() != null) {
            getFrame().setContent(node);
        }
    }

    public void keepInScreenBounds(boolean enabled) {
        if (enabled) {
            boundsKeepingListener.setTargetStage(this);
            boundsKeepingListener.start();
        } else {
            boundsKeepingListener.stop();
        }
    }

    /**
     * Adds four icon sizes loaded from the classpath, and the platform picks the size it needs.
     */
    protected void setupIcons() {
        getIcons().add(new Image("img/norvivex-app-icon-57x57.png"));
        getIcons().add(new Image("img/norvivex-app-icon-72x72.png"));
        getIcons().add(new Image("img/norvivex-app-icon-114x114.png"));
        getIcons().add(new Image("img/norvivex-app-icon-144x144.png"));
    }
}
