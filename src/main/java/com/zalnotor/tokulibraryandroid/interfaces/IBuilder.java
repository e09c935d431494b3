/*
 * Generic builder contract whose single method produces an instance of its type parameter.
 */
package com.zalnotor.tokulibraryandroid.interfaces;

public interface IBuilder<T> {

	public T build();
}
