/*
 * Declares no fields or methods; it only names a type.
 */
package com.bratefen.comboTCP.eventCollection;

public class EventCollector {

}
