package com.cyrovex.replacement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaskReplacementTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void runFileWrapsEveryExpressionAndKeepsTheText() throws Exception {
		File page = tmp.newFile("page.jsp");
		write(page, "Hi <%=a%> and <%= b.get(1) %> done\n");
		new TaskReplacement().runFile(page.getPath());
		assertEquals("Hi <%= com.cyrovex.replacement.TaskReplacement.htmlspecialchars(a) %> and "
				+ "<%= com.cyrovex.replacement.TaskReplacement.htmlspecialchars( b.get(1) ) %> done\n", read(page));
	}

	@Test
	public void mainRewritesTheFilesOfAFolderButNotItsSubfolders() throws Exception {
		File webapp = tmp.newFolder("webapp");
		File page = new File(webapp, "index.jsp");
		File inner = new File(tmp.newFolder("webapp", "sub"), "inner.jsp");
		write(page, "<%= x %>");
		write(inner, "<%= y %>");
		TaskReplacement.main(new String[] { webapp.getPath() });
		assertEquals("<%= com.cyrovex.replacement.TaskReplacement.htmlspecialchars( x ) %>", read(page));
		assertEquals("<%= y %>", read(inner));
	}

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
