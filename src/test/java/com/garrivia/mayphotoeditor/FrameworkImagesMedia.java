package com.garrivia.mayphotoeditor;

import android.provider.MediaStore;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadow of MediaStore.Images.Media hands back a blank 100x100 bitmap for any
 * uri; this empty one takes its place (robolectric.properties), so the framework's getBitmap
 * decodes the file as a device does.
 */
@Implements(MediaStore.Images.Media.class)
public class FrameworkImagesMedia {
}
