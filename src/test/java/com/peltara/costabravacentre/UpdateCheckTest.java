/*
 * Tests of the update check that CBMain runs on start against the server of the Backend rule. When
 * the server reports changed tables the app starts ActionUpdateMessage with the count in
 * resultUpdateCount and the names in a Bundle under resultUpdate0, resultUpdate1 and so on; when
 * last_update in the perfil preferences is the current time, nothing is started.
 */
package com.peltara.costabravacentre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.peltara.costabravacentre.action.ActionUpdateMessage;
import com.peltara.costabravacentre.common.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	@Rule
	public Backend backend = new Backend();

	@Test
	public void changedTablesOpenTheUpdateQuestion() throws Exception {
		CBMain main = MainMenuTest.startToMain();
		// The check runs as main's current task, so its result is only read once that task has
		// ended.
		Backend.waitFor(main.tascaActual);

		Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActionUpdateMessage.class.getName(), prompt.getComponent().getClassName());
		ArrayList<String> tables = new ArrayList<String>();
		// Rebuilds the table list from the numbered keys in order, so the comparison below also
		// checks their order.
		for (int i = 0; i < prompt.getIntExtra("resultUpdateCount", 0); i++)
			tables.add(prompt.getBundleExtra("resultUpdate").getString("resultUpdate" + i));
		// the seed's tables with rows changed after the default date 2015-03-15 01:00:00
		assertEquals(Arrays.asList("cb_city", "cb_type", "cb_category", "cb_business", "cb_business_lang", "cb_business_type", "cb_calendar"), tables);

		ActionUpdateMessage dialog = Robolectric.buildActivity(ActionUpdateMessage.class, prompt).setup().get();
		// A dialog built from that intent asks the update question.
		assertEquals(dialog.getString(R.string.update_question), ((TextView) dialog.findViewById(R.id.push_result_txt)).getText().toString());
	}

	@Test
	public void nothingChangedSinceTheLastUpdateOpensNoPrompt() throws Exception {
		// last_update set to now, in the app's full date format, leaves no rows newer than it, so
		// the check finds nothing.
		RuntimeEnvironment.getApplication().getSharedPreferences("perfil", Context.MODE_PRIVATE).edit()
				.putString("last_update", Common.getCalendarString(Calendar.getInstance(), Common.dateFormatComplet)).commit();
		CBMain main = MainMenuTest.startToMain();
		Backend.waitFor(main.tascaActual);

		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
