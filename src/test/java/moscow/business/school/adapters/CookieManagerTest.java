/*
 * Checks that cookies given to CookieManager are stored and read back by a new manager on the same
 * context, with the domain .academy.example applied. It also checks that a later cookie of the
 * same name overwrites the stored value.
 */
package moscow.business.school.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CookieManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void receivedCookiesSurviveANewManagerWithTheSchoolDomain() {
        CookieManager first = new CookieManager(context);
        // Robolectric resets app storage between tests, so a new manager starts without cookies.
        assertFalse(first.isCookie());
        first.setCookie(Arrays.<Cookie>asList(new BasicClientCookie("SESS1", "abc")));

        CookieManager second = new CookieManager(context);
        assertTrue(second.isCookie());
        Cookie restored = second.getCookies().getCookies().get(0);
        assertEquals("SESS1", restored.getName());
        assertEquals("abc", restored.getValue());
        assertEquals(".academy.example", restored.getDomain());
    }

    @Test
    public void aReceivedCookieReplacesTheStoredValueOfItsName() {
        new CookieManager(context).setCookie(Arrays.<Cookie>asList(new BasicClientCookie("SESS1", "abc")));
        CookieManager manager = new CookieManager(context);
        manager.setCookie(Arrays.<Cookie>asList(new BasicClientCookie("SESS1", "changed")));
        // An empty list afterwards must leave the stored cookie alone; a fresh manager still reads
        // 'changed'.
        manager.setCookie(Collections.<Cookie>emptyList());

        assertEquals("changed", new CookieManager(context).getCookies().getCookies().get(0).getValue());
    }
}
