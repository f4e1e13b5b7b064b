package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

/**
 * One row of tagInfo.txt: the figure's tags ("__" between tags) and its credit.
 */
public class TagInfo {
    /**
     * All of the figure's tags in one string, separated by "__".
     */
    public String tags;
    public String creditName;
    public String creditUrl;
}
