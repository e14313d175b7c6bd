/*
 * Callbacks for the two answers to a confirm dialog.
 */
package talvalio.timhinh;

public interface IConfirmHandler {
    public void yes();
    public void no();
}
