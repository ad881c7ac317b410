/*
 * Compresses text with Huffman codes and decompresses it again, choosing among three prefix-code
 * tables by context as it goes. A static initializer builds one tree per weight table, and
 * assignCodes turns each tree into a per-byte bit-code lookup. compress and decompress follow the
 * same table-switching rules in step: space or tab selects table 1, '(' in table 1 selects table
 * 2, and ')' in table 2 returns to table 1. A stream ends at the code for byte 31 or when the
 * input bytes run out.
 */
package beldetia.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * This class implements Huffman encoding/decoding of SMILES strings. 
 * The compression is in principle lossless, but will convert valid SMILES 
 * characters into the ASCII subset (tab and codes 31-126). Code 31 is used
 * as the end marker.
 */
public final class SmilesCompressor {
  
  private static final class Node implements Comparable {
    
    Node left = null;
    Node right = null;
    int weight;
    int leafWeight;
    byte value;
    
    /**
     * A leaf for one byte value; ordering uses only weight.
     */
    public Node (byte val,int wght) {
      value = val;
      leafWeight = wght;
      weight = wght;
    }

    /**
     * An inner node whose weight is the sum of its children's weights.
     */
    public Node (Node l,Node r) {
      left = l;
      right = r;
      weight = left.weight+right.weight;
    }
    
    public int compareTo(Object o) {
      Node comp = (Node)o;
      return weight-comp.weight;
    }
  }

  
  /**
   * Pairs of {byte value, weight}; bytes not listed get weight 1 in initTable.
   */
  private static final int[][] primaryWeights = {{67,2278},{99,2228},{40,929},{41,929},{78,507},{79,447},{61,422},{49,339},{50,334},{51,297},{52,171},{32,169},{9,150},{110,133},
    {91,130},{93,130},{108,78},{43,65},{45,45},{92,23},{47,21},{64,20},{72,19},{70,18},{66,17},{62,16}};
  private static final int[][] secondaryWeights = {{124,100},{58,100},{44,100},{114,50},{97,20},{111,20},{38,20},{36,20},{59,20},{119,20}};
  private static final int[][] numericWeights = {{48,100},{49,100},{50,100},{51,100},{52,100},{53,100},{54,100},{55,100},{56,100},{57,100},{45,100},{46,100},{44,100},{59,100},{41,100}};
  private static final int[][][] weightTables = {primaryWeights,secondaryWeights,numericWeights};
  private static Node[] trees = new Node[3];
  private static byte[][][] codeTable = new byte[3][256][];
  /**
   * Per-instance scratch area holding one code bit per byte, reused and grown across compress
   * calls.
   */
  private byte[] bitBuffer = new byte[1600];
  
  static {
    initTable(0);
    initTable(1);
    initTable(2);
  }
  
  /**
   * Copies the prefix and appends one bit, so sibling branches never share an array; each leaf
   * stores its full path as its code.
   */
  private static void assignCodes(Node node, byte[] current, byte add, int tree) {
    byte[] codes = new byte[current.length+1];
    System.arraycopy(current,0,codes,0,current.length);
    codes[codes.length-1] = add;
    if (node.left != null) {
      assignCodes(node.left,codes,(byte)0,tree);
      assignCodes(node.right,codes,(byte)1,tree);
    }
    else {
      codeTable[tree][node.value] = codes;
    }
  }
  
  /* 
   * Initializes the Huffman Trees / Tables used for compression
   */

  private static void initTable(int tabNum) {
    Node n1,n2;
    byte ch;
    ArrayList list = new ArrayList();
    // Covers byte values 30 to 126, with 30 replaced by tab, so only tab and 31 to 126 get codes;
    // 31 gets weight 0 unless a table lists it.
    for (byte b = 30; b < 127; b++) {
      ch = (b == 30)?9:b;
      int weight = (ch == 31)?0:1;
      for (int j = 0; j < weightTables[tabNum].length;j++) {
        if (weightTables[tabNum][j][0] == ch) {
          weight = weightTables[tabNum][j][1];
          break;
        }
      }
      list.add(new Node(ch,weight));
    }
    Collections.sort(list);
    // Repeatedly merges the two lightest nodes and re-sorts until one root remains.
    while (list.size() > 1) {
      n1 = (Node)list.get(0);
      n2 = (Node)list.get(1);
      list.remove(0);
      list.remove(0);
      list.add(new Node(n1,n2));
      Collections.sort(list);
    }
    trees[tabNum] = (Node)list.get(0);
    assignCodes(trees[tabNum].left,new byte[0],(byte)0,tabNum);
    assignCodes(trees[tabNum].right,new byte[0],(byte)1,tabNum);
  }

  
  /**
   * Compresses a byte array
   */

