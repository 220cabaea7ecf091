package kodo.jdbc.ide.meta;

/**
 * Lets the user pick a value, for example from a dialog.
 */
public interface ValueSelector
{
    /**
     * The label of the button that opens the selector.
     */
    public String getLabel ();

    /**
     * Let the user select a value; false if the user cancelled.
     */
    public boolean show ();
}
