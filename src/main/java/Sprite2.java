/*
 * A shot whose position and speed are kept in hundredths of a pixel, so slow or angled speeds keep
 * their fractions between frames. The constructor turns a speed and an angle in degrees, or an aim
 * at the player, into per-frame steps. update moves the shot and ends it off screen or on a hit. A
 * player's shot damages the first live enemy it touches, and an enemy's shot damages the player.
 * touches is the shared round hit test, which items use as well.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A shot: the player's (types 10 to 12, in sprites) or an enemy's (types 0 and 1, in particles).
 * Position and speed are kept in hundredths of a pixel.
 */
public class Sprite2 {

	/** 敌方子弹的攻击力（与敌机的 damage 相同） */
	private static final byte ENEMY_DAMAGE = 5;

	/** 子弹类型 */
	public byte type;
	/** 剩余生存时间（0=消失） */
	public byte life;
	private int x;
	private int y;
	private int speedX;
	private int speedY;

	/** angle 以度为单位，0 向右，180 向左；-1 瞄准玩家当前位置 */
	public Sprite2(int x, int y, int type, int speed, int angle, int life) {
		// For example, pixel (80, 50) is stored as (8000, 5000).
		this.x = x * 100;
		this.y = y * 100;
		this.type = (byte) type;
		this.life = (byte) life;
		if (angle == -1) {
			// As Enemy.aimAtPlayer; the + 1 keeps a shot fired from the player's own spot finite.
			int dx = (GameCanvas.player.posX - x) * 100;
			int dy = (GameCanvas.player.posY - y) * 100;
			// Example: from (160, 40) aiming at (100, 100), dx = -6000 and dy = 6000, and
			// isqrt(72000000) + 1 = 8486.
			int dist = GameCanvas.isqrt(dx * dx + dy * dy) + 1;
			// Continuing the example with speed 6, speedX = 600 * -6000 / 8486 = -424, or about
			// 4.24 pixels per frame on each axis.
			this.speedX = speed * 100 * dx / dist;
			this.speedY = speed * 100 * dy / dist;
		} else {
			// With angle 180 and speed 3, cos gives -1, so speedX is -300: three pixels left each
			// frame.
			this.speedX = (int) (speed * 100 * Math.cos(Math.toRadians(angle)));
			this.speedY = (int) (speed * 100 * Math.sin(Math.toRadians(angle)));
		}
	}

	/** 移动并检测命中；playerShot 为 true 时打敌机，否则打玩家 */
	public void update(boolean playerShot) {
		this.x += this.speedX;
		this.y += this.speedY;
		int px = this.x / 100;
		int py = this.y / 100;
		// The screen is 176 by 208, so a shot ends once its pixel position leaves 0..176 or
		// 0..208.
		if (px < 0 || px > 176 || py < 0 || py > 208) {
			this.life = 0;
			return;
		}
		if (playerShot) {
			// Only a player's shot uses up its life. An enemy's shot ends only at the edge or on a
			// hit.
			--this.life;
			for (int i = 0; i < GameCanvas.enemies.length; ++i) {
				Enemy enemy = GameCanvas.enemies[i];
				// Only state-1 enemies can be hit, so a hidden enemy (state 2) lets the shot pass.
				// The first match in slot order takes the hit.
				if (enemy != null && enemy.state == 1 && touches(px, py, enemy)) {
					GameCanvas.damageEnemy(enemy, GameCanvas.player.damage);
					this.life = 0;
					return;
				}
			}
			return;
		}
		Enemy player = GameCanvas.player;
		// A running shield lets the shot pass through the player and keeps it alive.
		if (player.state != 0 && player.state != 6 && player.shield == 0 && touches(px, py, player)) {
			GameCanvas.damagePlayer(ENEMY_DAMAGE);
			this.life = 0;
		}
	}

	public void draw(Graphics g, SpriteSheet sheet) {
		sheet.drawWithLayout(g, this.x / 100, this.y / 100);
	}

	/** The radius test of Enemy.collidesWithPlayer, for the point (x, y) against target. */
	static boolean touches(int x, int y, Enemy target) {
		int dx = Math.abs(x - target.posX);
		int dy = Math.abs(y - target.posY);
		int r = target.radius;
		// The two strict checks reject early, before the squares. With r = 10, a point at dx = 6,
		// dy = 8 touches (36 + 64 = 100), but dx = 10, dy = 0 does not.
		return dx < r && dy < r && dx * dx + dy * dy <= r * r;
	}
}
