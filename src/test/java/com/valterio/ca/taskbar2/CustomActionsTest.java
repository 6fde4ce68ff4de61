/*
 * Creates, edits and deletes custom actions through the app's screens. masterFrag's add button
 * opens buildAction, and a shortcut result from the chooser fills in its label and icon. OK stores
 * a row in apps with apptype 1, the intent URI as class and the icon as a byte blob. The tests
 * then look for the action in the custom section and on the panel, and rename and delete it
 * through the section's popup. They also check that a sixth action is refused with an upgrade
 * dialog while no key is present.
 */
package com.valterio.ca.taskbar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 11: custom actions (masterFrag add_custom, buildAction, customFrag). */
public class CustomActionsTest extends SectionTestCase {
	/**
	 * The intent as a URI string, which is what the stored row's class column is expected to hold.
	 */
	static final String SITE = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com")).toUri(0);

	@Test
	public void createACustomActionWithOrWithoutAShortcutIcon() throws Exception {
		main = startMain();
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.RED);
		create("Example", icon);
		create("Plain", null); // no icon and no icon resource: the default activity icon, no bitmap here
		// Both rows have name custom and the same class, so only label and icon tell them apart.
		assertEquals("custom;Example;" + SITE + ",custom;Plain;" + SITE,
				rows("select name||';'||label||';'||class from apps where apptype=1 order by label"));
		// The stored blob must equal drawable2ByteArray of the very bitmap passed with the
		// shortcut.
		assertEquals(Arrays.toString(Utilities.drawable2ByteArray(icon)), blob("Example"));
		assertNotEquals(blob("Example"), blob("Plain"));
		assertTrue(sent("com.smart.taskbar2.custom.added") > 0);
		ListView list = (ListView) openSection(5).findViewById(R.id.list);
		row(list, R.id.col_label, "Plain");
		startService();
		TaskbarView view = overlay();
		OverlayTest.open(view);
		// Both actions appear on the panel among the installed apps.
		assertEquals("Camera,Example,Mail,Notes,Plain,Taskbar", PanelTest.titles(view));
	}

	/** Adds a custom action from masterFrag with a shortcut of this name and icon (null: none). */
	private void create(String name, Bitmap icon) throws Exception {
		main.get().findViewById(R.id.add_custom).performClick();
		buildAction build = launch(buildAction.class);
		pickShortcut(build, name, icon);
		assertEquals(name, ((EditText) build.findViewById(R.id.labelRowText)).getText().toString());
		build.findViewById(R.id.ok).performClick();
		finished(build);
		back();
	}

	/** Picks, in the builder, a shortcut of this name and icon (null: none). */
	private void pickShortcut(buildAction build, String name, Bitmap icon) throws Exception {
		build.findViewById(R.id.buildRowButton1).performClick();
		// The result carries the intent, its name and, only when one is given, the icon bitmap, as
		// a launcher shortcut result does.
		Intent shortcut = new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent.parseUri(SITE, 0))
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		if (icon != null)
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		// The result is delivered against the chooser intent that buildAction started, so the
		// builder sees it as the reply to its own request.
		shadowOf(build).receiveResult(chooser(), Activity.RESULT_OK, shortcut);
	}

	private static Intent chooser() {
		return started(intent -> Intent.ACTION_CHOOSER.equals(intent.getAction()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickAnIconFromAPictureOrFromNothing() throws Exception {
		main = startMain();
		main.get().findViewById(R.id.add_custom).performClick();
		buildAction build = launch(buildAction.class);
		pickShortcut(build, "Example", null);
		ImageView icon = (ImageView) build.findViewById(R.id.iconImageID);
		Drawable shortcutIcon = icon.getDrawable();
		pickIcon(build, "content://com.example.cloud/photo/1"); // no file behind it
		// A picture URI with no file behind it leaves the very same drawable object in place.
		assertSame(shortcutIcon, icon.getDrawable());

		File file = new File(context.getCacheDir(), "photo.png");
		Bitmap photo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Registers Photos under com.example.photos so the second URI resolves to the PNG written
		// above.
		Robolectric.setupContentProvider(Photos.class, "com.example.photos");
		pickIcon(build, "content://com.example.photos/1");
		Bitmap picked = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		// A blue pixel shows that the icon now comes from the PNG.
		assertEquals(Color.BLUE, picked.getPixel(0, 0));
		build.findViewById(R.id.ok).performClick();
		finished(build);
		// Saving stores the picked bitmap's bytes as the action's icon.
		assertEquals(Arrays.toString(Utilities.drawable2ByteArray(picked)), blob("Example"));
	}

	private void pickIcon(buildAction build, String uri) {
		build.findViewById(R.id.iconRowButton1).performClick();
		shadowOf(build).receiveResult(chooser(), Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
	}

	/** A picture provider whose rows name a file. */
	public static class Photos extends ContentProvider {
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query gets one row whose single value is the photo's path, whatever the URI or
			// selection; a one-column projection matches the one value given.
			MatrixCursor rows = new MatrixCursor(projection);
			rows.addRow(new Object[] { new File(getContext().getCacheDir(), "photo.png").getPath() });
			return rows;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private String blob(String label) {
		Cursor cur = dbInstance.getInstance(context).getSqlLiteDatabase()
				.rawQuery("select drawable from apps where label = ?", new String[] { label });
		// Reads the first matching row only, returning its icon's bytes as text.
		cur.moveToFirst();
		String bytes = Arrays.toString(cur.getBlob(0));
		cur.close();
		return bytes;
	}

	@Test
	public void renameAndDeleteACustomAction() throws Exception {
		addCustom("Example");
		Main activity = openSection(5);
		ListView list = (ListView) activity.findViewById(R.id.list);
		tap(list, row(list, R.id.col_label, "Example"));
		// Item 0 of the row's popup opens the builder on the existing action; item 1 below asks to
		// delete it.
		popupItem(0);
		buildAction build = launch(buildAction.class);
		EditText label = (EditText) build.findViewById(R.id.labelRowText);
		assertEquals("Example", label.getText().toString());
		label.setText("Site");
		build.findViewById(R.id.ok).performClick();
		finished(build);
		back();
		assertEquals("Site," + SITE, rows("select label||','||class from apps where apptype=1"));

		tap(list, row(list, R.id.col_label, "Site"));
		popupItem(1);
		// The confirmation dialog's positive button performs the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("0", rows("select count(*) from apps where apptype=1"));
		// The list empties along with the table.
		assertEquals(0, list.getChildCount());
		assertTrue(sent("com.smart.taskbar2.custom.added") > 0);
	}

	@Test
	public void aSixthIsRefusedWithoutTheKey() throws Exception {
		// Five actions are written straight to the database, reaching the count at which the add
		// button refuses.
		for (int i = 1; i <= 5; i++)
			addCustom("Action " + i);
		main = startMain(); // Main looks for the key
		main.get().findViewById(R.id.add_custom).performClick();
		// allApp stays false, the state in which the sixth action is refused.
		assertFalse(TaskbarService.allApp);
		assertNull(started(buildAction.class));
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.gptetf), shadowOf(upgrade).getTitle().toString());
		upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.smart.taskbar2.key",
				started(intent -> Intent.ACTION_VIEW.equals(intent.getAction())).getDataString());
		// The refused attempt adds no row.
		assertEquals("5", rows("select count(*) from apps where apptype=1"));
	}

	private void addCustom(String label) {
		dbInstance.getInstance(context).addCustom(SITE,
				Utilities.drawable2ByteArray(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)), "custom", label);
	}
}
