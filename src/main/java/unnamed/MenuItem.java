/*
 * Holds one display row: an id that defaults to -1, a label, a Marker and an array of text cells.
 * initCells must run before setCell, which throws when cells are missing or the column is out of
 * range. getCell returns an empty string in both of those cases.
 */
package unnamed;

public final class MenuItem{
    public int id;
    public Marker info;
    public String label;  //每一项的标签信息
    String[] cells;

    public MenuItem() {
        this.label = "";
        this.id = -1;
        this.info = new Marker();
    }


    public final void initCells(int len) {
        // Cells are cleared first, so a rejected length leaves no cells.
        this.cells = null;
        if(len <= 0) {
            throw new IllegalArgumentException("len can not be passive");
        } else {
            this.cells = new String[len];
        }
    }

    public final void setCell(int col, String text) {
        if(this.cells == null) {
            throw new NullPointerException("len can not be passive");
        } else if(col >= 0 && col < this.cells.length) {
            this.cells[col] = text;
        } else {
            throw new IllegalArgumentException("len can not be passive");
        }
    }

    public final String getCell(int col) {
        if(this.cells == null) {
            return "";
        } else {
            return col >= 0 && col < this.cells.length?this.cells[col]:"";
        }
    }
}
