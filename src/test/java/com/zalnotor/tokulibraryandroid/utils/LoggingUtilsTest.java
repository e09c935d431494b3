/*
 * Robolectric tests of LoggingUtils. File entries are read back through StorageUtils, logcat
 * output is checked through ShadowLog, and a "send logs" preference is clicked on a real
 * preference screen. Each file entry starts with a date and minute prefix such as "2024-05-01
 * 13:07: ", and an entry is written only when its type passes the optional ALogTypes filter. The
 * mail test checks the request code, the subject built from a stored report counter, and the
 * attached copy.
 */
package com.zalnotor.tokulibraryandroid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.FileProvider;

import com.zalnotor.tokulibraryandroid.storage.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * LoggingUtils: log files with their type filter, and the "send logs" preference.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingUtilsTest {

	private final Context m_Context = RuntimeEnvironment.getApplication();

	@Test
	public void entriesAreAppendedWithADatePrefixAndTheFileCanBeDeleted() {
		assertTrue(LoggingUtils.isLogFileEmptyOrDoesntExist(m_Context, LoggingUtils.LOG_FILE_DEFAULT_FILENAME));
		LoggingUtils.logToFile(m_Context, "first");
		// Two empty lines between the entries give three newlines in a row: the end of "first"
		// plus two blank lines.
		LoggingUtils.logEmptyLinesToFile(m_Context, LoggingUtils.LOG_FILE_DEFAULT_FILENAME, 2);
		LoggingUtils.logToFile(m_Context, "second", LoggingUtils.LOG_FILE_DEFAULT_FILENAME);

		String content = StorageUtils.readStringFromInternalStorage(m_Context, LoggingUtils.LOG_FILE_DEFAULT_FILENAME);
		assertTrue(content, content.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d: first\n\n\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d: second\n"));
		assertFalse(LoggingUtils.isLogFileEmptyOrDoesntExist(m_Context, LoggingUtils.LOG_FILE_DEFAULT_FILENAME));

		LoggingUtils.deleteLogFile(m_Context);
		assertTrue(LoggingUtils.isLogFileEmptyOrDoesntExist(m_Context, LoggingUtils.LOG_FILE_DEFAULT_FILENAME));
	}

	@Test
	public void methodNamesAndStackTracesGoToLogcat() {
		LoggingUtils.logMethodName();
		LoggingUtils.logStackTrace();
		// Both calls log under "aTag". The first message names the calling test method and class
		// plus a line number, and the second starts with that calling frame.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("aTag");
		assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("Inside method - methodNamesAndStackTracesGoToLogcat " + getClass().getName() + " line: "));
		assertTrue(logs.get(1).msg, logs.get(1).msg.startsWith("at methodNamesAndStackTracesGoToLogcat [" + getClass().getName() + ":"));
	}

	@Test
	public void onlyRecordedLogTypesAreWritten() {
		LoggingUtils.ALogTypes network = new LoggingUtils.ALogTypes() { };
		// The filter is a bit mask. Only 0x2 is recorded, so "net" is written and the 0x4 "audio"
		// entry is skipped. Once 0x2 is removed, "net again" is skipped too. A null filter writes
		// "any" whatever its type.
		network.addRecordedLogTypes(0x2L);
		LoggingUtils.logToFile(m_Context, "net", "t.txt", network, 0x2L);
		LoggingUtils.logToFile(m_Context, "audio", "t.txt", network, 0x4L);
		network.removeRecordedLogTypes(0x2L);
		LoggingUtils.logToFile(m_Context, "net again", "t.txt", network, 0x2L);
		LoggingUtils.logToFile(m_Context, "any", "t.txt", null, 0x4L);

		String content = StorageUtils.readStringFromInternalStorage(m_Context, "t.txt");
		assertTrue(content, content.matches("[^\n]*: net\n[^\n]*: any\n"));
	}

	@Test
	public void sendLogsPreferenceMailsACopyTitledWithTheReportCount() throws Exception {
		UtilsTest.forgetFileProviderFolders();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PreferenceScreen screen = new PreferenceManager(activity, 0).createPreferenceScreen(activity);
		PreferenceCategory category = new PreferenceCategory(activity);
		screen.addPreference(category);
		AtomicReference<File> copy = new AtomicReference<>();
		LoggingUtils.addSendLogOptionToPreferences(activity, category, "logs.txt", "app", "dev@example.com", "Logs",
				true, true, null, copy::set);
		// The counter is set to 2 and then incremented, so the mail subject carries report number
		// 3.
		LoggingUtils.setEmailLogsReportsCount(m_Context, 2);
		LoggingUtils.incrementEmailLogsReportsCount(m_Context);
		LoggingUtils.logToFile(m_Context, "before");

		Preference sendLogs = category.getPreference(0);
		assertEquals(activity.getString(com.zalnotor.tokulibraryandroid.R.string.send_logs_to_developer_title), sendLogs.getTitle());
		// The click handler returns false, starts the mail activity for a result, and hands the
		// attached file to the callback, which stores it in copy.
		assertFalse(sendLogs.getOnPreferenceClickListener().onPreferenceClick(sendLogs));

		ShadowActivity.IntentForResult mail = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoggingUtils.SEND_LOGS_BY_EMAIL_REQUEST_CODE, mail.requestCode);
		assertEquals("Logs - Report number 3", mail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The attachment is the FileProvider URI of the copied file under the
		// "com.lanrera.fileprovider" authority.
		assertEquals(FileProvider.getUriForFile(m_Context, "com.lanrera.fileprovider", copy.get()), mail.intent.getParcelableExtra(Intent.EXTRA_STREAM));
		String sent = new String(Files.readAllBytes(copy.get().toPath()), "UTF-8");
		// The copy holds the entry logged before the click, followed by the entry the click itself
		// writes.
		assertTrue(sent, sent.matches("[^\n]*: before\n[^\n]*: Send logs preference clicked\n"));
	}

	@Test
	public void sendLogsPreferenceStopsWhenTheCallbackSaysSo() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PreferenceScreen screen = new PreferenceManager(activity, 0).createPreferenceScreen(activity);
		PreferenceCategory category = new PreferenceCategory(activity);
		screen.addPreference(category);
		LoggingUtils.addSendLogOptionToPreferences(activity, category, "logs.txt", null, "dev@example.com", "Logs",
				true, false, () -> false, null);

		Preference sendLogs = category.getPreference(0);
		sendLogs.getOnPreferenceClickListener().onPreferenceClick(sendLogs);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(LoggingUtils.isLogFileEmptyOrDoesntExist(m_Context, "logs.txt"));
	}
}
