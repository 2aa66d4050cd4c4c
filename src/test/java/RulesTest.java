/*
 * Seven JUnit tests each pass one check name to Game.run and do nothing else, so a test fails only
 * when that call throws; the checks share no state here and need no order.
 */
import org.junit.Test;

/** The rules the jobs rest on, checked in the running game's classes (see Probe). */
public class RulesTest {
   @Test
   public void archiveReaderValuesNullAndBackReferences() throws Throwable {
      // The string is the only input, so renaming a check means changing this literal to match.
      Game.run("archiveReader");
   }

   @Test
   public void packedShortsOfOneToThreeBytes() throws Throwable {
      Game.run("packedShort");
   }

   @Test
   public void savedRecordNeedsItsCrc() throws Throwable {
      Game.run("saveCrc");
   }

   @Test
   public void deviceKeysMapToKeyIndexes() throws Throwable {
      Game.run("keyMapping");
   }

   @Test
   public void inputQueueDepthPauseAndExit() throws Throwable {
      Game.run("inputQueue");
   }

   @Test
   public void moodAndCityValuesStayInTheirBounds() throws Throwable {
      Game.run("moodBounds");
   }

   @Test
   public void incomeShrinksWithWealthAndMoneyIsCapped() throws Throwable {
      // The last check, like the others, rests wholly on what Game.run does with its name.
      Game.run("moneyBounds");
   }
}
