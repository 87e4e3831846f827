/*
 * A single-method test that answers true or false for one input.
 */
package net.dorrilin.common.util;

public interface Predicate<T> {
	boolean apply(T input);
}
