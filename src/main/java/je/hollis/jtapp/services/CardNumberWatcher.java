package je.hollis.jtapp.services;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

// Keeps a card number as up to 16 digits in groups of four: "1234 5678 9012 3456".
public class CardNumberWatcher implements TextWatcher {
    private static final int MAX_DIGITS = 16;
    private final EditText editText;
    private boolean formatting = false;

    public CardNumberWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        // Digits before the cursor, so the cursor stays after the same digit
        int cursor = Selection.getSelectionEnd(s);
        if (cursor < 0) {
            cursor = s.length();
        }
        int digitsBeforeCursor = 0;
        StringBuilder sb = new StringBuilder();
        int digits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c) && digits < MAX_DIGITS) {
                if (digits > 0 && digits % 4 == 0) {
                    sb.append(' ');
                }
                sb.append(c);
                digits++;
                if (i < cursor) {
                    digitsBeforeCursor = digits;
                }
            }
        }
        String formatted = sb.toString();
        if (formatted.equals(s.toString())) {
            return;
        }
        formatting = true;
        s.replace(0, s.length(), formatted);
        formatting = false;

        int position = 0;
        for (int counted = 0; position < s.length() && counted < digitsBeforeCursor; position++) {
            if (Character.isDigit(s.charAt(position))) {
                counted++;
            }
        }
        editText.setSelection(Math.min(position, s.length()));
    }
}
