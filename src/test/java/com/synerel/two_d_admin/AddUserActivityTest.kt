/*
 * Drives the add and edit user form against the local backend process. Each test fills the
 * EditTexts, clicks save, waits for the form to finish, then reads the users table directly to
 * check the stored row. As the inserts and asserts show, a users row holds id, username, password,
 * commission, compensation, number brake and the active flag, in that order. An intent with user
 * extras opens the form for editing; an empty intent opens it for adding.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.Switch
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddUserActivityTest {
    /**
     * Each test starts from an empty store, so the ids and row counts below are exact.
     */
    @Before fun setUp() = Backend.start()

    /**
     * setup() runs create, start and resume, so any loading the form begins on resume is already
     * under way when this returns.
     */
    private fun open(intent: Intent = Intent()) = Robolectric.buildActivity(AddUserActivity::class.java,
        intent.setClass(RuntimeEnvironment.getApplication(), AddUserActivity::class.java)).setup().get()

    private fun AddUserActivity.text(id: Int) = findViewById<EditText>(id).text.toString()

    /**
     * Only the listed fields change; the others keep whatever the form already holds.
     */
    private fun AddUserActivity.save(vararg fields: Pair<Int, String>) {
        fields.forEach { (id, v) -> findViewById<EditText>(id).setText(v) }
        findViewById<View>(R.id.btnSave).performClick()
    }

    private fun user(id: Int) = Backend.sql("select * from users where id=?", id).toString()

    @Test fun addShowsNextIdAndSaves() {
        Backend.sql("insert into users(id, username, password) values(6, 'zed', 'pw')")
        val a = open()
        // The next id arrives asynchronously; with 6 the highest stored id, it must become 7.
        Backend.waitUntil { a.text(R.id.etId) == "7" }
        // Unchecking the switch is why the last column of the stored row is 0.
        a.findViewById<Switch>(R.id.switchStatus).isChecked = false
        a.save(R.id.etName to "alice", R.id.etCommission to "10", R.id.etCompensation to "85",
            R.id.etNumberBrake to "300", R.id.etPassword to "abcd")
        Backend.waitUntil { a.isFinishing }
        assertEquals("\u101e\u102d\u1019\u103a\u1038\u1006\u100a\u103a\u1038\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e", ShadowToast.getTextOfLatestToast())
        assertEquals("""[[7,"alice","abcd",10,85,300,0]]""", user(7))
    }

    @Test fun editFillsFieldsAndSavesWithEmptyPassword() {
        Backend.sql("insert into users values(3, 'bob', 'secret', 5, 80, 100, 1)")
        // The stored row is active (1) but the intent passes is_active false, so the switch must
        // start unchecked and the saved flag becomes 0.
        val a = open(Intent().putExtra("id", 3).putExtra("username", "bob").putExtra("commission", 5)
            .putExtra("compensation", 80).putExtra("number_brake", 100).putExtra("password", "secret")
            .putExtra("is_active", false))
        assertEquals(listOf("3", "bob", "5", "80", "100", "secret"), listOf(R.id.etId, R.id.etName,
            R.id.etCommission, R.id.etCompensation, R.id.etNumberBrake, R.id.etPassword).map { a.text(it) })
        assertFalse(a.findViewById<Switch>(R.id.switchStatus).isChecked)
        // Compensation and number brake stay as loaded (80, 100), and the empty password leaves
        // the stored secret in place, as the expected row shows.
        a.save(R.id.etName to "bobby", R.id.etCommission to "7", R.id.etPassword to "")
        Backend.waitUntil { a.isFinishing }
        assertEquals("\u1015\u103c\u1004\u103a\u1006\u1004\u103a\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e", ShadowToast.getTextOfLatestToast())
        assertEquals("""[[3,"bobby","secret",7,80,100,0]]""", user(3))
    }

    @Test fun eyeShowsAndHidesPassword() {
        val a = open()
        val field = a.findViewById<EditText>(R.id.etPassword)
        // True while the field masks its text.
        val masked = { field.transformationMethod is PasswordTransformationMethod }
        assertTrue(masked())
        // Both states keep the text class, so the text keyboard stays.
        assertEquals(listOf(false, true), List(2) { a.findViewById<View>(R.id.btnTogglePassword).performClick()
            assertEquals(InputType.TYPE_CLASS_TEXT, field.inputType and InputType.TYPE_MASK_CLASS); masked() })
    }

    /**
     * Each case waits on a different piece of toast text, so a toast left from the case before
     * cannot end the wait early. The last case differs from a valid form only by the taken name
     * alice.
     */
    @Test fun badFormsSendNothingAndRefusalShowsMessage() {
        Backend.sql("insert into users(id, username, password) values(1, 'alice', 'pw')")
        val a = open()
        // Each case is told by a piece of its toast; a case that slipped through would store "carol".
        for ((f, toast) in listOf(listOf("", "10", "abcd") to "\u104a", listOf("carol", "101", "abcd") to "0-100",
                listOf("carol", "10", "ab") to " 4 ", listOf("alice", "10", "abcd") to "Username already exists")) {
            // Compensation is the same valid value in every case, so each refusal comes from the
            // name, commission or password being varied.
            a.save(R.id.etName to f[0], R.id.etCommission to f[1], R.id.etCompensation to "85", R.id.etPassword to f[2])
            Backend.waitUntil { ShadowToast.getTextOfLatestToast()?.contains(toast) == true }
        }
        // Nothing was accepted, so the form stays open and only the pre-inserted alice row exists.
        assertFalse(a.isFinishing)
        assertEquals(1, Backend.sql("select * from users").length())
    }
}
