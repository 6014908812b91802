package com.cyrovex.replacement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TaskReplacementTest {
	@Test
	public void htmlspecialcharsKeepsFormattingAndLinksAndDropsOtherMarkup() {
		String safe = TaskReplacement.htmlspecialchars("<script>alert(1)</script><b>bold</b> <a href=\"http://example.com/\">link</a>");
		assertFalse(safe, safe.contains("script") || safe.contains("alert"));
		assertTrue(safe, safe.contains("<b>bold</b>"));
		assertTrue(safe, safe.contains("<a href=\"http://example.com/\""));
		assertEquals("42", TaskReplacement.htmlspecialchars(Integer.valueOf(42)));
	}

	@Test
	public void taoQueryTurnsConcatenatedValuesIntoParameters() {
		String code = new TaskReplacement().taoQuery("\"UPDATE users SET name = N'\" + name + \"', age = \" + age + \" where id = '\" + id + \"'\"");
		String[] lines = code.split("\r\n");
		assertEquals("String cauQuery = \"UPDATE users SET name = ?, age =? where id = ?\" ;", lines[0]);
		assertEquals("Object[] dataQuery = {name,age,id}; ", lines[1]);
		assertEquals("if (this.db.updateQueryByPreparedStatement(cauQuery,dataQuery)!= 1) {", lines[2]);
		assertEquals("\tthis.db.getConnection().rollback();", lines[5]);
	}

	@Test
	public void findIndexByRegexGivesTheOffsetPastTheMatchOrMinusOne() {
		TaskReplacement task = new TaskReplacement();
		assertEquals(6, task.findIndexByRegex("SELECT a", "select"));
		assertEquals(-1, task.findIndexByRegex("SELECT a", "update"));
	}
}
