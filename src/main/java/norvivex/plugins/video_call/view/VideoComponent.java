/*
 * Tile for one video stream: a StackPane with an aspect-preserving image view and a bottom-left
 * state icon on top of it. pushVideoStream may be called off the FX thread. It converts the AWT
 * frame, stores it, and posts the display update to the FX thread. select switches the selected
 * style and the icon id. onResize sets the image height from the layout of the tile's grandparent.
 */
package norvivex.plugins.video_call.view;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class VideoComponent extends StackPane {

	private ImageView imgWebCamCapturedImage;
     /**
      * Holds the newest converted frame. A queued update shows whatever frame is newest when it
      * runs, so if frames arrive faster than the FX thread runs them, several updates may show the
      * same frame.
      */
     private AtomicReference<WritableImage> ref = new AtomicReference<>();
     private ObjectProperty<Image> imageProperty = new SimpleObjectProperty<Image>();

     private Region activeState;

     private HBox stateBox;

	public VideoComponent() {
		this.activeState = new Region();
		activeState.setId("iconSoundStateMute");

		getStyleClass().add("video-player-component");

		stateBox = new HBox(activeState);
		stateBox.setAlignment(Pos.BOTTOM_LEFT);
		stateBox.setPadding(new Insets(5));

		imgWebCamCapturedImage = new ImageView();
        imgWebCamCapturedImage.setPreserveRatio( true );

        // Because of this binding, the view's image only changes through imageProperty.
        imgWebCamCapturedImage.imageProperty().bind(imageProperty);

        getChildren().addAll(imgWebCamCapturedImage, stateBox);
        setAlignment(imgWebCamCapturedImage, Pos.CENTER);
	}

	public void pushVideoStream(BufferedImage image) {
          ref.set(SwingFXUtils.toFXImage(image, null));
          // toFXImage with a null target copies the pixels into a new image, so flushing the AWT
          // image afterwards does not affect the frame shown.
          image.flush();
          Platform.runLater(() -> imageProperty.set(ref.get()));
	}

	public void select(boolean select){
		if(select){
			getStyleClass().add("selected");
			activeState.setId("iconSoundStateActive");
		}else{
			// removeAll removes every "selected" entry, so duplicates added by repeated
			// select(true) calls are all cleared.
			getStyleClass().removeAll("selected");
			activeState.setId("iconSoundStateMute");
		}
	}

	public void onResize(){
		try {
			    Bounds surroundingContainer = getParent().getParent().getLayoutBounds();
			    // The code expects the grandparent's second child to be the buttons container. The
			    // fit height is the container height minus 45 minus the buttons' height: for
			    // example, 600 − 45 − 55 = 500. On any exception the trace is printed and the
			    // height is left unchanged.
			    Bounds buttonsContainer = getParent().getParent().getChildrenUnmodifiable().get(1).getLayoutBounds();
			    imgWebCamCapturedImage.setFitHeight(surroundingContainer.getHeight() - 45 - buttonsContainer.getHeight());
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

}
