/*
 * Backs a RecyclerView whose rows can be checked and reordered by dragging a handle, using the
 * advrecyclerview draggable API. onCheckCanStartDrag allows a drag only when the touch lands on
 * the row's drag handle, and onMoveItem moves the item inside the shared list as the row passes
 * others. The drag start and finish callbacks rebind every row. Checkbox changes are written
 * straight into the items, so the caller reads both the order and the checked state back from
 * getItems.
 */
package us.syvitro.musictagger.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import app.media.util.ThemeColors;

import java.util.List;

import app.media.model.CheckableItem;

import us.syvitro.musictagger.R;

public class DraggablePlaylistAdapter extends RecyclerView.Adapter
implements DraggableItemAdapter{
	
private List<CheckableItem> items;

public DraggablePlaylistAdapter(List<CheckableItem> items) {
	this.items = items;
	// Stable ids let RecyclerView follow a row across moves; they come from getItemId.
	setHasStableIds(true);
}

public List<CheckableItem> getItems() {
	return items;
}

@Override
public int getItemCount() {
	return items.size();
}

@Override
public long getItemId(int position) {
	// The id is the item's hash code, so it stays the same as the item moves, but two items with
	// equal hash codes share an id.
	return items.get(position).hashCode();
}

@Override
public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
	DraggableViewHolder vh = (DraggableViewHolder) holder;
	CheckableItem item = items.get(position);
	// The row's previous listener is dropped first, so setting the state never writes it into the
	// row's previous item.
	vh.checkBox.setOnCheckedChangeListener(null);
	vh.checkBox.setChecked(item.isChecked());
	vh.checkBox.setOnCheckedChangeListener(new CheckChangeListener(this, item));
	vh.title.setText(item.getName());
}

@Override
public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
	// x, y --- relative from the itemView's top-left
	final DraggableViewHolder vh = (DraggableViewHolder) holder;
	final View containerView = vh.container;
	final View dragHandleView = vh.dragHandle;

	// Adding 0.5 before the cast rounds a non-negative translation to the nearest pixel: a left of
	// 0 with translation 10.4 gives offset 10, and 10.6 gives 11.
	final int offsetX = containerView.getLeft() + (int) (containerView.getTranslationX() + 0.5f);
	final int offsetY = containerView.getTop() + (int) (containerView.getTranslationY() + 0.5f);

	// hit test the touch point against the drag handle's translated bounds
	final int localX = x - offsetX;
	final int localY = y - offsetY;
	final int tx = (int) (dragHandleView.getTranslationX() + 0.5f);
	final int ty = (int) (dragHandleView.getTranslationY() + 0.5f);
	final int left = dragHandleView.getLeft() + tx;
	final int right = dragHandleView.getRight() + tx;
	final int top = dragHandleView.getTop() + ty;
	final int bottom = dragHandleView.getBottom() + ty;

	// Example: offsetX 10 and touch x 50 give localX 40, which lies inside a handle spanning 20 to
	// 60, so the drag may start if y also falls inside.
	return localX >= left && localX <= right && localY >= top && localY <= bottom;
}

@Override
public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	View v;
	if(ThemeColors.getInstance().dirty)
		v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drag_drop_list_item_dark, parent, false); 
	else
		v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drag_drop_list_item_light, parent, false); 
	
	return new DraggableViewHolder(v);
}

@Override
public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
	return null;
}

@Override
public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
	notifyDataSetChanged();
}

@Override
public void onItemDragStarted(int position) {
	notifyDataSetChanged();
}

@Override
public void onMoveItem(int fromPosition, int toPosition) {
	Log.d("MyDraggableItemAdapter", "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

	if (fromPosition == toPosition) {
		return;
	}

	// Removing the item and then inserting it at the target shifts the rows between them: moving
	// from 0 to 2 turns [a,b,c,d] into [b,c,a,d].
	final CheckableItem item = items.get(fromPosition);
	// remove(Object) drops the first element equal to item, which is the one at fromPosition
	// unless an equal item comes earlier.
	items.remove(item);
	items.add(toPosition, item);

	notifyItemMoved(fromPosition, toPosition);
}
@Override
public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
	return true;
}

public static class DraggableViewHolder extends AbstractDraggableItemViewHolder {
	RelativeLayout container;
	View dragHandle;
	TextView title;
	CheckBox checkBox;
	DraggableViewHolder(View v) {
		super(v);
		container = (RelativeLayout) v.findViewById(R.id.container1);
		dragHandle = v.findViewById(R.id.drag_handle);

		title = (TextView) v.findViewById(R.id.line_one);
		checkBox = (CheckBox) v.findViewById(R.id.checkbox);
	}
	
	}
}
