package com.gluonhq.impl.maps;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Stands in for the com.gluonhq:maps 1.0.2 class of this name, whose tile host is fixed: here the
 * host is set per server. Tiles are read from host + "zoom/x/y.png".
 */
public class ImageRetriever {

    /**
     * The tile sources a server may choose. "local" means the /osm/ folder of the server's gate
     * host; [1] is the default.
     */
    public static String[] admissibleTileSources = {"local", "https://tile.openstreetmap.org/"};

    static String host = admissibleTileSources[1];

    public static void setHost(String host) {
        ImageRetriever.host = host;
    }

    static ReadOnlyDoubleProperty fillImage(ImageView imageView, int zoom, long i, long j) {
        Image image = new Image(host + zoom + "/" + i + "/" + j + ".png", true);
        imageView.setImage(image);
        return image.progressProperty();
    }
}
