import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the realization of the well known game Tetris. Keys management 
 * and collision detection is simplified to fit the target of this code.
 */
final class BlockGameCanvas extends Canvas implements Runnable {
	Display display;
	// width and height of the screen
	int width;
	int height;

	// the board x and y position
	int boardX;
	int boardY;

	// info label font
	Font smallFont;

	// information and title font
	Font largeFont;

	// image variable for doublebuffering
	Image buffer;

	// graphics variable for the doublebuffer
	Graphics graphics;

	// number generator variable for random shape
	static Random random = new Random();

	boolean stopped;

	// main thread
	Thread thread;

	int centerX;

	int centerY;

	// scaled background picture
	Image background;
	
	Image checkerImage;
	
	Image sourceImage;

	// reference to the midlet
	static SexyBlocks midlet;

	static StringBuffer codeDigits = new StringBuffer("000000000000000");

	// x position of the scrolling help text
	int scrollX;

	// size of a single block (both width and height) used for scale.
	int cellSize;

	// coordinates of the falling shape on the screen. This is in block not in pixels.
	int pieceX;
	int pieceY;

	// current screen game values
	int[] board;
	int boardRows;
	int boardCols;

	// coordinates of the shape when you press a key different from down.
	// This values are checked against the current screen board and shape and
	// if not out of boundaries or overlapped the values are placed into a pieceCells, pieceX, pieceY variables
	int tryX;
	int tryY;
	
	// current falling shape
	int[] pieceCells = new int[16];
	
	// next falling shape
	int[] nextCells = new int[64];
	
	// current shape with all its rotations
	int[] curShape = new int[64];

	// x and y position of the next shape
	int previewX;
	int previewY;
	
	// this is the inner size of each square of the board (for borders).
	int cellInner;

	// number of completed lines, used to scroll the overlay of the background
	int scrollY;

	// number of scrolled pixels for each completed line
	int stepHeight;

	// coordinate of background image
	int bgX;
	int bgY;

	// the y coordinate of the bottom area where the menu text is located
	int bottomY;

	// delay time (expressed in millisecond) of each screen repaint.
	int frameDelay;

	// blink counter for the level selection
	int blinkCounter;

	int screen;

	int frameCounter;

	// main menu variables
	int menuSelection;
	int levelIndex;

	// site url for the help information
	String siteUrl = "www.games.example";

	// menu strings
	String newGameLabel = "New Game";
	String selectLevelLabel = "Select Level";
	String infoLabel = "Info";
	String congratsText = "Congratulations";
	String gameOverText = "Game Over";
	String easyLabel = "Easy";
	String mediumLabel = "Medium";
	String hardLabel = "Hard";
	String exitLabel = "Exit";
	String helpText = "Try to place the falling blocks in a complete line without any spaces. Every line that you complete will disappear. Play and try to get the full sexy pictures! Use the Up and Down keys to turn the blocks, the Right key to move the blocks to the right, the Left key to move the blocks to the left and the fire key to drops the blocks to the bottom.";
    String downloadLabel = "Download";
	
    // WAP download screen
    int downloadChoice = 0;

	// colors used in various parts of the games
	int whiteColor = 0xFFFFFF;
	int redColor = 0xFF0000;
	int yellowColor = 0xFFFF00;
	int lightColor = 0xFFFFCF;
	int orangeColor = 0xFFCF00;
	int lineColor = 0xFFFFFF;
	int cyanColor = 0xCFFFFF;

	String cursorText = ">";
	String noLabel = "No";
	String yesLabel = "Yes";
	String connectLine1 = "Do you want to connect to";
	String connectLine2 = "games.example wap site";
	String connectLine3 = "to download other cool";
	String connectLine4 = "mobile contents?";
	
	String regLine1 = "To get a FREE RegCode";
	String regLine2 = "and to play for the next";
	String regLine3 = "24 hours please visit";
	String regLine4 = "one of our partners sites.";
	
	String step1Label = "STEP 1: Visit site";
	String step2Label = "STEP 2: Get RegCode";
	String step3Label = "STEP 3: Insert RegCode";
	
	String statusLabel = "Registration Status:";
	String registeredText = "Registered";
	String unregisteredText = "Unregistered";
	String reregisterText = "Please register again!";
	
	String regCodePrompt = "Insert your RegCode:";
	String backLabel = "Back";
	String okLabel = "OK";
	String registrationTitle = "Registration";
	
	
	
	
	int registrationState = 0;
	int regFieldIndex = 0;
	int regStep = 0;
	

	// difficulty added to the number of lines needed to clear a stage
    int extraLines = 8;
    
    // pending key and variable to notify continous key pressure
    int pendingKey = 0;
    boolean keyHeld = false;

    long elapsedSeconds;

    int softKeyLeft, softKeyRight;

	int stage;
	boolean pieceLocked;

	int rotation = 0;
	int pieceType = 0;

	int nextPieceType = 0;

	int dropTimer = 0;
	int dropInterval;
	
	int minCol, maxCol, minRow, maxRow;

	int[][] leftOffsets = new int[][]{
			{0,1,0,0},{1,1,1,1},{0,2,0,1},
			{0,1,0,1},{0,1,0,1},{0,1,0,1},
			{0,1,0,1}};

	int[][] rightOffsets = new int[][]{
			{3,3,3,2},{3,3,3,3},{4,3,4,2},
			{3,3,3,3},{3,3,3,3},{3,3,3,3},
			{3,3,3,3}};

	int[][] topOffsets = new int[][]{
			{1,0,0,0},{1,1,1,1},{2,0,1,0},
			{1,0,1,0},{1,0,1,0},{1,0,1,0},
			{1,0,1,0}};

	int[][] bottomOffsets = new int[][]{
			{3,3,2,3},{3,3,3,3},{3,4,2,4},
			{3,3,3,3},{3,3,3,3},{3,3,3,3},
			{3,3,3,3}};

	int[] colors = new int[]{0xFFFFFF,0x7FFF,0xFF7F,0xFF00FF,0xFFFF00,0xFF00,0xFF0000,0xFF};

	int[] shapeOne = {0, 0, 0, 0, 1, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0,
			0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};

	int[] shapeTwo = {
			0,0,0,0,
			0,2,2,0,
			0,2,2,0,
			0,0,0,0,

			0,0,0,0,
			0,2,2,0,
			0,2,2,0,
			0,0,0,0,

			0,0,0,0,
			0,2,2,0,
			0,2,2,0,
			0,0,0,0,

			0,0,0,0,
			0,2,2,0,
			0,2,2,0,
			0,0,0,0
	};

	int[] shapeThree = {0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 0,
			0, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0};

	int[] shapeFour = {0, 0, 0, 0, 4, 4, 4, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 4, 4, 0, 0, 4, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 4, 0, 0, 0, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 4, 0, 0, 4, 4, 0, 0, 0, 0, 0};

	int[] shapeFive = {0, 0, 0, 0, 5, 5, 0, 0, 0, 5, 5, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 5, 5, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 5, 5, 0, 0, 0, 5, 5, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 5, 5, 0, 0, 5, 0, 0, 0, 0, 0, 0};

	int[] shapeSix = {0, 0, 0, 0, 0, 6, 6, 0, 6, 6, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 6, 6, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 6, 6, 0, 6, 6, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 6, 6, 0, 0, 0, 6, 0, 0, 0, 0, 0};

	int[] shapeSeven = {0, 0, 0, 0, 7, 7, 7, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 7, 0, 0, 0, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 7, 0, 7, 7, 7, 0, 0, 0, 0, 0, 0, 7, 7, 0, 0, 0, 7, 0, 0, 0, 7, 0, 0, 0, 0, 0};

	
    // Constructor
    public BlockGameCanvas(Display display,SexyBlocks midlet) { 
    	// save the reference to the midlet.
    	BlockGameCanvas.midlet = midlet;
    	
		this.display = display;
		

    	
        // reset registration step and entered code in the midlet
        SexyBlocks.savedRegStep = 0;
        SexyBlocks.codeDigit1 = 0;
        SexyBlocks.codeDigit2 = 0;
        SexyBlocks.codeDigit3 = 0;
        
        // initialize secondary codes
        SexyBlocks.keyDigit1 = 0;
        SexyBlocks.keyDigit2 = 0;
        SexyBlocks.keyDigit3 = 0;
        
        elapsedSeconds = 0;

		SexyBlocks.trialStart = System.currentTimeMillis();

        codeDigits.setCharAt(0,'3');
		codeDigits.setCharAt(1,'5');
		for (int i = 2; i < 15; i++)
		    codeDigits.setCharAt(i,(char)('0'+randomInt(10)));

		SexyBlocks.deviceCode = codeDigits.toString();

		// load the saved registration data
		midlet.loadSettings();

		if (SexyBlocks.keyDigit1 == 0 && SexyBlocks.keyDigit2 == 0 && SexyBlocks.keyDigit3 == 0) {
		    SexyBlocks.keyDigit1 = (randomInt(10) + (SexyBlocks.deviceCode.charAt(14)-'0'))%10;
		    SexyBlocks.keyDigit2 = (randomInt(10) + (SexyBlocks.deviceCode.charAt(12)-'0'))%10;
		    SexyBlocks.keyDigit3 = (randomInt(10) + (SexyBlocks.deviceCode.charAt(13)-'0'))%10;
		}
		
		// check if we current registered
		checkRegistration();
		
		regStep = SexyBlocks.savedRegStep;
		
		try {
			sourceImage = Image.createImage("/t");
		} catch (Exception e) {
		}
		
		smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE);

