/*
 * Shows the settings dialog: two switches choose between day, night and automatic theme, and a
 * button picks a new storage location and moves the app's data there. The theme switches exclude
 * each other, since turning one on disables the other, and each change is passed at once to
 * DayNightConfig.setMode. A storage move runs on a worker thread in four passes, for databases,
 * backup files, top-level files and cache, updating a progress dialog on the UI thread and ending
 * the process when done.
 */
package miveren.hlibs.android.activity;

import android.support.v4.content.ContextCompat;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import miveren.hlibs.R;
import miveren.hlibs.android.daynight.DayNightConfig;
import miveren.hlibs.android.dialog.FixedDialog;
import miveren.hlibs.android.dialog.StoragePicker;
import miveren.hlibs.android.helper.Path;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.helper.StorageHelper;
import miveren.hlibs.android.models.UserConfigs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Activity that allow user to config
 */

public class SettingActivity extends FixedDialog {
	/**
	 * Kept as fields so each switch's handler can enable or disable the other.
	 */
	private SwitchCompat darkThemeSwitch;
	private SwitchCompat autoThemeSwitch;
	/**
	 * Created on the UI thread, then reached from the worker thread only through runOnUiThread, to
	 * update its message and to dismiss it.
	 */
	ProgressDialog progressDialog;

	/**
	 * Checking sets AUTO_MODE and disables darkThemeSwitch; unchecking re-enables it and sets DAY_MODE.
	 */
	void onAutoThemeChecked(CompoundButton compoundButton, Boolean autotheme) {
		if (autotheme) {
			DayNightConfig.setMode(DayNightConfig.AUTO_MODE, this);
			darkThemeSwitch.setEnabled(false);
		} else {
			darkThemeSwitch.setEnabled(true);
			DayNightConfig.setMode(DayNightConfig.DAY_MODE, this);
		}
	}

	/**
	 * Mirrors onAutoThemeChecked: turning dark on sets NIGHT_MODE and disables the auto switch;
	 * turning it off re-enables the auto switch and sets DAY_MODE.
	 */
	void onDarkThemeChecked(CompoundButton compoundButton, Boolean isdark) {
		if (isdark) {
			DayNightConfig.setMode(DayNightConfig.NIGHT_MODE, this);
			autoThemeSwitch.setEnabled(false);
		} else {
			autoThemeSwitch.setEnabled(true);
			DayNightConfig.setMode(DayNightConfig.DAY_MODE, this);
		}
	}

