/*
 * Checks SDK helpers that need no server or activity: URL signing, placeholder replacement, ad XML
 * parsing into ClientInfo, and PlistStore. PlistStore is static and outlives a test, so it is
 * reset on both sides of each one.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Before
	@After
	public void emptyStore() {
		// A failed parse empties the store, so each test starts without one.
		PlistStore.parse(stream("<plist><dict>"));
	}

	/**
	 * Uses the platform default charset; the inputs are ASCII, so common defaults give the same
	 * bytes.
	 */
	static ByteArrayInputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes());
	}

	@Test
	public void signingHashesTheQueryBeforeT() throws Exception {
		// Only the first [vdo_sign] after "&t=" is replaced, by the MD5 of the query before it
		// ("a=1&b=2") plus a fixed suffix. The later x=[vdo_sign] is kept as is.
		String signed = Elmelia.signUrl("http://h/p?a=1&b=2&t=[vdo_sign]&x=[vdo_sign]");
		assertEquals("http://h/p?a=1&b=2&t=" + JobsTest.md5("a=1&b=2test string to check logging")
				+ "&x=[vdo_sign]", signed);
		// without a later "&t=" nothing is signed and the placeholder is emptied
		assertEquals("http://h/p?t=&a=1", Elmelia.signUrl("http://h/p?t=[vdo_sign]&a=1"));
	}

	@Test
	public void placeholdersAreReplacedLiterally() {
		// buildAdParams, putMeasure and buildTimeParams together supply every placeholder; -1 is
		// expected to give du=na and a numeric ts.
		Map<String, String> params = Elmelia.buildAdParams("c1", "a1", Elmelia.AdType.banner, "key");
		Elmelia.putMeasure(params, Elmelia.MeasureType.cui);
		params.putAll(Elmelia.buildTimeParams(-1));
		String url = Elmelia.replacePlaceholders(
				"v=[vdo_ver]&ak=[vdo_ak]&ci=[vdo_ci]&ai=[vdo_ai]&at=[vdo_at]&m=[vdo_measure]&du=[vdo_du]&ts=[vdo_ts]&x=vdo_at", params);
		// Only bracketed names are replaced, so the trailing x=vdo_at survives; [vdo_ver] becomes
		// 2_8_A.
		assertTrue(url, url.matches("v=2_8_A&ak=key&ci=c1&ai=a1&at=banner&m=cui&du=na&ts=\\d+&x=vdo_at"));
	}

	@Test
	public void adXmlElementsMapToClientInfo() {
		// One-element arrays let the lambda pass results out, since captured locals must be
		// effectively final.
		final ClientInfo[] result = new ClientInfo[1];
		final boolean[] parsed = new boolean[1];
		AdXmlParser.AdParseListener listener = (ok, info) -> {
			parsed[0] = ok;
			result[0] = info;
		};
		// Element names map to ClientInfo fields, such as vdoskLoc to closeButtonLocation and
		// skipas to skipAfter. Values stay strings, and the CDATA content is kept as raw markup.
		new AdXmlParser().parse(stream("<ad xmlns='urn:x'><xhtml><![CDATA[<b>page</b>]]></xhtml>"
				+ "<vdotransparentview>true</vdotransparentview><vdoTitle>T</vdoTitle><vdoskLoc>1</vdoskLoc>"
				+ "<vdoBarLoc>2</vdoBarLoc><vdoAnim>3</vdoAnim><vdoAlpha>0.5</vdoAlpha><skipas>4</skipas></ad>"), listener);
		assertTrue(parsed[0]);
		ClientInfo info = result[0];
		assertEquals(Arrays.asList("<b>page</b>", "true", "T", "1", "2", "3", "0.5", "4"), Arrays.asList(info.xhtml,
				info.transparentView, info.title, info.closeButtonLocation, info.barLocation, info.animationId, info.alpha, info.skipAfter));

		// left out: null, so the settings apply; no closed xhtml: not parsed
		new AdXmlParser().parse(stream("<ad><vdoTitle>T</vdoTitle></ad>"), listener);
		// The listener is reused, so each parse overwrites parsed and result.
		assertFalse(parsed[0]);
		assertNull(result[0].xhtml);
		assertNull(result[0].closeButtonLocation);

		// broken XML still reports, parsed once xhtml had closed
		new AdXmlParser().parse(stream("<ad><xhtml>p</xhtml><vdoTitle>"), listener);
		assertTrue(parsed[0]);
		assertEquals("p", result[0].xhtml);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void plistNestedValuesAndFailedParse() {
		// Nested dicts become maps and arrays become lists in order. The key after the nested dict
		// and array must still land at top level.
		PlistStore.parse(stream("<plist><dict><key>name</key><string>n</string>"
				+ "<key>outer</key><dict><key>count</key><integer>7</integer></dict>"
				+ "<key>list</key><array><string>a</string><dict><key>k</key><string>v</string></dict><string>b</string></array>"
				+ "<key>after</key><string>z</string></dict></plist>"));
		assertEquals("n", PlistStore.getString("name"));
		assertEquals(7, PlistStore.getDict("outer").get("count"));
		List<Object> list = (List<Object>) PlistStore.lookup("list");
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(list.get(0), list.get(2)));
		assertEquals("v", ((HashMap<String, Object>) list.get(1)).get("k"));
		assertEquals("z", PlistStore.getString("after"));
		// A dotted path walks into nested dicts, so "outer.count" gives 7.
		assertEquals(7, PlistStore.lookup("outer.count"));

		// a later plist replaces the entries it holds and keeps the values set since
		PlistStore.setValue("tracker", "kept");
		PlistStore.parse(stream("<plist><dict><key>name</key><string>m</string></dict></plist>"));
		assertEquals("m", PlistStore.getString("name"));
		assertEquals("kept", PlistStore.lookup("tracker"));

		// Without its closing tag this plist fails to parse, so even the name set just above is
		// gone.
		PlistStore.parse(stream("<plist><dict><key>name</key><string>m</string></dict>"));
		assertNull(PlistStore.getString("name"));
	}
}
