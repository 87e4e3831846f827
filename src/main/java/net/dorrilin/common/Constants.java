package net.dorrilin.common;

/** Constants shared by the library and the app; the app's Constants extends this class. */
public class Constants {
}
