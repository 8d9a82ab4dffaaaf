/*
 * A library tab entry. Its checked flag, set in the constructor, records whether the tab is shown,
 * and getTitle and getName both return the string resource id, not text.
 */
package app.media.model;

/**
 * A library tab: its id, its title string resource and whether it is shown.
 */
public class CheckableItem extends SelectableItem {
    private final int id;
    private final int titleRes;

    public CheckableItem(int id, int titleRes, boolean checked) {
        this.id = id;
        this.titleRes = titleRes;
        setChecked(checked);
    }

    public int getId() { return id; }

    public int getTitle() { return titleRes; }

    public int getName() { return titleRes; }
}
