/*
 * Robolectric tests of the account-deletion screen. The first test seeds a session and a company
 * record in two preference files. It then walks the form through both of its validation toasts and
 * confirms the dialog. Finally it checks the request recorded by the local TestServer, the switch
 * to MainActivity and that both preference files end up empty. The second test stores a phone with
 * no token and expects the screen to toast, start LoginActivity and finish straight away.
 */
package com.zenrevo.jin.ui;

import static com.zenrevo.jin.Views.click;
import static com.zenrevo.jin.Views.first;
import static com.zenrevo.jin.Views.root;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenrevo.jin.TestServer;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeleteAccountActivityTest {

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void deleteChecksTailAndBoxThenPostsAndClearsLocalData() throws Exception {
        // commit() writes synchronously, so the session is in place before the activity reads it
        // in setup().
        prefs("jhb_auth").edit().putString("phone", "13800005678").putString("token", "tk").commit();
        prefs("jhb_company").edit().putString("company", "金衡测试公司").putString("status", "pending").commit();
        try (TestServer s = new TestServer()) {
            s.on("/api/auth/delete", 200, "{\"ok\":true}");
            DeleteAccountActivity a = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
            EditText tail = first(root(a), EditText.class);
            tail.setText("1234");
            click(a, "确认注销");
            // The stored phone ends in 5678, so the tail 1234 is rejected. The checkbox is still
            // unchecked here, which shows the tail check runs before the checkbox check.
            assertEquals("后四位不正确", ShadowToast.getTextOfLatestToast());
            tail.setText("5678");
            click(a, "确认注销");
            assertEquals("请勾选确认注销", ShadowToast.getTextOfLatestToast());
            // Neither failed attempt may open the confirmation dialog.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            first(root(a), CheckBox.class).setChecked(true);
            click(a, "确认注销");
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(d.isShowing());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            RecordedRequest r = s.request("/api/auth/delete");
            assertEquals("Bearer tk", r.getHeader("Authorization"));
            assertEquals("tk", new JSONObject(TestServer.body(r)).getString("token"));
            // The delete call finishes off the main thread, so the test polls until an activity
            // start is recorded before reading it.
            TestServer.await(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(),
                    Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            // Both files must be emptied outright, not just have their token or status reset.
            assertTrue(prefs("jhb_auth").getAll().isEmpty());
            assertTrue(prefs("jhb_company").getAll().isEmpty());
            // With its preference file emptied, CompanyStore.load reports the status none.
            assertEquals("none", CompanyStore.load(a).status);
        }
    }

    @Test
    public void withoutSessionSendsToLogin() {
        // Only a phone is written and no token, which is the case the screen treats as not logged
        // in.
        prefs("jhb_auth").edit().putString("phone", "13800005678").commit();
        DeleteAccountActivity a = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        assertEquals("请先登录后再注销", ShadowToast.getTextOfLatestToast());
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
