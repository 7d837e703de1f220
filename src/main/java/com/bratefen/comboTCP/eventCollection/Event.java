/*
 * Element type held in EventCollectorThread's event queue.
 */
package com.bratefen.comboTCP.eventCollection;

public class Event {
}
