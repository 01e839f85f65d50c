/*
 * Runs a full-screen splash sequence on one shared canvas, then hands the display back to a screen
 * supplied by the caller; the same canvas also hosts an exit confirmation dialog. Callers set it
 * up with init, then call start for the splash or showExitDialog for the exit screen. Both paths
 * go through enterState, which shows the canvas and starts a thread whose run loop repaints about
 * every 50 ms until the static running flag is cleared. Depending on mode and screen size, paint
 * shows either four timed logo images or a title, an optional sound prompt and a logo animation
 * driven by animationScript. Almost all state is static, so key handlers, paint and the loaders
 * talk to each other through these fields.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends Canvas implements Runnable
{
	/**
	 * Screen made current again when run leaves its loop.
	 */
	public static Displayable returnDisplayable;
	public static MIDlet midlet;



	// 启动时进入的状态：0为Logo，1为Main，2为Animation
	public static byte mode = 0;
	
	/**
	 * Set by init; every layout computation reads these instead of the canvas size.
	 */
	public static short screenWidth, screenHeight;
	public static short centerX, centerY;

	/**
	 * True when init receives a width of 128 or less; such screens only replay the four logo
	 * images, even in Main and Animation modes.
	 */
	private static boolean smallScreen = false;
	
	/**
	 * Compared against the absolute value of each pressed code; pointer taps in the bottom corners
	 * are forwarded as these codes.
	 */
	private static int leftKey, rightKey;

	
	
	public final static byte Logo = 0;
	public final static byte Main = 1;
	public final static byte Animation = 2;
	public final static byte Exit= 3;
	/**
	 * Current screen, which paint and keyPressed branch on; only enterState assigns it.
	 */
	public static byte state = Logo;
	/**
	 * Single canvas created lazily by init; enterState needs both this and midlet, so init must
	 * run first.
	 */
	public static GameCanvas2 instance;

	

	
	
	/**
	 * Start of the current frame; run uses it to stretch each frame to at least 50 ms.
	 */
	private long frameStart = 0;
	
	/**
	 * Cleared by releaseLogo, releaseResources and the exit-key handling to end the run loop,
	 * which then returns the display; enterState sets it again.
	 */
	public static boolean running = true;
	
	// logo
	public static Image[] logoImages;
	/**
	 * Shared counter: paintLogo times its phases with it and paintTitle its delay; releaseLogo
	 * resets it.
	 */
	public static short frameCount;
	
	/**
	 * When non-null, must hold at least four colours, one background per logo phase.
	 */
	public static int[] bgColors;
	
	/**
	 * Frames per logo phase; at one repaint per ~50 ms this is roughly a second per image, and the
	 * sequence ends at 80 frames.
	 */
	public static short logoFrames = 20;

	public GameCanvas2()
	{
		setFullScreenMode(true);
	}
	
	/**
	 * 初始化GameCanvas，并设置画面大小和按键等参数
	 * @param newMode 启动时进入的状态：0为Logo，1为Main，2为Animation
	 */
	public static final void init(MIDlet mid,Displayable d ,byte newMode, short width, short height,int lkey,int rkey,boolean leftRight)
	{
		

		// Repeated init calls reuse the canvas, so the assignments below simply overwrite earlier
		// configuration.
		if (instance == null)
		{
			instance = new GameCanvas2();
		}
		
		midlet = mid;
		returnDisplayable = d;
		
		mode = newMode;
		
		if (width <= 128)
		{
			smallScreen = true;
		}
		else
		{
			smallScreen = false;
		}
		
		
		
		screenWidth = width;
		screenHeight = height;
		centerX = (short) (screenWidth >> 1);
		centerY = (short) (screenHeight >> 1);
		
		leftKey = lkey;
		rightKey = rkey;
		// swapKeys flips which soft key means back or resume in the pause and exit screens.
		swapKeys = leftRight;
		

		
	}
	
	public static final void start()
	{
		enterState(Logo);
	}
	
	/**
	 * 显示画布，按mode进入对应状态并加载所需资源，然后启动绘制线程。
	 * 小屏幕时只加载简单的logo图片
	 * @param newState 需要进入的新状态
	 */
	public static final void enterState(byte newState)
	{
	
		// The canvas becomes current on every state change, including the one made by
		// showExitDialog.
		Display display = Display.getDisplay(midlet);
		display.setCurrent(instance);

		
		running = true;
		
		// For Logo, the stored mode decides the real state and which assets load; a mode outside
		// 0-2 leaves state and assets untouched. Exit loads nothing here, because paintExit
		// fetches its image lazily.
		switch(newState)
		{
		case Logo:
		
			
			if (mode == Logo)
			{
				state = Logo;
				loadLogo();
			}
			else if (mode == Main)
			{
				state = Main;
				if (smallScreen)
				{
					loadLogo();
				}
				else
				{
					loadResources();
				}
			}
			else if (mode == Animation)
			{
				state = Animation;
				if (smallScreen)
				{
					loadLogo();
				}
				else
				{
					loadResources();
				}
			}
		
			break;
		case Exit :
			state = Exit;
			break;			
		}
		
		
		// Each call starts a new repaint thread; it ends once running becomes false.
		Thread thread = new Thread(instance);
		thread.start();
	}
	
	public final void keyPressed(int keyCode)
	{
		int tempKeyCode = Math.abs(keyCode);
		// While paused, only the resume key is handled and every other key is swallowed.
		if(paused) {
			handleResumeKey(tempKeyCode);
			return;
		}
		
		switch (state)
		{
		case Main:
		case Animation:
			// Keys are ignored in these states until loadResources reports sound; the Logo state
			// has no key handling.
			if(!soundReady)
				return;
			// In stage 0 (title) or stage 1 (sound prompt), the left key also plays the sound and
			// the right key advances silently. From stage 1 either key leads to the animation,
			// stage 2.
			if(stage == 0) {
				if (tempKeyCode == leftKey) {
					playSound();
					stage = 1;
				} else if (tempKeyCode == rightKey) {
					stage = 1;
				}
			} else if (stage == 1) {
				if (tempKeyCode == leftKey) {
					playSound();
					stage = 2;
					return;
				} else if (tempKeyCode == rightKey) {
					stage = 2;
					return;
				}
			}
			break;
			
		case Exit:
			handleExitKey(tempKeyCode);
			break;
		}
		
	

	}

	public final void pointerPressed(int x, int y)
	{
		// Bottom corners act as soft keys: a tap within 60 px of the left edge and the bottom maps
		// to leftKey, and the mirrored right corner maps to rightKey.
		if (x <= 60 && y >= screenHeight - 60)
		{
			keyPressed(leftKey);
			return;
		}
		if (x > screenWidth - 60 && y >= screenHeight - 60)
		{
			keyPressed(rightKey);
			return;
		}
	}

	public final void hideNotify()
	{
		// A hide while pauseOnHide is false only re-arms it. run clears the flag just before
		// switching displays, so the hide caused by leaving the canvas does not pause, while any
		// later hide does.
		if(!pauseOnHide)
			pauseOnHide = true;
		else
			paused = true;
	}
	
	private void handleResumeKey(int key) {
		// The accepted key is the one paintPause labels: left when swapKeys is set, otherwise
		// right.
		if(swapKeys) {
			if (key == leftKey) {
				paused = false;
				// Dropping the image frees it; paintPause reloads it on the next pause.
				pauseImage = null;
				return;
			}
		}
		else {
			if (key == rightKey) {
				paused = false;
				pauseImage = null;
				return;
			}
		}
	}
	
	private void paintPause(Graphics g) {
		fillBackground(g, 0x000000);
		if(pauseImage == null) {
			try {
				pauseImage = Image.createImage("/res/sp/pause.png");
			} catch (IOException e) {
			}
		}
	
		g.drawImage(pauseImage, centerX, centerY,  Graphics.VCENTER | Graphics.HCENTER);
		

		
		
		g.setColor(0xFFFFFF);
		// The label sits over the corner of the key that handleResumeKey accepts.
		if(swapKeys) {
			g.drawString("返回", 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
		}
		else {
			g.drawString("返回", screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
		}

	
		
		
	}
	
	public final void paint(Graphics g)
	{
		// The pause screen overrides every state.
		if(paused) {
			paintPause(g);
			return;
		}
		
		switch (state)
		{
		case Logo:
			
			
			// The counter advances before drawing, so the first logo frame paints with frameCount
			// 1.
			advanceFrame();
			paintLogo(g);
			
			break;

		case Main:
		case Animation:
			// Small screens loaded only logo images in enterState, so they replay the logo
			// sequence instead of the stage screens.
			if (smallScreen)
			{
				advanceFrame();
				paintLogo(g);
			}
			else
			{
				paintStage(g);
			}
			break;
		
		case Exit:
			
			paintExit(g);
			break;
		}
	}

	public static final void fillBackground(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public final void run()
	{
		while (running)
		{
			
			
			frameStart = System.currentTimeMillis();
			repaint();

			// Spins with yield until 50 ms have passed since frameStart, so painting time counts
			// toward the 50 ms.
			while (frameStart + 50 - System.currentTimeMillis() > 0)
			{
				Thread.yield();
			}
		}
		
		// Reached once running is false; clearing pauseOnHide makes the hideNotify caused by the
		// display switch re-arm instead of pause.
		if(!running)
		{
			pauseOnHide = false;
			Display.getDisplay(midlet).setCurrent(returnDisplayable);
		}
	}
	
	public static final void setColors(int[] colors)
	{
		bgColors = colors;
	}
	
	public static final void loadLogo()
	{
		System.out.println("intoSmallLogo");
		// An image that fails to load stays null, and paintLogo skips its phase.
		logoImages = new Image[4];

		for (byte i = 0; i < logoImages.length; i++)
		{
			try
			{
				logoImages[i] = Image.createImage("/res/sp/logo_" + i + ".png");
			}
			catch (IOException e)
			{				
			}
		}
	}

	public static final void releaseLogo()
	{
		// Stopping the loop hands the display back; frameCount is reset so later sequences start
		// from zero. Needs logoImages non-null, which paintLogo checks before calling this.
		running = false;
		for (byte i = 0; i < logoImages.length; i++)
		{
			logoImages[i] = null;
		}
		frameCount = 0;
		logoImages = null;
	}

	public static final void advanceFrame()
	{
		frameCount ++;
	}

	public static final void paintLogo(Graphics g)
	{
		// Black fill first, so the screen is cleared even without bgColors; once the images are
		// released, each later call paints only this.
		fillBackground(g, 0x000000);
		if (logoImages == null)
		{
			return;
		}

		
		// Four phases of logoFrames each: frames 0-19 show image 0, 20-39 image 1, 40-59 image 2
		// and 60-79 image 3. A null image jumps frameCount to the end of its phase, e.g. a missing
		// image 1 at frame 25 jumps to 40.
		if (frameCount < logoFrames)
		{
			if (bgColors != null)
			{
				fillBackground(g, bgColors[0]);
			}
			if (logoImages[0] != null)
			{
				g.drawImage(logoImages[0], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
			}
			else
			{
				frameCount = logoFrames;
			}
		}
		else if (frameCount >= logoFrames && frameCount < logoFrames * 2)
		{
			if (bgColors != null)
			{
				fillBackground(g, bgColors[1]);
			}
			
			if (logoImages[1] != null)
			{
				g.drawImage(logoImages[1], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
			}
			else
			{
				frameCount = (short) (logoFrames * 2);
			}
		}
		else if (frameCount >= logoFrames * 2 && frameCount < logoFrames * 3)
		{
			if (bgColors != null)
			{
				fillBackground(g, bgColors[2]);
			}

			if (logoImages[2] != null)
			{
				g.drawImage(logoImages[2], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
			}
			else
			{
				frameCount = (short) (logoFrames * 3);
			}
		}
		else if (frameCount >= logoFrames * 3 && frameCount < logoFrames * 4)
		{
			if (bgColors != null)
			{
				fillBackground(g, bgColors[3]);
			}

			if (logoImages[3] != null)
			{
				g.drawImage(logoImages[3], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
			}
			else
			{
				frameCount = (short) (logoFrames * 4);
			}
		}
		// Checked after the phases, so a jump past the last image ends the sequence in the same
		// frame.
		if (frameCount >= logoFrames * 4)
		{
			releaseLogo();
		}
		
	}

	private static boolean loadSound()
	{
		
		try
		{
			
			// The absolute resource path is resolved through String's class; any failure is
			// swallowed and player is not assigned.
			player = Manager.createPlayer("".getClass().getResourceAsStream(
					"/res/sp/logo_soud.wav"), "audio/wav");
		}
		catch (Exception e)
		{
		}
		
		// The result only says whether a player exists; it is neither prefetched nor started here.
		if (player != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	// 加载主logo画面的图形和声音
	private static void loadResources()
	{
		// Resets the stage machine so every entry starts at the title.
		stage = 0;
		// Any exception silently aborts the remaining steps; loadImage itself returns null instead
		// of throwing.
		try
		{
			soundReady = loadSound();
			titleLogos = new Image[6];
			titleImage = loadImage("/res/sp/gamelogo.png");
			starImage = loadImage("/res/sp/star.png");
			soundIcons = new Image[4];
			for (byte i = 0; i < soundIcons.length; i++) {
				soundIcons[i] = loadImage("/res/sp/sound_" + i + ".png");
			}
			soundReady = soundReady || (soundIcons == null);
			for (int i = 0; i < titleLogos.length; i++)
			{
				titleLogos[i] = loadImage("/res/sp/logo" + i + ".png");
			}
			background = loadImage("/res/sp/bg.png");
			sparkleA = loadImage("/res/sp/logo51.png");
			sparkleB = loadImage("/res/sp/logo52.png");
			// Layout for known screen heights: columnX holds the three animation columns, and
			// logoOffsetA/B push the logo and sparkle rows down. Other heights keep the default
			// columns and zero offsets. Height 240 leaves logoOffsetB at its previous value, and
			// 208 changes the columns only when the width is also 208.
			switch (screenHeight)
			{
			case 308:
			case 309:
			case 310:	
			case 307:
			case 320:
				columnX[0] = 49;
				columnX[1] = 120;
				columnX[2] = 190;
				logoOffsetA = 58;
				logoOffsetB = 38;
				break;

			case 240:
				columnX[0] = 75;
				columnX[1] = 160;
				columnX[2] = 245;
				logoOffsetA = 20;
				break;

			case 360:
				columnX[0] = 250;
				columnX[1] = 320;
				columnX[2] = 390;
				logoOffsetA = 88;
				logoOffsetB = 88;
				break;

			case 208:
				if(screenWidth == 208) {
					columnX[0] = 40;
					columnX[1] = 102;
					columnX[2] = 165;				
				}
			}

			// 星间距
			starGap = 2;
			// 星的位置

			startX = (screenWidth - 5 * (starGap + starImage.getWidth() / 2) - titleLogos[2].getWidth()
					- starGap) >> 1;
			// startX centres logo image 2 plus five half-star slots and their gaps. For example,
			// width 240, a star 20 wide and a logo 100 wide give (240-60-100-2)>>1 = 39. startY is
			// mid-screen.
			startY = screenHeight >> 1;
		}
		catch (Exception e)
		{
			
		}
	}

	private static void releaseResources() {

		// Stopping the loop returns the display once the animation ends; the player is closed
		// before it is dropped.
		running = false;

		titleImage = null;
		soundIcons = null;
		starImage = null;
		background = null;
		for (int i = 0; i < titleLogos.length; i++) {
			titleLogos[i] = null;
		}
		titleLogos = null;

		sparkleA = null;
		sparkleB = null;
		if (player != null) {
			player.close();
		}
		player = null;
	}

	public static final void paintStage(Graphics g) {
	

		// Stage 0 is the title, 1 the title plus sound prompt and 2 the scripted animation;
		// keyPressed, paintTitle and paintSoundIcons move it forward.
		switch (stage) {
		case 0:
			paintTitle(g);
			break;

		case 1:
			paintTitle(g);
			paintSoundIcons(g);
			break;

		case 2:
			paintAnimation(g);
			break;
		}
	}

	private static void paintTitle(Graphics g) {
		
		// After 11 title frames, stage moves to 1 even without a key press.
		frameCount++;
		fillBackground(g, 0x000000);
		
		// With no stars, logo image 2 sits just under the title, which is centred in the top half
		// at y = (screenHeight/2 - h)>>1; for example, 320 high with a 100 px title gives 30.
		if (starCount == 0)
		{
			g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) >> 1,
					(screenHeight / 2 - titleImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

			int newY = (screenHeight / 2 - titleImage.getHeight()) >> 1;
			newY += titleImage.getHeight() + titleLogos[2].getHeight() / 2;

			g.drawImage(titleLogos[2], screenWidth / 2, newY,
					Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) >> 1,
					(screenHeight / 2 - titleImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

			g.drawImage(titleLogos[2], startX, startY, Graphics.TOP
					| Graphics.LEFT);

			int tmpY = startY
					+ ((titleLogos[2].getHeight() - starImage.getHeight()) >> 1);

			for (int i = 0; i < 5; i++) {
				// Each of the five slots shows half the star image: slots below starCount draw the
				// left half (offset 0) and the rest the right half. For example, starCount 3 gives
				// three left halves, then two right halves.
				int s = (i >= starCount) ? starImage.getWidth() >> 1 : 0;
				drawStar(titleLogos[2].getWidth() + startX + starGap + i
						* (starGap + (starImage.getWidth() >> 1)), tmpY, s, 0, g);
			}
		}
		if (frameCount > 10)
		{

			stage = 1;
		}
	}
	
	private static void paintSoundIcons(Graphics g)
	{
		// Without sound there is nothing to ask, so the prompt goes straight to the animation.
		if(!soundReady || soundIcons == null) {
			stage = 2;
			return;
		}
		else
		{
		
			g.drawImage(soundIcons[0], 0,screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(soundIcons[1], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawImage(soundIcons[2], centerX, screenHeight - soundIcons[1].getHeight() - 5, Graphics.BOTTOM | Graphics.HCENTER);
		
			// Tiles needed to cover half the width, rounded up: centerX 120 with 16 px tiles gives
			// 8. Each tile is drawn from the left edge and mirrored from the right.
			int count = (centerX % soundIcons[3].getWidth() == 0) ? centerX / soundIcons[3].getWidth() : centerX / soundIcons[3].getWidth() + 1;
			for (byte i = 0; i < count; i++)
			{
				g.drawImage(soundIcons[3], i * soundIcons[3].getWidth() , screenHeight - soundIcons[1].getHeight() + 4, Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(soundIcons[3], screenWidth - i * soundIcons[3].getWidth() , screenHeight - soundIcons[1].getHeight() + 4, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	// 裁剪出星图的一半，autoX/autoY为图内偏移
	private static void drawStar(int x, int y, int autoX, int autoY, Graphics g) {
		// The clip is half the image wide, so shifting the image left by autoX picks which half
		// shows; the clip is then reset to the full screen so later draws are not cut.
		g.setClip(x, y, starImage.getWidth() >> 1, starImage.getHeight());
		g.drawImage(starImage, x - autoX, y - autoY, Graphics.TOP
				| Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);

	}
	
	
	private static void paintAnimation(Graphics g) {
		
		fillBackground(g, 0x000000);

		if (background != null) {
			g.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER
					| Graphics.VCENTER);
		}

		int x;

		for (int i = 0; i < 3; i++) {
			try
			{
				// Blocks the paint thread for 500 ms for each column showing image 0 or 1 at value
				// offsets[2]. In the script only the second row matches, twice, giving about a
				// one-second hold.
				if((animationScript[scriptIndex][i<<1] == 0 || animationScript[scriptIndex][i<<1] == 1)&& animationScript[scriptIndex][(i<<1)+1] == offsets[2])
				Thread.sleep(500);
			}
			catch(Exception e)
			{
				
			}
			
			
			// Each row holds three (image, value) pairs, one per column; image -1 leaves that
			// column empty.
			if (scriptIndex < animationScript.length
					&& animationScript[scriptIndex][i << 1] != -1) {
				x = columnX[i];
				// Image 3 is drawn in the left column and image 4 in the right, whichever slot
				// lists them.
				if (animationScript[scriptIndex][i << 1] == 3)
					x = columnX[0];
				else if (animationScript[scriptIndex][i << 1] == 4)
					x = columnX[2];
				// For image 5 the value is a selector, not an offset: codes[0] draws sparkleA,
				// codes[1] logo image 5 and codes[2] sparkleB, while any other value such as
				// codes[3] draws nothing. tmpX nudges sparkles 1 px left in the middle and right
				// columns.
				if (animationScript[scriptIndex][i << 1] == 5) {

					// 5号图按codes选择要画的帧
					int[] tmpX = { 0, -1, -1 };
					if (animationScript[scriptIndex][(i << 1) + 1] == codes[0])
						g.drawImage(sparkleA, x + tmpX[i], 73 + logoOffsetB, Graphics.TOP
								| Graphics.HCENTER);
					else if (animationScript[scriptIndex][(i << 1) + 1] == codes[1]) {
						g.drawImage(titleLogos[animationScript[scriptIndex][i << 1]],
								x, 100 + logoOffsetA, Graphics.VCENTER

								| Graphics.HCENTER);
					} else if (animationScript[scriptIndex][(i << 1) + 1] == codes[2])
						g.drawImage(sparkleB, x + tmpX[i], 72 + logoOffsetB, Graphics.TOP
								| Graphics.HCENTER);
				} else {

					// Otherwise the value is a vertical offset, with y = value + 100 +
					// logoOffsetA; value 16 with offset 58 centres the image at y 174.
					g.drawImage(titleLogos[animationScript[scriptIndex][i << 1]],
							x,

							animationScript[scriptIndex][(i << 1) + 1] + 100 + logoOffsetA,
							Graphics.VCENTER
									| Graphics.HCENTER);
				}
			}

		}

		// Advances one row per painted frame; after the last row the resources are released, which
		// also stops the run loop.
		scriptIndex++;

		if (scriptIndex >= animationScript.length) {

			releaseResources();
		}
	}

	private static Image loadImage(String path) {
		// Returns null on any failure, so callers must tolerate null images.
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception e) {
			
		}
		return image;
	}
	
	private static void playSound()
	{
		if(!soundReady)
			return;
		try
		{
			if (player != null)
			{
				
				// A player that is already started is left alone; otherwise it plays once.
				if (player.getState() != Player.STARTED)
				{
					player.setLoopCount(1);
					player.start();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	public static final void setUrl(String newUrl)
	{
		url = newUrl;
	}

	public static final void openUrl(boolean thread)
	{
		{
			// The application property "url" overrides any value from setUrl; a built-in default
			// is used when neither exists.
			String tmpUrl = midlet.getAppProperty("url");
			if (tmpUrl != null)
			{
				url = tmpUrl;
			}
		}
		
		if (url == null)
		{
			url = "http://portal.example/go/more";
		}
		System.out.println(" connect>> " + url);
		connect(thread);
	}

	private static void connect(boolean thread)
	{
		if (thread)
		{
			// Makes the platform request off the calling thread, then sleeps three seconds before
			// ending.
			new Thread(){
				
				public final void run()
				{
					try
					{
						midlet.platformRequest(url);
						Thread.sleep(3000);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}.start();
		}
		else
		{
			// Sets running before the request, so the canvas loop keeps going.
			running = true;
			try
			{
				midlet.platformRequest(url);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	
	public static final void showExitDialog(byte newExitMode,boolean inThread,boolean withInfo,String text[])
	{
		
		// Stores the settings that handleExitKey and paintExit read, then shows the canvas in the
		// Exit state.
		exitMode = newExitMode;
		openInThread = inThread;
		hasInfo = withInfo;
		infoLines = text;
		enterState(Exit);
	}
	
	public static final boolean handleExitKey(int key)
	{
		
		// Mode 0 is a yes/no quit. Without swapKeys, left ("是") destroys the MIDlet and right
		// ("否") stops the loop to return to the previous screen; swapKeys mirrors this, matching
		// paintExit's labels.
		if (exitMode == 0)
		{
			if(swapKeys) {
				if (key == leftKey)
				{
					running = false;
				}
				else if (key == rightKey)
				{
					midlet.notifyDestroyed();
				
				}
			}
			else {
				if (key == rightKey)
				{
					running = false;
				}
				else if (key == leftKey)
				{
					midlet.notifyDestroyed();
				
				}
			}
			
		}
		else if (!showingInfo)
		{
			// In other modes the first screen maps left to return, and right to either the info
			// screen (when hasInfo) or quitting.
			if (key == leftKey)
			{
				running = false;
			}
			else if (key == rightKey)
			{
				if (hasInfo)
				{
					showingInfo = true;
				}
				else
				{
					running = false;
					midlet.notifyDestroyed();
				}
			}
		}
		else
		{
			// On the info screen, left opens the URL and stays here, while right quits.
			if (key == leftKey)
			{
				openUrl(openInThread);
			}
			else if (key == rightKey)
			{
				running = false;
				moreGameImage= null;
				midlet.notifyDestroyed();
			}
		}
		
		// False once the dialog is dismissed or the MIDlet destroyed.
		return running;
	}
	public static final void paintExit(Graphics g)
	{
		// Nothing is drawn once the loop is ending, so the last frame stays until the display
		// switches.
		if (!running)
		{
			return;
		}
		
		fillBackground(g, 0x000000);
		
		if (exitMode == 0)
		{
			drawOutlinedText(g, "确认退出", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER,
					0xFFFFFF, 0x000000);
			
			drawOutlinedText(g, swapKeys ? "否" :"是", 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 0x000000);
			drawOutlinedText(g, swapKeys ? "是" :"否", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF, 0x000000);
		}
		else
		{
			if (moreGameImage == null)
			{
				moreGameImage = loadImage("/res/sp/moreGame.png");
			}

			g.setColor(0xFFFFFF);
			if (showingInfo)
			{
				g.drawImage(moreGameImage, screenWidth / 2, screenHeight / 2,
						Graphics.HCENTER | Graphics.VCENTER);
				// Lines stack downward from the centre, one font height plus 1 px apart, each
				// anchored at its bottom.
				for (int i = 0; i < infoLines.length; i++)
				{
					g.drawString(infoLines[i], screenWidth / 2, screenHeight / 2 + i * (g.getFont().getHeight() + 1), Graphics.BOTTOM | Graphics.HCENTER);
				}
				drawOutlinedText(g, "确认", 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 0x000000, 0xFF0000);
				drawOutlinedText(g, "退出", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT, 0x000000, 0x00FF00);
			}
			else
			{
				drawOutlinedText(g, "确认退出", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER, 0x000000, 0xFFFFFF);
				drawOutlinedText(g, "是", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT, 0x000000, 0xFF0000);
				drawOutlinedText(g, "否", 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 0x000000, 0x00FF00);
			}
			
			
			
		}
	}
	
	private final static void drawOutlinedText(Graphics g, String string, int x, int y, int anchor, int color, int borderColor)
	{
		// The colour is saved so the caller's Graphics colour is unchanged afterwards.
		int oldColor = g.getColor();
		// A negative borderColor skips the outline; otherwise the text is drawn in the border
		// colour shifted 1 px in four directions, then in color on top.
		if (borderColor >= 0)
		{
			g.setColor(borderColor);
			
			g.drawString(string, x - 1, y, anchor);
			g.drawString(string, x + 1, y, anchor);
			g.drawString(string, x, y - 1, anchor);
			g.drawString(string, x, y + 1, anchor);
		}

		g.setColor(color);
		g.drawString(string, x, y, anchor);
		
		g.setColor(oldColor);
	}
	
	
	
	
	
	
	public static String url;
	// 0为普通退出确认，其它为更多游戏
	public static byte exitMode;
	public static boolean openInThread = false;
	private static boolean swapKeys = false;
	
	public static boolean showingInfo = false;

	public static Image moreGameImage;
	public static boolean hasInfo;
	private static String[] infoLines;
	
	
	
	
	public static Image pauseImage = null;
	private static boolean paused = false;
	
	
	/**
	 * Starts true so the first hide pauses; see hideNotify.
	 */
	public static boolean pauseOnHide = true;
	
	// stage
	public static byte stage = 0;

	// logo
	private static int startX, startY, starGap;
	private static int logoOffsetA, logoOffsetB;
	// animation
	private static int frameDuration = 40;

	/**
	 * Defaults kept when loadResources has no layout for the screen height.
	 */
	public static int[] columnX = { 35, 88, 140 };// 图片的X值

	/**
	 * offsets holds y offsets and codes holds image-5 selectors. animationScript copies their
	 * values at class initialisation, and paintAnimation compares against codes at paint time, so
	 * changing codes at runtime breaks that matching.
	 */
	public static int[] offsets = { 16, 14, 5, 1, -3, -2, 2 };

	public static int[] codes = { 18, 15, -2, 0 };

	/**
	 * The (image, value) pairs at indices 0-5 drive paintAnimation's three columns.
	 */
	public static int[][] animationScript = {
			{ 2, offsets[6], 0, offsets[6], 1, offsets[6], 500 },

			{ 2, offsets[2], 0, offsets[2], 1, offsets[2], frameDuration },

			{ 2, offsets[1], 0, offsets[1], 1, offsets[1], frameDuration },

			{ 2, offsets[0], 0, offsets[0], 1, offsets[0], frameDuration, 2 },

			{ -1, codes[0], -1, codes[0], -1, codes[0], frameDuration },

			{ -1, codes[0], 5, codes[0], -1, codes[0], frameDuration },
			{ -1, codes[0], 5, codes[1], -1, codes[0], frameDuration },
			{ -1, codes[0], 5, codes[2], -1, codes[0], frameDuration },
			{ -1, codes[0], 5, codes[3], -1, codes[0], frameDuration },
			{ -1, codes[0], 5, codes[0], -1, codes[0], frameDuration },
			{ -1, codes[0], 5, codes[1], 5, codes[0], frameDuration, 1 },
			{ -1, codes[0], 5, codes[2], 5, codes[1], frameDuration },
			{ 5, codes[0], 5, codes[3], 5, codes[2], frameDuration },
			{ 5, codes[1], 5, codes[0], 5, codes[3], frameDuration },
			{ 5, codes[2], 5, codes[1], 5, codes[0], frameDuration },
			{ 5, codes[3], 5, codes[2], 5, codes[1], frameDuration },
			{ 5, codes[0], 5, codes[3], 5, codes[2], frameDuration },
			{ 5, codes[1], 5, codes[0], 5, codes[3], frameDuration },

			{ 5, codes[2], 2, offsets[0], 5, codes[0], frameDuration },
			{ 5, codes[3], 2, offsets[1], 5, codes[1], frameDuration },
			{ 5, codes[0], 2, offsets[2], 5, codes[2], frameDuration },
			{ 5, codes[1], 2, offsets[3], 5, codes[3], frameDuration },
			{ 5, codes[2], 2, offsets[4], 5, codes[0], frameDuration },
			{ 5, codes[3], 2, offsets[5], 5, codes[1], frameDuration },
			{ 3, offsets[0], 2, offsets[6], 5, codes[2], frameDuration },
			{ 3, offsets[1], 2, offsets[6], 5, codes[3], frameDuration },
			{ 3, offsets[2], 2, offsets[6], 5, codes[0], frameDuration },
			{ 3, offsets[3], 2, offsets[6], 5, codes[1], frameDuration },
			{ 3, offsets[4], 2, offsets[6], 5, codes[2], frameDuration },
			{ 3, offsets[5], 2, offsets[6], 5, codes[3], frameDuration },

			{ 4, offsets[0], 2, offsets[6], 3, offsets[6], frameDuration },
			{ 4, offsets[1], 2, offsets[6], 3, offsets[6], frameDuration },
			{ 4, offsets[2], 2, offsets[6], 3, offsets[6], frameDuration },

			{ 4, offsets[6], 2, offsets[6], 3, offsets[6], 1000 } };

	private static int scriptIndex = 0;

	// 声音播放器
	public static Player player;
	/**
	 * Gates key handling in Main and Animation, and the sound prompt.
	 */
	public static boolean soundReady = false;
	private static Image background;
	private static Image[] titleLogos;
	private static Image titleImage;
	private static Image[] soundIcons;
	private static Image starImage;
	private static Image sparkleA, sparkleB;

	/**
	 * Number of left-half stars in the rating row; 0 hides the row and puts logo image 2 under the
	 * title instead.
	 */
	public static int starCount = 0;
}
