/*
 * Bundles a codes array with an offsets array; construction always sets state to 1.
 */
package unnamed;

public final class ArrayPair {

   public int[] codes;
   public int[] offsets;
   public int state = -1;


   public ArrayPair(int[] codes, int[] offsets) {
      this.state = 1;
      this.codes = codes;
      this.offsets = offsets;
   }
}
