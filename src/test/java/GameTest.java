/*
 * Plays the real game through key presses and painted frames on the headless phone that Phone sets
 * up, checking states, fields and pixel colours. Each test starts from a new canvas on the splash
 * screen, and reuses the running MIDlet. Frames advance only when a test paints them, so the frame
 * counts in the tests measure game time exactly. Most tests reach play through Phone.newGame or
 * quietGame, then change static GameCanvas fields directly to stage one rule at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each thing a player does, driven by the phone's keys. */
public class GameTest {

	@Before
	public void startPhone() throws Exception {
		// Starts the MIDlet only if it is not running, and stops its own animation thread.
		Phone.start();
		// A new canvas begins on the splash, with nothing loaded.
		Phone.fresh();
	}

	@Test
	public void startShowsLogosThenCoverThenMenu() {
		assertEquals(GameCanvas.STATE_SPLASH, Phone.canvas.getCurrentState());
		// The splash lasts 50 frames: logo_0 shows on the 1st, logo_1 by the 26th, and the cover
		// on the 51st.
		Phone.frames(1);
		assertEquals(0xC82828, Phone.pixel(88, 104)); // logo_0
		Phone.frames(25);
		assertEquals(0x2878C8, Phone.pixel(88, 60)); // logo_1
		Phone.frames(24);
		assertEquals(GameCanvas.STATE_SPLASH, Phone.canvas.getCurrentState());
		Phone.frames(1);
		assertEquals(GameCanvas.STATE_COVER, Phone.canvas.getCurrentState());

		// Setting frameCounter picks the phase of the blinking prompt: it is painted at one value
		// and not at the other.
		GameCanvas.frameCounter = 0;
		Phone.frames(1);
		assertEquals(0x280050, Phone.pixel(5, 5)); // cover
		assertTrue(Phone.painted(0x00FF00, 30, 104, 146, 120)); // "press any key"
		GameCanvas.frameCounter = 2;
		Phone.frames(1);
		assertFalse(Phone.painted(0x00FF00, 30, 104, 146, 120));

		// Any key leaves the cover, here key 1.
		Phone.press(Canvas.KEY_NUM1);
		Phone.frames(1);
		assertEquals(GameCanvas.STATE_MENU, Phone.canvas.getCurrentState());
	}