  public byte[] compress(byte[] b) {
    int curTab = 0;
    // Only the table that is active when a byte is reached is used to encode that byte; the switch
    // applies from the next byte on.
    if (bitBuffer.length < 8+b.length*14) {
      bitBuffer = new byte[8+b.length*14];
    }
    int bitpos = 0;
    for (int i = 0; i < b.length; i++) {
      byte symbol = b[i];
      byte[] code = codeTable[curTab][symbol];
      for (int j = 0; j < code.length; j++) {
        bitBuffer[bitpos++] = code[j];
      }
      if (symbol == 32 || symbol == 9) {
        curTab = 1;
      }
      if (symbol == 40 && curTab == 1) {
        curTab = 2;
      }
      if (symbol == 41 && curTab == 2) {
        curTab = 1;
      }
    }
    // Fills up to the next byte boundary with end-marker bits, repeated cyclically. For example,
    // 13 bits give pads=3 and 2 output bytes; at an exact boundary no marker is written.
    int pads = 8-bitpos%8;
    if (pads == 8) {pads = 0;}
    byte[] endCode = codeTable[curTab][31];
    int endLength = endCode.length;
    for (int j = 0; j < pads; j++) {
      bitBuffer[bitpos++] = endCode[j%endLength];
    }
    byte[] compressed = new byte[bitpos/8];
    for (int i = 0; i < compressed.length; i++) {
      byte val = 0;
      for (int j = 0; j < 8; j++) {
        if (i*8+j < bitpos) {
          // Packs bits most significant first; byte overflow on bit 7 still leaves the right bit
          // pattern.
          val += bitBuffer[i*8+j]*(1<<(7-j));
        }
      }
      compressed[i] = val;
    }
    return compressed;
  }
  
  /**
   * Compresses an ASCII string
   */

  public byte[] compress(String s) {
    byte[] c = null;
    try {
      c = compress(s.getBytes("ASCII"));
    } catch (UnsupportedEncodingException ue) {
      // On failure the trace is printed and null is returned.
      ue.printStackTrace();
    }
    return c;
  }

  
  /**
   * Decompresses a byte array, stopping at the end marker
   */

  public byte[] decompress(byte[] c) {
    byte[] bytes = null;
    Node currentTree, currentNode;
    int curTab = 0;
    int bitpos = 0;
    int nr = 0;
    int max = c.length*8;
    bytes = new byte[c.length*4];
    byte ch = 0;
    currentTree = trees[curTab];
    currentNode = currentTree;
    while (bitpos < max) {
      // Reads bits most significant first and walks down from the root of the current table.
      if ((c[bitpos/8] & (1<<(7-bitpos%8))) == 0) {
        currentNode = currentNode.left;
      } else {
        currentNode = currentNode.right;
      }
      if (currentNode.left == null) {
        ch = currentNode.value;
        if (ch == 31) {
          break;
        }
        bytes[nr++] = ch;
        if (ch == 32 || ch == 9) {
          curTab = 1;
        }
        if (ch == 40 && curTab == 1) {
          curTab = 2;
        }
        if (ch == 41 && curTab == 2) {
          curTab = 1;
        }
        // Restarts at the root of the table chosen after this symbol, mirroring compress.
        currentTree = trees[curTab];
        currentNode = currentTree;
      }
      bitpos++;
    }
    // Trims the output to the number of bytes actually decoded.
    byte[] tmp = new byte[nr];
    System.arraycopy(bytes,0,tmp,0,nr);
    return tmp;
  }
}
