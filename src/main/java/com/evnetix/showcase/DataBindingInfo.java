/*
 * Empty class with no fields or methods.
 */
package com.evnetix.showcase;

public class DataBindingInfo {
}
