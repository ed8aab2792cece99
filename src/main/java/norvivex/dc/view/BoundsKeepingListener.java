package norvivex.dc.view;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * While started, moves the target stage back inside the visual bounds of the screen it is on
 * whenever it is moved or resized past them.
 */
public class BoundsKeepingListener implements ChangeListener<Number> {

    private Stage targetStage;

    public void setTargetStage(Stage targetStage) {
        this.targetStage = targetStage;
    }

    public void start() {
        stop();
        targetStage.xProperty().addListener(this);
        targetStage.yProperty().addListener(this);
        targetStage.widthProperty().addListener(this);
        targetStage.heightProperty().addListener(this);
        changed(null, null, null);
    }

    public void stop() {
        if (targetStage == null) {
            return;
        }
        targetStage.xProperty().removeListener(this);
        targetStage.yProperty().removeListener(this);
        targetStage.widthProperty().removeListener(this);
        targetStage.heightProperty().removeListener(this);
    }

    @Override
    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        double x = targetStage.getX();
        double y = targetStage.getY();
        List<Screen> screens = Screen.getScreensForRectangle(x, y, targetStage.getWidth(), targetStage.getHeight());
        Rectangle2D bounds = (screens.isEmpty() ? Screen.getPrimary() : screens.get(0)).getVisualBounds();
        // The top left corner wins when the stage is larger than the screen.
        double keptX = Math.max(bounds.getMinX(), Math.min(x, bounds.getMaxX() - targetStage.getWidth()));
        double keptY = Math.max(bounds.getMinY(), Math.min(y, bounds.getMaxY() - targetStage.getHeight()));
        if (keptX != x) {
            targetStage.setX(keptX);
        }
        if (keptY != y) {
            targetStage.setY(keptY);
        }
    }
}
