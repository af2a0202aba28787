/*
 * Static state shared by the game's classes: screen size and centring offsets, key masks, camera,
 * actor and map tables, and mode flags, all read and written directly.
 */
package main;

import javax.microedition.lcdui.Graphics;

abstract class Globals {
	
	static int screenWidth;
	
	static int screenHeight;
	
	/**
	 * Margins that centre the 240x320 play area, set from the canvas size; they are negative on a
	 * smaller screen.
	 */
	public static int viewOffsetX;
	
	public static int viewOffsetY;
	
	
	static boolean keyRepeatEnabled = false;
	/**
	 * Bits of the key currently held, as mapped by GameScreen.mapKeyCode.
	 */
	static int keyState = 0;
	static int keysPressed = 0;
	static int keyMask = 0;
	/**
	 * Collects the bits of keys released outside keyMask.
	 */
	static int keyPressedBits = 0;
	
	
	/**
	 * While above zero, canvas key and pointer presses are ignored.
	 */
	static int pauseCount = 0;
	static int pendingKey;
	
	
	/**
	 * Target that EffectLayer passes to every Painter call.
	 */
	static Graphics graphics;
	
	static long frameTime;
	
	static boolean paused = false;
	
	static boolean suspended = false;
	
	static boolean soundOn = false;
	
	static int state;
	
	static int subState;
	
	static int timer;
	
	static int playCounter;
	
	static boolean backToTitle;
	
	static int score = 0;
	
	static int returnState;
	
	static int cameraActor = 0;
	
	static boolean cameraToTarget = false;
	
	static boolean cameraMoving = false;
	
	static int playerIndex = 0;
	
	static int titleItem = 1;
	
	static int mode = 0x0000;
	
	static int mapId;
	
	static int entryPoint;
	
	static byte fadeStep = 0;
	
	static boolean needRedraw;
	
	static boolean touchActive = false;
	
	static boolean keyLocked;
	
	static short[] itemList;
	
	static short[] actorTable;
	
	static byte actorStride = 11;
	
	/**
	 * Camera position in world pixels; drawing subtracts it to get screen coordinates.
	 */
	static int cameraX = 0;
	
	static int cameraY = 0;
	
	static int bossHp;
	
	static int bossMaxHp;
	
	static int minX;

	static int maxX;

	static int minY;

	static int maxY;

	static int lastX;

	static int lastY;

	static int shiftX;

	static int shiftY;

	static int shiftSpeed;

	static int comboCount;
	
	static Actor[] actors;
	
	static short[] spriteFrames;
	
	static boolean[] actorAlive;
	
	static Actor[] actorsBuffer;
	
	
	static Actor player = new Actor();
	
	static TurnState[] items;
	
	static int itemCount;
	
	static SpriteData[] frames;

    static SpriteData currentFrame;

	static int[] pathIndices;
	
	static int[][] pathGrid;
	
	static int gridWidth;

    static int gridHeight;

    static int gridDepth;

	static boolean scriptRunning = false;
	
	static boolean bossActive;
	
	static int[][] mapData;
	
	static int mapCount;
	
	
	
	
}
