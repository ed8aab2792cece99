/*
 * Builds the about box: the constructor loads the layout from an FXML resource with this box as
 * both root and controller, which injects the label and image view. It then shows a splash image
 * picked by app type and a fixed version string, and sizes the box to the image.
 */
package norvivex.dc;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import norvivex.Globals;

@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unused"})
public class About extends VBox {
    @FXML
    private Label versionLabel;
    @FXML
    private ImageView imageView;

    @SuppressWarnings("SpellCheckingInspection")
    public About() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/About.fxml"));
        fxmlLoader.setResources(Globals.mBundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            // A load failure is rethrown unchecked, so construction fails instead of yielding a
            // box whose injected fields are null.
            fxmlLoader.load();
        }
        catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        String fileName;
        // An unrecognised app type throws here instead of leaving fileName unset.
        switch ("WUNDERKIND-TR") {
            case "WUNDERKIND-TR":
                fileName = "/img/splashes/screen_trodon_about.png";
                break;

            case "TFw":
                fileName = "/img/splashes/screen_tflex_about.png";
                break;

            case "WUNDERKIND-TRPro":
                fileName = "/img/splashes/screen_trodon_pro_about.png";
                break;

            default:
                throw new RuntimeException("Unknown app type.");
        }

        Image splashImage = new Image(fileName);
        imageView.setImage(splashImage);

        versionLabel.setId("versionLabel");
        versionLabel.setText("V1.00.10-61-g3f28627af");

        // The size comes from the loaded image. Image loads synchronously by default, so these are
        // its real pixel dimensions, or zero if loading failed.
        double width = splashImage.getWidth();
        setWidth(width);
        double height = splashImage.getHeight();
        setHeight(height);
    }
}
