/*
 * Empty serializable event type that carries no data, only its type.
 */
package de.zenteren.camfinger.events;

import java.io.Serializable;

@SuppressWarnings("serial")
public class LoggedInEvent implements Serializable {

}
