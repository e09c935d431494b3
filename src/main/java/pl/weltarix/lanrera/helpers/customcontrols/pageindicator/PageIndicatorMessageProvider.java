/*
 * Lets the page indicator look up, by page position, the notification shown there and its type.
 */
package pl.weltarix.lanrera.helpers.customcontrols.pageindicator;

import pl.weltarix.lanrera.model.ANotification;

public interface PageIndicatorMessageProvider
{
	public static int TYPE_NORMAL_MESSAGE = 1;
	public static int TYPE_WARNING = 2;
	public static int TYPE_AD = 3;

	public ANotification.ENotificationType getNotificationType(int position);
	public ANotification getNotification(int position);
}
