/*
 * Keypad key for 0 to 9, * and #. setup reads the view id to pick the face (digit, letter line and
 * an icon in a light or dark variant) and attaches a DigitButtonListener. A click appends the face
 * digit to the shared DigitsEditText. A long press on *, # or 0 appends a second character
 * instead. Either path strips hyphens, caps the length, decides whether to re-hyphenate, writes
 * the text back and tells the KeypadListener which character was sent. Keys 1 to 9 have no
 * long-press action.
 */
package com.melridex.synapse.TabKeypad;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.SynapseUtils;

import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;

public class DigitButton
extends KeypadButton {

    /**
     * The limit is checked against the text after removeHyphen, before appending. With the
     * one-character codes setup supplies, the text therefore grows to at most 250 characters, and
     * further presses are ignored.
     */
    private static final int MAX_LEN_DIGITS = 250;
    @SuppressWarnings("unused")
    private SnailPhoneManager mSPManager				  = SnailPhoneManager.getInstance();
    @SuppressWarnings("unused")
    private SnailPhoneConfig mCfgHandler = mSPManager.config;

    /**
     * These face views are found in setup. The first character of mTvDigit's text doubles as the
     * key code.
     */
    private TextView mTvDigit;
    private TextView mTvAlphabet;

    @SuppressWarnings("unused")
    private boolean mIsHyphenInserted 					  = true;


    /**
     * Listener bound to one key: mKeyCode is appended on a click and mSubKeyCode on a long press.
     * The one-argument constructor leaves the sub code empty, and setup registers that form only
     * as a click listener.
     */
    public class DigitButtonListener implements View.OnClickListener, View.OnLongClickListener {

        final CharSequence mKeyCode;
        final CharSequence mSubKeyCode;

        public DigitButtonListener(CharSequence keyCode) {
            mKeyCode = keyCode;
            mSubKeyCode = "";
        }

        public DigitButtonListener(CharSequence keyCode, CharSequence subKeyCode) {
            mKeyCode = keyCode;
            mSubKeyCode = subKeyCode;
        }


        @Override
        public void onClick(View v) {
            // The length limit and the prefix tests run on the text after removeHyphen, and the
            // result is formatted again below.
            String digits = mDetDigits.getDigits();
            digits = SynapseUtils.PhoneNumber.removeHyphen(digits);

            if (digits.length() < MAX_LEN_DIGITS) {
                digits = new StringBuilder().append(digits).append(mKeyCode).toString();

                // The organisation code decides which prefix skips hyphenation and the minimum length
                String orgCode = getContext().getString(R.string.default_org_code);
                String keypadPrefix;
                int keypadPrefixLen;
                // orgCode.equals is only reached when orgCode is not null. Any value other than
                // "cb21" selects the second prefix and length pair.
                if (orgCode != null && orgCode.equals("cb21")) {
                    keypadPrefixLen = 9;
                    keypadPrefix = "00";
                } else {
                    keypadPrefix = "!!";
                    keypadPrefixLen = 5;
                }

                // Hyphenation applies only to text that starts with 0, does not start with
                // keypadPrefix and is at least keypadPrefixLen long. With "cb21", "012345678" (9
                // chars) is hyphenated, while "01234567" and "001234567" are not. Otherwise,
                // "01234" (5 chars) is hyphenated and "0123" is not.
                if (digits.startsWith("0") && !digits.startsWith(keypadPrefix) && digits.length() >= keypadPrefixLen) {
                    mDetDigits.setDigits((mIsHyphenInserted)
                                    ? SynapseUtils.PhoneNumber.insertHyphen(digits)
                                    : digits
                    );
                }
                else {
                    mDetDigits.setDigits(digits);
                }
                // The key is reported with longClick false after the field already holds the new
                // text.
                mListener.onKeyButtonClick(mKeyCode, false);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Same steps as onClick, except that mSubKeyCode is appended and reported with
            // longClick true.
            String digits = mDetDigits.getDigits();
            digits = SynapseUtils.PhoneNumber.removeHyphen(digits);

            if (digits.length() < MAX_LEN_DIGITS) {
                digits = new StringBuilder()
                .append(digits)
                .append(mSubKeyCode).toString();

                String orgCode = getContext().getString(R.string.default_org_code);
                String keypadPrefix;
                int keypadPrefixLen;
                if (orgCode != null && orgCode.equals("cb21")) {
                    keypadPrefixLen = 9;
                    keypadPrefix = "00";
                } else {
                    keypadPrefix = "!!";
                    keypadPrefixLen = 5;
                }

                if (digits.startsWith("0") && !digits.startsWith(keypadPrefix) && digits.length() >= keypadPrefixLen) {
                    mDetDigits.setDigits((mIsHyphenInserted)
                            ? SynapseUtils.PhoneNumber.insertHyphen(digits)
                            : digits
                    );
                }
                else {
                    mDetDigits.setDigits(digits);
                }
                mListener.onKeyButtonClick(mSubKeyCode, true);
                // Returning true consumes the long press, so the click that would follow on
                // release does not also append mKeyCode.
                return true;
            }
            // When the text is already at the limit, nothing is appended and false leaves the long
            // press unconsumed.
            return false;
        }
    }

    public DigitButton(Context context) {
        super(context);
        setup(context);
    }

    public DigitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public DigitButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context) {
        Boolean isDarkMode = false;

        int nightMode = getResources().getConfiguration().uiMode;
        // ANDing with UI_MODE_NIGHT_MASK isolates the night bits of uiMode. Only UI_MODE_NIGHT_YES
        // selects the drawables with the w suffix; the other night values use the plain ones.
        nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        isDarkMode = nightMode == Configuration.UI_MODE_NIGHT_YES;

        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.keypad_digit_button, this);
        // This is set for every key, but only the *, # and 0 keys receive a long-click listener
        // below.
        setLongClickable(true);

        ImageView iv = (ImageView)findViewById(R.id.digit_imageview);

        mTvDigit = (TextView)findViewById(R.id.digit_textview);
        mTvAlphabet = (TextView)findViewById(R.id.alpha_textview);

        // getId() returns the id from the layout XML, which the super constructor has already
        // applied. A button built from a Context alone has no id, falls to the default case and
        // becomes the 0 key.
        switch(getId()) {
            case R.id.Digit1:
                iv.setImageResource((isDarkMode)? R.drawable.keypad_1w:R.drawable.keypad_1);
                mTvDigit.setText("1");
                mTvAlphabet.setText("");
                break;
            case R.id.Digit2:
                iv.setImageResource((isDarkMode)? R.drawable.keypad_2w:R.drawable.keypad_2);
                mTvDigit.setText("2");
                mTvAlphabet.setText("ABC");
                break;
            case R.id.Digit3:
                iv.setImageResource((isDarkMode)? R.drawable.keypad_3w:R.drawable.keypad_3);
                mTvDigit.setText("3");
                mTvAlphabet.setText("DEF");
                break;
            case R.id.Digit4:
                iv.setImageResource((isDarkMode)? R.drawable.keypad_4w:R.drawable.keypad_4);
                mTvDigit.setText("4");
                mTvAlphabet.setText("GHI");
                break;
            case R.id.Digit5:
                iv.setImageResource((isDarkMode)? R.drawable.keypad_5w:R.drawable.keypad_5);
                mTvDigit.setText("5");
                mTvAlphabet.setText("JKL");
                break;
            case R.id.Digit6:
                iv.setImageResource((isDarkMode)? R.drawable.keypad_6w:R.drawable.keypad_6);
                mTvDigit.setText("6");
                mTvAlphabet.setText("MNO");
                break;
            case R.id.Digit7:
                iv.setImageResource((isDarkMode)? R.drawable.keypad_7w:R.drawable.keypad_7);
                mTvDigit.setText("7");
                mTvAlphabet.setText("PQRS");
                break;
            case R.id.Digit8:
                iv.setImageResource((isDarkMode)? R.drawable.keypad_8w:R.drawable.keypad_8);
                mTvDigit.setText("8");
                mTvAlphabet.setText("TUV");
                break;
            case R.id.Digit9:
                iv.setImageResource((isDarkMode)? R.drawable.keypad_9w:R.drawable.keypad_9);
                mTvDigit.setText("9");
                mTvAlphabet.setText("WXYZ");
                break;
            case R.id.DigitStar:
                iv.setImageResource((isDarkMode)? R.drawable.keypad_asteriskw:R.drawable.keypad_asterisk);
                mTvDigit.setText("*");
                mTvAlphabet.setText("");
                break;
            case R.id.DigitHash:
                iv.setImageResource((isDarkMode)? R.drawable.keypad_sharpw:R.drawable.keypad_sharp);
                mTvDigit.setText("#");
                mTvAlphabet.setText("");
                break;
            // Digit0 and any id not listed above get the 0 face, with + as the letter line.
            case R.id.Digit0:
            default:
                iv.setImageResource((isDarkMode)? R.drawable.keypad_0w:R.drawable.keypad_0);
                mTvDigit.setText("0");
                mTvAlphabet.setText("+");
                break;
        }

        // Padding values are raw pixels, not dp, and are applied to the left and right only.
        iv.setPadding(60, 0, 60, 0);

        // keyCode is the first character of the face text set above, for example "7" for Digit7.
        // It is what a click appends.
        CharSequence keyCode  = mTvDigit.getText().subSequence(0, 1);

        // A second switch on the same id attaches the listener. The long-press characters are ","
        // for *, ";" for # and "+" for 0.
        switch (getId()) {
        	case R.id.DigitStar : {
        		 DigitButtonListener listener 
        		                = new  DigitButtonListener(keyCode, ",");
                 setOnClickListener(listener );
                 setOnLongClickListener(listener);	
        	             
        		break;
        	}
        	
        	case R.id.DigitHash : {
       		 DigitButtonListener listener 
       		                = new  DigitButtonListener(keyCode, ";");
                setOnClickListener(listener );
                setOnLongClickListener(listener);      	             
       		break;
       	}
        	
        case R.id.Digit0 : {
      		 DigitButtonListener listener 
      		                = new  DigitButtonListener(keyCode, "+");
               setOnClickListener(listener );
               setOnLongClickListener(listener);      	             
      		break;
      	}
     
	        // Keys 1 to 9 get a click-only listener. So does an unmatched id, which therefore acts
	        // as a 0 key without the + long press.
	        default: {
	        	setOnClickListener(new DigitButtonListener(keyCode));
	        	break;
	        }
        }
    }
}
