package com.teltaza.posdevicecompanion.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenBuilderTest {

    @Test
    public void tokenCarriesDeviceCodeSignedByLicenceKey() throws Exception {
        String token = TokenBuilder.createToken("LIC-1", "POS/42?");
        String[] parts = token.split("\\.");
        assertEquals(3, parts.length);
        assertEquals("POS/42?", new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("LIC-1".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(expected, Base64.getUrlDecoder().decode(parts[2]));
    }

    @Test
    public void noTokenWithoutFullIdentityOrWithEmptyKey() {
        assertNull(TokenBuilder.createToken(null, "POS-1"));
        assertNull(TokenBuilder.createToken("LIC-1", null));
        assertNull(TokenBuilder.createToken("", "POS-1"));
    }
}
