/*
 * Checks McryptData under ConfigAPI.SECRET_KEY. Two encryptions of the same text differ yet both
 * decrypt back. A wrong key, a truncated text, non-hex input and null all decrypt to null instead
 * of throwing.
 */
package app.alraRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class McryptDataTest {
    private final McryptData cipher = new McryptData(ConfigAPI.SECRET_KEY);

    @Test
    public void roundTripWithAFreshIvEachTime() {
        // The ü checks that text outside ASCII survives the round trip.
        String text = "{\"data\":[{\"label\":\"Zürich\"}]}";
        String once = cipher.encrypt(text);
        assertNotEquals(once, cipher.encrypt(text));
        assertEquals(text, cipher.decrypt(once));
    }

    @Test
    public void textThatDoesNotDecryptGivesNull() {
        String sealed = cipher.encrypt("secret");
        assertNull(new McryptData("0123456789abcdef").decrypt(sealed));
        assertNull(cipher.decrypt(sealed.substring(0, 40)));
        assertNull(cipher.decrypt("not hex at all"));
        assertNull(cipher.decrypt(null));
    }
}
