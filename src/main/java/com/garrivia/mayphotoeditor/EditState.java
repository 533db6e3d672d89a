/*
 * Serializable container for an edit's filter indices and ids, sticker ids, intensities,
 * brightness levels and text labels, held as public lists.
 */
package com.garrivia.mayphotoeditor;

import java.io.Serializable;
import java.util.ArrayList;

public class EditState implements Serializable {

    /**
     * Every list starts empty, so no field is null after construction.
     */
    public EditState() {
        filterIndices = new ArrayList<>();
        filterIds = new ArrayList<>();
        stickerIds = new ArrayList<>();
        intensities = new ArrayList<>();
        brightnessLevels = new ArrayList<>();
        textLabels = new ArrayList<>();

    }
    public ArrayList<Integer> filterIndices;

    public ArrayList<Integer> filterIds;

    public ArrayList<Integer> stickerIds;

    public ArrayList<Integer> intensities;

    public ArrayList<Float> brightnessLevels;

    public ArrayList<String> textLabels;

}
