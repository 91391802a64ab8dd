package com.caltelix.cppagent;

/**
 * The styleable attributes of the agent's views: weightedLinearLayout is {majorWeight, minorWeight}.
 */
public class Styleable {
	/**
	 * The same array as R.styleable.WeightedLinearLayout, not a copy.
	 */
	public static final int[] weightedLinearLayout = R.styleable.WeightedLinearLayout;
}
