/*
 * Gives every list row model its single mutable flag, which is false on construction, while the
 * subclasses keep their own data final.
 */
package app.media.model;

/**
 * One selection flag for a list row. Long-press handlers set it as "selected" and the adapters
 * count it as "checked": both pairs read the same field.
 */
public abstract class SelectableItem {
    private boolean checked;

    public boolean isChecked() { return checked; }

    public void setChecked(boolean checked) { this.checked = checked; }

    public boolean isSelected() { return checked; }

    public void setSelected(boolean selected) { checked = selected; }
}
