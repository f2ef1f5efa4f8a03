/*
 * Callback for an IME back event on an EditTextBackEvent field, with its text.
 */
package es.valridor.idbcn.ui;

public interface EditTextImeBackListener {
	public abstract void onImeBack(EditTextBackEvent ctrl, String text);
}
