/*
 * Robolectric tests that launch the app's launcher activity and drive its calculator through the
 * layout's buttons, checking the result screen and the history text. Before each test, setup
 * builds the activity from the package's launch intent and registers a contacts picker activity
 * that answers a phone-number ACTION_PICK. Tests pass key labels to press, which clicks the button
 * whose text matches each character exactly. The pick helper long-presses the result key and
 * returns a contact result, and the nested provider answers the activity's query with the number
 * held in its static field.
 */
package com.lorbetor.magic_calculator.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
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
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Intent launch;
    private MainActivity activity;
    private EditText screen;
    private TextView history;

    @Before
    public void startLauncherActivity() throws Exception {
        // The intent comes from the package manager's launcher entry, so the first test can check
        // that MainActivity is the launcher activity.
        launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume, so its views exist before
        // findViewById runs.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        screen = activity.findViewById(R.id.result_screen);
        history = activity.findViewById(R.id.history_screen);

        // Stand-in for the phone's contacts picker
        ComponentName picker = new ComponentName("com.android.contacts", "Picker");
        // The picker needs a filter matching ACTION_PICK, the DEFAULT category and the phone
        // content type, or the activity's pick intent would not resolve; one test removes it again
        // to cover that case.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(Phone.CONTENT_TYPE);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    @Test
    public void startsAsTheLauncherActivity() {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("0", screen.getText().toString());
    }

    @Test
    public void digitsReplaceTheDefaultScreenThenGoInAtTheCursor() {
        press("123");
        // Moving the cursor to index 1 places it after the '1', so pressing 9 inserts there to
        // give "1923" and moves the cursor to 2.
        screen.setSelection(1);
        press("9");
        assertEquals("1923", screen.getText().toString());
        assertEquals(2, screen.getSelectionStart());
    }

    @Test
    public void operatorsReplaceATrailingOperatorAndFollowTheDefaultScreen() {
        press("+");
        assertEquals("0+", screen.getText().toString());
        // C resets to "0", 5 replaces that default, + is appended, and × then replaces the
        // trailing + to give "5×".
        press("C5+×");
        assertEquals("5×", screen.getText().toString());
        press("±");
        assertEquals("5-", screen.getText().toString());
    }

    @Test
    public void resultEvaluatesTheScreenAndWritesTheExpressionToHistory() {
        // Multiplication and division go first: 6/2 = 3, then 3*3 = 9, then 1+9 = 10.0. The cursor
        // ends after the four characters, and history records the expression with / and * in place
        // of ÷ and ×.
        press("1+6÷2×3=");
        assertEquals("10.0", screen.getText().toString());
        assertEquals(4, screen.getSelectionStart());
        assertEquals("1+6/2*3\n", history.getText().toString());

        // An expression ending in an operator evaluates to NaN, and the next digit replaces NaN
        // just as it replaces the default "0".
        press("C5+=");
        assertEquals("NaN", screen.getText().toString());
        press("1");
        assertEquals("1", screen.getText().toString());
    }

    @Test
    public void backDeletesBeforeTheCursorAndFallsBackToTheDefault() {
        press("12");
        // With the cursor at 0 there is nothing before it, so back leaves "12" unchanged.
        screen.setSelection(0);
        press("⌫");
        assertEquals("12", screen.getText().toString());
        screen.setSelection(1);
        press("⌫");
        assertEquals("2", screen.getText().toString());
        screen.setSelection(1);
        // Deleting the only remaining digit leaves the default "0" rather than an empty screen.
        press("⌫");
        assertEquals("0", screen.getText().toString());
    }

    @Test
    public void clearWritesTheScreenToHistoryAndClearHistoryEmptiesIt() {
        press("12C");
        assertEquals("0", screen.getText().toString());
        // Clear writes the previous screen to history as "= 12".
        assertEquals("= 12\n", history.getText().toString());
        key("C hist").performClick();
        assertEquals("", history.getText().toString());
    }

    @Test
    public void longPressOnResultStartsNoPickerWithoutReadContactsOrAPicker() {
        // Without READ_CONTACTS, the long press only requests the permission. Robolectric records
        // the request as one activity start in its permission controller package, and no picker is
        // started after it.
        activity.findViewById(R.id.result_btn).performLongClick();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("org.robolectric.permissioncontroller", shadowOf(activity).getNextStartedActivity().getPackage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the permission granted but no picker registered, the pick intent does not resolve,
        // so no activity starts.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName("com.android.contacts", "Picker"));
        activity.findViewById(R.id.result_btn).performLongClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pickedNumberReplacesTheResultUntilLongPressOnClear() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registering the provider under the contacts authority routes the activity's query on the
        // returned data URI to Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        pick("+48 123-456-789");
        // While a picked number is held, = shows it as "123456789", without the "+48" prefix and
        // the separators, instead of the sum. History still records the typed "1+1".
        press("1+1=");
        assertEquals("123456789", screen.getText().toString());
        assertEquals(9, screen.getSelectionStart());
        assertEquals("1+1\n", history.getText().toString());

        // A second pick replaces the held number, and its spaces are dropped.
        pick("600 700 800");
        press("=");
        assertEquals("600700800", screen.getText().toString());

        // A long press on clear drops the held number, so = evaluates normally again.
        activity.findViewById(R.id.clear_btn).performLongClick();
        assertEquals("0", screen.getText().toString());
        press("1+1=");
        assertEquals("2.0", screen.getText().toString());
    }

    private void pick(String number) {
        Contacts.number = number;
        activity.findViewById(R.id.result_btn).performLongClick();
        ShadowActivity shadow = shadowOf(activity);
        // The request intent is fed back into receiveResult below so the result is matched to this
        // request.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Phone.CONTENT_TYPE, request.getType());
        // The returned data URI names row "1", but the provider ignores the URI and answers with
        // the number set above.
        shadow.receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1")));
    }

    /** Clicks the keys labelled by each character, through the layout's own android:onClick. */
    private void press(String labels) {
        for (char label : labels.toCharArray()) {
            key(String.valueOf(label)).performClick();
        }
    }

    private View key(String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitive substrings, so "C" also finds keys such as
        // "C hist". The exact comparison below selects the single intended key.
        activity.findViewById(android.R.id.content).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
                return view;
            }
        }
        // If no button matches, the result is null, and the caller's performClick then throws a
        // NullPointerException.
        return null;
    }

    /** Stand-in for the phone's contacts provider: every row holds the number last set. */
    public static class Contacts extends ContentProvider {
        /**
         * The field is static because Robolectric creates the provider instance, so tests set the
         * number here before each pick.
         */
        static String number;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has one row with only the NUMBER column, whatever projection or selection
            // is requested.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NUMBER});
            cursor.addRow(new Object[]{number});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
