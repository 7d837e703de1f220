package com.bratefen.commonUtils;

import java.io.Serializable;

/**
 * A text file's name (relative to where it is written) and its content.
 */
public class TextFileDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String filename;
	private final String content;

	public TextFileDetails(String filename, String content) {
		this.filename = filename;
		this.content = content;
	}

	public String getFilename() {
		return filename;
	}

	public String getContent() {
		return content;
	}
}
