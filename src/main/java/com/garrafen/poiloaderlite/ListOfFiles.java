/*
 * Shows the app's stored point files as a list sorted by name, each row with its created date and
 * record count, all read through DbHelper. Tapping a row opens the map activity on that file, and
 * a long press offers rename, export to CSV, or delete. The options menu creates a new file, up to
 * a cap of ten. Delete and export run on worker threads that report back through runOnUiThread or
 * the static handler. After every change getTables rebuilds the list and refreshes _numberOfFiles,
 * which the create limit checks.
 */
package com.garrafen.poiloaderlite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.garrafen.poiloaderlite.helpers.ExportFile;
import com.garrafen.poiloaderlite.model.DbHelper;
import com.garrafen.poiloaderlite.model.ResultsReturnedFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ListOfFiles extends SherlockFragmentActivity {

	/**
	 * Static and replaced on each setupHandlers call, so it always posts to the most recently
	 * created instance of this activity; it is passed to ExportFile in exportFile.
	 */
	private static Handler _myHandler;
	private static final String RENAME = "Rename";
	private static final String EXPORT = "Export";
	private static final String DELETE = "Delete";
	/**
	 * Spinner shown while tryDeleteFile runs; it is a field so the worker thread and its UI
	 * runnables can dismiss it.
	 */
	private ProgressDialog _progressDialog;
	/**
	 * Horizontal progress dialog handed to ExportFile, which can update it while the worker thread
	 * writes the CSV.
	 */
	private ProgressDialog _exportProgressDialog;
	private AdView _adView;
	private MyApplication myApp;
	/**
	 * Preference key read on row tap; a missing value defaults to portrait.
	 */
	private String Key_ORIENT_PORTRIAT = "key_orient_portriat";
	private String PREFERENCE_PROGRESS = "preference_progress";
	private SharedPreferences sharedPreferences;
	private boolean orientPortriat;
	/**
	 * File count from the last successful getTables; it stays 0 until the first load, and
	 * createNewFile compares it against MAX_NUM_FILES.
	 */
	private int _numberOfFiles = 0;
	/**
	 * Worked out once when the class loads from the external storage root; exported CSV files go
	 * here, and fileExists checks names against it.
	 */
	private static final String EXPORT_FILE_PATH = Environment
			.getExternalStorageDirectory().toString() + "/POILoaderExport/";
	private static final String TAG = ListOfFiles.class.getSimpleName();
	/**
	 * Cap on stored files: at 9 files a new one may still be created, but at 10 the upgrade dialog
	 * is shown instead.
	 */
	private static final int MAX_NUM_FILES = 10;
	private String renamedFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_of_files);

		// A failure to find or load the ad only shows a toast, so the rest of onCreate still runs.
		try {
			_adView = (AdView) findViewById(R.id.adView);
			// Look up the AdView as a resource and load a request.

			_adView.loadAd(new AdRequest.Builder()
					.addTestDevice("0149C1C00F00E004")
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
		} catch (Exception e) {
			Toast.makeText(this, "Error loading Ad", Toast.LENGTH_LONG).show();
		}

		// The shared application object holds currentFileName, which the tap and rename paths
		// update.
		myApp = (MyApplication) getApplicationContext();
		setupHandlers();
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.ab_bg_gray));
		getSupportActionBar().setTitle(R.string.files_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Builds the list and wires its listeners. With no files stored, it also opens the
		// create-first-file prompt.
		getTables();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater()
				.inflate(R.layout.list_of_files_options_menu, menu);
		return true;
	}

	/**
	 * Reads every file name with its record count and created date, then binds them to the
	 * ListView through a SimpleAdapter. Any exception closes the helper and shows a toast, leaving
	 * the previous list and _numberOfFiles as they were.
	 */
	private void getTables() {
		// The helper is only used here to list all file names, not to open one particular file.
		DbHelper dbHelper = new DbHelper(this,
				"hopefully this is not a vaild table name der",
				"ListOfFiles.getTables()", null);
		try {
			ResultsReturnedFiles returnFiles = dbHelper.getAllFileNames();
			ArrayList<String> fileNames = returnFiles.getFileNames();
			ArrayList<Integer> recordCounts = returnFiles.getRecordCounts();
			ArrayList<String> createdDates = returnFiles.getCreatedDates();
			dbHelper.close();
			_numberOfFiles = fileNames.size();

			// The three lists from getAllFileNames line up by index. The name-keyed maps are built
			// before sorting because Collections.sort reorders fileNames only, which would break
			// that alignment. If a name appears twice, the later entry's date and count win.
			HashMap<String, String> nameToDate = new HashMap<String, String>();
			for (int i = 0; i < fileNames.size(); i++) {
				nameToDate.put(fileNames.get(i), createdDates.get(i));
			}

			HashMap<String, String> nameToCount = new HashMap<String, String>();
			for (int i = 0; i < fileNames.size(); i++) {
				nameToCount.put(fileNames.get(i), recordCounts.get(i)
						.toString());
			}

			// Plain String ordering, so it is case-sensitive: "Zoo" sorts before "apple".
			Collections.sort(fileNames);

			// The prompt is non-blocking; the empty adapter below is still installed, and its
			// Create button calls getTables again.
			if (fileNames.size() == 0) {
				createNewFileIfNoneExists();
			}

			ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < fileNames.size(); i++) {
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("file", fileNames.get(i));
				hm.put("date", nameToDate.get(fileNames.get(i)));
				hm.put("count", nameToCount.get(fileNames.get(i)));
				aList.add(hm);
			}

			// Each key maps to the view ID at the same position: file to txt, date to
			// created_date, count to record_count.
			String[] from = { "file", "date" , "count"};
			int[] to = { R.id.txt, R.id.created_date , R.id.record_count};

			SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList,
					R.layout.files_listview_layout, from, to);
			ListView listView = (ListView) findViewById(R.id.listview);
			listView.setAdapter(adapter);
			listView.invalidateViews();

			listView.setTextFilterEnabled(true);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// The file name is taken from the row's visible text rather than from
					// position, so it stays right even though the list was sorted.
					TextView textView = (TextView) v.findViewById(R.id.txt);
					String tableName = textView.getText().toString();

					sharedPreferences = getSharedPreferences(
							PREFERENCE_PROGRESS, Context.MODE_PRIVATE);
					orientPortriat = sharedPreferences.getBoolean(
							Key_ORIENT_PORTRIAT, true);
					// The orientation is fixed on this activity before the map activity is
					// started, using the saved preference.
					if (orientPortriat) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}

					Intent custommapviewactivity = new Intent(
							getApplicationContext(),
							POILoaderLiteMainMapActivity.class);
					custommapviewactivity.putExtra("tableName", tableName);
					custommapviewactivity.putExtra("callreadPOIFile", true);
					// The extras tell the map activity which table to load and that it should read
					// it on arrival.
					custommapviewactivity.putExtra("switchcase", 1);
					custommapviewactivity
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// POIs held in memory are cleared before the switch, so the map starts with
					// only the chosen file's points.
					DbHelper.clearAllPoisFromMemory(ListOfFiles.this, myApp);
					String action = getString(R.string.intentNewFile);
					custommapviewactivity.setAction(action);
					myApp.currentFileName = textView.getText().toString();
					startActivity(custommapviewactivity);
				}
			});
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> av, View v,
						int pos, long id) {
					TextView textView = (TextView) v.findViewById(R.id.txt);
					String fileName = textView.getText().toString();
					longClickDialogMenu(fileName);
					// Returning true consumes the long press, so no ordinary click fires after it.
					return true;
				}
			});

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Error getting table Names",
					Toast.LENGTH_LONG).show();
			dbHelper.close();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The Up button starts the map activity with CLEAR_TOP and then finishes this one, instead
		// of using the default back behaviour.
		case android.R.id.home:
			Intent parentActivityIntent = new Intent(this,
					POILoaderLiteMainMapActivity.class);
			parentActivityIntent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(parentActivityIntent);
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Shows the file's action menu. Choices are matched by comparing the item text with the
	 * RENAME, EXPORT and DELETE constants, so the adapter labels and those constants must stay the
	 * same.
	 */
	public void longClickDialogMenu(final String fileName) {

		AlertDialog.Builder builderSingle = new AlertDialog.Builder(ListOfFiles.this);
		builderSingle.setIcon(R.drawable.ic_launcher);
		builderSingle.setTitle(fileName);

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				ListOfFiles.this, android.R.layout.select_dialog_singlechoice);
		arrayAdapter.add(RENAME);
		arrayAdapter.add(EXPORT);
		arrayAdapter.add(DELETE);

		builderSingle.setNegativeButton("cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builderSingle.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String selectedAction = arrayAdapter.getItem(which);
						if (selectedAction.equals(RENAME)) {
							try {
								nameFile("Rename File: " + fileName, fileName,
										true);
							} catch (Exception e) {
								Toast.makeText(getApplicationContext(),
										"Error: The file was not renamed.",
										Toast.LENGTH_SHORT).show();
							}
						} else if (selectedAction.equals(EXPORT)) {
							// The table name doubles as the suggested export name, and "default"
							// asks for the plain body text with no warning.
							setExportFileNameAlertDialog(fileName, fileName,
									"default");
						} else if (selectedAction.equals(DELETE)) {

							// Deletion needs a second confirmation; only the positive button goes
							// on to tryDeleteFile.
							AlertDialog.Builder alertbox = new AlertDialog.Builder(
									ListOfFiles.this);
							alertbox.setCancelable(true);
							alertbox.setIcon(R.drawable.ic_warning);
							alertbox.setTitle(R.string.delete_file);
							alertbox.setMessage(fileName);
							alertbox.setNeutralButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											return;
										}
									});

							alertbox.setPositiveButton(getString(R.string.delete),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											tryDeleteFile(fileName);
										}
									});
							alertbox.show();
						}
					}
				});
		builderSingle.show();
	}

	/**
	 * Shows a non-cancelable spinner, then runs deleteFile on a new thread. On success, the toast
	 * and list refresh are posted to the UI thread and the spinner is dismissed. On failure, the
	 * spinner is dismissed and an alert asks the user to try again.
	 */
	private void tryDeleteFile(final String tableName) {
		_progressDialog = new ProgressDialog(ListOfFiles.this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setIcon(R.drawable.ic_launcher);
		_progressDialog.setTitle("Deleting File.");
		_progressDialog.setMessage("Deleting file " + tableName
				+ ".\n\nPlease wait...");
		_progressDialog.setCancelable(false);
		_progressDialog.setCanceledOnTouchOutside(false);
		_progressDialog.show();

		Log.d(TAG, "Try to delete");
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Log.d(TAG, "Before try to delete");
				if (deleteFile(tableName)) {
					Log.d(TAG, "After delete");
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(ListOfFiles.this,
									tableName + " was deleted...",
									Toast.LENGTH_SHORT).show();
							Log.d(TAG, "In runOnUi");
							// Refreshing the list also lowers _numberOfFiles, which makes room
							// under the file cap again.
							getTables();
						}
					});
					Log.d(TAG, "After runOnUi");

					if (_progressDialog.isShowing()) {
						_progressDialog.dismiss();
					}
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							_progressDialog.dismiss();

							AlertDialog.Builder alertbox = new AlertDialog.Builder(
									ListOfFiles.this);
							alertbox.setCancelable(true);
							alertbox.setMessage(tableName
									+ " was not deleted...\n\nPlease try again.");
							alertbox.setNeutralButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											return;
										}
									});
							alertbox.show();
						}
					});

				}
			}
		});
		thread.start();
	}

	/**
	 * Overrides Context.deleteFile, so on this activity the call removes the named table through
	 * DbHelper, not an app-private file. The result is that helper's boolean.
	 */
	@Override
	public boolean deleteFile(String tableName) {
		DbHelper dbHelper = new DbHelper(this, tableName,
				"ListOfFiles.deleteFile", null);
		return dbHelper.deleteFile(myApp);
	}

	private void fullVersionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ListOfFiles.this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("Get full the version?");
		builder.setMessage("You have already reached maxinum number of files allowed in POI Loader lite, "
				+ MAX_NUM_FILES
				+ ", and no more files can be created."
				+ "You can delete unwanted files to allow the creation of new ones.\n\n"
				+ "Would you like to upgrade the full version for UNLIMITED files?\n\nPlease note that after installing the full version you will need to export "
				+ "your files from the lite version and import them into the full version.");
		builder.setView(null)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								final String appPackageName = "com.garrafen.poiloader";
								Intent intent = new Intent(
										Intent.ACTION_VIEW, Uri
												.parse("market://details?id="
														+ appPackageName));
								startActivity(intent);
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.show();
	}

	/**
	 * Entry point for creating a file: below the cap it asks for a name; at the cap it offers the
	 * upgrade.
	 */
	public void createNewFile(MenuItem menuItem) {
		String title = getString(R.string.new_file_name);
		if (_numberOfFiles < ListOfFiles.MAX_NUM_FILES) {
			nameFile(title, "", false);
		} else {
			fullVersionDialog();
		}
	}

	/**
	 * Name prompt used both to create a file (rename false) and to rename oldFileName (rename
	 * true). A name that already exists sends the user to nameFile2. getTables runs after every
	 * OK, including after errors.
	 */
	public void nameFile(final String title, final String oldFileName,
			final Boolean rename) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ListOfFiles.this);
		builder.setIcon(R.drawable.collections_view_as_list);
		builder.setTitle(title);
		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.new_file_dialog, null);

		builder.setView(view)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								EditText text = (EditText) view
										.findViewById(R.id.new_file_name);
								String fileName = text.getText().toString();
								Log.d("Table Name: ", fileName);
								try {

									DbHelper dbHelper = new DbHelper(
											ListOfFiles.this, fileName,
											"ListOfFiles.createNewFile()", null);
									if (!dbHelper.isFileExists()) {
										if (rename) {
											dbHelper.close();
											// The helper for the new name is closed before the
											// static rename, which works on names only.
											DbHelper
													.renameFile(
															ListOfFiles.this,
															oldFileName,
															fileName);

											// If the open file is the one renamed, the app-wide
											// current name follows it so later lookups use the new
											// name.
											if (oldFileName
													.equals(myApp.currentFileName)) {
												myApp.currentFileName = fileName;
											}

										} else {
											dbHelper.createNewFile();
											dbHelper.close();
										}

									} else {
										// alert user tabel exist choose another
										// name
										dbHelper.close();
										nameFile2(fileName, title, oldFileName,
												rename);

									}
								} catch (Exception e) {
									e.printStackTrace();
									Log.d("Create new table exception:\n",
											e.toString());
									Toast.makeText(
											getApplicationContext(),
											"Error creating table please try again.",
											Toast.LENGTH_LONG).show();

								}

								getTables();
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.show();
	}

	/**
	 * Same OK logic as nameFile, but the field is prefilled with the conflicting name and a
	 * message says it is taken. It calls itself again for each further conflict until a free name
	 * is given or the user cancels.
	 */
	public void nameFile2(final String tableName, final String title,
			final String oldFileName, final Boolean rename) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ListOfFiles.this);
		builder.setIcon(R.drawable.ic_warning);
		builder.setTitle(R.string.new_file_name);
		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.new_file_dialog, null);

		TextView message = (TextView) view
				.findViewById(R.id.newFileDialgTextView);
		final EditText editText = (EditText) view
				.findViewById(R.id.new_file_name);
		editText.setText(tableName);
		message.setText("A file with the name " + tableName
				+ " already exists please select a new name:");
		builder.setView(view)
				.setPositiveButton("Create",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								String fileName = editText.getText()
										.toString();
								Log.d("Table Name: ", fileName);
								try {

									DbHelper dbHelper = new DbHelper(
											ListOfFiles.this, fileName,
											"ListOfFiles.createNewFile2()", null);
									if (!dbHelper.isFileExists()) {
										if (rename) {
											dbHelper.close();
											DbHelper
													.renameFile(
															ListOfFiles.this,
															oldFileName,
															fileName);
											if (oldFileName
													.equals(myApp.currentFileName)) {
												myApp.currentFileName = fileName;
											}

										} else {
											dbHelper.createNewFile();
											dbHelper.close();
										}

									} else {
										// alert user tabel exist choose another
										// name
										dbHelper.close();
										nameFile2(fileName, title, oldFileName,
												rename);

									}
								} catch (Exception e) {
									e.printStackTrace();
									Log.d("Create new table exception:\n",
											e.toString());
									Toast.makeText(
											getApplicationContext(),
											"Error creating table please try again.",
											Toast.LENGTH_LONG).show();

								}

								getTables();
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.show();
	}

	/**
	 * First-run prompt shown by getTables when no files exist. If the typed name already exists,
	 * nothing is created and the helper is just closed.
	 */
	public void createNewFileIfNoneExists() {

		AlertDialog.Builder builder = new AlertDialog.Builder(ListOfFiles.this);
		builder.setTitle("No Files Exists");
		builder.setIcon(R.drawable.collections_view_as_list);
		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.new_file_dialog, null);
		TextView message = (TextView) view
				.findViewById(R.id.newFileDialgTextView);
		message.setText("Would you like to create a new file to add points?\n\nNew file name:");
		builder.setView(view)
				.setPositiveButton("Create",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								EditText text = (EditText) view
										.findViewById(R.id.new_file_name);
								String tableName = text.getText().toString();
								Log.d("Table Name: ", tableName);
								try {

									DbHelper dbHelper = new DbHelper(
											ListOfFiles.this,
											tableName,
											"ListOfFiles.createNewFileIfNoneExists()",
											null);
									if (!dbHelper.isFileExists()) {
										dbHelper.createNewFile();
									}
									dbHelper.close();

								} catch (Exception e) {
									e.printStackTrace();
									Log.d("Create new table exception:\n",
											e.toString());
									Toast.makeText(
											getApplicationContext(),
											"Error creating table please try again.",
											Toast.LENGTH_LONG).show();

								}
								// A successful create makes the list non-empty, so this prompt
								// does not come back; a cancel or failed create leaves it empty
								// until the next getTables.
								getTables();

							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.show();
	}

	/**
	 * Handles messages sent to _myHandler. A message with IOException true shows an alert naming
	 * filePath. Any other message shows a toast with its message text, using its length value as
	 * the toast duration.
	 */
	private void setupHandlers() {
		_myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				// Bundle.getBoolean gives false for a missing key, so a message with no flag takes
				// the toast branch.
				Boolean ioExecption = bundle.getBoolean("IOException");
				if (ioExecption) {
					String filePath = bundle.getString("filePath");
					AlertDialog.Builder alertbox = new AlertDialog.Builder(
							ListOfFiles.this);
					alertbox.setMessage("There was an error reading file: "
							+ filePath
							+ "\n Please check the file format and try again.");
					alertbox.setNeutralButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									return;
								}
							});
					alertbox.show();

				} else {
					String message = bundle.getString("message");
					int length = bundle.getInt("length");
					Toast.makeText(ListOfFiles.this, message, length).show();

				}

			}
		};

	}

	/**
	 * Checks for the CSV that an export with this name would create: "trip" maps to the file
	 * trip.csv in the export directory.
	 */
	private boolean fileExists(String fileName) {

		File file = new File(EXPORT_FILE_PATH, fileName + ".csv");

		return file.exists();

	}

	/**
	 * Prompts for the export file name and returns at once, because the dialog does not block. A
	 * bodyText of "default" shows only the export path; any other text is added below the path,
	 * and the icon becomes a warning.
	 */
	public String setExportFileNameAlertDialog(final String fileName,
			final String tableName, String bodyText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ListOfFiles.this);

		builder.setTitle("Export file Name");
		builder.setIcon(R.drawable.collections_view_as_list);
		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.export_file_dialog, null);
		final EditText textBox = (EditText) view
				.findViewById(R.id.export_file_name);
		TextView bodyTextView = (TextView) view
				.findViewById(R.id.exportFileDialgTextView);

		if (!bodyText.equals("default")) {
			bodyTextView.setText("Export Path: " + EXPORT_FILE_PATH + "\n\n"
					+ bodyText);
			builder.setIcon(R.drawable.ic_warning);
		} else {
			bodyTextView.setText("Export Path: " + EXPORT_FILE_PATH);
		}

		textBox.setText(fileName);
		// Read right after setText, so this holds the name passed in, not what the user types
		// later. The method returns this value.
		final String exportFileName = textBox.getText().toString();

		builder.setView(view)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String newExportFileName = textBox.getText()
										.toString();
								// A taken name reopens this same dialog with a warning body that
								// names it, and the first name prefilled. It keeps doing so until the
								// user picks a free name or cancels.
								if (fileExists(newExportFileName)) {

									String bodyText = "A file with the name "
											+ newExportFileName
											+ " already exists please select a new name:";
									setExportFileNameAlertDialog(fileName,
											tableName, bodyText);
									dialog.cancel();

								} else {
									// Only a name with no matching CSV in the export directory
									// reaches the export.
									exportFile(newExportFileName, tableName);
								}
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.show();

		return exportFileName;

	}

	/**
	 * Shows a non-cancelable horizontal progress dialog, then runs ExportFile on a new thread.
	 * Afterwards it reports failure or success with a toast on the UI thread. Writer failures and
	 * thrown exceptions get the same sd-card message.
	 */
	public void exportFile(final String fileName, final String tableName) {
		_exportProgressDialog = new ProgressDialog(ListOfFiles.this);
		_exportProgressDialog.setCancelable(false);
		_exportProgressDialog.setCanceledOnTouchOutside(false);
		_exportProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_exportProgressDialog.setIcon(R.drawable.ic_launcher);
		_exportProgressDialog.setTitle("Exporting File");
		_exportProgressDialog.setMessage("From: " + tableName + "\n\nTo File: "
				+ EXPORT_FILE_PATH

				+ fileName + "\n\nPLEASE WAIT...");
		_exportProgressDialog.show();

		Thread thread = new Thread(new Runnable() {
			public void run() {

				try {

					ExportFile exportFile = new ExportFile(_myHandler,
							ListOfFiles.this, _exportProgressDialog, fileName,
							tableName);
					exportFile.exportFile();
					// A writer failure is reported through this flag, not an exception, so it must
					// be checked even when exportFile returns normally.
					if (exportFile.fileWriterFailed()) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(
										getApplicationContext(),
										"There was an error the writing file: "
												+ fileName
												+ "\n Please make sure your sd-card is mount or you have sufficient memory",
										Toast.LENGTH_LONG).show();
							}

						});
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										fileName + " Successfully exported!",
										Toast.LENGTH_LONG).show();
							}

						});

					}
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Log.d(TAG, e.toString());
							Toast.makeText(
									getApplicationContext(),
									"There was an error writing file: "
											+ fileName
											+ "\n Please make sure your sd-card is mount or you have sufficient memory",
									Toast.LENGTH_LONG).show();
							_exportProgressDialog.dismiss();
						}

					});

				}

				// Reached after both the normal path and the catch block, so the progress dialog
				// is closed whichever way the export ends.
				_exportProgressDialog.dismiss();

			}

		});

		thread.start();
	}

}
