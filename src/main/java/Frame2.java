/**
 * A record class of four kinds: kindCode 0 is a sound channel, 1 a range map, 2 a sound
 * clip and 3 a font.
 */
public final class Frame2 extends Resource {
   public int kindCode;
   // Font: range map, glyph sheet, flags and line spacing.
   public Frame2 linked;
   public Table table;
   public byte flags;
   public short lineSpacing;
   // Range map: glyph rows and index counts.
   public short[] values;
   public short[] counts;
   // Sound clip: its bytes and its slot in CityLogic.sounds.
   public byte[] payload;
   /**
    * The Sound made from payload is kept at this index of CityLogic.sounds.
    */
   public int soundSlot;
   // Sound channel: the clip it plays and its state.
   public Frame2 next;
   public boolean paused;
   public boolean looping;
   public boolean enabled;
   public Frame2 owner;
   public short key;

   /**
    * Only kindCode is set here; which group of fields gets filled depends on it.
    */
   public Frame2(int kindCode) {
      this.kindCode = kindCode;
   }
}
