/*
 * Callbacks raised by the keypad keys; longClick says whether the press was long.
 */
package com.melridex.synapse.TabKeypad;

public interface KeypadListener {
    void onKeyButtonClick(CharSequence keyCode, boolean longClick);
    void onDelButtonClick(boolean longClick);
    void onCallButtonClick(String digits, boolean longClick);
    void onMobileCallButtonClick(String digits, boolean longClick);
    void onAddButtonClick(String digits, boolean longClick);
}