	@Test
	public void menuCursorWrapsAndOkOpensTheEntry() {
		Phone.canvas.setState(GameCanvas.STATE_MENU);
		// UP from the first entry wraps to 5, the last of the six menu entries.
		Phone.press(Phone.UP);
		assertEquals(5, Phone.canvas.menuCursor);
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.canvas.menuCursor);
		Phone.press(Phone.DOWN);
		// The cursor is now on entry 1.
		Phone.press(Phone.FIRE); // "continue" before any game
		assertEquals(GameCanvas.STATE_MENU, Phone.canvas.getCurrentState());
		Phone.press(Phone.DOWN);
		// The left soft key opens the entry just as FIRE does: entry 2 opens the ranking.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(GameCanvas.STATE_RANKING, Phone.canvas.getCurrentState());
	}

	@Test
	public void newGameLoadsShowsTheStageAndPlaysWithThreeLives() {
		Phone.canvas.setState(GameCanvas.STATE_MENU);
		Phone.press(Phone.FIRE);
		assertEquals(GameCanvas.STATE_LOADING, Phone.canvas.getCurrentState());
		Phone.frames(1);
		assertEquals(0xFFFFFF, Phone.pixel(40, 102)); // loading bar
		// Each until fails the test if the state is not reached within 60 frames.
		Phone.until(GameCanvas.STATE_STAGE_INTRO, 60);
		Phone.frames(1);
		assertEquals(0x1E3C78, Phone.pixel(88, 104)); // stage1
		Phone.until(GameCanvas.STATE_PLAY, 60);
		assertEquals(1, GameCanvas.stage);
		assertEquals(3, GameCanvas.lives);

		// A second new game, with the resources already loaded, goes to the fade without the
		// loading screen.
		Phone.canvas.setState(GameCanvas.STATE_MENU);
		Phone.canvas.menuCursor = 0;
		Phone.press(Phone.FIRE);
		Phone.frames(1);
		assertEquals(GameCanvas.STATE_FADE, Phone.canvas.getCurrentState()); // no second loading
	}

	@Test
	public void playerMovesInsideTheScreenFiresAndBombs() {
		Phone.quietGame();
		// One FIRE turns auto fire on: a shot comes on the next frame and a second one four frames
		// later.
		Phone.press(Phone.FIRE);
		Phone.frames(1);
		assertEquals(1, GameCanvas.playerShotCount);
		Phone.frames(4);
		assertEquals(2, GameCanvas.playerShotCount);
		Phone.press(Canvas.KEY_NUM5);
		assertFalse(GameCanvas.autoFire);

		Enemy player = GameCanvas.player;
		// Held for 40 frames, RIGHT and UP stop the player against the right and top limits, at x
		// 166..175 and y 21..30.
		Phone.canvas.keyPressed(Phone.RIGHT);
		Phone.canvas.keyPressed(Phone.UP);
		Phone.frames(40);
		Phone.canvas.keyReleased(Phone.RIGHT);
		Phone.canvas.keyReleased(Phone.UP);
		assertTrue(player.posX >= 166 && player.posX < 176);
		assertTrue(player.posY <= 30 && player.posY > 20);

		// A single enemy shot is placed in particles so the bomb has something to clear.
		GameCanvas.particles[0] = new Sprite2(100, 100, 0, 3, 180, 6);
		GameCanvas.enemyShotCount = 1;
		// Key 9 spends one of the three bombs, clears enemy shots on the next frame, and its time
		// runs out within 8 frames.
		Phone.press(Canvas.KEY_NUM9);
		assertEquals(2, GameCanvas.bombs);
		Phone.frames(1);
		assertEquals(0, GameCanvas.enemyShotCount);
		Phone.frames(7);
		assertEquals(0, GameCanvas.bombTime);

		// A hit of 5 leaves 15 of 20 health for the bar to show. Bomb icons are 18 px apart from x
		// = 5, so the third slot shows the background.
		GameCanvas.damagePlayer((byte) 5);
		Phone.frames(1);
		assertEquals(0xFF0027, Phone.pixel(37 + 44, 11)); // health bar, 15 x 3 px
		assertEquals(0x84080A, Phone.pixel(37 + 46, 11)); // the trailing dark strip
		assertEquals(0xA0A0A0, Phone.pixel(5 + 18 + 2, 195)); // the second of two bombs
		assertEquals(0x6E5028, Phone.pixel(5 + 36 + 2, 195)); // no third: front1 shows
	}

	@Test
	public void wavesMoveFireAreHitAndExplode() {
		Phone.newGame();
		// A large shield keeps the player alive while enemies fire.
		GameCanvas.player.shield = 100;
		Phone.frames(10);
		Enemy first = GameCanvas.enemies[0];
		// The enemy in slot 0 comes from the first row of stage 1's first wave, and that row's
		// third value is its kind.
		assertEquals(GameData.loadLevelMap(1)[0][1][2], first.kind);
		int x = first.posX;
		Phone.frames(1);
		assertTrue(first.posX < x);
		// Waits up to 100 frames for any enemy to fire.
		for (int i = 0; i < 100 && GameCanvas.enemyShotCount == 0; ++i) {
			Phone.frames(1);
		}
		assertTrue(GameCanvas.enemyShotCount > 0);

		// A small hit starts the hurt flash, which counts down one per frame, so it reads 5 one
		// frame later.
		GameCanvas.damageEnemy(first, (byte) 1);
		Phone.frames(1);
		assertEquals(5, first.shield); // the hurt flash runs
		int score = GameCanvas.score;
		// A kill adds the enemy's maxHealth to the score.
		GameCanvas.damageEnemy(first, (byte) 100);
		assertEquals(score + first.maxHealth, GameCanvas.score);
		// Five frames later the dying enemy is in state 0 and slot 0 holds a new enemy from the
		// wave.
		Phone.frames(5);
		assertEquals(0, first.state);
		assertNotSame(first, GameCanvas.enemies[0]);
	}

	@Test
	public void itemsDriftAndTakeEffectOnTouch() {
		Enemy player = Phone.quietGame();
		player.health = 5;
		// The big health item starts 20 px right of the player and drifts one pixel left per
		// frame, so within 16 frames it reaches the player: 5 + 10 = 15.
		GameCanvas.addBullet(player.posX + 20, player.posY, 0, 0);
		Phone.frames(1);
		assertEquals(0xFF0000, Phone.pixel(player.posX + 19, player.posY)); // bighp
		Phone.frames(15);
		assertEquals(15, player.health);
		assertEquals(0, GameCanvas.bulletCount);

		// The score item is drawn with drawFrame, as its sheet has three frames.
		GameCanvas.addBullet(20, 120, 4, 0);
		Phone.frames(1);
		assertEquals(0xFFD700, Phone.pixel(19, 120)); // score, a sheet of three frames
		Phone.emptyStage();

		int score = GameCanvas.score;
		// Kinds 1 to 6 appear at the player, one per frame, with value 500. Small health gives 15
		// + 4 = 19, addshot then addfire leave fire type 11 at level 1, speed goes from 5 to 6 and
		// bombs from 3 to 4.
		for (int kind = 1; kind <= 6; ++kind) {
			GameCanvas.addBullet(player.posX + 1, player.posY, kind, 500);
			Phone.frames(1);
		}
		assertEquals(19, player.health);
		assertEquals(11, player.bulletType); // addshot, then addfire
		assertEquals(1, player.pattern);
		assertEquals(score + 500, GameCanvas.score);
		assertEquals(6, player.velocityX);
		assertEquals(4, GameCanvas.bombs);
	}

	@Test
	public void shotsAndBodiesHurtUntilTheLastLifeIsLost() {
		Enemy player = Phone.quietGame();
		player.shield = 0;
		// The shooter is not in the enemies array: only its shot, fired at 180 degrees from 40 px
		// to the right, moves toward the player.
		Enemy shooter = new Enemy(1, (byte) 0);
		shooter.posX = player.posX + 40;
		shooter.posY = player.posY;
		shooter.fireAt(180);
		// The shot hits within 13 frames for 5 damage and is removed.
		Phone.frames(13);
		assertEquals(15, player.health);
		assertEquals(0, GameCanvas.enemyShotCount);

		// Ten frames let the 9-frame shield from that hit run out.
		Phone.frames(10);
		// An enemy body 20 px away touches the player for 5 damage. On the next frame the new
		// shield blocks a second hit.
		GameCanvas.addEnemy(1, (byte) 3);
		GameCanvas.enemies[0].posX = player.posX + 20;
		GameCanvas.enemies[0].posY = player.posY;
		Phone.frames(1);
		assertEquals(10, player.health);
		Phone.frames(1);
		assertEquals(10, player.health); // shielded

		Phone.emptyStage();
		// A lethal hit puts the player in state 6. Within 60 frames a life is gone and a new
		// player object walks in, in state 5.
		GameCanvas.damagePlayer((byte) 10);
		assertEquals(6, player.state);
		for (int i = 0; i < 60 && GameCanvas.lives == 3; ++i) {
			Phone.frames(1);
		}
		assertEquals(2, GameCanvas.lives);
		assertNotSame(player, GameCanvas.player);
		assertEquals(5, GameCanvas.player.state); // the next life walks in

		// On the last life with 0 points, the game-over screen reports a score too low for the
		// ranking.
		GameCanvas.lives = 1;
		GameCanvas.score = 0;
		GameCanvas.damagePlayer((byte) 20);
		Phone.until(GameCanvas.STATE_GAME_OVER, 100);
		Phone.frames(1);
		assertTrue(Phone.painted(0xFFFF00, 0, 150, 176, 165)); // "not in the ranking"
	}

	@Test
	public void stagesEndWithTheirBossesAndTheLastOneWithTheWinScreen() {
		Phone.newGame();
		int[] stageOfKind = new int[14];
		// Each frame the shield is renewed and every live enemy is killed, except kind 13.
		// stageOfKind[k] holds the last stage where kind k was alive.
		for (int frame = 0; frame < 5000 && Phone.canvas.getCurrentState() != GameCanvas.STATE_WIN; ++frame) {
			GameCanvas.player.shield = 2;
			for (int i = 0; i < GameCanvas.enemies.length; ++i) {
				Enemy enemy = GameCanvas.enemies[i];
				if (enemy != null && enemy.state == 1) {
					stageOfKind[enemy.kind] = GameCanvas.stage;
					if (enemy.kind == 13) {
						// Boss 13 always sits in slot 1, beside boss 12 in slot 0.
						assertSame(enemy, GameCanvas.enemies[1]);
						assertEquals(12, GameCanvas.enemies[0].kind);
					} else {
						// on stage 3 only boss 12 is shot: boss 13 falls with it
						GameCanvas.damageEnemy(enemy, (byte) 100);
					}
				}
			}
			Phone.frames(1);
		}
		assertEquals(GameCanvas.STATE_WIN, Phone.canvas.getCurrentState());
		// Kinds 9 to 13 are the bosses, seen on stages 1, 2, 2, 3 and 3.
		assertEquals("[1, 2, 2, 3, 3]", java.util.Arrays.toString(java.util.Arrays.copyOfRange(stageOfKind, 9, 14)));
		Phone.frames(1);
		assertEquals(0x00783C, Phone.pixel(5, 5)); // win
	}

	@Test
	public void nameEntrySavesTheRankingToTheRecordStore() throws Exception {
		Phone.newGame();
		GameCanvas.score = 99999;
		GameCanvas.lives = 1;
		GameCanvas.damagePlayer((byte) 20);
		Phone.until(GameCanvas.STATE_GAME_OVER, 100);
		// After 15 frames of game over, a key opens name entry, since 99999 points reach the
		// ranking.
		Phone.frames(15);
		Phone.press(Canvas.KEY_NUM1);
		Phone.frames(1);
		assertEquals(GameCanvas.STATE_NAME_ENTRY, Phone.canvas.getCurrentState());
		// The letter grid has rows of 7: RIGHT moves from A to B, and DOWN from B (1) to I (8).
		Phone.press(Phone.FIRE); // A
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE); // B
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // I
		// The right soft key saves the ranking and shows it.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(GameCanvas.STATE_RANKING, Phone.canvas.getCurrentState());
		// The top entry is stored first, as a UTF name followed by an int score.
		DataInputStream stored = new DataInputStream(new ByteArrayInputStream(GameData.accessRecord(true, null, "rank")));
		assertEquals("ABI", stored.readUTF());
		assertEquals(99999, stored.readInt());
	}

	@Test
	public void rankingIsReadFromTheRecordStoreOrDefaults() throws Exception {
		try {
			// With the store gone, the ranking falls back to its defaults, whose last slot holds
			// 1000.
			RecordStore.deleteRecordStore("rank");
		} catch (RecordStoreNotFoundException none) {
		}
		Phone.fresh();
		assertEquals(1000, Phone.canvas.scores[5]);
		// Slot 5 is the place for a new entry. saveRanking sorts it in and stores the ranking.
		Phone.canvas.playerNames[5] = "NEW";
		Phone.canvas.scores[5] = 25000;
		Phone.canvas.saveRanking();

		// On reload, 25000 ranks second, behind the top default, and the old 5000 moves down to
		// slot 4.
		Phone.fresh(); // the game started again
		assertEquals("NEW", Phone.canvas.playerNames[1]);
		assertEquals(25000, Phone.canvas.scores[1]);
		assertEquals(5000, Phone.canvas.scores[4]);
		Phone.canvas.setState(GameCanvas.STATE_RANKING);
		Phone.frames(1);
		assertEquals(0xC87800, Phone.pixel(22, 12)); // rank
		Phone.press(Phone.FIRE);
		Phone.frames(1);
		assertEquals(GameCanvas.STATE_MENU, Phone.canvas.getCurrentState());
	}

	@Test
	public void helpListShowsTopicsTextsAndGoesBack() throws Exception {
		Phone.canvas.setState(GameCanvas.STATE_MENU);
		Phone.canvas.menuCursor = 3;
		Phone.press(Phone.FIRE);
		Phone.frames(1);
		List list = Phone.canvas.helpList;
		// Help is an LCDUI List shown through the Display, so it is waited for on the phone's
		// event thread.
		assertTrue(Phone.shows(list));
		assertEquals(GameData.getText(4), list.getTitle());
		assertEquals(GameData.helpTitles.length, list.size());

		// Selecting topic 1 opens a form titled with that topic, holding the body text at the same
		// index.
		list.setSelectedIndex(1, true);
		Phone.canvas.commandAction(List.SELECT_COMMAND, list);
		Form form = Phone.canvas.helpForm;
		assertTrue(Phone.shows(form));
		assertEquals(list.getString(1), form.getTitle());
		assertEquals(GameData.getTextList(GameData.helpTexts)[1], ((StringItem) form.get(0)).getText());

		// OK on the form returns to the list, and BACK on the list returns to the canvas menu.
		Phone.canvas.commandAction(new Command("", Command.OK, 1), form);
		assertTrue(Phone.shows(list));
		Phone.canvas.commandAction(new Command("", Command.BACK, 1), list);
		assertTrue(Phone.shows(Phone.canvas));
		assertEquals(GameCanvas.STATE_MENU, Phone.canvas.getCurrentState());
	}

	@Test
	public void optionsSwitchSoundAndGoBack() {
		Phone.canvas.setState(GameCanvas.STATE_MENU);
		// Entry 4 opens the options: RIGHT turns sound off and LEFT turns it back on.
		Phone.canvas.menuCursor = 4;
		Phone.press(Phone.FIRE);
		Phone.frames(1);
		assertEquals(0x3C3C78, Phone.pixel(25, 70)); // option
		Phone.press(Phone.RIGHT);
		Phone.frames(1);
		assertFalse(GameCanvas.soundEnabled);
		Phone.press(Phone.LEFT);
		Phone.frames(1);
		assertTrue(GameCanvas.soundEnabled);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.frames(1);
		assertEquals(GameCanvas.STATE_MENU, Phone.canvas.getCurrentState());
	}

	@Test
	public void pauseResumeLeaveAndContinue() {
		Phone.newGame();
		Enemy player = GameCanvas.player;
		// The right soft key toggles between pause and play.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.frames(1);
		assertEquals(GameCanvas.STATE_PAUSE, Phone.canvas.getCurrentState());
		Phone.frames(1);
		assertEquals(0xFFFFFF, Phone.pixel(52, 62));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.frames(1);
		assertEquals(GameCanvas.STATE_PLAY, Phone.canvas.getCurrentState());

		// The left soft key leaves play for the menu, and "continue" resumes with the same player
		// object.
		Phone.press(Phone.SOFT_LEFT);
		Phone.frames(1);
		assertEquals(GameCanvas.STATE_MENU, Phone.canvas.getCurrentState());
		Phone.press(Phone.FIRE); // "continue"
		assertEquals(GameCanvas.STATE_PLAY, Phone.canvas.getCurrentState());
		assertSame(player, GameCanvas.player);
	}

	@Test
	public void musicPlaysInPlayOnlyAndThePhoneStopsAndStartsTheThread() throws Exception {
		Phone.newGame();
		Player music = Phone.canvas.music;
		// Music runs only in play: pausing stops it and rewinds it to 0.
		assertEquals(Player.STARTED, music.getState());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.frames(1);
		assertFalse(music.getState() == Player.STARTED);
		assertEquals(0, music.getMediaTime());

		// Start again returns the running MIDlet's canvas, its thread stopped. startApp must then
		// start animThread, pauseApp must end it within a second, and a second startApp must start
		// a new one.
		StageScreen own = Phone.start();
		Field field = GameCanvas.class.getDeclaredField("animThread");
		field.setAccessible(true);
		Phone.midlet.startApp();
		Thread thread = (Thread) field.get(own);
		assertTrue(thread.isAlive());
		Phone.midlet.pauseApp();
		thread.join(1000);
		assertFalse(thread.isAlive());
		Phone.midlet.startApp();
		assertTrue(((Thread) field.get(own)).isAlive());
	}

	@Test
	public void lastMenuEntryEndsTheMidlet() throws Exception {
		GameMIDlet midlet = Phone.midlet;
		Phone.canvas.setState(GameCanvas.STATE_MENU);
		// UP from the first entry selects the last one, exit. The MIDlet is given a second to be
		// replaced.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; ++i) {
			Thread.sleep(20);
		}
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
