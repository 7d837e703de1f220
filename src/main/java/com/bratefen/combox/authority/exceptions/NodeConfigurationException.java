package com.bratefen.combox.authority.exceptions;

/**
 * The node's configuration files could not be read to describe it to the authority.
 */
public class NodeConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

}
