/*
 * Carries out one battle-script command against the shared BattleScreen: the caller fills the
 * public fields, then calls the method for that command. The commands change HP, MP or stats,
 * equip items, reset units, swap or reveal monster images, play effects, screen shakes, music and
 * text, and force a unit's action. Most methods read `targetGroup` as an ally's data id, and
 * `targetIndex` as an enemy's slot. The animated methods block the calling thread in sleep loops.
 * Each frame they draw to `scene.graphics` and flush the canvas themselves.
 */
package unnamed;

import current.AVGMidlet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

/**
 *  对战系统的指令控制器
 */
public final class BattleController {
	/**
	 * Static, so every controller shares it; showText cuts the message into chunks of this many
	 * characters.
	 */
	public static int textCharsPerLine = 8;
	
	/**
	 * Read by playBattleMusic to choose between a stepped fade-in and setting the full volume at
	 * once.
	 */
	public boolean fadeInMusic;
	public String text;
	/**
	 * Used by replaceUnit as the party member id put into the matched ally slot.
	 */
	public int completionIndex;
	public int targetIndex;
	/**
	 * The single id handed to StatBuff.applyIdChanges by highlightAllies and highlightEnemies.
	 */
	public int ownerId;
	/**
	 * Number of frames playEffect draws. The loop stops only when its counter equals this, so it
	 * must be positive.
	 */
	public int frameCount;
	public int startX;
	public int startY;
	/**
	 * Equipment slot index used by applySkillEffect, paired with itemId as the id to put in that
	 * slot.
	 */
	public int slotIndex;
	public int itemId;
	/**
	 * 0 selects an ally by id in performAction, 1 selects an enemy by slot; other values select no
	 * unit.
	 */
	public int fromGroup;
	/**
	 * Enemy slot for performAction. For allies it is overwritten with the matching slot when an
	 * ally matches.
	 */
	public int unitIndex;
	/**
	 * -1 asks performAction for a random target; any other value is used as the target index
	 * directly.
	 */
	public int actionTarget;
	public int skillId;
	public String backgroundName;
	public int[] frameSequence;
	public boolean noMusic;
	public String musicName;
	/**
	 * performAction sets targets only for 0 (default skill) and 1 (skillId); other values only
	 * change actionType.
	 */
	public byte newActionType;
	public boolean fadeOutMusic;
	public int replacementMonsterId;
	public String itemName;
	/**
	 * Ally data id. With applyToAll false it picks which allies are changed, and other methods use
	 * it to find one party member.
	 */
	public int targetGroup;
	public String effectName;
	/**
	 * When true, performAction runs the chosen unit's turn at once instead of waiting for its
	 * place in the turn order.
	 */
	public boolean delayNextAction;
	/**
	 * Amount used by the HP, MP and stat methods; `increase` decides its sign.
	 */
	public int hpSP = 0;
	/**
	 * True changes every unit on the side; false limits allies to id targetGroup and enemies to
	 * slot targetIndex.
	 */
	public boolean applyToAll = true;
	public boolean increase = true;
	public boolean allowReduceToZero = false;
	/**
	 * Stat selector for adjustUnitStat and adjustEnemyStat; unknown codes change nothing.
	 */
	public byte statType = 0;
	public long effectDelay = 33L;
	/**
	 * Effect position defaults to the battle area origin offsets.
	 */
	public int effectX = ResourceOffsets.baseA;
	public int effectY = ResourceOffsets.baseB;
	public boolean redrawAfterEffect = false;
	public boolean active = true;
	/**
	 * Pixels the background moves per shake step.
	 */
	public int speed = 5;
	public long shakeDelay = 33L;
	/**
	 * Number of shake frames fadeToBlack draws before it puts the background back.
	 */
	public int processTimes = 5;
	public int index;

	public BattleScreen scene;
	
	/**
	 * Caches BattleScreen.instance at construction, so the screen must exist first. The static
	 * helpers, by contrast, read the instance anew on each call.
	 */
	public BattleController(int type)
	{
		index = type;
		scene = BattleScreen.instance;
	}
	
