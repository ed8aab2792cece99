package com.gluonhq.maps;

import com.gluonhq.impl.maps.BaseMap;

import javafx.scene.Parent;

/**
 * MapLayers are used to add markers or other content on top of the base map.
 */
public class MapLayer extends Parent {

    protected BaseMap baseMap;

    private boolean dirty = false;

    /**
     * Creates a new MapLayer
     */
    public MapLayer() {
    }

    /**
     * The map is assigned before initialize() runs, so subclasses can already use baseMap inside
     * initialize().
     */
    final void setBaseMap(BaseMap baseMap) {
        this.baseMap = baseMap;
        initialize();
    }

    /**
     * Called once this MapLayer is added to the MapView. To be overridden in
     * subclasses with extra properties and listeners and to take care of
     * initialization. This is being called on the FX application thread.
     */
    protected void initialize() {
    }

    /**
     * Called when the base map layout has been updated. To be overridden in
     * subclasses / recalculating the placement of overlay components.
     * This is being called on the FX application thread.
     */
    protected void layoutLayer() {
    }

    /**
     * Call this to notify the map layer that a relayout is required.
     * It's equivalent to javafx.scene.layout.Region#requestLayout().
     * This function does not block, instead requesting that the layout
     * happen on the next animation frame.
     */
    protected void markDirty() {
        // The flag must be set before requesting layout; layoutChildren() calls layoutLayer() only
        // while it is true.
        dirty = true;
        requestLayout();
    }

    /**
     * Lays out the layer only if it was marked dirty.
     */
    @Override protected void layoutChildren() {
        // Layout passes before the first markDirty() do nothing, so subclasses place nothing until
        // they request it.
        if (dirty) {
            layoutLayer();
        }
    }
}
