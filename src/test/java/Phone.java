/*
 * Drives the game's MIDlet inside a windowless MicroEmulator: start launches it and takes its
 * canvas, stopping the canvas's thread so that frames advance only when frames paints into an
 * off-screen 176x208 image. pixel and painted read that image back. press, until, play, newGame,
 * quietGame and emptyStage are the steps the test classes build on. All state is static and
 * shared, so fresh, or start followed by fresh, sets it up for each test.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The real MIDlet, started in MicroEmulator without a window. Its canvas's own thread is stopped so
 * that a test paints each frame itself, into an image of the 176x208 screen.
 */
class Phone {
	// the phone's key codes
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static GameMIDlet midlet;
	static StageScreen canvas;
	static Image screen;
	static Graphics g;

	/** Starts the MIDlet unless it runs, and returns the canvas it created. */
	static StageScreen start() throws Exception {
		if (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)) {
			// MicroEmulator is started with the system class loader, so the tests and the MIDlet
			// see the same static GameCanvas fields.
			Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		}
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		Field field = GameMIDlet.class.getDeclaredField("canvas");
		field.setAccessible(true);
		// Waits until startApp has created the canvas.
		while (field.get(midlet) == null) {
			Thread.sleep(20);
		}
		canvas = (StageScreen) field.get(midlet);
		// The short sleep lets the stopped thread finish any frame it was painting before the
		// tests paint their own.
		canvas.stopThread();
		Thread.sleep(150);
		screen = Image.createImage(176, 208);
		g = screen.getGraphics();
		return canvas;
	}

	/** A new canvas, as GameMIDlet.startApp makes it: on the splash, nothing loaded yet. */
	static StageScreen fresh() {
		// The new canvas replaces the one that the tests use, while the MIDlet's own field still
		// holds the old one.
		return canvas = new StageScreen(midlet);
	}

	static void frames(int n) {
		for (int i = 0; i < n; ++i) {
			// A paint runs one frame of the game, both its logic and its drawing.
			canvas.paint(g);
		}
	}

	/** Paints frames until the canvas reaches state, at most max of them. */
	static void until(int state, int max) {
		for (int i = 0; i < max && canvas.getCurrentState() != state; ++i) {
			frames(1);
		}
		assertEquals(state, canvas.getCurrentState());
	}

	static void press(int keyCode) {
		// Press and release come at once. A tap released before it is read still counts once.
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	/** A new game on a quiet stage; returns the player. */
	static Enemy quietGame() {
		newGame();
		emptyStage();
		return GameCanvas.player;
	}

	/** No enemy, shot or item left and no wave coming: a quiet stage for one rule at a time. */
	static void emptyStage() {
		Arrays.fill(GameCanvas.enemies, null);
		Arrays.fill(GameCanvas.sprites, null);
		Arrays.fill(GameCanvas.particles, null);
		Arrays.fill(GameCanvas.bullets, null);
		// Counts are cleared together with the arrays, so no slot is taken as in use.
		GameCanvas.enemyCount = GameCanvas.playerShotCount = GameCanvas.enemyShotCount = GameCanvas.bulletCount = 0;
		// With spawning off, no further wave comes.
		canvas.spawning = false;
	}

	/** Waits for the phone to show d, as Display.setCurrent takes effect on the phone's event thread. */
	static boolean shows(Object d) throws InterruptedException {
		for (int i = 0; i < 50 && midlet.display.getCurrent() != d; ++i) {
			Thread.sleep(20);
		}
		return midlet.display.getCurrent() == d;
	}

	/** Whether colour rgb, or one near it as text's smoothed edges give, is painted in the rectangle. */
	static boolean painted(int rgb, int x0, int y0, int x1, int y1) {
		for (int y = y0; y < y1; ++y) {
			for (int x = x0; x < x1; ++x) {
				int near = 0;
				// Each of the three 8-bit channels counts if it lies within 0x1F of the target:
				// 0x00FF00 matches 0x10E010, but not 0x40FF00.
				for (int shift = 0; shift < 24; shift += 8) {
					near += Math.abs((pixel(x, y) >> shift & 0xFF) - (rgb >> shift & 0xFF)) < 0x20 ? 1 : 0;
				}
				if (near == 3) {
					return true;
				}
			}
		}
		return false;
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	/** From the menu's first entry to the first frame of play. */
	static void play() {
		canvas.setState(GameCanvas.STATE_MENU);
		canvas.menuCursor = 0;
		press(FIRE);
		until(GameCanvas.STATE_PLAY, 100);
	}

	/** A new game, once the player has walked in and takes the keys. */
	static void newGame() {
		play();
		// State 4 is the player taking the keys after walking in, which happens within 30 frames.
		for (int i = 0; i < 30 && GameCanvas.player.state != 4; ++i) {
			frames(1);
		}
		assertEquals(4, GameCanvas.player.state);
	}
}
