/*
 * A dropped item that loses one frame of life and drifts one pixel left on each act, ending at the
 * left edge or when life runs out. When it touches a player who is not in state 0 or 6, it applies
 * the effect of its kind once. draw flips between two frames of its sheet by the parity of
 * frameCounter.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A dropped item. kind is 0 to 6 in the order of StageScreen.itemSprites: big health, small
 * health, addshot, addfire, score, addspeed, addbomb. life is the frames it has left.
 */
public class Bullet {

	/** 道具类型 */
	public byte kind;
	/** 剩余时间（0=消失） */
	public short life = 80;
	private int x;
	private int y;
	/** 分数道具的分值 */
	private int value;

	public Bullet(int x, int y, int kind, int value) {
		this.x = x;
		this.y = y;
		this.kind = (byte) kind;
		this.value = value;
	}

	/** 随背景向左漂移，被玩家碰到时生效 */
	public void act() {
		--this.life;
		--this.x;
		if (this.x < 0) {
			this.life = 0;
		}
		Enemy player = GameCanvas.player;
		// The touch is tested after the decrement, so an item whose life ran out this frame gives
		// nothing. A player in state 0 or 6 takes nothing, and the item keeps its remaining life
		// and waits.
		if (this.life == 0 || player.state == 0 || player.state == 6 || !Sprite2.touches(this.x, this.y, player)) {
			return;
		}
		switch (this.kind) {
			case 0:
				// Health is capped at 20: from 15, a big health item gives min(20, 25) = 20.
				player.health = (short) Math.min(20, player.health + 10);
				break;
			case 1:
				player.health = (short) Math.min(20, player.health + 4);
				break;
			case 2:
				player.shoot(true);
				break;
			case 3:
				player.shoot(false);
				break;
			case 4:
				GameCanvas.addScore(this.value);
				break;
			case 5:
				++player.velocityX;
				break;
			case 6:
				++GameCanvas.bombs;
				break;
		}
		// Setting life to 0 after any effect makes every item work only once.
		this.life = 0;
	}

	public void draw(Graphics g, SpriteSheet sheet) {
		// drawFrame rather than drawWithLayout, which has no case for the 3 frames of score.png.
		sheet.drawFrame(GameCanvas.frameCounter % 2, g, this.x, this.y);
	}
}
