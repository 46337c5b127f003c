/*
 * Checks one game rule per test, with exact numbers, on the headless phone from Phone. The tests
 * call GameCanvas, Enemy, Sprite2 and Bullet directly, without going through play. Each test gets
 * a new canvas from the @Before step, and many then call quietGame so that no wave or leftover
 * object interferes. Key tests read the bit mask pressedKeys, and timing tests count painted
 * frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The rules the game rests on, each with its branches and limits. */
public class RulesTest {

	@Before
	public void startPhone() throws Exception {
		Phone.start();
		Phone.fresh();
	}

	@Test
	public void keysSetDigitAndActionBitsAndATapIsReadOnce() {
		Phone.canvas.setState(GameCanvas.STATE_COVER);
		Phone.canvas.keyPressed(Phone.FIRE);
		// FIRE sets two bits at once, 14 and 19.
		assertEquals(1 << 19 | 1 << 14, Phone.canvas.pressedKeys);
		Phone.canvas.keyReleased(Phone.FIRE);
		// Each other code sets a single bit, and its release clears it again.
		int[] codes = { Phone.SOFT_LEFT, Phone.SOFT_RIGHT, Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM9,
				Phone.LEFT, Phone.UP, Phone.RIGHT, Phone.DOWN };
		int[] bits = { 17, 18, 15, 16, 9, 10, 11, 12, 13 };
		for (int i = 0; i < codes.length; ++i) {
			Phone.canvas.keyPressed(codes[i]);
			assertEquals(1 << bits[i], Phone.canvas.pressedKeys);
			Phone.canvas.keyReleased(codes[i]);
			assertEquals(0, Phone.canvas.pressedKeys);
		}

		// a tap released before it is read counts once; a held key counts every time
		assertTrue(Phone.canvas.isKeyPressed(GameCanvas.KEY_DOWN));
		assertFalse(Phone.canvas.isKeyPressed(GameCanvas.KEY_DOWN));
		// A held key reads true every time until it is released.
		Phone.canvas.keyPressed(Canvas.KEY_NUM5);
		assertTrue(Phone.canvas.isKeyPressed((byte) 5));
		assertTrue(Phone.canvas.isKeyPressed((byte) 5));
		Phone.canvas.keyReleased(Canvas.KEY_NUM5);
		assertFalse(Phone.canvas.isKeyPressed((byte) 5));
	}

	@Test
	public void anyKeyEndsTheSplashEarly() {
		// Key 0 three frames into the splash moves to the cover on the next frame.
		Phone.frames(3);
		Phone.press(Canvas.KEY_NUM0);
		Phone.frames(1);
		assertEquals(GameCanvas.STATE_COVER, Phone.canvas.getCurrentState());
	}

	@Test
	public void letterGridWrapsAndTheNameKeepsThreeSlots() {
		Phone.canvas.setState(GameCanvas.STATE_NAME_ENTRY);
		// The grid holds 28 entries in rows of 7. LEFT from 0 wraps to 27, the back entry, and UP
		// from 0 gives 21. Two DOWNs go 21 to 0 (28 wraps) and then to 7, the letter H.
		Phone.press(Phone.LEFT);
		assertEquals(27, Phone.canvas.letterIndex); // back entry
		Phone.press(Phone.RIGHT);
		assertEquals(0, Phone.canvas.letterIndex);
		Phone.press(Phone.UP);
		assertEquals(21, Phone.canvas.letterIndex);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(7, Phone.canvas.letterIndex);

		// Key 5 and the left soft key enter the letter under the cursor as FIRE does, filling two
		// slots.
		Phone.press(Canvas.KEY_NUM5); // H
		Phone.canvas.letterIndex = 26;
		Phone.press(Phone.SOFT_LEFT); // _
		Phone.canvas.letterIndex = 27;
		// The back entry steps back over slot 1 without erasing it. Three Z's then fill slots 1
		// and 2, and the third finds no free slot, so the name stays three letters long.
		Phone.press(Phone.FIRE); // back one slot, nothing erased
		Phone.canvas.letterIndex = 25;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals("HZZ", new String(Phone.canvas.nameChars));
	}

