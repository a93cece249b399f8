/*
 * Builds a list dialog from three parallel lists that addItem grows together, so one index names a
 * row's title, icon and action id. The adapter reads those lists each time the dialog asks for
 * them, so nothing is copied. A pick dismisses the dialog through the parent activity's
 * managed-dialog id and then, if a listener is set, passes it the action id at that index.
 */
package com.novell.inhand.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A context menu dialog whose rows show an icon and a title; picking a row closes the dialog and
 * hands the row's action id to the listener.
 */
public class IconContextMenu {

	/**
	 * Receives the action id given to addItem for the picked row, not the row's position.
	 */
	public interface IconContextMenuOnClickListener {
		void onClick(int menuId);
	}

	Activity parent;
	int dialogId;
	IconContextMenuOnClickListener listener;
	/**
	 * These three lists stay the same length because only addItem writes to them, and it adds to
	 * all three in turn.
	 */
	List<String> titles = new ArrayList<String>();
	List<Drawable> icons = new ArrayList<Drawable>();
	List<Integer> actions = new ArrayList<Integer>();

	public IconContextMenu(Activity parent, int dialogId) {
		this.parent = parent;
		this.dialogId = dialogId;
	}

	public void addItem(Resources res, CharSequence title, int iconRes, int actionId) {
		titles.add(title.toString());
		icons.add(res.getDrawable(iconRes));
		actions.add(actionId);
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		this.listener = listener;
	}

	public Dialog createMenu(String menuTitle) {
		BaseAdapter rows = new BaseAdapter() {
			public int getCount() {
				return titles.size();
			}

			public Object getItem(int position) {
				return titles.get(position);
			}

			// Row ids are the caller's action ids, boxed as Integer and widened to long.
			public long getItemId(int position) {
				return actions.get(position);
			}

			public View getView(int position, View convertView, ViewGroup group) {
				// A new TextView is built on every call and convertView is never reused. Sizes are
				// in dp scaled by screen density: at density 2.0, the 15 and 12 paddings become 30
				// and 24 pixels.
				TextView row = new TextView(parent);
				float scale = parent.getResources().getDisplayMetrics().density;
				row.setPadding((int) (15 * scale), (int) (12 * scale), (int) (15 * scale), (int) (12 * scale));
				row.setCompoundDrawablePadding((int) (12 * scale));
				row.setTextSize(18);
				row.setText(titles.get(position));
				row.setCompoundDrawablesWithIntrinsicBounds(icons.get(position), null, null, null);
				return row;
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle(menuTitle);
		builder.setAdapter(rows, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// dismissDialog looks the dialog up by the constructor's id, so the menu is
				// expected to have been shown through the parent's showDialog under that same id.
				parent.dismissDialog(dialogId);
				if (listener != null) {
					listener.onClick(actions.get(which));
				}
			}
		});
		return builder.create();
	}
}
