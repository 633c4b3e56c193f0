/*
 * Serves as the MIDlet entry point that MicroEmulator starts. startApp publishes the instance in a
 * static field, so game code can reach the inventory and party from any thread, and it starts the
 * title screen on its own thread only once. exit first runs destroyApp and then notifyDestroyed,
 * because MIDP does not call destroyApp after a MIDlet reports its own destruction.
 */
package current;

import javax.microedition.midlet.MIDlet;

import unnamed.Inventory;
import unnamed.PartyManager;
import unnamed.TitleScreen;

/**
 * The game's MIDlet. It starts the title screen on its own thread and holds the running game's
 * inventory and party, which the title screen replaces at every new or continued game.
 */
public class AVGMidlet extends MIDlet {
   /** The running MIDlet. */
   public static AVGMidlet midlet;
   public Inventory inventory;
   public PartyManager partyManager;
   /**
    * Set by the first startApp; its non-null value stops later resumes from starting a second
    * title screen.
    */
   private Thread titleThread;

   public AVGMidlet() {
   }

   protected void startApp() {
      midlet = this;
      // startApp runs again after pauseApp; the title thread is made only once.
      if (this.titleThread == null) {
         this.titleThread = new Thread(new TitleScreen());
         this.titleThread.start();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   public void exit() {
      // Run first: after notifyDestroyed, MIDP will not call destroyApp on the MIDlet.
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
