/*
 * Runs a shop screen that buys (mode 1) or sells (mode 2) items against the shared inventory's
 * gold and slots, and shows for each party member how the highlighted item would change attack or
 * defense. The constructor loads sprites and works out the text layout, and show() then loops
 * every 100 ms: it reads one key state, updates cursor, scroll and quantity, and repaints.
 * Painting also sets state: drawing the list sets selectedItem and ownedInfo, paintMember may then
 * adjust ownedInfo, and the count line reads it last, so the paint order matters. The yes/no
 * dialogs poll keys in their own loops and block show() until FIRE is pressed.
 */
package unnamed;

import current.AVGMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class TradeScreen {
   /**
    * Count chosen on the highlighted row, kept between 0 and 9 by the key handlers and reset to 0
    * whenever the cursor moves; in sell mode it is also capped at the owned count.
    */
   public int quantity;
   public Sprite iconSprite;
   public Sprite cursorSprite;
   public Sprite yesNoCursor;
   public Sprite moneyFrame;
   public Sprite moneyDigits;
   public Sprite addDigits;
   public Sprite delDigits;
   public Sprite firstMember;
   public Sprite secondMember;
   public Sprite thirdMember;
   public Sprite arrowSprite;
   public Sprite atkSprite;
   public Sprite defSprite;
   public Sprite addSign;
   public Sprite delSign;
   public Sprite quantityArrow;
   public Sprite equippedMark;
   /**
    * Index just after the last '/' in priceChars, found again on each paint of the count line; the
    * owned count's digits are written right to left, ending at this index.
    */
   public int countPos;
   public Image explainBackground;
   /**
    * Holds up to three party members taken from memberList, at the same indexes as firstMember,
    * secondMember and thirdMember, so paintMember can look up the unit for a sprite.
    */
   public UnitData[] members;
   public Sprite speakerSprite;
   /**
    * Item under the cursor, set as a side effect of painting the list. It is null before the first
    * paint and after a sold-out row is removed, and paintExplain and paintMember skip their work
    * while it is null.
    */
   public ShopItem selectedItem;
   /**
    * Shares the party manager's selected vector rather than copying it, so it has the same
    * elements that loadImages turns into sprites.
    */
   public Vector memberList;
   public Sprite background;
   /**
    * Absolute index into items, not a row on screen; the visible row is cursorIndex - scrollTop.
    */
   public int cursorIndex;
   /**
    * Index of the item shown in the first visible row. The handlers keep cursorIndex between
    * scrollTop and scrollTop + visibleRows - 1.
    */
   public int scrollTop;
   public int visibleRows = 4;
   public boolean running = true;
   // [0] = id of the selected item in the wallet (0 if none), [1] = owned count
   public int[] ownedInfo = new int[2];
   /**
    * Pixel step between list rows and also between the lines that drawText writes.
    */
   public int rowHeight = 18;
   /**
    * Positions are offsets from TitleScreen.offsetX/offsetY, so the whole 176-pixel-wide layout
    * moves with those two values. speakerX and speakerY are layer coordinates and move by the same
    * offset when the layers are painted.
    */
   public int titleX = TitleScreen.offsetX + 6;
   public int titleY = TitleScreen.offsetY + 4;
   public int goldX = TitleScreen.offsetX + 160;
   public int goldY = TitleScreen.offsetY + 9;
   public int upArrowX = TitleScreen.offsetX + 158;
   public int upArrowY = TitleScreen.offsetY + 58;
   public int downArrowX = TitleScreen.offsetX + 158;
   public int downArrowY = TitleScreen.offsetY + 132;
   public int memberX = TitleScreen.offsetX + 6;
   public int memberY = TitleScreen.offsetY + 25;
   public int listX = TitleScreen.offsetX + 7;
   public int listY = TitleScreen.offsetY + 65;
   public int priceX = TitleScreen.offsetX + 130;
   public int priceY = TitleScreen.offsetY + 68;
   public int explainX = TitleScreen.offsetX + 4;
   public int explainY = TitleScreen.offsetY + 138;
   public int speakerX = 5;
   public int speakerY = 161;
   public String yesText = Strings.yesLabel();
   public String noText = Strings.noLabel();
   public String emptyText = Strings.emptyMessage();
   /**
    * This array is written in place by paintBuyCount and paintSellCount, which put the owned count
    * into it, so it always holds the last count drawn.
    */
   public char[] priceChars = Strings.priceChars();
   public char[] countLabelChars = Strings.countLabelChars();
   public char[] buyDoneChars = Strings.buyDoneChars();
   public char[] buyFailChars = Strings.buyFailChars();
   public String sellLabel = Strings.sellLabel();
   public String buyLabel = Strings.buyLabel();
   public int yesX = TitleScreen.offsetX + 92;
   public int noX = TitleScreen.offsetX + 132;
   public int choiceY = TitleScreen.offsetY + 179;
   public int yesCursorX = TitleScreen.offsetX + 70;
   public int noCursorX = TitleScreen.offsetX + 112;
   /**
    * Entries 0 to 9 supply the count digits. Entry 10 is written into the two cells at countPos -
    * 1 and countPos before the digits go in, so no digits from an earlier count remain in those
    * cells.
    */
   public char[] digitChars = Strings.digitChars();
   public int promptX = TitleScreen.offsetX + 52;
   public int promptY = TitleScreen.offsetY + 160;
   public LayerManager layers = new LayerManager();
   /**
    * Number of font cells that fit in the 168-pixel explain box. Longer descriptions scroll.
    */
   public int explainChars = 168 / TitleScreen.fontCharWidth;
   /**
    * X offset of the description inside explainImage. paintExplain moves it 2 pixels left on each
    * frame.
    */
   public int explainScroll = this.explainX;
   /**
    * Off-screen buffer the same size as the explain box. Drawing the description into it and then
    * blitting the buffer clips the scrolling text to the box.
    */
   public Image explainImage = Image.createImage(168, 19);
   public Graphics explainGraphics = this.explainImage.getGraphics();
   public GameCanvas canvas;
   public Graphics graphics;
   public Vector items;
   /**
    * 1 selects buying and 2 selects selling. For any other value, show() and drawText neither draw
    * nor handle input.
    */
   public int mode;
   /**
    * Buy prices are price * priceFactor and sell prices are price / priceFactor in integer
    * division. For example, price 30 with factor 2 buys at 60 and sells at 15. It must be non-zero
    * when selling.
    */
   public int priceFactor;
   public String speakerImage;
   public String title;
   /**
    * Characters per line for the speaker text, set once in the constructor from the portrait
    * width.
    */
   public int textChars;
   public int textX;

   /**
    * All four text arguments must be non-null because equals is called on each; an empty one keeps
    * the default taken from Strings.
    */
   public TradeScreen(GameCanvas canvas, Graphics graphics, Vector items, int mode, int priceFactor, String speakerImage, String title, String priceText, String countText, String buyDoneText, String buyFailText) {
      this.canvas = canvas;
      this.graphics = graphics;
      this.items = items;
      this.mode = mode;
      this.priceFactor = priceFactor;
      this.speakerImage = speakerImage;
      this.title = title;
      if(!priceText.equals("")) {
         this.priceChars = priceText.toCharArray();
      }

      if(!countText.equals("")) {
         this.countLabelChars = countText.toCharArray();
      }

      if(!buyDoneText.equals("")) {
         this.buyDoneChars = buyDoneText.toCharArray();
      }

      if(!buyFailText.equals("")) {
         this.buyFailChars = buyFailText.toCharArray();
      }

      // Must run before the layout lines below, which read the portrait width from speakerSprite.
      this.loadImages();
      // Counts how many font cells fit beside the speaker portrait with 8 pixels to spare. With a
      // 40-pixel-wide portrait and 12-pixel characters, (176-40-8)/12 = 10.
      this.textChars = (176 - this.speakerSprite.getWidth() - 8) / TitleScreen.fontCharWidth;
      // Centres those lines in the remaining width. In the same example: offsetX + 40 +
      // (176-40-120)/2 = offsetX + 48.
      this.textX = TitleScreen.offsetX + this.speakerSprite.getWidth() + (176 - this.speakerSprite.getWidth() - this.textChars * TitleScreen.fontCharWidth) / 2;
      // Gives the explain buffer the screen's font so that fontCharWidth also measures text drawn
      // there.
      this.explainGraphics.setFont(graphics.getFont());
   }

   public final void show() {
      System.out.println("\u8cb7");
      // Paints and flushes once before the loop, so the screen shows before the first key is read.
      switch(this.mode) {
      case 1:
         this.paintBuyScreen(true);
         this.canvas.flushGraphics();
         break;
      case 2:
         // Replaces the items passed to the constructor: the sell list is rebuilt from the
         // inventory slots, whose int[] entries hold the item id at index 0. Items marked
         // sellLocked or not sellable are left out.
         this.items = new Vector();
         Vector owned = AVGMidlet.midlet.inventory.slots;

         for(int n = 0; n < AVGMidlet.midlet.inventory.getSize(); ++n) {
            ShopItem item = ItemLookup.lookupItem(((int[])owned.elementAt(n))[0]);
            if(!item.sellLocked && item.sellable) {
               this.items.addElement(item);
            }
         }

         this.paintSellScreen(true);
         this.canvas.flushGraphics();
         // When nothing can be sold, this shows the empty message, waits for a key and clears
         // running, so the loop below does not run.
         this.endIfNothingToSell();
         break;
      default:
         break;
      }

      // Each tick handles at most one key state and then repaints. The handlers switch on the
      // whole key bitmask, so two keys held together match no case and are ignored.
      while(this.running) {
         switch(this.mode) {
         case 1:
            this.handleBuyInput();
            this.paintBuyScreen(true);
            break;
         case 2:
            this.handleSellInput();
            this.paintSellScreen(true);
            break;
         default:
            break;
         }

         this.canvas.flushGraphics();
         TitleScreen.sleep(100);
      }

   }

   /**
    * Splits text into lines of count characters and draws them rowHeight apart from promptY, over
    * a fresh repaint without the count line. For example, 25 characters with count 10 give
    * ceil(2.5) = 3 lines of 10, 10 and min(25-20, 10) = 5. It does not flush, so callers do that.
    */
   private void drawText(char[] text, int count) {
      int lines = (int)Math.ceil((double)text.length / count);
      switch(this.mode) {
      case 1:
         this.paintBuyScreen(false);
         break;
      case 2:
         this.paintSellScreen(false);
         break;
      default:
         break;
      }

      for(int line = 0; line < lines; ++line) {
         this.graphics.setColor(255, 255, 255);
         this.graphics.drawChars(text, line * count, Math.min(text.length - line * count, count), this.textX, this.rowHeight * line + this.promptY, 0);
      }

   }

   /**
    * The layers go first as the backdrop. The count line is drawn after the list and members
    * because it reads the ownedInfo that those two steps set. Passing false leaves the prompt area
    * free for dialog or message text.
    */
   private void paintBuyScreen(boolean withCount) {
      this.layers.paint(this.graphics, TitleScreen.offsetX, TitleScreen.offsetY);
      this.paintTitle();
      this.paintItemList();
      this.paintMembers();
      this.paintExplain();
      this.paintScrollArrows();
      if(withCount) {
         this.paintBuyCount();
      }

      TitleScreen.drawBackground(this.graphics);
   }

   /**
    * Same order as paintBuyScreen, but with the sell list and sell count line.
    */
   private void paintSellScreen(boolean withCount) {
      this.layers.paint(this.graphics, TitleScreen.offsetX, TitleScreen.offsetY);
      this.paintTitle();
      this.paintSellList();
      this.paintMembers();
      this.paintExplain();
      this.paintScrollArrows();
      if(withCount) {
         this.paintSellCount();
      }

      TitleScreen.drawBackground(this.graphics);
   }

   /**
    * The gold amount is drawn right-aligned at goldX over the money frame.
    */
   private void paintTitle() {
      this.graphics.setColor(255, 255, 255);
      this.graphics.drawString(this.title, this.titleX, this.titleY, 0);
      this.moneyFrame.paint(this.graphics);
      this.drawMoney(AVGMidlet.midlet.inventory.gold, this.goldX, this.goldY);
   }

   /**
    * The x values 54, 110 and 166 place each member's stat difference; the member sprites
    * themselves sit 56 pixels apart, as set in loadImages.
    */
   private void paintMembers() {
      if(this.firstMember != null) {
         this.paintMember(this.firstMember, 0, 54);
      }

      if(this.secondMember != null) {
         this.paintMember(this.secondMember, 1, 110);
      }

      if(this.thirdMember != null) {
         this.paintMember(this.thirdMember, 2, 166);
      }

   }

   /**
    * Draws min(size, visibleRows) rows starting at scrollTop. The highlighted row also sets
    * selectedItem and re-reads ownedInfo, so these stay current while the cursor moves.
    */
   private void paintItemList() {
      int rows = Math.min(this.items.size(), this.visibleRows);

      for(int row = 0; row < rows; ++row) {
         ShopItem item = (ShopItem)this.items.elementAt(this.scrollTop + row);
         if(this.cursorIndex == this.scrollTop + row) {
            // The colour set here also applies to the name drawn at the end of the loop, which is
            // how the selected row's name is highlighted.
            this.graphics.setColor(238, 251, 4);
            this.paintCursorRow(row);
            this.selectedItem = item;
            this.refreshOwnedInfo();
         } else {
            this.graphics.setColor(255, 255, 255);
         }

         this.iconSprite.setFrame(item.kind);
         this.iconSprite.setPosition(this.listX, this.listY + this.rowHeight * row);
         this.iconSprite.paint(this.graphics);
         // Buy price shown as price * priceFactor, right-aligned at priceX.
         this.drawMoney(item.price * this.priceFactor, this.priceX, this.priceY + this.rowHeight * row);
         this.graphics.drawString(item.name, this.listX + this.iconSprite.getWidth(), this.listY + this.rowHeight * row, 0);
      }

   }

   /**
    * Same as paintItemList except for the price.
    */
   private void paintSellList() {
      int rows = Math.min(this.items.size(), this.visibleRows);

      for(int row = 0; row < rows; ++row) {
         ShopItem item = (ShopItem)this.items.elementAt(this.scrollTop + row);
         if(this.cursorIndex == this.scrollTop + row) {
            this.graphics.setColor(238, 251, 4);
            this.paintCursorRow(row);
            this.selectedItem = item;
            this.refreshOwnedInfo();
         } else {
            this.graphics.setColor(255, 255, 255);
         }

         this.iconSprite.setFrame(item.kind);
         this.iconSprite.setPosition(this.listX, this.listY + this.rowHeight * row);
         this.iconSprite.paint(this.graphics);
         // Integer division truncates, so price 25 with factor 2 shows 12, which is the same
         // amount confirmSell credits per item.
         this.drawMoney(item.price / this.priceFactor, this.priceX, this.priceY + this.rowHeight * row);
         this.graphics.drawString(item.name, this.listX + this.iconSprite.getWidth(), this.listY + this.rowHeight * row, 0);
      }

   }

   // Scrolls the description text when it does not fit into the explain box.
   private void paintExplain() {
      if(this.selectedItem != null) {
         if(this.selectedItem.description.length() > this.explainChars) {
            // Moves 2 pixels per frame. Once the text has passed fully off the left edge (the
            // offset is below -length * fontCharWidth), it restarts at the right edge,
            // explainChars * fontCharWidth. With 12-pixel characters that is 14 * 12 = 168.
            this.explainScroll -= 2;
            if(this.explainScroll < -this.selectedItem.description.length() * TitleScreen.fontCharWidth) {
               this.explainScroll = TitleScreen.fontCharWidth * this.explainChars;
            }
         } else {
            // A description that fits stays still at offset 0, plus the 2-pixel margin used when
            // drawing.
            this.explainScroll = 0;
         }

         // Redrawing the background into the buffer first erases the text from the previous frame.
         this.explainGraphics.drawImage(this.explainBackground, 0, 0, 0);
         this.explainGraphics.setColor(255, 255, 255);
         this.explainGraphics.drawString(this.selectedItem.description, this.explainScroll + 2, 2, 0);
         this.graphics.drawImage(this.explainImage, this.explainX, this.explainY, 0);
      }
   }

   /**
    * Builds the owned-count line by writing ownedInfo[1] into priceChars right to left, ending at
    * countPos. For count 12, '2' goes at countPos and '1' at countPos - 1. For count 7 only
    * countPos is written. For count 0 no digit is written, and both cells keep digitChars[10].
    */
   private void paintBuyCount() {
      int digit = 0;
      this.graphics.setColor(255, 255, 255);

      // The scan continues to the end, so countPos follows the last '/' in the text.
      for(int n = 0; n < this.priceChars.length; ++n) {
         if(this.priceChars[n] == '/') {
            this.countPos = n + 1;
         }
      }

      this.priceChars[this.countPos - 1] = this.digitChars[10];
      this.priceChars[this.countPos] = this.digitChars[10];
      char[] text;
      // An item that is not held (ownedInfo[0] == 0) shows countLabelChars instead of a count.
      if(this.ownedInfo[0] != 0) {
         for(int count = this.ownedInfo[1]; count > 0; ++digit) {
            int rest = count % 10;
            this.priceChars[this.countPos - digit] = this.digitChars[rest];
            count = (count - rest) / 10;
         }

         text = this.priceChars;
      } else {
         text = this.countLabelChars;
      }

      this.drawText(text, this.textChars);
   }

   /**
    * Draws n right-aligned: the lowest digit goes at x and each further digit one frame width to
    * its left. For example, 305 gives frames 5, 0 and 3 at x, x-w and x-2w. Zero draws one '0',
    * and a negative n draws nothing.
    */
   private void drawMoney(int n, int x, int y) {
      this.moneyDigits.setPosition(x, y);
      if(n == 0) {
         this.moneyDigits.setFrame(0);
         this.moneyDigits.paint(this.graphics);
      }

      int digit;
      for(; n > 0; n = (n - digit) / 10) {
         digit = n % 10;
         this.moneyDigits.setFrame(digit);
         this.moneyDigits.paint(this.graphics);
         this.moneyDigits.move(-this.moneyDigits.getWidth(), 0);
      }

   }

   // Draws a stat difference right to left, followed by a plus or minus sign.
   private void drawStatDiff(int n, int x, int y) {
      Sprite sign;
      // Zero and positive values use the add digits and sign, and negative values use the delete
      // digits on Math.abs(n). Every step moves by moneyDigits' frame width, not by the stat
      // strips' own width.
      if(n >= 0) {
         this.addDigits.setPosition(x, y);
         if(n == 0) {
            this.addDigits.setFrame(0);
            this.addDigits.paint(this.graphics);
            this.addDigits.move(-this.moneyDigits.getWidth(), 0);
         }

         int digit;
         for(; n > 0; n = (n - digit) / 10) {
            digit = n % 10;
            this.addDigits.setFrame(digit);
            this.addDigits.paint(this.graphics);
            this.addDigits.move(-this.moneyDigits.getWidth(), 0);
         }

         // The sign goes where the digit sprite ended up, one cell left of the highest digit. For
         // example, -15 puts '5' at x, '1' at x-w and the sign at x-2w.
         this.addSign.setPosition(this.addDigits.getX(), y);
         sign = this.addSign;
      } else {
         this.delDigits.setPosition(x, y);
         int digit;
         for(int abs = Math.abs(n); abs > 0; abs = (abs - digit) / 10) {
            digit = abs % 10;
            this.delDigits.setFrame(digit);
            this.delDigits.paint(this.graphics);
            this.delDigits.move(-this.moneyDigits.getWidth(), 0);
         }

         this.delSign.setPosition(this.delDigits.getX(), y);
         sign = this.delSign;
      }

      sign.paint(this.graphics);
   }

   /**
    * The up arrow shows when rows are hidden above. The down arrow shows when rows are hidden
    * below: with 6 items and scrollTop 1, 1 + 4 = 5 < 6, so it is drawn.
    */
   private void paintScrollArrows() {
      if(this.scrollTop > 0) {
         this.arrowSprite.setPosition(this.upArrowX, this.upArrowY);
         this.arrowSprite.setFrame(0);
         this.arrowSprite.paint(this.graphics);
      }

      if(this.scrollTop + this.visibleRows < this.items.size()) {
         this.arrowSprite.setPosition(this.downArrowX, this.downArrowY);
         this.arrowSprite.setFrame(1);
         this.arrowSprite.paint(this.graphics);
      }

   }

   private void loadImages() {
      Image moneyDigitsImage = TitleScreen.loadImage("/images/transaction/number_money.png");
      // Digit strips are cut into 10 equal frames, so the frame index equals the digit.
      this.moneyDigits = new Sprite(moneyDigitsImage, moneyDigitsImage.getWidth() / 10, moneyDigitsImage.getHeight());
      Image cursorImage = TitleScreen.loadImage("/images/transaction/cursor.png");
      this.cursorSprite = new Sprite(cursorImage, cursorImage.getWidth(), cursorImage.getHeight());
      this.cursorSprite.setPosition(TitleScreen.offsetX, this.listY);
      Image yesNoCursorImage = TitleScreen.loadImage("/images/transaction/yesnocursor.png");
      this.yesNoCursor = new Sprite(yesNoCursorImage, yesNoCursorImage.getWidth(), yesNoCursorImage.getHeight());
      Image iconImage = TitleScreen.loadImage("/images/transaction/icon.png");
      // Six icon frames indexed by item.kind, so types run 0 to 5.
      this.iconSprite = new Sprite(iconImage, iconImage.getWidth() / 6, iconImage.getHeight());
      Image moneyFrameImage = TitleScreen.loadImage("/images/transaction/money_frame.png");
      this.moneyFrame = new Sprite(moneyFrameImage, moneyFrameImage.getWidth(), moneyFrameImage.getHeight());
      this.moneyFrame.setPosition(TitleScreen.offsetX + 116, TitleScreen.offsetY + 4);
      Image portraitImage = TitleScreen.loadImage("/images/speak/" + this.speakerImage);
      this.speakerSprite = new Sprite(portraitImage, portraitImage.getWidth(), portraitImage.getHeight());
      this.speakerSprite.setPosition(this.speakerX, this.speakerY);
      Image arrowImage = TitleScreen.loadImage("/images/transaction/arrow.png");
      // Two frames: the scroll arrows use frame 0 for up and frame 1 for down. quantityArrow
      // reuses the same image with a transform for the quantity selector.
      this.arrowSprite = new Sprite(arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight());
      this.quantityArrow = new Sprite(arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight());
      this.quantityArrow.setTransform(5);
      Image atkImage = TitleScreen.loadImage("/images/transaction/atk.png");
      this.atkSprite = new Sprite(atkImage, atkImage.getWidth(), atkImage.getHeight());
      Image defImage = TitleScreen.loadImage("/images/transaction/def.png");
      this.defSprite = new Sprite(defImage, defImage.getWidth(), defImage.getHeight());
      Image addSignImage = TitleScreen.loadImage("/images/transaction/add.png");
      this.addSign = new Sprite(addSignImage, addSignImage.getWidth(), addSignImage.getHeight());
      Image delSignImage = TitleScreen.loadImage("/images/transaction/del.png");
      this.delSign = new Sprite(delSignImage, delSignImage.getWidth(), delSignImage.getHeight());
      Image equippedMarkImage = TitleScreen.loadImage("/images/transaction/equipment_using.png");
      this.equippedMark = new Sprite(equippedMarkImage, equippedMarkImage.getWidth(), equippedMarkImage.getHeight());
      this.loadMemberList();
      // Has three slots, so at most three selected members fit; each member's sheet is cut into 3
      // columns by 4 rows of frames, and the sprite shows the first frame.
      this.members = new UnitData[3];

      for(int n = 0; n < this.memberList.size(); ++n) {
         this.members[n] = (UnitData)this.memberList.elementAt(n);
         Image memberImage = TitleScreen.loadImage("/images/man/" + this.members[n].imageName);
         switch(n) {
         case 0:
            this.firstMember = new Sprite(memberImage, memberImage.getWidth() / 3, memberImage.getHeight() / 4);
            this.firstMember.setPosition(this.memberX, this.memberY);
            break;
         case 1:
            this.secondMember = new Sprite(memberImage, memberImage.getWidth() / 3, memberImage.getHeight() / 4);
            this.secondMember.setPosition(56 + this.memberX, this.memberY);
            break;
         case 2:
            this.thirdMember = new Sprite(memberImage, memberImage.getWidth() / 3, memberImage.getHeight() / 4);
            this.thirdMember.setPosition(112 + this.memberX, this.memberY);
            break;
         default:
            break;
         }
      }

      Image backgroundImage = TitleScreen.loadImage("/images/transaction/buybackground.png");
      this.background = new Sprite(backgroundImage, backgroundImage.getWidth(), backgroundImage.getHeight());
      Image addDigitsImage = TitleScreen.loadImage("/images/transaction/number_addability.png");
      this.addDigits = new Sprite(addDigitsImage, addDigitsImage.getWidth() / 10, addDigitsImage.getHeight());
      Image delDigitsImage = TitleScreen.loadImage("/images/transaction/number_delability.png");
      this.delDigits = new Sprite(delDigitsImage, delDigitsImage.getWidth() / 10, delDigitsImage.getHeight());
      this.explainBackground = TitleScreen.loadImage("/images/transaction/explainbackground.png");
      // Only the portrait and background are layers, and the portrait is appended first, so
      // LayerManager draws it above the background. All other sprites are painted directly each
      // frame, on top of both.
      this.layers.setViewWindow(0, 0, 176, 200);
      this.layers.append(this.speakerSprite);
      this.layers.append(this.background);
   }

   // Draws the cursor bar and the quantity selector on the given list row.
   private void paintCursorRow(int row) {
      // The quantity selector is laid out right to left from 5 pixels inside the right edge: arrow
      // frame 0, then the one-digit quantity (0 to 9), then arrow frame 1 to its left.
      this.cursorSprite.setPosition(TitleScreen.offsetX, this.listY + this.rowHeight * row);
      this.cursorSprite.paint(this.graphics);
      this.quantityArrow.setFrame(0);
      this.quantityArrow.setPosition(176 - this.quantityArrow.getWidth() - 5 + TitleScreen.offsetX, this.listY + this.rowHeight * row + 1);
      this.quantityArrow.paint(this.graphics);
      this.drawMoney(this.quantity, 176 - this.quantityArrow.getWidth() - this.moneyDigits.getWidth() - 5 + TitleScreen.offsetX, this.listY + this.rowHeight * row + 3);
      this.quantityArrow.setFrame(1);
      this.quantityArrow.setPosition(176 - this.quantityArrow.getWidth() * 2 - this.moneyDigits.getWidth() - 5 + TitleScreen.offsetX, this.listY + this.rowHeight * row + 1);
      this.quantityArrow.paint(this.graphics);
   }

   /**
    * UP and DOWN move the cursor within the list and reset the quantity so each row starts at 0.
    * LEFT and RIGHT change the quantity within 0 to 9. FIRE opens the purchase dialog only when
    * the quantity is above 0. GAME_C ends show().
    */
   private void handleBuyInput() {
      switch(this.canvas.getKeyStates()) {
      case GameCanvas.UP_PRESSED:
         --this.cursorIndex;
         if(this.cursorIndex < 0) {
            this.cursorIndex = 0;
         }

         if(this.cursorIndex < this.scrollTop) {
            this.scrollTop = this.cursorIndex;
         }

         this.quantity = 0;
         break;
      case GameCanvas.LEFT_PRESSED:
         --this.quantity;
         if(this.quantity < 0) {
            this.quantity = 0;
         }
         break;
      case GameCanvas.RIGHT_PRESSED:
         ++this.quantity;
         if(this.quantity > 9) {
            this.quantity = 9;
         }
         break;
      case GameCanvas.DOWN_PRESSED:
         ++this.cursorIndex;
         if(this.cursorIndex > this.items.size() - 1) {
            this.cursorIndex = this.items.size() - 1;
         }

         // Scrolls one row once the cursor passes the bottom visible row. For example, with
         // scrollTop 0 and the cursor moving from 3 to 4, 4 > 0+4-1, so scrollTop becomes 1.
         if(this.cursorIndex > this.scrollTop + this.visibleRows - 1) {
            ++this.scrollTop;
         }

         this.quantity = 0;
         break;
      case GameCanvas.FIRE_PRESSED:
         if(this.quantity > 0) {
            this.confirmBuy();
         }
         break;
      case GameCanvas.GAME_C_PRESSED:
         this.running = false;
         break;
      default:
         break;
      }

   }

   private void confirmBuy() {
      // Waits for every key to be released so the FIRE that opened the dialog does not answer it
      // at once.
      while(this.canvas.getKeyStates() != 0) {
         ;
      }

      int keyStates = this.canvas.getKeyStates();
      int choice = 0;

      // Repaints the dialog each 100 ms until FIRE is pressed alone. LEFT selects yes (choice 1)
      // and RIGHT selects no (choice 0), and the choice starts at no.
      while(keyStates != GameCanvas.FIRE_PRESSED) {
         keyStates = this.canvas.getKeyStates();
         this.paintBuyScreen(false);
         this.graphics.setColor(255, 255, 255);
         this.graphics.drawString(this.buyLabel, this.promptX, this.promptY, 0);
         this.graphics.drawString(this.yesText, this.yesX, this.choiceY, 0);
         this.graphics.drawString(this.noText, this.noX, this.choiceY, 0);
         switch(keyStates) {
         case GameCanvas.LEFT_PRESSED:
            choice = 1;
            break;
         case GameCanvas.RIGHT_PRESSED:
            choice = 0;
            break;
         default:
            break;
         }

         if(choice != 0) {
            this.graphics.setColor(11344153);
            this.graphics.drawString(this.yesText, this.yesX, this.choiceY, 0);
            this.yesNoCursor.setPosition(this.yesCursorX, this.choiceY);
         } else {
            this.graphics.setColor(11344153);
            this.graphics.drawString(this.noText, this.noX, this.choiceY, 0);
            this.yesNoCursor.setPosition(this.noCursorX, this.choiceY);
         }

         this.yesNoCursor.paint(this.graphics);
         this.canvas.flushGraphics();
         TitleScreen.sleep(100);
      }

      if(choice != 0) {
         // Checks gold against the full requested quantity. The charge uses only the count
         // addToSlot adds and returns.
         if(this.selectedItem.price * this.quantity * this.priceFactor <= AVGMidlet.midlet.inventory.gold) {
            // addToSlot returns how many of the requested items were actually added, and cost is
            // worked out from that count.
            int affordable = AVGMidlet.midlet.inventory.addToSlot(this.selectedItem, this.quantity);
            int cost = this.selectedItem.price * this.priceFactor * affordable;
            // On a partial add, only the added items are charged, with nothing charged if none
            // were added, and the buyDone message is shown. For example, price 10, factor 2 and
            // quantity 3 pass the 60-gold check; if 2 are added, 40 is charged.
            if(affordable < this.quantity) {
               if(affordable > 0) {
                  AVGMidlet.midlet.inventory.spendGold(cost);
               }

               this.drawText(this.buyDoneChars, this.textChars);
            } else {
               // On a full add, the inventory count is re-read before repainting so the count line
               // shows the new total.
               AVGMidlet.midlet.inventory.spendGold(cost);
               this.refreshOwnedInfo();
               this.paintBuyScreen(true);
            }
         } else {
            // Not enough gold for the whole quantity: nothing is added and the fail message is
            // shown.
            this.drawText(this.buyFailChars, this.textChars);
         }
      } else {
         this.paintBuyScreen(true);
      }

      // Keeps the result on screen for one second, then waits for keys to be released so the main
      // loop does not act on a held key.
      this.canvas.flushGraphics();
      TitleScreen.sleep(1000);

      while(this.canvas.getKeyStates() != 0) {
         ;
      }

   }

   /**
    * findSlot gives an {id, count} pair or null. When there is no entry, the id is 0 and the count
    * 0, which the count lines treat as not held.
    */
   private void refreshOwnedInfo() {
      int count = 0;
      int[] entry = AVGMidlet.midlet.inventory.findSlot(this.selectedItem.id);
      if(entry != null) {
         this.ownedInfo[0] = entry[0];
         count = entry[1];
      } else {
         this.ownedInfo[0] = 0;
      }

      this.ownedInfo[1] = count;
   }

   private void loadMemberList() {
      this.memberList = AVGMidlet.midlet.partyManager.selected;
   }

   /**
    * Same digit writing as paintBuyCount, but when the item is not held nothing is drawn.
    */
   private void paintSellCount() {
      int digit = 0;
      this.graphics.setColor(255, 255, 255);

      for(int n = 0; n < this.priceChars.length; ++n) {
         if(this.priceChars[n] == '/') {
            this.countPos = n + 1;
         }
      }

      this.priceChars[this.countPos - 1] = this.digitChars[10];
      this.priceChars[this.countPos] = this.digitChars[10];
      if(this.ownedInfo[0] != 0) {
         for(int count = this.ownedInfo[1]; count > 0; ++digit) {
            int rest = count % 10;
            this.priceChars[this.countPos - digit] = this.digitChars[rest];
            count = (count - rest) / 10;
         }

         this.drawText(this.priceChars, this.textChars);
      }

   }

   private void handleSellInput() {
      switch(this.canvas.getKeyStates()) {
      case GameCanvas.UP_PRESSED:
         --this.cursorIndex;
         if(this.cursorIndex < 0) {
            this.cursorIndex = 0;
         }

         if(this.cursorIndex < this.scrollTop) {
            this.scrollTop = this.cursorIndex;
         }

         this.quantity = 0;
         break;
      case GameCanvas.LEFT_PRESSED:
         --this.quantity;
         if(this.quantity < 0) {
            this.quantity = 0;
         }
         break;
      case GameCanvas.RIGHT_PRESSED:
         ++this.quantity;
         if(this.quantity > 9) {
            this.quantity = 9;
         }

         // Selling is also limited to the owned count from the last paint: owning 3 and pressing
         // RIGHT five times leaves 3.
         if(this.ownedInfo[0] != 0 && this.quantity > this.ownedInfo[1]) {
            this.quantity = this.ownedInfo[1];
         }
         break;
      case GameCanvas.DOWN_PRESSED:
         ++this.cursorIndex;
         if(this.cursorIndex > this.items.size() - 1) {
            this.cursorIndex = this.items.size() - 1;
         }

         if(this.cursorIndex > this.scrollTop + this.visibleRows - 1) {
            ++this.scrollTop;
         }

         this.quantity = 0;
         break;
      case GameCanvas.FIRE_PRESSED:
         if(this.quantity > 0) {
            this.confirmSell();
         }
         break;
      case GameCanvas.GAME_C_PRESSED:
         this.running = false;
         break;
      default:
         break;
      }

   }

   /**
    * Uses the same dialog loop as confirmBuy, showing the sell label.
    */
   private void confirmSell() {
      while(this.canvas.getKeyStates() != 0) {
         ;
      }

      int keyStates = this.canvas.getKeyStates();
      int choice = 0;

      while(keyStates != GameCanvas.FIRE_PRESSED) {
         keyStates = this.canvas.getKeyStates();
         this.paintSellScreen(false);
         this.graphics.setColor(255, 255, 255);
         this.graphics.drawString(this.sellLabel, this.promptX, this.promptY, 0);
         this.graphics.drawString(this.yesText, this.yesX, this.choiceY, 0);
         this.graphics.drawString(this.noText, this.noX, this.choiceY, 0);
         switch(keyStates) {
         case GameCanvas.LEFT_PRESSED:
            choice = 1;
            break;
         case GameCanvas.RIGHT_PRESSED:
            choice = 0;
            break;
         default:
            break;
         }

         if(choice != 0) {
            this.graphics.setColor(11344153);
            this.graphics.drawString(this.yesText, this.yesX, this.choiceY, 0);
            this.yesNoCursor.setPosition(this.yesCursorX, this.choiceY);
         } else {
            this.graphics.setColor(11344153);
            this.graphics.drawString(this.noText, this.noX, this.choiceY, 0);
            this.yesNoCursor.setPosition(this.noCursorX, this.choiceY);
         }

         this.yesNoCursor.paint(this.graphics);
         this.canvas.flushGraphics();
         TitleScreen.sleep(100);
      }

      if(choice != 0) {
         // Gold is credited before removeItem is called, and the division happens before the
         // multiplication: price 25, factor 2 and quantity 3 credit 12 * 3 = 36.
         AVGMidlet.midlet.inventory.addGold(this.selectedItem.price / this.priceFactor * this.quantity);
         if(AVGMidlet.midlet.inventory.removeItem(this.selectedItem.id, this.quantity)) {
            // When removeItem returns true, the row is dropped, and the cursor and scrollTop each
            // move up one, clamped at 0. selectedItem is cleared until the next list paint picks
            // the row under the cursor.
            this.items.removeElementAt(this.cursorIndex);
            --this.cursorIndex;
            if(this.cursorIndex < 0) {
               this.cursorIndex = 0;
            }

            --this.scrollTop;
            if(this.scrollTop < 0) {
               this.scrollTop = 0;
            }

            this.selectedItem = null;
         } else {
            // Otherwise the row stays and its count is re-read for the count line.
            this.refreshOwnedInfo();
         }

         this.quantity = 0;
      }

      this.paintSellScreen(true);
      this.canvas.flushGraphics();
      TitleScreen.sleep(1000);
      TitleScreen.waitKeysReleased(this.canvas);
      // Selling the last row ends the screen through the empty message.
      this.endIfNothingToSell();
   }

   // Once no sellable row is left, the empty message waits for any key and then ends show().
   private void endIfNothingToSell() {
      if(this.items.size() == 0) {
         this.drawText(this.emptyText.toCharArray(), this.textChars);
         this.canvas.flushGraphics();

         // Polls the pressed key every 500 ms until one is pressed.
         while(GameScene.current.getPressedKey() == 0) {
            TitleScreen.sleep(500);
         }

         this.running = false;
      }

   }

   /**
    * Linear search of usableBy for unitClass; an empty array gives false.
    */
   private static boolean canEquip(int unitClass, ShopItem item) {
      boolean result = false;

      for(int n = 0; n < item.usableBy.length; ++n) {
         if(unitClass == item.usableBy[n]) {
            result = true;
            break;
         }
      }

      return result;
   }

   // Shows how the selected item would change a member's attack or defense.
   private void paintMember(Sprite sprite, int index, int x) {
      // Stays 0 when nothing is equipped, so the difference shown is the item's full stat.
      short current = 0;
      sprite.paint(this.graphics);
      this.atkSprite.setPosition(sprite.getX() + sprite.getWidth(), sprite.getY());
      this.atkSprite.paint(this.graphics);
      this.defSprite.setPosition(sprite.getX() + sprite.getWidth(), sprite.getY() + this.atkSprite.getHeight() + 7);
      this.defSprite.paint(this.graphics);
      // Stats are compared only for items of a kind other than 5 that the member's class can use.
      // Kind 0 compares attack, and every other kind compares defense.
      if(this.selectedItem != null && this.selectedItem.kind != 5 && canEquip(this.members[index].unitClass, this.selectedItem)) {
         ShopItem equipped = this.equippedItem(this.members[index]);
         if(this.selectedItem.kind == 0) {
            if(equipped != null) {
               current = equipped.attack;
               // The member already wears this item, so a mark is drawn instead of a difference,
               // and ownedInfo is adjusted for the count line painted after this. If none is in
               // the inventory, the count shown is 1. Otherwise the inventory count is re-read,
               // and buying adds one for the equipped copy: 2 held plus 1 equipped shows 3.
               if(equipped.id == this.selectedItem.id) {
                  this.equippedMark.setPosition(this.atkSprite.getX() + this.atkSprite.getWidth(), this.atkSprite.getY());
                  this.equippedMark.paint(this.graphics);
                  if(this.ownedInfo[0] == 0) {
                     this.ownedInfo[0] = equipped.id;
                     this.ownedInfo[1] = 1;
                     return;
                  }

                  this.refreshOwnedInfo();
                  if(this.mode == 1) {
                     ++this.ownedInfo[1];
                     this.ownedInfo[0] = equipped.id;
                  }

                  return;
               }
            }

            // Draws the attack difference at x across and 28 down from the layout offset; defense
            // uses 46 down.
            this.drawStatDiff(this.selectedItem.attack - current, TitleScreen.offsetX + x, TitleScreen.offsetY + 28);
         } else {
            if(equipped != null) {
               current = equipped.defense;
               if(equipped.id == this.selectedItem.id) {
                  this.equippedMark.setPosition(this.defSprite.getX() + this.defSprite.getWidth(), this.defSprite.getY());
                  this.equippedMark.paint(this.graphics);
                  if(this.ownedInfo[0] == 0) {
                     this.ownedInfo[0] = equipped.id;
                     this.ownedInfo[1] = 1;
                     return;
                  }

                  this.refreshOwnedInfo();
                  if(this.mode == 1) {
                     ++this.ownedInfo[1];
                     this.ownedInfo[0] = equipped.id;
                  }

                  return;
               }
            }

            this.drawStatDiff(this.selectedItem.defense - current, TitleScreen.offsetX + x, TitleScreen.offsetY + 46);
         }
      }
   }

   /**
    * Maps kinds 0 to 4 to the member's weapon, armor, helmet, shield or accessory id and resolves
    * it through ItemLookup. Any other kind gives null.
    */
   private ShopItem equippedItem(UnitData unit) {
      int id;
      switch(this.selectedItem.kind) {
      case 0:
         id = unit.getWeaponId();
         break;
      case 1:
         id = unit.getArmorId();
         break;
      case 2:
         id = unit.getHelmetId();
         break;
      case 3:
         id = unit.getShieldId();
         break;
      case 4:
         id = unit.getAccessoryId();
         break;
      default:
         return null;
      }

      return ItemLookup.lookupItem(id);
   }
}
