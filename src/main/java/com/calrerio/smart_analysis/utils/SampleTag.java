/*
 * Stores a name and a value string that can both be replaced after construction; neither is
 * checked for null or empty.
 */
package com.calrerio.smart_analysis.utils;

/**
 * a tag (name --> value) for a sample
 */
public class SampleTag {
    String name;
    String value;

    public SampleTag(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
