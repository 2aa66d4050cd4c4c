/**
 * One citizen: a home (a group-0 building), a work place (a group-2 building), packed flags and
 * a mood from -100 to 100.
 */
public final class Link {
   public Frame work;
   public Frame home;
   public Frame flags;
   /**
    * Kept in -100..100. CityLogic.adjustValue holds it lower for a citizen without work or home.
    */
   public short mood;
   public short mode;
   public int amount;

   // The flags are the bits of int 0 of a one-int frame (kind 128), as testBit and setBitFlag read them.
   public Link() {
      flags = new Frame(128);
   }
}
