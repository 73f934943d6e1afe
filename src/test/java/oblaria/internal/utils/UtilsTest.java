package oblaria.internal.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void hashIsTheHexDigestWithTwoDigitsAByte() {
		// SHA-256 of "abc" (FIPS 180-2), whose bytes include 0x01 and 0x03
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Utils.getHashForString("abc"));
	}
}
