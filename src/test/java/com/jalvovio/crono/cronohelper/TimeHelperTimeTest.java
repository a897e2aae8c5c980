/*
 * Pins down the TimeHelper rules that the stopwatch display and lap list rest on: reading times as
 * milliseconds, formatting milliseconds into padded fields, and taking differences between laps.
 */
package com.jalvovio.crono.cronohelper;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.jalvovio.crono.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The time rules the stopwatch rests on: parsing, formatting and lap differences.
 */
public class TimeHelperTimeTest extends AppTest {

	@Test
	public void timeToMillisecondsReadsTwoThreeOrFourParts() {
		// Two parts read as seconds and milliseconds, three add minutes, and four add hours, which
		// are not capped at 24. A negative time, null or a single part gives 0.
		assertEquals(1500, TimeHelper.timeToMilliseconds("1:500"));
		assertEquals(62003, TimeHelper.timeToMilliseconds("1:02:003"));
		assertEquals(26 * 3600000L + 62003, TimeHelper.timeToMilliseconds("26:01:02:003"));
		assertEquals(0, TimeHelper.timeToMilliseconds("-0:00:01:000"));
		assertEquals(0, TimeHelper.timeToMilliseconds(null));
		assertEquals(0, TimeHelper.timeToMilliseconds("5"));
	}

	@Test
	public void formatTimePadsFillsViewsAndZeroesThemWhenNegative() {
		TextView[] f = new TextView[4];
		for (int i = 0; i < 4; i++)
			f[i] = new TextView(RuntimeEnvironment.getApplication());
		assertEquals("1:02:03:004", TimeHelper.formatTime(3723004, f[0], f[1], f[2], f[3]));
		assertEquals(Arrays.asList("1", "02", "03", "004"), texts(f));
		assertEquals("0:00:00:050", TimeHelper.formatTime(50, null, null, null, null));
		assertEquals("25:10:20:300", TimeHelper.formatTime(25 * 3600000L + 620300, null, null, null, null));
		// A negative time returns "00:000", yet still zeroes all four fields.
		assertEquals("00:000", TimeHelper.formatTime(-1, f[0], f[1], f[2], f[3]));
		assertEquals(Arrays.asList("0", "00", "00", "000"), texts(f));
	}

	@Test
	public void difTiempoSubtractsNextLapOrGivesTheLast() {
		ArrayList<String> laps = new ArrayList<String>(Arrays.asList("0:01:00:250", "0:00:10:500", "0:00:20:000"));
		// Entry i minus entry i+1 gives 0:01:00:250 minus 0:00:10:500, which is 0:00:49:750. Index
		// -1 gives the last entry, and a negative difference gives "00:000".
		assertEquals("0:00:49:750", TimeHelper.difTiempo(0, laps));
		assertEquals("0:00:20:000", TimeHelper.difTiempo(-1, laps));
		assertEquals("00:000", TimeHelper.difTiempo(1, laps));
	}

	private static List<String> texts(TextView[] f) {
		List<String> l = new ArrayList<String>();
		for (TextView t : f)
			l.add(t.getText().toString());
		return l;
	}
}
