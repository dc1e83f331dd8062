package de.cynomex.foundation.database;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class SQLFileReader implements AutoCloseable {
	private static final int FIRST_LEVEL = 0;
	
	private final BufferedReader sqlReader;
	
	public SQLFileReader(final InputStream sqlInputStream) {
		this(sqlInputStream, Charset.defaultCharset());
	}
	
	public SQLFileReader(final InputStream sqlInputStream, final Charset charset) {
		this.sqlReader = new BufferedReader(new InputStreamReader(sqlInputStream, charset));
	}
	
	public SQLFileReader(final String fileName) throws FileNotFoundException {
		this(new FileInputStream(fileName), Charset.defaultCharset());
	}
	
	public SQLFileReader(final String fileName, final Charset charset) throws FileNotFoundException {
		this(new FileInputStream(fileName), charset);
	}

	@Override
	public void close() throws IOException {
		this.sqlReader.close();
	}

	public String nextStatement() throws IOException {
		final StringBuffer statementBuffer = new StringBuffer();
		
		int level = FIRST_LEVEL;
		
		String actualLine;
		while((actualLine = this.sqlReader.readLine()) != null) {
			// Only whole lines that are empty or start with "--" are skipped. A "--" after code on
			// the same line stays in the statement.
			if(actualLine.isEmpty() || actualLine.startsWith("--")) {
				continue;
			}
			
			// bufferize the line
			statementBuffer.append(actualLine).append(" ");
			
			final String actualLineUpper = actualLine.toUpperCase();
			// handle the special case of trigger create statements, as there is most often ";" that does not indicate a statement end
			// inside a trigger body (from "BEGIN" up to "END") a ";" does not end the statement
			if(statementBuffer.toString().toUpperCase().contains("TRIGGER") && actualLineUpper.matches(".*\\bBEGIN\\b.*")) {
				level = 1;
			}
			
			if(actualLineUpper.matches(".*\\bEND\\b.*")) {
				level = FIRST_LEVEL;
			}
			
			// The whole line is kept even if text follows the semicolon.
			if(level == FIRST_LEVEL && actualLine.contains(";")) {
				return processRawStatement(statementBuffer);
			}
		}
		
		// null signals end of input. Text read after the last terminated statement is dropped.
		return null;
	}
	
	private String processRawStatement(final StringBuffer statementBuffer) {
		String sqlString = statementBuffer.toString();
		
		//remove tabs
		sqlString = sqlString.replace('\t', ' ');
		
		//remove multiple spaces
		sqlString = sqlString.replaceAll("\\s{2,}", " ");
		
		//remove last semicolon
		final int lastSemicolon = sqlString.lastIndexOf(';');
		// lastSemicolon is never -1 here, because this is only called after a line containing ';'.
		// For example, "SELECT 1; " becomes "SELECT 1".
		sqlString = sqlString.substring(0, lastSemicolon);
		
		return sqlString;
	}
}
