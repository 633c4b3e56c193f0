/*
 * Turns a stage's binary description into header fields, three tile layers of 16-pixel cells with
 * animated tiles, and a tree of event groups and pages built by a byte-opcode interpreter, then
 * draws those layers interleaved with Y-sorted actor lists. The constructor reads the header, then
 * calls loadLayers, then readObjects, all on one stream and in that order, so each stage must
 * consume exactly its own bytes. loadScene runs a near-identical interpreter over a separate
 * resource into a standalone EventPage. The static players and currentSoundName are shared by
 * every instance, and playSfx relies on them to pause the music, play an effect and then resume
 * the music.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

/**
 * This class reads a stage from GameScene.current.input (header, tile layers, then event objects) and
 * draws it. It also holds the static BGM and effect players shared by all maps.
 */
public final class GameMap
{
  /**
   * Class used as the anchor for loadScene's resource lookups; it is filled lazily on the first
   * call and reused afterwards.
   */
  public static Class resourceClass;

  /**
   * Same lazy cache as resourceClass, kept separately for the audio lookups in playBgm and
   * playSfx.
   */
  public static Class soundResourceClass;

  /**
   * Rethrows the checked ClassNotFoundException as NoClassDefFoundError, an Error, so callers need
   * neither declare nor catch it.
   */
  private static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Reads the header in a fixed order. If any header read throws, the exception is printed and
   * construction continues: loadLayers and readObjects still run from wherever the stream stopped,
   * with unread fields left at their defaults.
   */
  public GameMap(int stageId){
    new Vector();
    // PNG signature and IEND chunk bytes; not used here
    byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
    byte[] pngEnd = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    DataInputStream input = GameScene.current.input;
    try
    {
      this.stageId = stageId;
      // The first string is read only to move the stream past it.
      input.readUTF();

      // 圖片抓取
      this.imageNames = new String[input.readInt()];
      for (int i = 0; i < this.imageNames.length; i++)
        this.imageNames[i] = input.readUTF();

      // 背景動畫層總數
      this.bgAnimations = new byte[input.readByte()][7];
      for (int i = 0; i < this.bgAnimations.length; i++) {
        for (int i1 = 0; i1 < 5; i1++)
          this.bgAnimations[i][i1] = input.readByte();
      }
      // Same 5-of-7 byte layout as the background table, used for the middle layer.
      this.midAnimations = new byte[input.readByte()][7];
      for (int i = 0; i < this.midAnimations.length; i++) {
        for (int i1 = 0; i1 < 5; i1++)
          this.midAnimations[i][i1] = input.readByte();
      }
      // Same layout again, used for the foreground layer.
      this.fgAnimations = new byte[input.readByte()][7];
      for (int i = 0; i < this.fgAnimations.length; i++) {
        for (int i1 = 0; i1 < 5; i1++)
          this.fgAnimations[i][i1] = input.readByte();
      }
      this.mapFlag = input.readByte();
      // 地圖長寬
      this.mapColumns = input.readInt();
      this.mapRows = input.readInt();
      // This int is read only to advance the stream.
      input.readInt();

      // trigger ID大小
      int encounterCount = input.readInt();
      // When the count is zero or negative, both encounter arrays stay null, so readers must check
      // for null before use.
      if (encounterCount > 0) {
        this.encounterTeamIds = new int[encounterCount];
        for (int i = 0; i < encounterCount; i++)
          this.encounterTeamIds[i] = input.readInt();

        // Weights pair by index with encounterTeamIds; both arrays have the same length.
        this.encounterWeights = new int[encounterCount];
        for (int i = 0; i < encounterCount; i++) {
          this.encounterWeights[i] = input.readInt();
        }
      }
      this.startTile = input.readInt();
      this.timeLimit = input.readInt();
      // Kept for playStageBgm, which plays it looping.
      this.bgmName = input.readUTF();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // These calls sit outside the try so they run even after a header failure; each one catches
    // and prints its own exceptions.
    loadLayers(input);
    readObjects(input);
    try {
      // The stream is GameScene.current.input itself, so it cannot be read again after this point.
      input.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads "/text/ce" plus sceneId. A leading byte and short build the root page, then opcodes run
   * until available() reports zero. Only opcode 106 puts events on the root page; the other
   * opcodes fill slot lists, route lists and item lists that those events reference. Any
   * exception, such as a slot index outside 0 to 9 or appending to a list never opened, makes the
   * method return null.
   */
  public static EventPage loadScene(int sceneId) {
    // Alpha, beta and gamma lists feed FlagCondition, and alpha and beta also feed MoveEvent;
    // delta, epsilon and zeta feed ChoiceEvent. Unlike readObjects, this method never clears a
    // slot after use, so later events on the same slot share its list until a 110 to 115 opcode
    // replaces it.
    Vector[] alphaSlots = new Vector[10];
    Vector[] betaSlots = new Vector[10];
    Vector[] gammaSlots = new Vector[10];
    Vector[] deltaSlots = new Vector[10];
    Vector[] epsilonSlots = new Vector[10];
    Vector[] zetaSlots = new Vector[10];

    Vector itemList = null;
    EventPage sceneFlags;

    Class resource;
    if (resourceClass == null) {
      resource = loadClass("unnamed.GameMap");
      resourceClass = resource;
    }else{
      resource = resourceClass;
    }

    DataInputStream input = new DataInputStream(MIDletBridge.getResourceAsStream(resource, "/text/ce" + sceneId));

    try{
      byte flagType = input.readByte();

      short flagValue = input.readShort();

      sceneFlags = new EventPage(flagType, flagValue);
      Vector entryList = null;
      // Holds the most recently built action. Opcodes 106 and 116 to 121 attach this same object,
      // so an attach must follow the opcode that built it, and one event may be attached to
      // several lists.
      BaseAction event = null;
      while(input.available() > 0)
      {
        switch (input.readByte()){
        case 2: {
          int flagId = input.readInt();
          // The boolean says whether the condition has branch lists; each following boolean picks
          // that slot's list or null. For example, true, slot 2, then true, false, true passes
          // alphaSlots[2], null and gammaSlots[2].
          if (input.readBoolean()) {
            int slot = input.readInt();
            Vector alpha = input.readBoolean() ? alphaSlots[slot] : null;
            Vector beta = input.readBoolean() ? betaSlots[slot] : null;
            Vector gamma = input.readBoolean() ? gammaSlots[slot] : null;
            event = new FlagCondition(new int[] { flagId }, alpha, beta, gamma);
          } else {
            event = new FlagCondition(new int[] { flagId }, null, null, null);
          }
          break;
        }
        case 3: {
          String speakerImage = input.readUTF();
          String title = input.readUTF();
          String priceText = input.readUTF();
          String countText = input.readUTF();
          String buyDoneText = input.readUTF();
          String buyFailText = input.readUTF();
          int mode = input.readInt();
          int priceFactor = input.readInt();
          // The current itemList is handed over as it is. A later 108 opens a new Vector, so
          // earlier dialogs keep the list they were built with.
          event = new ShopEvent(itemList, speakerImage, title, priceText, countText, buyDoneText, buyFailText, mode, priceFactor);
          break;
        }
        case 9:
          // RouteAction reads its own payload from the stream and receives the list last opened by
          // 103, which is null if no 103 has appeared yet.
          event = new RouteAction(entryList, input);
          break;
        case 19: {
          int slot = input.readInt();
          int timeMs = input.readInt();
          // Exactly three name and value pairs are always read, so the format has fixed width
          // here.
          String[] names = new String[3];
          int[] values = new int[3];
          for (int j = 0; j < 3; j++) {
            names[j] = input.readUTF();
            values[j] = input.readInt();
          }
          int timeoutChoice = input.readInt();

          int startChoice = input.readInt();

          // Passes whatever lists slots delta, epsilon and zeta hold; if 110 to 112 did not open
          // them first, null is passed.
          event = new ChoiceEvent(timeMs, deltaSlots[slot], epsilonSlots[slot], zetaSlots[slot], names, values, timeoutChoice, startChoice);

          break;
        }
        case 105: {
          // Each constructor consumes its own payload. Subtypes other than 0, 1 and 13 still parse
          // through GenericEvent, which also receives the subtype.
          byte subType = input.readByte();
          switch (subType) {
          case 0:
            event = new ActorEvent(input);
            break;
          case 1:
            event = new SoundEvent(input);
            break;
          case 13:
            event = new TextEvent(input);
            break;
          default:
            event = new GenericEvent(input, subType);
          }

          break;
        }
        case 37: {
          int slot = input.readInt();
          byte moveType = input.readByte();
          // Types 0 to 4 read two ints, types 5 and 7 read one int, and type 6 reads two strings.
          // Any other type reads nothing more and leaves event as the previous action.
          switch (moveType)
          {
          case 0: {
            int value1 = input.readInt();
            int value2 = input.readInt();
            event = new MoveEvent(alphaSlots[slot], betaSlots[slot], value1, value2, moveType);
            break;
          }
          case 1: {
            int value1 = input.readInt();
            int value2 = input.readInt();
            event = new MoveEvent(alphaSlots[slot], betaSlots[slot], value1, value2, moveType);
            break;
          }
          case 2: {
            int value1 = input.readInt();
            int value2 = input.readInt();
            event = new MoveEvent(alphaSlots[slot], betaSlots[slot], value1, value2, moveType);
            break;
          }
          case 3: {
            int value1 = input.readInt();
            int value2 = input.readInt();
            event = new MoveEvent(alphaSlots[slot], betaSlots[slot], value1, value2, moveType);
            break;
          }
          case 4: {
            int value1 = input.readInt();
            int value2 = input.readInt();
            event = new MoveEvent(alphaSlots[slot], betaSlots[slot], value1, value2, moveType);
            break;
          }
          case 5: {
            int value1 = input.readInt();
            event = new MoveEvent(alphaSlots[slot], betaSlots[slot], value1, moveType);
            break;
          }
          case 6: {
            String sheet = input.readUTF();
            String heroName = input.readUTF();
            event = new MoveEvent(alphaSlots[slot], betaSlots[slot], sheet, heroName, moveType);
            break;
          }
          case 7: {
            int value1 = input.readInt();
            event = new MoveEvent(alphaSlots[slot], betaSlots[slot], value1, moveType);
            break;
          }
          default:
            break;
          }

          break;
        }
        case 110:
          // Opcodes 110 to 115 put a fresh empty list in a slot and replace any earlier one.
          // Opcodes 116 to 121 append the current event and throw if the slot was never opened,
          // which ends the parse with a null result.
          deltaSlots[input.readInt()] = new Vector();
          break;
        case 111:
          epsilonSlots[input.readInt()] = new Vector();
          break;
        case 112:
          zetaSlots[input.readInt()] = new Vector();
          break;
        case 113:
          alphaSlots[input.readInt()] = new Vector();
          break;
        case 114:
          betaSlots[input.readInt()] = new Vector();
          break;
        case 115:
          gammaSlots[input.readInt()] = new Vector();
          break;
        case 116:
          deltaSlots[input.readInt()].addElement(event);
          break;
        case 117:
          epsilonSlots[input.readInt()].addElement(event);
          break;
        case 118:
          zetaSlots[input.readInt()].addElement(event);
          break;
        case 119:
          alphaSlots[input.readInt()].addElement(event);
          break;
        case 120:
          betaSlots[input.readInt()].addElement(event);
          break;
        case 121:
          gammaSlots[input.readInt()].addElement(event);
          break;
        case 106:
          // This is the only opcode that adds to the page this method returns.
          sceneFlags.events.addElement(event);
          break;
        case 107:
          // RouteStep reads its own fields; the step is appended to the list that 103 opened.
          entryList.addElement(new RouteStep(input));
          break;
        case 108:
          itemList = new Vector();
          break;
        case 109:
          // Item ids resolve through ItemLookup.lookupItem; a 108 must come first or the append
          // throws.
          itemList.addElement(ItemLookup.lookupItem(input.readInt()));
          break;
        case 103:
          entryList = new Vector();
          break;
        // Unknown opcodes consume only their opcode byte, so any payload after them would be read
        // as the next opcode.
        default:
          break;
        }
      }
      input.close();
    }catch (Exception e){
      e.printStackTrace();
      // A null result is how callers learn that the scene failed to parse.
      sceneFlags = null;
    }
    return sceneFlags;
  }

  // Fills the layer row by row with tile indices; stops at the first read error
  private static void readLayer(int columns, int rows, DataInputStream input, TiledLayer layer) {
    for (int row = 0; row < rows; row++) {
      int column = 0;
      while (column < columns) {
        try {
          // Cells are filled row by row, columns times rows shorts in all. Values go straight to
          // setCell, where 0 is empty, positive values are static tiles and negative values are
          // animated indexes. A short stream leaves the remaining cells empty.
          layer.setCell(column, row, input.readShort());
          column++;
        } catch (Exception e) {
          return;
        }
      }
    }
  }

  /**
   * Stream order here is one byte per cell for tileMap, then one short per cell for each of the
   * background, middle and foreground layers. A 20 by 15 map therefore consumes 300 bytes and then
   * 3 times 600 bytes before readObjects starts.
   */
  private void loadLayers(DataInputStream input)
  {
    try
    {
      this.bgImage = TitleScreen.loadImage("/images/map/" + this.imageNames[0]);
      this.midImage = TitleScreen.loadImage("/images/map/" + this.imageNames[1]);
      this.fgImage = TitleScreen.loadImage("/images/map/" + this.imageNames[2]);
      // TiledLayer requires image dimensions that are whole multiples of 16; otherwise it throws,
      // and the handler below catches that.
      this.bgLayer = new TiledLayer(this.mapColumns, this.mapRows, this.bgImage, 16, 16);

      this.midLayer = new TiledLayer(this.mapColumns, this.mapRows, this.midImage, 16, 16);

      this.fgLayer = new TiledLayer(this.mapColumns, this.mapRows, this.fgImage, 16, 16);

      // For example, 20 columns gives 320 pixels.
      this.pixelWidth = (this.mapColumns * 16);
      this.pixelHeight = (this.mapRows * 16);
      // Both grids are indexed [row][column]; this method fills only tileMap, and attributeMap
      // stays zeroed.
      this.attributeMap = new byte[this.mapRows][this.mapColumns];
      this.tileMap = new byte[this.mapRows][this.mapColumns];

      int i;

      // createAnimatedTile hands out -1, -2 and so on in creation order, so row i maps to index
      // -(i+1), which updateAnimations relies on. Column 0 is the starting tile.
      for (i = 0; i < this.bgAnimations.length; i++) {
        this.bgLayer.createAnimatedTile(this.bgAnimations[i][0]);
      }

      for (i = 0; i < this.midAnimations.length; i++) {
        this.midLayer.createAnimatedTile(this.midAnimations[i][0]);
      }

      for (i = 0; i < this.fgAnimations.length; i++) {
        this.fgLayer.createAnimatedTile(this.fgAnimations[i][0]);
      }
      // The tile bytes come before the layer shorts, so this order must match the stream layout.
      for (i = 0; i < this.mapRows; i++)
        for (int j = 0; j < this.mapColumns; j++)
          this.tileMap[i][j] = input.readByte();
      readLayer(this.mapColumns, this.mapRows, input, this.bgLayer);
      readLayer(this.mapColumns, this.mapRows, input, this.midLayer);
      readLayer(this.mapColumns, this.mapRows, input, this.fgLayer);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.out.println("地圖的圖有問題");
    }
  }

  /**
   * Uses the same event opcodes as loadScene but keeps its state in instance fields and adds the
   * grouping opcodes. It also clears slots after use: a flag condition with branches detaches
   * alpha and beta, and opcode 37 detaches alpha and beta.
   */
  private void readObjects(DataInputStream input)
  {
    try
    {
      while(input.available() > 0)
      {
        // Opcodes 100 to 102 and 104 build the hierarchy. 100 starts a group, 102 starts a region
        // (subtype 1 attaches entryList, 0 attaches none), 106 adds currentEvent to the region,
        // 104 adds the region to the current group, and 101 adds the group to groups. Any other
        // 102 subtype leaves currentPage unchanged.
        switch (input.readByte()) {
        case 103:
          this.entryList = new Vector();
          break;
        case 104:
          // Appends the same page object each time, so two 104 opcodes without a 102 between them
          // add that page twice.
          this.currentGroup.pages.addElement(this.currentPage);
          break;
        case 107:
          this.entryList.addElement(new RouteStep(input));
          break;
        case 108:
          this.itemList = new Vector();
          break;
        case 109:
          this.itemList.addElement(ItemLookup.lookupItem(input.readInt()));
          break;
        case 2: {
          int flagId = input.readInt();
          if (input.readBoolean()) {
            int slot = input.readInt();
            Vector alpha = input.readBoolean() ? this.slotsAlpha[slot] : null;
            Vector beta = input.readBoolean() ? this.slotsBeta[slot] : null;
            Vector gamma = input.readBoolean() ? this.slotsGamma[slot] : null;
            this.currentEvent = new FlagCondition(new int[] { flagId }, alpha, beta, gamma);
            // Gamma is not cleared, so a later condition on this slot can reuse the gamma list
            // without reopening it.
            this.slotsAlpha[slot] = null;
            this.slotsBeta[slot] = null;
          } else {
            this.currentEvent = new FlagCondition(new int[] { flagId }, null, null, null);
          }
          break;
        }
        case 3: {
          String speakerImage = input.readUTF();
          String title = input.readUTF();
          String priceText = input.readUTF();
          String countText = input.readUTF();
          String buyDoneText = input.readUTF();
          String buyFailText = input.readUTF();
          int mode = input.readInt();
          int priceFactor = input.readInt();
          this.currentEvent = new ShopEvent(this.itemList, speakerImage, title, priceText, countText, buyDoneText, buyFailText, mode, priceFactor);

          break;
        }
        case 19: {
          int slot = input.readInt();
          int timeMs = input.readInt();
          String[] names = new String[3];
          int[] values = new int[3];
          for (int i = 0; i < 3; i++) {
            names[i] = input.readUTF();
            values[i] = input.readInt();
          }
          int timeoutChoice = input.readInt();
          int startChoice = input.readInt();
          this.currentEvent = new ChoiceEvent(timeMs, this.slotsDelta[slot], this.slotsEpsilon[slot], this.slotsZeta[slot], names, values, timeoutChoice, startChoice);
          // All three lists are detached from their slots, so the next ChoiceEvent on this slot
          // needs them reopened with 110 to 112.
          this.slotsDelta[slot] = null;
          this.slotsEpsilon[slot] = null;
          this.slotsZeta[slot] = null;
          break;
        }
        case 37: {
          int slot = input.readInt();
          byte moveType = input.readByte();
          switch (moveType)
          {
          case 0: {
            int value1 = input.readInt();
            int value2 = input.readInt();
            this.currentEvent = new MoveEvent(this.slotsAlpha[slot], this.slotsBeta[slot], value1, value2, moveType);

            break;
          }
          case 1: {
            int value1 = input.readInt();
            int value2 = input.readInt();
            this.currentEvent = new MoveEvent(this.slotsAlpha[slot], this.slotsBeta[slot], value1, value2, moveType);

            break;
          }
          case 2: {
            int value1 = input.readInt();
            int value2 = input.readInt();
            this.currentEvent = new MoveEvent(this.slotsAlpha[slot], this.slotsBeta[slot], value1, value2, moveType);

            break;
          }
          case 3: {
            int value1 = input.readInt();
            int value2 = input.readInt();
            this.currentEvent = new MoveEvent(this.slotsAlpha[slot], this.slotsBeta[slot], value1, value2, moveType);

            break;
          }
          case 4: {
            int value1 = input.readInt();
            int value2 = input.readInt();
            this.currentEvent = new MoveEvent(this.slotsAlpha[slot], this.slotsBeta[slot], value1, value2, moveType);

            break;
          }
          case 5: {
            int value1 = input.readInt();
            this.currentEvent = new MoveEvent(this.slotsAlpha[slot], this.slotsBeta[slot], value1, moveType);

            break;
          }
          case 6: {
            String sheet = input.readUTF();
            String heroName = input.readUTF();
            this.currentEvent = new MoveEvent(this.slotsAlpha[slot], this.slotsBeta[slot], sheet, heroName, moveType);

            break;
          }
          case 7: {
            int value1 = input.readInt();
            this.currentEvent = new MoveEvent(this.slotsAlpha[slot], this.slotsBeta[slot], value1, moveType);
            break;
          }
          default:
            break;
          }

          // These slots are cleared even for an unknown move type that built no event.
          this.slotsAlpha[slot] = null;
          this.slotsBeta[slot] = null;

          break;
        }
        case 9:
          this.currentEvent = new RouteAction(this.entryList, input);
          break;
        case 100:
          this.currentGroup = new EventGroup(this);
          break;
        case 101:
          // Until a new 100 replaces currentGroup, repeating 101 appends the same group again.
          this.groups.addElement(this.currentGroup);
          break;
        case 102:
          switch (input.readByte()) {
          case 0:
            this.currentPage = new EventPage(this.currentGroup, null);
            break;
          case 1:
            this.currentPage = new EventPage(this.currentGroup, this.entryList);
            break;
          default:
            break;
          }
          break;
        case 105: {
          byte subType = input.readByte();
          switch (subType) {
          case 0:
            this.currentEvent = new ActorEvent(input);
            break;
          case 1:
            this.currentEvent = new SoundEvent(input);
            break;
          case 13:
            this.currentEvent = new TextEvent(input);
            break;
          default:
            this.currentEvent = new GenericEvent(input, subType);
          }

          break;
        }
        case 106:
          // Throws if no 102 has set currentPage. The exception stops the whole parse, but groups
          // already added stay in place.
          this.currentPage.events.addElement(this.currentEvent);
          break;
        case 110:
          this.slotsDelta[input.readInt()] = new Vector();
          break;
        case 111:
          this.slotsEpsilon[input.readInt()] = new Vector();
          break;
        case 112:
          this.slotsZeta[input.readInt()] = new Vector();
          break;
        case 113:
          this.slotsAlpha[input.readInt()] = new Vector();
          break;
        case 114:
          this.slotsBeta[input.readInt()] = new Vector();
          break;
        case 115:
          this.slotsGamma[input.readInt()] = new Vector();
          break;
        case 116:
          this.slotsDelta[input.readInt()].addElement(this.currentEvent);
          break;
        case 117:
          this.slotsEpsilon[input.readInt()].addElement(this.currentEvent);
          break;
        case 118:
          this.slotsZeta[input.readInt()].addElement(this.currentEvent);
          break;
        case 119:
          this.slotsAlpha[input.readInt()].addElement(this.currentEvent);
          break;
        case 120:
          this.slotsBeta[input.readInt()].addElement(this.currentEvent);
          break;
        case 121:
          this.slotsGamma[input.readInt()].addElement(this.currentEvent);
          break;
        default:
          break;
        }
      }
    }
    catch (Exception e)
    {
      // Anything parsed before the failure remains, so the map keeps a partial event tree.
      e.printStackTrace();
    }
  }

  // Column 4 holds the frame delay, 5 the delay counter, 6 the current frame index (0..3)
  private void updateAnimations() {
    for (int i = 0; i < this.bgAnimations.length; i++) {
      // The counter is compared with the delay before it grows. With delay 2 the counter goes 0,
      // 1, 2, and on the third call the frame advances and the counter resets, so a frame lasts
      // delay plus one calls.
      if (this.bgAnimations[i][5] >= this.bgAnimations[i][4])
      {
        this.bgAnimations[i][5] = 0;
        // The frame index in column 6 selects one of columns 0 to 3 as the tile id for animated
        // index -(i+1). The index then cycles 0, 1, 2, 3, 0.
        this.bgLayer.setAnimatedTile(-(i + 1), this.bgAnimations[i][this.bgAnimations[i][6]]);

        this.bgAnimations[i][6]++;

        if (this.bgAnimations[i][6] <= 3) {
          continue;
        }
        this.bgAnimations[i][6] = 0;
      }
      else {
        // The counter never passes the delay, which is at most 127, so the byte cast does not
        // wrap.
        this.bgAnimations[i][5] = (byte)(this.bgAnimations[i][5] + 1);
      }
    }

    // Same stepping as the background table, applied to the middle layer.
    for (int i = 0; i < this.midAnimations.length; i++) {
      if (this.midAnimations[i][5] >= this.midAnimations[i][4])
      {
        this.midAnimations[i][5] = 0;
        this.midLayer.setAnimatedTile(-(i + 1), this.midAnimations[i][this.midAnimations[i][6]]);

        this.midAnimations[i][6]++;

        if (this.midAnimations[i][6] <= 3) {
          continue;
        }
        this.midAnimations[i][6] = 0;
      }
      else {
        this.midAnimations[i][5] = (byte)(this.midAnimations[i][5] + 1);
      }
    }

    // Same stepping again, applied to the foreground layer.
    for (int i = 0; i < this.fgAnimations.length; i++) {
      if (this.fgAnimations[i][5] >= this.fgAnimations[i][4])
      {
        this.fgAnimations[i][5] = 0;
        this.fgLayer.setAnimatedTile(-(i + 1), this.fgAnimations[i][this.fgAnimations[i][6]]);

        this.fgAnimations[i][6]++;

        if (this.fgAnimations[i][6] <= 3) {
          continue;
        }
        this.fgAnimations[i][6] = 0;
      }
      else {
        this.fgAnimations[i][5] = (byte)(this.fgAnimations[i][5] + 1);
      }
    }
  }

  /**
   * currentSoundName is cleared first, so a later playSfx resumes no music. With fade on, the
   * volume drops by level / steps once per second, which blocks the caller for steps seconds. For
   * example, level 50 with 3 steps gives 34, 18, then 2. A steps value of zero throws
   * ArithmeticException, which the MediaException handler does not catch.
   */
  public static void fadeOutBgm(boolean fade, int steps){
    currentSoundName = "";
    if (bgmPlayer != null) {
      try {
        if (fade) {
          VolumeControl volumeControl = (VolumeControl)bgmPlayer.getControl("VolumeControl");
          int level = volumeControl.getLevel();
          int decrement = level / steps;
          for (int k = 0; k < steps; k++) {
            level -= decrement;
            volumeControl.setLevel(level);
            try {
              Thread.sleep(1000L);
            }
            catch (Exception e) {
            }
          }
        }
        bgmPlayer.stop();
        bgmPlayer.close();
      } catch (MediaException e) {
        e.printStackTrace();
      }
      // Nulling the field even after a MediaException lets the next playBgm create a new player.
      bgmPlayer = null;
    }
  }

  /**
   * stop keeps the player and its position, so a later playBgm call, which sees a non-null player,
   * resumes with start().
   */
  public static void pauseBgm()
  {
    if (bgmPlayer != null) {
      try {
        bgmPlayer.stop();
      } catch (MediaException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Closing and nulling the effect player frees it before another effect creates a new one.
   */
  private static void stopSfx() {
    if (sfxPlayer != null) {
      try {
        sfxPlayer.stop();
        sfxPlayer.close();
      } catch (MediaException e) {
        e.printStackTrace();
      }
      sfxPlayer = null;
    }
  }

  /**
   * A loop count of -1 makes the Mobile Media API player repeat indefinitely.
   */
  public final void playStageBgm()
  {
    playBgm(this.bgmName, -1);
  }

  /**
   * Bubble sort by ascending getY that stops after a pass with no swaps. Only strict less-than
   * swaps, so actors with equal Y keep their insertion order. For example, Y values 30, 10, 20
   * become 10, 20, 30 in one pass, and the second pass ends the sort.
   */
  private static void sortByY(Vector sprites) {
    boolean swapped = true;
    for (int i = 0; (i < sprites.size() - 1) && (swapped); i++) {
      swapped = false;
      for (int j = 0; j < sprites.size() - i - 1; j++) {
        Actor first = (Actor)sprites.elementAt(j);
        Actor second = (Actor)sprites.elementAt(j + 1);
        if (second.getY() < first.getY()) {
          sprites.setElementAt(first, j + 1);
          sprites.setElementAt(second, j);
          swapped = true;
        }
      }
    }
  }

  /**
   * When a player already exists, soundName is ignored and that player is only restarted, so
   * switching tracks needs fadeOutBgm first. The extension starts after the first dot: "town.mid"
   * gives audio/midi, while a name with no dot, or any other extension, leaves the content type
   * null.
   */
  public static void playBgm(String soundName, int loopCount) {
    if (bgmPlayer == null) {
      if (!soundName.equals("")) {
        String contentType = null;
        String extension = soundName.substring(soundName.indexOf(".") + 1, soundName.length());
        if (extension.toLowerCase().equals("mid"))
          contentType = "audio/midi";
        else if (extension.toLowerCase().equals("wav"))
          contentType = "audio/x-wav";
        else if (extension.toLowerCase().equals("mp3"))
          contentType = "audio/mpeg";
        // The name is recorded even when sound is disabled, so playSfx can later resume with it.
        currentSoundName = soundName;
        try {
          if (AudioConfig.soundEnabled) {
            Class resource;
            if (soundResourceClass == null) {
              resource = loadClass("unnamed.GameMap");
              soundResourceClass = resource;
            }else{
              resource = soundResourceClass;
            }
            InputStream resourceStream = MIDletBridge.getResourceAsStream(resource, "/voice/sound/" + soundName);

            bgmPlayer = Manager.createPlayer(resourceStream, contentType);
            // setLoopCount must run before start, because a started player rejects it. The volume
            // is applied once playback has begun.
            bgmPlayer.realize();
            bgmPlayer.setLoopCount(loopCount);
            bgmPlayer.prefetch();
            bgmPlayer.start();
            ((VolumeControl)bgmPlayer.getControl("VolumeControl")).setLevel(AudioConfig.getVolume());
          }
        }catch (IOException e) {
          System.out.println("取得音樂檔案資源有誤");
        }catch (MediaException e) {
          System.out.println("音樂播放有問題");
        }catch (Exception e) {
          System.out.println("音樂方法有問題");
        }
      }

    }else try {
      if (AudioConfig.soundEnabled) {
        bgmPlayer.start();
      }
    } catch (MediaException e) {
      e.printStackTrace();
    }
  }

  /**
   * Pauses the music, closes any previous effect, plays the new one, waits via
   * TitleScreen.sleep(3000), then stops the effect whatever its length. Only mid and wav get a
   * content type here; other extensions pass null.
   */
  public static void playSfx(String soundName, int loopCount)
  {
    pauseBgm();
    stopSfx();
    if (!soundName.equals("")) {
      System.out.println("音效播放" + soundName);

      String contentType = null;
      String extension = soundName.substring(soundName.indexOf(".") + 1, soundName.length());
      if (extension.toLowerCase().equals("mid"))
        contentType = "audio/midi";
      else if (extension.toLowerCase().equals("wav"))
        contentType = "audio/x-wav";
      try {
        if (AudioConfig.soundEnabled) {
          Class resource;
          if (soundResourceClass == null) {
            resource = loadClass("unnamed.GameMap");
            soundResourceClass = resource;
          }else{
            resource = soundResourceClass;
          }
          InputStream resourceStream = MIDletBridge.getResourceAsStream(resource, "/voice/sound/" + soundName);

          sfxPlayer = Manager.createPlayer(resourceStream, contentType);
          sfxPlayer.realize();
          sfxPlayer.setLoopCount(loopCount);
          sfxPlayer.prefetch();
          sfxPlayer.start();
          ((VolumeControl)sfxPlayer.getControl("VolumeControl")).setLevel(AudioConfig.getVolume());
          TitleScreen.sleep(3000);
          stopSfx();
        }
      } catch (IOException e) {
        System.out.println("取得音效檔案資源有誤");
      }catch (MediaException e) {
        System.out.println("音效播放有問題");
      }catch (Exception e) {
        e.printStackTrace();
        System.out.println("音效方法有問題");
      }
    }
    // Runs even when no effect played. Because pauseBgm left bgmPlayer in place, this normally
    // just resumes it; with no player and a non-empty name, a new one is created.
    playBgm(currentSoundName, -1);
  }

  /**
   * Layers 1, 2 and 3 select the back, middle and front lists; any other layer value is dropped
   * silently. Nothing prevents adding the same actor twice.
   */
  public final void addSprite(Actor actor) {
    Vector targetSprites;
    switch (actor.layer) {
    case 1:
      targetSprites = this.backSprites;
      break;
    case 2:
      targetSprites = this.midSprites;
      break;
    case 3:
      targetSprites = this.frontSprites;
      break;
    default:
      return;
    }
    targetSprites.addElement(actor);
  }

  /**
   * Each call advances the animations by one step, so animation speed follows the render rate.
   * Draw order is background layer, back sprites, middle layer, middle sprites, foreground layer,
   * front sprites, each sprite list sorted by Y.
   */
  public final void render(Graphics g, int worldX, int worldY) {
    updateAnimations();
    sortByY(this.backSprites);
    sortByY(this.midSprites);
    sortByY(this.frontSprites);

    this.bgLayer.setPosition(worldX, worldY);
    this.bgLayer.paint(g);
    for (int i = 0; i < this.backSprites.size(); i++) {
      Actor sprite = (Actor)this.backSprites.elementAt(i);
      int spriteWorldX = sprite.getX();
      int spriteWorldY = sprite.getY();

      // Sprite positions are map coordinates shifted by the world offset only while painting, then
      // restored. For example, a sprite at (40, 32) with offset (-100, -50) is drawn at (-60, -18)
      // and then returned to (40, 32).
      sprite.setPosition(worldX + spriteWorldX, worldY + spriteWorldY);
      sprite.paint(g);
      sprite.setPosition(spriteWorldX, spriteWorldY);
    }

    this.midLayer.setPosition(worldX, worldY);
    this.midLayer.paint(g);
    for (int i = 0; i < this.midSprites.size(); i++) {
      Actor sprite = (Actor)this.midSprites.elementAt(i);
      int spriteWorldX = sprite.getX();
      int spriteWorldY = sprite.getY();

      sprite.setPosition(worldX + spriteWorldX, worldY + spriteWorldY);
      sprite.paint(g);
      sprite.setPosition(spriteWorldX, spriteWorldY);
    }

    this.fgLayer.setPosition(worldX, worldY);
    this.fgLayer.paint(g);
    for (int i = 0; i < this.frontSprites.size(); i++) {
      Actor sprite = (Actor)this.frontSprites.elementAt(i);
      int spriteWorldX = sprite.getX();
      int spriteWorldY = sprite.getY();

      sprite.setPosition(worldX + spriteWorldX, worldY + spriteWorldY);
      sprite.paint(g);
      sprite.setPosition(spriteWorldX, spriteWorldY);
    }
  }

  /**
   * Shared by all maps; null means no music is loaded, and pauseBgm keeps the object while
   * stopping it.
   */
  public static Player bgmPlayer;

  public static Player sfxPlayer;

  /**
   * The track that playSfx resumes after an effect; an empty string means none.
   */
  public static String currentSoundName = "";

  /**
   * Tile columns times 16, set in loadLayers.
   */
  public int pixelWidth;

  public int pixelHeight;

  public byte[] rawBytes;

  public TiledLayer bgLayer;

  public TiledLayer midLayer;

  public TiledLayer fgLayer;

  public Image bgImage;

  public Image midImage;

  public Image fgImage;

  /**
   * One byte per cell read from the stream before the layer data, indexed [row][column].
   */
  public byte[][] tileMap;

  public byte[][] attributeMap;

  /**
   * Finished groups appended by opcode 101, in stream order.
   */
  public Vector groups = new Vector();
  public int stageId;
  /**
   * Parser state shared between readObjects opcodes; each holds whatever the last relevant opcode
   * built.
   */
  public EventGroup currentGroup;
  public EventPage currentPage;
  public BaseAction currentEvent;
  public Vector entryList;
  /**
   * Drawn after the background layer and before the middle layer; each list is re-sorted by Y
   * every frame.
   */
  public Vector backSprites = new Vector();

  public Vector midSprites = new Vector();

  public Vector frontSprites = new Vector();

  /**
   * Ten entries per table, so slot indexes in the stream must be 0 to 9.
   */
  public Vector[] slotsAlpha = new Vector[10];

  public Vector[] slotsBeta = new Vector[10];

  public Vector[] slotsGamma = new Vector[10];

  public Vector[] slotsDelta = new Vector[10];

  public Vector[] slotsEpsilon = new Vector[10];

  public Vector[] slotsZeta = new Vector[10];

  /**
   * Replaced, not cleared, by opcode 108, so shop events built earlier keep the list they were
   * given.
   */
  public Vector itemList = null;
  public String[] imageNames;
  /**
   * Rows of 7 bytes: tiles in columns 0 to 3, delay in column 4, runtime counter and frame index
   * in columns 5 and 6.
   */
  public byte[][] bgAnimations;
  public byte[][] midAnimations;
  public byte[][] fgAnimations;
  public byte mapFlag;
  public int mapColumns;
  public int mapRows;
  /**
   * Parallel to encounterWeights; both are null when the header gave no encounters.
   */
  public int[] encounterTeamIds;
  public int[] encounterWeights;
  public int startTile;
  public int timeLimit;
  public String bgmName;
}
