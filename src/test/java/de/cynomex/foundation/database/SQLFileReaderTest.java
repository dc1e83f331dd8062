package de.cynomex.foundation.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SQLFileReaderTest {

	@Test
	void splitsAtTheLineWithTheSemicolonAndSkipsCommentsAndEmptyLines() throws Exception {
		String script = "-- Kommentar\n\nINSERT INTO A (x)\n\tVALUES (1);\n-- nur Kommentar\nDELETE FROM B;\nSELECT 1\n";
		try (SQLFileReader reader = new SQLFileReader(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)))) {
			assertEquals("INSERT INTO A (x) VALUES (1)", reader.nextStatement());
			assertEquals("DELETE FROM B", reader.nextStatement());
			assertNull(reader.nextStatement());
		}
	}
}
