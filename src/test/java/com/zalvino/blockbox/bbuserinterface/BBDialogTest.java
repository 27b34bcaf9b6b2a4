/*
 * Shows a two-button BBDialog on a Robolectric activity, finds its title, text and buttons by
 * their text, clicks both buttons and checks that the listener receives each press along with the
 * same dialog, then dismisses it. find is a depth-first search of the view tree that returns the
 * first TextView whose text matches, or null.
 */
package com.zalvino.blockbox.bbuserinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBDialogTest {

	private static TextView find(View view, String text) {
		// contentEquals compares by characters, so a TextView holding a non-String CharSequence
		// with the same text still matches.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void dialogShowsItsTextsAndReportsButtonPresses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> clicks = new ArrayList<>();
		BBDialog dialog = BBDialog.initDialog("Title", "Text", 2, "Yes", "No");
		dialog.addDialogListener(new IBBDialogListener() {
			public void onFirstButtonClicked(BBDialog d) { clicks.add("first " + (d == dialog)); }
			public void onSecondButtonClicked(BBDialog d) { clicks.add("second " + (d == dialog)); }
		});

		dialog.show(activity);
		// Runs the work queued on the main looper before the latest dialog is fetched.
		ShadowLooper.idleMainLooper();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		View content = shown.getWindow().getDecorView();
		assertNotNull(find(content, "Title"));
		assertNotNull(find(content, "Text"));
		find(content, "No").performClick();
		find(content, "Yes").performClick();
		// No is clicked before Yes, so "second" comes first; "true" shows each callback received
		// the dialog it was added to.
		assertEquals(List.of("second true", "first true"), clicks);

		dialog.dismiss();
		ShadowLooper.idleMainLooper();
		// The dismiss also goes through the looper before the dialog is checked as hidden.
		assertFalse(shown.isShowing());
	}
}
