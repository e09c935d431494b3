/*
 * Robolectric tests that pin down the library's helper classes by example: each test calls a
 * utility with concrete input and asserts the exact output, or expects a named exception for bad
 * input. The tests share only the application context field and the small Letter enum.
 * Asynchronous helpers are driven by advancing Robolectric's main looper or fake clock by exact
 * amounts, so the timing assertions are deterministic. Some tests set shadow state first (package
 * manager resolutions, activity checking, FileProvider's static cache) because the helper's branch
 * depends on it.
 */
package com.zalnotor.tokulibraryandroid.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;

import com.zalnotor.tokulibraryandroid.enums.EOperationStatus;
import com.zalnotor.tokulibraryandroid.enums.EnhancedEnumSet;
import com.zalnotor.tokulibraryandroid.imageprocessing.ImageUtils;
import com.zalnotor.tokulibraryandroid.interfaces.ICallbackEmpty;
import com.zalnotor.tokulibraryandroid.interfaces.IToStringFormConvertable;
import com.zalnotor.tokulibraryandroid.utils.DateTimeUtils.EToDateConvertionType;
import com.zalnotor.tokulibraryandroid.utils.DateTimeUtils.EToStringConvertionType;
import com.zalnotor.tokulibraryandroid.utils.DateTimeUtils.ToDateConvertionParams;
import com.zalnotor.tokulibraryandroid.utils.DateTimeUtils.ToStringConvertionParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The library's utilities: date/time, XML, JSON, strings, maths, Java, Android, e-mail, images,
 * EnhancedEnumSet and toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/**
	 * Three-value enum whose string form is its lowercase name, so EnhancedEnumSet's
	 * resource-based string array can be told apart from the plain name array ("c" versus "C").
	 */
	enum Letter implements IToStringFormConvertable {
		A, B, C;

		@Override
		public String getStringForm(Resources resources) {
			return name().toLowerCase();
		}
	}

	/**
	 * Robolectric's application instance, used wherever a helper needs a Context for resources,
	 * assets, files or the package manager.
	 */
	private final Context m_Context = RuntimeEnvironment.getApplication();

	//--- DateTimeUtils

	@Test
	public void dateTimeConversions() {
		// 3,723,004 ms is 1 h 2 min 3 s 4 ms: the HH:mm form drops the seconds and milliseconds,
		// and the HH:mm:ss form drops only the milliseconds.
		assertEquals("01:02", DateTimeUtils.convertToHhMm(3_723_004L));
		assertEquals("01:02:03", DateTimeUtils.convertToHhMmSs(3_723_004L));
		// Thirty whole days plus 7,380,000 ms (2 h 3 min) gives "02:03", so whole days are dropped
		// rather than added to the hour count.
		assertEquals("02:03", DateTimeUtils.convertToHhMm(30 * 86_400_000L + 7_380_000L));
		// With hours and minutes both zero the result is just the seconds, unpadded, rather than
		// "00:00:05".
		assertEquals("5", DateTimeUtils.convertToHhMmSs(0, 0, 5));
		// The month argument is zero-based, as in Calendar: 0 is January.
		assertEquals("31-01-2024", DateTimeUtils.convertToDdMmYyyy(2024, 0, 31));
		// The round trip through the dd-MM-yyyy parser and the yyyy-MM-dd formatter only matches
		// if the day and month survive the parse unchanged.
		assertEquals("2024-01-31", DateTimeUtils.convertToYyyyMmDd(DateTimeUtils.convertToDate("31-01-2024")));
		assertEquals("07:05", DateTimeUtils.convertToHhMm(DateTimeUtils.convertToDateFromHHmm("07:05")));
		// Read as seconds: 90 reaches a minute, so MINUTES is the largest unit, and 7200 is
		// exactly two hours, so the value in that unit is 2.
		assertEquals(DateTimeUtils.ETimeUnit.MINUTES, DateTimeUtils.getLargestTimeUnit(90));
		assertEquals(2, DateTimeUtils.getLargestTimeUnitVal(7200));

		// The builder path also wraps past a day: 90,000,000 ms is 25 h, shown as "01:00".
		assertEquals("01:00", DateTimeUtils.convertToString(new ToStringConvertionParams.Builder(EToStringConvertionType.TO_HH_mm)
				.setMiliseconds(90_000_000L).build()));
		assertEquals("31-01-2024", DateTimeUtils.convertToString(new ToStringConvertionParams.Builder(EToStringConvertionType.TO_dd_MM_yyyy)
				.setYear(2024).setMonth(0).setDay(31).build()));
		// A Unix timestamp is taken in seconds and scaled to milliseconds, so 1 becomes 1000.
		assertEquals(1000L, DateTimeUtils.convertToDate(new ToDateConvertionParams.Builder(EToDateConvertionType.UNIX_TIMESTAMP_TO_DATE)
				.setUnixTimeStamp(1).build()).getTime());
		// The given-pattern conversion parses with the caller's pattern, here with slashes, which
		// the fixed dd-MM-yyyy overload rejects in the next test.
		assertEquals("2024-01-31", DateTimeUtils.convertToYyyyMmDd(DateTimeUtils.convertToDate(new ToDateConvertionParams.Builder(
				EToDateConvertionType.STRING_TO_DATE_WITH_GIVEN_PATTERN).setStringToParse("2024/01/31").setPatternOfStringToParse("yyyy/MM/dd").build())));
	}

	@Test
	public void dateTimeErrors() {
		// The fixed-pattern overload reports an unparsable string by returning null instead of
		// throwing.
		assertNull(DateTimeUtils.convertToDate("2024/01/31"));
		try {
			// A timestamp conversion built without a timestamp is rejected at conversion time with
			// IllegalArgumentException.
			DateTimeUtils.convertToDate(new ToDateConvertionParams.Builder(EToDateConvertionType.UNIX_TIMESTAMP_TO_DATE).build());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// A string conversion missing its milliseconds fails with IllegalStateException
			// instead, so the two converters use different exception types for a missing input.
			DateTimeUtils.convertToString(new ToStringConvertionParams.Builder(EToStringConvertionType.TO_HH_mm).build());
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			// 86,400 seconds is a whole day, beyond the largest unit handled, and this is treated
			// as an error rather than clamped.
			DateTimeUtils.getLargestTimeUnitVal(86_400);
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			// Stopping a counter whose id was never started is an argument error.
			DateTimeUtils.stopCountingTime(404);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void countingTimeMeasuresElapsedTime() {
		// Starts counter 7 and keeps the returned callback, which reads the same counter.
		ICallbackEmpty.ICallbackEmptyWithRet<Long> stopwatch = DateTimeUtils.startCountingTime(7);
		// Under Robolectric this sleep advances the fake system clock by exactly 250 ms without
		// real waiting, so the elapsed time can be compared exactly.
		SystemClock.sleep(250);
		assertEquals(250L, DateTimeUtils.stopCountingTime(7));
		// The callback still reports 250 after stopCountingTime, because the fake clock has not
		// moved since.
		assertEquals(Long.valueOf(250L), stopwatch.onCalledBack());
	}

	//--- XmlParser / XmlUtils

	@Test
	public void xmlParserWalksTagsAttributesAndTexts() {
		// The builder positions the parser on the first start tag named "a", past the enclosing
		// root.
		XmlParser parser = new XmlParser.Builder("<root><a x=\"1\">t</a><b>u</b><c>v</c></root>").setTagNameToStartWith("a").build();
		assertTrue(parser.isStartTag("a"));
		assertEquals("1", parser.getAttributeValue("x"));
		// An attribute the current tag lacks is reported as null, not as an empty string.
		assertNull(parser.getAttributeValue("y"));
		assertEquals("t", parser.getCurrentTagsValue("a"));
		// Moves on from "a" to the next tag "b" and returns its text.
		assertEquals("u", parser.getNextTagsValue());
		assertTrue(parser.isNextTagAStartTag("c"));
		assertEquals("v", parser.getCurrentOrNextTagsValue("c"));
		// After the last child only the closing root tag remains.
		assertTrue(parser.isNextTagAnEndTag("root"));

		// The plain factory starts before the first tag, so the test moves to "s" explicitly
		// before stepping to its end tag.
		XmlParser other = XmlUtils.newXmlParser("<r><s>1</s></r>");
		other.nextStartTag("s");
		other.nextEndTag();
		assertTrue(other.isEndTag("s"));
	}

	@Test
	public void xmlParserErrors() {
		try {
			// An empty document is refused when the parser is created.
			XmlUtils.newXmlParser("");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		XmlParser parser = XmlUtils.newXmlParser("<r><s>1</s></r>");
		try {
			// Before any tag has been reached there is no current tag to read a value from.
			parser.getCurrentTagsValue();
			fail();
		} catch (IllegalStateException expected) {
		}
		parser.nextStartTag("r");
		try {
			// The parser is on "r", so asking for the value of "s" as the current tag fails
			// instead of searching forward.
			parser.getCurrentTagsValue("s");
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			// Searching for a start tag that never appears runs to the end of the document and
			// throws rather than returning quietly.
			parser.nextStartTag("missing");
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			// End-tag searches fail the same way, here on a fresh parser.
			XmlUtils.newXmlParser("<r><s>1</s></r>").nextEndTag("missing");
			fail();
		} catch (IllegalStateException expected) {
		}
		// A self-closing root: after its start tag neither peek reports a further start or end
		// tag.
		XmlParser last = XmlUtils.newXmlParser("<r/>");
		last.nextStartTag("r");
		assertFalse(last.isNextTagAStartTag());
		assertFalse(last.isNextTagAnEndTag());
	}

	//--- JsonUtils, StringUtils, MathUtils, Pair

	@Test
	public void jsonRoundTripAndAssets() throws Exception {
		// A JSON round trip through the library's serializer and parser must keep a field set on
		// the object.
		WeltarixUtils.JAppStatus status = new WeltarixUtils.JAppStatus();
		status.messageTitle = "T";
		assertEquals("T", JsonUtils.parseJson(JsonUtils.toJson(status), WeltarixUtils.JAppStatus.class).messageTitle);
		// A missing asset reads as null here, while parseLocalAssetJson below throws
		// IllegalStateException for the same missing file.
		assertNull(AndroidUtils.readAssetTxtFile(m_Context, "none.json"));
		// The asset is read directly as the reference; the newline check makes sure the comparison
		// covers line breaks, which the helper must keep.
		String asset = new String(m_Context.getAssets().open("geoid_map/README.md").readAllBytes());
		assertTrue(asset.contains("\n"));
		assertEquals(asset, AndroidUtils.readAssetTxtFile(m_Context, "geoid_map/README.md"));
		try {
			JsonUtils.parseLocalAssetJson(m_Context, "none.json", WeltarixUtils.JAppStatus.class);
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void stringUtils() {
		// A single space counts as not empty, so only an empty string is treated as empty here.
		assertTrue(StringUtils.isNullOrEmpty("") && StringUtils.isNotEmpty(" "));
		// The minimum-length form drops a zero fraction (2.0 becomes "2") but keeps a real one
		// (2.5).
		assertEquals("2", StringUtils.getValueWithMinLength(2.0));
		assertEquals("2.5", StringUtils.getValueWithMinLength(2.5f));
		// The fixed-point form pads (2.5 to "2.500") and cuts (1.23456 to "1.23") to exactly the
		// requested places, and prints large values such as 12,345,678.9 in plain digits with no
		// grouping or exponent.
		assertEquals("2.500", StringUtils.getValueWithSetPointLength(2.5, 3));
		assertEquals("1.23", StringUtils.getValueWithSetPointLength(1.23456, 2));
		assertEquals("2.00", StringUtils.getValueWithSetPointLength(2, 2));
		assertEquals("1234567.89", StringUtils.getValueWithSetPointLength(1234567.891, 2));
		assertEquals("12345678.90", StringUtils.getValueWithSetPointLength(12345678.9, 2));
		// A long beyond the int range is printed in full.
		assertEquals("3000000000", StringUtils.getValueWithMinLength(3_000_000_000L));
		// Matches do not overlap: "aa" occurs in "aaaa" 2 times, not 3.
		assertEquals(2, StringUtils.getNumberOfOccurences("aaaa", "aa"));
		assertEquals(3, StringUtils.getNumberOfOccurences("a.b.c.", '.'));
		// Base64 round trip of a string with non-ASCII letters, which only works if both sides use
		// the same character encoding.
		assertEquals("zażółć", StringUtils.string64ToString(StringUtils.stringToString64("zażółć")));
		// parseBytes keeps CR LF as it is, while parseInputStream reads line by line and ends
		// every line, the last included, with a single LF.
		assertEquals("a\r\nb", StringUtils.parseBytes("a\r\nb".getBytes()));
		assertEquals("a\nb\n", StringUtils.parseInputStream(new ByteArrayInputStream("a\r\nb".getBytes())));
	}

	@Test
	public void stringUtilsErrors() {
		// An empty pattern counts as zero matches.
		assertEquals(0, StringUtils.getNumberOfOccurences("abc", ""));
		assertNull(StringUtils.parseInputStream(null));
		try {
			// A single Base64 character cannot form a whole byte, so decoding it is rejected.
			StringUtils.string64ToBytes("A");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void mathUtilsAndPair() {
		// Rounding to 2 places turns 1.2345 into 1.23; the one-argument form rounds 2.5 up to 3.0.
		assertEquals(1.23, MathUtils.round(1.2345, 2), 0);
		assertEquals(3.0, MathUtils.round(2.5), 0);
		// Counts the decimal places actually present: 2.5 has one, 2.0 has none.
		assertEquals(1, MathUtils.getNumberOfFloatingPlaces(2.5));
		assertEquals(0, MathUtils.getNumberOfFloatingPlaces(2.0));
		Pair<Integer, Integer> divRem = new Pair<>();
		// Results go into the caller's Pair; -7 divided by 2 gives quotient -3 and remainder -1,
		// truncating toward zero as Java's / and % do.
		MathUtils.divRem(-7, 2, divRem);
		assertEquals(-3, (int) divRem.first);
		assertEquals(-1, (int) divRem.second);

		// Pair members are typed independently; only the second is set here.
		Pair<String, Integer> mixed = new Pair<>();
		mixed.second = 5;
		assertEquals(5, (int) mixed.second);

		try {
			// A negative number of decimal places is rejected.
			MathUtils.round(1, -1);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// divRem needs a Pair to write into; null is an argument error.
			MathUtils.divRem(1, 2, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	//--- JavaUtils

	@Test
	public void javaUtilsReverseIterationAndDelayedUiCall() {
		// A mutable copy, because removing through the reversed iterator must change this list.
		List<String> list = new ArrayList<>(Arrays.asList("a", "b", "c"));
		List<String> seen = new ArrayList<>();
		// The reversed view yields c, b, a, and its iterator's remove deletes from the underlying
		// list.
		for (java.util.Iterator<String> it = JavaUtils.getReversedIterator(list).iterator(); it.hasNext(); ) {
			String item = it.next();
			seen.add(item);
			if (item.equals("b")) {
				it.remove();
			}
		}
		assertEquals(Arrays.asList("c", "b", "a"), seen);
		assertEquals(Arrays.asList("a", "c"), list);

		// An array cell, so the lambda can record whether it ran on the main looper's thread.
		boolean[] called = new boolean[1];
		JavaUtils.runWithDelayOnUiThread(500, () -> called[0] = Looper.myLooper() == Looper.getMainLooper());
		// One millisecond short of the 500 ms delay the task must not have run; the next
		// millisecond runs it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertFalse(called[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(called[0]);
	}

	//--- AndroidUtils, EmailUtils, ToastUtils

	@Test
	public void androidUtilsLanguageVersionAndIntents() {
		// Switching to German reports success, and the language reads back as the upper-case code.
		assertTrue(AndroidUtils.setAppLanguageLocale(m_Context, "de"));
		assertEquals("DE", AndroidUtils.getAppLanguage(m_Context));
		// The version code and name come from the test build's manifest.
		assertEquals(1, AndroidUtils.getAppsVersionCode(m_Context));
		assertEquals("1.0", AndroidUtils.getAppsVersionName(m_Context));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Without activity checking the first attempt starts, so the market: scheme page is what
		// gets launched.
		AndroidUtils.launchAppsGooglePlayStorePage(activity);
		assertEquals(Uri.parse("market://details?id=com.lanrera"), shadowOf(activity).getNextStartedActivity().getData());
		// Opening a website starts a VIEW intent carrying the given address.
		AndroidUtils.openWebsite(activity, "https://example.com/");
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse("https://example.com/"), site.getData());
	}

	@Test
	public void appLanguageIsReappliedWhenTheOsResetsItAtMostTheGivenTimes() {
		// The extra true makes the helper put the language back when the configuration is changed
		// under it.
		AndroidUtils.setAppLanguageLocale(m_Context, "fr", true);
		for (String expected : new String[]{"FR", "FR", "EN"}) {
			// Each pass overwrites the locale with English, as a system reset would, then idles 10
			// ms so a posted reapply can run.
			Configuration configuration = new Configuration(m_Context.getResources().getConfiguration());
			configuration.locale = Locale.ENGLISH;
			m_Context.getResources().updateConfiguration(configuration, m_Context.getResources().getDisplayMetrics());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// The first two resets are undone and the third is left in place, so reapplying stops
			// after a limited number of times.
			assertEquals(expected, AndroidUtils.getAppLanguage(m_Context));
		}
	}

	@Test
	public void playStorePageFallsBackToTheWebWithoutAStoreApp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With activity checking on, Robolectric throws when an intent resolves to nothing, so the
		// market intent fails.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Only this web address resolves, to a made-up browser entry, so the helper's fallback to
		// the web page is what starts.
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.lanrera"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(m_Context.getPackageManager()).addResolveInfoForIntent(web, browser);

		AndroidUtils.launchAppsGooglePlayStorePage(activity);
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void gcmRegisterAndUnregisterReportThroughTheListener() throws Exception {
		// Counts down once per callback so the test waits for both registration and unregistration
		// to report.
		CountDownLatch done = new CountDownLatch(2);
		AtomicReference<String> registrationId = new AtomicReference<>();
		AtomicReference<EOperationStatus> unregistered = new AtomicReference<>();
		AndroidUtils.IGcmListener listener = new AndroidUtils.IGcmListener() {
			@Override
			public void onRegisteredFinished(EOperationStatus operationStatus, String id) {
				// Status and id are joined so both are checked in one assertion.
				registrationId.set(operationStatus + " " + id);
				done.countDown();
			}

			@Override
			public void onUnregisteredFinished(EOperationStatus operationStatus) {
				unregistered.set(operationStatus);
				done.countDown();
			}
		};
		AndroidUtils.registerToGcm(m_Context, "123", listener);
		AndroidUtils.unregisterFromGcm(m_Context, listener);
		// Callbacks may arrive from another thread; the five-second limit keeps a hung operation
		// from blocking the run.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals("OK standin-gcm-com.lanrera-123", registrationId.get());
		assertEquals(EOperationStatus.OK, unregistered.get());
		try {
			// Registering without a listener is refused up front.
			AndroidUtils.registerToGcm(m_Context, "123", null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * FileProvider keeps the folders it read first for the process, while each Robolectric test has
	 * folders of its own: a test that hands out a file forgets them first.
	 */
	static void forgetFileProviderFolders() throws Exception {
		// The field is private and static, hence setAccessible and get(null); emptying the map
		// makes the next lookup read the folders again.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@Test
	public void emailWithAnAttachmentStartsASendIntentOnlyWhenTheFileExists() throws Exception {
		// Must run before the first getUriForFile of this test.
		forgetFileProviderFolders();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File file = new File(m_Context.getFilesDir(), "att.txt");
		// The file does not exist yet, so nothing is started.
		EmailUtils.sendEmail(activity, "dev@example.com", "Logs", file, 5);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// Once the file exists, the same call starts an activity for result with request code 5.
		assertTrue(file.createNewFile());
		EmailUtils.sendEmail(activity, "dev@example.com", "Logs", file, 5);
		ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(5, sent.requestCode);
		assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
		assertEquals("Logs", sent.intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[]{"dev@example.com"}, sent.intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The attachment is a content URI from the FileProvider authority with a read grant, so a
		// mail app can open a file in app-private storage.
		assertEquals(FileProvider.getUriForFile(m_Context, "com.lanrera.fileprovider", file), sent.intent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("content", ((Uri) sent.intent.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
		assertTrue((sent.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void toastsShowTheirText() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Called from a background thread, the toast is posted to the main looper and only appears
		// once idle runs it.
		Thread background = new Thread(() -> ToastUtils.showToast(activity, "hello"));
		background.start();
		background.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());

		// The lifecycle toast begins with the given event name and then names the activity.
		ToastUtils.displayLifecycleToast(activity, "onCreate");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("onCreate - Activity @"));
	}

	//--- ImageUtils

	@Test
	public void imagesAreDownsampledAndSurviveBase64() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 4000;
		options.outHeight = 3000;
		// 4000 by 3000 asked down to 1000 by 1000: the height ratio 3 is below the width ratio 4,
		// and the smaller ratio is the one returned.
		assertEquals(3, ImageUtils.calculateMinSampleSize(options, 1000, 1000));
		// Asking for 5000 wide, more than the 4000 present, allows no downsampling, so the sample
		// size is 1.
		assertEquals(1, ImageUtils.calculateMinSampleSize(options, 5000, 1000));

		// Scaling keeps the aspect ratio and brings the shorter side to the requested 100: 300 to
		// 100 is a factor of 3, so 400 becomes 133.
		Bitmap small = ImageUtils.downsampleBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 100, 100);
		assertEquals(133, small.getWidth());
		assertEquals(100, small.getHeight());
		// Passing true makes bitmapToString recycle its input, which the next line checks; the
		// decoded copy keeps the 133 by 100 size.
		Bitmap back = ImageUtils.stringToBitmap(ImageUtils.bitmapToString(small, true));
		assertTrue(small.isRecycled());
		assertEquals(133, back.getWidth());
		assertEquals(100, back.getHeight());
	}

	//--- EnhancedEnumSet

	@Test
	public void enhancedEnumSetKeepsInsertionOrder() {
		// Insertion order is kept and the repeated C is dropped, so index 0 is C and index 1 is A.
		EnhancedEnumSet<Letter> set = EnhancedEnumSet.of(Letter.C, Letter.A, Letter.C);
		assertEquals(Letter.C, set.getItemAt(0));
		assertEquals(Letter.A, set.getItemAt(1));
		assertArrayEquals(new String[]{"C", "A"}, set.toStringArray());
		// With resources, each item's getStringForm is used instead of its name.
		assertArrayEquals(new String[]{"c", "a"}, set.toStringArray(m_Context.getResources()));
		// complementOf returns the missing values in declaration order; the complement of an empty
		// set is all three.
		assertEquals(Arrays.asList(Letter.B, Letter.C), new ArrayList<>(EnhancedEnumSet.complementOf(EnumSet.of(Letter.A))));
		assertEquals(Arrays.asList(Letter.A, Letter.B, Letter.C), new ArrayList<>(EnhancedEnumSet.complementOf(EnumSet.noneOf(Letter.class))));
		assertEquals(3, EnhancedEnumSet.allOf(Letter.class).size());
		assertEquals(0, EnhancedEnumSet.noneOf(Letter.class).toStringArray().length);
		try {
			// Only indexes 0 and 1 exist, so 2 is an argument error.
			set.getItemAt(2);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
