/*
 * Tests TaskReplacement through its public entry points. runFile and main rewrite JSP expression
 * tags in place on disk, htmlspecialchars filters markup, taoQuery builds prepared-statement code
 * from a concatenated SQL string, and findIndexByRegex finds match offsets. Each test works on its
 * own files, so the tests share no state.
 */
package com.cyrovex.replacement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaskReplacementTest {
	/**
	 * JUnit creates a fresh directory before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runFileWrapsEveryExpressionAndKeepsTheText() throws Exception {
		File page = tmp.newFile("page.jsp");
		// Non-ASCII characters check that the text outside the tags survives the rewrite
		// unchanged.
		Files.writeString(page.toPath(), "Café – <%=a%> and <%= b.get(1) %> done\n");
		new TaskReplacement().runFile(page.getPath());
		// The text inside each tag is kept as written, so an unspaced tag gives (a) and a spaced
		// tag gives ( b.get(1) ).
		assertEquals("Café – <%= com.cyrovex.replacement.TaskReplacement.htmlspecialchars(a) %> and "
				+ "<%= com.cyrovex.replacement.TaskReplacement.htmlspecialchars( b.get(1) ) %> done\n", Files.readString(page.toPath()));
	}

	@Test
	public void mainRewritesTheFilesOfAFolderButNotItsSubfolders() throws Exception {
		File webapp = tmp.newFolder("webapp");
		File page = new File(webapp, "index.jsp");
		File inner = new File(tmp.newFolder("webapp", "sub"), "inner.jsp");
		Files.writeString(page.toPath(), "<%= x %>");
		Files.writeString(inner.toPath(), "<%= y %>");
		TaskReplacement.main(new String[] { webapp.getPath() });
		assertEquals("<%= com.cyrovex.replacement.TaskReplacement.htmlspecialchars( x ) %>", Files.readString(page.toPath()));
		// The file in the subfolder is left unchanged, so main does not descend into subfolders.
		assertEquals("<%= y %>", Files.readString(inner.toPath()));
	}

	@Test
	public void htmlspecialcharsKeepsFormattingAndLinksAndDropsOtherMarkup() {
		String safe = TaskReplacement.htmlspecialchars("<script>alert(1)</script><b>bold</b> <a href=\"http://example.com/\">link</a>");
		assertFalse(safe, safe.contains("script") || safe.contains("alert"));
		assertTrue(safe, safe.contains("<b>bold</b>"));
		assertTrue(safe, safe.contains("<a href=\"http://example.com/\""));
		// A non-String argument comes back as its string form.
		assertEquals("42", TaskReplacement.htmlspecialchars(Integer.valueOf(42)));
	}

	@Test
	public void taoQueryTurnsConcatenatedValuesIntoParameters() {
		String code = new TaskReplacement().taoQuery("\"UPDATE users SET name = N'\" + name + \"', age = \" + age + \" where id = '\" + id + \"'\"");
		// The generated statements are separated by CRLF.
		String[] lines = code.split("\r\n");
		assertEquals("String cauQuery = \"UPDATE users SET name = ?, age =? where id = ?\" ;", lines[0]);
		assertEquals("Object[] dataQuery = {name,age,id}; ", lines[1]);
		assertEquals("if (this.db.updateQueryByPreparedStatement(cauQuery,dataQuery)!= 1) {", lines[2]);
		assertEquals("\tthis.db.getConnection().rollback();", lines[5]);
	}

	@Test
	public void findIndexByRegexGivesTheOffsetPastTheMatchOrMinusOne() {
		TaskReplacement task = new TaskReplacement();
		// The lowercase pattern matches uppercase text; the match spans offsets 0 to 6, and 6 is
		// returned.
		assertEquals(6, task.findIndexByRegex("SELECT a", "select"));
		assertEquals(-1, task.findIndexByRegex("SELECT a", "update"));
	}
}
