package com.bratefen.combox.authority.utils;

import com.bratefen.combox.authority.exceptions.NodeConfigurationException;

import java.util.HashMap;

/**
 * An interface for building a checksum map
 *
 */
public interface FileChecksumListBuilder {

	/**
	 * Building the map can fail with NodeConfigurationException, which callers must handle.
	 */
	HashMap<String, String> buildChecksumMap() throws NodeConfigurationException;
}
