package ps.salvation.tayaroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ps.salvation.tayaroffline.Screen.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.EditText;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {

    static final String SUBSCRIBERS = "[{id:1,name:'Zaid',phone:'0590000444',meter_number:'a-77',previous_reading:100,transformer:'T-B'},"
            + "{id:2,name:'adam',phone:'0590000555',meter_number:'C-88',previous_reading:50,transformer:'T-C'},"
            + "{id:3,name:'Basel',phone:'0590000666',meter_number:'b-99',previous_reading:10,box_no:'T-A'}]";

    DB db;

    @Before
    public void seed() throws Exception {
        db = new DB(RuntimeEnvironment.getApplication());
        db.replaceSubscribers(new JSONArray(SUBSCRIBERS));
    }

    @Test
    public void startShowsStatusStatsAndOneCardPerSubscriber() {
        MainActivity a = start();
        assertEquals("الموزع: غير مسجل", a.distLabel.getText().toString());
        assertEquals("● متصل", a.netStatus.getText().toString());
        assertEquals("المشتركين 3  •  المدخلة 0  •  بانتظار المزامنة 0  •  المتزامنة 0", a.stats.getText().toString());
        assertEquals(3, a.list.getChildCount());
    }

    @Test
    public void readingIsSavedThenEdited() {
        MainActivity a = start();
        assertEquals("تم حفظ القراءة محلياً", enter(a, 1, "120"));
        assertEquals("تعديل ✎", ((Button) row(a, 1, 1)).getText().toString());
        assertEquals("تم تعديل القراءة المحلية", enter(a, 1, "130.5"));
        assertEquals(130.5, db.readingForSubscriber(1).cur, 0);
        assertEquals(1, db.readCount());
    }

    @Test
    public void badReadingsAreRefusedAndEqualIsAccepted() {
        MainActivity a = start();
        assertEquals("أدخل القراءة الحالية", enter(a, 1, " "));
        assertEquals("القراءة غير صحيحة", enter(a, 1, "1.2.3"));
        assertEquals("القراءة الحالية أقل من السابقة: 100.0", enter(a, 1, "99.9"));
        assertNull(db.readingForSubscriber(1));
        assertEquals("تم حفظ القراءة محلياً", enter(a, 1, "100"));
    }

    @Test
    public void syncedReadingIsFrozen() {
        MainActivity a = start();
        enter(a, 1, "120");
        db.markSynced(db.readingForSubscriber(1).uuid);
        a.render();
        assertFalse(row(a, 1, 0).isEnabled());
        assertFalse(row(a, 1, 1).isEnabled());
        a.saveReading(1, 100, (EditText) row(a, 1, 0));
        assertEquals("هذه القراءة تمت مزامنتها. أنهِ الدورة وحمّل البيانات الجديدة أولاً.", ShadowToast.getTextOfLatestToast());
        assertEquals(120, db.readingForSubscriber(1).cur, 0);
    }

    @Test
    public void unsyncedReadingIsDeletedAfterConfirm() {
        MainActivity a = start();
        enter(a, 2, "60");
        ((Button) row(a, 2, 2)).performClick();
        confirm();
        assertEquals("تم حذف القراءة المحلية", ShadowToast.getTextOfLatestToast());
        assertNull(db.readingForSubscriber(2));
        assertEquals("حفظ ✓", ((Button) row(a, 2, 1)).getText().toString());
    }

    @Test
    public void deleteIsRefusedWithoutReadingOrWhenSynced() {
        MainActivity a = start();
        a.deleteReading(3);
        assertEquals("لا توجد قراءة محفوظة لهذا المشترك.", ShadowToast.getTextOfLatestToast());
        enter(a, 3, "20");
        db.markSynced(db.readingForSubscriber(3).uuid);
        a.deleteReading(3);
        assertEquals("القراءة تمت مزامنتها ولا تُحذف من الجهاز قبل إنهاء الدورة.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.readCount());
    }

    @Test
    public void searchMatchesNamePhoneIdMeterAndTransformer() {
        MainActivity a = start();
        a.sortSpinner.setSelection(1);
        String[][] cases = {{"ZAI", "[1]"}, {"555", "[2]"}, {"3", "[3]"}, {"A-77", "[1]"}, {"t-a", "[3]"}, {"", "[1, 2, 3]"}};
        for (String[] c : cases) {
            a.search.setText(c[0]);
            idle();
            assertEquals(c[0], c[1], shownIds(a).toString());
        }
    }

    @Test
    public void sortsPutUnreadSubscribersFirst() {
        MainActivity a = start();
        String[] orders = {"[2, 3, 1]", "[1, 2, 3]", "[1, 3, 2]", "[3, 1, 2]"};
        for (int i = orders.length - 1; i >= 0; i--) {
            a.sortSpinner.setSelection(i);
            idle();
            assertEquals(orders[i], shownIds(a).toString());
        }
        enter(a, 2, "50");
        assertEquals(Arrays.asList(3, 1, 2), shownIds(a));
    }

    @Test
    public void filtersByReadingState() {
        MainActivity a = start();
        enter(a, 2, "60");
        enter(a, 3, "20");
        db.markSynced(db.readingForSubscriber(3).uuid);
        a.sortSpinner.setSelection(1);
        String[] expected = {"[1, 2, 3]", "[1]", "[2, 3]", "[2]", "[3]"};
        for (int i = expected.length - 1; i >= 0; i--) {
            a.filterSpinner.setSelection(i);
            idle();
            assertEquals(expected[i], shownIds(a).toString());
        }
    }

    @Test
    public void versionOneDatabaseUpgradeKeepsLatestReading() {
        Context c = RuntimeEnvironment.getApplication();
        db.close();
        c.deleteDatabase(DB.DATABASE_NAME);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(c.getDatabasePath(DB.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE subscribers(id INTEGER PRIMARY KEY,name TEXT,phone TEXT,meter_number TEXT,previous_reading REAL,transformer TEXT)");
        old.execSQL("CREATE TABLE readings(uuid TEXT PRIMARY KEY,subscriber_id INTEGER,previous_reading REAL,current_reading REAL,price_per_kwh REAL,synced INTEGER DEFAULT 0,created_at INTEGER)");
        old.execSQL("INSERT INTO subscribers VALUES(1,'Zaid','','',100,'')");
        old.execSQL("INSERT INTO readings VALUES('old',1,100,110,15,0,1),('new',1,100,120,15,0,2),('other',2,5,6,15,1,3)");
        old.setVersion(1);
        old.close();
        MainActivity a = start();
        assertEquals("new", a.db.readingForSubscriber(1).uuid);
        assertEquals(2, a.db.readCount());
        a.db.saveOrUpdateReading(1, 100, 125, 15);
        assertEquals(125, a.db.readingForSubscriber(1).cur, 0);
        try {
            a.db.getWritableDatabase().execSQL("INSERT INTO readings(uuid,subscriber_id) VALUES('dup',1)");
            fail("the unique index was not made");
        } catch (android.database.SQLException expected) {
        }
    }

    @Test
    public void replaceSubscribersKeepsOldListOnDuplicateOrMissingId() throws Exception {
        for (String bad : new String[]{"[{id:7},{id:7}]", "[{id:7},{name:'x'}]"}) {
            try {
                db.replaceSubscribers(new JSONArray(bad));
                fail(bad);
            } catch (Exception expected) {
            }
            assertEquals(3, db.subscribers().size());
        }
        assertTrue(db.subscribers().stream().anyMatch(s -> "T-A".equals(s.transformer)));
    }
}
