/*
 * Implemented by the activity so that page fragments can reach the open image viewer.
 */
package com.galratix.galratixLib.ColorNo33.viewer;

public interface ImageViewerHost {
    ImageViewerDialog getViewer();
}
