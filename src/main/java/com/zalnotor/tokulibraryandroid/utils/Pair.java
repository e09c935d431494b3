package com.zalnotor.tokulibraryandroid.utils;

/**
 * Mutable holder with public fields and no constructor: first is of type T, second of type Z.
 */
public class Pair<T,Z>
{
	public T first;
	public Z second;
}
