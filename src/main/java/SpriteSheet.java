/*
 * Draws frames cut from one sprite image by clipping the Graphics to a frame-sized box at the
 * sprite's origin, then drawing the whole image shifted so the wanted frame lands in that box.
 * drawFrame takes an explicit row, drawRotated a column plus a two-row blink, and drawWithLayout
 * picks the row from frameCounter by the frame count. The clip is never restored, so any later
 * drawing that needs the full screen must reset it first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames are stacked in one image. Each draw clips to a single frame and shifts the image so that
 * frame falls under the clip, and the clip stays set on the Graphics afterwards.
 */
public class SpriteSheet {

	/** 帧数（1=单帧 2=两帧动画 4=四帧动画） */
	private byte layout;
	/** 精灵宽度 */
	private short frameWidth;
	/** 精灵高度 */
	private short frameHeight;
	/** 图片 */
	private Image image;
	/** X原点偏移 */
	private byte offsetX;
	/** Y原点偏移 */
	private byte offsetY;

	/**
	 * originX and originY are cast to byte, so they must lie in -128..127.
	 */
	public SpriteSheet(String path, int dirCount, int originX, int originY) {
		this.image = GameCanvas.loadImage(path);
		this.frameWidth = (short) this.image.getWidth();
		// Frames are stacked vertically, e.g. a 64 px tall image with 4 frames gives 16 px frames.
		this.frameHeight = (short) (this.image.getHeight() / dirCount);
		this.offsetX = (byte) originX;
		this.offsetY = (byte) originY;
		this.layout = (byte) dirCount;
	}

	/**
	 * Takes the frame size directly, for sheets whose frames sit in a grid of columns as well as
	 * rows, as drawRotated reads them.
	 */
	public SpriteSheet(String path, int dirCount, int originX, int originY, int w, int h) {
		this.image = GameCanvas.loadImage(path);
		this.frameWidth = (short) w;
		this.frameHeight = (short) h;
		this.offsetX = (byte) originX;
		this.offsetY = (byte) originY;
		this.layout = (byte) dirCount;
	}

	/** 绘制第N帧（垂直排列） */
	public void drawFrame(int frame, Graphics g, int x, int y) {
		// The box's top-left is the point minus the origin offset, so (x, y) marks the sprite's
		// origin and not its corner.
		g.setClip(x - this.offsetX, y - this.offsetY, this.frameWidth, this.frameHeight);
		// Moving the image up by frame * frameHeight puts that row in the box: with 16 px frames,
		// frame 2 is drawn 32 px higher.
		g.drawImage(this.image, x - this.offsetX, y - this.offsetY - frame * this.frameHeight, Graphics.TOP | Graphics.LEFT);
	}

	/** 按列选择帧并带两帧动画绘制 */
	public void drawRotated(Graphics g, int x, int y, int frame) {
		g.setClip(x - this.offsetX, y - this.offsetY, this.frameWidth, this.frameHeight);
		// frame picks the column, and frameCounter % 2 alternates between two rows.
		g.drawImage(this.image, x - this.offsetX - frame * this.frameWidth, y - this.offsetY - GameCanvas.frameCounter % 2 * this.frameHeight, Graphics.TOP | Graphics.LEFT);
	}

	/** 根据layout模式绘制 */
	public void drawWithLayout(Graphics g, int x, int y) {
		// With any layout other than 1, 2 or 4, the clip is still set but nothing is drawn.
		g.setClip(x - this.offsetX, y - this.offsetY, this.frameWidth, this.frameHeight);
		switch (this.layout) {
			case 1:
				g.drawImage(this.image, x - this.offsetX, y - this.offsetY, Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
				g.drawImage(this.image, x - this.offsetX, y - this.offsetY - GameCanvas.frameCounter % 2 * this.frameHeight, Graphics.TOP | Graphics.LEFT);
				break;
			case 4:
				// The row is frameCounter itself, not taken modulo 4, so it stays inside the strip
				// only while frameCounter is 0..3.
				g.drawImage(this.image, x - this.offsetX, y - this.offsetY - GameCanvas.frameCounter * this.frameHeight, Graphics.TOP | Graphics.LEFT);
				break;
		}
	}
}
