/*
 * Holds one row of the box list: a box id with the title and summary shown for it. Its setters
 * return the entry, so calls can be chained, and the negative ids below mark the two action rows
 * rather than a configured box.
 */
package de.galdeto.boxtogo.settings;

public class FritzBoxEntry {

    /**
     * Sentinel box ids for the "add box" and "import" rows that MyFritzBoxes appends after the
     * real boxes; its onItemClick compares against them to pick the action.
     */
    public static int ID_ADD = -1;
    public static int ID_IMPORT = -2;

    private int boxId;
    private String title;
    private String summary;

    public int getBoxId() {
        return boxId;
    }

    public FritzBoxEntry setBoxId(int boxId) {
        this.boxId = boxId;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public FritzBoxEntry setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getSummary() {
        return summary;
    }

    public FritzBoxEntry setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    @Override
    public String toString() {
        return "FritzBoxEntry{" +
                "boxId=" + boxId +
                ", title='" + title + '\'' +
                ", summary='" + summary + '\'' +
                '}';
    }
}
