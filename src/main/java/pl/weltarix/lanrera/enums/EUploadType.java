/*
 * Constants naming three upload modes: input stream, parameters or no input.
 */
package pl.weltarix.lanrera.enums;

public enum EUploadType {
	INPUT_STREAM,
	PARAMETERS,
	NO_INPUT
}
