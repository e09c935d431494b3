/*
 * Constants naming three sound events, with no values or behaviour attached.
 */
package pl.weltarix.lanrera.enums;

public enum ESoundType {
    MessageReceived,
    WarningReceived,
    QueueFull
}
