/*
 * Static helpers that build StringList values and check strings for null, empty or blank.
 */
package com.lanvebex.requirements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import matrix.util.StringList;

public abstract class ReqCodeHelpers {
	
	/**
	 * The values are copied into a new ArrayList before wrapping, so the StringList does not share
	 * the caller's collection. A null collection throws NullPointerException.
	 */
	public static StringList asStringList(Collection<String> i_values) {
		return new StringList(new ArrayList<String>( i_values));
	}
	
	/**
	 * Wraps the single value in a one-element list.
	 */
	public static StringList asStringList(String i_value) {
		return asStringList(Arrays.asList(i_value));
	}
	
	public static boolean nonNullAndNonEmpty(String i_string) {
		if(Objects.isNull(i_string)) {
			return false;
		} 
		if(i_string.isEmpty()) {
			return false;
		} 
		return true;
	}

	public static boolean isNullOrEmpty(String i_string) {
		return !nonNullAndNonEmpty(i_string);
	}
	
	/**
	 * Throws IllegalArgumentException without a message for both null and "".
	 */
	public static void requireNonNullAndNonEmpty(String i_string) {
		if (isNullOrEmpty(i_string)) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Unlike nonNullAndNonEmpty, this also rejects strings made only of whitespace, through
	 * String.isBlank.
	 */
	public static boolean nonNullAndNonBlank(String i_string) {
		if(Objects.isNull(i_string)) {
			return false;
		} 
		if(i_string.isBlank()) {
			return false;
		} 
		return true;
	}

}