	@Test
	public void savedRankingIsSortedAndKeepsFive() {
		// Slot 5 is the new entry: saving sorts by score, highest first, and keeps five, so on
		// reload slot 5 is empty (null and 0).
		Phone.canvas.playerNames = new String[] { "A", "B", "C", "D", "E", "NEW" };
		Phone.canvas.scores = new int[] { 500, 400, 300, 200, 100, 350 };
		Phone.canvas.saveRanking();
		Phone.fresh();
		assertEquals("[A, B, NEW, C, D, null]", java.util.Arrays.toString(Phone.canvas.playerNames));
		assertEquals("[500, 400, 350, 300, 200, 0]", java.util.Arrays.toString(Phone.canvas.scores));
	}

	@Test
	public void damageEnemyFlashesOnceKillsAndFellsTheStageThreePair() {
		Phone.quietGame();
		Enemy enemy = new Enemy(1, (byte) 8);
		// Kind 8 starts at 50 health, and a hit starts a 6-frame flash.
		GameCanvas.damageEnemy(enemy, (byte) 5);
		assertEquals(45, enemy.health);
		assertEquals(6, enemy.shield);
		enemy.shield = 2;
		GameCanvas.damageEnemy(enemy, (byte) 5);
		assertEquals(2, enemy.shield); // a running flash is not restarted

		int score = GameCanvas.score;
		// Killing kind 8 gives 500 points and always drops an item.
		GameCanvas.damageEnemy(enemy, (byte) 40);
		assertEquals(6, enemy.state);
		assertEquals(score + 500, GameCanvas.score);
		assertEquals(1, GameCanvas.bulletCount); // kind 8 always drops

		// stage 3 with auto fire on and no pair in slots 0 and 1
		GameCanvas.stage = 3;
		GameCanvas.autoFire = true;
		GameCanvas.damageEnemy(new Enemy(1, (byte) 3), (byte) 5);

		GameCanvas.addEnemy(12, (byte) 12);
		GameCanvas.addEnemy(13, (byte) 13);
		Enemy left = GameCanvas.enemies[0];
		Enemy right = GameCanvas.enemies[1];
		// A hit of 100 on boss 12 alone leaves boss 13 alive.
		GameCanvas.damageEnemy(left, (byte) 100);
		assertEquals(1, right.state);
		left.health = 101;
		GameCanvas.damageEnemy(left, (byte) 1);
		assertEquals(6, left.state);
		assertEquals(6, right.state);
		assertTrue(right.health > 0);
		score = GameCanvas.score;
		// A later hit on stage 3 adds nothing, so the pair's points are counted only once.
		GameCanvas.damageEnemy(new Enemy(1, (byte) 3), (byte) 5);
		assertEquals(score, GameCanvas.score); // the pair's points are given once
	}

	@Test
	public void damagePlayerSkipsBombsShieldsAfterAHitAndEndsAtZero() {
		Phone.newGame();
		Enemy player = GameCanvas.player;
		// While bombTime runs, hits do nothing. Then 5 damage gives 15 health and a 9-frame
		// shield, and damage of 50 stops health at 0, not below, and sets state 6.
		GameCanvas.bombTime = 3;
		GameCanvas.damagePlayer((byte) 5);
		assertEquals(20, player.health);
		GameCanvas.bombTime = 0;
		GameCanvas.damagePlayer((byte) 5);
		assertEquals(15, player.health);
		assertEquals(9, player.shield);
		GameCanvas.damagePlayer((byte) 50);
		assertEquals(0, player.health);
		assertEquals(6, player.state);
	}

