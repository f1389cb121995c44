/*
 * The kind of an analytics event: a session event or a custom one.
 */
package com.belmenia.sdk;

enum EventType {
    TYPE_SESSION,
    TYPE_CUSTOM
}
