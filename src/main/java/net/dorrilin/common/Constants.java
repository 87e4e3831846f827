package net.dorrilin.common;

/** Constants shared by the library and the app; the app's Constants extends this class. */
public class Constants {

	/** The height in pixels of a one-line list row. */
	public static int one_line_row_height = (int) PLUtil.dipsToPixels(PLApplication.getContext(), 48);
}
