package pl.weltarix.lanrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.weltarix.lanrera.activities.LoginActivity;
import pl.weltarix.lanrera.activities.MainActivity;

/**
 * J1: the launcher activity starts with the manifest's application and, with nobody signed in,
 * sends the user to the login screen. Prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void launcherShowsMainScreenAndAsksForLogin()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		assertNotNull(main.findViewById(com.lanrera.R.id.messages_pager));

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		StringBuilder screen = new StringBuilder();
		collectTexts(main.getWindow().getDecorView(), screen);
		System.out.println("First screen: " + screen);
	}

	private static void collectTexts(View v, StringBuilder out)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append('[').append(((TextView) v).getText()).append("] ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), out);
	}
}
