/*
 * Checks CBMain's info row and the three info screens under Robolectric, with each activity built
 * straight from an intent. The info button toggles the row between GONE and VISIBLE. Each row
 * entry starts its CBInfo screen, whose action bar title repeats the entry's label. CBInfo1 shows
 * five section headers in bold, and each CBInfo2 contact row starts a view, dial or send-to
 * intent.
 */
package com.peltara.costabravacentre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	@Test
	public void infoButtonTogglesTheRowAndItsEntriesOpenTheInfoScreens() {
		CBMain main = Robolectric.buildActivity(CBMain.class).setup().get();
		View row = main.findViewById(R.id.CBMain_info_layout);
		View button = main.findViewById(R.id.CBMain_info_icon);
		assertEquals(View.GONE, row.getVisibility());
		button.performClick();
		assertEquals(View.VISIBLE, row.getVisibility());
		button.performClick();
		assertEquals(View.GONE, row.getVisibility());

		int[] entries = {R.id.info_button_0, R.id.info_button_1, R.id.info_button_2};
		Class<?>[] screens = {CBInfo0.class, CBInfo1.class, CBInfo2.class};
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// MainMenuTest.screenOf turns the started intent's class name into a class, so
			// Robolectric builds exactly the screen that was asked for, with the same extras.
			Activity screen = Robolectric.buildActivity(MainMenuTest.screenOf(intent), intent).setup().get();
			assertEquals(((TextView) main.findViewById(entries[i])).getText().toString(),
					((TextView) screen.findViewById(R.id.actionbar_title)).getText().toString());
		}
	}

	@Test
	public void conditionsShowFiveBoldHeaders() {
		// CBInfo1 is started with the extras of a CBType bundle built here directly, not from a
		// click in CBMain.
		Intent intent = new Intent().putExtras(new com.peltara.costabravacentre.object.CBType(-10, "Conditions", R.drawable.ic_launcher, R.color.cb_info, R.color.cb_info).getBundle());
		CBInfo1 info = Robolectric.buildActivity(CBInfo1.class, intent).setup().get();
		int[] headers = {R.id.info_1_txt_0_header, R.id.info_1_txt_1_header, R.id.info_1_txt_2_header, R.id.info_1_txt_3_header, R.id.info_1_txt_4_header};
		int[] texts = {R.string.info_1_body0, R.string.info_1_body1, R.string.info_1_body2, R.string.info_1_body3, R.string.info_1_body4};
		for (int i = 0; i < headers.length; i++) {
			CharSequence header = ((TextView) info.findViewById(headers[i])).getText();
			assertEquals(info.getString(texts[i]), header.toString());
			// Only the first StyleSpan is checked. A header with no span gives an empty array, and
			// the test errors on the index instead of failing the assertion.
			StyleSpan[] spans = ((Spanned) header).getSpans(0, header.length(), StyleSpan.class);
			assertEquals(android.graphics.Typeface.BOLD, spans[0].getStyle());
		}
	}

	@Test
	public void contactRowsSendTheirIntents() {
		Intent intent = new Intent().putExtras(new com.peltara.costabravacentre.object.CBType(-10, "Contact", R.drawable.ic_launcher, R.color.cb_info, R.color.cb_info).getBundle());
		CBInfo2 info = Robolectric.buildActivity(CBInfo2.class, intent).setup().get();
		// Each row holds the view id as a string, the expected action and the expected data URI,
		// so one loop can click and check all five.
		String[][] rows = {
				{String.valueOf(R.id.cb_location), Intent.ACTION_VIEW, "google.navigation:q=41.8734334,3.1374654"},
				{String.valueOf(R.id.cb_phone), Intent.ACTION_DIAL, "tel:+34972000000"},
				{String.valueOf(R.id.cb_site), Intent.ACTION_VIEW, "http://www.tourism-group.example"},
				{String.valueOf(R.id.cb_mail), Intent.ACTION_SENDTO, "mailto:info@tourism-group.example?subject=Costa%20Brava%20Centre"},
				{String.valueOf(R.id.cb_facebook), Intent.ACTION_VIEW, "https://www.facebook.com/exampletourismgroup"}};
		for (String[] row : rows) {
			info.findViewById(Integer.parseInt(row[0])).performClick();
			Intent sent = shadowOf(info).getNextStartedActivity();
			assertEquals(row[1], sent.getAction());
			assertEquals(row[2], sent.getData().toString());
		}
		// getNextStartedActivity removes each intent it returns, so a null here shows that each
		// click started exactly one intent.
		assertTrue(shadowOf(info).getNextStartedActivity() == null);

		// a device with no navigation app says so
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		info.findViewById(R.id.cb_location).performClick();
		assertEquals(info.getString(R.string.no_navigation), ShadowToast.getTextOfLatestToast());
	}
}
