/*
 * Runs the game's screens on a full-screen canvas: a private thread repaints about every 100 ms,
 * and key events keep a bit mask of held keys and drive the menu, play and name-entry logic
 * directly. currentState picks the active screen. setState switches it, rewinds music outside
 * play, seeds name entry and resets input, while startTransition plays a bar-wipe fade before
 * moving to returnState. Pools of enemies and bullets, score, lives and stage sit in static fields
 * shared with the subclass that implements updateGame. The high-score table is read from and
 * written to a record named "rank" through GameData.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public abstract class GameCanvas extends FullCanvas implements CommandListener, Runnable {
	/**
	 * Key constants are bit positions in pressedKeys and keyState as keyPressed sets them, not
	 * device key codes.
	 */
	public static final byte KEY_DOWN = 13;
	public static final byte KEY_OK = 14;
	public static final byte KEY_LEFT = 10;
	public static final byte STATE_SPLASH = 3;
	public static final byte STATE_FADE = 13;
	public static final byte STATE_COVER = 11;
	public static final byte STATE_LOADING = 2;
	public static final byte STATE_MENU = 4;
	public static final byte STATE_PLAY = 5;
	public static final byte STATE_STAGE_INTRO = 7;
	public static final byte STATE_OPTIONS = 8;
	public static final byte STATE_HELP = 9;
	public static final byte STATE_GAME_OVER = 16;
	public static final byte KEY_RIGHT = 12;
	public static final byte KEY_SOFT_LEFT = 17;
	public static final byte KEY_SOFT_RIGHT = 18;
	public static final byte KEY_SELECT = 19;
	public static final byte STATE_NAME_ENTRY = 15;
	public static final byte KEY_UP = 11;
	public static final byte STATE_RANKING = 14;
	public static final byte STATE_PAUSE = 17;
	public static final byte STATE_WIN = 12;
	
	public static boolean soundEnabled=false;
	/**
	 * While above zero, damagePlayer ignores every hit.
	 */
	public static byte bombTime;
	/**
	 * Frames left in the current fade; drawFade counts it down from 10 and applies returnState
	 * when it reaches 0.
	 */
	public byte transitionTime=(byte)0;
	/**
	 * Bit 0 draws vertical bars and bit 1 horizontal bars; startTransition picks 1, 2 or 3.
	 */
	public byte fadeDirection=(byte)1;
	public static byte hpTrail=(byte)0;

	public static byte frameCounter=0;
	
	/**
	 * Position 0 to 2 in nameChars that the next chosen letter fills.
	 */
	byte nameCursor;
	/**
	 * Selected grid cell 0 to 27: 0-25 are A-Z, 26 is the underscore and 27 is the back entry.
	 */
	byte letterIndex;

	public static Sprite2[] particles=new Sprite2[40];
	/**
	 * Fixed pools in which a null slot is free; addEnemy and addBullet fill the first null slot.
	 */
	public static Enemy[] enemies=new Enemy[20];
	
	public Font font;

	public static byte bombs=(byte)3;
	public static byte enemyShotCount = (byte)0;
	public static byte enemyCount = (byte)0;
	public static byte bulletCount = (byte)0;
	public static byte playerShotCount = (byte)0;
	public static int score=0;
	
	/**
	 * Lets menu entry 1 resume play; setState clears it on win and game over.
	 */
	public boolean menuItemEnabled=false;		

	protected boolean initialized = false;
	
	private static final int SCREEN_WIDTH  = 176;
	private static final int SCREEN_HEIGHT = 208;
	
	protected Image mainBackground = null;
	protected Image coverImage = null;
	private Image logoImage = null;
	protected Image menuItemImage = null;
	private Image optionImage = null;
	private Image rankImage = null;
	public static boolean autoFire = false;
	public static boolean bonusActive = false;
	
	/**
	 * Bit mask of keys held now: keyPressed sets bits and keyReleased clears them.
	 */
	int pressedKeys = 0;
	/**
	 * Copy of pressedKeys taken at each press; isKeyPressed clears a bit the first time it reads
	 * it, so one press is seen once.
	 */
	int keyState = 0;
	
	public static byte pressState=(byte)0;
	
	List helpList = null;
	Form helpForm = null;
	
	protected byte loadStep = (byte)0;
	private byte introStep = 0;
	private SpriteSheet menuSprite = null;
	protected byte menuCursor = (byte)0;
	
	public GameMIDlet midlet = null;
	
	/**
	 * Parallel to scores with six entries: the first five are stored and shown, and the sixth
	 * takes the newest result so sorting can place it.
	 */
	protected String[] playerNames = null;
	
	public static Bullet[] bullets=new Bullet[10];
	
	byte idleTicks;
	
	public static Sprite2[] sprites=new Sprite2[30];
	
	public static boolean playerActive = false;
	public static byte lives=(byte)0;
	public static Enemy player;
	
	private static Random random = new Random();
	
	protected int[] scores = null;
	
	/**
	 * Volatile so run sees the null written by stopThread and leaves its loop.
	 */
	private volatile Thread animThread;
	
	Player music = null;
	
	public static byte stage=(byte)0;
	
	private byte currentState = STATE_SPLASH;
	
	char[] nameChars;
	
	/**
	 * State that drawFade switches to once transitionTime reaches 0.
	 */
	public byte returnState;
	
	public static byte[][][] levelMap;
	
	long t;

	/**
	 * Loads the shared background and font, turns sound on, and falls back to six default names
	 * with falling scores when no stored ranking exists.
	 */
	public GameCanvas(GameMIDlet midlet)
	{
		this.midlet = midlet;
		
		mainBackground = loadImage("/mainback.png");	
		font= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		initialized = false;
		soundEnabled = true;
		
		if (!loadRanking())
		{
			playerNames = new String[] { "AAA", "AAA", "AAA", "AAA", "AAA", "AAA" };
			scores = new int[] { 30000, 20000, 10000, 5000, 2000, 1000 };
		}
		
		setState(STATE_SPLASH);
	}
	
	/**
	 * Stores a new enemy in the first null slot and counts it; when all 20 slots are taken the
	 * request is dropped.
	 */
	public static void addEnemy(int moveType, byte kind)
	{
		for (int i = 0; i < enemies.length; i++)
		{
			if (enemies[i] == null)
			{
				enemies[i] = new Enemy(moveType, kind);
				enemyCount++;
				return;
			}
		}
	}
	
	/**
	 * Same first-free-slot rule as addEnemy over the 10 bullet slots; with none free, nothing is
	 * added.
	 */
	public static void addBullet(int x, int y, int kind, int value)
	{
		for (int i = 0; i < bullets.length; i++)
		{
			if (bullets[i] == null)
			{
				bullets[i] = new Bullet(x, y, kind, value);
				bulletCount++;
				return;
			}
		}
	}
	
	public static void addScore(int points)
	{
		score += points;
	}

	/**
	 * Each call makes a new thread the current animThread, and an older thread whose reference was
	 * replaced leaves run at its next loop check.
	 */
	public synchronized void startThread()
	{
		animThread = new Thread(this);
		animThread.start();
	}
	
	/**
	 * From the help list, BACK returns to this canvas and any other command opens a form with the
	 * selected topic's title and text; OK on that form goes back to the list. Each screen is set
	 * to null when left, so showHelp rebuilds the list next time.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if (displayable == helpList)
		{
			if (command.getCommandType() == Command.BACK)
			{
				midlet.display.setCurrent(this);
				helpList = null;
			}
			else
			{
				helpForm = new Form(GameData.getTextList(GameData.helpTitles)[helpList.getSelectedIndex()]);
				helpForm.append(GameData.getTextList(GameData.helpTexts)[helpList.getSelectedIndex()]);
				helpForm.addCommand(new Command(GameData.getText(16), Command.OK, 1));
				helpForm.setCommandListener(this);
				midlet.display.setCurrent(helpForm);
			}
		}
		else if (displayable == helpForm && command.getCommandType() == Command.OK)
		{
			midlet.display.setCurrent(helpList);
			helpForm = null;
		}
	}
	
	/**
	 * Creates and prefetches a MIDI player for /sound.mid without starting it; resumeMusic starts
	 * it. Exceptions are swallowed, so if creation fails music keeps its previous value, null on
	 * first use.
	 */
	protected void playMidi()
	{
		try
		{
			InputStream inputStream = this.getClass().getResourceAsStream("/sound.mid");
			music = Manager.createPlayer(inputStream, "audio/midi");
	
			music.realize();
			music.prefetch();
			
			inputStream.close();
				
			inputStream = null;
	
		}catch (Exception e){}
	}

	/**
	 * Draws one wipe frame per call: bars are 2 px thick, repeat every 16 px, and their offset (10
	 * - transitionTime) * 2 grows from 0 to 18. At transitionTime 7 the vertical bars sit at x 6,
	 * 22, 38 and so on. When the count is 0, nothing is drawn and returnState is applied.
	 */
	protected void drawFade(Graphics g)
	{
		if(transitionTime == 0)
		{
			setState(returnState);
			return;
		}			
		
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0x000000);
		
		// vertical bars
		if (((fadeDirection & 1) == 1))
		{
			// 11 bars at 16 px spacing span the 176 px width, and the 13 rows below span the 208
			// px height.
			for (int i = 0; i < 11; ++i)
			{
				g.fillRect(((10 - transitionTime) * 2) + 16 * i, 0, 2, SCREEN_HEIGHT);
			}
		}

		// horizontal bars
		if(((fadeDirection >> 1) & 1) == 1)
		{
			for (int i = 0; i < 13; ++i)
			{
				g.fillRect(0, ((10 - transitionTime) * 2) + 16 * i, SCREEN_WIDTH, 2);
			}
		}
		
		transitionTime--;
	}
	
	/**
	 * Any key recorded since the last input reset goes to the menu and releases the cover image;
	 * otherwise the image is loaded on first use and drawn with the blinking prompt.
	 */
	protected void drawCover(Graphics g)
	{
		if (this.keyState != 0)
		{
			setState(STATE_MENU);
			
			coverImage = null;
			return;
		}
		
		if (coverImage == null)
		{
	    	coverImage = loadImage("/cover.png");
		}
		
	    if (coverImage != null)
	    {
	    	g.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    }
	    
		// True when frameCounter is 0 or 1, so the prompt shows for two frames of every four.
		if (((int)frameCounter / 2) == 0)
		{
			g.setColor(0x00FF00);
		
			g.drawString(GameData.getText(6), SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	/**
	 * Shows the w-by-h region at (imgX, imgY) of img at screen (x, y): it clips to the target
	 * rectangle and shifts the image so that region lands inside it. The clip stays set
	 * afterwards.
	 */
	public static void drawImageClipped(Graphics g, Image img, int imgX, int imgY, int w, int h, int x, int y)
	{
		g.setClip(x, y, w, h);
		g.drawImage(img, x - imgX, y - imgY, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Grid cells are placed at column i % 7 with 22 px steps and row i / 7 with 30 px steps. So
	 * cell 9, the letter J, lands at x 15 + 2 * 22 = 59 and y 50 + 30 = 80. The selected cell is
	 * drawn white and the rest orange.
	 */
	protected void drawNameEntry(Graphics g)
    {
		g.drawImage(mainBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		g.setColor(0xFF9D11);
		int cx = 15;
		int cy = 15;

		g.drawString(GameData.getText(21), cx, cy, Graphics.TOP | Graphics.LEFT);

		// the character under the cursor blinks
		for (int i = 0; i < 3; ++i)
		{
			if(i != nameCursor || ((frameCounter % 2) == 0))
			{
				g.drawChar(nameChars[i], cx + 85 + (i * 15), cy, Graphics.TOP | Graphics.LEFT);
			}
		}

		// 26 letters, '_' and the back entry in a 7-column grid
		for (int i = 0; i < 28; ++i)
		{
			if (i == letterIndex)
			{
				g.setColor(0xFFFFFF);
			}

			switch (i)
			{
				case 26:
					g.drawChar('_', cx + (i % 7) * 22, cy + 35 + (i / 7) * 30, Graphics.TOP | Graphics.LEFT);
					break;
				case 27:
					// The back entry is a string and starts 6 px left of the letter column.
					g.drawString("\u540E\u9000", 9 + (i % 7) * 22, 50 + (i / 7) * 30, Graphics.TOP | Graphics.LEFT);
					break;
				default:
					g.drawChar((char)('A' + i), 15 + (i % 7) * 22, 50 + (i / 7) * 30, Graphics.TOP | Graphics.LEFT);
					break;
			}

			if (i == letterIndex)
			{
				g.setColor(0xFF9D11);
			}
		}
		
		g.setColor(0xFFFF00);
		
		g.drawString("\u9009\u62E9", 12, SCREEN_HEIGHT - 8, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("\u786E\u5B9A", SCREEN_WIDTH - 12, SCREEN_HEIGHT - 8, Graphics.BOTTOM | Graphics.RIGHT);
	}
	
	/**
	 * Counts frames through the two-logo splash: step 0 draws the first logo centred on white,
	 * step 25 draws the second near the top, and the steps between draw nothing. A key or step 50,
	 * about five seconds at the target frame rate, resets the step and moves on to the cover.
	 */
	protected final void drawIntro(Graphics g)
	{
	    if (keyState != 0 || pressedKeys != 0 || introStep == 50)
		{
	    	if (logoImage != null)
			{
				logoImage = null;
				System.gc();
			}
	    	
    		introStep = 0;
	    	setState(STATE_COVER);
			return;
		}
	    	
		switch (introStep)
		{
			case 0:
			{
			 logoImage = loadImage("/logo_0.png");
			   
			 g.setColor(0xFFFFFF);
			 g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			 g.drawImage(logoImage, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
			 
			 logoImage = null;
			}
			break;
			
			case 25:
			{
	    	 logoImage = loadImage("/logo_1.png");
			   
			 g.setColor(0xFFFFFF);
			 g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			 g.drawImage(logoImage, SCREEN_WIDTH / 2, 20, Graphics.TOP | Graphics.HCENTER);
			 
			 logoImage = null;
			}
			break;
			
			default:
			{
			}
		}
		
	    introStep++;
	}
	
	/**
	 * Loads the menu images on first use and draws six entries 30 px apart starting at y 20. The
	 * highlight from menuitem.png goes on the cursor row; frameCounter % 2 picks which 35 px band
	 * of that image shows, so it alternates each frame.
	 */
	protected final void drawMenu(Graphics g)	    	
    {
    	if (menuItemImage == null)
    		menuItemImage = loadImage("/menuitem.png");
    	
    	if(menuSprite==null)
    		menuSprite=new SpriteSheet("/menu.png", 7, 0, 0);
    	
    	g.drawImage(mainBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

    	for (int i = 0; i < 6; ++i)
    	{
    		// greyed-out "continue" entry
    		if (i == 1 && !menuItemEnabled)
    		{
    			menuSprite.drawFrame(6, g, 60, 53);
    		}
    		else
    		{
    			menuSprite.drawFrame(i, g, 60, 20 + i * 30);
    		}
    	}

    	drawImageClipped(g, menuItemImage, 0, ((frameCounter % 2) * 35), 115, 35, 15, 8 + menuCursor * 30);
    }
	
	protected final void drawOptions(Graphics g)
    {
		// The soft keys and OK leave the screen. Left turns sound on and right turns it off,
		// matching the labels at x 70 and 106.
		if (this.isKeyPressed(KEY_SOFT_LEFT) || this.isKeyPressed(KEY_SOFT_RIGHT) || this.isKeyPressed(KEY_OK) )
		{
			setState(STATE_MENU);
			
			return;
		}
		else if (this.isKeyPressed(KEY_LEFT))
		{
	        soundEnabled = true;
		}
		else if (this.isKeyPressed(KEY_RIGHT))
		{
	        soundEnabled = false;
		}
		// clearInput also forgets held keys, so holding left or right counts only once.
		clearInput();
		
		if (optionImage == null)
		{
	    	optionImage = loadImage("/option.png");
		}

		g.drawImage(optionImage, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
		
		g.setColor(0xFFFF00);
		
		g.drawString(GameData.getText(17), 88, 75, Graphics.TOP | Graphics.HCENTER);

		// White marks the current sound choice and grey the other.
		g.setColor(soundEnabled == true ? 0xFFFFFF : 0x888888);

		g.drawString(GameData.getText(25), 70, 105, Graphics.TOP | Graphics.HCENTER);

		g.setColor(soundEnabled == false ? 0xFFFFFF : 0x888888);

		g.drawString(GameData.getText(26), 106, 105, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * Draws only the first five of the six entries, rank number at the left and score
	 * right-aligned at x 151.
	 */
	protected void drawRanking(Graphics g)
	{
		if (isKeyPressed(KEY_SOFT_RIGHT) || isKeyPressed(KEY_SOFT_LEFT) || isKeyPressed(KEY_OK))
		{
			setState(STATE_MENU);
			
			return;
		}
		
		if (rankImage == null)
		{
	    	rankImage = loadImage("/rank.png");
		}

	    g.drawImage(mainBackground, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);

		g.drawImage(rankImage, 20, 10, Graphics.TOP | Graphics.LEFT);

		g.setColor(0xFFFFFF);
		
		for (int i = 0; i < 5; ++i)
		{
			// Appending an empty string turns the number into text.
			g.drawString(new StringBuffer().append(i + 1).append("").toString(), 28, 65 + i * 25, Graphics.TOP | Graphics.LEFT);

			g.drawString(playerNames[i], 57, 65 + i * 25, Graphics.TOP | Graphics.LEFT);
			
			g.drawString(new StringBuffer().append(scores[i]).append("").toString(), 151, 65 + i * 25, Graphics.TOP | Graphics.RIGHT);
		}
	}
	
	/**
	 * Only a playing player is stopped and reset to the start; a missing or stopped one is left as
	 * is, and media errors are ignored.
	 */
	public void rewindMusic(){
		if(this.music==null){
			return;
		}else if(this.music.getState()==Player.STARTED){
			try{
				this.music.stop();
				this.music.setMediaTime(0);

				}catch(MediaException e){
				}
			}
		}
	
	/**
	 * Subtracts damage, then applies the stage-3 pair rule, then death or a shield refresh. For
	 * the pair, enemies[0] at 700 and enemies[1] at 600 sum to 1300, which triggers it.
	 * bonusActive is then cleared so it fires once, and both get state 6. A kill awards the
	 * enemy's maxHealth as score and may drop an item.
	 */
	public static void damageEnemy(Enemy enemy, byte damage)
	{
		enemy.health -= damage;
		
		// on stage 3 the paired enemies fall together, once, when their combined hp is low enough
		if (bonusActive && stage == 3 && enemies[0].health + enemies[1].health <= 1300)
		{
			bonusActive = false;
			addScore(enemies[0].maxHealth);
			enemies[0].state = 6;
			enemies[1].state = 6;
		}
		
		if (enemy.health <= 0)
		{
			addScore(enemy.maxHealth);
			enemy.state = 6;
			dropItem(enemy);
		}
		else if (enemy.shield == 0)
		{
			// shield restarts only once it has run down to 0, so rapid hits do not extend it.
			enemy.shield = 6;
		}
	}
	
	public static byte getReloadFrames(int kind, int moveType)
	{
		int limit;
		
		switch (kind)
		{
			// Kinds 0-2 give 4, 3-4 give 7, 5-7 give 9, and any other value, negatives included,
			// gives 15.
			case 0:
			case 1:
			case 2:
				limit = 4;
				break;
			case 3:
			case 4:
				limit = 7;
				break;
			case 5:
			case 6:
			case 7:
				limit = 9;
				break;
			default:
				limit = 15;
				break;
		}
		
		return (byte)limit;
	}
	
	/**
	 * Rolls a drop by enemy kind and spawns it with addBullet at the enemy's position, so a drop
	 * is lost when the bullet pool is full. Kinds 0-4 drop about 3 * kind percent of the time, so
	 * kind 0 gives nothing and kind 4 about 12 %, with value 200 + 100 * kind. Kind 6 gives item 0
	 * in 1 of 10 rolls and item 1 in 2 of 10.
	 */
	public static void dropItem(Enemy enemy)
	{
		switch (enemy.kind)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				if (randomBits() % 100 < 3 * enemy.kind)
				{
					addBullet(enemy.posX, enemy.posY, 4, 200 + enemy.kind * 100);
				}
				break;
				
			case 5:
				if (randomBits() % 4 == 0)
				{
					addBullet(enemy.posX, enemy.posY, 5, 0);
				}
				break;
				
			case 6:
				switch (randomBits() % 10)
				{
					case 0:
						addBullet(enemy.posX, enemy.posY, 0, 0);
						return;
					case 1:
					case 2:
						addBullet(enemy.posX, enemy.posY, 1, 0);
						return;
					default:
						return;
				}
				
			case 7:
				if (randomBits() % 3 == 0)
				{
					addBullet(enemy.posX, enemy.posY, 6, 0);
				}
				break;
				
			case 8:
				// This case always drops, and the kind alternates between 3 and 2 with the parity
				// of frameCounter.
				addBullet(enemy.posX, enemy.posY, frameCounter % 2 == 0 ? 3 : 2, 0);
				break;
				
			default:
				break;
		}
	}
	
	// non-negative random number
	public static int randomBits()
	{
		// Shifting left and then unsigned right clears the sign bit, giving 0 to 2^31 - 1, so a
		// later % n lands in 0 to n - 1.
		return random.nextInt() << 1 >>> 1;
	}
	
    /**
     * Inclusive at both ends and expects max >= min: randomInRange(2, 5) computes randomBits() % 4
     * + 2, which is 2 to 5.
     */
    public static int randomInRange(int min, int max)
    {
        return (randomBits() % (max - min + 1)) + min;
    }
    
	public final byte getCurrentState()
	{
		return currentState;
	}

	/**
	 * Hiding the canvas always drops to the menu; leaving play also puts the cursor on entry 1.
	 */
	protected void hideNotify()
	{
		if (getCurrentState() == STATE_PLAY)
		{
			menuCursor = (byte)1;
		}
		
		setState(STATE_MENU);
	}
	
	// a key counts once from keyState, then stays pressed while held in pressedKeys
	public boolean isKeyPressed(byte key)
	{
	   // Example: KEY_OK tests bit 14, mask 0x4000. Reading clears only the keyState bit; held
	   // bits are cleared by keyReleased or clearInput.
	   if ((keyState >>> key & 1) == 1) 
	   {
		   keyState = keyState & ~(1 << key);
		    return true;
		}

	    if ((pressedKeys >>> key & 1) == 1)
	    {
		return true;
	   }

	    return false;
	}
	
	public abstract void updateGame();
	
	/**
	 * Handles one key event on the menu; clearInput at the end means a held key moves the cursor
	 * only once.
	 */
	private void moveMenuSelection()
	{
		if (isKeyPressed(KEY_OK) || isKeyPressed(KEY_SOFT_LEFT))
		{
		    activateMenuItem();
		}
		else if (isKeyPressed(KEY_UP))
		{
		    // The cursor wraps at both ends of GameData.menuTexts.
		    menuCursor--;
		    if (menuCursor < (byte)0)
		    {
				menuCursor = (byte)(GameData.menuTexts.length - 1);
		    }
		}
		else if (isKeyPressed(KEY_DOWN))
		{
		    menuCursor++;
		    if (menuCursor == ((byte)GameData.menuTexts.length))
			{
				menuCursor = (byte)0;
		    }
		}

		clearInput();
    }
	
    /**
     * SOFT_LEFT, SELECT or bit 5, set by the 5 key, confirm the selected cell. A letter or '_' is
     * written at nameCursor, which then advances up to 2; the back entry moves the cursor left
     * without erasing anything.
     */
    protected void editName()
    {
        if (isKeyPressed(KEY_SOFT_LEFT) || isKeyPressed(KEY_SELECT) || isKeyPressed((byte)5))
        {
            switch (letterIndex)
            {
                case 26:
                    nameChars[nameCursor] = '_';
                    if (nameCursor < 2)
                    {
                        nameCursor++;
                    }
                    break;
                case 27:
                    if (nameCursor > 0)
                    {
                        nameCursor--;
                    }
                    break;
                default:
                    nameChars[nameCursor] = (char)('A' + letterIndex);
                    if (nameCursor < 2)
                    {
                        nameCursor++;
                    }
                    break;
            }
        }
        else if (isKeyPressed(KEY_SOFT_RIGHT))
        {
            // setState(STATE_RANKING) does not touch nameChars, so it is still intact when copied.
            // The entry goes into the sixth slot, which saveRanking sorts in but never writes.
            setState(STATE_RANKING);
            
            playerNames[playerNames.length - 1] = String.valueOf(nameChars);
            scores[scores.length - 1] = score;
            saveRanking();
            
            nameChars = null;
        }
        else if (isKeyPressed(KEY_LEFT))
        {
            // Left and right step one cell.
            letterIndex--;
            if (letterIndex < 0)
            {
                letterIndex = 27;
            }
        }
        else if (isKeyPressed(KEY_RIGHT))
        {
            letterIndex++;
            if (letterIndex >= 28)
            {
                letterIndex = 0;
            }
        }
        else if (isKeyPressed(KEY_UP))
        {
            // Up and down move a whole row of the 7-column, 28-cell grid
            // and wrap modulo 28: moving up from index 3 gives 24.
            letterIndex -= 7;
            if (letterIndex < 0)
            {
                letterIndex += 28;
            }
        }
        else if (isKeyPressed(KEY_DOWN))
        {
            letterIndex += 7;
            if (letterIndex >= 28)
            {
                letterIndex -= 28;
            }
        }
        
        clearInput();
    }
    
	/**
	 * Sets held bits, copies the whole mask into keyState, then calls the handler for menu, play
	 * or name entry; other screens read keys from their draw methods each frame. Because keyState
	 * takes every held bit, a key still held from before also reads as freshly pressed once.
	 */
	protected void keyPressed(int keyCode)
    {
        // Digits use bits 0-9, star 15, pound 16, and key codes -6, -7, -5 use bits 17, 18, 19,
        // which KEY_SOFT_LEFT, KEY_SOFT_RIGHT and KEY_SELECT read.
        switch (keyCode)
        {
           case -7: pressedKeys |= 1<<18; break;
           case -6: pressedKeys |= 1<<17; break;
           case -5: pressedKeys |= 1<<19; break;
           case Canvas.KEY_POUND: pressedKeys |= 1<<16; break;
           case Canvas.KEY_STAR: pressedKeys |= 1<<15; break;
           case Canvas.KEY_NUM0: pressedKeys |= 1; break;
           case Canvas.KEY_NUM1: pressedKeys |= 1<<1; break;
           case Canvas.KEY_NUM2: pressedKeys |= 1<<2; break;
           case Canvas.KEY_NUM3: pressedKeys |= 1<<3; break;
           case Canvas.KEY_NUM4: pressedKeys |= 1<<4; break;
           case Canvas.KEY_NUM5: pressedKeys |= 1<<5; break;
           case Canvas.KEY_NUM6: pressedKeys |= 1<<6; break;
           case Canvas.KEY_NUM7: pressedKeys |= 1<<7; break;
           case Canvas.KEY_NUM8: pressedKeys |= 1<<8; break;
           case Canvas.KEY_NUM9: pressedKeys |= 1<<9; break;
        }

        // Game actions add a second bit, so one key can set both a digit bit and a direction bit.
        // LEFT is bit 10, UP 11, RIGHT 12, DOWN 13, FIRE 14.
        switch (this.getGameAction(keyCode))
        {
            case Canvas.UP:
                pressedKeys |= 1<<11;
                break;

            case Canvas.LEFT:
                pressedKeys |= 1<<10;
                break;

            case Canvas.RIGHT:
                pressedKeys |= 1<<12;
                break;

            case Canvas.DOWN:
                pressedKeys |= 1<<13;
                break;

            case Canvas.FIRE:
                pressedKeys |= 1<<14;
                break;
        }

    	keyState = pressedKeys;
	
		switch (getCurrentState())
		{
			case STATE_MENU:
			{
				moveMenuSelection();
			}break;
			
			case STATE_PLAY:
			{
				updateGame();
			}break;
			
			case STATE_NAME_ENTRY:
			{
				editName();
			}break;
		}   
    }
	
	/**
	 * Clears the bits keyPressed set but leaves keyState alone, so a press not yet read still
	 * counts once after release.
	 */
	protected void keyReleased(int keyCode)
    {
		switch (keyCode)
        {
           case -7: pressedKeys &= ~(1<<18); break;
           case -6: pressedKeys &= ~(1<<17); break;
           case -5: pressedKeys &= ~(1<<19); break;
           case Canvas.KEY_POUND: pressedKeys &= ~(1<<16); break;
           case Canvas.KEY_STAR: pressedKeys &= ~(1<<15); break;
           case Canvas.KEY_NUM0: pressedKeys &= ~1; break;
           case Canvas.KEY_NUM1: pressedKeys &= ~(1<<1); break;
           case Canvas.KEY_NUM2: pressedKeys &= ~(1<<2); break;
           case Canvas.KEY_NUM3: pressedKeys &= ~(1<<3); break;
           case Canvas.KEY_NUM4: pressedKeys &= ~(1<<4); break;
           case Canvas.KEY_NUM5: pressedKeys &= ~(1<<5); break;
           case Canvas.KEY_NUM6: pressedKeys &= ~(1<<6); break;
           case Canvas.KEY_NUM7: pressedKeys &= ~(1<<7); break;
           case Canvas.KEY_NUM8: pressedKeys &= ~(1<<8); break;
           case Canvas.KEY_NUM9: pressedKeys &= ~(1<<9); break;
        }

        switch (this.getGameAction(keyCode))
        {
            case Canvas.UP:
            	pressedKeys &= ~(1<<11);
                break;

            case Canvas.LEFT:
            	pressedKeys &= ~(1<<10);
                break;

            case Canvas.RIGHT:
            	pressedKeys &= ~(1<<12);
                break;

            case Canvas.DOWN:
            	pressedKeys &= ~(1<<13);
                break;

            case Canvas.FIRE:
            	pressedKeys &= ~(1<<14);
                break;
        }
	}

	/**
	 * Returns null on any failure instead of throwing.
	 */
	public static final Image loadImage(String path)
	{
		Image img = null;
		
		try
		{
			img = Image.createImage(path);
		}catch(Exception e){}
		
		return img;
	}
	
	/**
	 * Reads five name and score pairs in the order saveRanking writes them, into six-slot arrays.
	 * It returns true whenever a record exists, even if reading stops partway; slots not reached
	 * stay null with score 0.
	 */
	protected boolean loadRanking()
	{
		byte bytes[] = GameData.accessRecord(true, null, "rank");

		if (bytes != null)
		{
			playerNames = new String[6];
			scores = new int[6];
			
			try 
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(bais);
				
				for (int i = 0; i < (playerNames.length - 1); ++i)
				{
					playerNames[i] = dis.readUTF();
					scores[i] = dis.readInt();
				}
				
				bais.close();
				dis.close();
				
			}catch (Exception e){}
				
			return true;
		}
		
		return false;
	}
	
	/**
	 * Entry 0 restarts from stage 0 through loading, and entry 1 resumes play only while
	 * menuItemEnabled. Entries 2-4 open ranking, help and options, and entry 5 stops the animation
	 * loop and exits.
	 */
	private void activateMenuItem()
    {
		switch (menuCursor)
		{
			case 0:
			{
				stage = (byte)0;
				setState(STATE_LOADING);
				
			}break;
			
			case 1:
			{
				if (menuItemEnabled)
				{
					setState(STATE_PLAY);
				}
				
			}break;
			
			case 2:
			{
				setState(STATE_RANKING);
				
			}break;
			
			case 3:
			{
				setState(STATE_HELP);
				
			}break;
			
			case 4:
			{
				setState(STATE_OPTIONS);
				
			}break;
			
			case 5:
			{
				stopThread();
				midlet.quit();
				
			}
		}
    }
	
	/**
	 * Starts playback unless already playing; playMidi must have created music first.
	 */
	public void resumeMusic()
	{	
		if (music.getState() != Player.STARTED)
		{	
			try
			{
				this.music.start();
		
			}catch(MediaException e){}
		}
	}
	
	/**
	 * A surviving hit sets shield to 9; a fatal one clamps health to 0, sets state 6 and clears
	 * playerActive.
	 */
	public static void damagePlayer(byte damage)
	{
		// Damage is ignored entirely while a bomb is running.
		if (bombTime > 0)
		{
			return;
		}
		
		player.health -= damage;
		
		if (player.health > 0)
		{
			player.shield = 9;
		}
		else
		{
			player.health = 0;
			player.state = 6;
			playerActive = false;
		}
	}
	
	/**
	 * Drops the images that load on first use so they are reloaded when next needed;
	 * mainBackground is kept.
	 */
	private void releaseMenuImages()
	{
		menuItemImage = null;
		menuSprite = null;
		optionImage = null;
		rankImage = null;
	}
	
	/**
	 * Forgets pending and held keys alike; a key still down registers again only on a new press.
	 */
	public final void clearInput()
	{
		keyState = 0;
		pressedKeys = 0;
	}
	
	/**
	 * Loops until stopThread or a later startThread replaces animThread. Each pass advances
	 * frameCounter and repaints only while the canvas is shown, then waits out the rest of 100 ms.
	 * A 30 ms paint waits 70 ms, while a 120 ms paint only yields. stopThread does not notify, so
	 * a stop takes effect after the current wait.
	 */
	public void run()
	{
		Thread currentThread = Thread.currentThread();
	
		while (currentThread == animThread)
		{
			 try
			 {
		   	 	 // frameCounter cycles 0, 1, 2, 3 and back. So frameCounter / 2 == 0 holds in two frames of four, and
		   	 	 // frameCounter % 2 alternates every frame.
		   	 	 frameCounter = (byte)((frameCounter >= (byte)3) ? (byte)0 : ++frameCounter);	
					
				t = System.currentTimeMillis();
				 
		   	 	if (this.isShown())
				{
				 this.repaint();
				 this.serviceRepaints();
				}
				 t = System.currentTimeMillis() - t;
				 
				// aim for one frame every 100 ms
		   	 	if (t < 100)
		   	 	{
					synchronized (this)
					{
						this.wait(100 - t);
					}
		   	 	}
		   	 	else
		   	 	{
		   	 		Thread.yield();
		   	 	}

			 }catch (Exception e){}
		}
	}
	
	/**
	 * Sorts all six entries by score, then stores only the top five, so the lowest, old or new,
	 * drops out of the record. Any exception skips the save.
	 */
	protected void saveRanking()
	{
		sortRanking(0, playerNames.length - 1);
		
		try 
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
				
			for (int i = 0; i < playerNames.length - 1; ++i)
			{
				dos.writeUTF(playerNames[i]);
				dos.writeInt(scores[i]);
			}
			
			GameData.accessRecord(false, baos.toByteArray(), "rank");
				
			dos.close();
			baos.close();
		}catch (Exception e){}
	}
	
	public final void startTransition(byte state)
	{
		// STATE_FADE is set directly, not through setState, so music and input stay untouched until
		// drawFade applies returnState.
		currentState = STATE_FADE;
		returnState = state;
		transitionTime = 10;
		// randomBits() % 3 + 1 is 1, 2 or 3: vertical bars, horizontal bars or both.
		fadeDirection = (byte)((randomBits() % 3) + 1);
	}

	/**
	 * Every change except into play rewinds music when sound is on, and name entry starts from
	 * three underscores with cursor and grid at 0. Input is cleared last so the key that caused
	 * the change does not carry into the new state.
	 */
	public final void setState(byte state)
	{
		currentState = state;
		
		switch (currentState)
		{
			case STATE_PLAY:
				break;
			default:
				if (soundEnabled)
				{
					rewindMusic();
				}
				break;
		}
		
		switch (currentState)
		{
			// The win and game-over screens disable menu entry 1.
			case STATE_WIN:
			case STATE_GAME_OVER:
				menuItemEnabled = false;
				break;
			case STATE_NAME_ENTRY:
				nameChars = new char[] { '_', '_', '_' };
				nameCursor = 0;
				letterIndex = 0;
				break;
			default:
				break;
		}
		clearInput();
	}
	
	/**
	 * Builds the help topic list once, puts it on the display in place of the canvas, and sets the
	 * menu state so BACK returns to the menu.
	 */
	protected final void showHelp()
	{
		if (helpList == null)
		{
			helpList = new List(GameData.getText(4), List.IMPLICIT);
			
			for (int i = 0; i < GameData.getTextList(GameData.helpTitles).length; ++i)
			{
				helpList.append(GameData.getTextList(GameData.helpTitles)[i], null);
			}
			
			helpList.addCommand(new Command(GameData.getText(16), Command.BACK, 1));
			helpList.addCommand(new Command(GameData.getText(19), Command.OK, 1));
			helpList.setCommandListener(this);
		}
		
		midlet.display.setCurrent(helpList);
		setState(STATE_MENU);
	}

	// quicksort, highest score first
	protected void sortRanking(int l, int r) {
		int i = l;
		int j = r;
		int k = scores[i];
		
		while (i < j) {
			while (scores[i] > k) {
				i++;
			}
			while (scores[j] < k) {
				j--;
			}
			if (i <= j) {
				int n = scores[i];
				scores[i] = scores[j];
				scores[j] = n;
				String m = playerNames[i];
				playerNames[i] = playerNames[j];
				playerNames[j] = m;
				i++;
				j--;
			}
		}
		if (j > l) {
			sortRanking(l, j);
		}
		if (i < r) {
			sortRanking(i, r);
		}
	}
	
	// integer square root, one result bit per step
	public static int isqrt(int x)
	{
		int bit = 0x8000;
		int root = 0;
		int square = 0;
		
		for (int shift = 15; shift >= 0; shift--)
		{
			int trial = square + (root << shift + 1) + (bit << shift);
			
			if (trial <= x)
			{
				root |= bit;
				square = trial;
			}
			
			bit >>= 1;
		}
		
		return root;
	}
	
	public synchronized void stopThread()
	{
		// Clearing animThread is the only stop signal; run checks it once per frame.
		animThread = null;
	}
	
	/**
	 * Unlike rewindMusic, this keeps the playback position so resumeMusic continues from it.
	 */
	public void pauseMusic()
	{
		if (music == null)
		{
			return;
		}
		else if (music.getState() == Player.STARTED)
		{
			try
			{
				music.stop();
		
			}catch(MediaException e){}
		}
	}
}
