/*
 * Compresses each command-line argument with SmilesCompressor, decompresses the result again, and
 * prints the input and compressed sizes next to the decompressed text so the round trip can be
 * checked.
 */
import beldetia.util.SmilesCompressor;

/**
 * Compresses each argument with SmilesCompressor and decompresses it again.
 */
public class CompressSmiles {

  public static void main(String[] args) throws Exception {
    SmilesCompressor compressor = new SmilesCompressor();
    for (String smiles : args) {
      byte[] compressed = compressor.compress(smiles);
      // The decompressed bytes are read as ASCII to rebuild the original string.
      String decompressed = new String(compressor.decompress(compressed), "ASCII");
      System.out.println("input:        " + smiles + " (" + smiles.length() + " bytes)");
      System.out.println("compressed:   " + compressed.length + " bytes");
      System.out.println("decompressed: " + decompressed);
    }
  }
}
