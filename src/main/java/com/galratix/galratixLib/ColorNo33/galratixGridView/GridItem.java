package com.galratix.galratixLib.ColorNo33.galratixGridView;

/**
 * One cell of the figure grid, copied from FigureManager.FigureEntry.
 */
public class GridItem {
    public int kind = 0;     // drawable の id、または -5: pixel png, -4/-3: svg, -2: user
    public String name = ""; // グループ__番号 形式の名前
    /**
     * Read only for kinds -1 and -2, which load from this path.
     */
    public String path = "";
}
