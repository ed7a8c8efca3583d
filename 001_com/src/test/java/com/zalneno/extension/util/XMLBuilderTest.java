/*
 * Checks XMLBuilder's two jobs. The first turns the TIP elements of a report answer into maps,
 * appends them to a notice file without repeating a MSG_ID, and reads the file back as a list. The
 * second reads and sets values by element name in a parsed document and writes the document out
 * again. The appending test saves three answers in turn into one temp file and checks the file
 * only at the end.
 */
package com.zalneno.extension.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class XMLBuilderTest {

	/**
	 * The fixed MSG_TIME lets the read-back values be compared against constants.
	 */
	private static String tip(String id, String level) {
		return "<TIP><MSG_ID>" + id + "</MSG_ID><MSG_LEVEL>" + level + "</MSG_LEVEL><MSG_TIME>2026-01-02 03:04:05</MSG_TIME>"
				+ "<SUBJECT>主题" + id + "</SUBJECT><DETAIL>内容" + id + "</DETAIL></TIP>";
	}

	@Test
	public void noticesAreAppendedOnceAndReadBackAsTrayReadsThem() throws Exception {
		File file = File.createTempFile("tip", ".xml");
		// The temp file is deleted right away so the first save starts without a file; finally
		// removes it again.
		file.delete();
		try {
			XMLBuilder builder = new XMLBuilder();
			String reply = "<?xml version=\"1.0\" encoding=\"GB18030\"?><MSG><TIMESTAMP>t</TIMESTAMP>"
					+ tip("1", "1") + tip("2", "3") + "</MSG>";
			List notes = builder.saveXmlnodeToMap(reply);
			// TIMESTAMP is not a TIP, so two TIPs give two maps.
			assertEquals(2, notes.size());
			builder.saveListToXmlFile(notes, file.getPath());
			// the next report repeats notice 2 and brings notice 3
			builder.saveListToXmlFile(builder.saveXmlnodeToMap("<MSG>" + tip("2", "3") + tip("3", "2") + "</MSG>"),
					file.getPath());
			// An answer carrying only TIMESTAMP adds nothing to the file.
			builder.saveListToXmlFile(builder.saveXmlnodeToMap("<MSG><TIMESTAMP>t</TIMESTAMP></MSG>"), file.getPath());

			List tips = builder.xmlFileToList(file.getPath());
			// Three, not four: the repeated notice 2 is not appended a second time.
			assertEquals(3, tips.size());
			Map first = (Map) tips.get(0);
			assertEquals("1", first.get("MSG_ID").toString());
			assertEquals("主题1", first.get("SUBJECT").toString());
			assertEquals("1", first.get("MSG_LEVEL").toString());
			assertEquals("内容1", first.get("DETAIL").toString());
			assertEquals("2026-01-02 03:04:05", first.get("MSG_TIME").toString());
			// The input carries no REV_TIME, yet the parsed map has one, and the saved file keeps
			// that same value.
			assertEquals(((Map) notes.get(0)).get("REV_TIME"), first.get("REV_TIME").toString());
			// File order follows arrival order: 1, 2, then 3.
			assertEquals("3", ((Map) tips.get(2)).get("MSG_ID"));
		} finally {
			file.delete();
		}
	}

	@Test
	public void valuesByNameAndMissingNodes() throws Exception {
		XMLBuilder xml = new XMLBuilder(new StringReader("<MSG><FLAG>1</FLAG><X><QUE_MAX>80</QUE_MAX></X><NOTIPS>x</NOTIPS></MSG>"));
		assertEquals("80", xml.getFirstElementValue(xml.getRootElement(), "QUE_MAX"));
		// An absent element gives null, not an empty string.
		assertNull(xml.getFirstElementValue(xml.getRootElement(), "REBOOT"));
		// a later report has no P1_TXCODE; setting it must do nothing
		xml.setElementValue(xml.getRootElement(), "P1_TXCODE", "v");
		xml.setElementValue(xml.getRootElement(), "NOTIPS", "a,b");
		// The expected text shows that P1_TXCODE was not added and that NOTIPS was replaced in
		// place.
		assertEquals("<MSG><FLAG>1</FLAG><X><QUE_MAX>80</QUE_MAX></X><NOTIPS>a,b</NOTIPS></MSG>",
				xml.outElementToString(xml.getRootElement(), "", "GB18030"));
	}
}
