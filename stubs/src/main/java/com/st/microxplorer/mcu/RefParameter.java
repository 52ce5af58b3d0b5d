// Stand-in for the host's class: the host program is not to be had here.
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.List;

/**
 * A reference parameter of an IP: its range or its possible values.
 */
public class RefParameter {

	public static class ParamValue {
		private final String value;
		private final String comment;

		public ParamValue(String value, String comment) {
			this.value = value;
			this.comment = comment;
		}

		public String getValue() {
			return value;
		}

		public String getComment() {
			return comment;
		}
	}

	private final String name;
	private final String comment;
	private double min = 0;
	private double max = 0;
	private final List<ParamValue> possibleValues = new ArrayList<>();

	public RefParameter(String name, String comment) {
		this.name = name;
		this.comment = comment;
	}

	public String getName() {
		return name;
	}

	public String getComment() {
		return comment;
	}

	/**
	 * The comment of one of the possible values, or the value itself when it has none.
	 */
	public String getComment(String value) {
		for (ParamValue possible : possibleValues) {
			if (possible.getValue().equals(value)) {
				return possible.getComment();
			}
		}
		return value;
	}

	public boolean isVisible() {
		return true;
	}

	public boolean isInUse(String context) {
		return true;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	void setMax(double max) {
		this.max = max;
	}

	public List<ParamValue> getPossibleValues() {
		return possibleValues;
	}
}
