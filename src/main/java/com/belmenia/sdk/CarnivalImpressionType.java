package com.belmenia.sdk;

/**
 * Where a message was seen; the code is the session event sent for it.
 */
public enum CarnivalImpressionType {
    IMPRESSION_TYPE_DETAIL_VIEW("2002");

    private final String eventCode;

    CarnivalImpressionType(String eventCode) {
        this.eventCode = eventCode;
    }

    String getEventCode() {
        return eventCode;
    }
}
