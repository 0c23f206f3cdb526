/*
 * Holder for one row of the box list: id, name, summary and address. An instance also serves as
 * the Comparator for sorting entries, and compare reads only its two arguments. The adapter and
 * the comparator both use the id's sign to tell real boxes from pseudo-entries.
 */
package de.galdeto.boxtogo.settings;

import androidx.annotation.NonNull;

import java.util.Comparator;

public class BoxChooseEntry implements Comparator<BoxChooseEntry> {

    private int id;
    private String name;
    private String summary;
    private String address;

    @NonNull
    @Override
    public String toString() {
        return "BoxChooseEntry{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", summary='" + summary + '\'' +
                ", address='" + address + '\'' +
                '}';
    }

    public BoxChooseEntry(int boxId, String boxName, String summary, String address) {
        this.id = boxId;
        this.name = boxName;
        this.summary = summary;
        this.address = address;
    }

    public BoxChooseEntry(int id, String name) {
        this(id, name, "", "");
    }

    /**
     * Leaves id at 0 and name, summary and address null.
     */
    public BoxChooseEntry() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public int compare(BoxChooseEntry lhs, BoxChooseEntry rhs) {
        int intId1 = lhs.getId();
        int intId2 = rhs.getId();

        // Real boxes (id ≥ 0) come first in ascending order, then pseudo-entries, also ascending.
        // For example, ids -1, 3, 0 and -3 sort as 0, 3, -3, -1.
        if (intId1 >= 0 && intId2 >= 0)
            return intId1 - intId2;
        else if (intId1 >= 0 && intId2 < 0)
            return -1;
        else if (intId1 < 0 && intId2 >= 0)
            return 1;
        else if (intId1 < 0 && intId2 < 0)
            return (intId1 - intId2);

        return 0;
    }

}
