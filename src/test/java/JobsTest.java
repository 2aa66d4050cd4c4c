/*
 * Each test hands one Probe method name to Game.run, which starts the emulated game on first use
 * and reports the probe's AssertionError as the test's failure. Every test shares that one game,
 * so the screens and saved city one test leaves are where the next one starts, and the
 * alphabetical order set below is the run order. Each probe begins from the main menu or the city
 * view (toMainMenu, toCity), so a job can run after any other.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job, on the one running game (see Game, Probe), in name order: the j tests in the
 * order a player meets the jobs, then the x, y, z tests, whose jobs take away what others use:
 * erase, and the two ways out of the game (the last one in a second game).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
   /**
    * Being first by name, this test also pays for Game.start: building the jar, booting the
    * emulator and waiting for the MIDlet.
    */
   @Test
   public void j01LaunchShowsTheSoundPrompt() throws Throwable {
      Game.run("launch");
   }

   @Test
   public void j02SoundPromptAnswerNoSwitchesSoundOff() throws Throwable {
      Game.run("soundPrompt");
   }

   @Test
   public void j03LogoAndLoadingLeadToTheMainMenu() throws Throwable {
      Game.run("splash");
   }

   @Test
   public void j04MainMenuSelectionOpensItsScreen() throws Throwable {
      Game.run("mainMenu");
   }

   @Test
   public void j05OneKeyAtATime() throws Throwable {
      Game.run("oneKeyAtATime");
   }

   @Test
   public void j06BackClosesTheTopScreen() throws Throwable {
      Game.run("back");
   }

   @Test
   public void j07ListWrapsAndScrollsToTheSelection() throws Throwable {
      Game.run("listWrapsAndScrolls");
   }

   @Test
   public void j08DialogNoClosesTheQuestion() throws Throwable {
      Game.run("dialogNo");
   }

   @Test
   public void j09PauseStopsTheCityAndResumeGoesOn() throws Throwable {
      Game.run("pauseResume");
   }

   @Test
   public void j12OptionsSwitchSoundAndVibration() throws Throwable {
      Game.run("options");
   }

   @Test
   public void j13HelpTurnsItsPages() throws Throwable {
      Game.run("help");
   }

   @Test
   public void j14AboutShowsTheVersion() throws Throwable {
      Game.run("about");
   }

   @Test
   public void j15PlayStartsANewCity() throws Throwable {
      Game.run("newCity");
   }

   @Test
   public void j16ContinueLoadsTheSavedCity() throws Throwable {
      Game.run("continueCity");
   }

   @Test
   public void j17SaveAndQuitWritesTheCity() throws Throwable {
      Game.run("saveCity");
   }

   @Test
   public void j19ArrowKeysMoveTheMapCursor() throws Throwable {
      Game.run("cursor");
   }

   @Test
   public void j20FireAndSoftKeysOpenTheCityMenus() throws Throwable {
      Game.run("cityMenus");
   }

   @Test
   public void j21BuildingListBuysIntoTheCursor() throws Throwable {
      Game.run("buy");
   }

   @Test
   public void j22BuildingIsPlacedOnlyAlongARoad() throws Throwable {
      Game.run("place");
   }

   @Test
   public void j23PullDownRemovesTheBuilding() throws Throwable {
      Game.run("pullDown");
   }

   @Test
   public void j24InfoShowsTheBuilding() throws Throwable {
      Game.run("info");
   }

   @Test
   public void j25CityClockCountsDaysAtTheChosenSpeed() throws Throwable {
      Game.run("clock");
   }

   @Test
   public void j26PeopleComeToHomesAndJobs() throws Throwable {
      Game.run("population");
   }

   @Test
   public void j27BuildingsChangeTheCityValues() throws Throwable {
      Game.run("cityValues");
   }

   @Test
   public void j28RandomEventShowsItsMessage() throws Throwable {
      Game.run("randomEvent");
   }

   @Test
   public void j29StatusBarShowsTheDaysFiguresAndFolds() throws Throwable {
      Game.run("statusBar");
   }

   @Test
   public void j30SwitchingVibrationOnVibrates() throws Throwable {
      Game.run("vibration");
   }

   @Test
   public void j31PuttingABuildingDownPlaysItsSound() throws Throwable {
      Game.run("sound");
   }

   @Test
   public void j32TextWrapsAtSpacesAndMoneyIsGrouped() throws Throwable {
      Game.run("text");
   }

   @Test
   public void j33CanvasDrawsTheCityViewAndItsPopUp() throws Throwable {
      Game.run("drawing");
   }

   /**
    * The letter prefixes keep the job numbers (J18, J10, J11) but sort these tests after every j
    * test. Erasing here leaves the saved city in place for the continue and save jobs (j16, j17)
    * that run before it.
    */
   @Test
   public void x18EraseForgetsTheSavedCity() throws Throwable {
      Game.run("eraseCity");
   }

   /**
    * destroyApp ends the game loop for good, so no test after this one could drive keys in this
    * game.
    */
   @Test
   public void y10ClosingTheGameSavesTheCity() throws Throwable {
      Game.run("exit");
   }

   @Test
   public void z11MoreGamesKeepsItsSiteAndEndsTheGame() throws Throwable {
      // This gives a fresh MIDlet class loader, and so a new running game, because the previous
      // test ended the first one.
      Game.restart();
      Game.run("moreGames");
   }
}
