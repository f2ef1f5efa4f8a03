/*
 * Watches keys before the input method sees them and, when back is released, hands the listener
 * this view and its current text.
 */
package es.valridor.idbcn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells its listener when the back key closes the keyboard.
 */
public class EditTextBackEvent extends EditText {

	private EditTextImeBackListener onImeBack;

	public EditTextBackEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key-up half of the press counts, so one back press calls the listener once.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (onImeBack != null) onImeBack.onImeBack(this, this.getText().toString());
		}
		// Returns super's answer, so the back key still reaches the input method as usual.
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		onImeBack = listener;
	}
}
