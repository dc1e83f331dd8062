/*
 * Tests how SQLFileReader splits scripts read from memory, taking statements one at a time with
 * nextStatement until it returns null.
 */
package de.cynomex.foundation.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SQLFileReaderTest {

	@Test
	void splitsAtTheLineWithTheSemicolonAndSkipsCommentsAndEmptyLines() throws Exception {
		// The tab before VALUES and the line break collapse to a single space, and the closing
		// semicolon is not part of the statement.
		String script = "-- Kommentar\n\nINSERT INTO A (x)\n\tVALUES (1);\n-- nur Kommentar\nDELETE FROM B;\nSELECT 1\n";
		try (SQLFileReader reader = new SQLFileReader(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)))) {
			assertEquals("INSERT INTO A (x) VALUES (1)", reader.nextStatement());
			assertEquals("DELETE FROM B", reader.nextStatement());
			// The final SELECT has no semicolon, so it is never returned and the reader reports
			// the end with null.
			assertNull(reader.nextStatement());
		}
	}

	@Test
	void aTriggerEndsAtItsOwnEndInAnyCaseAndNotAtAWordHoldingBeginOrEnd() throws Exception {
		String script = "CREATE TRIGGER T1 AFTER INSERT ON A\nBEGIN\nUPDATE B SET sendDate = 1;\nEND;\n"
				+ "create trigger t2 after insert on a\nbegin\nupdate b set x = 1;\nend;\n"
				+ "CREATE TRIGGER T3 AFTER UPDATE OF beginDate ON A\nFOR EACH ROW DELETE FROM B;\nDELETE FROM B;\n";
		try (SQLFileReader reader = new SQLFileReader(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)))) {
			assertEquals("CREATE TRIGGER T1 AFTER INSERT ON A BEGIN UPDATE B SET sendDate = 1; END", reader.nextStatement());
			// Lower-case begin and end delimit the block just as upper case does, and the
			// semicolons inside the block stay in the statement.
			assertEquals("create trigger t2 after insert on a begin update b set x = 1; end", reader.nextStatement());
			assertEquals("CREATE TRIGGER T3 AFTER UPDATE OF beginDate ON A FOR EACH ROW DELETE FROM B", reader.nextStatement());
			assertEquals("DELETE FROM B", reader.nextStatement());
		}
	}
}
