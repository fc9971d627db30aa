/*
 * Declares an empty abstract type that subclasses may extend, nothing more.
 */
package com.calrerio.smart_analysis.services;

public abstract class ServiceHelperThree {
}
