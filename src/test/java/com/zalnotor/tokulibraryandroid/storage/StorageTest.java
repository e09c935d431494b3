/*
 * Robolectric tests of the storage singleton and its helpers against the application context.
 * setUp restarts the singleton with "global" as the global preferences file, "app" as the domain
 * and User as the user class. Some tests call setUp again to act as an app restart. The tests
 * cover typed preferences, current-user persistence, the semaphore-guarded user transaction,
 * internal and external files through StorageUtils, and the library's services governor.
 */
package com.zalnotor.tokulibraryandroid.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zalnotor.tokulibraryandroid.services.AService;
import com.zalnotor.tokulibraryandroid.services.ITokuLibraryServicesGovernor;
import com.zalnotor.tokulibraryandroid.services.STokuLibraryGovernor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

/**
 * SStorageService (preferences, current user, internal files), UserStorage behind it, StorageUtils
 * and the library's services governor.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	/**
	 * Minimal user type. getUserId returns id, and nick lets the tests check that a stored and
	 * reloaded object keeps its fields.
	 */
	public static class User extends AUserItem {
		String id;
		String nick;

		User(String id, String nick) {
			this.id = id;
			this.nick = nick;
		}

		@Override
		public String getUserId() {
			return id;
		}
	}

	private Context m_Context;
	private IStorageService m_Storage;

	@Before
	public void setUp() {
		m_Context = RuntimeEnvironment.getApplication();
		// Runs before each test. The singleton keeps no stale domain or user class from an earlier
		// test, because every test restarts it here.
		SStorageService.getStorageSingleton().processServiceStartup(m_Context, "global", "app", User.class);
		m_Storage = SStorageService.getStorageSingleton();
	}

	@Test
	public void preferencesKeepValuesAndObjectsUnderTheAppDomain() {
		assertTrue(m_Storage.saveToPreference("p", "count", 5));
		assertTrue(m_Storage.saveToPreference("p", "name", "Ala"));
		AtomicReference<Integer> count = new AtomicReference<>();
		AtomicReference<String> name = new AtomicReference<>();
		assertTrue(m_Storage.readFromPreference("p", "count", count, Integer.class));
		assertTrue(m_Storage.readFromPreference("p", "name", name, String.class));
		assertEquals(5, (int) count.get());
		assertEquals("Ala", name.get());
		// Keys are stored with the domain prefix. "count" in file "p" lands under "app.count",
		// read here straight from SharedPreferences.
		assertEquals(5, m_Context.getSharedPreferences("p", Context.MODE_PRIVATE).getInt("app.count", 0));

		assertTrue(m_Storage.saveObjectInGlobalPreference("user", new User("u1", "Ola")));
		AtomicReference<User> user = new AtomicReference<>();
		assertTrue(m_Storage.readObjectFromGlobalPreference("user", user, User.class));
		assertEquals("Ola", user.get().nick);
	}

	@Test
	public void preferenceErrorsReturnFalseAndLeaveTheReference() {
		// A double is not an accepted preference type, so the save reports false.
		assertFalse(m_Storage.saveToPreference("p", "ratio", 0.5d));
		AtomicReference<String> text = new AtomicReference<>("before");
		// A missing key returns false and leaves the reference as it was: "before" stays, and null
		// stays null.
		assertFalse(m_Storage.readFromPreference("p", "missing", text, String.class));
		AtomicReference<User> user = new AtomicReference<>();
		assertFalse(m_Storage.readObjectFromPreference("p", "missing", user, User.class));
		assertEquals("before", text.get());
		assertNull(user.get());
	}

	@Test
	public void currentUserSurvivesARestartAndClearingRemovesIt() {
		assertTrue(m_Storage.saveCurrentUserItem(new User("u1", "Ola")));
		assertEquals("Ola", m_Storage.<User>getUserItem("u1").nick);

		// Restarting the service must reload the saved current user "u1" from storage. After
		// clearCurrentUser it is gone, and the unknown id "u2" also gives null.
		setUp();
		assertEquals("u1", m_Storage.<User>getCurrentUserItem().getUserId());
		m_Storage.clearCurrentUser();
		assertNull(m_Storage.getCurrentUserItem());
		assertNull(m_Storage.getUserItem("u2"));
	}

	@Test
	public void aFailedStoreEndsTheTransactionOnlyOnce() throws Exception {
		m_Storage.getCurrentUserItem(true);
		assertFalse(m_Storage.saveCurrentUserItem(new User(null, "no id"), true));

		m_Storage.getCurrentUserItem(true);
		// The second thread must wait. After 300 ms it is still alive, and it only gets through
		// once the main thread's successful store releases the permit.
		Thread second = new Thread(() -> m_Storage.getCurrentUserItem(true));
		second.start();
		second.join(300);
		assertTrue("a second transaction waits for the first", second.isAlive());
		assertTrue(m_Storage.saveCurrentUserItem(new User("u2", "Ewa"), true));
		second.join(2000);
		assertFalse(second.isAlive());
		// Ends the transaction the second thread opened, so the permit is free again.
		m_Storage.saveCurrentUserItem(m_Storage.getCurrentUserItem(), true);
	}

	@Test
	public void anInterruptedWaitForThePermitAddsNoPermit() throws Exception {
		UserStorage<User> users = new UserStorage<>(User.class, m_Storage);
		Field field = UserStorage.class.getDeclaredField("aUserSemaphore");
		field.setAccessible(true);
		Semaphore permit = (Semaphore) field.get(users);

		// With the interrupt flag set, deleteUser fails and the permit count stays at 1.
		Thread.currentThread().interrupt();
		assertFalse(users.deleteUser(m_Context, "u1"));
		assertEquals(1, permit.availablePermits());
		Thread.currentThread().interrupt();
		// An interrupted transaction open still ends up holding the permit (count 0). Across the
		// calls that follow the count is 0, then 0, then 1 after storeUser with true, so an
		// interruption never adds an extra permit.
		users.getCurrentUserItem(m_Context, true);
		assertEquals("the transaction holds the permit", 0, permit.availablePermits());
		assertTrue(users.storeCurrentUser(m_Context, new User("u1", "Ola"), true));
		Thread.currentThread().interrupt();
		assertEquals("Ola", users.<User>getUser(m_Context, "u1", true).nick);
		assertEquals(0, permit.availablePermits());
		assertTrue(users.storeUser(m_Context, new User("u1", "Ola"), "u1", true));
		assertEquals(1, permit.availablePermits());
	}

	@Test
	public void internalFileErrors() {
		AtomicReference<String> read = new AtomicReference<>("before");
		// Reading a missing file returns false and keeps "before". Deleting the same file twice
		// gives true, then false.
		assertFalse(m_Storage.readStringFromInternalStorage(m_Context, null, "none.usr", read));
		assertEquals("before", read.get());
		assertTrue(m_Storage.writeStringToInternalStorage(m_Context, "f.usr", "x"));
		assertTrue(m_Storage.deleteFileFromInternalStorage(m_Context, "f.usr"));
		assertFalse(m_Storage.deleteFileFromInternalStorage(m_Context, "f.usr"));
	}

	@Test
	public void storageUtilsWriteAppendReadAndCopyToExternal() throws Exception {
		assertTrue(StorageUtils.writeStringToInternalStorage(m_Context, "s.txt", "ab", false));
		assertTrue(StorageUtils.writeStringToInternalStorage(m_Context, "s.txt", "c", true));
		// Append mode adds to the file, so "ab" plus "c" reads back as "abc". Reading ends each
		// line with "\n". A non-append write replaces the content.
		assertEquals("abc\n", StorageUtils.readStringFromInternalStorage(m_Context, "s.txt"));
		assertTrue(StorageUtils.writeStringToInternalStorage(m_Context, "s.txt", "d", false));
		assertEquals("d\n", StorageUtils.readStringFromInternalStorage(m_Context, "s.txt"));

		File copy = StorageUtils.copyFileFromInternalToExternal(m_Context, "s.txt", "backup");
		assertEquals(StorageUtils.getFileFromExternalStorage("backup/s.txt"), copy);
		// The external copy keeps the file name under the "backup" folder. Its bytes are just "d",
		// so the trailing newline comes from the reader, not the file.
		assertEquals("d", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

		assertTrue(StorageUtils.writeStringToExternalStorage(m_Context, "backup", "e.txt", "é", false));
		assertEquals("é", new String(Files.readAllBytes(StorageUtils.getFileFromExternalStorage("backup/e.txt").toPath()), "UTF-8"));

		File temp = StorageUtils.createTemporaryFile("img", ".jpg");
		assertTrue(temp.exists() && temp.getName().startsWith("img") && temp.getName().endsWith(".jpg"));
		// Temporary files get the given prefix and suffix and are created inside a ".temp" folder.
		assertEquals(".temp", temp.getParentFile().getName());
	}

	@Test
	public void storageUtilsCopiesAFileOfTheInternalFilesDirectory() throws Exception {
		assertTrue(StorageUtils.writeStringToInternalStorage(m_Context, "f.txt", "x", false));
		// Same copy through the overload that takes a File from the internal files directory.
		File copy = StorageUtils.copyFileFromInternalToExternal(m_Context, StorageUtils.getFileFromInternalStorage(m_Context, "f.txt"), "backup");
		assertEquals(StorageUtils.getFileFromExternalStorage("backup/f.txt"), copy);
		assertEquals("x", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
	}

	@Test
	public void storageUtilsMissingFiles() {
		assertNull(StorageUtils.readStringFromInternalStorage(m_Context, "none.txt"));
		assertNull(StorageUtils.copyFileFromInternalToExternal(m_Context, "none.txt", "backup"));
	}

	@Test
	public void aStartupAllowingThePreviousInstanceKeepsIt() {
		// Startup with true keeps the existing instance and its "global" file name instead of
		// switching to "other".
		SStorageService.getStorageSingleton().processServiceStartup(m_Context, true, "other", "x", User.class);
		assertSame(m_Storage, SStorageService.getStorageSingleton());
		assertEquals("global", m_Storage.getGlobalPreferencesFilename());
	}

	@Test
	public void governorStartsAndHandsOnTheStorage() {
		ITokuLibraryServicesGovernor governor = STokuLibraryGovernor.getGovernorSingleton();
		governor.processServiceStartup();
		assertTrue(((AService) governor).isServiceInitializedCorrectly(m_Context));
		assertSame(m_Storage, governor.getStorageService());

		// An AService that was never started reports false when passed false, and throws
		// IllegalStateException without that argument.
		AService notStarted = new AService() { };
		assertFalse(notStarted.isServiceInitializedCorrectly(m_Context, false));
		try {
			notStarted.isServiceInitializedCorrectly(m_Context);
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}
