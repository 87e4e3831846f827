/*
 * A single-method conversion of one input value into an output value.
 */
package net.dorrilin.common.util;

public interface Function<I, O> {
	O apply(I input);
}
