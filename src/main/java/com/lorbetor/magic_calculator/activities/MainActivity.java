/*
 * Runs a calculator screen. Button handlers insert digits, operators and brackets into an editable
 * display at the cursor, and the result button evaluates the text with mXparser after mapping ÷
 * and × to / and *. A long press on the result button either requests contact permission or opens
 * a phone-contact picker, and the picked number, after cleanup, is kept in phoneNumber. While
 * phoneNumber is non-empty, the result button shows that number instead of the computed value, and
 * a long press on clear empties it. Each evaluated or cleared expression is appended to a
 * scrolling history view.
 */
package com.lorbetor.magic_calculator.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorbetor.magic_calculator.R;

import java.util.Arrays;
import java.util.List;

import org.mariuszgromada.math.mxparser.Expression;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private EditText mResultTextView;
    private TextView mHistory_screen;
    private ScrollView scrollView;
    /**
     * Empty means normal mode. Any non-empty value makes resultBtn display it in place of the
     * computed result.
     */
    private String phoneNumber = "";
    private ActivityResultLauncher<Intent> activityResultLauncher;
    /**
     * If the display already ends with one of these, checkLastCharacter swaps it for the new one
     * instead of appending, so "5+" followed by × becomes "5×".
     */
    private final List<Character> MATH_SYMBOL_LIST = Arrays.asList('.', '÷', '×', '+', '-', '^');

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: called");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        // The result launcher is registered in onCreate, because the Activity Result API requires
        // registration before the activity is started.
        initActivityResultLauncher();
        initView();
    }

    private void initView() {
        Log.d(TAG, "initView: called");

        mHistory_screen = findViewById(R.id.history_screen);
        scrollView = findViewById(R.id.scroll_view);

        mResultTextView = findViewById(R.id.result_screen);
        // Hides the soft keyboard so only the on-screen buttons edit the text, while the field
        // still shows a cursor for insertion.
        mResultTextView.setShowSoftInputOnFocus(false);

        Button resultButton = findViewById(R.id.result_btn);
        // Returns false, so the long press is left unconsumed.
        resultButton.setOnLongClickListener(view -> {
            getPhoneNumber();
            return false;
        });

        Button clearButton = findViewById(R.id.clear_btn);
        clearButton.setOnLongClickListener(view -> {
            // Resetting the number first means the next result press shows a normal calculation
            // again.
            phoneNumber = "";
            clearBtn(view);
            return false;
        });
    }

    private void initActivityResultLauncher() {
        Log.d(TAG, "initActivityResultLauncher: called");

        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only a successful pick that carries data is handled, so a cancelled picker
                    // leaves phoneNumber unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            Uri contactData = data.getData();
                            // Reads the NUMBER column from the first row of the picked URI. The
                            // cursor is closed whether or not a row exists.
                            Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    phoneNumber = changePhoneNumberFormat(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                                }
                                cursor.close();
                            }
                        }
                    }
                });
    }

    // Removes separators and the leading country prefix from a picked contact number
    private String changePhoneNumberFormat(String phoneNumber) {
        phoneNumber = phoneNumber.replaceAll("-", "");
        phoneNumber = phoneNumber.replaceAll(" ", "");

        // The pattern removes the first '+' and the two characters after it, for example "+12
        // 345-678" becomes "+12345678" and then "345678".
        phoneNumber = phoneNumber.replaceFirst("[+]..", "");
        phoneNumber = phoneNumber.replaceAll(" ", "");

        return phoneNumber;
    }

    private void getPhoneNumber() {
        Log.d(TAG, "getPhoneNumber: called");

        // Without permission this only requests it, with request code 0. The user must long-press
        // again after granting.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // Restricting the type to phone entries makes the picker return a row that has the
            // NUMBER column read in the callback.
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            // The picker is launched only if some activity can handle the intent.
            if (intent.resolveActivity(getPackageManager()) != null) {
                activityResultLauncher.launch(intent);
            }
        }
    }

    private void updateText(String clickedSymbol) {
        Log.d(TAG, "updateText: called");

        String screenString = mResultTextView.getText().toString();
        int cursorPosition = mResultTextView.getSelectionStart();
        // The placeholder or error text is replaced entirely rather than inserted into.
        if (screenString.equals(getString(R.string.error_message)) || screenString.equals(getString(R.string.default_screen))) {
            Log.d(TAG, "updateText: Result screen contains error message or default message");

            mResultTextView.setText(clickedSymbol);
            mResultTextView.setSelection(clickedSymbol.length());
        } else {
            Log.d(TAG, "updateText: Result screen contains user input");

            // Inserts at the cursor: "12" with the cursor at 1 plus "5" gives "152" with the
            // cursor at 2. The +1 matches the single-character symbols passed in.
            String leftStr = screenString.substring(0, cursorPosition);
            String rightStr = screenString.substring(cursorPosition);
            mResultTextView.setText(String.format("%s%s%s", leftStr, clickedSymbol, rightStr));
            mResultTextView.setSelection(cursorPosition + 1);
        }
    }

    private void checkLastCharacter(String character) {
        Log.d(TAG, "checkLastCharacter: called");

        // Checks the last character of the whole text, not the character before the cursor.
        char lastCharacterAtResultScreen = mResultTextView.getText().toString().charAt(mResultTextView.getText().length() - 1);

        if (MATH_SYMBOL_LIST.contains(lastCharacterAtResultScreen)) {
            Log.d(TAG, "updateText: Last character at result screen and user input are mathematical symbols");

            String screenString = mResultTextView.getText().toString();
            mResultTextView.setText(String.format("%s%s", screenString.substring(0, screenString.length() - 1), character));
            mResultTextView.setSelection(mResultTextView.length());
        } else if (mResultTextView.getText().toString().equals(getString(R.string.default_screen))) {
            mResultTextView.append(character);
            mResultTextView.setSelection(mResultTextView.length());
        } else {
            // Any other case inserts the operator at the cursor.
            updateText(character);
        }
    }

    private void updateHistory(String strToDisplay) {
        mHistory_screen.append(strToDisplay + "\n");
        // Scrolls to the bottom so the newest entry stays visible.
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    public void zeroBtn(View view) {
        updateText("0");
    }

    public void oneBtn(View view) {
        updateText("1");
    }

    public void twoBtn(View view) {
        updateText("2");
    }

    public void threeBtn(View view) {
        updateText("3");
    }

    public void fourBtn(View view) {
        updateText("4");
    }

    public void fiveBtn(View view) {
        updateText("5");
    }

    public void sixBtn(View view) {
        updateText("6");
    }

    public void sevenBtn(View view) {
        updateText("7");
    }

    public void eightBtn(View view) {
        updateText("8");
    }

    public void nineBtn(View view) {
        updateText("9");
    }

    public void sumBtn(View view) {
        checkLastCharacter("+");
    }

    public void subtractBtn(View view) {
        checkLastCharacter("-");
    }

    public void multiplyBtn(View view) {
        checkLastCharacter("×");
    }

    public void divideBtn(View view) {
        checkLastCharacter("÷");
    }

    public void commaBtn(View view) {
        checkLastCharacter(".");
    }

    public void plusMinusBtn(View view) {
        // Inserts the same "-" as subtraction, so it follows the same replace-last-operator rule.
        checkLastCharacter("-");
    }

    public void clearBtn(View view) {
        // The current display is saved to history, prefixed by the result label, before the
        // display is reset.
        updateHistory(getString(R.string.result) + mResultTextView.getText().toString());
        mResultTextView.setText(R.string.default_screen);
    }

    public void openBracketsBtn(View view) {
        updateText("(");
    }

    public void closeBracketsBtn(View view) {
        updateText(")");
    }

    public void powerBtn(View view) {
        checkLastCharacter("^");
    }

    public void resultBtn(View view) {
        Log.d(TAG, "resultBtn: called");

        String inputExpression = mResultTextView.getText().toString();
        // mXparser takes / and * for division and multiplication, while ^ is passed through
        // unchanged as its power operator.
        inputExpression = inputExpression.replaceAll("÷", "/");
        inputExpression = inputExpression.replaceAll("×", "*");

        Expression expression = new Expression(inputExpression);

        // calculate returns a double, so "2×3" shows as "6.0".
        String resultAsString = String.valueOf(expression.calculate());
        // The expression is still evaluated, but a stored phone number takes precedence over the
        // computed value.
        if (phoneNumber != null && phoneNumber.length() > 0) {
            Log.d(TAG, "resultBtn: result is a phone number");

            mResultTextView.setText(phoneNumber);
            mResultTextView.setSelection(phoneNumber.length());
        } else {
            Log.d(TAG, "resultBtn: normal calculator mode is used");

            mResultTextView.setText(resultAsString);
            mResultTextView.setSelection(resultAsString.length());
        }

        // History records the converted expression, with / and *, not the displayed symbols.
        updateHistory(inputExpression);
    }

    public void backBtn(View view) {
        Log.d(TAG, "backBtn: called");

        int cursorPosition = mResultTextView.getSelectionStart();
        int textLength = mResultTextView.getText().length();

        // Nothing is deleted when the cursor is at the start. Otherwise the character before it
        // goes, so "123" with the cursor at 2 becomes "13" with the cursor at 1.
        if (cursorPosition != 0 && textLength > 0) {
            Log.d(TAG, "backBtn: result screen is not empty, deleting last character");

            // Edits the screen's own Editable in place.
            Editable screenText = mResultTextView.getText();
            screenText.replace(cursorPosition - 1, cursorPosition, "");
            // The edited Editable is set back and the cursor is restored to the deletion point.
            mResultTextView.setText(screenText);
            mResultTextView.setSelection(cursorPosition - 1);

            // An emptied display falls back to the default screen text.
            if (mResultTextView.getText().toString().isEmpty()) {
                Log.d(TAG, "backBtn: last character deleted, default value set");
                mResultTextView.setText(getString(R.string.default_screen));
            }
        }
    }

    public void clearHistory(View view) {
        Log.d(TAG, "clearHistory: called");

        // Only the history view is cleared, and phoneNumber and the display stay as they are.
        mHistory_screen.setText("");
    }
}
