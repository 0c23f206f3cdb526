package de.galdeto.boxtogo.widget;

/**
 * One row of a ConfigureAdapter list: an id, a title, a summary, an image resource (negative for
 * none) and whether the row is shown. The box id tells which box a row acts on.
 */
public class ConfigureEntry {

	private int id;
	private String name;
	private String summary;
	private int imageId;
	private boolean visible;
	private int boxId;

	public ConfigureEntry(final int id, final String name, final String summary, final int imageId, final boolean visible) {
		this.id = id;
		this.name = name;
		this.summary = summary;
		this.imageId = imageId;
		this.visible = visible;
	}

	/**
	 * A visible row without summary and image.
	 */
	public ConfigureEntry(final int id, final String name) {
		this(id, name, "", -1, true);
	}

	@Override
	public String toString() {
		return "ConfigureEntry{" +
				"id=" + id +
				", name='" + name + '\'' +
				", summary='" + summary + '\'' +
				", imageId=" + imageId +
				", visible=" + visible +
				", boxId=" + boxId +
				'}';
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(final String summary) {
		this.summary = summary;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(final int imageId) {
		this.imageId = imageId;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	public int getBoxId() {
		return boxId;
	}

	public void setBoxId(final int boxId) {
		this.boxId = boxId;
	}
}