        // Set frame delay to 20ms
		frameDelay = 20;
		
        // set some counters to 0
        blinkCounter = 0;
        frameCounter = 0;

        // without a pending registration step show the title screen first.
        // Otherwise resume the registration menu
        if (SexyBlocks.savedRegStep == 0) {
            screen = 0;
        } else {
            regStep = SexyBlocks.savedRegStep;
            
            screen = 9;
        }

        // start up menu pointer value
        menuSelection = 0;

        // start on the medium level
        levelIndex = 2;
		
		detectSoftKeys();
		
		// now initialize screen 
		initScreen();		

        // keeps on playing
        stopped = false;
    }

    final void initScreen() {
		buffer = null;
		
		// Obtain the screen width and height
		// Create an image for doublebuffering
		width = getWidth();
		height = getHeight();
		buffer = Image.createImage(width,height);
	    graphics = buffer.getGraphics();

	    centerX = width >> 1;
	    centerY = height >> 1;

	    bgX = 0;
	    bgY = 0;

	    bottomY = height;

	    scrollX = width;

	    // drop time expressed in game cicles
		dropInterval = 4;

    	boardRows = 19;
		boardCols = 11;

		board = new int[boardCols * boardRows];

		cellSize = Math.min(width / boardRows,height / boardRows);

		int maxBoundary = Math.min(width,height) >> 1;

		// boardX is the left component location of the board 
		boardX = width - (cellSize * boardCols + 2);

		// boardY is the top component location of the board 
	    boardY = centerY - maxBoundary;

	    // this is the cellInner size to adjust for border lines
	    if (cellSize > 2)
	        cellInner = cellSize-1;
	    else
	        cellInner = cellSize;

	    previewX = (boardX >> 1) - 8;
		previewY = centerY - 16;
		
		// create checker image for graphics effects
		checkerImage = createCheckerImage();
	}


    // Override the paint method to get a reference to the image
    protected final void paint(Graphics g) {
		// if the double buffer is not null, draw it on the screen
		if (buffer != null) {
		    g.drawImage(buffer,0,0,Graphics.TOP | Graphics.LEFT);
		}
    }
	
    // Called from the midlet to stop the game
    final void stopGame() { 
		stopped = true;
    }
	
    // Called from the midlet to start the game
    final void startGame() { 
		try {
		    display.setCurrent(this);

		    if (thread == null) {
				thread = new Thread(this);
		    }

		    if (!thread.isAlive()) {
				thread.start();
		    }
		} catch (Exception e) {
		}
    }

    final void updateScreen() {
		// the left soft key exits; unregistered copies restart the trial timer first
		if (keyHeld && pendingKey == -6) {
			if (registrationState == 0) {
				SexyBlocks.trialStart = System.currentTimeMillis();
	
				midlet.saveSettings();
			}

			midlet.exitGame();
		}
	
		// title
		if (screen == 0) {
			drawTitleMenu();
		} else if (screen == 1)		// level selection
			drawLevelSelect();
		else if (screen == 6)		// show scrolling information
		    drawScrollingInfo();
		else if (screen == 2)		// playing the game
		    playGame();
		else if (screen == 8)		// stage clear
		    drawStageClear();
		else if (screen == 4)		// game over
		    drawGameOver();
		else if (screen == 10)		// download wap
		    drawDownloadScreen();
		else if (screen == 9)		// registration menu
		    drawMenu();
		else if (screen == 11)		// registration status
		    drawRegStatus();
		else if (screen == 12)		// register code entry form
		    drawRegCodeEntry();
    }
    
    final void openUrl(String url) {
		String platform = System.getProperty("microedition.platform");
	
		// On Nokia devices the application is closed before
		// the Browser is started to peform the connection.
		if (platform.charAt(0) == 'N' && platform.charAt(1) == 'o') {
		    exitApp();
		    
	        try	{
	            midlet.platformRequest(url);
	        } catch (ConnectionNotFoundException e) {
	            e.printStackTrace();
	        }
		} else {
		    // Other devices start the Browser first and close the application afterwards
	        try	{
	            midlet.platformRequest(url);
	        } catch (ConnectionNotFoundException e) {
	            e.printStackTrace();
	        }
	    
	        exitApp();
		}
    }
    
    private final void exitApp() {
        display.setCurrent(null);
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }
	
    // Draw the game over image
    final void drawGameOver() {
		drawOutlinedText(gameOverText,largeFont,0,0xFFFFFF,centerX,centerY - (largeFont.getHeight() >> 1),Graphics.TOP | Graphics.HCENTER);
	
		if ((keyHeld && pendingKey == Canvas.FIRE) || frameCounter++ == 300) {
			try {
				sourceImage = Image.createImage("/t");
			} catch (Exception e) {
			}
		        
			background = scaleImage(sourceImage,width,height,1);
		
	        frameCounter = 0;
		    pendingKey = 0;
		    screen = 0;
		}
    }
    
    // Draw the congratulation image
    final void drawStageClear() {
		graphics.drawImage(background,(width>>1) - (background.getWidth()>>1),(height>>1) - (background.getHeight()>>1),Graphics.TOP | Graphics.LEFT);
	
		if (stage == 5) {
		    drawOutlinedText(congratsText,largeFont,0,0xFF0000,centerX,0,Graphics.TOP | Graphics.HCENTER);
		}
	
		if ((keyHeld && pendingKey == Canvas.FIRE) || frameCounter++ == 300) {
	        frameCounter = 0;
		    pendingKey = 0;
	
		    // congratulation!!
		    if (stage == 5) {
				// we show title only if we ended all the levels
				screen = 0;
		
				try {
					sourceImage = Image.createImage("/t");
				} catch (Exception e) {
				}
			        
				background = scaleImage(sourceImage,width,height,1);
				    } else
				startLevel();
	    }
    }
	
    // Draw the registration menu screen
    final void drawMenu() {

		if (keyHeld) {
		    if (pendingKey == UP ) {
				pendingKey = 0;

				if (regStep > 0)
				    regStep--;
		    } else if (pendingKey == DOWN ) {
				pendingKey = 0;

				if (regStep < SexyBlocks.savedRegStep)
				    regStep++;
		    }
		}

		// draw black line on top
        graphics.setColor(0x000000);
        graphics.fillRect(0,0,width,1);
	
		// fill background area with proper gradients for the titles
		int colorR, colorG, colorB;

		for (int i = 0; i < height; i++) {
		    colorG = colorR = i;
	
		    if (i > 255)
				colorG = colorR = 255;

			// we add some blue here
			if ((colorB = 200 + (i >> 2)) > 255)
			    colorB = 255;
	
		    graphics.setColor(colorR,colorG,colorB);
		    graphics.fillRect(0,i,width,i);
		}
		
		// now draw the options

		// label is in a single line on top
		int labelWidth = 0;

		int labelHeight;
		int itemColor;

		labelWidth += smallFont.stringWidth(cursorText);
		labelHeight = smallFont.getHeight()+2;

		int baseX = labelWidth+4;
		int titleY = 2;
		int startY = 0;
	
		titleY += startY;

	    drawOutlinedText(registrationTitle,smallFont,0x000000,whiteColor,baseX,titleY,Graphics.TOP | Graphics.LEFT);
		graphics.setColor(lineColor);
		graphics.drawLine(0,20,width,20);

		startY = 30;
	
		int textX;
		textX = baseX;

	    drawOutlinedText(regLine1,smallFont,0x000000,lightColor,textX,startY,Graphics.TOP | Graphics.LEFT);

		startY += labelHeight;

	    drawOutlinedText(regLine2,smallFont,0x000000,lightColor,textX,startY,Graphics.TOP | Graphics.LEFT);
	
		startY += labelHeight;

	    drawOutlinedText(regLine3,smallFont,0x000000,lightColor,textX,startY,Graphics.TOP | Graphics.LEFT);
	
		startY += labelHeight;

	    drawOutlinedText(regLine4,smallFont,0x000000,lightColor,textX,startY,Graphics.TOP | Graphics.LEFT);

		startY += labelHeight * 2;

		// display the choices
		
		// step 1

		if (regStep == 0) {
		    itemColor = redColor;
		    
		    // draw pointer
		    drawOutlinedText(cursorText,smallFont,0x000000,itemColor,1,startY,Graphics.TOP | Graphics.LEFT);

		    if (keyHeld && pendingKey == Canvas.FIRE) {
				pendingKey = 0;

				StringBuffer url = new StringBuffer("http://www.games.example/wap/regj/step1.php?imei=123456789012345&id=j07&ref=" + SexyBlocks.referrer + "&rc=" + SexyBlocks.registrationCount);
	
				// replace character in the registration code in the url to send
			    for (int i = 0; i < 15; i++)
					url.setCharAt(49+i,SexyBlocks.deviceCode.charAt(i));

				// set step for the next time
				SexyBlocks.savedRegStep = 1;
	
				midlet.saveSettings();
				
				// open url
				openUrl(url.toString());
		    }

		} else {
		    itemColor = yellowColor;
		}

	    drawOutlinedText(step1Label,smallFont,0x000000,itemColor,textX,startY,Graphics.TOP | Graphics.LEFT);
	
		startY += labelHeight;

		// step 2

		if (regStep == 1) {
		    itemColor = redColor;
		    
		    // draw pointer
		    drawOutlinedText(cursorText,smallFont,0x000000,itemColor,1,startY,Graphics.TOP | Graphics.LEFT);

		    if (keyHeld && pendingKey == Canvas.FIRE) {
				pendingKey = 0;
		        
				SexyBlocks.savedRegStep = 2;
		        
		        // on this screen we regenerate the code
		        regenerateCode();
		        
				midlet.saveSettings();

				StringBuffer url = new StringBuffer("http://www.games.example/wap/regj/step2.php?imei=123456789012345&try=12345678&id=j07&ref=" + SexyBlocks.referrer + "&rc=" + SexyBlocks.registrationCount);
				for (int i = 0; i < 15; i++)
					url.setCharAt(49+i,SexyBlocks.deviceCode.charAt(i));
				
				url.setCharAt(69,(char)('0'+randomInt(10)));
				url.setCharAt(70,(char)('0'+SexyBlocks.keyDigit2));
				url.setCharAt(71,(char)('0'+randomInt(10)));
				url.setCharAt(72,(char)('0'+randomInt(10)));
				url.setCharAt(73,(char)('0'+SexyBlocks.keyDigit3));
				url.setCharAt(74,(char)('0'+randomInt(10)));
				url.setCharAt(75,(char)('0'+SexyBlocks.keyDigit1));
				url.setCharAt(76,(char)('0'+randomInt(10)));
				
				openUrl(url.toString());
		    }
		} else {
		    itemColor = yellowColor;
		}

	    drawOutlinedText(step2Label,smallFont,0x000000,itemColor,textX,startY,Graphics.TOP | Graphics.LEFT);
	
		startY += labelHeight;

		// step 3
		
		if (regStep == 2) {
		    itemColor = redColor;
		    
		    // draw pointer
		    drawOutlinedText(cursorText,smallFont,0x000000,itemColor,1,startY,Graphics.TOP | Graphics.LEFT);
		} else {
		    itemColor = yellowColor;
		}

	    drawOutlinedText(step3Label,smallFont,0x000000,itemColor,textX,startY,Graphics.TOP | Graphics.LEFT);
		
        if (keyHeld && pendingKey == Canvas.FIRE && regStep == 2) {
		    pendingKey = 0;
	    
		    // check the registration
		    checkRegistration();
	    
		    if (registrationState == 1)
		        screen = 11;
		    else
		        screen = 12;
	    
		}

	    drawBackButton();
	    
		if (keyHeld && pendingKey == -7) {
		    pendingKey = 0;
	
		    screen = 0;
		}

    }
    
    final void drawBackButton() {
		// got to get the height and width of the back item
		int height = (smallFont.getHeight()-2);
		int width = smallFont.stringWidth(backLabel);
		
		// draw a black area
		graphics.setColor(0);
		graphics.fillRect(this.width - width - 3,this.height - height - 3,width+3,height+3);
		
		// draw another box
		graphics.setColor(0xffffff);
		graphics.fillRect(this.width - width - 2,this.height - height - 2,width+1,height+1);
	
		// draw the back item in black
		graphics.setColor(0x000000);
		graphics.drawString(backLabel,this.width - width - 1,this.height - height - 1,Graphics.TOP | Graphics.LEFT);
    }

    final void drawRegCodeEntry() {

		// check for keyboard events
		if (keyHeld) {
		    if (pendingKey == LEFT ) {
				pendingKey = 0;
				
				if (regFieldIndex > 0	)
				    regFieldIndex--;
		    } else if (pendingKey == RIGHT ) {
				pendingKey = 0;
				
				if (regFieldIndex < 3)
				    regFieldIndex++;
		    } else if (pendingKey >= 40000 && pendingKey <= 40009) {
		        
		        // on a key typed we jump to next field
		        switch (regFieldIndex) {
		            case 0:
		                SexyBlocks.codeDigit1 = pendingKey - 40000;
		                regFieldIndex++;
		                break;
		            case 1:
		                SexyBlocks.codeDigit2 = pendingKey - 40000;
		                regFieldIndex++;
		                break;
		            case 2:
		                SexyBlocks.codeDigit3 = pendingKey - 40000;
		                regFieldIndex++;
		                break;
		            case 3:
		                // this is OK
		                break;
		        } // end switch
		        
		        pendingKey = 0;
		    }
		}
	
		// draw black line on top
        graphics.setColor(0x000000);
        graphics.fillRect(0,0,width,1);
	
		// fill background area with proper gradients for the titles
		int colorR, colorG, colorB;

		for (int i = 0; i < height; i++) {
		    colorG = colorR = i;
	
		    if (i > 255)
				colorG = colorR = 255;

			// we add some blue here
			if ((colorB = 200 + (i >> 2)) > 255)
			    colorB = 255;
	
		    graphics.setColor(colorR,colorG,colorB);
		    graphics.fillRect(0,i,width,i);
		}
		
		// now draw the options

		// label is in a single field on top
		int labelWidth = 0;

		int labelHeight;
		int itemColor;

		labelWidth += smallFont.stringWidth(cursorText);
		labelHeight = smallFont.getHeight()+2;

		int baseX = labelWidth+4;
		int titleY = 2;
		int startY = 0;

		titleY += startY;

	    drawOutlinedText(registrationTitle,smallFont,0x000000,whiteColor,baseX,titleY,Graphics.TOP | Graphics.LEFT);	
		graphics.setColor(lineColor);
		graphics.drawLine(0,20,width,20);

		startY = 30;
	
		int textX = baseX;

	    drawOutlinedText(regCodePrompt,smallFont,0x000000,lightColor,textX,startY,Graphics.TOP | Graphics.LEFT);

		startY += labelHeight;
		
		// Display the form field for each element of the reg code

		// digit value before the modulo (could be negative)
		int tempIndex;
		
		textX = baseX;
		
		int digitWidth = 0;

		digitWidth += smallFont.stringWidth("X");
		digitWidth += 4; // string width with margins
		
		// here we print the first digit
		if (regFieldIndex == 0) {
			itemColor = redColor;
			
			if (keyHeld) {
				if (pendingKey == DOWN || pendingKey == Canvas.FIRE) {
				    pendingKey = 0;
			
					SexyBlocks.codeDigit1 = (SexyBlocks.codeDigit1 + 1) % 10;
				} else if (keyHeld && pendingKey == UP) {
				    pendingKey = 0;

					tempIndex = SexyBlocks.codeDigit1-1+10;
					SexyBlocks.codeDigit1 = tempIndex % 10;
				}
			}
			
		} else {
		    itemColor = yellowColor;
		}
		
	    drawOutlinedText("" + (char)(SexyBlocks.codeDigit1 + '0'),smallFont,0x000000,itemColor,textX,startY,Graphics.TOP | Graphics.LEFT);
	    
	    // next digit
	    textX += digitWidth;
		
		if (regFieldIndex == 1) {
			itemColor = redColor;
			
			if (keyHeld) {
				if (pendingKey == DOWN || pendingKey == Canvas.FIRE) {
				    pendingKey = 0;
			
					SexyBlocks.codeDigit2 = (SexyBlocks.codeDigit2 + 1) % 10;
				} else if (pendingKey == UP) {
				    pendingKey = 0;

					tempIndex = SexyBlocks.codeDigit2-1+10;
					SexyBlocks.codeDigit2 = tempIndex % 10;
				}
			}
			
		} else {
		    itemColor = yellowColor;
		}
		
	    drawOutlinedText("" + (char)(SexyBlocks.codeDigit2 + '0'),smallFont,0x000000,itemColor,textX,startY,Graphics.TOP | Graphics.LEFT);
	    
	    // next digit
	    textX += digitWidth;

		if (regFieldIndex == 2) {
			itemColor = redColor;
			
			if (keyHeld) {
				if (pendingKey == DOWN || pendingKey == Canvas.FIRE) {
				    pendingKey = 0;
			
					SexyBlocks.codeDigit3 = (SexyBlocks.codeDigit3 + 1) % 10;
				} else if (pendingKey == UP) {
				    pendingKey = 0;

					tempIndex = SexyBlocks.codeDigit3-1+10;
					SexyBlocks.codeDigit3 = tempIndex % 10;
				}
			}
			
		} else {
		    itemColor = yellowColor;
		}
		
	    drawOutlinedText("" + (char)(SexyBlocks.codeDigit3 + '0'),smallFont,0x000000,itemColor,textX,startY,Graphics.TOP | Graphics.LEFT);
	    
	    // add fake text OK as a multiple of the digit width
	    textX += digitWidth * 4;

		if (regFieldIndex == 3) {
			itemColor = redColor;
			
			if (pendingKey == Canvas.FIRE) {
			    pendingKey = 0;
		        
		        // save the entered code and check it
		        midlet.saveSettings();
		        checkRegistration();
		        
	            screen = 11;
	            regFieldIndex = 0;
			}
			
		} else {
		    itemColor = cyanColor;
		}
		
	    drawOutlinedText(okLabel,smallFont,0x000000,itemColor,textX,startY,Graphics.TOP | Graphics.LEFT);

	    drawBackButton();
	    
		if (keyHeld && pendingKey == -7) {
		    pendingKey = 0;

		    screen = 0;
		    
		    // reset focus
		    regFieldIndex = 0;
		}
    }

    final void drawRegStatus() {
	
		// draw black line on top
        graphics.setColor(0x000000);
        graphics.fillRect(0,0,width,1);
	
		// fill background area with proper gradients for the titles
		int colorR, colorG, colorB;

		for (int i = 0; i < height; i++) {
		    colorG = colorR = i;
	
		    if (i > 255)
				colorG = colorR = 255;

			// we add some blue here
			if ((colorB = 200 + (i >> 2)) > 255)
			    colorB = 255;
	
		    graphics.setColor(colorR,colorG,colorB);
		    graphics.fillRect(0,i,width,i);
		}
		
		// now draw the options

		// label is in a single line on top
		int labelWidth = 0;

		int labelHeight;
		int itemColor;

		labelWidth += smallFont.stringWidth(cursorText);
		labelHeight = smallFont.getHeight()+2;

		int baseX = labelWidth+4;
		int titleY = 2;
		
		
		int startY = 0;
	
		titleY += startY;

	    drawOutlinedText(registrationTitle,smallFont,0x000000,whiteColor,baseX,titleY,Graphics.TOP | Graphics.LEFT);
		graphics.setColor(lineColor);
		graphics.drawLine(0,20,width,20);

		startY = 30;
	
		
		int textX;
		textX = baseX;

	    drawOutlinedText(statusLabel,smallFont,0x000000,lightColor,textX,startY,Graphics.TOP | Graphics.LEFT);
	
		startY += labelHeight;

		if (registrationState == 0) {
			
			// unregistered section
	        drawOutlinedText(unregisteredText,smallFont,0x000000,orangeColor,textX,startY,Graphics.TOP | Graphics.LEFT);

			startY += labelHeight;

	        drawOutlinedText(reregisterText,smallFont,0x000000,orangeColor,textX,startY,Graphics.TOP | Graphics.LEFT);

			startY += labelHeight;

		} else {
			// registered section

	        drawOutlinedText(registeredText,smallFont,0x000000,redColor,textX,startY,Graphics.TOP | Graphics.LEFT);

			// the back item stays at the same place in both cases
			startY += labelHeight * 2;		    
		}

		// display the choices
		
		// only one choice
		itemColor = redColor;

	    drawOutlinedText(backLabel,smallFont,0x000000,itemColor,textX,startY,Graphics.TOP | Graphics.LEFT);

		if (keyHeld && pendingKey == Canvas.FIRE) {
			
		    if (registrationState == 0) {
				SexyBlocks.codeDigit1 = 0;
				SexyBlocks.codeDigit2 = 0;
				SexyBlocks.codeDigit3 = 0;
		    }

		    
		    pendingKey = 0;

		    // back to title
		    screen = 0;
		    
		    // reset to step 1 in case we need another code
		    SexyBlocks.savedRegStep = 0;
		    regStep = 0;
		    
		    if (registrationState == 1)
		        SexyBlocks.registrationCount++;
		    
			midlet.saveSettings();
		}

    }
    
    // Draw the download screen
    final void drawDownloadScreen() {

		if (keyHeld) {
		    if (pendingKey == UP ) {
				pendingKey = 0;

				if (downloadChoice > 0)
				    downloadChoice--;
		    } else if (pendingKey == DOWN ) {
				pendingKey = 0;

				if (downloadChoice < 1)
				    downloadChoice++;
		    }
		}
	
		// draw black line on top
        graphics.setColor(0x000000);
        graphics.fillRect(0,0,width,1);
	
		// fill background area with proper gradients for the titles
		int colorR, colorG, colorB;

		for (int i = 0; i < height; i++) {
		    colorG = colorR = i;
	
		    if (i > 255)
				colorG = colorR = 255;

			// we add some blue here
			if ((colorB = 200 + (i >> 2)) > 255)
			    colorB = 255;
	
		    graphics.setColor(colorR,colorG,colorB);
		    graphics.fillRect(0,i,width,i);
		}
		
		// now draw the options

		// label is in a single line on top
		int labelWidth = 0;

		int labelHeight;
		int itemColor;

		labelWidth += smallFont.stringWidth(cursorText);
		labelHeight = smallFont.getHeight()+2;

		int baseX = labelWidth+4;
		int titleY = 2;
		int startY = 0;
	
		titleY += startY;

	    drawOutlinedText(downloadLabel,smallFont,0x000000,whiteColor,baseX,titleY,Graphics.TOP | Graphics.LEFT);
		graphics.setColor(lineColor);
		graphics.drawLine(0,20,width,20);

		startY = 30;
	
		int textX;
		textX = baseX;

	    drawOutlinedText(connectLine1,smallFont,0x000000,lightColor,textX,startY,Graphics.TOP | Graphics.LEFT);

		startY += labelHeight;

	    drawOutlinedText(connectLine2,smallFont,0x000000,lightColor,textX,startY,Graphics.TOP | Graphics.LEFT);
	
		startY += labelHeight;

	    drawOutlinedText(connectLine3,smallFont,0x000000,lightColor,textX,startY,Graphics.TOP | Graphics.LEFT);
	
		startY += labelHeight;

	    drawOutlinedText(connectLine4,smallFont,0x000000,lightColor,textX,startY,Graphics.TOP | Graphics.LEFT);

		startY += labelHeight;

		// display the choices
		
		// first choice
		if (downloadChoice == 0) {
		    itemColor = redColor;
		    
		    // draw pointer
		    drawOutlinedText(cursorText,smallFont,0x000000,itemColor,1,startY,Graphics.TOP | Graphics.LEFT);

		    if (keyHeld && pendingKey == Canvas.FIRE) {
				pendingKey = 0;

				StringBuffer url = new StringBuffer("http://www.games.example/wap.php?id=j07&ref=" + SexyBlocks.referrer + "&rc=" + SexyBlocks.registrationCount);
	
				openUrl(url.toString());
		    }

		} else {
		    itemColor = yellowColor;
		}

	    drawOutlinedText(yesLabel,smallFont,0x000000,itemColor,textX,startY,Graphics.TOP | Graphics.LEFT);
	
		startY += labelHeight;

		// second choice

		if (downloadChoice == 1) {
		    itemColor = redColor;
		    
		    // draw pointer
		    drawOutlinedText(cursorText,smallFont,0x000000,itemColor,1,startY,Graphics.TOP | Graphics.LEFT);

		    if (keyHeld && pendingKey == Canvas.FIRE) {
				pendingKey = 0;
		        
		        // go back to title screen
		        screen = 0;
		        downloadChoice = 0;
		    
		    }
		} else {
		    itemColor = yellowColor;
		}

	    drawOutlinedText(noLabel,smallFont,0x000000,itemColor,textX,startY,Graphics.TOP | Graphics.LEFT);

	    drawBackButton();
	    
		if (keyHeld && pendingKey == -7) {
		    pendingKey = 0;

		    screen = 0;
		    downloadChoice = 0;
		}

    }
    
    // Draw the title menu
	final void drawTitleMenu() {
		// clear screen
		graphics.setColor(0,0,0);
		graphics.fillRect(0,0,width,height);

		graphics.drawImage(background,bgX,bgY,Graphics.TOP | Graphics.LEFT);

		if (menuSelection == 0) {
		    drawOutlinedText("<<" + " " + newGameLabel + " " + ">>",smallFont,0,0x7FFFFF,centerX,bottomY - smallFont.getHeight() - 2,Graphics.TOP | Graphics.HCENTER);
		} else if (menuSelection == 1) {
		    drawOutlinedText("<<" + " " + infoLabel + " " + ">>",smallFont,0,0x7FFFFF,centerX,bottomY - smallFont.getHeight() - 2,Graphics.TOP | Graphics.HCENTER);
		} else if (menuSelection == 2) {
		    drawOutlinedText("<<" + " " + registrationTitle + " " + ">>",smallFont,0,0x7FFFFF,centerX,bottomY - smallFont.getHeight() - 2,Graphics.TOP | Graphics.HCENTER);
		} else if (menuSelection == 3) {
		    drawOutlinedText("<<" + " " + downloadLabel + " " + ">>",smallFont,0,0x7FFFFF,centerX,bottomY - smallFont.getHeight() - 2,Graphics.TOP | Graphics.HCENTER);
		} else if (menuSelection == 4) {
		    drawOutlinedText("<<" + " " + exitLabel + " " + ">>",smallFont,0,0x7FFFFF,centerX,bottomY - smallFont.getHeight() - 2,Graphics.TOP | Graphics.HCENTER);
		}

		if (keyHeld) {
		    if (pendingKey == LEFT ) {
	            pendingKey = 0;
	
			    menuSelection--;
			    
	            menuSelection = (menuSelection+5) % 5;
	        } else if (pendingKey == RIGHT ) {
		        pendingKey = 0;
		        
				menuSelection++;

				menuSelection %= 5;
		    } else if (pendingKey == Canvas.FIRE && menuSelection == 0) {
	            pendingKey = 0;

	            // unregistered we show registration screen first
	            if (registrationState == 0) {
	                screen = 9;
	            } else {
				    screen = 1;
				}
		    } else if (pendingKey == Canvas.FIRE && menuSelection == 1) {
	            pendingKey = 0;

			    // show the scrolling information
			    screen = 6;
		    } else if (pendingKey == Canvas.FIRE && menuSelection == 2) {
	            pendingKey = 0;

			    // show the registration screen
			    screen = 9;
		    } else if (pendingKey == Canvas.FIRE && menuSelection == 3) {
	            pendingKey = 0;

			    // show the download screen
			    screen = 10;
		    } else if (pendingKey == Canvas.FIRE && menuSelection == 4) {
	            pendingKey = 0;

		        if (registrationState == 0) {
			        SexyBlocks.trialStart = System.currentTimeMillis();
		    
			        midlet.saveSettings();
		        }

			    midlet.exitGame();
		    }
	    }
    }	

    final void drawLevelSelect() {
        stage = 1;

        int totalHeight = 3 * (smallFont.getHeight() + 2);

        int startY = centerY - (totalHeight >> 1);
	
		// draw background
	    graphics.setColor(0xFF0000);
	    graphics.fillRect(0,0,width, height);
	
        drawOutlinedText(selectLevelLabel,smallFont,0x000000, 0xFFFF00,centerX,startY - smallFont.getHeight() - 8,Graphics.TOP | Graphics.HCENTER);

	    graphics.setColor(0xFFFFFF);

        if (levelIndex == 1) {
    	    if (blinkCounter++ > 5)
                drawOutlinedText(easyLabel,smallFont,0x000000,0xFFFFFF,centerX,startY + 2,Graphics.TOP | Graphics.HCENTER);
	    } else {
            drawOutlinedText(easyLabel,smallFont,0x000000,0xFFFFFF,centerX,startY + 2,Graphics.TOP | Graphics.HCENTER);
	    }

        if (levelIndex == 2) {
    	    if (blinkCounter++ > 5)
                drawOutlinedText(mediumLabel,smallFont,0x000000,0xFFFFFF,centerX,startY + smallFont.getHeight() + 2,Graphics.TOP | Graphics.HCENTER);
	    } else {
            drawOutlinedText(mediumLabel,smallFont,0x000000,0xFFFFFF,centerX,startY + smallFont.getHeight() + 2,Graphics.TOP | Graphics.HCENTER);
	    }

        if (levelIndex == 3) {
    	    if (blinkCounter++ > 5)
                drawOutlinedText(hardLabel,smallFont,0x000000,0xFFFFFF,centerX,startY + (smallFont.getHeight() + 2) * 2,Graphics.TOP | Graphics.HCENTER);
        } else {
            drawOutlinedText(hardLabel,smallFont,0x000000,0xFFFFFF,centerX,startY + (smallFont.getHeight() + 2) * 2,Graphics.TOP | Graphics.HCENTER);
        }


        blinkCounter %= 10;

		if (keyHeld) {
		    if (pendingKey == UP && levelIndex > 1) {
		        pendingKey = 0;
			
				levelIndex--;
		    } else if (pendingKey == DOWN && levelIndex < 3) {
		        pendingKey = 0;
			
				levelIndex++;
	        } else if (pendingKey == Canvas.FIRE && levelIndex == 1) {
	            pendingKey = 0;
	            
	            extraLines = 4;
	            frameDelay = 32;

	        	startLevel();
	        } else if (pendingKey == Canvas.FIRE && levelIndex == 2) {
	            extraLines = 8;
	            
	            pendingKey = 0;
	            frameDelay = 26;

	        	startLevel();
	        } else if (pendingKey == Canvas.FIRE && levelIndex == 3) {
                pendingKey = 0;
	            extraLines = 16;
	            
	            frameDelay = 20;
	        	startLevel();
		    } else if (pendingKey == -7) {
		        pendingKey = 0;

		        screen = 0;
		        
				try {
					sourceImage = Image.createImage("/t");
				} catch (Exception e1) {
				}
			        
				background = scaleImage(sourceImage,width,height,1);
		    }
		}
    }

	// Display scrolling information.
	final void drawScrollingInfo() {		
		// clear the screen
		graphics.setColor(0x000000);
		graphics.fillRect(0,0,width,height);
			
		graphics.drawImage(background,bgX,bgY,Graphics.TOP | Graphics.LEFT);

		// clear item area
	    graphics.setColor(0xFFFFFF);
	    graphics.fillRect(centerX - (smallFont.stringWidth(siteUrl) >> 1)-2,centerY + (largeFont.getHeight()+2) + (smallFont.getHeight() >> 1) - 3,smallFont.stringWidth(siteUrl)+3,smallFont.getHeight()+3);
		
	    // draw site item with shadow
	    graphics.setColor(0x0000FF);
	    graphics.fillRect(centerX - (smallFont.stringWidth(siteUrl) >> 1)-1,centerY + (largeFont.getHeight()+2) + (smallFont.getHeight() >> 1) - 2,smallFont.stringWidth(siteUrl)+1,smallFont.getHeight()+1);
	    
	    graphics.setColor(0xffff00);
	    graphics.drawString(siteUrl,centerX,centerY + (largeFont.getHeight()+2) + (smallFont.getHeight() >> 1),Graphics.TOP | Graphics.HCENTER);

	    // scrolling value
	    scrollX -= 2;

		if (scrollX < -largeFont.stringWidth("xx" + helpText))
		    scrollX = width;

		graphics.setColor(0x000000);
		graphics.fillRect(0,centerY - (largeFont.getHeight() >> 1)-2,width,largeFont.getHeight()+2);

		// draw scrolling text
		graphics.setFont(largeFont);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(helpText,scrollX,centerY - (largeFont.getHeight() >> 1),Graphics.TOP | Graphics.LEFT);
		graphics.setFont(smallFont);
		
	    if ((keyHeld && pendingKey == Canvas.FIRE) || pendingKey == LEFT || pendingKey == RIGHT || pendingKey == UP || pendingKey == DOWN) {
			// if we move we stop and return to title screen
			scrollX = width;
			pendingKey = 0;

			screen = 0;
	    }
    }	
    
    // Draws text with a one pixel outline
    final void drawOutlinedText(String message,Font font,int sColor,int bColor,int x,int y,int anchor) {
		graphics.setFont(font);
		graphics.setColor(sColor);
		
		graphics.drawString(message,x-1,y-1,anchor);
		graphics.drawString(message,x-1,y,anchor);
		graphics.drawString(message,x-1,y+1,anchor);
		graphics.drawString(message,x,y-1,anchor);
		graphics.drawString(message,x,y+1,anchor);
		graphics.drawString(message,x+1,y-1,anchor);
		graphics.drawString(message,x+1,y,anchor);
		graphics.drawString(message,x+1,y+1,anchor);
		graphics.setColor(bColor);
		graphics.drawString(message,x,y,anchor);
    }

 
    // Main game thread
    public final void run() {
		for (int i = 0; i < 10; i++) {
		    graphics.setColor(0xFFFFFF);
		    graphics.fillRect(0,0,width,height);
	
		    // request repaint for the final screen
		    repaint();
	
		    // pending paint request so every call to this method will do something visible 
		    serviceRepaints();
	
		    try {
				Thread.sleep(frameDelay);
		    } catch (InterruptedException ie) {
		    }
		}

		// organize labels and images so if we change resolution we have not to change other things 
		initScreen();
		
		background = scaleImage(sourceImage,width,height,1);
		
		Runtime runtime;
	
		while (!stopped) {
			// do some garbage collection when memory runs low

			if ((runtime = Runtime.getRuntime()).freeMemory() < 5000L)
			    runtime.gc();
			
		    updateScreen();

		    // request repaint for the final screen
		    repaint();

		    // pending paint request so every call to this method will do something visible 
		    serviceRepaints();
	
		    try {
				Thread.sleep(frameDelay);
		    } catch (InterruptedException ie) {
		    }
		}
    }

    public final void keyReleased(int keyCode) {
    
        switch(getGameAction(keyCode)) {
            
		    case Canvas.FIRE	:
		        pendingKey = Canvas.FIRE;
		        keyHeld = false;
		        break;
		    case Canvas.LEFT	:
		        pendingKey = LEFT;
		        keyHeld = false;
		        break;
		    case Canvas.RIGHT	:
		        pendingKey = RIGHT;
		        keyHeld = false;
		        break;
		    case Canvas.UP		:
		        pendingKey = UP;
		        keyHeld = false;
			        
		        break;
		    case Canvas.DOWN	:
		        pendingKey = DOWN;
		        keyHeld = false;
			        
			    break;
        }

	    if (screen == 12) {
	        // for the registration form the number keys are mapped to digit values
	        if (keyCode == KEY_NUM0)
	            pendingKey = 40000;
	        else if (keyCode == KEY_NUM1)
	            pendingKey = 40001;
	        else if (keyCode == KEY_NUM2)
	            pendingKey = 40002;
	        else if (keyCode == KEY_NUM3)
	            pendingKey = 40003;
	        else if (keyCode == KEY_NUM4)
	            pendingKey = 40004;
	        else if (keyCode == KEY_NUM5)
	            pendingKey = 40005;
	        else if (keyCode == KEY_NUM6)
	            pendingKey = 40006;
	        else if (keyCode == KEY_NUM7)
	            pendingKey = 40007;
	        else if (keyCode == KEY_NUM8)
	            pendingKey = 40008;
	        else if (keyCode == KEY_NUM9)
	            pendingKey = 40009;
	        else return;
	        
	        keyHeld = false;
	    } else {    
			// number keys 2, 4, 5, 6 and 8 act as direction and fire keys
			if (keyCode == KEY_NUM4) {
			    pendingKey = LEFT;
			    keyHeld = false;
			} else if (keyCode == KEY_NUM6) {
			    pendingKey = RIGHT;
			    keyHeld = false;
			} else if (keyCode == KEY_NUM2) {
			    pendingKey = UP;
			    keyHeld = false;
			} else if (keyCode == KEY_NUM8) {
			    pendingKey = DOWN;
			    keyHeld = false;
			} else if (keyCode == KEY_NUM5) {
		        pendingKey = Canvas.FIRE;
		        keyHeld = false;
			}
	    }
    }

    public final void keyRepeated(int keyCode) {
		switch(getGameAction(keyCode)) {
		    case Canvas.FIRE	:
		        pendingKey = Canvas.FIRE;
		        keyHeld = false;
		        break;
		    case Canvas.LEFT	:
		        pendingKey = LEFT;
		        keyHeld = true;
		        break;
		    case Canvas.RIGHT	:
		        pendingKey = RIGHT;
		        keyHeld = true;
		        break;
		    case Canvas.UP		:
		        pendingKey = UP;
		        keyHeld = true;
		        break;
		    case Canvas.DOWN		:
		        pendingKey = DOWN;
		        keyHeld = true;
		        break;
		}

		if (screen == 12) {
	        // for the registration form the number keys are mapped to digit values
	        if (keyCode == KEY_NUM0)
	            pendingKey = 40000;
	        else if (keyCode == KEY_NUM1)
	            pendingKey = 40001;
	        else if (keyCode == KEY_NUM2)
	            pendingKey = 40002;
	        else if (keyCode == KEY_NUM3)
	            pendingKey = 40003;
	        else if (keyCode == KEY_NUM4)
	            pendingKey = 40004;
	        else if (keyCode == KEY_NUM5)
	            pendingKey = 40005;
	        else if (keyCode == KEY_NUM6)
	            pendingKey = 40006;
	        else if (keyCode == KEY_NUM7)
	            pendingKey = 40007;
	        else if (keyCode == KEY_NUM8)
	            pendingKey = 40008;
	        else if (keyCode == KEY_NUM9)
	            pendingKey = 40009;
	        else return;
	        
	        keyHeld = false;
	    } else {    
			if (keyCode == KEY_NUM4) {
				pendingKey = LEFT;
				keyHeld = true;
			} else if (keyCode == KEY_NUM6) {
				pendingKey = RIGHT;
				keyHeld = true;
			} else if (keyCode == KEY_NUM2) {
				pendingKey = UP;
				keyHeld = true;
			} else if (keyCode == KEY_NUM8) {
				pendingKey = DOWN;
				keyHeld = true;
			} else if (keyCode == KEY_NUM5) {
		        pendingKey = Canvas.FIRE;
		        keyHeld = false;
			}
		}
    }

    public final void keyPressed(int keyCode) {
    
        switch(getGameAction(keyCode)) {
	        case Canvas.FIRE	:
		        pendingKey = Canvas.FIRE;
		        keyHeld = true;
		        break;
		    case Canvas.LEFT	:
		        pendingKey = LEFT;
		        keyHeld = true;
		        break;
		    case Canvas.RIGHT	:
		        pendingKey = RIGHT;
		        keyHeld = true;
		        break;
		    case Canvas.UP		:
		        pendingKey = UP;
		        keyHeld = true;
		        break;
		    case Canvas.DOWN	:
		        pendingKey = DOWN;
		        keyHeld = true;

			    break;
        }

	    if (screen == 12) {
	        // for the registration form we simply map the key to a digit value
	        if (keyCode == KEY_NUM0) {
	            pendingKey = 40000;
	            keyHeld = true;
	        } else if (keyCode == KEY_NUM1) {
	            pendingKey = 40001;
	            keyHeld = true;
	        } else if (keyCode == KEY_NUM2) {
	            pendingKey = 40002;
	            keyHeld = true;
	        } else if (keyCode == KEY_NUM3) {
	            pendingKey = 40003;
	            keyHeld = true;
	        } else if (keyCode == KEY_NUM4) {
	            pendingKey = 40004;
	            keyHeld = true;
	        } else if (keyCode == KEY_NUM5) {
	            pendingKey = 40005;
	            keyHeld = true;
	        } else if (keyCode == KEY_NUM6) {
	            pendingKey = 40006;
	            keyHeld = true;
	        } else if (keyCode == KEY_NUM7) {
	            pendingKey = 40007;
	            keyHeld = true;
	        } else if (keyCode == KEY_NUM8) {
	            pendingKey = 40008;
	            keyHeld = true;
	        } else if (keyCode == KEY_NUM9) {
	            pendingKey = 40009;
	            keyHeld = true;
	        } 
	    } else {    
			// number keys 2, 4, 5, 6 and 8 act as direction and fire keys
			if (keyCode == KEY_NUM4) {
			    pendingKey = LEFT;
			    keyHeld = true;
			} else if (keyCode == KEY_NUM6) {
			    pendingKey = RIGHT;
			    keyHeld = true;
			} else if (keyCode == KEY_NUM2) {
			    pendingKey = UP;
			    keyHeld = true;
			} else if (keyCode == KEY_NUM8) {
			    pendingKey = DOWN;
			    keyHeld = true;
			} else if (keyCode == KEY_NUM5) {
		        pendingKey = Canvas.FIRE;
		        keyHeld = true;
			}
	    }

		// the right soft key or the # key goes back
		if (keyCode == softKeyRight || keyCode == KEY_POUND) {
			pendingKey = -7;
			keyHeld = true;
		}

		// the left soft key exits the game
		if (keyCode == softKeyLeft) {
		    pendingKey = -6;
			keyHeld = true;
		}
    }

    // check if the entered code matches the expected one and is still valid
    final void checkRegistration() {
        // seconds since the code was generated, with a fixed offset
        elapsedSeconds = ((System.currentTimeMillis() - SexyBlocks.trialStart) / 1000) + 36291;
        
        // compute the expected digits
        int expected1 = (SexyBlocks.keyDigit1 + SexyBlocks.deviceCode.charAt(11)-'0') % 10;
        int expected2 = (SexyBlocks.keyDigit2 + SexyBlocks.deviceCode.charAt(10)-'0') % 10;
        int expected3 = (SexyBlocks.keyDigit3 + SexyBlocks.deviceCode.charAt(9)-'0') % 10;
        
        // validate the code, it is accepted for 24 hours
        if (SexyBlocks.codeDigit1 == expected1 && SexyBlocks.codeDigit2 == expected2 && SexyBlocks.codeDigit3 == expected3
                && elapsedSeconds >= 36291 && elapsedSeconds < 122691) {
            registrationState = 1;
            
            // we are OK so return
            return;
        }
        
        registrationState = 0;
    }
    
    // regenerate the code again
    final void regenerateCode() {
        SexyBlocks.trialStart = System.currentTimeMillis();

        SexyBlocks.keyDigit1 = (randomInt(10) + (SexyBlocks.deviceCode.charAt(14)-'0'))%10;
        SexyBlocks.keyDigit2 = (randomInt(10) + (SexyBlocks.deviceCode.charAt(12)-'0'))%10;
        SexyBlocks.keyDigit3 = (randomInt(10) + (SexyBlocks.deviceCode.charAt(13)-'0'))%10;
    }
    
    // returns scaled image
    final Image scaleImage(Image image,int width,int height,int quality) {
    	try {
    	    int origWidth = image.getWidth();
    	    int origHeight = image.getHeight();
    
    	    int[] scanLine = new int[origWidth];
    
    	    // destination pixels
    	    int[] data = new int[width * height];
    
    	    int scale = 13;		// number of boolean shifts
    	    int ratioX = (origWidth << scale) / width;
    	    int ratioY = (origHeight << scale) / height;

    	    // base pixel average count
    	    int count;

    	    if (quality == 0) {		// scale filter
        		int destX = 0;
    
        		for (int y = 0; y < height; y++) {
        		    image.getRGB(scanLine,0,origWidth,0,(y * ratioY) >> scale,origWidth,1);
    
        		    for (int x = 0; x < width; x++) {
        				data[destX++] = scanLine[(x * ratioX) >> scale];
        		    }
        		}
    	    } else {
        		// averaging filter
        		byte[] avgsRed;
        		byte[] avgsGreen;
        		byte[] avgsBlue;
    
        		avgsRed = new byte[width * origHeight];
        		avgsGreen = new byte[width * origHeight];
        		avgsBlue = new byte[width * origHeight];
                
        		int destX = 0;
        		int maxX, maxY;
    
        		int sumRed;
        		int sumGreen;
        		int sumBlue;
        		int minX;
        		int jumpX;
    
        		// calculate partial average for each RGB pixel in X direction.
        		for (int y = 0; y < origHeight; y++) {
        		    image.getRGB(scanLine,0,origWidth,0,y,origWidth,1);
    
        		    for (int x = 0; x < width; x++) {
        				sumRed = sumGreen = sumBlue = 0;
        				count = 0;
    
        				minX = (x * ratioX) >> scale;
        				maxX = ((x + 1) * ratioX) >> scale;
    
        				if (maxX >= origWidth)
        				    maxX = origWidth - 1;
        				
        				for (jumpX = minX; jumpX <= maxX; jumpX++) {
        				    sumRed += (scanLine[jumpX] >> 16) & 0x00FF;
        				    sumGreen += (scanLine[jumpX] >> 8) & 0x00FF;
        				    sumBlue += (scanLine[jumpX]) & 0x00FF;
        				    count++;
        				}

        				avgsRed[destX] = (byte)(sumRed / count);
        				avgsGreen[destX] = (byte)(sumGreen / count);
        				avgsBlue[destX] = (byte)(sumBlue / count);
        				
        				destX++;
        		    }
        		}
    
        		int avgIndex;
        		int minY;
        		int jumpY;
    
        		// calculate average for each RGB pixel
        		for (int x = 0; x < width; x++) {
        		    int destY = x;
    
        		    for (int y = 0; y < height; y++) {
        				sumRed = sumGreen = sumBlue = 0;
        				count = 0;
    
        				minY = (y * ratioY) >> scale;
        				maxY = ((y + 1) * ratioY) >> scale;
    
        				if (maxY >= origHeight)
        				    maxY = origHeight - 1;
    
        				avgIndex = x + (minY * width);
    
        				for (jumpY = minY; jumpY <= maxY; jumpY++) {
        				    sumRed += (avgsRed[avgIndex] & 0x00FF);
        				    sumGreen += (avgsGreen[avgIndex] & 0x00FF);
        				    sumBlue += (avgsBlue[avgIndex] & 0x00FF);
        				    
        				    avgIndex += width;
        				    count++;
        				}
    
        				data[destY] = ((sumRed / count) << 16) | ((sumGreen / count) << 8) | ((sumBlue / count));
    
        				destY += width;
        		    }
        		}

    		}
    
    		return Image.createRGBImage(data,width,height,false);
    	} catch (Exception e) {
    	    e.printStackTrace();
    	}
    
    	return null;
	}
	    
    // this creates a transparent effect image with alpha
	final Image createCheckerImage() {
		try {
		    int[] mainImage = new int[width * height];
		    
		    // fill with fully transparent pixels
		    for (int i = 0; i < width * height; i++)
		        mainImage[i] = 0xFF0000;
		    
		    for (int i = 0; i < height; i+=2)
		        for (int j = 0; j < width; j++)   
		            mainImage[i * width + j] = 0xFF000000;

		    for (int i = 0; i < height; i++)
		        for (int j = 0; j < width; j+=2) 
		            mainImage[i * width + j] = 0xFF000000;
		    
		    return Image.createRGBImage(mainImage,width,height,true);
		} catch (Exception e) {
		    // out of memory or error
		    e.printStackTrace();
		}
		
		return null;
	}

	
	// returns random integer
	final int randomInt(int maxValue) {
	    return Math.abs(random.nextInt() % maxValue);
	}
	
	final void detectSoftKeys() {
	
		// some Sony Ericsson devices use standard soft key Nokia style
		String platform = System.getProperty("microedition.platform");

		if ((platform.charAt(0) == 'N' && platform.charAt(1) == 'o') ||
		    (platform.charAt(0) == 'S' && platform.charAt(1) == 'o')) {
		    
		    softKeyLeft = -6;
		    softKeyRight = -7;
			return;
		}
	
	    softKeyLeft = softKeyRight = 0;

		// Siemens devices are detected by their lcdui extension class
		try {
		    Class.forName("com.siemens.mp.lcdui.Image");
		    
		    softKeyLeft = -1;
		    softKeyRight = -4;
		    
		    return;
		} catch (ClassNotFoundException e) {
		}
	
		// Motorola devices have PhoneBookRecord in their class path
		try {
		    Class.forName("com.motorola.phonebook.PhoneBookRecord");
	
		    // select correct soft buttons
		    if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {			
				softKeyLeft = -21;
				softKeyRight = -22;
		    } else {
				softKeyLeft = 21;
				softKeyRight = 22;
		    }
		    
		    return;
		} catch (ClassNotFoundException e) {
		}
	
		// check the common soft key codes
		try	{
		    if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
				softKeyLeft = 21;
				softKeyRight = 22;
		    }
	    
		    if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
				softKeyLeft = -6;
				softKeyRight = -7;
		    }			
		} catch (Exception e) {
		}
	
		// scan all key codes for soft key names
	    String keyName;
		for (int i = -127; i < 127; i++) {
		    try {
				keyName = getKeyName(i);
				
				if (keyName.toUpperCase().indexOf("SOFT") >= 0) {
				    if (getKeyName(i).indexOf("1") >= 0)
				        softKeyLeft = i;
				    
				    if (getKeyName(i).indexOf("2") >= 0)
				        softKeyRight = i;
				}
		    } catch (Exception e) {
		        
		        // for unknown devices use standard Nokia for the keys not found yet
				if (softKeyLeft == 0)
					softKeyLeft = -6;
				if (softKeyRight == 0)
					softKeyRight = -7;
		    }
		}
	}
	

    
    final void playGame() {
        // check for keys just at the begin because the other method call
        // may set it to 0.
        if (keyHeld) {
		    if (!pieceLocked) {
			    if (pendingKey == LEFT) {
			        pendingKey = 0;

		            // simple collision detection. This just bound the shape
		            // if touch the left wall
			        if(tryX + leftOffsets[pieceType][rotation] > 0 ) {
			            tryX--;
			        }
			    } else if(pendingKey == RIGHT) {
			        pendingKey = 0;

			        // simple collision detection. This just bound the shape if
			        // touch the right wall
			        if(tryX + maxCol <= boardCols - 1) {
			            tryX++;
			        }
			    } else if(pendingKey == UP) {
			        pendingKey = 0;

			        // compute the next rotation
			        int nextRotation = (rotation + 1) % 4;
			        
			        // simple collision detection. This just check if we don't
			        // hit a wall or the floor.
			        if((tryX + leftOffsets[pieceType][nextRotation]) >= 0 && (tryX + rightOffsets[pieceType][nextRotation]) <= boardCols && tryY + bottomOffsets[pieceType][nextRotation] <= boardRows) {
			            rotation = nextRotation;
			        }
			    } else if(pendingKey == DOWN) {
			        pendingKey = 0;

			        // compute the previous rotation
			        int prevRotation = (rotation + 4 - 1) % 4;

			        // simple collision detection. This just check if we don't
			        // hit a wall or the floor.
			        if((tryX + leftOffsets[pieceType][prevRotation]) >= 0 && (tryX + rightOffsets[pieceType][prevRotation]) <= boardCols && tryY + bottomOffsets[pieceType][prevRotation] <= boardRows) {
			            rotation = prevRotation;
			        }
			    } else if(pendingKey == Canvas.FIRE) {
			        pendingKey = 0;
			        pieceLocked = true;
			    }
		    }

	        // let you back to the title screen
	        if (pendingKey == -7) {
		        pendingKey = 0;
		        
		        screen = 0;
		        
		        try {
					sourceImage = Image.createImage("/t");
				} catch (Exception e1) {
				}
		        
				background = scaleImage(sourceImage,width,height,1);
			}
	    }

        graphics.drawImage(background,0,0,Graphics.TOP | Graphics.LEFT);

		// draw transparent image over the background
        graphics.drawImage(checkerImage,0,stepHeight * scrollY,Graphics.TOP | Graphics.LEFT);

	    // copy rotation
	    for (int i = 0; i < 16; i++) {		        
	        pieceCells[i] = curShape[16 * rotation + i];
	    }

	    // compute
	    minCol = leftOffsets[pieceType][rotation];
	    maxCol = rightOffsets[pieceType][rotation];
	    minRow = topOffsets[pieceType][rotation];
	    maxRow = bottomOffsets[pieceType][rotation];

	    // check if we have any filled rows to shift
	    boolean hasGap;
	    
        for (int i = 0; i < boardRows; i++) {
            
            hasGap = false;
            
            for (int j = 0; j < boardCols; j++) {
                if (board[i * boardCols + j] == 0) {
                    hasGap = true;
                }
            } // end for j
            
            if (!hasGap) {
                for (int k = i-1; k >= 0; k--) {
                    for (int f = 0; f < boardCols; f++) {
                        board[(k + 1) * boardCols + f] = board[k * boardCols + f];
                    }
                }
        	
                scrollY++;
            }
        }
        
	    // game over condition
        for (int j = 0; j < boardCols; j++) {
            if (board[j + boardCols * 2] != 0)
                screen = 4;
        }

		// draw game area border
        graphics.setColor(0xFF0000);
        graphics.drawLine(boardX-1,boardY-1,boardX-1,boardY+(boardRows * cellSize));
        graphics.drawLine(boardX+(boardCols * cellSize)+1,boardY-1,boardX+(boardCols * cellSize)+1,boardY+(boardRows * cellSize));
        graphics.drawLine(boardX-1,boardY + 1 + (boardRows * cellSize),boardX+(boardCols * cellSize)+1,boardY + 1 + (boardRows * cellSize));

	    // draw the current shape now
	    for (int i = 0; i < 4; i++) {
	        for (int j = 0; j < 4; j++) {
	        
	            int cellIndex;
	        
	            if ((cellIndex = pieceCells[i * 4 + j]) != 0) {
				    graphics.setColor(colors[cellIndex]);

				    graphics.fillRect(boardX + ((pieceX + j) * cellSize) + 1,boardY + ((pieceY + i) * cellSize) + 1,cellInner,cellInner);
				    
				    graphics.setColor(0);
				    graphics.drawRect(boardX + ((pieceX + j) * cellSize),boardY + ((pieceY + i) * cellSize),cellSize,cellSize);
			    }
	        }
	    }

	    // draw board shapes
        for (int i = 0; i < boardRows; i++) {
            
            int mappedY = boardY + (i * cellSize);
            
            for (int j = 0; j < boardCols; j++) {
                
                int cellIndex;
                
                if ((cellIndex = board[i * boardCols + j]) != 0) {
	                int mappedX = boardX + (j * cellSize);

		            graphics.setColor(colors[cellIndex]);
                    graphics.fillRect(mappedX + 1,mappedY + 1,cellInner,cellInner);
                    graphics.setColor(0);
                    graphics.drawRect(mappedX,mappedY,cellSize,cellSize);
                }
            } // end for j
        } // end for i

	    // draw preview shape
	    int offsetWidth = cellSize;

	    if (nextPieceType == 0 || nextPieceType == 3)
	        offsetWidth = cellSize + (cellSize >> 1);
	    else if (nextPieceType == 1 || nextPieceType == 2)
	        offsetWidth = cellSize << 1;

	    // draw preview shape
	    for (int i = 0; i < 4; i++) {
	        for (int j = 0; j < 4; j++) {
	        
	            int cellIndex;
	        
	            if ((cellIndex = nextCells[i * 4 + j]) != 0) {
				    graphics.setColor(colors[cellIndex]);

				    graphics.fillRect(previewX - offsetWidth + (j * cellSize) + 1,previewY + (i * cellSize) + 1,cellInner,cellInner);
				    
				    graphics.setColor(0);
				    graphics.drawRect(previewX - offsetWidth + (j * cellSize),previewY + (i * cellSize),cellSize,cellSize);
			    }
	        }
	    }

        // a dropped piece moves down up to three rows per frame until it
	    // collides and gets placed on the board
	    if (pieceLocked) {
	        for (int i = 0; i < 3; i++) {
	            tryY = pieceY+1;
	            
	            if (collides(tryX,tryY)) {
	                placePiece(pieceX,pieceY);
	                spawnPiece();
	                return;
	            }
	            
	            pieceY = tryY;
	            pieceX = tryX;
	        } // end for
	    } else {
	        // we check if we can move the piece down
	        if (dropTimer++ >= dropInterval) {
	            tryY = pieceY+1;
	            dropTimer = 0;
	            
	            if (collides(tryX,tryY)) {
	                placePiece(pieceX,pieceY);
	                spawnPiece();
	            } else {
	                pieceY = tryY;
	                pieceX = tryX;
	            }
	        }
	    }

        if (scrollY * stepHeight >= height) {
            stage++;
            screen = 8;
        }

    }
    
    // starts a new level game
    final void startLevel() {

	    // reset board to empty
        for (int i = 0; i < (boardCols * boardRows); i++)
            board[i] = 0;

	    // generate the first piece
	    nextPieceType = Math.abs(random.nextInt() % 7);
	    
	    switch(nextPieceType) {
	        case 0:
	            nextCells = shapeOne;
	            break;
	        case 1:
	            nextCells = shapeTwo;
	            break;
	        case 2:
	            nextCells = shapeThree;
	            break;
	        case 3:
	            nextCells = shapeFour;
	            break;
	        case 4:
	            nextCells = shapeFive;
	            break;
	        case 5:
	            nextCells = shapeSix;
	            break;
	        case 6:
	            nextCells = shapeSeven;
	            break;
	    }

	    // also generate the first shape copy so pieceX and pieceY gets reset properly to avoid they
	    // falls out boundaries
	    spawnPiece();
	    
	    // reset to 0 the scrollY position
		scrollY = 0;
		
	    // start playing
	    if (stage == 5)
	        screen = 7;
	    else
	        screen = 2;
	        
	    if (stage == 1) {
	        stepHeight = height / (2 + extraLines);
	    } else if (stage == 2) {
	        stepHeight = height / (8 + extraLines);
	    } else if (stage == 3) {
	        stepHeight = height / (14 + extraLines);
	    } else if (stage == 4) {
	        stepHeight = height / (20 + extraLines);
	    }

        // load image for current stage
        try {
			sourceImage = Image.createImage("/b" + stage);
		} catch (Exception e) {
		}
        
        background = scaleImage(sourceImage,width,height,1);
    }

    // check the field for collisions with the current shape
    final boolean collides(int tLeft,int tTop) {
        
        // this avoids out of boundaries problems on the bottom
       if (tTop == boardRows - maxRow+1)
           return true;
           
        for (int i = minRow; i < maxRow; i++) {
            for (int j = minCol; j < maxCol; j++) {
               
               if (board[(tTop + i) * boardCols + (tLeft + j)] != 0 && pieceCells[i * 4 + j] != 0)
                   return true;
            }
        }
        
        return false;
    }
	    
    // attach the current shape to fixed elements
    final void placePiece(int px,int py) {

        for (int i = minRow; i < maxRow; i++) {
            for (int j = minCol; j < maxCol; j++) {
                if (board[(py + i) * boardCols + (px + j)] == 0)
                    board[(py + i) * boardCols + (px + j)] = pieceCells[i * 4 + j];
            }
        }
    }
    
    // spawn the next piece to the current piece
    final void spawnPiece() {
	    // put the piece back to the top center.
	    tryX = pieceX = (boardCols >> 1)-1;
	    tryY = pieceY = 0;
	    
	    // reset all our vars
	    pieceLocked = false;
	    
	    rotation = 0;
	    pieceType = nextPieceType;
	    curShape = nextCells;

	    // copy current rotation
	    for (int i = 0; i < 16; i++) {		        
	        pieceCells[i] = curShape[i];
	    }

	    // generate the next piece
	    nextPieceType = Math.abs(random.nextInt() % 7);

	    switch(nextPieceType) {
	        case 0:
	            nextCells = shapeOne;
	            break;
	        case 1:
	            nextCells = shapeTwo;
	            break;
	        case 2:
	            nextCells = shapeThree;
	            break;
	        case 3:
	            nextCells = shapeFour;
	            break;
	        case 4:
	            nextCells = shapeFive;
	            break;
	        case 5:
	            nextCells = shapeSix;
	            break;
	        case 6:
	            nextCells = shapeSeven;
	            break;
	    }
    }
}
