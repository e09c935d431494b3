/*
 * Extends DataSetObserver with one more abstract callback, onRemoved, for subclasses.
 */
package pl.weltarix.lanrera.helpers.customcontrols.pageindicator;

import android.database.DataSetObserver;

public abstract class ABaseDataSetObserver extends DataSetObserver
{
	public abstract void onRemoved();
}