	@Test
	public void waveRowsSpawnAtTheirKindsIntervalsAndTheNextWaveWaitsForTheLast() {
		Phone.play();
		GameCanvas.player.shield = 100;
		// stage 1, wave 0: {20}, {1, 3, kind 0}, {3, 3, kind 0, first after 2 x 10 frames}
		StringBuilder spawns = new StringBuilder();
		int count = 0;
		// The first wave starts after 20 frames. Row 1 spawns at frames 21, 26 and 31, every 5
		// frames. Row 2 starts 2 x 10 frames later, at 41, 46 and 51.
		for (int frame = 1; frame <= 60; ++frame) {
			Phone.frames(1);
			for (int i = count; i < GameCanvas.enemyCount; ++i) {
				spawns.append(frame).append(' ');
			}
			count = GameCanvas.enemyCount;
		}
		assertEquals("21 26 31 41 46 51 ", spawns.toString());
		assertFalse(Phone.canvas.spawning);
		assertEquals(4, GameCanvas.getReloadFrames(2, 1));
		assertEquals(7, GameCanvas.getReloadFrames(3, 1));
		assertEquals(9, GameCanvas.getReloadFrames(7, 1));
		assertEquals(15, GameCanvas.getReloadFrames(9, 9));

		// The next wave waits until every spawned enemy is in state 0. Clearing slot 0 last shows
		// that one enemy left is enough to hold the wave back.
		for (int i = 1; i < 6; ++i) {
			GameCanvas.enemies[i].state = 0;
		}
		Phone.frames(1);
		assertEquals(0, Phone.canvas.stageIndex);
		GameCanvas.enemies[0].state = 0;
		Phone.frames(1);
		assertEquals(1, Phone.canvas.stageIndex);
		assertTrue(Phone.canvas.spawning);
	}

	@Test
	public void afterTheLastWaveThePlayerWalksOffToTheNextStage() {
		Phone.quietGame();
		Enemy last = new Enemy(1, (byte) 0);
		GameCanvas.enemies[0] = last;
		GameCanvas.enemyCount = 1;
		// With the last wave done and its last enemy gone, within 16 frames the player walks off
		// in state 5, and stage 2 begins.
		Phone.canvas.stageIndex = (byte) (GameCanvas.levelMap.length - 1);
		last.state = 0;
		Phone.frames(16);
		assertEquals(5, GameCanvas.player.state);
		Phone.until(GameCanvas.STATE_STAGE_INTRO, 60);
		Phone.until(GameCanvas.STATE_PLAY, 60);
		assertEquals(2, GameCanvas.stage);
	}

	@Test
	public void weaponsUpgradeOrSwitchAndFireInTheirPatterns() {
		Enemy player = Phone.quietGame();
		// Level 0 fires one shot. Each shoot(true) raises the spread level: three shots at level
		// 1, five at level 2 (4 + 5 = 9 in all).
		player.fire();
		assertEquals(1, GameCanvas.playerShotCount); // level 0: one shot
		player.shoot(true);
		assertEquals(10, player.mode);
		assertEquals(9, player.bulletSpeed);
		player.fire();
		assertEquals(4, GameCanvas.playerShotCount); // spread level 1: three shots
		player.shoot(true);
		assertEquals(2, player.pattern);
		player.fire();
		assertEquals(9, GameCanvas.playerShotCount); // level 2: five shots

		// At level 2, picking the other weapon switches to fire type 12 and keeps the level. Its
		// mode cycles through the lanes 1, 2, 1, 0, 1.
		player.shoot(false); // level 2 only switches
		assertEquals(2, player.pattern);
		assertEquals(12, player.bulletType);
		assertEquals(2, player.burstCount);
		StringBuilder lanes = new StringBuilder();
		for (int i = 0; i < 5; ++i) {
			lanes.append(player.mode);
			player.fire();
		}
		assertEquals("12101", lanes.toString());

		player.pattern = 1;
		// At level 1 the other weapon switches to spread at the same level, without raising it.
		player.shoot(true); // level 1, the other weapon: switch
		assertEquals(1, player.pattern);
		assertEquals(10, player.bulletType);
	}

	@Test
	public void dropsDependOnTheEnemyKind() {
		Phone.quietGame();
		Enemy big = new Enemy(1, (byte) 8);
		// Kind 8 drops by frame parity: an even frameCounter gives kind 3 (addfire), an odd one
		// kind 2 (addshot).
		GameCanvas.frameCounter = 0;
		GameCanvas.dropItem(big);
		GameCanvas.frameCounter = 1;
		GameCanvas.dropItem(big);
		assertEquals(3, GameCanvas.bullets[0].kind);
		assertEquals(2, GameCanvas.bullets[1].kind);
		Phone.emptyStage();
		// 200 drops from kinds 0 and 9 make no item.
		for (int i = 0; i < 100; ++i) {
			GameCanvas.dropItem(new Enemy(1, (byte) 0));
			GameCanvas.dropItem(new Enemy(9, (byte) 9));
		}
		assertEquals(0, GameCanvas.bulletCount);
	}

