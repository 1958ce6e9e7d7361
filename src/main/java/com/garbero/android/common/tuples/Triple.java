/*
 * Groups three values in public final fields; create infers the type arguments from its own
 * arguments.
 */
package com.garbero.android.common.tuples;

/**
 * Three values held together, like android.util.Pair.
 */
public class Triple<A, B, C>
{
	public final A first;
	public final B second;
	public final C third;

	public Triple (A first, B second, C third)
	{
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public static <A, B, C> Triple<A, B, C> create (A first, B second, C third)
	{
		return new Triple<A, B, C> (first, second, third);
	}
}
