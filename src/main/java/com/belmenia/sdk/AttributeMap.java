package com.belmenia.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom device attributes and how they join the device's own (1 merges, 2 replaces).
 */
public class AttributeMap {
    private final Map<String, Device.Attribute> attributes = new HashMap<>();
    private int mergeRules = 1;

    protected Map<String, Device.Attribute> getAttributes() {
        return attributes;
    }

    protected int getMergeRules() {
        return mergeRules;
    }
}
