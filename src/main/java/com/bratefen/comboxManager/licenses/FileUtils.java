/*
 * Reads or writes a whole text file as UTF-8 in one call; saveTextFile creates the file or
 * replaces its content under the default options of Files.write.
 */
package com.bratefen.comboxManager.licenses;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {

	public static String loadTextFile(String filename) throws IOException {
		return new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
	}

	public static void saveTextFile(String filename, String content) throws IOException {
		Files.write(Paths.get(filename), content.getBytes(StandardCharsets.UTF_8));
	}
}
