package com.jalvovio.crono;

import com.jalvovio.crono.cronohelper.TimeHelper;
import com.jalvovio.crono.fragments.Countdown;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Base of the app's tests: TimeHelper keeps its database and settings in static fields made from
 * the first context, and Robolectric gives every test a new application, so they are dropped here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void resetStatics() throws Exception {
		for (String name : new String[] { "dh", "tp" }) {
			Field f = TimeHelper.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		MainActivity.fullscreen = false;
		Countdown.millisecondsToStart = 0;
		Countdown.uri_sound = null;
	}
}
