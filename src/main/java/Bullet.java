import javax.microedition.lcdui.Graphics;

/**
 * A dropped item. mode is its kind, 0 to 6 in the order of StageScreen.itemSprites: big health,
 * small health, addshot, addfire, score, addspeed, addbomb. health is the frames it has left.
 */
public class Bullet {

	/** 道具类型 */
	public byte mode;
	/** 剩余时间（0=消失） */
	public short health = 80;
	private int x;
	private int y;
	/** 分数道具的分值 */
	private int value;

	public Bullet(int x, int y, int kind, int value) {
		this.x = x;
		this.y = y;
		this.mode = (byte) kind;
		this.value = value;
	}

	/** 随背景向左漂移，被玩家碰到时生效 */
	public void act() {
		--this.health;
		--this.x;
		if (this.x < 0) {
			this.health = 0;
		}
		Enemy player = GameCanvas.player;
		if (this.health == 0 || player.state == 0 || player.state == 6 || !Sprite2.touches(this.x, this.y, player)) {
			return;
		}
		switch (this.mode) {
			case 0:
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
		this.health = 0;
	}

	public void draw(Graphics g, SpriteSheet sheet) {
		// drawFrame rather than drawWithLayout, which has no case for the 3 frames of score.png.
		sheet.drawFrame(GameCanvas.frameCounter % 2, g, this.x, this.y);
	}
}
