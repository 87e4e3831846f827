package net.dorrilin.common.util;

/** Compares pairs in turn: the first pair that differs decides the result; null comes first. */
public class ComparisonChain {

	private int result;

	public static ComparisonChain start() {
		return new ComparisonChain();
	}

	public <T extends Comparable<T>> ComparisonChain compare(T left, T right) {
		if(result == 0 && left != right)
			result = left == null ? -1 : right == null ? 1 : left.compareTo(right);
		return this;
	}

	public int result() {
		return result;
	}
}
