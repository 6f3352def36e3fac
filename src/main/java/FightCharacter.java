/*
 * Holds one fighter in a battle scene. The constructor reads its stats from the shared Battle
 * canvas tables, builds its Sprite from packed image data and loads a shared head image for its
 * index. Each update advances the animation, fills the action gauge toward maxProgress and moves
 * the fighter toward the target that setTarget chose. paint layers the effect sprite around the
 * body by phase and draws floating hit numbers while hitTimer is nonzero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FightCharacter {

	Sprite sprite;
	/**
	 * Added to progress on each update; progress is capped at maxProgress.
	 */
	int progressStep;
	int progress;

	int hp;
	int maxHp;
	int mp;
	int maxMp;
	int defense;
	/** Half the body width, from the first cell of the fighter's art; name labels and hit boxes use it. */
	int nameOffsetX;

	int mode;
	int counter;
	int critChance;
	int step;

	int cooldown;
	int frameId;
	int frame;
	Battle canvas = null;

	int charIndex;
	int screenX;
	int screenY;

	int curX;
	int curY;
	int stepX;
	int stepY;
	int targetX;
	int targetY;

	boolean moving;
	boolean selected;

	Sprite effectSprite;
	int phase;
	static final int maxProgress = 500;

	FightCharacter(Battle canvas, int charIndex, Image image, short[] pixels,
			short[][] offsets, short[][] frames, int startX, int startY,
			int level) {
		this.canvas = canvas;
		int errStep = 0;
		try {
			this.damage = 0;
			this.hitTimer = 0;
			this.phase = 0;
			this.charIndex = charIndex;
			this.hp = canvas.characterInfo[this.charIndex][4];
			this.maxHp = this.hp;
			this.critChance = canvas.characterInfo[this.charIndex][5];
			if (this.charIndex < 3) {
				// Integer division: for example 500 * 2000 / (5 * 1000) = 200. A zero divisor
				// throws here, and the catch below reports errStep 0.
				this.progressStep = maxProgress * canvas.frameMillis / (canvas.levelTable[level - 1][5] * 1000);
			} else {
				this.progressStep = maxProgress * canvas.frameMillis
						/ (canvas.characterInfo[this.charIndex][6] * 1000);
			}
			// Integer halving, so a table value of 15 gives 7; baseDodgeChance keeps this starting
			// value.
			this.dodgeChance = canvas.characterInfo[this.charIndex][7] / 2;
			this.baseDodgeChance = this.dodgeChance;
			// Scaling comes after the division, so the example 200 above becomes 1600, which
			// exceeds maxProgress and fills the gauge in a single update.
			this.progressStep *= 8;

			this.screenX = startX;
			this.curX = startX;
			this.screenY = startY;
			this.curY = startY;
			errStep = 1;
			this.sprite = null;
			// negative entries are treated as unsigned bytes
			int i = pixels.length;
			do {
				if (--i < 0)
					break;
				if (pixels[i] < 0)
					pixels[i] &= 0xff;
			} while (true);
			this.sprite = new Sprite(image, pixels, offsets, frames);
			// Chained assignment: spareA and originX both take the start X.
			this.sprite.spareA = this.sprite.originX = this.curX;
			this.sprite.spareB = this.sprite.originY = this.curY;
			// For example, 10 frame sequences give 3.
			this.maxFrame = frames.length - 7;
			this.frameCount = 0;
			this.frameTick = 0;
			errStep = 3;
			// Needs the sprite built above, because setFrame reads its frame table.
			this.setFrame(0);
			errStep = 7;
			this.attackPower = canvas.characterInfo[this.charIndex][2];
			this.offsetY = canvas.characterInfo[this.charIndex][3];
			// Read after the byte loop, so this value is never negative.
			this.nameOffsetX = pixels[2] / 2;
			// Head data is loaded once per character and shared through the canvas.
			if (canvas.fightImages[this.charIndex] == null) {
				canvas.fightImages[this.charIndex] = XConnection.loadImage("binfight_head"
						+ this.charIndex);
			}
			errStep = 8;
		} catch (Exception e) {
			// The errStep value tells how far initialisation got before the failure.
			System.out.println("initFightCharactorErro=" + errStep + ",shape="
					+ charIndex);
			e.printStackTrace();
		}
	}

	boolean dead;
	int extra;
	int maxFrame;
	int frameCount;
	int frameTick;

	/**
	 * Each axis steps a quarter of its distance, made positive, with a minimum of 1. For example,
	 * sx 10 and tx 50 give 10 per update, so the target is reached in four updates; sx 10 and tx
	 * 12 give 0, which becomes 1.
	 */
	void setTarget(int sx, int sy, int tx, int ty) {
		this.targetX = tx;
		this.targetY = ty;
		this.stepX = (tx - sx) / 4;
		this.stepY = (ty - sy) / 4;
		if (this.stepX < 0)
			this.stepX = -this.stepX;
		if (this.stepY < 0)
			this.stepY = -this.stepY;
		if (this.stepX == 0)
			this.stepX = 1;
		if (this.stepY == 0)
			this.stepY = 1;
		this.moving = true;
		this.setFrame(1);
	}

	int attackPower;
	int offsetY;
	int dodgeChance;
	int baseDodgeChance;

	int damage;
	int hitValue;
	int hitTimer;

	void paint(Graphics g) {
		if (canvas.gameState == Battle.stateBattle) {
			// Phases 1 and 3 draw the effect behind the body, and phases 2 and 4 draw it in front.
			if ((this.phase == 1 || this.phase == 3) && this.effectSprite != null) {
				this.effectSprite.paint(g, this.curX, this.curY);
			}

			this.sprite.paint(g, this.curX, this.curY);

			if ((this.phase == 2 || this.phase == 4)
					&& this.effectSprite != null) {
				this.effectSprite.paint(g, this.curX, this.curY);
			}
		}
		if ((this.damage != 0 || this.hitValue != 0) && this.hitTimer != 0
				&& !canvas.paused && !canvas.fightMenuOpen) {
			// Resets the clip to the whole screen so the number is not cut off by an earlier clip.
			g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
			String s = "";
			int y = this.screenY - this.offsetY;
			// The canvas-wide dodged flag shows a text label instead of numbers; fighters below
			// index 2 get one label and the others get another, each in the script that
			// XConnection.traditional selects.
			if (canvas.dodged) {
				g.setColor(0xff0000);
				if (this.charIndex < 2) {
					if (XConnection.traditional)
						g.drawString("\u9583\u8eb2", this.screenX, y, Graphics.TOP | Graphics.HCENTER);
					else
						g.drawString("\u95ea\u8eb2", this.screenX, y, Graphics.TOP | Graphics.HCENTER);
				} else {
					if (XConnection.traditional)
						g.drawString("\u672a\u64ca\u4e2d", this.screenX, y, Graphics.TOP | Graphics.HCENTER);
					else
						g.drawString("\u672a\u51fb\u4e2d", this.screenX, y, Graphics.TOP | Graphics.HCENTER);
				}
			} else {
				// shake for the first frames, then float upwards
				if (this.hitTimer < 8)
					y += this.hitTimer % 2 * 3;
				else
					y -= (this.hitTimer - 8) * 3;
				int x = 0;
				if (this.hitValue < 0) {
					s = "+" + (-this.hitValue);
					// Centres the text by taking each glyph as 7 px wide, so "+25" starts 10 px
					// left of screenX.
					x = this.screenX - s.length() * 7 / 2;
					canvas.drawNumber(g, s, x, y, 3);
				} else if (this.damage < 0) {
					s = String.valueOf(this.damage);
					x = this.screenX - s.length() * 7 / 2;
					canvas.drawNumber(g, s, x, y, 2);
				} else {
					s = "+" + this.damage;
					x = this.screenX - s.length() * 7 / 2;
					canvas.drawNumber(g, s, x, y, 2);
				}
				if (this.hitValue > 0) {
					s = "+" + this.hitValue;
					x = this.screenX - s.length() * 7 / 2;
					canvas.drawNumber(g, s, x, y + 15, 3);
				}
			}
		}
	}

	static final int FRAMES = 16;

	void update() {
		advanceSprite();
		// The gauge grows only in battle state, before fightStarted is set, and while hp is above
		// zero.
		if (canvas.gameState == Battle.stateBattle && !canvas.fightStarted && this.hp > 0) {
			this.progress += this.progressStep;
			if (this.progress > maxProgress)
				this.progress = maxProgress;
		}
		if (this.moving) {
			// Each axis moves on its own and clamps at the target so it cannot overshoot.
			if (this.targetX > this.curX) {
				this.curX += this.stepX;
				if (this.curX >= this.targetX)
					this.curX = this.targetX;
			} else if (this.targetX < this.curX) {
				this.curX -= this.stepX;
				if (this.curX <= this.targetX)
					this.curX = this.targetX;
			}

			if (this.targetY > this.curY) {
				this.curY += this.stepY;
				if (this.curY >= this.targetY)
					this.curY = this.targetY;
			} else if (this.targetY < this.curY) {
				this.curY -= this.stepY;
				if (this.curY <= this.targetY)
					this.curY = this.targetY;
			}
		}
	}

	void advanceSprite() {
		sprite.nextFrame();
	}

	void setFrame(int frame) {
		// An out-of-range sequence is ignored. A frameIndex of -1 reads the first cell of the
		// sequence.
		if (frame >= sprite.frames.length) {
			return;
		}
		this.frame = frame;
		sprite.setSequence(frame);
		frameId = sprite.frames[this.frame][sprite.frameIndex == -1 ? 0 : sprite.frameIndex];
	}

}
