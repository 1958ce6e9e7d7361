/*
 * Keeps the ResourceManager it is built with, for making color state lists in code instead of
 * loading them from resources.
 */
package com.garbero.android.ui.resources;

/**
 * Builds color state lists in code, as DrawableFactory does drawables. ResourceManager finds its
 * public no-argument get methods by reflection; no layout asks for a color list.
 */
public final class ColorListFactory {

    private final ResourceManager resMan;

    public ColorListFactory(ResourceManager resMan) {
        this.resMan = resMan;
    }
}
