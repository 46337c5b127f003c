/*
 * Moves, fires and collision-tests one ship, built either as an enemy from a move type and kind or
 * as the player from a position. update runs a per-move-type script keyed on step, fires into the
 * shared GameCanvas.particles array through fireAt, and finishes with collidesWithPlayer plus a
 * return hit on this ship. The player copy fires into GameCanvas.sprites through fire, and shoot
 * and setPattern change its level and its spread or straight mode. draw picks kind 10's frames
 * from the same step and state values update sets, so the two must change together.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy {

	/** 移动模式 */
	public byte moveType;
	/** 敌机类型 */
	public byte kind;
	/** 生命 */
	public short health;
	/**
	 * Set only by the enemy constructor, to ten times the starting health (8 gives 80); the player
	 * constructor leaves it 0.
	 */
	public int maxHealth;
	/** 碰撞半径 */
	public byte radius;
	/** X速度 */
	public byte velocityX;
	/** Y速度 */
	public byte velocityY;
	/** 状态(0=离屏 1=活跃) */
	public byte state;
	/** X坐标 */
	public int posX;
	/** Y坐标 */
	public int posY;
	public byte counter;
	/** 移动阶段 */
	public short step;
	/** 射击模式：0-2=三路发射位置 10=散射 */
	public byte mode;
	/** 武器等级：0，1，2 */
	public byte pattern;
	/** 方向递增标志 */
	public boolean ascending;
	/** 护盾（非0时不受伤害） */
	public byte shield;
	/** 子弹类型 */
	public byte bulletType;
	/** 子弹速度 */
	public byte bulletSpeed;
	/** 子弹生存时间 */
	public byte bulletLife;
	/** 攻击力 */
	public byte damage;
	public byte deathTimer = 20;
	/** 剩余射击次数 */
	public byte shotsLeft;
	/** 最大射击数 */
	public byte maxShots;
	/**
	 * Set by setPattern: 4 in spread mode, 3 and 2 at straight levels 1 and 2; the player starts
	 * at 4.
	 */
	public byte burstCount;
	public byte tick;

	/**
	 * Every kind takes the shared defaults and then gets its own radius and health. A kind with no
	 * case keeps radius and health 0, and a move type with no case leaves the position at 0,0.
	 * health is a short because kinds 9, 10, 12 and 13 reach 1000 or 1200, and these four are also
	 * the ones that set GameCanvas.bonusActive.
	 */
	public Enemy(int type, byte enemyType) {
		this.step = (short) 0;

		this.moveType = (byte) type;
		this.kind = enemyType;
		this.state = (byte) 1;
		this.velocityX = (byte) 3;
		// With one shot, the random shot in move types 1 to 5 happens at most once per enemy.
		maxShots = (byte) 1;
		this.damage = (byte) 5;
		this.bulletType = (byte) 0;
		this.bulletSpeed = (byte) 3;
		this.bulletLife = (byte) 6;
		this.counter = 0;

		switch (enemyType) {
			case 0:
				this.radius = (byte) 5;
				this.health = (byte) 8;
				break;
			case 1:
				this.radius = (byte) 7;
				this.health = (byte) 8;
				break;
			case 8:
				this.radius = (byte) 13;
				this.health = (byte) 50;
				this.velocityX = (byte) 3;
				break;
			case 9:
				this.velocityX = (byte) 4;
				GameCanvas.bonusActive = true;
				this.radius = (byte) 21;
				this.health = (short) 1000;
				break;
			case 11:
				this.radius = (byte) 8;
				this.health = (byte) 1;
				break;
			case 12:
				GameCanvas.bonusActive = true;
				this.radius = (byte) 13;
				this.health = (short) 1200;
				break;
			case 2:
				this.radius = (byte) 7;
				this.health = (byte) 10;
				break;
			case 3:
				this.radius = (byte) 11;
				this.health = (byte) 18;
				break;
			case 4:
				this.radius = (byte) 10;
				this.health = (byte) 20;
				break;
			case 5:
				this.radius = (byte) 12;
				this.health = (byte) 20;
				break;
			case 6:
				this.radius = (byte) 14;
				this.health = (byte) 30;
				break;
			case 7:
				this.radius = (byte) 14;
				this.health = (byte) 30;
				break;
			case 10:
				GameCanvas.bonusActive = true;
				this.radius = (byte) 14;
				this.health = (short) 1000;
				// Starts hidden: draw shows nothing and collidesWithPlayer ignores it until update
				// sets state 1.
				this.state = (byte) 2;
				break;
			case 13:
				GameCanvas.bonusActive = true;
				this.bulletType = (byte) 1;
				this.radius = (byte) 30;
				this.health = (short) 1200;
				break;
		}

		this.maxHealth = this.health * 10;
		this.shotsLeft = this.maxShots;

		// Most types spawn at 176 plus radius, exactly where isOffScreen still reports on screen,
		// so they are not culled before they move in.
		switch (type) {
			case 1:
				this.posX = 176 + this.radius;
				this.posY = 40;
				break;
			case 2:
				this.posX = 176 + this.radius;
				this.posY = 100;
				break;
			case 3:
				this.posX = 176 + this.radius;
				this.posY = 160;
				break;
			case 4:
				this.posX = 176 + this.radius;
				this.posY = 20;
				break;
			case 5:
				this.posX = 176 + this.radius;
				this.posY = 180;
				break;
			case 6:
				this.posX = 44;
				this.posY = -this.radius;
				break;
			case 7:
				this.posX = 44;
				this.posY = 208 + this.radius;
				break;
			case 9:
				this.posX = 176 + this.radius;
				this.posY = 100;
				break;
			case 10:
				// 45 entry ticks at 3 px move x from 257 to 122 while off the top at y -100.
				this.step = (short) -45;
				this.posX = 257;
				this.posY = -100;
				break;
			case 12:
				// 20 entry ticks at 4 px bring x from 211 to 131.
				this.step = (short) -20;
				this.posX = 211;
				this.posY = 80;
				break;
			case 13:
				this.step = (short) -20;
				this.posX = 214;
				this.posY = 119;
				break;
			case 8:
				this.posX = 176 + this.radius;
				this.posY = GameCanvas.randomInRange(50, 150);
				break;
			case 11:
				this.posX = GameCanvas.randomInRange(50, 170);
				this.posY = 0;
				// Position must be set first because aimAtPlayer measures from it; the velocity is
				// fixed here, so the shot flies straight.
				this.aimAtPlayer(6);
				break;
		}
	}



	/** 玩家构造 */
	public Enemy(int x, int y) {
		// Kind 100 and state 5 set the player apart. It writes bombs and hpTrail (60, three times
		// health 20) into GameCanvas, starts with shield 40 (collidesWithPlayer skips damage while
		// GameCanvas.player's shield is nonzero), and starts at level 0 in the centre lane.
		this.posX = x;
		this.posY = y;
		this.kind = (byte) 100;
		this.radius = (byte) 11;
		this.velocityX = (byte) 5;
		this.health = (byte) 20;
		GameCanvas.hpTrail = (byte) (this.health * 3);
		this.state = (byte) 5;
		this.bulletType = (byte) 10;
		this.damage = (byte) 5;
		this.bulletSpeed = (byte) 10;
		this.counter = 0;
		this.deathTimer = (byte) 20;
		this.shield = (byte) 40;
		GameCanvas.bombs = 3;
		this.bulletLife = (byte) 12;
		this.tick = 0;
		this.burstCount = 4;
		this.pattern = (byte) 0;
		this.mode = (byte) 1;
		this.ascending = true;
	}

	/** 向周围发射弹幕（8方向） */
	private void fireRing() {
		// Each call takes its own free particle slot, so a nearly full array yields a partial
		// ring.
		this.fireAt(0);
		this.fireAt(45);
		this.fireAt(90);
		this.fireAt(135);
		this.fireAt(180);
		this.fireAt(225);
		this.fireAt(270);
		this.fireAt(315);
	}

	/** 向指定角度发射子弹 */
	public void fireAt(int angle) {
		// The bullet takes the first free slot. If particles is full, nothing is fired and
		// enemyShotCount is unchanged.
		for (int i = 0; i < GameCanvas.particles.length; i++) {
			// Kinds 9, 10 and 12 fire from an offset muzzle: kind 9 at (200, 100) fires from (183,
			// 85). The angle goes to Sprite2 unchanged, including the -1 the scripts pass.
			if (GameCanvas.particles[i] == null) {
				int fx = this.posX;
				int fy = this.posY;
				switch (this.kind) {
					case 10:
						fy -= 4;
						break;
					case 12:
						fx -= 9;
						fy -= 4;
						break;
					case 9:
						fx -= 17;
						fy -= 15;
						break;
				}
				GameCanvas.particles[i] = new Sprite2(fx, fy, this.bulletType, this.bulletSpeed, angle, this.bulletLife);
				GameCanvas.enemyShotCount++;
				return;
			}
		}
	}

	/** 向右方发射子弹（散射或三路交替） */
	public void fire() {
		// Spread mode places pattern*2+1 bullets at 0, 30, 330, 60 and 300 degrees in that order:
		// one at level 0, three at level 1, five at level 2, fewer if sprites runs out of free
		// slots. Any other mode fires one bullet from its lane.
		int bulletIndex;
		if (this.mode == 10) {
			byte spreadMax = (byte) (this.pattern * 2);
			byte idx = 0;
			for (bulletIndex = 0; bulletIndex < GameCanvas.sprites.length; ++bulletIndex) {
				if (GameCanvas.sprites[bulletIndex] == null) {
					switch (idx) {
						case 0:
							GameCanvas.sprites[bulletIndex] = new Sprite2(this.posX + 20, this.posY, this.bulletType, this.bulletSpeed, 0, this.bulletLife);
							break;
						case 1:
							GameCanvas.sprites[bulletIndex] = new Sprite2(this.posX + 20, this.posY, this.bulletType, this.bulletSpeed, 30, this.bulletLife);
							break;
						case 2:
							GameCanvas.sprites[bulletIndex] = new Sprite2(this.posX + 20, this.posY, this.bulletType, this.bulletSpeed, 330, this.bulletLife);
							break;
						case 3:
							GameCanvas.sprites[bulletIndex] = new Sprite2(this.posX + 20, this.posY, this.bulletType, this.bulletSpeed, 60, this.bulletLife);
							break;
						case 4:
							GameCanvas.sprites[bulletIndex] = new Sprite2(this.posX + 20, this.posY, this.bulletType, this.bulletSpeed, 300, this.bulletLife);
							break;
					}
					GameCanvas.playerShotCount++;
					// Stopping once idx passes spreadMax keeps idx within the five cases.
					if (++idx > spreadMax) break;
				}
			}
			return;
		}
		for (bulletIndex = 0; bulletIndex < GameCanvas.sprites.length; ++bulletIndex) {
			if (GameCanvas.sprites[bulletIndex] != null) continue;
			// Modes 0, 1 and 2 fire from y-6, y and y+6.
			switch (this.mode) {
				case 0:
					GameCanvas.sprites[bulletIndex] = new Sprite2(this.posX + 20, this.posY - 6, this.bulletType, this.bulletSpeed, 0, this.bulletLife);
					break;
				case 1:
					GameCanvas.sprites[bulletIndex] = new Sprite2(this.posX + 20, this.posY, this.bulletType, this.bulletSpeed, 0, this.bulletLife);
					break;
				case 2:
					GameCanvas.sprites[bulletIndex] = new Sprite2(this.posX + 20, this.posY + 6, this.bulletType, this.bulletSpeed, 0, this.bulletLife);
			}
			GameCanvas.playerShotCount++;
			// The lane advances only after a bullet is placed. Level 0 stays centred, level 1
			// cycles 0,1,2, and level 2 sweeps 1,2,1,0,1, with ascending turning it at the ends.
			switch (this.pattern) {
				case 0:
					this.mode = (byte) 1;
					break;
				case 1:
					if (++this.mode > 2) {
						this.mode = (byte) 0;
					}
					break;
				case 2:
					if (this.ascending) {
						if (++this.mode == 2) {
							this.ascending = false;
						}
						break;
					}
					this.mode = (byte) (this.mode - 1);
					if (this.mode == 0) {
						this.ascending = true;
					}
			}
			// One bullet per call; with no free slot nothing fires and the lane stays.
			break;
		}
	}

	/** 升级或切换武器（参数为 true 时使用散射） */
	public void shoot(boolean single) {
		// Level 0 always rises to level 1 of the requested type. At level 1, the same type as now
		// (single matching mode 10) upgrades to 2, and the other type switches but stays at 1. At
		// level 2 either type stays at level 2.
		switch (this.pattern) {
			case 0:
				this.setPattern(1, single);
				break;
			case 1:
				if (single == (this.mode == 10)) {
					this.setPattern(2, single);
					break;
				}
				this.setPattern(1, single);
				break;
			case 2:
				this.setPattern(2, single);
		}
	}

	/** 绘制敌机或Boss */
	public void draw(Graphics graphics, SpriteSheet sprite) {
		// Kind 10 in state 3 plays frames 0 then 1 on arrival (x00, x01) and 1 then 0 on leaving
		// (280-281, 378-379, 460-461); other state-3 steps draw nothing. In state 1 the frame is
		// the attack's hundreds digit, 2 to 4, and state 2 draws nothing.
		switch (this.kind) {
			case 10:
				if (this.state == 3) {
					switch (this.step) {
						case 200:
						case 281:
						case 300:
						case 379:
						case 400:
						case 461:
							sprite.drawFrame(0, graphics, this.posX, this.posY);
							break;
						case 201:
						case 280:
						case 301:
						case 378:
						case 401:
						case 460:
							sprite.drawFrame(1, graphics, this.posX, this.posY);
							break;
					}
					return;
				}
				if (this.state != 1) return;
				sprite.drawFrame((int) (this.step / 100), graphics, this.posX, this.posY);
				return;
			default:
				sprite.drawWithLayout(graphics, this.posX, this.posY);
		}
	}

	/**
	 * Spread always uses bullet type 10, burstCount 4 and mode 10, with speed 9 at level 1 and 8
	 * at level 2. Straight resets to the centre lane, using type 11, speed 13 and burst 3 at level
	 * 1, or type 12, speed 15 and burst 2 at level 2.
	 */
	private void setPattern(int mode, boolean single) {
		this.pattern = (byte) mode;
		if (single) {
			this.bulletType = 10;
			this.burstCount = 4;
			this.mode = 10;
			switch (mode) {
				case 1:
					this.bulletSpeed = 9;
					break;
				case 2:
					this.bulletSpeed = 8;
			}
		} else {
			this.mode = 1;
			switch (mode) {
				case 1:
					this.bulletType = 11;
					this.bulletSpeed = 13;
					this.burstCount = 3;
					break;
				case 2:
					this.bulletType = 12;
					this.bulletSpeed = 15;
					this.burstCount = 2;
			}
		}
	}

	/**
	 * Scaling by 100 lets small ratios survive integer division. With speed 6 and the player 30
	 * right and 40 below, dx is 3000 and dy 4000; if isqrt returns the root, dist is 5000,
	 * velocityX 3 (3.6 truncated) and velocityY 4 (4.8). GameCanvas.player must already exist.
	 */
	private void aimAtPlayer(int speed) {
		int dx = (GameCanvas.player.posX - this.posX) * 100;
		int dy = (GameCanvas.player.posY - this.posY) * 100;
		int dist = GameCanvas.isqrt(dx * dx + dy * dy);
		this.velocityX = (byte) (speed * dx / dist);
		this.velocityY = (byte) (speed * dy / dist);
	}

	/** 与玩家碰撞检测 */
	public boolean collidesWithPlayer() {
		// Only state 1 can collide, so kind 10 in states 2 and 3 never touches the player. Radius
		// 5 against a player radius of 11 gives r 16: offsets 10,12 hit (244 <= 256), while 12,12
		// miss (288).
		if (this.state != 1) {
			return false;
		}
		if (GameCanvas.player.state == 0 || GameCanvas.player.state == 6) {
			return false;
		}
		int dx = Math.abs(this.posX - GameCanvas.player.posX);
		int dy = Math.abs(this.posY - GameCanvas.player.posY);
		int r = this.radius + GameCanvas.player.radius;
		// The box test rejects far pairs before multiplying. A shield on GameCanvas.player
		// blocks damagePlayer but still reports a hit.
		if (dx < r && dy < r && dx * dx + dy * dy <= r * r) {
			if (GameCanvas.player.shield != 0) {
				return true;
			}
			GameCanvas.damagePlayer(this.damage);
			return true;
		}
		return false;
	}

	/**
	 * True only when the whole circle lies beyond 0-176 by 0-208; touching an edge still counts as
	 * on screen.
	 */
	private boolean isOffScreen() {
		if (this.posX + this.radius < 0) {
			return true;
		}
		if (this.posX - this.radius > 176) {
			return true;
		}
		if (this.posY + this.radius < 0) {
			return true;
		}
		if (this.posY - this.radius > 208) {
			return true;
		}
		return false;
	}

	/** 更新敌机位置和攻击 */
	public void update() {
		// States 0 and 6 are frozen; every other state runs its script, including kind 10's hidden
		// states 2 and 3.
		if (this.state == 6 || this.state == 0) {
			return;
		}
		switch (this.moveType) {
			case 1:
			case 2:
			case 3:
				// step cycles 0 to 9: five ticks down and five up by velocityX (15 px at speed 3),
				// so the height repeats while x falls. Only leaving by the left edge retires
				// these.
				++this.step;
				if (this.step >= 10) {
					this.step = (short) 0;
				}
				this.posX -= this.velocityX;
				if (this.step < 5) {
					this.posY += this.velocityX;
				} else {
					this.posY -= this.velocityX;
				}
				if (GameCanvas.randomBits() % 20 == 0 && this.shotsLeft > 0) {
					this.fireAt(-1);
					this.shotsLeft = (byte) (this.shotsLeft - 1);
				}
				if (this.posX < -this.radius) {
					this.state = (byte) 0;
				}
				break;
			// Type 4 moves down-left from y 20 and type 5 up-left from y 180; either can leave by
			// any edge, hence the full isOffScreen test.
			case 4:
			case 5:
				++this.step;
				this.posX -= this.velocityX;
				if (this.moveType == 4) {
					this.posY += this.velocityX;
				} else {
					this.posY -= this.velocityX;
				}
				if (GameCanvas.randomBits() % 20 == 0 && this.shotsLeft > 0) {
					this.fireAt(180);
					this.shotsLeft = (byte) (this.shotsLeft - 1);
				}
				if (this.isOffScreen()) {
					this.state = (byte) 0;
				}
				break;
			case 8:
				this.posX -= this.velocityX;
				// Closes on the player's height at 2 px per tick and holds while within 8 px.
				if (this.posY - 8 > GameCanvas.player.posY) {
					this.posY -= 2;
				} else if (this.posY + 8 < GameCanvas.player.posY) {
					this.posY += 2;
				}
				if (this.isOffScreen()) {
					this.state = (byte) 0;
				}
				break;
			case 9:
				// Enters for 12 ticks, sweeps 90 to 270 by 15 (steps 16-28) and back 255 to 90
				// (29-40), then loops through moves that cancel. Being an else-if chain, the aimed
				// shot every 8 steps lands only on steps no move takes: 80, 88, 96, 104, 136, 144,
				// 152.
				if (this.step < 12) {
					this.posX -= this.velocityX;
				} else if (this.step >= 16 && this.step < 29) {
					this.fireAt((this.step - 16) * 15 + 90);
				} else if (this.step >= 29 && this.step < 41) {
					this.fireAt(270 - (this.step - 28) * 15);
				} else if (this.step >= 70 && this.step < 80) {
					this.posX -= this.velocityX >> 1;
					this.posY -= this.velocityX;
				} else if (this.step >= 110 && this.step < 130) {
					this.posY += this.velocityX;
				} else if (this.step >= 160 && this.step < 170) {
					this.posX += this.velocityX >> 1;
					this.posY -= this.velocityX;
				} else if (this.step == 175) {
					// Set to 14 and then incremented, the loop resumes at 15, one tick before the
					// sweeps.
					this.step = 14;
				} else if (this.step > 70 && this.step < 160 && this.step % 8 == 0) {
					this.fireAt(-1);
				}
				++this.step;
				break;
			case 10:
				if (this.step < 0) {
					this.posX -= 3;
					++this.step;
					break;
				}
				// Steps 1-40 spawn a type-11 minion on each multiple of 7, five per wave.
				if (this.step >= 0 && this.step < 40) {
					++this.step;
					if (this.step % 7 == 0) {
						GameCanvas.addEnemy(11, (byte) 11);
					}
					break;
				}
				if (this.step == 40) {
					// randomInRange(2, 4) times 100 selects the attack script and posY one of
					// three rows.
					this.step = (short) (GameCanvas.randomInRange(2, 4) * 100);
					switch (GameCanvas.randomBits() % 3) {
						case 0:
							this.posY = 58;
							break;
						case 1:
							this.posY = 86;
							break;
						case 2:
							this.posY = 114;
							break;
					}
					this.state = (byte) 3;
					break;
				}
				++this.step;
				// Each attack becomes hittable at x02, then returns to state 3 for the exit frames
				// and hides at y -100 with step 0, restarting the minion wave.
				switch (this.step / 100) {
					case 2:
						if (this.step == 202) {
							this.state = (byte) 1;
							break;
						}
						if (this.step > 202 && this.step < 280) {
							if (this.step % 10 == 0) {
								// Rings at 210, 220 to 270: seven.
								this.fireRing();
							}
							break;
						}
						if (this.step == 280) {
							this.state = (byte) 3;
							break;
						}
						if (this.step != 282) break;
						this.state = (byte) 2;
						this.posY = -100;
						this.step = (short) 0;
						break;
					case 3:
						if (this.step == 302) {
							this.state = (byte) 1;
							break;
						}
						if (this.step >= 303 && this.step < 313) {
							// The 30 px moved left here is undone at 385-394, so the boss ends
							// where it started.
							this.posX -= 3;
							break;
						}
						if (this.step >= 313 && this.step < 373) {
							// One shot per tick, 6 degrees apart from 0 to 354: a full circle.
							this.fireAt((this.step - 313) * 6);
							break;
						}
						if (this.step == 378) {
							this.state = (byte) 3;
							break;
						}
						if (this.step >= 385 && this.step < 395) {
							this.posX += 3;
							break;
						}
						if (this.step != 395) break;
						this.state = (byte) 2;
						this.posY = -100;
						this.step = (short) 0;
						break;
					case 4:
						if (this.step == 402) {
							this.state = (byte) 1;
							break;
						}
						if (this.step > 402 && this.step < 460) {
							if (this.step % 8 == 0) {
								// Aimed shots at 408, 416 to 456: seven.
								this.fireAt(-1);
							}
							break;
						}
						if (this.step == 460) {
							this.state = (byte) 3;
							break;
						}
						if (this.step != 462) break;
						this.state = (byte) 2;
						this.posY = -100;
						this.step = (short) 0;
				}
				break;
			case 11:
				this.posX += this.velocityX;
				this.posY += this.velocityY;
				if (this.isOffScreen()) {
					this.state = (byte) 0;
				}
				break;
			case 12:
				// Entry moves x from 211 to 131. The loop's moves cancel (100 px left at 35-59,
				// back at 88-120), so the boss is back in place when step 340 resets it.
				if (this.step < 0) {
					this.posX -= 4;
				} else if (this.step >= 20 && this.step < 30) {
					this.posY -= 4;
				} else if (this.step >= 35 && this.step < 60) {
					this.posX -= 4;
				} else if (this.step >= 62 && this.step < 87) {
					this.posY += 2;
				} else if (this.step >= 88 && this.step < 121) {
					// Rings on 88, 100 and 112 and pauses on the listed steps; the other 25 steps
					// move 100 right and 50 up.
					switch (this.step) {
						case 88:
						case 100:
						case 112:
							this.fireRing();
							break;
						case 89:
						case 99:
						case 101:
						case 111:
						case 113:
							break;
						default:
							this.posX += 4;
							this.posY -= 2;
					}
				} else if (this.step >= 130 && this.step < 150) {
					this.posY += 4;
				} else if (this.step >= 155 && this.step < 180) {
					this.posX -= 4;
					if (this.step % 2 == 0) {
						this.fireAt((this.step - 155) * 15);
					}
				} else if (this.step >= 180 && this.step < 205) {
					this.posX += 4;
					if (this.step % 2 == 0) {
						// The angle keeps counting from 155 and passes 360: step 180 gives 375 and
						// step 204 gives 735.
						this.fireAt((this.step - 155) * 15);
					}
				} else if (this.step >= 225 && this.step < 245) {
					this.posY -= 4;
				} else if (this.step >= 250 && this.step < 283) {
					this.posX -= 3;
					if (this.step == 265) {
						this.fireRing();
					}
				} else if (this.step >= 285 && this.step < 295) {
					this.posY += 4;
				} else if (this.step >= 300 && this.step < 333) {
					this.posX += 3;
				} else if (this.step == 340) {
					this.step = (short) 0;
				}
				++this.step;
				break;
			case 13:
				// Entry moves x from 214 to 134. The 20-69 branch sees only 30-69, since 20-29 is
				// taken above, so it fires at 30, 45 and 60. The vertical moves -40, +80, -40 and
				// horizontal -99, +99 cancel over the loop.
				if (this.step < 0) {
					this.posX -= 4;
				} else if (this.step >= 5 && this.step < 20) {
					if (this.step == 15) {
						this.fireAt(-1);
					}
				} else if (this.step >= 20 && this.step < 30) {
					this.posY -= 4;
				} else if (this.step >= 20 && this.step < 70) {
					if (this.step % 15 == 0) {
						this.fireAt(-1);
					}
				} else if (this.step >= 130 && this.step < 150) {
					this.posY += 4;
				} else if (this.step == 230) {
					this.fireAt(-1);
				} else if (this.step >= 250 && this.step < 283) {
					this.posX -= 3;
					if (this.step == 250) {
						this.fireAt(-1);
					}
				} else if (this.step >= 285 && this.step < 295) {
					this.posY -= 4;
				} else if (this.step >= 300 && this.step < 333) {
					this.posX += 3;
					if (this.step == 305) {
						this.fireRing();
					}
				} else if (this.step == 340) {
					this.step = (short) 0;
				}
				++this.step;
		}
		// The bombTime check gates only the return damage to this enemy. collidesWithPlayer has
		// already applied its own damage.
		if (this.collidesWithPlayer() && GameCanvas.bombTime == 0) {
			GameCanvas.damageEnemy(this, GameCanvas.player.damage);
		}
	}
}