	public static void setSceneFlag()
	{
		BattleScreen.instance.specialBattle = true;
	}
	/**
	 * @param targetId
	 */
	public static void hideUnit(int targetId)
	{
		// Ids at or above enemyCount are ignored, but a negative id would index the array and
		// throw.
		if( targetId < BattleScreen.instance.enemyCount )
			BattleScreen.instance.enemyUnits[targetId].sprite.setVisible(false);
	}
	// 生命为 0 的单位不受影响；不允许归零时最低保留 1
	private void changeHp( BattleUnit unit , int delta )
	{
		// Example: hp 30 with delta -50 gives -20, stored as 1 unless allowReduceToZero. A unit at
		// hp 0 stays at 0 even when healed.
		int hp = unit.data.hp + delta;
		if( unit.data.hp != 0 )
		{
			unit.data.hp = hp <= 0 && !allowReduceToZero ? 1 : hp;
			unit.refreshStatus();
		}
	}
	/**
	 * Blocks until the player has stepped through every chunk in the message box. It polls every
	 * 250 ms, bobbing the wait cursor 2 px on alternate frames. Positions come from entries 4 to 7
	 * of messageCoords.
	 */
	private void showTextLines(Vector contactList)
	{
		int x = ResourceOffsets.messageCoords[4];
		int y = ResourceOffsets.messageCoords[5];
		
		int cursorX = ResourceOffsets.messageCoords[6];
		int cursorY = ResourceOffsets.messageCoords[7];
		
		int cursorIndex = 0;
		boolean finished = false;
		boolean flicker = false;
		Image cursorImg = null;
		try {
			cursorImg = Image.createImage("/images/current/speakwait.png");
		}catch (Exception e) {
			System.err.println("err!!");
			e.printStackTrace();
		}
		
		long time , lastTime ;
		lastTime = System.currentTimeMillis();
		while( !finished )
		{
		// 画对话框
			scene.drawMessageBox();
			
			scene.graphics.setColor(0xffffff);
			scene.graphics.drawString( (String)contactList.elementAt(cursorIndex) , x,y,Graphics.TOP | Graphics.LEFT);
			scene.graphics.drawImage(cursorImg, cursorX, flicker ? cursorY : cursorY - 2 , Graphics.HCENTER | Graphics.TOP);
			
			scene.canvas.flushGraphics();
			// Equality means FIRE only counts when no other game key is held with it.
			if( scene.canvas.getKeyStates() == GameCanvas.FIRE_PRESSED )
			{
				time = System.currentTimeMillis();
				// A press is accepted at most once per 500 ms, so one held press does not skip
				// several chunks.
				if( time - lastTime > 500)
				{
					lastTime = time;
					cursorIndex ++;
					finished = cursorIndex == contactList.size() ? true : finished;
				}
			}
			flicker = flicker ? false : true;
			try {
				Thread.sleep(250);
			}catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	public static void setUnitReady(int targetId)
	{
		if( targetId < BattleScreen.instance.enemyCount )
			BattleScreen.instance.enemyUnits[targetId].ready = true;
	}

	/**
	 * Unlike changeHp, the sum is not clamped and applies even to units at 0 HP.
	 */
	private static void adjustSecondaryStat(BattleUnit unit, int change) {
		unit.data.mp += change;
		unit.refreshStatus();
	}
	
	/**
	 * Even steps move right and odd steps move left, so each pair of steps cancels out.
	 */
	private void shakeBackground(int step) 
	{
		if( step % 2 == 0 )
		{
			scene.backgroundSprite.move(speed, 0);
		}else
			scene.backgroundSprite.move(-speed, 0);
	}
	
	/**
	 * Background first, so the units are painted over it; flushing is left to the caller.
	 */
	private void redrawScene()
	{
		scene.drawBackground();
		scene.drawAllyUnits();
		scene.drawMonsterUnits();
	}
	
	/**
	 * Refreshes each changed ally a second time, which also covers allies at 0 HP that changeHp
	 * skips. It then redraws and flushes the panel at once. Example: hpSP 20 with increase false
	 * gives a delta of -20.
	 */
	public final void applyHpDeltaToAllies()
	{
		int delta = increase ? hpSP : -1 * hpSP;
		int i;
		BattleUnit[] ally = scene.allyUnits;
		if( applyToAll )
			for( i = 0 ; i < ally.length ; i ++ )
			{
				changeHp(ally[i], delta );
				ally[i].refreshStatus();
			}
		else
		{
			for( i = 0 ; i < ally.length ; i ++ )
				if( ally[i].data.id == targetGroup )
				{
					changeHp(ally[i], delta );
					ally[i].refreshStatus();
				}
		}
		scene.panelDirty = true;
		scene.render();
		scene.canvas.flushGraphics();
	}
	/**
	 * Enemies are picked by slot, not id. A targetIndex outside the array changes nothing, and no
	 * redraw happens here.
	 */
	public final void applyHpDeltaToEnemies()
	{
		int delta = increase ? hpSP : -1 * hpSP;
		int i;
		BattleUnit[] enemy = scene.enemyUnits;
		if( applyToAll )
			for( i = 0 ; i < enemy.length ; i ++ )
				changeHp(enemy[i], delta );
		else
			for( i = 0 ; i < enemy.length ; i ++ )
				if( i == targetIndex )
					changeHp(enemy[i], delta );
	}
	/**
	 * Uses the same hpSP amount as HP, through adjustSecondaryStat, then redraws the panel like
	 * the HP version.
	 */
	public final void applyMpDeltaToAllies()
	{
		int delta = increase ? hpSP : -1 * hpSP;
		int i;
		BattleUnit[] ally = scene.allyUnits;
		if( applyToAll )
			for( i = 0 ; i < ally.length ; i ++ )
				adjustSecondaryStat(ally[i], delta );
		else
		{
			for( i = 0 ; i < ally.length ; i ++ )
				if( ally[i].data.id == targetGroup )
					adjustSecondaryStat(ally[i], delta );
		}
		scene.panelDirty = true;
		scene.render();
		scene.canvas.flushGraphics();
	}
	public final void applySecondaryDeltaToEnemies()
	{
		int delta = increase ? hpSP : -1 * hpSP;
		int i;
		BattleUnit[] enemy = scene.enemyUnits;
		if( applyToAll )
			for( i = 0 ; i < enemy.length ; i ++ )
				adjustSecondaryStat(enemy[i], delta );
		else
			for( i = 0 ; i < enemy.length ; i ++ )
				if( i == targetIndex )
					adjustSecondaryStat(enemy[i], delta );
	}
	/**
	 * When increasing, ownerId goes in the third argument and the second is null; when decreasing,
	 * the roles swap.
	 */
	public final void highlightAllies()
	{
		int i;
		BattleUnit[] units = scene.allyUnits;
		if( applyToAll )
			for( i = 0 ; i < units.length ; i ++ )
				StatBuff.applyIdChanges(units[i], increase ? null : new int[]{ownerId} ,increase ? new int[]{ownerId} : null );
		else
		{
			for( i = 0 ; i < units.length ; i ++ )
			{
				if( units[i].data.id == targetGroup )
					StatBuff.applyIdChanges(units[i], increase ? null : new int[]{ownerId} ,increase ? new int[]{ownerId} : null );
			}
		}
	}
	
	public final void highlightEnemies()
	{
		int i;
		BattleUnit[] units = scene.enemyUnits;
		if( applyToAll )
			for( i = 0 ; i < units.length ; i ++ )
				StatBuff.applyIdChanges(units[i], increase ? null : new int[]{ownerId} ,increase ? new int[]{ownerId} : null );
		else
			for( i = 0 ; i < units.length ; i ++ )
				if( i == targetIndex )
					StatBuff.applyIdChanges(units[i], increase ? null : new int[]{ownerId} ,increase ? new int[]{ownerId} : null );
	}

	/**
	 * Clears the effects list and restores HP and MP to the values from getMaxHp and getMaxMp.
	 * Enemies also become visible again and drop their cached flash pixels.
	 */
	public final void resetAllies()
	{
		int i;
		BattleUnit[] units = scene.allyUnits;
		if( applyToAll )
			for( i = 0 ; i < units.length ; i ++ )
			{
				units[i].effects.removeAllElements();
				units[i].data.hp = units[i].getMaxHp();
				units[i].data.mp = units[i].getMaxMp();
				units[i].refreshStatus();
			}
		else
		{
			for( i = 0 ; i < units.length ; i ++ )
				if( units[i].data.id == targetGroup )
				{
					units[i].effects.removeAllElements();
					units[i].data.hp = units[i].getMaxHp();
					units[i].data.mp = units[i].getMaxMp();
					units[i].refreshStatus();
				}
		}
	}
	/**
	 * monsterFlash must be at least as long as enemyUnits, since slots are cleared by the same
	 * index.
	 */
	public final void resetEnemies()
	{
		int i;
		BattleUnit[] units = scene.enemyUnits;
		if( applyToAll )
			for( i = 0 ; i < units.length ; i ++ )
			{
				units[i].effects.removeAllElements();
				units[i].data.hp = units[i].getMaxHp();
				units[i].data.mp = units[i].getMaxMp();
				units[i].sprite.setVisible(true);
				units[i].refreshStatus();
				scene.monsterFlash[i] = null;
			}
		else
			for( i = 0 ; i < units.length ; i ++ )
				if( i == targetIndex )
				{
					units[i].effects.removeAllElements();
					units[i].data.hp = units[i].getMaxHp();
					units[i].data.mp = units[i].getMaxMp();
					units[i].sprite.setVisible(true);
					units[i].refreshStatus();
					scene.monsterFlash[i] = null;
				}
	}
	/**
	 * With increase, adds itemName to the member's list unless it is already there. Otherwise it
	 * removes only the first match. An unknown member id does nothing.
	 */
	public final void toggleListEntry()
	{
		UnitData member = AVGMidlet.midlet.partyManager.findById(targetGroup);
		if( member != null )
		{
			Vector v = member.getSkillIds();
			if( increase )
			{
				for( int i = 0 ; i < v.size() ; i ++ )
					if( ((String)v.elementAt(i)).equals(itemName) )
						return ;
				member.getSkillIds().addElement(itemName);
			}
			else
				for( int i = 0 ; i < v.size() ; i ++ )
					if( ((String)v.elementAt(i)).equals(itemName) )
					{
						v.removeElementAt(i);
						break;
					}
		}
	}
	
	/**
	 * Draws the monster's pixel copy over a redrawn scene every 100 ms, passing 25 to fadeAlpha
	 * each frame. After 10 frames, about one second, it loads replacementMonsterId into the slot
	 * and rebuilds the sprite. The new sprite is placed so its bottom edge matches the old one.
	 * The hitBox then has baseA added to entries 0 and 2 and baseB to entries 1 and 3.
	 */
	public final void fadeInUnitImage()
	{
			scene.monsterFlash[targetIndex] = scene.loadMonsterPixels( scene.enemyUnits[targetIndex], scene.enemyUnits[targetIndex].data.imageName, 0);
			scene.enemyUnits[targetIndex].sprite.setVisible( false );
			Graphics g = scene.graphics;
			int width = scene.enemyUnits[targetIndex].sprite.getWidth();
			int height = scene.enemyUnits[targetIndex].sprite.getHeight();
			int cornerX = scene.enemyUnits[targetIndex].sprite.getX();
			int cornerY = scene.enemyUnits[targetIndex].sprite.getY();
			
			int frameCounter = 0;
			boolean finished = false;
			while( !finished )
			{
				redrawScene();
				
				// processAlpha is true, so the per-frame alpha changes in the pixel array show on
				// screen.
				g.drawRGB(scene.monsterFlash[targetIndex], 0, width, cornerX, cornerY, width, height, true);
				scene.canvas.flushGraphics();
				
				frameCounter ++ ;
				
				scene.monsterFlash[targetIndex] = BattleScreen.fadeAlpha( scene.monsterFlash[targetIndex] , 25 );
				if( frameCounter == 10 )
				{
					scene.enemyUnits[targetIndex].data = BattleScreen.loadUnitData( replacementMonsterId, scene.enemyUnits[targetIndex] );
					
					scene.enemyUnits[targetIndex].sprite.getWidth();
					int spriteY = scene.enemyUnits[targetIndex].posY;
					int bottom = scene.enemyUnits[targetIndex].sprite.getHeight() + spriteY;
					// refreshStatus must rebuild the sprite, since it is read right after this. The
					// old bottom edge is saved first because the old sprite is dropped here.
					scene.enemyUnits[targetIndex].sprite = null;

					scene.enemyUnits[targetIndex].refreshStatus();
					
					// Cached pixels are dropped for every slot, not only for the replaced monster.
					for( int i = 0 ; i < scene.monsterFlash.length ; i ++ )
						scene.monsterFlash[i] = null;
					
					// 新形象与原形象底边对齐
					int sprStartX = scene.enemyUnits[targetIndex].posX;
					// Example: old posY 40 with height 60 gives bottom 100, so a new sprite 80
					// high is placed at y 20.
					int sprStartY = bottom - scene.enemyUnits[targetIndex].sprite.getHeight();
					scene.enemyUnits[targetIndex].posY = sprStartY;
					scene.enemyUnits[targetIndex].sprite.setPosition(sprStartX, sprStartY);
					
					int[] hitBox =	scene.enemyUnits[targetIndex].hitBox;
					hitBox[0] += ResourceOffsets.baseA;
					hitBox[1] += ResourceOffsets.baseB;
					hitBox[2] += ResourceOffsets.baseA;
					hitBox[3] += ResourceOffsets.baseB;
					scene.enemyUnits[targetIndex].hitBox = hitBox;
					scene.enemyUnits[targetIndex].sprite.paint( g );
					scene.canvas.flushGraphics();
					
					finished = true;
				}
			    try {
			    	Thread.sleep(100);
			    }catch (InterruptedException e) {
			    	e.printStackTrace();
			    }
			}
		
	}
	/**
	 * Acts only on a hidden enemy within enemyCount. It restores HP to maxHp, then wipes the
	 * sprite in from the top by flushing a region that grows 2 px per step. Example: height 60
	 * gives 30 steps, the last flushing 58 rows.
	 */
	public final void revealUnit()
	{
		Graphics g = scene.graphics;
		if( targetIndex < scene.enemyCount )
		{
			if( !scene.enemyUnits[targetIndex].sprite.isVisible() )
			{
				scene.enemyUnits[targetIndex].data.hp = scene.enemyUnits[targetIndex].data.maxHp;
				scene.enemyUnits[targetIndex].refreshStatus();
				
				scene.enemyUnits[targetIndex].sprite.setVisible(true);
				int spriteWidth = scene.enemyUnits[targetIndex].sprite.getWidth();
				int sprHeight = scene.enemyUnits[targetIndex].sprite.getHeight();
				int sprStartX = scene.enemyUnits[targetIndex].sprite.getX();
				int sprStartY = scene.enemyUnits[targetIndex].sprite.getY();
				
				int timesCount = 0;
				int animationTimes = sprHeight / 2;
				long time , lastTime ;
				
				// Pushes the current buffer before the wipe, so the region flushes start from what
				// is already on screen.
				scene.canvas.flushGraphics();
				// 自上而下逐步显示
				while( timesCount < animationTimes )
				{
					lastTime = System.currentTimeMillis();
					scene.enemyUnits[targetIndex].sprite.paint(g);
					scene.canvas.flushGraphics(sprStartX, sprStartY, spriteWidth, timesCount * 2);
					time = System.currentTimeMillis();
					// Sleeps for the longer of the paint time and 33 ms. Example: 10 ms of work
					// gives a 33 ms sleep, and 50 ms gives a 50 ms sleep.
					time = ( time - lastTime ) > 33 ?
							( time - lastTime ) : 33;
					try {
						Thread.sleep( time );
					}catch (InterruptedException e) {
						System.err.println("anime sperit err!!");
						e.printStackTrace();
					}
					timesCount ++;
				}
			}
		}
	}
	/**
	 * Input is enabled before endBattle runs.
	 */
	public final void requestRedraw()
	{
		scene.inputEnabled = true;
		scene.endBattle();
	}
	
	/**
	 * Changes the track only when sound is on. A playing track can first fade out by 10 per step,
	 * every 300 ms, for at most 10 steps, and is then stopped and closed. Unless noMusic is set,
	 * the MIDI file /voice/battle/music/musicName then loops forever. It starts at level 0 and
	 * either fades up to the configured volume or jumps straight to it.
	 */
	public final void playBattleMusic()
	{
		int volume = 0;
		if( AudioConfig.soundEnabled )
		{
			int topVolume = AudioConfig.getVolume();
			VolumeControl vc = null;
			// Only a player in the STARTED state is faded, stopped and closed here.
			if( scene.bgmPlayer.getState() == Player.STARTED )			
			{
				if( fadeOutMusic )
				{
					vc = (VolumeControl)scene.bgmPlayer.getControl("VolumeControl");
					int level = AudioConfig.getVolume();
					int time = 0;
					while( time < 10 && level > 0 )
					{
						level -= 10;
						vc.setLevel(level);
						// Reading the level back makes the loop follow the level the control
						// actually accepted.
						level = vc.getLevel();
						try {
							Thread.sleep(300);
						}catch (InterruptedException e) {
							e.printStackTrace();
						}
						time ++;
					}
				}
				try {
					scene.bgmPlayer.stop();
					scene.bgmPlayer.close();
				}catch (MediaException e) {
					e.printStackTrace();
				}
			}
			else 
				vc = null;
			
			if( !noMusic )
			{
				try {
					InputStream i = MIDletBridge.getResourceAsStream(getClass(), new StringBuffer().append("/voice/battle/music/").append(musicName).toString() );					
					scene.bgmPlayer = Manager.createPlayer( i , "audio/midi");
					scene.bgmPlayer.prefetch();
					scene.bgmPlayer.setLoopCount( -1 );	
					
					vc = (VolumeControl)scene.bgmPlayer.getControl("VolumeControl");
					// Starting silent keeps the new track from blaring before the fade or the
					// level set below.
					vc.setLevel(0);
					
					scene.bgmPlayer.start();
				}catch (Exception e) {
					System.err.println(new StringBuffer().append("load music No.").append(musicName).append("fail").toString());
					e.printStackTrace();
					return;
				}
				if( fadeInMusic )
				{
					int time = 0;
					while( time < 10 && volume < topVolume )
					{
						// Example: a topVolume of 70 gives levels 10 through 70 in 7 steps, about
						// 2.1 seconds.
						volume += 10;
						vc.setLevel(volume);
						volume = vc.getLevel();
						try {
							Thread.sleep(300);
						}catch (InterruptedException e) {
							e.printStackTrace();
						}
						time ++;
					}
				}
				else
					vc.setLevel( topVolume );
			}
		}
	}
	/**
	 * The new background from "battle/" keeps the old sprite's position and is shown at once.
	 */
	public final void reloadBackground()
	{
		int backgroundStartX = scene.backgroundSprite.getX();
		int backgroundStartY = scene.backgroundSprite.getY();
		scene.backgroundSprite = null;
		scene.backgroundSprite = BattleScreen.loadSprite(scene.backgroundSprite,"battle/",backgroundName,0,0);

		scene.backgroundSprite.setPosition(backgroundStartX, backgroundStartY);
		
		redrawScene();
		scene.canvas.flushGraphics();
	}
	/**
	 * Changes the stored party member, not the battle unit, and leaves current HP and MP alone.
	 * Codes 0 and 1 clamp maxHp and maxMp to 1..9999. Codes 2, 3, 4, 6 and 7 clamp attack,
	 * defense, speed, magic and resistance to 1..255. Code 5 breaks out of the switch to luck.
	 * Example: attack 250 plus 10 gives 255, and 100 minus 300 gives 1.
	 */
	public final void adjustUnitStat()
	{
		UnitData member = null;
		Vector v = AVGMidlet.midlet.partyManager.members;
		for( int i = 0 ; i < v.size() ; i ++ )
			if( ((UnitData)v.elementAt(i)).id == targetGroup )
			{
				member = (UnitData)v.elementAt(i);
				break;
			}
		if( member != null )
		{
			int q = increase ? hpSP : -1 * hpSP;
			switch( statType )
			{
				case 0:
					member.maxHp = Math.min(Math.max( q + member.maxHp , 1), 9999);
					return;
				case 1:
					q += member.maxMp;
					member.maxMp = Math.min(Math.max( q , 1 ),9999);
					return;
				case 2:
					q += member.attack;
					member.attack = Math.min( Math.max( q , 1) , 255 );
					return;
				case 3:
					q += member.defense;
					member.defense = Math.min( Math.max( q , 1) , 255 );
					return;
				case 4:
					q += member.speed;
					member.speed = Math.min(Math.max( q , 1) , 255 );
					return;
				case 5:
					break;
				case 6:
					member.magic = Math.min(Math.max( q + member.magic , 1) , 255 );
					return;
				case 7:
					member.resistance = Math.min(Math.max( q + member.resistance , 1) , 255 );
					return;
				default:
					return;
			}
			member.luck = Math.min(Math.max( q + member.luck  , 1) , 255);
		}
	}
	/**
	 * Changes equipment, not skills: itemId is put into equipment slot slotIndex, which must be a
	 * valid index into itemIds.
	 */
	public final void applySkillEffect()
	{
		BattleUnit[] allies = scene.allyUnits;
		UnitData member = null;
		
		for( int i = 0 ; i < allies.length ; i ++ )
			if( allies[i].data.id == targetGroup )
				member = allies[i].data;

		if( member != null )
		{
			// The ally with the matching group is used, and the last match wins. A nonzero item id
			// in slot slotIndex goes into the wallet before the stat is adjusted.
			int[] itemIds = member.itemIds;
			if( itemIds[slotIndex] != 0 )
				scene.wallet.addItem(itemIds[slotIndex], 1);
			member.setEquippedId(slotIndex, itemId);
		}
	}

	/**
	 * Example: 19 characters at 8 per chunk give 19 / 8 = 2 plus 1 for the remainder, so chunks
	 * 0-8, 8-16 and 16-19. text must hold at least one character, since showTextLines reads the
	 * first chunk before checking the count.
	 */
	public final void showText()
	{
		int contactNum = text.length() / textCharsPerLine;
		if( text.length() % textCharsPerLine != 0 )
			contactNum ++;
		Vector contactList = new Vector();
		for( int i = 0 ; i < contactNum ; i ++ )
		{
			int startChar = i * textCharsPerLine ;
			int endChar = i * textCharsPerLine + textCharsPerLine ;
			if( i == contactNum - 1 )
			{
				contactList.addElement(text.substring(startChar,text.length()));
			}else
				contactList.addElement(text.substring(startChar,endChar));
		}
		showTextLines(contactList);
	}
	/**
	 * Draws one effect frame per loop over a freshly redrawn scene, waiting effectDelay ms between
	 * frames, until frameCount frames have been drawn.
	 */
	public final void playEffect()
	{
		int timesCount;
		boolean isAnimationEnd = false;
		//特别!!! 注意工作路径
		Sprite effectSprite = BattleScreen.loadSprite(null,"battle/effect/",effectName , startX , startY );
		
		if( frameSequence != null )
			effectSprite.setFrameSequence( frameSequence );
		effectSprite.setPosition(effectX, effectY);
		Graphics g = scene.graphics;
		// This adds one to the field itself, so each call with redrawAfterEffect raises frameCount
		// again. The extra frame is painted over by redrawScene, leaving a final frame with no
		// effect on it.
		if( redrawAfterEffect )  frameCount ++;
		redrawScene();
		
		timesCount = 0;
		while( !isAnimationEnd )
		{
			redrawScene();
			effectSprite.paint(g);
			timesCount ++ ;
			effectSprite.nextFrame();
			if( timesCount == frameCount )
			{
				if( redrawAfterEffect )
				{
						redrawScene();
				}
				isAnimationEnd = true;
			}
			scene.canvas.flushGraphics();
			try {
				Thread.sleep(effectDelay);
			}catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shakes the background left and right by `speed` for processTimes frames. Example: 5 frames
	 * move +5, -5, +5, -5, then the fifth puts the background back before it is drawn.
	 */
	public final void fadeToBlack()
	{
		int timesCount;
		// These locals hide the startX and startY fields, which stay untouched.
		int startX = scene.backgroundSprite.getX();
		int startY = scene.backgroundSprite.getY();
		int bgWidth = scene.backgroundSprite.getWidth();
		int bgHeight = scene.backgroundSprite.getHeight();
		
		boolean isFlashEnd = false;
		
		timesCount = 0;
		while( !isFlashEnd )
		{
			scene.graphics.setColor(0x000000);
			// Filling the background area black first clears the strip the shifted background no
			// longer covers.
			scene.graphics.fillRect(startX, startY, bgWidth, bgHeight );
			shakeBackground( timesCount );
			
			timesCount ++;
			if( timesCount == processTimes )
			{
				scene.backgroundSprite.setPosition(startX ,startY );
				isFlashEnd = true;
			}
			redrawScene();
			scene.drawHud();
			scene.canvas.flushGraphics();
			try {
				Thread.sleep(shakeDelay);
			}catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the first ally slot whose id is targetGroup with party member completionIndex. The
	 * sprite is cleared first so that refreshStatus builds one for the new data.
	 */
	public final void replaceUnit()
	{
		int target = 0;
		boolean found = false;
		for( int i = 0 ; i < scene.allyUnits.length ; i ++ )
			if( scene.allyUnits[i].data.id == targetGroup )
			{
				target = i;
				found = true;
				break;
			}
		if( found )
		{
			scene.allyUnits[target].data = null;
			scene.allyUnits[target].sprite = null;
			scene.allyUnits[target].data = AVGMidlet.midlet.partyManager.findById(completionIndex);
			scene.allyUnits[target].actionType = 5;
			scene.allyUnits[target].refreshStatus();
		}
	}

	/**
	 * Sets a new action on one unit and, with delayNextAction, runs that unit's turn at once
	 * before restoring its previous action. Without delayNextAction the new action simply stays
	 * for the unit's normal turn.
	 */
	public final void performAction()
	{
		int turnIndex;
		int oldActionId,oldTarget;
		byte oldAction;
		BattleUnit unit = null;
		if( fromGroup == 0 )
		{
			// The last matching ally wins. If none matches, unitIndex keeps whatever value it
			// already held.
			for( int i = 0 ; i < scene.allyCount ; i ++ )
				if( scene.allyUnits[i].data.id == targetGroup )
					unitIndex = i;
			if( unitIndex < scene.allyCount )
			{
				unit = scene.allyUnits[unitIndex];
			}
		}
		else if( fromGroup == 1 )
			if( unitIndex < scene.enemyCount )
			{
				unit = scene.enemyUnits[unitIndex];
			}
		if( unit != null )
		{
			oldAction = unit.actionType;
			oldActionId = unit.actionId;
			oldTarget = unit.targetIndex;
			unit.actionType = newActionType;
			SkillData skill = null;
			switch(newActionType)
			{
				case 0:
					unit.actionId = unit.data.defaultSkillId;
					if( fromGroup == 0 )
						if( actionTarget == -1 )
							unit.targetIndex = ( ResourceOffsets.random.nextInt() >>> 16 ) % scene.enemyCount;
						else
							unit.targetIndex = actionTarget;
					else if( fromGroup == 1 )
						if( actionTarget == -1 )
							unit.targetIndex = ( ResourceOffsets.random.nextInt() >>> 16 ) % scene.allyCount;
						else
							unit.targetIndex = actionTarget;
					break;
				case 1:
					unit.actionId = skillId;
					skill = new SkillData(skillId);
					// Target kinds 1 and 3 draw a random target from the allies and kind 5 from
					// the enemies; any other kind takes actionTarget unchanged.
					if( skill.targetKind == 1 || skill.targetKind == 3 )
					{
						if( actionTarget == -1 )
							unit.targetIndex = ( ResourceOffsets.random.nextInt() >>> 16 ) % scene.allyCount;
						else
							unit.targetIndex = actionTarget;
					}
					else if( skill.targetKind == 5 )
					{
						if( actionTarget == -1 )
							unit.targetIndex = ( ResourceOffsets.random.nextInt() >>> 16 ) % scene.enemyCount;
						else
							unit.targetIndex = actionTarget;
					}
					else
						unit.targetIndex = actionTarget;
					break;
			}
			if(delayNextAction)
			{
				int[][] order = BattleScreen.instance.turnOrder;
				turnIndex = BattleScreen.instance.turnIndex;
				int counter;
				boolean found = false;
				// Entries are [side, slot] pairs. The unit's entry is swapped into the current
				// turn position so the battle loop picks it next.
				for( counter = 0 ; counter < order.length ; counter ++ )
					if( order[counter][0] == unit.side && order[counter][1] == unitIndex )
					{
						int[] swap = order[counter];
						order[counter] = order[turnIndex];
						order[turnIndex] = swap;
						found = true;
						break;
					}
				if(found)
				{
					// 立即执行该单位的行动，完成后恢复原顺序与行动
					scene.phase = 0;
					boolean done = false;
					while(!done)
					{
						scene.updateFrame();
						scene.render();
						scene.canvas.flushGraphics();
						// The loop ends when phase reaches 3 or screenState becomes 3 or 4. Either
						// way, phase is set to 4 afterwards.
						if( scene.phase == 3 )
						{
							scene.phase = 4;
							done = true;
						}
						if( scene.screenState == 3 || scene.screenState == 4 )
							done = true;
						try {
							Thread.sleep(33);
						}catch (InterruptedException e) {
							System.err.println("direct run err!");
							e.printStackTrace();
						}
					}
					scene.phase = 4;
					
					// Swapping the same two positions again restores the order. It uses the
					// turnIndex read before the loop, not the scene's current one.
					int[] swap = order[turnIndex];
					order[turnIndex] = order[counter];
					order[counter] = swap;
					
					unit.actionType = oldAction;
					unit.actionId = oldActionId;
					unit.targetIndex = oldTarget;
				}
			}
		}
	}
	/**
	 * Works on the battle copy of the enemy in slot targetIndex, which must be in range. maxHp
	 * clamps to 1..99999, and codes 8 and 9 add accuracy and evasion clamped to 1..9999. Other
	 * codes follow adjustUnitStat. Example: maxHp 99990 plus 20 gives 99999.
	 */
	public final void adjustEnemyStat()
	{
		UnitData enemy = scene.enemyUnits[targetIndex].data;
		if( enemy != null )
		{
			int q = increase ? hpSP : -1 * hpSP;
			switch( statType )
			{
				case 0:
					enemy.maxHp = Math.min(Math.max( q + enemy.maxHp , 1) , 99999 );
					return;
				case 1:
					q += enemy.maxMp;
					enemy.maxMp = Math.min(Math.max( q , 1 ),9999);
					return;
				case 2:
					q += enemy.attack;
					enemy.attack = Math.min(Math.max( q , 1) , 255 );
					return;
				case 3:
					q += enemy.defense;
					enemy.defense = Math.min(Math.max( q , 1) , 255 );
					return;
				case 4:
					q += enemy.speed;
					enemy.speed = Math.min(Math.max( q , 1) , 255 );
					return;
				case 5:
					break;
				case 6:
					enemy.magic = Math.min(Math.max(q + enemy.magic , 1) , 255 );
					return;
				case 7:
					enemy.resistance = Math.min(Math.max( q + enemy.resistance , 1) , 255 );
					return;
				case 8:
					enemy.accuracy = Math.min(Math.max( q + enemy.accuracy , 1) , 9999 );
					return;
				case 9:
					enemy.evasion = Math.min(Math.max( q + enemy.evasion , 1) , 9999 );
					return;
				default:
					return;
			}
			enemy.luck = Math.min(Math.max( q + enemy.luck  , 1) , 255);
		}
	}
	/**
	 * Only sets the scene's escape flag; resumeInput clears it again.
	 */
	public final void suspendInput()
	{
		scene.escapeRequested = true;
	}
	public final void resumeInput()
	{
		scene.escapeRequested = false;
	}

}
