/*
 * Runs one game screen as a state machine: screenState selects what paint draws, what tick
 * advances and how keyReleased reacts, and setScreen applies the side effects of entering a state.
 * Levels come from /map.txt. tick in state -1 parses the level named by level into tiles, and for
 * pendingScreen 4 it also prerenders mapBuffer and places the actors before switching state.
 * During play, tick moves actors through actorUpdater, resolves bombs and checks for win or loss.
 * paint only draws from the tiles, occupancy, actors and bombs state that tick and the key
 * handlers leave behind. The highest cleared level is kept as one byte in record 1 of a
 * RecordStore.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Constants;
import unnamed.GameCanvas;
import unnamed.GameConfig;
import unnamed.Menu;

public class GameScreen extends GameScreen2 {
	/**
	 * Grid size as columns then rows; tiles and occupancy are indexed [x][y], so x runs 0..10 and
	 * y runs 0..11.
	 */
	private byte[] mapSize = {11,12};
	/**
	 * dirDx and dirDy are indexed by direction - 1: direction 1 steps y by -1, 2 steps x by +1, 3
	 * steps y by +1 and 4 steps x by -1.
	 */
	protected final static byte[] dirDx = {0, 1, 0, -1};
	protected final static byte[] dirDy = {-1, 0, 1, 0};
	/**
	 * Read only while screenState is -1: 3 reloads tiles for the level preview, 4 builds a
	 * playable level, and 2 goes straight to the title.
	 */
	private byte pendingScreen = 0;
	private byte screenState = 0;
	protected Random random = new Random();
	/**
	 * Shared frame counter whose range depends on the state: modulo 32 while playing, modulo 8 on
	 * level select, and counting up to 100 on the win screen.
	 */
	private short tick = 0;
	private boolean practiceMode = false;
	private byte menuIndex = 0;
	private byte level = 1;
	private byte maxLevel = 4;
	/**
	 * Highest level cleared outside practice mode; level select unlocks a level only while level -
	 * 1 <= savedLevel.
	 */
	private byte savedLevel = 0;
	private Graphics screenGraphics = null;
	/**
	 * Prerendered floor and walls, drawn 20 pixels down during play; bomb blasts and the win pose
	 * paint straight into it through mapGraphics.
	 */
	private Image mapBuffer = Image.createImage(width, height);
	private Graphics mapGraphics = mapBuffer.getGraphics();
	protected byte[][] tiles = new byte[mapSize[0]][mapSize[1]];
	/**
	 * 0 is empty, 1 the player, 2 actors[1], i + 3 the enemy in actors[i + 2], and 9 the cell the
	 * player is stepping into.
	 */
	protected byte[][] occupancy = new byte[mapSize[0]][mapSize[1]];
	/**
	 * Slot 0 is the player and slot 1 the unit read from the map's first '#' field; slots 2 to 5
	 * hold enemies, so a map can give at most four.
	 */
	protected Unit[] actors = new Unit[6];
	private byte enemyCount;
	/**
	 * Ring of three bomb slots filled at bombCursor, so no more than three bombs exist at once.
	 */
	protected Enemy[] bombs = new Enemy[3];
	private byte bombCursor = 0;
	private AgentController actorUpdater;
	/**
	 * Effects shown on the win screen; a new list is made on each win and it is dropped when
	 * moving to the next level.
	 */
	private NodeList spriteList;
	private RecordStore recordStore = null;
	private int stateTimer = 0;
	private Image menuBackground = null;
	/**
	 * Width and height of one frame in /sprimage.png.
	 */
	private final byte[] spriteSize = {24,32};
	private int introFrame = 0;
	/**
	 * Row numbers of /title.png shown for each title-menu entry; menuIndex picks the entry.
	 */
	private int[] menuItems = {0, 1, 3, 4, 5, 6};
	private boolean inMenu = false;
	private int menuCursor = 0;
	/**
	 * Rows 7 to 10 of /title.png, the entries of the in-game menu, which menuCursor walks.
	 */
	private int[] gameMenuItems = {0x07, 0x08, 0x09, 0x0A};
	private Image[] logoImages = new Image[3];
	private int logoStep = 0;
	/**
	 * Counts painted frames on screens 100 and 101; setScreen resets it on entering either one.
	 */
	private int frameCounter = 0;

	public GameScreen() {
		// The background is built first because every paint starts by drawing it.
		initBackground();
		actorUpdater = new AgentController();
		setScreen((byte)1);
		// savedLevel is only known after this read, so level select and the title depend on it
		// having run.
		loadProgress();
	}

	/**
	 * Builds menuBackground once by tiling /bg0.png from the top-left corner; a 60x60 tile on a
	 * 240x320 screen gives 4 columns and 6 rows, and the last row is cut off by the image edge.
	 */
	private void initBackground() {
		if (menuBackground == null) {
			menuBackground = Image.createImage(width, height);
			Graphics g = menuBackground.getGraphics();
			Image bg = Constants.loadImage("/bg0.png");
			int y = 0;
			int x = 0;
			while (y < menuBackground.getHeight()) {
				while (x < menuBackground.getWidth()) {
					Constants.drawImage(g, bg, x, y, 0);
					x += bg.getWidth();
				}
				x = 0;
				y += bg.getHeight();
			}
		}
	}

	/**
	 * Draws frame index (1-based) of a sheet cut into tileWidth x tileHeight cells, read left to
	 * right. For a 176-wide sheet of 22-pixel cells there are 8 columns, and index 10 is cell (9 %
	 * 8, 9 / 8) = (1, 1): the sheet is offset by -22, -22 so that cell lands at x, y. The clip is
	 * reset to the full screen afterwards, so any clip set by the caller is lost.
	 */
	private void drawTile(Graphics g, Image tileSheet, int tileWidth, int tileHeight, int index, int x, int y) {
		int columns = tileSheet.getWidth() / tileWidth;
		g.setClip(x, y, tileWidth, tileHeight);
		g.drawImage(tileSheet,
				x - ((index - 1) % columns) * tileWidth,
				y - ((index - 1) / columns) * tileHeight,
				Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, width, height);
	}

	public final void paint(Graphics g) {
		// Kept so that paintGame, paintMap and paintResult can draw without taking a Graphics
		// argument.
		screenGraphics = g;
		g.drawImage(menuBackground, 0, 0, 0);
		switch (screenState) {
			case -1:
				g.setColor(0xFFFFFF);
				g.setFont(Constants.textFont);
				g.drawString("请稍后...", width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
				break;
			case 1:
				g.setColor(0x000000);
				g.fillRect(0, 0, width, height);
				g.drawImage(Constants.loadImage("/logo0.png"), width >> 1, height >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
				break;
			// Title menu: the quit prompt replaces everything; otherwise the menu entry sits
			// between two arrows and an animated strip plays above it.
			case 2: {
				if (quitPrompt) {
					paintQuitPrompt(g);
					break;
				}
				Constants.drawImage(g, Constants.loadImage("/name.png"), width >> 1, 205,
						Graphics.TOP | Graphics.HCENTER);
				Constants.drawImage(g, Constants.loadImage("/yz.png"), 200, 185, 0);
				Constants.drawImage(g, Constants.loadImage("/yz.png"), 220, 7, 0);
				drawTitle(g, menuItems[menuIndex], width >> 1, 188);
				Constants.drawRegion(g, Constants.loadImage("/jt.png"), 0, 0, 14, 14,
						0, (width >> 1) - 50, 190, Graphics.TOP | Graphics.HCENTER);
				Constants.drawRegion(g, Constants.loadImage("/jt.png"), 14, 0, 14, 14,
						0, (width >> 1) + 50, 190, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0x969675);
				g.fillRect(42, 35, width - 42 - 42, width - 42 - 42 - 15);
				int x = width >> 1;
				int y = 110;
				final Image noticeImg = Constants.loadImage("/tx.png");
				// introFrame advances once per paint and sets the stage of the strip; it runs
				// through 29, and the next paint shows no stage image and resets it to 0.
				introFrame++;
				if (introFrame >= 1 && introFrame < 2) {
					Constants.drawImage(g, Constants.loadImage("/ht.png"), x, 130,
							Graphics.HCENTER | Graphics.VCENTER);
				}
				if (introFrame < 3) {
					Constants.drawRegion(g, noticeImg, 0, 0,
							noticeImg.getWidth() >> 1, noticeImg.getHeight(), 0,
							x, y, Graphics.HCENTER | Graphics.VCENTER);
				} else if (introFrame < 7) {
					Constants.drawRegion(g, noticeImg, 0, 0,
							noticeImg.getWidth() >> 1, noticeImg.getHeight(), 0,
							x, y, Graphics.HCENTER | Graphics.VCENTER);
					// Frame 4 draws the image at y 30, frame 5 at y 70, and frame 6 at 110 + 30 =
					// 140.
					if (introFrame == 4) {
						y = 30;
					} else if (introFrame == 5) {
						y = 70;
					} else {
						y += 30;
					}
					Constants.drawImage(g, Constants.loadImage("/zd.png"), x, y,
							Graphics.HCENTER | Graphics.VCENTER);
				} else if (introFrame < 8) {
					Constants.drawRegion(g, noticeImg, 0, 0,
							noticeImg.getWidth() >> 1, noticeImg.getHeight(), 0,
							x, y, Graphics.HCENTER | Graphics.VCENTER);
					Constants.drawImage(g, Constants.loadImage("/z2.png"), x, 140,
							Graphics.HCENTER | Graphics.VCENTER);
				} else if (introFrame < 9) {
					Constants.drawRegion(g, noticeImg, 0, 0,
							noticeImg.getWidth() >> 1, noticeImg.getHeight(), 0,
							x, y, Graphics.HCENTER | Graphics.VCENTER);
					Constants.drawImage(g, Constants.loadImage("/z3.png"), x, 140,
							Graphics.HCENTER | Graphics.VCENTER);
				} else if (introFrame < 10) {
					// From frame 9 on, the right half of /tx.png is shown instead of the left
					// half.
					Constants.drawRegion(g, noticeImg, noticeImg.getWidth() >> 1, 0,
							noticeImg.getWidth() >> 1, noticeImg.getHeight(), 0,
							x, y, Graphics.HCENTER | Graphics.VCENTER);
					Constants.drawImage(g, Constants.loadImage("/z3.png"), x, 110,
							Graphics.HCENTER | Graphics.VCENTER);
				} else if (introFrame < 20) {
					Constants.drawRegion(g, noticeImg, noticeImg.getWidth() >> 1, 0,
							noticeImg.getWidth() >> 1, noticeImg.getHeight(), 0,
							x, y, Graphics.HCENTER | Graphics.VCENTER);
					// Between frames 10 and 19 the two short lines only appear on every third
					// frame, which makes them blink.
					if (introFrame % 3 == 0) {
						g.setColor(0xFFFFFF);
						g.drawLine(x - 14, 82, x - 12, 82);
						g.drawLine(x + 14, 82, x + 12, 82);
					}
				} else if (introFrame < 30) {
					Constants.drawRegion(g, noticeImg, noticeImg.getWidth() >> 1, 0,
							noticeImg.getWidth() >> 1, noticeImg.getHeight(), 0,
							x, y, Graphics.HCENTER | Graphics.VCENTER);
					g.setColor(0xFFFFFF);
					g.drawLine(x - 14, 82, x - 12, 82);
					g.drawLine(x + 14, 82, x + 12, 82);
					Constants.drawImage(g, Constants.loadImage("/yc.png"), x, 110,
							Graphics.HCENTER | Graphics.VCENTER);
				} else {
					introFrame = 0;
				}
				break;
			}
			// Level select: shows the preview grid loaded by tick, plus a cover image when the
			// level is still locked.
			case 3:
				screenGraphics.setColor(0x000000);
				screenGraphics.fillRect(0, 0, width, height);
				paintMap();
				// Same lock rule as the confirm key in keyReleased: with savedLevel 1, levels 1
				// and 2 are open and level 3 is covered.
				if (level - 1 > savedLevel) {
					paintMapBackground(screenGraphics);
					Constants.drawImage(screenGraphics, Constants.loadImage("/s.png"), width >> 1, height >> 1,
							Graphics.HCENTER | Graphics.VCENTER);
				}
				screenGraphics.setColor(0xFFFFFF);
				screenGraphics.drawString("选择", 0, height, Graphics.BOTTOM | Graphics.LEFT);
				screenGraphics.drawString("返回", width, height, Graphics.BOTTOM | Graphics.RIGHT);
				screenGraphics.fillTriangle(108, 312, 118, 306, 118, 318);
				screenGraphics.fillTriangle(132, 312, 122, 306, 122, 318);
				break;
			case 4:
				paintGame();
				break;
			case 5:
				paintResult();
				break;
			// Lost screen: the map is covered, banner strip 1 is shown, and the message depends on
			// practiceMode.
			case 6:
				screenGraphics.setColor(0x000000);
				screenGraphics.fillRect(0, 0, width, height);
				paintMap();
				paintMapBackground(screenGraphics);
				drawResultBanner(screenGraphics, 1);
				String resultText = null;
				screenGraphics.setColor(0xff0000);
				screenGraphics.setFont(Constants.resultFont);
				if (practiceMode) {
					resultText = "你还很弱！回家再练习下！";
				} else {
					resultText = "行动失败，又要重新开始了";
				}
				screenGraphics.drawString(resultText, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
				break;
			case 9:
				g.setColor(0xFFFFFF);
				g.setFont(Constants.textFont);
				g.drawString("关 于", width >> 1, 10, Graphics.HCENTER | Graphics.TOP);
				menu.paint(g);
				if (menu.canScrollDown()) {
					Constants.drawImage(g, Constants.loadImage("/xx.png"), (width >> 1) - 10, height
							- 2, Graphics.HCENTER | Graphics.BOTTOM);
				}
				if (menu.canScrollUp()) {
					Constants.drawImage(g, Constants.loadImage("/ss.png"), (width >> 1) + 10, height
							- 2, Graphics.HCENTER | Graphics.BOTTOM);
				}
				g.setColor(0xFFFFFF);
				g.drawString("返回", width, height,
						Graphics.BOTTOM | Graphics.RIGHT);
				break;
			case 10:
				g.setColor(0xFFFFFF);
				g.setFont(Constants.textFont);
				g.drawString("帮 助", width >> 1, 10, Graphics.HCENTER | Graphics.TOP);
				menu.paint(g);
				if (menu.canScrollDown()) {
					Constants.drawImage(g, Constants.loadImage("/xx.png"), (width >> 1) - 10, height
							- 2, Graphics.HCENTER | Graphics.BOTTOM);
				}
				if (menu.canScrollUp()) {
					Constants.drawImage(g, Constants.loadImage("/ss.png"), (width >> 1) + 10, height
							- 2, Graphics.HCENTER | Graphics.BOTTOM);
				}
				g.setColor(0xFFFFFF);
				g.drawString("返回", width, height,
						Graphics.BOTTOM | Graphics.RIGHT);
				break;
			case 11:
				g.setColor(0x000000);
				g.fillRect(0, 0, width, height);
				Constants.drawImage(g, Constants.loadImage("/bbx/last.png"),
						width >> 1, height >> 1, Graphics.HCENTER
						| Graphics.VCENTER);
				g.setFont(GameConfig.getInstance().getFont());
				g.setColor(0xFFFFFF);
				menu.paint(g);
				g.drawString("确定", 0, height - 8,
						Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("退出", width, height - 8,
						Graphics.BOTTOM | Graphics.RIGHT);
				break;
			case 12:
				break;
			case 13:
				g.setColor(0xFFFFFF);
				g.setFont(Constants.textFont);
				g.drawString("开启音效？", width >> 1, height >> 1,
						Graphics.BOTTOM | Graphics.HCENTER);
				g.drawString("是", 2, height - 2, Graphics.LEFT
						| Graphics.BOTTOM);
				g.drawString("否", width - 2, height - 2, Graphics.RIGHT
						| Graphics.BOTTOM);
				break;
			case 100:
				g.setColor(0x000000);
				g.fillRect(0, 0, width, height);
				Constants.drawImage(g, Constants.loadImage("/bbx/gamelogo.png"),
						width >> 1, height >> 1, Graphics.HCENTER
						| Graphics.VCENTER);
				// The prompt image only appears after 10 painted frames, and keyReleased ignores
				// keys on this screen until then.
				if (frameCounter < 10) {
					frameCounter++;
				} else {
					Constants.drawImage(g, Constants.loadImage("/bbx/soundask.png"),
							0, height, Graphics.BOTTOM | Graphics.LEFT);
				}
				break;
			case 101:
				Constants.drawImage(g, Constants.loadImage("/bbx/bg.png"),
						0, 0, 0);
				// Three-step logo animation, each step counted in painted frames: step 0 runs for
				// 10 frames, step 1 for 25 and step 2 for 10.
				switch (logoStep) {
					case 0:
						logoImages[0] = Constants.loadImage("/bbx/logo2.png");
						logoImages[1] = Constants.loadImage("/bbx/logo0.png");
						logoImages[2] = Constants.loadImage("/bbx/logo1.png");
						frameCounter++;
						if (frameCounter == 10) {
							logoStep++;
							frameCounter = 0;
							logoImages[0] = Constants.loadImage("/bbx/logo50.png");
							logoImages[1] = Constants.loadImage("/bbx/logo50.png");
							logoImages[2] = Constants.loadImage("/bbx/logo50.png");
						}
						break;
					case 1:
						// logo51 and logo52 swap on each frame, and the middle image uses the
						// opposite parity; the left image settles after frame 15 and the middle
						// one after frame 20.
						logoImages[0] = (frameCounter > 15)
								? Constants.loadImage("/bbx/logo4.png")
								: Constants.loadImage("/bbx/logo5" + (frameCounter % 2 + 1) + ".png");
						logoImages[1] = (frameCounter > 20)
								? Constants.loadImage("/bbx/logo2.png")
								: Constants.loadImage("/bbx/logo5" + ((frameCounter + 1) % 2 + 1) + ".png");
						logoImages[2] = Constants.loadImage("/bbx/logo5" + (frameCounter % 2 + 1) + ".png");
						frameCounter++;
						if (frameCounter == 25) {
							logoStep++;
							frameCounter = 0;
						}
						break;
					case 2:
						logoImages[0] = Constants.loadImage("/bbx/logo4.png");
						logoImages[1] = Constants.loadImage("/bbx/logo2.png");
						logoImages[2] = Constants.loadImage("/bbx/logo3.png");
						frameCounter++;
						if (frameCounter == 10) {
							// The logo images are released and the image cache cleared before the
							// title loads. The method returns here, before the draw calls below,
							// which would otherwise get the nulled entries.
							Constants.clearCache();
							logoImages[0] = null;
							logoImages[1] = null;
							logoImages[2] = null;
							System.gc();
							setScreen((byte)2);
							return;
						}
						break;
				}
				Constants.drawImage(g, logoImages[0], (width >> 1) - 71, height >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
				Constants.drawImage(g, logoImages[1], width >> 1, height >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
				Constants.drawImage(g, logoImages[2], (width >> 1) + 71, height >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
				break;
		}
	}

	/**
	 * Draws the in-game menu when it is open. Otherwise it draws one play frame: bombs not yet
	 * exploding, then actors row by row so lower rows overlap higher ones, then exploding bombs on
	 * top.
	 */
	private void paintGame() {
		if (inMenu) {
			Graphics g = screenGraphics;
			// The return prompt hides the menu entries.
			if (returnPrompt) {
				paintReturnPrompt(g);
				return;
			}
			// Entries are 30 pixels apart starting at y 80, two pixels below the touch rows that
			// refreshSoftKeys registers at 78 + i * 30.
			int y = 80;
			for (int i = 0; i < gameMenuItems.length; i++) {
				drawTitle(g, gameMenuItems[i], width >> 1, y);
				if (i == menuCursor) {
					Constants.drawRegion(g, Constants.loadImage("/jt.png"), 14, 0, 14, 14, 0, 50, y, 0);
				}
				y += 30;
			}
			return;
		}
		tick++;
		// Wraps at 32; the unit in actors[1] uses tick / 28 to switch to its second frame during
		// ticks 28 to 31.
		tick = (byte)(tick % 32);
		screenGraphics.setColor(0x000000);
		screenGraphics.fillRect(0, 0, width, height);
		screenGraphics.drawImage(mapBuffer, 0, 20, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < bombs.length; i++) {
			// Bombs in states 0 to 2 use sheet frames 8 to 10 under the actors.
			if (bombs[i] == null || bombs[i].state >= 3) {
				continue;
			}
			drawTile(screenGraphics, Constants.loadImage("/mapimage.png"), 22, 22, bombs[i].state + 8,
					bombs[i].x * 22 - 1, bombs[i].y * 22 + 20);
			// A bomb standing on a tile of type 3 gets that tile's overlay redrawn on top of it.
			if (tiles[bombs[i].x][bombs[i].y] == 3) {
				screenGraphics.setClip(bombs[i].x * 22 + 1, bombs[i].y * 22 + 21, 17, 20);
				screenGraphics.drawImage(Constants.loadImage("/mapimage.png"), bombs[i].x * 22 - 67, bombs[i].y * 22 - 3,
						Graphics.LEFT | Graphics.TOP);
				screenGraphics.setClip(0, 0, width, height);
			}
		}
		for (int y = 0; y < mapSize[1]; y++) {
			for (int x = 0; x < mapSize[0]; x++) {
				if (occupancy[x][y] == 0) {
					continue;
				}
				switch (tiles[x][y]) {
					case 3:
						// Occupancy 9 on a type 3 tile is the player stepping into it, so the tile
						// overlay is drawn over that cell.
						if (occupancy[x][y] > 8) {
							screenGraphics.setClip(x * 22 - 1, y * 22 + 16, 22, 26);
							screenGraphics.drawImage(Constants.loadImage("/mapimage.png"), x * 22 - 45, y * 22 - 6,
									Graphics.LEFT | Graphics.TOP);
							screenGraphics.setClip(0, 0, width, height);
						}
						break;
					default:
						switch (occupancy[x][y]) {
							case 1:
								// waitTimer / 4 % 2 hides the sprite for four frames out of every
								// eight, so it blinks while waitTimer counts.
								if (actors[0].waitTimer / 4 % 2 == 0) {
									drawTile(screenGraphics, Constants.loadImage("/sprimage.png"),
											spriteSize[0], spriteSize[1],
											actors[0].direction + (actors[0].stepCount % 2 << 2),
											actors[0].x * 22 + dirDx[actors[0].direction - 1] * actors[0].stepCount * actors[0].speed - 2,
											actors[0].y * 22 + dirDy[actors[0].direction - 1] * actors[0].stepCount * actors[0].speed + 10);
								}
								break;
							case 2:
								if (actors[1].waitTimer / 4 % 2 == 0) {
									drawTile(screenGraphics, Constants.loadImage("/sprimage.png"),
											spriteSize[0], spriteSize[1],
											actors[1].direction + 16 - 2 + tick / 28,
											x * 22 - 1, y * 22 + 10);
								}
								break;
							default:
								// Occupancy values 3 to 6 map to actors[2] to actors[5]; the check
								// below skips larger values, including the 9 step marker.
								int index = occupancy[x][y] - 1;
								if (occupancy[x][y] + 1 < 8) {
									if (actors[index].waitTimer / 4 % 2 == 0) {
										drawTile(screenGraphics, Constants.loadImage("/sprimage.png"),
												spriteSize[0], spriteSize[1],
												actors[index].direction + ((actors[index].stepCount % 4 / 2) << 2) + 8,
												x * 22 + dirDx[actors[index].direction - 1] * actors[index].stepCount * actors[index].speed - 1,
												y * 22 + dirDy[actors[index].direction - 1] * actors[index].stepCount * actors[index].speed + 10);
									}
								}
								break;
						}
				}
			}
		}
		for (int i = 0; i < bombs.length; i++) {
			if (bombs[i] == null || bombs[i].state < 3) {
				continue;
			}
			int px = bombs[i].x * 22;
			int py = bombs[i].y * 22;
			switch (bombs[i].state) {
				case 3:
					screenGraphics.setClip(px + 4, py + 25, 12, 12);
					screenGraphics.drawImage(Constants.loadImage("/bomb.png"), px - 10, py + 15,
							Graphics.LEFT | Graphics.TOP);
					break;
				case 4:
					screenGraphics.setClip(px, py + 20, 20, 22);
					screenGraphics.drawImage(Constants.loadImage("/bomb.png"), px - 26, py + 20,
							Graphics.LEFT | Graphics.TOP);
					break;
				case 5:
					// The ends of the four arms are computed from pathLengths, with index j
					// meaning direction j + 1; an arm of length 0 is shifted by one cell, so the
					// bar still covers the bomb's own cell.
					int frontX = (bombs[i].x + dirDx[0] * bombs[i].pathLengths[0]) * 22;
					int frontY = (bombs[i].y + dirDy[0] * bombs[i].pathLengths[0] + 1) * 22;
					int rightX = (bombs[i].x + dirDx[1] * bombs[i].pathLengths[1]) * 22;
					int rightY = (bombs[i].y + dirDy[1] * bombs[i].pathLengths[1]) * 22;
					int backX = (bombs[i].x + dirDx[2] * bombs[i].pathLengths[2]) * 22;
					int backY = (bombs[i].y + dirDy[2] * bombs[i].pathLengths[2]) * 22;
					int leftX = (bombs[i].x + dirDx[3] * bombs[i].pathLengths[3] + 1) * 22;
					int leftY = (bombs[i].y + dirDy[3] * bombs[i].pathLengths[3]) * 22;
					if (bombs[i].pathLengths[0] == 0) {
						frontY -= 22;
					}
					if (bombs[i].pathLengths[1] == 0) {
						rightX += 22;
					}
					if (bombs[i].pathLengths[2] == 0) {
						backY += 22;
					}
					if (bombs[i].pathLengths[3] == 0) {
						leftX -= 22;
					}
					// Three fills of widths 10, 8 and 6 in different colours give each beam a
					// layered edge; the four clipped draws after them put end caps from /bomb.png
					// on the arms.
					screenGraphics.setColor(0xA41C40);
					screenGraphics.fillRect(frontX + 5, frontY + 5, 10, backY - frontY + 30);
					screenGraphics.fillRect(leftX - 16, leftY + 27, rightX - leftX + 30, 10);
					screenGraphics.setColor(0xFFB9CC);
					screenGraphics.fillRect(frontX + 6, frontY + 5, 8, backY - frontY + 30);
					screenGraphics.fillRect(leftX - 16, leftY + 27, rightX - leftX + 30, 8);
					screenGraphics.setColor(0xffffff);
					screenGraphics.fillRect(frontX + 7, frontY + 5, 6, backY - frontY + 30);
					screenGraphics.fillRect(leftX - 16, leftY + 27, rightX - leftX + 30, 6);
					screenGraphics.setClip(frontX + 4, frontY - 22 + 20, 12, 7);
					screenGraphics.drawImage(Constants.loadImage("/bomb.png"), frontX + 4, frontY - 22 + 20,
							Graphics.LEFT | Graphics.TOP);
					screenGraphics.setClip(backX + 4, backY + 35, 12, 7);
					screenGraphics.drawImage(Constants.loadImage("/bomb.png"), backX - 8, backY + 35,
							Graphics.LEFT | Graphics.TOP);
					screenGraphics.setClip(leftX - 22 - 1, leftY + 25, 7, 12);
					screenGraphics.drawImage(Constants.loadImage("/bomb.png"), leftX - 22 - 1, leftY + 15,
							Graphics.LEFT | Graphics.TOP);
					screenGraphics.setClip(rightX + 14, rightY + 25, 7, 12);
					screenGraphics.drawImage(Constants.loadImage("/bomb.png"), rightX + 7, rightY + 15,
							Graphics.LEFT | Graphics.TOP);
					break;
			}
			screenGraphics.setClip(0, 0, width, height);
		}
		// A step in progress advances once per painted frame; tryMove starts it at 1.
		if (actors[0].stepCount != 0) {
			actors[0].stepCount++;
		}
		screenGraphics.setColor(0xFFFFFF);
		screenGraphics.drawString("菜单", 0, height, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Win screen: the map is covered, a message is drawn, banner strip 2 is used after the last
	 * level outside practice and strip 0 otherwise, then every effect in spriteList is drawn.
	 */
	private void paintResult() {
		screenGraphics.setColor(0x000000);
		screenGraphics.fillRect(0, 0, width, height);
		screenGraphics.drawImage(mapBuffer, 0, 20, Graphics.TOP | Graphics.LEFT);
		paintMapBackground(screenGraphics);
		String resultText = null;
		if (practiceMode) {
			resultText = "恭喜你成为合格的反恐战士";
		} else {
			resultText = "行动成功，你是英雄!";
		}
		screenGraphics.setColor(0xff0000);
		screenGraphics.setFont(Constants.resultFont);
		screenGraphics.drawString(resultText, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
		if (level == maxLevel && !practiceMode) {
			drawResultBanner(screenGraphics, 2);
		} else {
			drawResultBanner(screenGraphics, 0);
		}
		// spriteList.cursor is shared with the removal loop in tick, so it is reset to head before
		// each walk.
		spriteList.cursor = spriteList.head;
		while (spriteList.cursor != null) {
			spriteList.cursor.effect.draw(screenGraphics);
			spriteList.cursor = spriteList.cursor.next;
		}
		screenGraphics.setClip(0, 0, width, height);
	}

	/**
	 * /result.png is split into three equal horizontal strips and resultType picks one: with an
	 * image 90 high, type 2 starts at y 60 and is 30 high.
	 */
	private void drawResultBanner(Graphics g, int resultType) {
		Image resultImage = Constants.loadImage("/result.png");
		Constants.drawRegion(g, resultImage, 0, resultImage.getHeight() / 3 * resultType
				, resultImage.getWidth(), resultImage.getHeight() / 3, 0, width >> 1,
				height >> 2, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * Covers the screen by repeating /tmbg.png downward from the top-left corner.
	 */
	private void paintMapBackground(Graphics g) {
		Image bg = Constants.loadImage("/tmbg.png");
		int y = 0;
		while (y < height) {
			Constants.drawImage(g, bg, 0, y, 0);
			y += bg.getHeight();
		}
	}

	/**
	 * Draws the level-select preview straight to the screen: the floor frame equals the level
	 * number, type 3 tiles are clipped from a fixed sheet area, and other nonzero types use frame
	 * tiles + 4.
	 */
	private void paintMap() {
		for (int y = 0; y < mapSize[1]; y++) {
			for (int x = 0; x < mapSize[0]; x++) {
				drawTile(screenGraphics, Constants.loadImage("/mapimage.png"), 22, 22,
						level, x * 22 - 1, y * 22 + 20);
				switch (tiles[x][y]) {
					case 3:
						screenGraphics.setClip(x * 22 + 1, y * 22 + 21, 17, 20);
						screenGraphics.drawImage(Constants.loadImage("/mapimage.png"), x * 22 - 67, y * 22 - 3, Graphics.TOP | Graphics.LEFT);
						screenGraphics.setClip(0, 0, width, height);
						break;
					case 0:
						break;
					default:
						drawTile(screenGraphics, Constants.loadImage("/mapimage.png"), 22, 22,
								tiles[x][y] + 4, x * 22 - 1, y * 22 + 20);
						break;
				}
			}
		}
	}

	/**
	 * The state is cleared first; practice mode returns to level selection, while the
	 * other mode moves to the next level, saving progress, or returns to the title after the last
	 * level.
	 */
	private void advanceLevel() {
		// Cleared before the next load, because tick's level builder assumes the actors slots and
		// occupancy start empty.
		resetLevel();
		if (practiceMode) {
			tick = 0;
			menuIndex = 0;
			level = 1;
			// The load runs in state -1 on the next tick; pendingScreen 3 reloads only the
			// preview.
			screenState = -1;
			pendingScreen = 3;
			practiceMode = true;
		} else {
			if (level < maxLevel) {
				level++;
				spriteList = null;
				tick = 0;
				menuIndex = 0;
				screenState = -1;
				pendingScreen = 4;
				try {
					// savedLevel was already raised by tick when the level was won, so this writes
					// the new progress. getNextRecordID() == 1 means the store has no records yet,
					// so addRecord creates record 1; otherwise record 1 is overwritten.
					recordStore = RecordStore.openRecordStore("CS_S60_1_0", true);
					if (recordStore.getNextRecordID() == 1) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bos);
						dos.writeByte(savedLevel);
						byte[] buffer = bos.toByteArray();
						recordStore.addRecord(buffer, 0, buffer.length);
						dos.close();
						bos.close();
					} else {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bos);
						dos.writeByte(savedLevel);
						byte[] buffer = bos.toByteArray();
						recordStore.setRecord(1, buffer, 0, buffer.length);
						dos.close();
						bos.close();
					}
					recordStore.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (level == maxLevel) {
				// After the last level the title is entered directly rather than through
				// setScreen, so music and progress are not reloaded here.
				screenState = 2;
				tick = 0;
			}
		}
	}

	/**
	 * Handles keys during play: first the in-game menu when it is open, then movement, bomb
	 * placement or opening the menu. Masks are tested with hasFlag, so one code can carry several
	 * masks.
	 */
	private void handleGameKey(int keyMask) {
		if (inMenu) {
			if (returnPrompt) {
				// Mask 32768 confirms leaving: the level is cleared and the title entered; mask
				// 65536 only closes the prompt.
				if (hasFlag(keyMask, 32768)) {
					returnPrompt = false;
					inMenu = false;
					resetLevel();
					setScreen((byte)2);
				} else if (hasFlag(keyMask, 65536)) {
					returnPrompt = false;
				}
			} else if (hasFlag(keyMask, 1028)) {
				// Cursor moves wrap at both ends of the four entries.
				menuCursor--;
				if (menuCursor < 0) {
					menuCursor = gameMenuItems.length - 1;
				}
			} else if (hasFlag(keyMask, 2304)) {
				menuCursor++;
				if (menuCursor >= gameMenuItems.length) {
					menuCursor = 0;
				}
			} else if (hasFlag(keyMask, 49184)) {
				// Entry 0 resumes, 1 opens the sound prompt, 2 opens help and 3 asks for
				// confirmation before leaving. Screens 13 and 10 check inMenu to come back here.
				switch (menuCursor) {
					case 0:
						inMenu = false;
						menuCursor = 0;
						break;
					case 1:
						setScreen((byte)13);
						break;
					case 2:
						setScreen((byte)10);
						break;
					case 3:
						returnPrompt = true;
						break;
				}
			}
			return;
		}
		// A new direction is taken only while no step is running (stepCount 0), so a key press
		// cannot change course in mid-step.
		switch (actors[0].stepCount) {
			case 0:
				if (hasFlag(keyMask, 1028)) {
					actors[0].direction = 1;
					tryMove();
				} else if (hasFlag(keyMask, 2304)) {
					actors[0].direction = 3;
					tryMove();
				} else if (hasFlag(keyMask, 8256)) {
					actors[0].direction = 2;
					tryMove();
				} else if (hasFlag(keyMask, 4112)) {
					actors[0].direction = 4;
					tryMove();
				}
				break;
			default:
				break;
		}
		if (hasFlag(keyMask, 16416)) {
			// The slot filled just before this one: with bombCursor 0 that is (0 + 3 - 1) % 3 = 2.
			int prevCursor = (bombCursor + bombs.length - 1) % bombs.length;
			// A bomb is placed only when the current ring slot is free and, if the previous bomb
			// exists, it is not on the player's cell, so two bombs in a row cannot stack on one
			// cell.
			if (bombs[bombCursor] == null) {
				if (bombs[prevCursor] != null) {
					if (bombs[prevCursor].x != actors[0].x
							|| bombs[prevCursor].y != actors[0].y) {
						bombs[bombCursor] = new Enemy(actors[0].x, actors[0].y);
						bombCursor++;
						bombCursor %= bombs.length;
					}
				} else {
					bombs[bombCursor] = new Enemy(actors[0].x, actors[0].y);
					bombCursor++;
					bombCursor %= bombs.length;
				}
			}
		} else if (hasFlag(keyMask, 32768)) {
			tick = 0;
			inMenu = true;
			menuCursor = 0;
			returnPrompt = false;
		}
	}

	/**
	 * Empties actors, bombs and both grids so the next level load starts from scratch.
	 */
	private void resetLevel() {
		for (int i = 0; i < actors.length; i++) {
			actors[i] = null;
		}
		for (int i = 0; i < bombs.length; i++) {
			bombs[i] = null;
		}
		bombCursor = 0;
		for (int y = 0; y < mapSize[1]; y++) {
			for (int x = 0; x < mapSize[0]; x++) {
				tiles[x][y] = 0;
				occupancy[x][y] = 0;
			}
		}
		// When called in state 11, the arrays themselves are set to null instead of being emptied.
		if (screenState == 11) {
			actors = null;
			bombs = null;
			tiles = null;
			occupancy = null;
		}
	}

	/**
	 * Advances one frame of the current state. State -1 loads a level and then switches state;
	 * state 4 runs the game rules; state 5 runs the win effects and moves on after 100 ticks.
	 */
	public final void tick() {
		switch (screenState) {
			case -1:
				switch (pendingScreen) {
					case 3: {
						// /map.txt with its comments removed holds, for each level, a "*N*" marker
						// followed by 132 tile values, each ending in a comma and read row by row.
						String mapData = readText(getClass().getResourceAsStream("/map.txt"));
						mapData = removeBetween(mapData, "/*", "*/");
						int startIndex = 0;
						int endIndex = 0;
						byte currentLevel = 0;
						// Jumps from marker pair to marker pair, parsing the number between them,
						// until it equals level. The next search starts past the closing '*', so
						// each level's tile data is skipped on the way.
						while (true) {
							if (currentLevel == level) {
								break;
							}
							startIndex = mapData.indexOf("*", endIndex + 1) + 1;
							endIndex = mapData.indexOf("*", startIndex);
							currentLevel = Byte.parseByte(mapData.substring(startIndex, endIndex).trim());
						}
						for (int y = 0; y < mapSize[1]; y++) {
							for (int x = 0; x < mapSize[0]; x++) {
								startIndex = endIndex + 1;
								endIndex = mapData.indexOf(",", startIndex);
								tiles[x][y] = Byte.parseByte(mapData.substring(startIndex, endIndex).trim());
							}
						}
						break;
					}
					case 4: {
						byte displayLevel = level;
						// Levels above maxLevel reuse the last level's data and floor frame.
						if (level >= maxLevel) {
							displayLevel = maxLevel;
						}
						String mapData = readText(getClass().getResourceAsStream("/map.txt"));
						mapData = removeBetween(mapData, "/*", "*/");
						int startIndex = 0;
						int endIndex = 0;
						byte currentLevel = 0;
						while (true) {
							if (currentLevel == displayLevel) {
								break;
							}
							startIndex = mapData.indexOf("*", endIndex + 1) + 1;
							endIndex = mapData.indexOf("*", startIndex);
							currentLevel = Byte.parseByte(mapData.substring(startIndex, endIndex).trim());
						}
						mapGraphics.setColor(0x000000);
						mapGraphics.fillRect(0, 0, width, height);
						for (int y = 0; y < mapSize[1]; y++) {
							for (int x = 0; x < mapSize[0]; x++) {
								startIndex = endIndex + 1;
								endIndex = mapData.indexOf(",", startIndex);
								tiles[x][y] = Byte.parseByte(mapData.substring(startIndex, endIndex).trim());
								mapGraphics.setClip(x * 22 - 1, y * 22, 22, 22);
								// Floor cells come from sheet column displayLevel - 1 of the first
								// row; walls other than type 3 come from column tiles - 1 one row
								// lower.
								mapGraphics.drawImage(Constants.loadImage("/mapimage.png"), (x - displayLevel + 1) * 22 - 1, y * 22, Graphics.TOP | Graphics.LEFT);
								switch (tiles[x][y]) {
									case 3:
										mapGraphics.setClip(x * 22 + 1, y * 22 + 1, 17, 20);
										mapGraphics.drawImage(Constants.loadImage("/mapimage.png"), x * 22 - 67, y * 22 - 23, Graphics.LEFT | Graphics.TOP);
										break;
									case 0:
										break;
									default:
										mapGraphics.setClip(x * 22 - 1, y * 22, 22, 22);
										mapGraphics.drawImage(Constants.loadImage("/mapimage.png"), (x
												- tiles[x][y] + 1) * 22 - 1, (y - 1) * 22, Graphics.TOP | Graphics.LEFT);
										break;
								}
							}
						}
						// After the tiles come three '#' fields: "#x,y," for actors[1], "#count,"
						// for the number of enemies, and a second grid of 132 values in which 1
						// marks an enemy spawn cell.
						actors[1] = new Unit((byte)1);
						startIndex = mapData.indexOf("#", endIndex) + 1;
						endIndex = mapData.indexOf(",", startIndex);
						actors[1].x = Byte.parseByte(mapData.substring(startIndex, endIndex).trim());
						startIndex = (endIndex + 1);
						endIndex = mapData.indexOf(",", startIndex);
						actors[1].y = Byte.parseByte(mapData.substring(startIndex, endIndex).trim());
						occupancy[actors[1].x][actors[1].y] = 2;
						actors[0] = new Unit((byte)3, (byte)6, (byte)11);
						occupancy[actors[0].x][actors[0].y] = 1;
						startIndex = mapData.indexOf("#", endIndex) + 1;
						endIndex = mapData.indexOf(",", startIndex);
						enemyCount = Byte.parseByte(mapData.substring(startIndex, endIndex).trim());
						int spawnGridStart = mapData.indexOf("#", endIndex);
						int skipCount;
						// Each enemy takes the spawn cell (value 1) reached after skipping a random number of them
						for (int i = 0; i < enemyCount; i++) {
							// skipCount is kept across full rescans of the spawn grid, so it wraps
							// around. With 3 spawn cells and a skip of 7, two passes use 6, and
							// the second spawn cell of the third pass is taken.
							skipCount = Constants.randomInt(0, 19);
							if (skipCount < 0) {
								skipCount = 0 - skipCount;
							}
							findSpawn:
							while (actors[i + 2] == null) {
								// Each rescan restarts from the '#' before the spawn grid.
								endIndex = mapData.indexOf("#", spawnGridStart);
								for (int y = 0; y < mapSize[1]; y++) {
									nextCell:
									for (int x = 0; x < mapSize[0]; x++) {
										startIndex = endIndex + 1;
										endIndex = mapData.indexOf(",", startIndex);
										byte tileType = Byte.parseByte(mapData.substring(startIndex, endIndex).trim());
										if (skipCount == 0 && tileType == 1) {
											// A spawn cell already used by an earlier enemy is
											// passed over, so the next free spawn cell is taken;
											// the level data needs at least enemyCount distinct
											// cells of value 1 or this loop never ends.
											for (int j = 0; j < i; j++) {
												if (actors[j + 2].x == x && actors[j + 2].y == y) {
													continue nextCell;
												}
											}
											actors[i + 2] = new Unit((byte)2, (byte)x, (byte)y);
											occupancy[actors[i + 2].x][actors[i + 2].y] = (byte)(i + 3);
											continue findSpawn;
										} else if (tileType == 1) {
											skipCount--;
										}
									}
								}
							}
						}
						System.gc();
						break;
					}
				}
				// Moves to the state the load was for; only pendingScreen 4 goes through
				// setScreen, which also refreshes the soft keys.
				switch (pendingScreen) {
					case 4:
						tick = 0;
						setScreen((byte) 4);
						System.gc();
						break;
					case 2:
						tick = 0;
						screenState = 2;
						System.gc();
						break;
					case 3:
						screenState = 3;
						System.gc();
						break;
				}
				break;
			case 1:
				// The logo is shown for 20 ticks, then the title opens.
				stateTimer++;
				if (stateTimer >= 20) {
					stateTimer = 0;
					setScreen((byte)2);
				}
				break;
			case 3:
				tick++;
				tick = (byte)(tick % 8);
				break;
			case 4: {
				if (inMenu) {
					break;
				}
				// Each actor is moved by actorUpdater. Status 4 removes it from occupancy, both
				// its cell and the cell it was stepping into. A removed enemy (slot 2 or above)
				// frees its slot, while a removed player or actors[1] loses the level.
				for (int i = 0; i < actors.length; i++) {
					if (actors[i] == null) {
						continue;
					}
					actorUpdater.updateAgent(actors[i], this, (byte)i);
					if (actors[i].status == 4) {
						occupancy[actors[i].x][actors[i].y] = 0;
						if (actors[i].stepCount != 0) {
							occupancy[actors[i].x + dirDx[actors[i].direction - 1]][actors[i].y + dirDy[actors[i].direction - 1]] = 0;
						}
						if (i > 1) {
							actors[i] = null;
							continue;
						}
						screenState = 6;
					}
				}
				for (int i = 0; i < bombs.length; i++) {
					if (bombs[i] == null) {
						continue;
					}
					bombs[i].update(this);
					// State 6 ends the bomb: for each direction only the cell at the end of the
					// arm is checked, and a tile of value 1 there becomes floor in both tiles and
					// mapBuffer. The arm lengths are then zeroed and the slot freed.
					if (bombs[i].state == 6) {
						for (int j = 0; j < 4; j++) {
							int blastX = bombs[i].x + bombs[i].pathLengths[j] * dirDx[j];
							int blastY = bombs[i].y + bombs[i].pathLengths[j] * dirDy[j];
							if (tiles[blastX][blastY] == 1) {
								tiles[blastX][blastY] = 0;
								mapGraphics.setClip(blastX * 22 - 1, blastY * 22, 22, 22);
								mapGraphics.drawImage(Constants.loadImage("/mapimage.png"), (blastX - level + 1) * 22 - 1, blastY * 22, Graphics.TOP | Graphics.LEFT);
								mapGraphics.setClip(0, 0, width, height);
							}
							bombs[i].pathLengths[j] = 0;
						}
						bombs[i] = null;
					}
				}
				if (actors[0] == null || actors[1] == null) {
					screenState = 6;
					return;
				}
				// An enemy whose status is not 1 on the player's cell or next to it (Manhattan
				// distance under 2) kills the player.
				for (int i = 0; i < enemyCount; i++) {
					if (actors[i + 2] != null
							&& actors[i + 2].status != 1
							&& Math.abs(actors[i + 2].x - actors[0].x) + Math.abs(actors[i + 2].y - actors[0].y) < 2) {
						occupancy[actors[0].x][actors[0].y] = 0;
						actors[0].status = 4;
						screenState = 6;
					}
				}
				boolean npcCleared = true;
				for (int i = 0; i < enemyCount; i++) {
					if (actors[i + 2] != null) {
						npcCleared = false;
					}
				}
				// With every enemy slot empty, reaching actors[1] or a cell next to it wins. Both
				// sprites are baked into mapBuffer, and the one lower on screen is drawn last so
				// it overlaps.
				if (npcCleared && Math.abs(actors[0].x - actors[1].x) + Math.abs(actors[0].y - actors[1].y) < 2) {
					screenState = 5;
					if (actors[0].y > actors[1].y) {
						drawTile(mapGraphics, Constants.loadImage("/sprimage.png"),
								spriteSize[0], spriteSize[1],
								actors[1].direction + 16 - 2,
								actors[1].x * 22 - 1, actors[1].y * 22 - 10);
						drawTile(mapGraphics, Constants.loadImage("/sprimage.png"),
								spriteSize[0], spriteSize[1],
								actors[0].direction,
								actors[0].x * 22 - 1, actors[0].y * 22 - 10);
					} else {
						drawTile(mapGraphics, Constants.loadImage("/sprimage.png"),
								spriteSize[0], spriteSize[1],
								actors[0].direction,
								actors[0].x * 22 - 1, actors[0].y * 22 - 10);
						drawTile(mapGraphics, Constants.loadImage("/sprimage.png"),
								spriteSize[0], spriteSize[1],
								actors[1].direction + 16 - 2,
								actors[1].x * 22 - 1, actors[1].y * 22 - 10);
					}
					// Progress only rises, and only outside practice mode.
					if (level > savedLevel && !practiceMode) {
						savedLevel = level;
					}
					tick = 0;
					spriteList = new NodeList();
				}
				break;
			}
			case 5:
				tick++;
				// A new effect is added at ticks 1, 26, 51 and 76; effects whose phase reaches 3
				// are unlinked.
				if (tick % 25 == 1) {
					spriteList.append(new Node(new ExplosionEffect(random)));
				}
				spriteList.cursor = spriteList.head;
				while (spriteList.cursor != null) {
					if (spriteList.cursor.effect.phase == 3) {
						spriteList.unlink(spriteList.cursor);
					}
					spriteList.cursor = spriteList.cursor.next;
				}
				if (tick >= 100) {
					advanceLevel();
				}
				break;
			case 7:
			case 8:
				tick++;
				tick = (byte) (tick % 8);
				break;
		}
	}

	/**
	 * Starts one step for the player in its current direction when the next cell is inside the
	 * grid, has no bomb, is tile 0 or 3, and has occupancy 0, 1 or 9. The target is marked 9 so
	 * that paintGame and other movers see it as taken.
	 */
	private void tryMove() {
		// Status 1 stops any move.
		if (actors[0].status == 1) {
			return;
		}
		int nextX = actors[0].x + dirDx[actors[0].direction - 1];
		if (nextX >= 0 && nextX < tiles.length) {
			int nextY = actors[0].y + dirDy[actors[0].direction - 1];
			if (nextY >= 0 && nextY < tiles[0].length) {
				for (int i = 0; i < bombs.length; i++) {
					if (bombs[i] == null || nextX != bombs[i].x || nextY != bombs[i].y) {
						continue;
					}
					return;
				}
				byte nextTile = tiles[nextX][nextY];
				switch (nextTile) {
					case 0:
					case 3:
						switch (occupancy[nextX][nextY]) {
							case 0:
							case 1:
							case 9:
								actors[0].stepCount = 1;
								occupancy[nextX][nextY] = 9;
								break;
							default:
								break;
						}
						break;
				}
			}
		}
	}

	/**
	 * Reads savedLevel from record 1; when the store is empty it writes a record holding 0
	 * instead. savedLevel is reset to 0 first, so a failure after opening leaves it at 0.
	 */
	private void loadProgress() {
		try {
			recordStore = RecordStore.openRecordStore("CS_S60_1_0", true);
			savedLevel = 0;
			if (recordStore.getNextRecordID() == 1) {
				savedLevel = 0;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeByte(savedLevel);
				byte[] buffer = bos.toByteArray();
				recordStore.addRecord(buffer, 0, buffer.length);
				dos.close();
				bos.close();
			} else {
				byte[] record = recordStore.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				savedLevel = in.readByte();
				in.close();
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Drops every block running from a two-character prefix to a two-character suffix
	private static String removeBetween(String text, String prefix, String suffix) {
		if (text == null || text.length() == 0) {
			return null;
		}
		int matchIndex = 0;
		int startIndex = 0;
		int lastEnd = 0;
		StringBuffer result = new StringBuffer();
		matchIndex = text.indexOf(prefix, startIndex);
		if (matchIndex >= 0) {
			result.append(text.substring(startIndex, matchIndex));
			while (matchIndex < text.length() && matchIndex >= 0) {
				lastEnd = text.indexOf(suffix, matchIndex + 2);
				matchIndex = text.indexOf(prefix, lastEnd + 1);
				if (matchIndex > lastEnd) {
					result.append(text.substring(lastEnd + 2, matchIndex));
				}
			}
			if (matchIndex < 0 && lastEnd + 2 < text.length()) {
				result.append(text.substring(lastEnd + 2));
			}
			return result.toString();
		}
		return text;
	}

	/**
	 * Reads the whole stream byte by byte and decodes it as UTF-8; a null stream gives null, as
	 * does an IOException while reading.
	 */
	private static String readText(InputStream input) {
		String result = null;
		if (input != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int ch = 0;
			try {
				while ((ch = input.read()) != -1) {
					bos.write(ch);
				}
				byte[] data = bos.toByteArray();
				result = new String(data, "UTF-8");
				input.close();
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * /title.png is split into 11 equal horizontal strips and index picks one; title entries use 0
	 * to 6 and in-game menu entries 7 to 10.
	 */
	private static void drawTitle(Graphics g, int index, int x, int y) {
		Image titleImage = Constants.loadImage("/title.png");
		Constants.drawRegion(g, titleImage, 0, titleImage.getHeight() / 11 * index,
				titleImage.getWidth(), titleImage.getHeight() / 11, 0, x, y,
				Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Registers the touch regions for the current state, each mapped to a key mask, then draws
	 * both soft keys. It must run again after any change of state, menuCursor or returnPrompt.
	 */
	private void refreshSoftKeys() {
		GameScreen2.clearSoftKeys();
		switch (screenState) {
			case -1:
			case 3:
				GameScreen2.drawSoftKey(4112, 67, 290, 50, 28);
				GameScreen2.drawSoftKey(8256, 121, 290, 50, 28);
				break;
			case 2:
				GameScreen2.drawSoftKey(4112, 30, 185, 55, 25);
				GameScreen2.drawSoftKey(8256, 155, 185, 55, 25);
				GameScreen2.drawSoftKey(16416, 97, 185, 50, 25);
				break;
			case 4:
				if (inMenu && !returnPrompt) {
					for (int i = 0; i < gameMenuItems.length; i++) {
						if (i == menuCursor) {
							// The selected row sends 16416, the confirm mask in handleGameKey;
							// other rows send 524288, which hitTest turns into a cursor move.
							GameScreen2.drawSoftKey(16416, 50, 78 + i * 30, 160, 20);
						} else {
							GameScreen2.drawSoftKey(524288, 50, 78 + i * 30, 160, 20);
						}
					}
				}
				break;
		}
		drawLeftSoftKey();
		drawRightSoftKey();
	}

	public final boolean keyPressed(int keyCode) {
		switch (screenState) {
			case 4:
				// 15700 is 1028 + 2304 + 8256 + 4112, the four masks that set a direction in
				// handleGameKey, so only movement reacts on press.
				if (!inMenu && hasFlag(keyCode, 15700)) {
					handleGameKey(keyCode);
				}
				break;
		}
		return false;
	}

	public final void keyReleased(int keyCode) {
		switch (screenState) {
			case 2:
				if (quitPrompt) {
					if (hasFlag(keyCode, 32768)) {
						quitPrompt = false;
						sound.stop();
						GameMidlet.quit();
						GameCanvas.exit();
					} else if (hasFlag(keyCode, 65536)) {
						quitPrompt = false;
					}
					break;
				}
				// 5140 combines 1028 and 4112, and 10560 combines 2304 and 8256; both pairs wrap
				// menuIndex over the six entries.
				if (hasFlag(keyCode, 5140)) {
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = (byte)(menuItems.length - 1);
					}
				} else if (hasFlag(keyCode, 10560)) {
					menuIndex++;
					if (menuIndex > menuItems.length - 1) {
						menuIndex = 0;
					}
				} else if (hasFlag(keyCode, 49184)) {
					// Entry 0 starts normal play at level 1; entry 1 opens practice level select
					// through pendingScreen 3; entries 2 to 4 open the sound, help and about
					// screens; entry 5 asks before quitting.
					switch (menuIndex) {
						case 0:
							tick = 0;
							menuIndex = 0;
							level = 1;
							pendingScreen = 4;
							practiceMode = false;
							setScreen((byte)-1);
							break;
						case 1:
							tick = 0;
							menuIndex = 0;
							level = 1;
							screenState = -1;
							pendingScreen = 3;
							practiceMode = true;
							break;
						case 2:
							setScreen((byte)13);
							break;
						case 3:
							tick = 0;
							setScreen((byte)10);
							break;
						case 4:
							tick = 0;
							setScreen((byte)9);
							break;
						case 5:
							quitPrompt = true;
							break;
					}
				}
				break;
			case 3:
				if (hasFlag(keyCode, 4112)) {
					// Level changes wrap between 1 and maxLevel, and each one reloads the preview
					// through state -1.
					level--;
					if (level == 0) {
						level = maxLevel;
					}
					screenState = -1;
					pendingScreen = 3;
				} else if (hasFlag(keyCode, 8256)) {
					level++;
					if (level > maxLevel) {
						level = 1;
					}
					screenState = -1;
					pendingScreen = 3;
				} else if (hasFlag(keyCode, 49184)) {
					// Confirm only starts a level that passes the same lock rule paint uses.
					if (level - 1 <= savedLevel) {
						screenState = -1;
						pendingScreen = 4;
						tick = 0;
					}
				} else if (hasFlag(keyCode, 65536)) {
					screenState = 2;
					menuIndex = 0;
					level = 1;
					tick = 0;
				}
				break;
			case 4:
				handleGameKey(keyCode);
				break;
			case 5:
				// Any key leaves the win screen before the 100-tick timer runs out.
				if (keyCode != 0) {
					advanceLevel();
				}
				break;
			case 6:
				if (keyCode != 0) {
					resetLevel();
					tick = 0;
					setScreen((byte)2);
				}
				break;
			case 9:
				if (hasFlag(keyCode, 1028)) {
					menu.scrollUp();
				} else if (hasFlag(keyCode, 2304)) {
					menu.scrollDown();
				} else if (hasFlag(keyCode, 65536)) {
					screenState = 2;
					menu.reset();
					System.gc();
				}
				break;
			case 10:
				if (hasFlag(keyCode, 1028)) {
					menu.scrollUp();
				} else if (hasFlag(keyCode, 2304)) {
					menu.scrollDown();
				} else if (hasFlag(keyCode, 65536)) {
					// Help can be opened from the in-game menu, so closing it returns to play when
					// inMenu is set.
					if (inMenu) {
						screenState = 4;
					} else {
						setScreen((byte)2);
					}
					menu.reset();
				}
				break;
			case 11:
				if (hasFlag(keyCode, 32768)) {
					openHomepage();
				} else if (hasFlag(keyCode, 65536)) {
					sound.stop();
					GameCanvas.exit();
				}
				break;
			case 13:
				if (hasFlag(keyCode, 32768)) {
					if (inMenu) {
						screenState = 4;
					} else {
						setScreen((byte)2);
					}
					GameScreen2.soundOn = true;
					playSound("/bg.mid", -1);
				} else if (hasFlag(keyCode, 65536)) {
					if (inMenu) {
						screenState = 4;
					} else {
						setScreen((byte)2);
					}
					GameScreen2.soundOn = false;
					sound.stop();
				}
				break;
			case 100:
				// Keys only count once the prompt image is visible, after 10 frames.
				if (frameCounter >= 10) {
					if (hasFlag(keyCode, 32768)) {
						GameScreen2.soundOn = true;
						playSound("/bbx/sound1.mid", 1);
						setScreen((byte) 101);
					} else if (hasFlag(keyCode, 65536)) {
						GameScreen2.soundOn = false;
						setScreen((byte) 101);
					}
				}
				break;
		}
		refreshSoftKeys();
	}

	/**
	 * Returns false when the touch was consumed here, true otherwise; a tap on an unselected menu
	 * row only moves menuCursor and redraws the soft keys.
	 */
	public final boolean hitTest(int mask, int index) {
		switch (screenState) {
			case 4:
				if (inMenu && !returnPrompt) {
					// A hit on the bare-menu soft key carries the touched row in index, which
					// becomes the cursor.
					if (mask == 524288) {
						menuCursor = index;
						refreshSoftKeys();
						return false;
					}
				}
				break;
		}
		return true;
	}

	/**
	 * Sound is stopped while paused and restarted on resume, where sound is on.
	 */
	public final void setPaused(boolean paused) {
		if (paused) {
			sound.stop();
		} else {
			playSound("/bg.mid", -1);
		}
	}

	/**
	 * Sets the state, then runs what entering it needs: the title restarts music and reloads
	 * progress, so level starts at savedLevel. Screens 9, 10 and 11 load their text into the
	 * shared menu, and the logo screens reset their counters.
	 */
	private void setScreen(byte target) {
		screenState = target;
		switch (screenState) {
			case 2:
				playSound("/bg.mid", -1);
				loadProgress();
				level = savedLevel;
				break;
			case 9:
				// The Menu is made once and reused by screens 9, 10 and 11, each of which replaces
				// its text.
				if (menu == null) {
					menu = new Menu();
				}
				menu.setText(config.getAboutText(),
						Constants.textFont, 20, 30, width - 40,
						height - 60, 0);
				menu.setColor(0xFFFFFF);
				break;
			case 10:
				if (menu == null) {
					menu = new Menu();
				}
				menu.setText(config.getHelpText(),
						Constants.textFont, 20, 30, width - 40,
						height - 60, 0);
				menu.setColor(0xFFFFFF);
				break;
			case 11:
				if (menu == null) {
					menu = new Menu();
				}
				menu.setText(
						"更多精彩游戏\n尽在游戏频道\nwap.games.example",
						Font.getDefaultFont(), 10, height / 3, width - 20,
						height / 2, 0);
				menu.setColor(0xFFFFFF);
				menu.setAlignment(2);
				break;
			case 100:
			case 101:
				logoStep = 0;
				frameCounter = 0;
				break;
		}
		refreshSoftKeys();
	}
}
