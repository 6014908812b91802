/*
 * Rewrites files in place so each JSP <%= %> expression passes through an HTML sanitizer. main
 * sends a directory argument to runAll and any other argument to runFile. Both store the target in
 * the path field before calling rewriteFile, which reads that field. taoQuery separately turns
 * concatenated SQL source text into prepared-statement code.
 */
package com.cyrovex.replacement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

public class TaskReplacement {
	/**
	 * Strings go through an OWASP policy that keeps only formatting tags and links; any other
	 * value, null included, goes to String.valueOf, so null becomes the text null.
	 */
	public static String htmlspecialchars(Object st){
		if(st instanceof String){
			String value = (String) st;
			 PolicyFactory policy  = Sanitizers.FORMATTING.and(Sanitizers.LINKS);
			return policy.sanitize(value);
		}
		return String.valueOf(st);
	}
	private String path ;
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public void runAll(String dir){
		File folder = new File(dir);
		File[] listOfFiles = folder.listFiles(); 
		if (listOfFiles == null) {
			System.out.println("Not a directory " + dir);
			return;
		}
		// Only the top level is processed: subdirectories are printed, never descended into.
		for (int i = 0; i < listOfFiles.length; i++) 
		{
			if (listOfFiles[i].isFile()) 
			{
		
			 setPath(listOfFiles[i].getPath()) ;
			 
			 rewriteFile();
			} 
			else if (listOfFiles[i].isDirectory()) 
			{
			 System.out.println("Directory " + listOfFiles[i].getName());
			}
		}
	}
	public void runFile(String path){
		 setPath(path) ;
		 
		 rewriteFile();
	}
	/**
	 * The matcher and cauQuery are built from the same normalized text, so each match lines up
	 * with one ? in the query. For example, '" + id + "' becomes ? in the query and cleans to the
	 * argument id.
	 */
	public String taoQuery(String querySQL){
		// matches a quoted Java expression concatenated into the SQL string
		String regex = "((N')?'?( *)\"( *))(((?![,']).)*)(\\+( *)\"( *)'?)";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher( 
				querySQL.replaceAll("[\\t\\n\\r\\f\\v]", " ").replaceAll("\\s{2,}", " ").trim()
				.replaceAll(".replaceAll\\((((?!\\)).)*)\\)", " ").trim()
				        .replaceAll("(\"( *)\\+( *)\")", " ").trim()
						.replaceAll("\\\\n", " ").trim()
						.replaceAll("(\"( +)\")", " ").trim()
				);
		
		String cauQuery = cleanToken(querySQL.replaceAll("[\\t\\n\\r\\f\\v]", " ").replaceAll("\\s{2,}", " ").trim()
		        .replaceAll(".replaceAll\\((((?!\\)).)*)\\)", " ").trim()
		        .replaceAll("(\"( *)\\+( *)\")", " ").trim()
				.replaceAll("\\\\n", " ").trim()
				.replaceAll("(\"( +)\")", " ").trim()
				.replaceAll(regex, "?"));
		List<String> listArgument = new ArrayList<String>();
		// each concatenated expression becomes a parameter of the prepared statement
		while (matcher.find()) {
			// Matches that clean to nothing are not added as arguments.
			if(cleanToken(matcher.group(0)).trim().length()>0){
				listArgument.add(cleanToken(matcher.group(0)));
			}
		}
		String returnString = "String cauQuery = \"" + cauQuery + "\" ;\r\n" ;
		returnString = returnString+"Object[] dataQuery = {";
		for (int j = 0; j < listArgument.size(); j++) {
			returnString = returnString+listArgument.get(j);
			if(j < listArgument.size()-1){
				returnString = returnString+",";
			}
		}
		returnString = returnString+"}; \r\n";

		// A fresh random id goes into each generated error message, so generated blocks report
		// distinct ids.
		String errorId = UUID.randomUUID().toString();
		returnString+="if (this.db.updateQueryByPreparedStatement(cauQuery,dataQuery)!= 1) {\r\n"+
		"	dbutils.viewQuery(cauQuery,dataQuery);\r\n"+
		"	this.msg = \"Error At : "+errorId+"\";\r\n"+		
		"	this.db.getConnection().rollback();\r\n"+
		"	return false;\r\n"+
		"}";
		
		return returnString;
	}
	
	public static void main(String args[]){
		TaskReplacement task = new TaskReplacement();
		for (int i = 0; i < args.length; i++) {
			if (new File(args[i]).isDirectory()) {
				task.runAll(args[i]);
			} else {
				task.runFile(args[i]);
			}
		}
	}
	// strips quotes, concatenation operators and separators from a query fragment
	private static String cleanToken(String t){
		
		// Quotes, + and control whitespace become spaces, then runs of two or more spaces are
		// deleted outright, so "+ id +" becomes id and single spaces survive.
		return t.replaceAll("[\\t\\n\\r\\f\\v\\+\"]", " ").replaceAll("\\s{2,}", "").trim()
				.replace("+", "")
				.replace(";", "")
				.replace("N'","").replace("'","").replace("\\n", "").replace("?where", "? where").trim();
	}
/**
 * Only the text is lowercased, not the regex; the result is the index just past the first match,
 * or -1.
 */
public int findIndexByRegex( String text ,String regex) {
	text=text.toLowerCase();
	Pattern pattern = Pattern.compile(regex);
	Matcher matcher = pattern.matcher(text);
	
		if (matcher.find()) {
			return matcher.end();
				
		} 
		return -1;
	}
	public String readFile(String path, Charset encoding) throws IOException {
		byte[] encoded = Files.readAllBytes(Paths.get(path)); return new String(encoded, encoding);
		}

	private void rewriteFile(){
		
		System.out.println(" --> TO PATH ::: "+path);
		try {
			String fileContent = readFile(path, StandardCharsets.UTF_8) ;
			// wraps every JSP expression in a call to htmlspecialchars
			String pattern = "<%=(((?!%>).)*)%>";
			String name = getClass().getCanonicalName();
			fileContent = fileContent.replaceAll(pattern,"<%= "+name+".htmlspecialchars($1) %>") ;
			FileWriter fileOut = new FileWriter(path, StandardCharsets.UTF_8);
			fileOut.write(fileContent);
			fileOut.flush();   
			fileOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
