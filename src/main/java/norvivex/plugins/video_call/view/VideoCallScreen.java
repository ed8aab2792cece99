/*
 * JavaFX container that shows one video tile per sender in a horizontal flow pane. onCallStarted
 * must run first, because frames pushed while inCall is false are dropped. While a call runs, the
 * first frame from a sender creates its tile through buildNewVideoComponents, and later frames
 * from that sender go to the same tile. onCallStopped takes every tile off the pane and empties
 * the map, so the next call starts with fresh tiles.
 */
package norvivex.plugins.video_call.view;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

public class VideoCallScreen extends VBox {

	private static final int VIDEO_SCREEN_SIZE = 640;

	/**
	 * Sender id mapped to the tile that shows that sender's frames, with at most one tile per
	 * sender.
	 */
	private Map<Long, VideoComponent> videoComponents = new HashMap<>();
	private FlowPane contentPane;
	private boolean inCall;

	public VideoCallScreen(){

		setPadding(new Insets(20));

		this.contentPane = new FlowPane();
		contentPane.setOrientation(Orientation.HORIZONTAL);
		contentPane.setAlignment(Pos.BOTTOM_CENTER);
		contentPane.setHgap(20);
		contentPane.setVgap(10);
		contentPane.setDisable(false);
		contentPane.toFront();


		getChildren().add(contentPane);
	}

	public void onCallStarted(){
		inCall = true;
	}

	public void onCallStopped(){
		inCall = false;
		// The tiles must come off the pane before the map is replaced. Once the map is gone,
		// nothing refers to them and they would stay on screen.
		contentPane.getChildren().removeAll(videoComponents.values());
		this.videoComponents = new HashMap<>();
	}

	/**
	 * Registers the tile in the map and adds it to the pane together, so the map and the pane
	 * always hold the same tiles.
	 */
	private VideoComponent buildNewVideoComponents(long sender){
		VideoComponent component = new VideoComponent();
		component.setAlignment(Pos.CENTER);

		videoComponents.put(sender, component);

		this.contentPane.getChildren().add(component);

		return component;
	}


	/**
	 * The map is only touched inside runLater, on the JavaFX thread. The first frame from a sender
	 * creates that sender's tile; frames still on their way when the call stops are dropped.
	 */
	public void pushVideoStream(long sender, BufferedImage image) {
		Platform.runLater(() -> {
			if(!inCall){
				return;
			}
			VideoComponent component = videoComponents.get(sender);
			if(component == null){
				component = buildNewVideoComponents(sender);
			}

			component.pushVideoStream(image);

		});

	}

}
