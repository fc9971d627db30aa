/*
 * Declares an empty abstract class with no members or supertype.
 */
package com.calrerio.smart_analysis.fragments;

public abstract class AbstractPlaceholderFragment{
}
