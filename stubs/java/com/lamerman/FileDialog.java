// Stand-in for the lamerman FileDialog folder picker, which no registry serves: it starts at the
// START_PATH extra, moves through folders, can make a new one, and returns the chosen folder in the
// RESULT_FILE extra.
package com.lamerman;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.normevia.togo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileDialog extends ListActivity {
	public static final String START_PATH = "START_PATH";
	public static final String RESULT_FILE = "RESULT_FILE";

	private File current;
	private final List<File> folders = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);
		setResult(RESULT_CANCELED);

		String start = getIntent().getStringExtra(START_PATH);
		File folder = new File(start == null ? "/" : start);
		while (!folder.isDirectory() && folder.getParentFile() != null) {
			folder = folder.getParentFile();
		}
		show(folder);

		findViewById(R.id.fdButtonSelect).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, getIntent().putExtra(RESULT_FILE, current.getPath()));
				finish();
			}
		});
		findViewById(R.id.fdButtonNew).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCreate(true);
			}
		});
		findViewById(R.id.fdButtonCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCreate(false);
			}
		});
		findViewById(R.id.fdButtonCreate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = ((EditText) findViewById(R.id.fdEditTextFile)).getText().toString().trim();
				File folder = new File(current, name);
				if (name.length() > 0 && (folder.isDirectory() || folder.mkdirs())) {
					showCreate(false);
					show(folder);
				}
			}
		});
	}

	private void showCreate(boolean create) {
		findViewById(R.id.fdLinearLayoutSelect).setVisibility(create ? View.GONE : View.VISIBLE);
		findViewById(R.id.fdLinearLayoutCreate).setVisibility(create ? View.VISIBLE : View.GONE);
	}

	private void show(File folder) {
		File[] children = folder.listFiles();
		if (children == null) {
			Toast.makeText(this, getString(R.string.cant_read_folder, folder.getPath()), Toast.LENGTH_LONG).show();
			return;
		}
		current = folder;
		folders.clear();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (folder.getParentFile() != null) {
			folders.add(folder.getParentFile());
			rows.add(row("../"));
		}
		Arrays.sort(children);
		// Only folders are listed, unlike the lamerman FileDialog, which lists files as well.
		for (File child : children) {
			if (child.isDirectory()) {
				folders.add(child);
				rows.add(row(child.getName() + "/"));
			}
		}
		((TextView) findViewById(R.id.path)).setText(getString(R.string.location, folder.getPath()));
		setListAdapter(new SimpleAdapter(this, rows, R.layout.file_dialog_row, new String[] { "image", "name" },
				new int[] { R.id.fdrowimage, R.id.fdrowtext }));
	}

	private Map<String, Object> row(String name) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("image", R.drawable.folder);
		row.put("name", name);
		return row;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		show(folders.get(position));
	}
}
