package ps.salvation.tayaroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ps.salvation.tayaroffline.Screen.*;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The online jobs against the stand-in in stubs/, started fresh from its seed for each test. */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {

    Process server;

    MainActivity a;

    @Before
    public void startServer() throws Exception {
        String port = String.valueOf(URI.create(MainActivity.API).getPort());
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/TayarServer.java", port).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertEquals("listening on " + port, line);
        a = start();
    }

    @After
    public void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    void loginDialog(String phone, String password) {
        click(a, R.id.loginBtn);
        LinearLayout box = (LinearLayout) shadowOf(dialog()).getView();
        ((EditText) box.getChildAt(1)).setText(phone);
        ((EditText) box.getChildAt(2)).setText(password);
        box.getChildAt(3).performClick();
    }

    void signInAndDownload() throws Exception {
        loginDialog("0599000001", "1234");
        awaitToast("تم تسجيل الدخول بنجاح");
        click(a, R.id.downloadBtn);
        awaitToast("تم تحميل");
    }

    /** Opens the sync dialog and returns its price input. */
    EditText syncDialog() {
        click(a, R.id.syncBtn);
        return (EditText) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(1);
    }

    void goOffline() {
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void signInStoresTokenAndShowsDistributor() throws Exception {
        loginDialog("0599000001", "1234");
        assertEquals("تم تسجيل الدخول بنجاح", awaitToast("تم تسجيل الدخول بنجاح"));
        assertEquals("الموزع: #1", a.distLabel.getText().toString());
        assertEquals(1, a.pref.getInt("dist_id", 0));
        assertTrue(a.pref.getString("token", "").length() > 0);
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPassword() throws Exception {
        loginDialog("0599000001", "");
        assertEquals("أدخل رقم الهاتف وكلمة المرور", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        loginDialog("0599000001", "4321");
        assertEquals("رقم الجوال أو كلمة المرور غير صحيحة", awaitToast("رقم الجوال"));
        assertEquals("", a.pref.getString("token", ""));
        assertEquals("الموزع: غير مسجل", a.distLabel.getText().toString());
    }

    @Test
    public void downloadReplacesSubscribersAndStoresPrice() throws Exception {
        signInAndDownload();
        assertEquals("تم تحميل 3 مشترك إلى الجهاز", ShadowToast.getTextOfLatestToast());
        assertEquals("[101, 102, 103]", shownIdsById());
        assertEquals(15f, a.pref.getFloat("price", 0), 0);
        assertEquals("T-1", a.db.subscribers().stream().filter(s -> s.id == 101).findFirst().get().transformer);
    }

    String shownIdsById() {
        a.sortSpinner.setSelection(1);
        idle();
        return shownIds(a).toString();
    }

    @Test
    public void syncSendsPendingReadingsAtTheChosenPrice() throws Exception {
        signInAndDownload();
        enter(a, 101, "1300");
        EditText price = syncDialog();
        assertEquals("15.0", price.getText().toString());
        AlertDialog d = dialog();
        String[][] bad = {{"abc", "أدخل سعراً صحيحاً"}, {"0", "سعر الكيلو غير صحيح"}, {"1000.01", "سعر الكيلو غير صحيح"}};
        for (String[] b : bad) {
            price.setText(b[0]);
            confirm();
            assertEquals(b[1], String.valueOf(price.getError()));
            assertTrue(d.isShowing());
        }
        price.setText("20");
        confirm();
        assertEquals("تمت مزامنة جميع القراءات بنجاح: 1 | السعر: 20.0", awaitToast("تمت مزامنة"));
        assertEquals(1, a.db.readingForSubscriber(101).synced);
        assertEquals(20, a.db.readingForSubscriber(101).price, 0);
        assertEquals(20f, a.pref.getFloat("price", 0), 0);
        assertEquals("تم ✓", ((Button) row(a, 101, 1)).getText().toString());
    }

    @Test
    public void syncKeepsRefusedReadingPendingWithItsMessage() throws Exception {
        signInAndDownload();
        enter(a, 102, "900");
        a.db.saveOrUpdateReading(201, 300, 350, 15);
        EditText price = syncDialog();
        price.setText("18");
        confirm();
        assertEquals("المزامنة: 1 ناجحة، 1 لم تتم. المشترك ليس من مشتركي هذا الموزع", awaitToast("المزامنة:"));
        assertEquals(1, a.db.readingForSubscriber(102).synced);
        assertEquals(0, a.db.readingForSubscriber(201).synced);
        assertEquals(18, a.db.readingForSubscriber(201).price, 0);
    }

    @Test
    public void finishCycleStartsTheNextCycleFromSyncedReadings() throws Exception {
        signInAndDownload();
        enter(a, 101, "1300");
        assertEquals("لا يمكن إنهاء الدورة. يوجد 1 قراءة لم تتم مزامنتها بعد.", click(a, R.id.finishCycleBtn));
        syncDialog().setText("20");
        confirm();
        awaitToast("تمت مزامنة");
        click(a, R.id.finishCycleBtn);
        confirm();
        awaitToast("تم إنهاء الدورة");
        assertEquals(0, a.db.readCount());
        assertEquals(1300, a.db.subscribers().stream().filter(s -> s.id == 101).findFirst().get().previous, 0);
        assertEquals(20f, a.pref.getFloat("price", 0), 0);
        assertEquals("[101, 102, 103]", shownIdsById());
    }

    @Test
    public void onlineJobsAreRefusedOffline() {
        goOffline();
        assertEquals("تسجيل الدخول يحتاج الإنترنت.", click(a, R.id.loginBtn));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("البيانات المحلية جاهزة للعمل. لا يوجد إنترنت للتحميل.", click(a, R.id.downloadBtn));
        assertEquals("القراءات محفوظة محلياً وستبقى حتى يعود الإنترنت.", click(a, R.id.syncBtn));
        assertEquals("إنهاء الدورة يحتاج الإنترنت لتحميل القراءات الجديدة.", click(a, R.id.finishCycleBtn));
        assertEquals("● يعمل بدون إنترنت", a.netStatus.getText().toString());
    }

    @Test
    public void onlineJobsAreRefusedBeforeSignInAndSyncWithNothingPending() throws Exception {
        assertEquals("سجل الدخول أولاً أثناء توفر الإنترنت.", click(a, R.id.downloadBtn));
        assertEquals("سجل الدخول أولاً أثناء توفر الإنترنت.", click(a, R.id.syncBtn));
        assertEquals("سجل الدخول أولاً.", click(a, R.id.finishCycleBtn));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        signInAndDownload();
        assertEquals("لا توجد قراءات غير متزامنة.", click(a, R.id.syncBtn));
    }
}
