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
        press("1+1=");
        assertEquals("2.0", screen.getText().toString());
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
