/*
 * A single Robolectric test of the storage singleton, started with a null global-preferences name
 * and an app domain of "test". It writes a JSON string with non-ASCII letters, a tilde and braces
 * to an internal file and reads it back through the service. It checks that the raw file bytes do
 * not contain the plaintext, and that StorageInfo reads the same file to the same string.
 */
package com.zalnotor.tokulibraryandroid.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalnotor.tokulibraryandroid.storage.AUserItem;
import com.zalnotor.tokulibraryandroid.storage.IStorageService;
import com.zalnotor.tokulibraryandroid.storage.SStorageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import pl.weltarix.lanrera.core.StorageInfo;

/**
 * SStorageService keeps strings in internal files through SecurityUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class SStorageServiceTest {

	@Test
	public void aStringSurvivesWriteAndReadAndIsStoredInTheAppsFileFormat() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The singleton must go through startup before it is used for reads and writes.
		SStorageService.getStorageSingleton().processServiceStartup(context, null, "test", AUserItem.class);
		IStorageService storage = SStorageService.getStorageSingleton();
		String text = "{\"nick\":\"Zażółć ~ {}\",\"id\":\"u1\"}";

		assertTrue(storage.writeStringToInternalStorage(context, "u1.usr", text));
		AtomicReference<String> read = new AtomicReference<String>();
		assertTrue(storage.readStringFromInternalStorage(context, null, "u1.usr", read));

		assertEquals(text, read.get());
		try (FileInputStream file = context.openFileInput("u1.usr")) {
			// Decoded as UTF-8, the stored bytes must not contain "nick", so the file does not
			// hold the input as plain text.
			assertFalse(new String(file.readAllBytes(), StandardCharsets.UTF_8).contains("nick"));
		}
		// A reader from another package decodes the file to the same text, so both sides agree on
		// the stored format.
		assertEquals(text, StorageInfo.readStringFromInternalStorage(context, null, "u1.usr"));
	}
}
