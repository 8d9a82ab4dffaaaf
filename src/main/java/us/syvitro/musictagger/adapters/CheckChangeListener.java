/*
 * Copies each change of a checkbox's checked state into the one CheckableItem given at
 * construction, so the item follows the box.
 */
package us.syvitro.musictagger.adapters;

import android.widget.CompoundButton;

import app.media.model.CheckableItem;

class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
	final CheckableItem item;

	CheckChangeListener(DraggablePlaylistAdapter adapter, CheckableItem item) {
		this.item = item;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		item.setChecked(isChecked);
	}

}
