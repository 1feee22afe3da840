/*
 * Checks the keystore helpers against an empty in-memory AndroidKeyStore that is set up before
 * each test. Token and password live in separate slots and report status as strings. Ledger
 * signatures are expected to be fixed in length and repeatable for the same data.
 */
package ru.galrarex.boarddog.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreHelperTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    // The device has AndroidKeyStore; Robolectric gets the stand-in
    @Before
    public void installKeyStore() {
        // install also clears every key, so each test starts with none; uninstall keeps the
        // provider out of other tests in the same JVM.
        AndroidKeyStoreProvider.install();
    }

    @After
    public void removeKeyStore() {
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void tokenAndPasswordAreKeptApart() {
        assertEquals("java-success", KeyStoreHelper.saveToken("tok-123", ctx));
        assertEquals("java-success", KeyStoreHelper.savePassword("пароль ё", ctx));
        assertEquals("tok-123", KeyStoreHelper.loadToken(ctx));
        assertEquals("пароль ё", KeyStoreHelper.loadPassword(ctx));

        // Clearing one slot must leave the other readable, and a cleared slot reports "error: not
        // found" rather than throwing.
        assertEquals("java-success", KeyStoreHelper.clearToken(ctx));
        assertEquals("error: not found", KeyStoreHelper.loadToken(ctx));
        assertEquals("пароль ё", KeyStoreHelper.loadPassword(ctx));

        assertEquals("java-success", KeyStoreHelper.saveToken("tok-456", ctx));
        assertEquals("tok-456", KeyStoreHelper.loadToken(ctx));
        assertEquals("java-success", KeyStoreHelper.clearPassword(ctx));
        assertEquals("error: not found", KeyStoreHelper.loadPassword(ctx));
        assertEquals("tok-456", KeyStoreHelper.loadToken(ctx));
    }

    @Test
    public void ledgerSignatureDependsOnlyOnTheData() {
        String sig = KeyStoreHelper.signLedger("game=1;score=10");
        // 44 is the length of padded Base64 for 32 bytes, ceil(32 / 3) * 4, the size of an
        // HmacSHA256 result; both calls share this test's key, so equal data gives an equal
        // signature.
        assertEquals(44, sig.length());
        assertEquals(sig, KeyStoreHelper.signLedger("game=1;score=10"));
        assertNotEquals(sig, KeyStoreHelper.signLedger("game=1;score=11"));
    }
}
