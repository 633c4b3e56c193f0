/*
 * Gathers the fixed texts of the title, options, shop and battle screens behind static methods.
 * Arrays are built anew on each call, so a caller may write into what it gets without affecting
 * other callers. sample is the one shared value that can change. sampleText reads it at call time,
 * so a change to sample shows up in later calls.
 */
package unnamed;

/**
 * The texts that the screens show. Each method returns a new object, since some callers change
 * what they get (TradeScreen writes counts into priceChars).
 */
public final class Strings {
   /** A wide character; the screens measure text widths with it. */
   public static char sample = 'W';

   private Strings() {
   }

   public static String sampleText() {
      return String.valueOf(sample);
   }

   // Title screen

   public static String[] savePrompt() {
      return new String[]{"Cannot write the save.", "Free some storage", "and start again."};
   }

   public static String[] loadSuccessMessage() {
      return new String[]{"Save slot found.", "The game continues", "in that slot."};
   }

   public static String[] loadFailMessage() {
      return new String[]{"The save slot", "cannot be used."};
   }

   public static String[] noSaveMessage() {
      return new String[]{"No free save slot."};
   }

   public static String[] noSaveDetail() {
      return new String[]{"Delete a save", "and try again."};
   }

   public static String loadErrorText() {
      return "No saved game";
   }

   // Options screen

   public static String[] loadMenuLabels() {
      return new String[]{"Sound", "Volume", "Controls", "Story", "Credits", "Save and quit", "Quit to title"};
   }

   public static String[] loadControlsLines() {
      return new String[]{"UP/2: walk up", "DOWN/8: walk down", "LEFT/4: walk left", "RIGHT/6: walk right",
         "FIRE/5: talk, choose", "C: back, options", "In battle:", "FIRE: command", "C: back a step", "Auto: fight alone"};
   }

   /** One colour for each row of loadControlsLines. */
   public static int[] loadControlsColors() {
      // The colours are 0xRRGGBB values matched to loadControlsLines by index. Both arrays hold 10
      // entries, so a line added there needs a colour added here at the same position.
      return new int[]{0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFF00, 0xFFFF00,
         0x00FFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
   }

   public static String[] loadStoryLines() {
      return new String[]{"A quiet town.", "A stranger's letter.", "A road to the east.",
         "Friends on the way.", "Monsters in the woods.", "Your story begins."};
   }

   public static String[] loadCreditsLines() {
      return new String[]{"Credits", "Design", "Program", "Art", "Sound"};
   }

   // Shop

   public static String yesLabel() {
      return "Yes";
   }

   public static String noLabel() {
      return "No";
   }

   public static String emptyMessage() {
      return "Nothing to sell.";
   }

   /** The count of owned items goes in the cells at and before the one after '/'. */
   public static char[] priceChars() {
      return "Owned: / ".toCharArray();
   }

   public static char[] countLabelChars() {
      return "Owned: none".toCharArray();
   }

   public static char[] buyDoneChars() {
      return "Thank you!".toCharArray();
   }

   public static char[] buyFailChars() {
      return "Not enough gold.".toCharArray();
   }

   public static String sellLabel() {
      return "Sell it?";
   }

   public static String buyLabel() {
      return "Buy it?";
   }

   /** The digits 0-9, then the blank filler. */
   public static char[] digitChars() {
      // Indexes 0 to 9 hold the digit itself, so digit d maps to digitChars()[d]; for example, 7
      // gives '7'. Index 10 is the blank.
      return "0123456789 ".toCharArray();
   }

   // Battle

   public static String specialEndingText() {
      return "There is no escape!";
   }

   public static String invalidTargetText() {
      return "Cannot choose that.";
   }

   public static String victoryText() {
      // The leading space keeps this text apart from whatever is written in front of it;
      // defeatText and levelUpText start the same way.
      return " escaped!";
   }

   public static String defeatText() {
      return " failed to escape!";
   }

   public static String gameOverText() {
      return "The party has fallen...";
   }

   public static String attackText() {
      return "Attack";
   }

   public static String actionSuffix() {
      // This text starts with an apostrophe and no space, so it joins directly onto the text
      // before it.
      return "'s turn";
   }

   public static String targetPrefix() {
      return "Target: ";
   }

   public static String allTargets() {
      return "Target: all";
   }

   public static String randomTarget() {
      return "Target: random";
   }

   public static String dropHeader() {
      return "Victory!";
   }

   public static String dropPrefix() {
      return "Got ";
   }

   public static String goldLabel() {
      return "gold ";
   }

   public static String expLabel() {
      return "exp ";
   }

   /** Labels of the nine stats a level-up raises, in the order hp, mp, atk, def, spd, mag, res, eva, crit. */
   public static String[] statLabels() {
      // There are nine entries, so a caller indexing by stat must stay within 0 to 8.
      return new String[]{"HP +", "MP +", "ATK +", "DEF +", "SPD +", "MAG +", "RES +", "EVA +", "CRIT +"};
   }

   public static String levelUpText() {
      return " levelled up!";
   }

   public static String effectText() {
      return "Learned ";
   }
}
