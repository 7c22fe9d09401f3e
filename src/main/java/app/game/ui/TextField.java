/*
 * An editable item backed by one EditText, built in the constructor and kept in sharedView;
 * getString and setString read and write it. applyConstraints limits the length to the given
 * character count and picks a second filter from the low 16 bits of the restrictions. Bit 0x10000
 * masks the typed text.
 */
package app.game.ui;

import android.text.InputFilter;
import android.text.method.DialerKeyListener;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import app.context.AppContext;

public class TextField extends ViewFactory {
	String text = "";
	int maxSize = 140;
	int constraints;

	@Override
	protected View createView() {
		EditText view = new EditText(AppContext.activity);
		view.setText(text);
		applyConstraints(view);
		return 	view;
		
	}
	public TextField(String label, String content, int characters, int restrictions) {
		setLabel(label);
		text = content;
		// Replaces the default of 140, so a count of 10 caps input at 10 characters.
		maxSize = characters;
		constraints = restrictions;
		sharedView = createView();
	}

	// bit 0x10000 hides the text; the low 16 bits select the input kind
	void applyConstraints(EditText view) {
		// Slot 0 always holds the length limit. Kinds 0, 1 and 4 repeat that limit in slot 1,
		// kinds 2 and 5 use a key listener that allows a sign and a decimal point, and kind 3 uses
		// dialler characters.
		InputFilter[] array = new InputFilter[2];
		if (((constraints) & (0x10000)) != 0) {
			view.setTransformationMethod(new PasswordTransformationMethod());
		}
		array[0] = new InputFilter.LengthFilter(maxSize);
		switch (constraints & 0xFFFF) {
		case 0:
			array[1] = array[0];
			break;
		case 1:
			array[1] = array[0];
			break;
		case 2:
			array[1] = new DigitsKeyListener(true, true);
			break;
		case 3:
			array[1] = new DialerKeyListener();
			break;
		case 4:
			array[1] = array[0];
			break;
		case 5:
			array[1] = new DigitsKeyListener(true, true);
			break;
		}
		view.setFilters(array);
	}
	public String getString() {
		return ((EditText)sharedView).getText().toString();
	}
	public void setString(String string) {
		// text is updated as well, so it matches what the field shows.
		text = string;
		((EditText)sharedView).setText(string);
	}
	public void setInitialInputMode(String inputMode) {
		System.out.println("setInitialInputMode "+inputMode);
		
	}

}