	/**
	 * DEF_STORAGE_PICKER_CODE is the request code that onActivityResult matches.
	 */
	public void changeLocation(View view) {
		Intent i = new Intent(this, StoragePicker.class);
		startActivityForResult(i, StoragePicker.DEF_STORAGE_PICKER_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == StoragePicker.DEF_STORAGE_PICKER_CODE) {
			// A null result moves nothing.
			if (data == null) return;
			//Di chuyển toàn bộ thư mục ban đầu đến thư mục được chọn
			final String strpre = data.getStringExtra("_data_pre");
			final String str = data.getStringExtra("_data");
			// Index 0 stands for the app's internal storage and any other index for an external
			// location; for cache files index n maps to entry n - 1 of getExternalCacheDirs, so
			// index 2 uses the second external cache directory.
			final int indexpre = data.getIntExtra("_data_pre_index", 0);
			final int index = data.getIntExtra("_data_index", 0);
			// Picking the location already in use moves nothing and shows no dialog.
			if (strpre.equals(str))
				return;
			// Stays up until the worker dismisses it after the last pass.
			progressDialog = ProgressDialog.show(SettingActivity.this, "Moving data", "Please wait", true);
			Thread thread = new Thread(() -> {
				File folder;
				// Databases come from the app data directory's databases folder when the source
				// index is 0, otherwise from strpre's databases folder; internal targets come from
				// getDatabasePath and external ones from ShareStorage.
				if (indexpre == 0) {
					folder = new File(Path.ensureDirectoryPath(getApplicationInfo().dataDir) + "databases/");
				} else
					folder = new File(Path.ensureDirectoryPath(strpre + "/databases/"));
				// listFiles returns null when the folder is missing or cannot be read, and the
				// pass is then skipped.
				File[] files = folder.listFiles();
				if (files != null) {
					for (File file : files) {
						try {
							if (file.isFile()) {
								final String filename = file.getName();
								runOnUiThread(() -> progressDialog.setMessage(getString(R.string.hn_move_file) + "" + filename));
								final File tmp;
								if (index == 0) {
									ContextWrapper wrapper = new ContextWrapper(SettingActivity.this);
									tmp = wrapper.getDatabasePath(filename);
								} else {
									tmp = new File(new ShareStorage(SettingActivity.this).getDbPath(filename));
								}
								// A file whose target already exists stays where it is, so this
								// pass never overwrites data in the new location; otherwise it is
								// copied in 1024-byte blocks and the source is deleted.
								if (!tmp.exists()) {
									int bufferSize = 1024;
									byte[] buffer = new byte[bufferSize];
									try {
										// If an IOException is thrown, file.delete is not reached,
										// so the source file stays in place and the loop moves on
										// to the next file.
										InputStream s = new FileInputStream(file.getPath());
										OutputStream myOutput = new FileOutputStream(tmp.getPath());
										int size;
										while ((size = s.read(buffer)) > 0) {
											myOutput.write(buffer, 0, size);
										}
										myOutput.close();
										myOutput.flush();
										s.close();
										file.delete();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						} catch (Exception ignore) {
						}
					}
				}
				File backupfolder;
				// Backups sit in a backup folder under the files directory for index 0, or
				// directly under the location's path otherwise.
				if (indexpre == 0)
					backupfolder = new File(Path.ensureDirectoryPath(new ContextWrapper(SettingActivity.this).getFilesDir().getPath()) + "backup/");
				else
					backupfolder = new File(Path.ensureDirectoryPath(strpre) + "backup/");
				File[] backupfils = backupfolder.listFiles();
				if (backupfils != null) {
					for (File file : backupfils) {
						try {
							if (file.isFile()) {
								final String filename = file.getName();
								runOnUiThread(() -> progressDialog.setMessage(getString(R.string.hn_move_file) + "" + filename));
								final File tmp;
								if (index == 0) {
									tmp = new File(Path.ensureDirectoryPath(new ContextWrapper(SettingActivity.this).getFilesDir().getPath()) + "backup/" + filename);
								} else {
									// ShareStorage.ensureFolderExist is called for the backup
									// folder under the new path before any target file there is
									// opened.
									ShareStorage.ensureFolderExist(Path.ensureDirectoryPath(str) + "backup/");
									tmp = new File(Path.ensureDirectoryPath(str) + "backup/" + filename);
								}
								if (!tmp.exists()) {
									int bufferSize = 1024;
									byte[] buffer = new byte[bufferSize];
									try {
										InputStream s = new FileInputStream(file.getPath());
										OutputStream myOutput = new FileOutputStream(tmp.getPath());
										int size;
										while ((size = s.read(buffer)) > 0) {
											myOutput.write(buffer, 0, size);
										}
										myOutput.close();
										myOutput.flush();
										s.close();
										file.delete();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				File topfolder;
				// Only plain files directly inside the source folder are moved here; subfolders
				// such as databases and backup fail the isFile check and are skipped.
				if (indexpre == 0)
					topfolder = new File(Path.ensureDirectoryPath(new ContextWrapper(SettingActivity.this).getFilesDir().getPath()));
				else
					topfolder = new File(Path.ensureDirectoryPath(strpre));
				File[] topfiles = topfolder.listFiles();
				if (topfiles != null) {
					for (File file : topfiles) {
						try {
							if (file.isFile()) {
								final String filename = file.getName();
								runOnUiThread(() -> progressDialog.setMessage(getString(R.string.hn_move_file) + "" + filename));
								final File tmp;
								if (index == 0) {
									tmp = new File(Path.ensureDirectoryPath(getFilesDir().getPath()) + filename);
								} else {
									tmp = new File(Path.ensureDirectoryPath(str) + filename);
								}
								if (!tmp.exists()) {
									int buffersize = 1024;
									byte[] buffer = new byte[buffersize];
									try {
										InputStream s = new FileInputStream(file.getPath());
										OutputStream myOutput = new FileOutputStream(tmp.getPath());
										int size;
										while ((size = s.read(buffer)) > 0) {
											myOutput.write(buffer, 0, size);
										}
										myOutput.close();
										myOutput.flush();
										s.close();
										file.delete();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				// Move cached files
				File cachefolder;
				// For a source index of 0 the internal cache directory is read; otherwise the
				// external cache directory at indexpre - 1.
				if (indexpre == 0)
					cachefolder = new File(Path.ensureDirectoryPath(new ContextWrapper(this).getCacheDir().getPath()));
				else
					cachefolder = new File(Path.ensureDirectoryPath(ContextCompat.getExternalCacheDirs(this)[indexpre - 1].getPath()));
				File[] cachefiles = cachefolder.listFiles();
				if (cachefiles != null) {
					for (File file : cachefiles) {
						try {
							if (file.isFile()) {
								final String filename = file.getName();
								runOnUiThread(() -> progressDialog.setMessage(getString(R.string.hn_move_file) + "" + filename));
								final File tmp;
								if (index == 0) {
									tmp = new File(Path.ensureDirectoryPath(new ContextWrapper(SettingActivity.this).getCacheDir().getPath()) + filename);
								} else {
									tmp = new File(Path.ensureDirectoryPath(ContextCompat.getExternalCacheDirs(this)[index - 1].getPath()) + filename);
								}
								// Unlike the other passes, an existing cache target is deleted
								// first and then replaced by the copied file.
								if (tmp.exists()) tmp.delete();
								int bufferSize = 1024;
								byte[] buffer = new byte[bufferSize];
								try {
									InputStream s = new FileInputStream(file.getPath());
									OutputStream myOutput = new FileOutputStream(tmp.getPath());
									int size;
									while ((size = s.read(buffer)) > 0) {
										myOutput.write(buffer, 0, size);
									}
									myOutput.close();
									myOutput.flush();
									s.close();
									file.delete();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						} catch (Exception ignore) {
						}
					}
				}
				// Once every pass finishes, the dialog is dismissed and System.exit ends the whole
				// process rather than only this activity.
				runOnUiThread(() -> {
					progressDialog.dismiss();
					System.exit(0);
				});
			});
			thread.start();
		}
	}

	/**
	 * NIGHT_MODE checks the dark switch and disables the auto switch; AUTO_MODE does the reverse.
	 * Listeners are attached only after the initial setChecked calls, so restoring the state does
	 * not call setMode.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hn_dialog_settings);
		setTitle(getString(R.string.more_setting));
		darkThemeSwitch = findViewById(R.id.sw_darktheme);
		autoThemeSwitch = findViewById(R.id.sw_autotheme);
		findViewById(R.id.hn_btnChangeLocation).setOnClickListener(this::changeLocation);
		UserConfigs.getConfig(this);
		// With DAY_MODE or any other value neither branch runs, so both switches stay unchecked
		// and enabled.
		int config_mode = DayNightConfig.getConfigMode();
		if (config_mode == DayNightConfig.NIGHT_MODE) {
			darkThemeSwitch.setChecked(true);
			autoThemeSwitch.setEnabled(false);
		}
		if (config_mode == DayNightConfig.AUTO_MODE) {
			darkThemeSwitch.setEnabled(false);
			autoThemeSwitch.setChecked(true);
		}
		darkThemeSwitch.setOnCheckedChangeListener(new SettingCheckListener(this));
		autoThemeSwitch.setOnCheckedChangeListener(new CheckedChangeForwarder(this));
		AppCompatTextView txtDefPath = findViewById(R.id.txtdefpath);
		txtDefPath.setText(StorageHelper.getDefaultSDPath(this));
	}
}
