/*
 * An immutable request, posted on the EventBus as LeaveTest does, to finish the activity with an
 * optional message; the no-argument form stores null, which hasMessage reports as no message.
 */
package de.zenteren.camfinger.events;

import java.io.Serializable;

/**
 * Asks the activity to finish, optionally showing a message first.
 */
@SuppressWarnings("serial")
public class FinishActivityEvent implements Serializable {

    private final String message;

    public FinishActivityEvent() {
        this(null);
    }

    public FinishActivityEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean hasMessage() {
        return message != null;
    }
}
