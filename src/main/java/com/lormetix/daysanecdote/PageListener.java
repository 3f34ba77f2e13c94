/*
 * Marker interface with no methods, implemented by the page fragment.
 */
package com.lormetix.daysanecdote;

public interface PageListener {
}
