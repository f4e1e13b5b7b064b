/*
 * Holds a title, path and detail text, each empty by default.
 */
package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

public class ImageInfo {

    public String title = "";
    public String path = "";
    public String detail = "";
}
