package bof.util;

/**
 * Column value types; ASCII is the long text (CLOB) type.
 */
public enum ValueType {
	INTEGER, STRING, DOUBLE, DATE, TIME, DATETIME, ASCII
}
