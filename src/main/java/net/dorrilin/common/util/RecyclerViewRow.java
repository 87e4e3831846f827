package net.dorrilin.common.util;

import java.util.ArrayList;
import java.util.List;

/** One row of a list: its kind, whose ordinal is the row's view type, and what it shows. Equal only to itself. */
public class RecyclerViewRow<T extends Enum<T>> {

	public final T type;
	public Object data;

	protected RecyclerViewRow(T type, Object data) {
		this.type = type;
		this.data = data;
	}

	public static <T extends Enum<T>> RecyclerViewRow<T> wrap(T type, Object data) {
		return new RecyclerViewRow<>(type, data);
	}

	public static <T extends Enum<T>> List<RecyclerViewRow<T>> wrapList(T type, List<?> data) {
		List<RecyclerViewRow<T>> rows = new ArrayList<>();
		for(Object item : data) rows.add(wrap(type, item));
		return rows;
	}

	public Object get() {
		return data;
	}

	public CharSequence getAsCharSequence() {
		return (CharSequence) data;
	}
}
