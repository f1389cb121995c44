package com.belmenia.sdk;

import java.util.List;

/**
 * Keeps events until they are posted.
 */
interface EventStore {
    void saveEvent(Event event);

    void saveEvents(List<Event> events);

    /**
     * Removes every stored event and returns them.
     */
    List<Event> clearEvents();
}
