/*
 * Checks Utils. CheckPasswordValid returns "success" or the text that broke a rule.
 * CheckContinueNumber rejects runs of consecutive characters. IsSystemRooted treats a test-keys
 * build as rooted. IsGoogleServicesAvailable turns on whether the Play services package is
 * installed.
 */
package com.torsavio.partial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void passwordRules() {
		assertEquals("success", Utils.CheckPasswordValid("abc123"));
		assertEquals("success", Utils.CheckPasswordValid("Pass$word"));
		// a character outside the allowed sets, or one the caller excludes
		assertEquals("&", Utils.CheckPasswordValid("ab&12"));
		// The second argument names characters excluded on top of the built-in rules.
		assertEquals("-", Utils.CheckPasswordValid("ab-12", "-"));
		// fewer than two kinds of characters (digits, letters, symbols)
		assertEquals("<2", Utils.CheckPasswordValid("abcDEF"));
		assertEquals("<2", Utils.CheckPasswordValid("123456"));
		// one character four times in a row
		assertEquals("1111", Utils.CheckPasswordValid("ab1111"));
		assertEquals("$$$$", Utils.CheckPasswordValid("ab$$$$"));
		// A null password gives "???" rather than an exception.
		assertEquals("???", Utils.CheckPasswordValid(null));
	}

	@Test
	public void continueNumber() {
		// "1234" ascends and "dcba" descends, four in a row, so both fail.
		assertEquals("fail", Utils.CheckContinueNumber("x1234y"));
		assertEquals("fail", Utils.CheckContinueNumber("dcba"));
		assertEquals("success", Utils.CheckContinueNumber("1235"));
		// A broken run (1235) and a run of only three (abc) pass.
		assertEquals("success", Utils.CheckContinueNumber("abc"));
		// Unlike CheckPasswordValid, a null here gives "fail".
		assertEquals("fail", Utils.CheckContinueNumber(null));
	}

	@Test
	public void testKeysBuildIsRooted() {
		// Sets Build.TAGS in Robolectric's shadow.
		ShadowBuild.setTags("test-keys");
		assertTrue(Utils.IsSystemRooted(0));
	}

	@Test
	public void googleServicesNeedThePlayServicesPackage() {
		System.setProperty("mycamview.google.host", "127.0.0.1");
		Context context = RuntimeEnvironment.getApplication();
		assertFalse(Utils.IsGoogleServicesAvailable(context));
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Installing the package in Robolectric's package manager is all that changes between the
		// two checks.
		shadowOf(context.getPackageManager()).installPackage(gms);
		assertTrue(Utils.IsGoogleServicesAvailable(context));
	}
}
