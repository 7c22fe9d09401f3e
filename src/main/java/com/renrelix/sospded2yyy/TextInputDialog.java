/*
 * Shows a text entry form and blocks the calling thread until the player confirms valid text or
 * backs out. waitForInput puts the form on the display and waits on the dialog's monitor.
 * onCommand handles the two buttons: on confirm it checks the text against inputType and, on a bad
 * character, shows an alert and keeps waiting. Otherwise it stores result and notifies the waiting
 * thread, which puts the owner screen back and returns result.
 */
package com.renrelix.sospded2yyy;

import app.game.ui.Alert;
import app.game.ui.ButtonCache;
import app.game.ui.CommandListener;
import app.game.ui.Display;
import app.game.ui.Form;
import app.game.ui.GameCanvas;
import app.game.ui.MenuScreen;
import app.game.ui.Mode;
import app.game.ui.TextField;

/**
 * 弹出的文本输入对话框
 */
public class TextInputDialog extends Form
        implements CommandListener {
    Display host;
    GameCanvas owner;
    String result;
    /**
     * 1 allows only digits, 2 digits and ASCII letters, 3 also CJK ideographs; any other value is
     * not checked.
     */
    int inputType;

    ButtonCache confirmButton = new ButtonCache("确定", 4, 0);
    ButtonCache backButton = new ButtonCache("返回", 2, 0);
    TextField inputField;

    /**
     * Builds the dialog through the other constructor, then fills the field with text.
     */
    public TextInputDialog(String title, String prompt, String text, int maxSize, int inputType, Display display, GameCanvas owner) {
        this(title, prompt, maxSize, inputType, display, owner);

        inputField.setString(text);
    }

    public TextInputDialog(String title, String prompt, int maxSize, int inputType, Display display, GameCanvas owner) {
        super(title);

        host = display;
        this.owner = owner;
        this.inputType = inputType;

        // Type 1 passes constraint 2 to the TextField and every other type passes 0.
        inputField = new TextField(null, new StringBuffer().append("限").append(maxSize).append("字").toString(), maxSize, inputType == 1 ? 2 : 0);

        if (inputType == 1) {
            inputField.setInitialInputMode("IS_FULLWIDTH_DIGITS");
        } else if (inputType == 2) {
            inputField.setInitialInputMode("IS_LATIN_DIGITS");
        } else {
            inputField.setInitialInputMode("IS_SIMPLIFIED_HANZI");
        }

        inputField.onLayout(120, -1);
        appendText(prompt);
        append(inputField);
        addButton(confirmButton);
        addButton(backButton);
        setListener(this);
    }

    private void showError(String message) {
        Alert alert = new Alert("", message, null, Mode.THIRD);
        host.showAlert(alert, this);
    }

    /**
     * 显示对话框，等待玩家输入，并返回输入的文本
     */
    public final String waitForInput() {
        host.replaceScreen(this);

        // Blocks until onCommand calls notify; an interrupt also ends the wait, and result is
        // still null if no button was pressed.
        synchronized (this) {
            try {
                wait();
            } catch (InterruptedException ie) {
            }
        }

        host.replaceScreen(owner);

        return result;
    }

    @Override
    public final void onCommand(ButtonCache c, MenuScreen s) {
        if (c == confirmButton) {
            String str = inputField.getString();
            boolean error = false;
            String errMsg = "";

            switch (inputType) {
                case 1:
                    // Scans from the end and stops at the first bad character; an empty string
                    // passes every check.
                    for (int i = str.length() - 1; i >= 0; i--) {
                        if (str.charAt(i) < '0' || str.charAt(i) > '9') {
                            error = true;
                            errMsg = "不能输入非数字字符！";

                            break;
                        }
                    }

                    break;

                case 2:
                    for (int i = str.length() - 1; i >= 0; i--) {
                        if ((str.charAt(i) < '0' || str.charAt(i) > '9') && (str.charAt(i) < 'a' || str.charAt(i) > 'z') && (str.charAt(i) < 'A' || str.charAt(i) > 'Z')) {
                            error = true;
                            errMsg = "不能输入数字和英文以外的字符！";

                            break;
                        }
                    }

                    break;

                case 3:
                    for (int i = str.length() - 1; i >= 0; i--) {
                        // 19968 to 40869 is the Unicode CJK ideograph range U+4E00 to U+9FA5.
                        if ((str.charAt(i) < '0' || str.charAt(i) > '9') && (str.charAt(i) < 'a' || str.charAt(i) > 'z') && (str.charAt(i) < 'A' || str.charAt(i) > 'Z') &&
                                (str.charAt(i) < 19968 || str.charAt(i) > 40869)) {
                            error = true;
                            errMsg = "只能输入数字、英文和中文字符！";

                            break;
                        }
                    }

                    break;
            }

            if (error) {
                showError(errMsg);

                return;
            }

            // The text is read again from the field before the waiting thread is released.
            result = inputField.getString();

            synchronized (this) {
                this.notify();
            }
        } else if (c == backButton) {
            // Back returns an empty string, the same value a confirmed empty entry gives.
            result = "";

            synchronized (this) {
                this.notify();
            }
        }
    }
}
