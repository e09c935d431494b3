/*
 * Launches the app's launcher activity against the local server that AppTestSupport starts before
 * each test and stops after it, with no user signed in. The main screen must contain the messages
 * pager and must start the login activity. The test then builds that activity from the captured
 * intent, checks for the login button and prints the visible texts of both screens.
 */
package pl.weltarix.lanrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.weltarix.lanrera.activities.LoginActivity;
import pl.weltarix.lanrera.activities.MainActivity;

/**
 * The README's start: the launcher activity with the manifest's application, against the
 * stand-in server, with nobody signed in. It shows the main screen and sends the user to the login
 * screen; what both show is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	private final AppTestSupport m_Support = new AppTestSupport();

	@Before
	public void setUp() throws Exception
	{
		// Clears process state an earlier test left and starts the server before any activity
		// reads its host.
		m_Support.start();
	}

	@After
	public void tearDown()
	{
		m_Support.stop();
	}

	@Test
	public void launcherShowsMainScreenAndAsksForLogin()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(main.findViewById(com.lanrera.R.id.messages_pager));
		System.out.println("Main screen: " + texts(main));

		// With nobody signed in, the first intent the main activity starts targets LoginActivity.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Built from the captured intent, so the login screen gets whatever extras the main screen
		// sent.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertNotNull(login.findViewById(com.lanrera.R.id.login_button));
		System.out.println("Login screen: " + texts(login));
	}

	private static String texts(Activity activity)
	{
		StringBuilder out = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collectTexts(View v, StringBuilder out)
	{
		// An invisible or gone view hides its whole subtree, so nothing under it is collected.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Only non-empty texts are printed, each in brackets, depth first in child order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append('[').append(((TextView) v).getText()).append("] ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), out);
	}
}
