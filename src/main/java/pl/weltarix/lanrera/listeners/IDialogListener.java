package pl.weltarix.lanrera.listeners;

/**
 * Receives which button or dismissal closed the dialog, as EChosenAction.
 */
public interface IDialogListener {

    /* List of actions to be taken */
    public enum EChosenAction{OK, YES, NO, DISMISS}

    /* Callback method
    * 'chosen' -> one of the method's constants specifying option chosen by user
    */
    void onDialogClosed(EChosenAction chosen);


}
