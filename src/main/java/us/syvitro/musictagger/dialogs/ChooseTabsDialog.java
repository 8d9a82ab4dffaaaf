/*
 * Shows a dialog listing the app's tabs in a RecyclerView whose rows can be dragged into a new
 * order and checked on or off. onCreateDialog wraps the adapter with a drag-and-drop manager and
 * builds the dialog around that list. The positive button turns the adapter's items into one
 * string stored under choose_tab, and the negative button closes without saving. onPause stops
 * dragging.
 */
package us.syvitro.musictagger.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

import app.media.model.CheckableItem;
import app.media.util.AppPreferences;
import app.media.util.AppSettings;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import us.syvitro.musictagger.R;
import us.syvitro.musictagger.adapters.DraggablePlaylistAdapter;

public class ChooseTabsDialog extends DialogFragment {
	
	/**
	 * Created in onCreateDialog and used again in onPause, so it is kept as a field.
	 */
	RecyclerViewDragDropManager dragDropManager;
	
	private AppCompatActivity activity;
	/**
	 * String resource used as the positive button's label.
	 */
	private int titleRes = R.string.ok;
	
	public ChooseTabsDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = (AppCompatActivity) getActivity();

		@SuppressLint("InflateParams") View dialog = activity.getLayoutInflater().inflate(
				R.layout.dialog_recyclerview,
				null,
				false);

		RecyclerView rv = (RecyclerView) dialog.findViewById(R.id.tabs_list);

		// Specifying layout
		rv.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

		// Create adapter
		final DraggablePlaylistAdapter adapter = new DraggablePlaylistAdapter(AppPreferences.getInstance(activity).getTabs(false, false));

		// drag & drop manager
		dragDropManager = new RecyclerViewDragDropManager();
		// The cast requires the shadow resource to be a nine-patch; any other drawable type throws
		// ClassCastException here.
		dragDropManager.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));

		// The RecyclerView gets the wrapped adapter so drag moves go through the manager.
		// onPositive reads the unwrapped adapter directly.
		final RecyclerView.Adapter wrappedAdapter = dragDropManager.createWrappedAdapter(adapter);
		final RefactoredDefaultItemAnimator animator = new RefactoredDefaultItemAnimator();

		// Set Adapter
		rv.setAdapter(wrappedAdapter);

		// Set animation on drag
		rv.setItemAnimator(animator);

		// Draw item shadows where views have no elevation
		boolean supportsViewElevation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		if (!supportsViewElevation) {
			// Below API 21, views draw no elevation shadow of their own, so the decoration
			// supplies it.
			rv.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z1)));
		}

		// Attached after setAdapter, so the manager starts with the wrapped adapter already in
		// place.
		dragDropManager.attachRecyclerView(rv);

		MaterialDialog.Builder mdDialog = new MaterialDialog.Builder(getActivity());
		mdDialog.title(activity.getString(R.string.choose_tabs));
		// Passing false leaves the custom view outside the dialog's scroll wrapper, so the
		// RecyclerView handles its own scrolling.
		mdDialog.customView(dialog, false);
		mdDialog.positiveText(titleRes);
		mdDialog.negativeText(R.string.cancel);
		mdDialog.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				AppSettings settings = AppPreferences.getInstance(activity);
				@SuppressWarnings("hiding")
				List<CheckableItem> items = adapter.getItems();
				// Saved as "name:y|n" entries separated by ';'
				StringBuilder builder = new StringBuilder();
				// Each entry is the item id, then a colon, then y or n, with ';' only between
				// entries. Ids a and b with only a checked give "a:y;b:n", and an empty list
				// stores an empty string. Entries follow the order getItems returns.
				int size = items.size();
				for (int i = 0; i < size; i++) {
					CheckableItem item = items.get(i);
					builder.append(item.getId());
					builder.append(":");
					builder.append(item.isChecked() ? "y" : "n");
					if (i != size - 1) {
						builder.append(";");
					}
				}
				settings.putString("choose_tab", builder.toString());

				dismiss();
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				dismiss();
			}
		});

		return mdDialog.build();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onPause() {
		// Cancel any drag in progress
		dragDropManager.cancelDrag();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
