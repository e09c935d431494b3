package com.zalnotor.tokulibraryandroid.utils;

/**
 * Mutable holder with public fields and no constructor. Both fields are of type T.
 */
public class Pair<T,Z>
{
	public T first;
	public T second;
}
