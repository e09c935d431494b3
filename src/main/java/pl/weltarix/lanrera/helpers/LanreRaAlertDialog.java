/*
 * Dialog fixed to the lanreRa_dialog_style theme, which only its package or subclasses can
 * construct.
 */
package pl.weltarix.lanrera.helpers;

import android.app.Dialog;
import android.content.Context;

import com.lanrera.R;

public class LanreRaAlertDialog extends Dialog {

	protected LanreRaAlertDialog(Context context) {
		super(context, R.style.lanreRa_dialog_style);
	}
}
