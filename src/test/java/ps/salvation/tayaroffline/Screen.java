package ps.salvation.tayaroffline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives MainActivity as a person would: its cards, buttons, dialogs and toasts. */
final class Screen {

    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Card children: title, info, the saved reading when there is one, then the row of input and buttons. */
    static LinearLayout card(MainActivity a, int id) {
        return (LinearLayout) a.list.getChildAt(shownIds(a).indexOf(id));
    }

    static List<Integer> shownIds(MainActivity a) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < a.list.getChildCount(); i++) {
            String title = ((TextView) ((LinearLayout) a.list.getChildAt(i)).getChildAt(0)).getText().toString();
            ids.add(Integer.parseInt(title.substring(title.lastIndexOf('#') + 1)));
        }
        return ids;
    }

    /** The card's input, its save or edit button, and its delete button when it has one. */
    static View row(MainActivity a, int id, int child) {
        LinearLayout card = card(a, id);
        return ((LinearLayout) card.getChildAt(card.getChildCount() - 1)).getChildAt(child);
    }

    static String enter(MainActivity a, int id, String reading) {
        ((EditText) row(a, id, 0)).setText(reading);
        row(a, id, 1).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks one of the activity's buttons and returns the latest toast. */
    static String click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for the toast that a background job posts when it ends. */
    static String awaitToast(String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            String t = ShadowToast.getTextOfLatestToast();
            if (t != null && t.startsWith(prefix)) return t;
            Thread.sleep(20);
        }
        fail("no toast «" + prefix + "», the last was «" + ShadowToast.getTextOfLatestToast() + "»");
        return null;
    }
}