	@Test
	public void shotsHitWhatTheyMayAndEndAtTheScreenEdge() {
		Enemy player = Phone.quietGame();
		Enemy hidden = new Enemy(10, (byte) 10); // the tree, hidden: state 2
		hidden.posX = 100;
		hidden.posY = 50;
		Enemy target = new Enemy(1, (byte) 8);
		target.posX = 130;
		target.posY = 50;
		GameCanvas.enemies[0] = hidden;
		GameCanvas.enemies[1] = target;
		// Moving 10 px per frame from x = 80, the shot reaches 100 after two updates and passes
		// the hidden tree. At 130, three updates later, it hits the target for 5. Life drops one
		// per update, 12 to 10.
		Sprite2 shot = new Sprite2(80, 50, 10, 10, 0, 12);
		shot.update(true);
		shot.update(true);
		assertEquals(10, shot.life);
		assertEquals(1000, hidden.health);
		for (int i = 0; i < 3 && shot.life > 0; ++i) {
			shot.update(true);
		}
		assertEquals(0, shot.life);
		assertEquals(45, target.health);

		// At 1 px per frame with life 3, the shot ends after three updates.
		Sprite2 spent = new Sprite2(10, 150, 10, 1, 0, 3);
		for (int i = 0; i < 3; ++i) {
			spent.update(true);
		}
		assertEquals(0, spent.life); // a player's shot runs out

		// The enemy shot moves 173, 176, 179 and ends on the third update, at 179 > 176, with its
		// life untouched until then.
		Sprite2 away = new Sprite2(170, 150, 0, 3, 0, 6);
		for (int i = 0; i < 3; ++i) {
			assertEquals(6, away.life); // an enemy's shot does not
			away.update(false);
		}
		assertEquals(0, away.life); // off the right edge

		player.posX = 100;
		player.posY = 100;
		player.shield = 5;
		// Aimed from (160, 40) at (100, 100), the shot steps (-424, 424) hundredths per frame and
		// reaches the player within 20 updates.
		Sprite2 aimed = new Sprite2(160, 40, 0, 6, -1, 6);
		for (int i = 0; i < 20; ++i) {
			aimed.update(false);
		}
		// With the shield on, the shot crosses the player and health stays 20. Without it, the hit
		// takes 5.
		assertEquals(20, player.health); // passed through the shield
		player.shield = 0;
		aimed = new Sprite2(160, 40, 0, 6, -1, 6);
		for (int i = 0; i < 20 && aimed.life > 0; ++i) {
			aimed.update(false);
		}
		assertEquals(15, player.health);
		assertEquals(0, aimed.life);
	}

	@Test
	public void itemsHealUpToTwentyExpireAndWaitForALivePlayer() {
		Enemy player = Phone.quietGame();
		player.health = 15;
		Bullet heal = new Bullet(player.posX, player.posY, 0, 0);
		// 15 + 10 is capped at 20.
		heal.act();
		assertEquals(20, player.health);

		player.state = 6;
		Bullet waiting = new Bullet(player.posX, player.posY, 1, 0);
		// A player in state 6 takes nothing, and the item only loses a frame of life.
		waiting.act();
		assertEquals(79, waiting.life);
		player.state = 4;

		// An item the player never touches ends after its 80 frames, and bombs stay at 3.
		Bullet far = new Bullet(100, 190, 6, 0);
		for (int i = 0; i < 80; ++i) {
			far.act();
		}
		assertEquals(0, far.life);
		assertEquals(3, GameCanvas.bombs);
	}

	@Test
	public void isqrtFloorsTheRoot() {
		// isqrt rounds down: 15 gives 3, and a negative input gives 0.
		assertEquals(0, GameCanvas.isqrt(0));
		assertEquals(3, GameCanvas.isqrt(15));
		assertEquals(4, GameCanvas.isqrt(16));
		assertEquals(31622, GameCanvas.isqrt(1000000000)); // above the screen's diagonal x 100, squared
		assertEquals(0, GameCanvas.isqrt(-4));
	}
}
