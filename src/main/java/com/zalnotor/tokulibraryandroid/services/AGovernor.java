/*
 * Abstract service base for governors; it adds nothing beyond AService.
 */
package com.zalnotor.tokulibraryandroid.services;

public abstract class AGovernor extends AService {

	public AGovernor() {
		super();
	}

}
