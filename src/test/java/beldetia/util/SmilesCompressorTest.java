/*
 * Tests SmilesCompressor by round trips: each check compresses text, decompresses it, and compares
 * the US-ASCII decoding with the input, and some checks also require the output to be shorter.
 */
package beldetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class SmilesCompressorTest {

  private final SmilesCompressor compressor = new SmilesCompressor();

  /**
   * Returns the compressed bytes so callers can check their length after the round trip.
   */
  private byte[] assertRoundTrip(String text) {
    byte[] compressed = compressor.compress(text);
    assertEquals(text, new String(compressor.decompress(compressed), StandardCharsets.US_ASCII));
    return compressed;
  }

  private void assertSmallerRoundTrip(String text) {
    // For ASCII text the character count equals the byte count, so this compares sizes in bytes.
    assertTrue(text, assertRoundTrip(text).length < text.length());
  }

  @Test
  public void compressesTypicalSmilesLosslessly() {
    assertSmallerRoundTrip("CCCCCCO");
    assertSmallerRoundTrip("Cc1ccc(cc1)C(=O)N");
    assertSmallerRoundTrip("C[C@H](N)C(=O)[O-].[Na+]");
  }

  @Test
  public void decodingStopsAtTheEndMarkerInThePadding() {
    // Each of these codes fills part of its last byte; the rest is end-marker bits.
    assertEquals(1, assertRoundTrip("C").length);
    assertRoundTrip("CC x");
    assertRoundTrip("C (1");
  }

  @Test
  public void switchesTablesAfterSpaceOrTabAndInsideParentheses() {
    assertSmallerRoundTrip("CCO ethanol (1,2) 3");
    assertSmallerRoundTrip("CCO\tethanol\t(1.5;-2)\tr");
    // Digits in parentheses after a space take the numeric table's short codes.
    assertTrue(compressor.compress("C (0123456789)").length < compressor.compress("C 0123456789").length);
  }

  @Test
  public void growsTheScratchBufferForLongRecords() {
    StringBuilder longRecord = new StringBuilder();
    // A 200-character record is followed by a short one on the same compressor, so the short
    // record is checked after a long one.
    for (int i = 0; i < 200; i++) {
      longRecord.append('~');
    }
    assertRoundTrip(longRecord.toString());
    assertRoundTrip("CCN");
  }

  @Test
  public void emptyTextGivesNoBytes() {
    assertArrayEquals(new byte[0], compressor.compress(""));
    // Empty input yields no bytes in either direction.
    assertEquals(0, compressor.decompress(new byte[0]).length);
  }

  @Test
  public void bytesOutsideTheAlphabetMakeCompressFail() {
    // Any RuntimeException passes; reaching fail means the newline was encoded.
    try {
      compressor.compress("CCO\nCCN");
      fail("a newline has no code");
    } catch (RuntimeException expected) {
    }
  }
}
