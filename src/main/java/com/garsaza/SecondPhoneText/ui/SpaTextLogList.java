/*
 * Shows the stored log as a list and lets the user delete single entries or the whole log.
 * onCreate opens a connection with open(false), reads every row of the log query into two parallel
 * lists, one of row ids and one of HTML labels, then closes the cursor and connection. The two
 * lists must stay index-aligned, because a tap deletes by the id at the tapped position and
 * removes the label at that same position. When no rows remain, a placeholder id "0" and a
 * no-entries label keep both lists at one element each.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;

import java.util.ArrayList;
import java.util.List;

public class SpaTextLogList extends ListActivity {

	/**
	 * Backing adapter for the list; it holds the labels from logListStr in the same order as the
	 * ids in logListID.
	 */
	ArrayAdapter<Spanned> logAA;

	String TAG = "SpaTextLogList";
	Context spaContext;

	private LayoutInflater mInflater;

	/**
	 * Created in onCreate and reused by both delete dialogs, each of which opens its own
	 * connection with open(true) and closes it again.
	 */
	public SpaTextDB spaTextDB;

	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInfl = getMenuInflater();
		menuInfl.inflate(R.menu.log_menu, menu);

		return true;
	}

	/**
	 * Only the help item is handled; returning false for any other item leaves it to the
	 * framework.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.logHelp:
			helpDialog();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		spaContext = this;

		spaTextDB = new SpaTextDB(this);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The query's columns are used by position: 0 is the entry id, 1 the time text and 2 the
		// entry text shown in bold.
		SpaTextDBConn logConn = spaTextDB.open(false);
		Cursor logListItems = spaTextDB.execLogQuerySQL();

		List<Spanned> logListStr = new ArrayList<Spanned>();
		final List<String> logListID = new ArrayList<String>();

		if (logListItems.moveToFirst()) {
			do {

				String sqlTime = logListItems.getString(1);

				logListID.add(logListItems.getString(0));
				// Column values go into the HTML unescaped, so a row "hello" at time "t" renders
				// as a big bold label plus "hello", with "t" in italics below.
				logListStr
						.add(Html
								.fromHtml("<big><b>"
										+ getString(R.string.logListEntryLbl)
										+ ":</b> "
										+ logListItems.getString(2)
										+ "</big><br/><i>"
										+ sqlTime
										+ "</i>"));

			} while (logListItems.moveToNext());
		}
		// The strings are already copied into the lists, so the cursor and connection are released
		// before the adapter is built.
		logListItems.deactivate();
		logListItems.close();
		spaTextDB.close(logConn);

		// An empty log still gets one row, so the list never shows blank and positions stay valid.
		if (logListID.size() < 1) {
			logListID.add("0");
			logListStr
					.add(Html.fromHtml(getString(R.string.logListNoEntries)));
		}
		logAA = new ArrayAdapter<Spanned>(this, R.layout.loglist, logListStr);

		setListAdapter(logAA);

		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// ArrayAdapter reports an item's position as its id, so itemId indexes both
				// logListID and the adapter. Tapping the placeholder row passes id "0" to
				// deleteLogEntry.
				final int itemId = (int) id;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						spaContext);
				builder.setMessage(
						getString(R.string.logListDeleteEntry)
								+ "\n"
								+ ((TextView) view).getText() + "?")
						.setCancelable(false)
						.setPositiveButton(getString(R.string.sysYes),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										SpaTextDBConn tmpConn = spaTextDB.open(true);
										spaTextDB.deleteLogEntry(logListID.get(itemId));
										spaTextDB.close(tmpConn);
										
										// Id and label are removed at the same index to keep the
										// lists aligned; with ids [7, 9, 12], tapping position 1
										// deletes 9 and leaves [7, 12].
										logListID.remove(itemId);
										logAA.remove(logAA.getItem(itemId));
										// Deleting the last real entry restores the placeholder
										// pair.
										if (logListID.size() < 1) {
											logListID.add("0");
											logAA.add(Html
													.fromHtml(getString(R.string.logListNoEntries)));
										}
									}
								})
						.setNegativeButton(getString(R.string.sysNo),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

			}

		});

		// A long press on any row offers clearing the whole log; returning true consumes the press
		// so no click dialog follows.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						spaContext);
				builder.setMessage(getString(R.string.logListDeleteLog))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.sysYes),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										SpaTextDBConn tmpConn = spaTextDB.open(true);
										// The no-argument deleteLogEntry is the call used here to
										// clear the whole log.
										spaTextDB.deleteLogEntry();
										spaTextDB.close(tmpConn);
										
										// Both lists are emptied and reset to the single
										// placeholder pair, matching the empty-log state built in
										// onCreate.
										logListID.clear();
										logAA.clear();
										logListID.add("0");
										logAA.add(Html
												.fromHtml(getString(R.string.logListNoEntries)));
									}
								})
						.setNegativeButton(getString(R.string.sysNo),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

				return true;
			}
		});

		getListView().setFastScrollEnabled(true);
	}

	// makes help dialog visible
	public void helpDialog() {

		// Closes the options menu before the dialog opens over the screen.
		closeOptionsMenu();

		View helpTextView = mInflater.inflate(R.layout.helpview, null);
		TextView helpText = (TextView) helpTextView.findViewById(R.id.helptext);
		helpText.setText(Html
				.fromHtml(getText(R.string.logListHelp).toString()));

		AlertDialog ad = new AlertDialog.Builder(spaContext)
				.setTitle(R.string.logListHelpHeader).setView(helpTextView)
				.setNeutralButton(getString(R.string.sysDone),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).create();
		ad.show();

	}

	/**
	 * Stopping finishes the activity with RESULT_CANCELED, so the next visit rebuilds the list
	 * from the database.
	 */
	public void onStop() {
		super.onStop();
		setResult(RESULT_CANCELED);
		finish();
	}	
}
