package com.lorbetor.magic_calculator.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorbetor.magic_calculator.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Intent launch;
    private MainActivity activity;
    private EditText screen;
    private TextView history;

    @Before
    public void startLauncherActivity() {
        launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        screen = activity.findViewById(R.id.result_screen);
        history = activity.findViewById(R.id.history_screen);
    }

    @Test
    public void startsAsTheLauncherActivity() {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("0", screen.getText().toString());
    }

    @Test
    public void digitsReplaceTheDefaultScreenThenGoInAtTheCursor() {
        press("123");
        screen.setSelection(1);
        press("9");
        assertEquals("1923", screen.getText().toString());
        assertEquals(2, screen.getSelectionStart());
    }

    @Test
    public void operatorsReplaceATrailingOperatorAndFollowTheDefaultScreen() {
        press("+");
        assertEquals("0+", screen.getText().toString());
        press("C5+×");
        assertEquals("5×", screen.getText().toString());
        press("±");
        assertEquals("5-", screen.getText().toString());
    }

    @Test
    public void resultEvaluatesTheScreenAndWritesTheExpressionToHistory() {
        press("1+6÷2×3=");
        assertEquals("10.0", screen.getText().toString());
        assertEquals(4, screen.getSelectionStart());
        assertEquals("1+6/2*3\n", history.getText().toString());

        press("C5+=");
        assertEquals("NaN", screen.getText().toString());
        press("1");
        assertEquals("1", screen.getText().toString());
    }

    @Test
    public void backDeletesBeforeTheCursorAndFallsBackToTheDefault() {
        press("12");
        screen.setSelection(0);
        press("⌫");
        assertEquals("12", screen.getText().toString());
        screen.setSelection(1);
        press("⌫");
        assertEquals("2", screen.getText().toString());
        screen.setSelection(1);
        press("⌫");
        assertEquals("0", screen.getText().toString());
    }

    @Test
    public void clearWritesTheScreenToHistoryAndClearHistoryEmptiesIt() {
        press("12C");
        assertEquals("0", screen.getText().toString());
        assertEquals("= 12\n", history.getText().toString());
        key("C hist").performClick();
        assertEquals("", history.getText().toString());
    }

    /** Clicks the keys labelled by each character, through the layout's own android:onClick. */
    private void press(String labels) {
        for (char label : labels.toCharArray()) {
            key(String.valueOf(label)).performClick();
        }
    }

    private View key(String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(android.R.id.content).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
                return view;
            }
        }
        return null;
    }
}
