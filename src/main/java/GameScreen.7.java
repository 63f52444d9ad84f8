/**
 * Draws a 128x116 records screen with three tabs and a set of status pages, keeping most of its
 * state in static fields shared with the engine. updateFrame reads tab input, then picks a clip
 * rectangle from the redraw flags so only the changed area repaints. It then renders the chosen
 * tab: a ranked table of names and lap times (or a fixed table of zeros when there are no names),
 * or one of two layouts for the current character's best time and counter. A scroll key changes
 * scrollOffset, marks the list area dirty and returns at once, so the next frame repaints only
 * that area. drawStatusScreen picks a page from mode and statusPage and blinks a prompt at the
 * bottom, while the header helpers draw a banner between two horizontal rules.
 */
public final class GameScreen extends Engine {

	public static final int[] frameOrder = new int[] { 0, 1, 2, 97, 3, 4, 5, 6 };

	/**
	 * The three tab ids; each is used both as a sprite id and as a string id for the title, and
	 * the array length is the tab count passed to handleCursorInput.
	 */
	public static final int[] buttonIds = new int[] { 60, 61, 62 };

	public static final int[] keyCodes2 = new int[] { 3, 7, 5, 89, 4, 8, 9 };

	public static int[] lookupTable;

	/**
	 * Forces a full-screen clip; it is cleared at the end of a frame that finishes drawing, but a
	 * scroll's early return leaves the flags as they are.
	 */
	public static boolean redrawAll;
	/**
	 * When set, stops a full redraw from picking the starting tab, so the tab already in
	 * cursorPos[0] is kept.
	 */
	public static boolean dirty;
	/**
	 * Read modulo 20, so each 20-tick cycle shows the prompt for ticks 0 to 9 and hides it for
	 * ticks 10 to 19.
	 */
	public static long blinkTick;
	/**
	 * Frame of the arrow animation in sprites[11], wrapped by that sheet's item width.
	 */
	public static int arrowFrame;
	/**
	 * Shown on status page 0 as a sprite id in mode 1 or as a status icon in mode 0; starts at -1.
	 */
	public int selectedIndex = -1;
	/**
	 * Element 0 is the selected tab, 0 to 2, which indexes buttonIds and chooses both the clip and
	 * the layout.
	 */
	public static int[] cursorPos;
	/**
	 * When -1, an empty tab 0 moves on to tab 2 instead of tab 1.
	 */
	public static int cursorStep;
	/**
	 * Element 0 requests a repaint from y 20 downward, element 1 the list rows from y 47 to 107;
	 * both are checked only when redrawAll is false.
	 */
	public static boolean[] dirtyRegions;
	public static int[] intValues;
	public static int stateValue;
	public static byte[] charBuf;
	public static int stateCounter;
	public static int offsetValue;
	/**
	 * Chooses the status layout, 0 or 1; updateFrame sets it to 3 when tab 1 is picked.
	 */
	public static int mode;
	/**
	 * Shared by every method that builds text, so each user creates it lazily and empties it
	 * before appending.
	 */
	public static StringBuffer sb;
	public static int blockCount;
	/**
	 * One entry per character index 0 to 8, shown through formatTime on tabs 1 and 2.
	 */
	public static int[] bestTimes;
	/**
	 * One value per name, drawn in the table's last column; element 0 equal to zero marks tab 0 as
	 * empty and skips it.
	 */
	public static int[] lapTimes;
	/**
	 * Rebuilt from lapTimes by Engine.sortedOrder every time tab 0 draws, and used to index both
	 * playerNames and lapTimes.
	 */
	public static int[] rankOrder;
	/**
	 * When null, tab 0 draws a fixed 14-row table of zeros instead of names.
	 */
	public static String[] playerNames;
	/**
	 * Makes the next draw of tab 1 or 2 call Player.initCharacter once instead of reading the
	 * current character.
	 */
	public static boolean isNewGame;
	public static int currentRank;
	public static int queuedValue;
	public static int charIndex;
	public static SpriteSheet[] sprites;
	public static SpriteSheet[] buttonSprites;
	public static int pendingValue;
	public static int extraValue;
	public static Player player;
	/**
	 * Shown as a count out of 14; zero is displayed as 14/14.
	 */
	public static int autoSaveTimer;
	public static int pendingId;
	/**
	 * The frame's clip is kept in fields so drawing can restore it after briefly clipping to the
	 * whole screen.
	 */
	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;
	/**
	 * Frame of sprites[16] for the character, set in tab 1's switch; a charIndex outside 0 to 8
	 * keeps the previous frame.
	 */
	public static int iconIndex;
	/**
	 * First visible row of the table: 0 to playerNames.length - 5 with names, or 0 to 9 for the
	 * placeholder table.
	 */
	public static int scrollOffset;
	public static int statusPage;
	public static boolean exitRequested;

	/**
	 * Runs once per frame: it handles input first, so a tab choice or back key leaves before
	 * anything is drawn, and only then clips and paints.
	 */
	private static void updateFrame() throws Exception 
	{

		// On a full redraw the starting tab is 0 if lapTimes[0] holds a value, otherwise tab 1.
		if(redrawAll && !dirty)
			if(lapTimes[0] == 0)
				cursorPos[0] = 1;
			else
				cursorPos[0] = 0;
	
		// When handleCursorInput returns true, tabs 1 and 2 copy the character's third
		// playerDetails value into charBuf[1] and switch with setScreenAndParam(11, 23); tab 0
		// falls through.
		if(handleCursorInput(0, buttonIds.length, false, true))
		{
			switch(cursorPos[0])
			{
			default:
				break;

			case 1: 
				exitRequested = false;
				charBuf[1] = (byte) CharacterData.playerDetails[(charIndex * 4) + 2];
				mode = 3;
				setScreenAndParam(11, 23);
				return;

			case 2:
				exitRequested = false;
				charBuf[1] = (byte) CharacterData.playerDetails[(charIndex * 4) + 2];
				// The best time is looked up through Player.characterIndex of the byte just
				// stored, not through charIndex directly.
				pendingId = bestTimes[Player.characterIndex(charBuf[1])];
				setScreenAndParam(11, 23);
				return;
			}
		}
		else if(Engine.wasKeyPressed(19))
		{
			goBack();
			return;
		}

		// Clip to the part of the screen that needs redrawing
		if(redrawAll)
		{
			clipX = 0;
			clipY = 0;
			clipW = 128;
			clipH = 116;
		}
		else if(dirtyRegions[0])
		{
			clipX = 0;
			clipY = 20;
			clipW = 128;
			clipH = 96;
		}
		else if(dirtyRegions[1])
		{
			clipX = 0;
			clipY = 47;
			clipW = 128;
			clipH = 61;
		}
		else if(cursorPos[0] == 0)
		{
			// With no flag set, tabs 0 and 2 clip to an empty rectangle, so only the arrows drawn
			// under the full-screen clip change; tab 1 repaints just its 57x28 box at 35,42.
			clipX = 0;
			clipY = 0;
			clipW = 0;
			clipH = 0;
		}
		else if(cursorPos[0] == 1)
		{
			clipX = 35;
			clipY = 42;
			clipW = 57;
			clipH = 28;
		}
		else if(cursorPos[0] == 2)
		{
			clipX = 0;
			clipY = 0;
			clipW = 0;
			clipH = 0;
		}

		// If cursorPos[0] is outside 0 to 2 and no flag is set, the previous frame's rectangle
		// stays in use.
		g.setClip(clipX, clipY, clipW, clipH);
		int tmpIndex = 0;
		
		switch(cursorPos[0])
		{
		default:
			break;
		case 0: 
			// An empty tab 0 only moves the cursor here and draws nothing; the other tab is
			// painted on the next frame.
			if(lapTimes[0] == 0)
			{
				if(cursorStep == -1)
					cursorPos[0] = 2;
				else
					cursorPos[0] = 1;
			}else{

				g.setColor(0);
				fillClippedRect(0, 0, 128, 116);
				drawFooter(19);
				drawHeader();
				drawMenuRow(1);
				drawFrameIcons(1);
				
				int buttonId;
	
				buttonId = buttonIds[cursorPos[0]];
				buttonSprites[0].selectItem(0);
				drawSprite(buttonId, 0, 64, 23, 17);
	
				int itemWidth = sprites[11].getItemWidth(0);
				// The arrow frame advances every fourth frame: with an item width of 4 it steps
				// 0,1,2,3,0 across 16 frames.
				if (Engine.frameCount % 4 == 0)
					arrowFrame = (arrowFrame + 1) % itemWidth;
				int textWidth = appendToPanel(Engine.getString(buttonId), 0);
				// The arrows sit 10 pixels beyond the title's half-width, so a title 40 wide puts
				// them at x 34 and x 104.
				int leftX = 64 - (textWidth >> 1) - 10;
				int rightX = 64 + (textWidth >> 1) + 10;
				// The clip is widened so the arrows animate even when the frame's clip is empty,
				// then it is restored for the rest of the drawing.
				g.setClip(0, 0, 128, 116);
				sprites[11].draw(g, 0, arrowFrame, leftX, 23, 0);
				sprites[11].draw(g, 0, arrowFrame, rightX, 23, 1);
				g.setClip(clipX, clipY, clipW, clipH);
				rankOrder = Engine.sortedOrder(lapTimes);
	
				buttonSprites[0].selectItem(1);		
				drawSprite(103, 0, 5, 33, 20);			
				drawSprite(104, 0, 95, 33, 24);		
				drawSprite(105, 0, 125, 33, 24);
				
				int yPos = 53;
	
				if(playerNames != null)
				{
					int startIndex = 0;
					
					if(playerNames.length > 5)
					{					
						// Scrolling returns at once with dirtyRegions[1] still set, so the next
						// frame clips to the list area and redraws the shifted rows.
						if(Engine.isKeyPressed(1))
						{
							if(scrollOffset > 0)
							{
								scrollOffset--;
								dirtyRegions[1] = true;
								return;
							}
						}
						else if(Engine.isKeyPressed(2))
						{
							if(scrollOffset < playerNames.length - 5)
							{
								scrollOffset++;
								dirtyRegions[1] = true;
								return;
							}
						}
	
						// The loop draws indices from length-1-scrollOffset down to this start,
						// always five rows: with 8 names and offset 1 it covers indices 6 to 2,
						// labelled 2 to 6.
						startIndex = playerNames.length - scrollOffset - 5;	
						g.setClip(0, 0, 128, 116);
						if(scrollOffset != 0)
							sprites[11].draw(g, 0, arrowFrame, 60, 47, 4);
						if(scrollOffset != playerNames.length - 5)
							sprites[11].draw(g, 0, arrowFrame, 60, 108, 5);
						g.setClip(clipX, clipY, clipW, clipH);
					}
	
					// Entries from best to worst, highlighting the player's own name
					for(int i0 = playerNames.length - 1 - scrollOffset; i0 >= startIndex; i0--)
					{
						// The name and rank share the highlight; the highlight is reset and
						// applied again for the time, so the next row starts from item 0.
						if(playerNames[rankOrder[i0]].equals(player.name))
							buttonSprites[0].selectItem(1);			
						else
							buttonSprites[0].selectItem(0);		
						drawText(playerNames[rankOrder[i0]], 0, 5, yPos, 20);		
						drawText(Integer.toString(playerNames.length - i0), 0, 95, yPos, 24);			
						buttonSprites[0].selectItem(0);					
						if(playerNames[rankOrder[i0]].equals(player.name))
							buttonSprites[0].selectItem(1);					
						drawText(Integer.toString(lapTimes[rankOrder[i0]]), 0, 118, yPos, 24);
						buttonSprites[0].selectItem(0);
						yPos += 10;
					}
				}
				else 
				{
					buttonSprites[0].selectItem(0);
					String tmpStr;
					int textX = 0;
					int iconY = 53;
					int startIndex = 0;
					
					// Without names there are 14 fixed rows, so the offset stops at 9, the last
					// window of five.
					if(Engine.isKeyPressed(1))
					{
						if(scrollOffset > 0)
						{
							scrollOffset--;
							dirtyRegions[1] = true;
							return;
						}
					}
					else if(Engine.isKeyPressed(2))
					{
						if(scrollOffset < 9)
						{
							scrollOffset++;
							dirtyRegions[1] = true;
							return;
						}
					}
	
					int endIndex = scrollOffset + 5;
	
					g.setClip(0, 0, 128, 116);
					if(scrollOffset != 0)
						sprites[11].draw(g, 0, arrowFrame, 60, 47, 4);
					if(scrollOffset != 9)
						sprites[11].draw(g, 0, arrowFrame, 60, 108, 5);
					g.setClip(clipX, clipY, clipW, clipH);
	
					for(int i0 = scrollOffset; i0 < endIndex; i0++)
					{
						// Row labels are sprites 12 + row, so the 14 rows use sprites 12 to 25.
						drawSprite(12 + i0, 0, 5, iconY, 20);										
						iconY += 10;
					}
					
					int yPos1 = 53;
					for(int i0 = scrollOffset; i0 < endIndex; i0++)
					{
						// Every value in both columns is drawn as 0; the second column uses
						// highlight item 1.
						tmpStr = Integer.toString(0);
						textX = 82;
						
						drawText(tmpStr, 0, textX, yPos1, 20);					
						yPos1 += 10;
					}
					buttonSprites[0].selectItem(1);
					int yPos2 = 53;
					for(int i0 = scrollOffset; i0 < endIndex; i0++)
					{
						tmpStr = Integer.toString(0);
						textX = 118;
						
						drawText(tmpStr, 0, textX, yPos2, 20);
						yPos2 += 10;
					}
					buttonSprites[0].selectItem(0);
				}
			}

			if(Engine.isKeyPressed(19))
			{
				goBack();
				return;
			}
			break;

		case 1: 
		{
			// While isNewGame is set, charIndex keeps its old value for this frame.
			if(!isNewGame)
				charIndex = Player.currentCharacter();
			else
			{
				Player.initCharacter();
				isNewGame = false;
			}

			g.setColor(0);
			fillClippedRect(0, 0, 128, 116);
			drawFooter(19);
			drawHeader();
			drawMenuRow(1);
			drawFrameIcons(3);
			
			int buttonId;

			buttonId = buttonIds[cursorPos[0]];
			buttonSprites[0].selectItem(0);
			drawSprite(buttonId, 0, 64, 23, 17);
			int itemWidth = sprites[11].getItemWidth(0);
			if (Engine.frameCount % 4 == 0)
				arrowFrame = (arrowFrame + 1) % itemWidth;
			int textWidth = appendToPanel(Engine.getString(buttonId), 0);
			int leftX = 64 - (textWidth >> 1) - 10;
			int rightX = 64 + (textWidth >> 1) + 10;
			g.setClip(0, 0, 128, 116);
			sprites[11].draw(g, 0, arrowFrame, leftX, 23, 0);
			sprites[11].draw(g, 0, arrowFrame, rightX, 23, 1);
			g.setClip(clipX, clipY, clipW, clipH);

			buttonSprites[0].selectItem(0);
			drawSprite(102, 0, 64, 70, 17);

			buttonSprites[0].selectItem(1);
			// sb is emptied before use because other text may still be in it.
			if(autoSaveTimer == 0)
				drawText("14/14 ", 0, 64, 80, 17);
			else
			{
				if(sb == null)
					sb = new StringBuffer();
				sb.delete(0, sb.length());
				sb.append(Integer.toString(autoSaveTimer));
				sb.append("/14");

				drawText(sb.toString(), 0, 64, 80, 17);
			}

			buttonSprites[0].selectItem(0);
			drawSprite(99, 0, 2, 100, 20);		
			drawSprite(100, 0, 2, 90, 20);			

			buttonSprites[0].selectItem(1);

			// Each character has its own name sprite, icon frame and best-time slot.
			switch(charIndex)
			{
			default:
				break;
			case 0: 
				iconIndex = 3;
				drawSprite(119, 0, 126, 90, 24);				
				drawText(formatTime(bestTimes[0]), 0, 126, 100, 24);
				break;

			case 1: 
				iconIndex = 5;
				drawSprite(120, 0, 126, 90, 24);				
				drawText(formatTime(bestTimes[1]), 0, 126, 100, 24);
				break;

			case 2: 
				iconIndex = 8;
				drawSprite(125, 0, 126, 90, 24);				
				drawText(formatTime(bestTimes[2]), 0, 126, 100, 24);
				break;

			case 3: 
				iconIndex = 1;
				drawSprite(122, 0, 126, 90, 24);				
				drawText(formatTime(bestTimes[3]), 0, 126, 100, 24);
				break;

			case 4: 
				iconIndex = 0;
				drawSprite(127, 0, 126, 90, 24);				
				drawText(formatTime(bestTimes[4]), 0, 126, 100, 24);
				break;

			case 5: 
				iconIndex = 4;
				drawSprite(123, 0, 126, 90, 24);				
				drawText(formatTime(bestTimes[5]), 0, 126, 100, 24);
				break;

			case 6: 
				iconIndex = 2;
				drawSprite(126, 0, 126, 90, 24);				
				drawText(formatTime(bestTimes[6]), 0, 126, 100, 24);
				break;

			case 7: 
				iconIndex = 7;
				drawSprite(124, 0, 126, 90, 24);				
				drawText(formatTime(bestTimes[7]), 0, 126, 100, 24);
				break;

			case 8: 
				iconIndex = 6;
				drawSprite(121, 0, 126, 90, 24);				
				drawText(formatTime(bestTimes[8]), 0, 126, 100, 24);
				break;
			}

			// The icon is centred on x 64 by subtracting half of its offset value.
			sprites[16].draw(g, iconIndex, 64 - sprites[16].getOffset(iconIndex) / 2, 39);
			
			int orbitColor = 0xffffff;
			// The orbits are placed below y 110 by a third of the icon's size: a size of 30 gives
			// y 137 for the first call and y 135 for the second.
			drawOrbitAlt(64, 110 + sprites[16].getSize(iconIndex) / 3 + 17, 0xffffff, true);
			drawOrbitAlt(64, 110 + sprites[16].getSize(iconIndex) / 3 + 15, orbitColor, false);

			int tmpIco;
			// The character's first playerDetails value is the sprite drawn at the centre.
			drawSprite(tmpIco = CharacterData.playerDetails[(charIndex * 4) + 0], 0, 64, 46, 17);
			Engine.finishFrame();
			
			if(Engine.isKeyPressed(19))
			{
				goBack();
				return;
			}
		}
			break;
			
		case 2: 
		{
			// The same character refresh as tab 1, needed because either tab can be the first one
			// drawn.
			if(!isNewGame)
				charIndex = Player.currentCharacter();
			else
			{
				Player.initCharacter();
				isNewGame = false;
			}

			g.setColor(0);
			fillClippedRect(0, 0, 128, 116);
			drawFooter(19);
			drawHeader();
			drawMenuRow(1);

			int tmpIco;
			drawSprite(tmpIco = CharacterData.playerDetails[(charIndex * 4) + 0], 0, 5, 63, 20);

			drawFrameIcons(3);
			
			buttonSprites[0].selectItem(1);
			// Each character maps to its own drawButton index, drawn beside the best time and name
			// sprite.
			switch(charIndex)
			{
			default:
				break;

			case 0: 
				drawText(formatTime(bestTimes[0]), 0, 128, 34, 24);
				drawButton(0, 0, 75);						
				drawSprite(119, 0, 122, 44, 24);		
				break;

			case 1:
				drawText(formatTime(bestTimes[1]), 0, 128, 34, 24);
				drawButton(3, 0, 75);						
				drawSprite(120, 0, 122, 44, 24);		
				break;

			case 2: 
				drawText(formatTime(bestTimes[2]), 0, 128, 34, 24);
				drawButton(2, 0, 75);						
				drawSprite(125, 0, 122, 44, 24);		
				break;

			case 3: 
				drawText(formatTime(bestTimes[3]), 0, 128, 34, 24);
				drawButton(5, 0, 75);						
				drawSprite(122, 0, 122, 44, 24);		
				break;

			case 4: 
				drawText(formatTime(bestTimes[4]), 0, 128, 34, 24);
				drawButton(1, 0, 75);						
				drawSprite(127, 0, 122, 44, 24);		
				break;

			case 5: 
				drawText(formatTime(bestTimes[5]), 0, 128, 34, 24);
				drawButton(4, 0, 75);						
				drawSprite(123, 0, 122, 44, 24);		
				break;

			case 6: 
				drawText(formatTime(bestTimes[6]), 0, 128, 34, 24);
				drawButton(7, 0, 75);						
				drawSprite(126, 0, 122, 44, 24);		
				break;

			case 7: 
				drawText(formatTime(bestTimes[7]), 0, 128, 34, 24);
				drawButton(8, 0, 75);						
				drawSprite(124, 0, 122, 44, 24);		
				break;

			case 8: 
				drawText(formatTime(bestTimes[8]), 0, 128, 34, 24);
				drawButton(6, 0, 75);						
				drawSprite(121, 0, 122, 44, 24);		
				break;
			}

			if(autoSaveTimer == 0)
				drawText("14/14", 0, 118, 54, 24);
			else
			{
				if(sb == null)
					sb = new StringBuffer();
				sb.delete(0, sb.length());
				sb.append(Integer.toString(autoSaveTimer));
				sb.append("/14");

				drawText(sb.toString(), 0, 118, 54, 24);
			}

			buttonSprites[0].selectItem(0);
			drawSprite(25, 0, 1, 34, 20);					
			drawSprite(100, 0, 1, 44, 20);			
			drawSprite(102, 0, 1, 54, 20);	

			// Tab 2 draws its title and arrows last, after the body.
			int buttonId = buttonIds[cursorPos[0]];
			buttonSprites[0].selectItem(0);
			drawSprite(buttonId, 0, 64, 23, 17);

			int itemWidth = sprites[11].getItemWidth(0);
			if (Engine.frameCount % 4 == 0)
				arrowFrame = (arrowFrame + 1) % itemWidth;
			int textWidth = appendToPanel(Engine.getString(buttonId), 0);
			int leftX = 64 - (textWidth >> 1) - 10;
			int rightX = 64 + (textWidth >> 1) + 10;
			g.setClip(0, 0, 128, 116);
			sprites[11].draw(g, 0, arrowFrame, leftX, 23, 0);
			sprites[11].draw(g, 0, arrowFrame, rightX, 23, 1);
			g.setClip(clipX, clipY, clipW, clipH);
			
			Engine.finishFrame();
			if(Engine.isKeyPressed(19))
			{
				goBack();
				return;
			}
		}
			break;
		}

		// Only redrawAll and dirtyRegions[1] are reset here, which returns the next frame to the
		// narrower clips.
		if(redrawAll || dirtyRegions[0] || dirtyRegions[1])
		{
			redrawAll = false;
			dirtyRegions[1] = false;
		}
	}

	/**
	 * Draws two 1-pixel rules across the screen at y 58 and y 69, with the given sprite centred
	 * between them at x 64.
	 */
	private static void drawHeaderId(int textId) {
		g.setColor(15759368);
		fillClippedRect(0, 58, 128, 1);
		fillClippedRect(0, 69, 128, 1);
		drawSprite(textId, 0, 64, 65, 3);
	}

	/**
	 * Same banner as drawHeaderId, but with a string in place of a sprite id.
	 */
	private static void drawHeaderText(String s) {
		g.setColor(15759368);
		fillClippedRect(0, 58, 128, 1);
		fillClippedRect(0, 69, 128, 1);
		drawText(s, 0, 64, 65, 3);
	}

/**
 * Clears the screen to black, then draws the page for statusPage 0 to 3 in mode 1 or mode 0; any
 * other mode leaves the screen blank.
 */
private void drawStatusScreen() {
    g.setColor(0x000000);
    fillClippedRect(0, 0, 128, 116);

    if (mode == 1) {
        if (statusPage == 0) {
            drawFooter(19);
            buttonSprites[0].selectItem(1);

            drawSprite(65, 0, 64, 6, 17);

            buttonSprites[0].selectItem(0);
            drawTextBlock(Engine.getString(57), 0, 64, 20, 17);
            buttonSprites[0].selectItem(1);

            drawSprite(selectedIndex, 0, 64, 64, 17);

            // The bottom prompt blinks with blinkTick: shown for 10 ticks, hidden for 10.
            if (blinkTick % 20 < 10) {
                buttonSprites[0].selectItem(0);
                drawSprite(70, 0, 64, 106, 17);
            }

        } else if (statusPage == 1) {
            drawFooter(19);
            buttonSprites[0].selectItem(1);
            buttonSprites[0].selectItem(0);

            drawSprite(76, 0, 64, 20, 17);

            buttonSprites[0].selectItem(1);

            if (blinkTick % 20 < 10) {
                buttonSprites[0].selectItem(0);
                drawSprite(70, 0, 64, 106, 17);
            }

        } else if (statusPage == 2) {
            drawFooter(19);
            buttonSprites[0].selectItem(1);

            drawSprite(65, 0, 64, 6, 17);

            if (sb == null)
                sb = new StringBuffer();

            sb.delete(0, sb.length());
            // This page always shows the first-place text: "1" followed by string 60.
            sb.append("1");
            sb.append(Engine.getString(60));

            buttonSprites[0].selectItem(0);
            drawText(sb.toString(), 0, 64, 20, 17);

            if (blinkTick % 20 < 10) {
                buttonSprites[0].selectItem(0);
                drawSprite(70, 0, 64, 106, 17);
            }

        } else if (statusPage == 3) {
            drawFooter(19);
            buttonSprites[0].selectItem(1);

            if (sb == null)
                sb = new StringBuffer();

            sb.delete(0, sb.length());
            sb.append(Integer.toString(currentRank));
            // Rank 1 to 3 picks string 60 to 62 and any other rank picks 63, so rank 2 becomes "2"
            // plus string 61 and rank 5 uses string 63.
            sb.append(Engine.getString(currentRank >= 1 && currentRank <= 3 ? 59 + currentRank : 63));

            buttonSprites[0].selectItem(0);
            drawText(sb.toString(), 0, 64, 20, 17);

            if (blinkTick % 20 < 10) {
                buttonSprites[0].selectItem(0);
                drawSprite(70, 0, 64, 106, 17);
            }
        }

    } else if (mode == 0) {
        // Mode 0 pages 0 and 1 draw no footer, unlike the others.
        if (statusPage == 0) {
            buttonSprites[0].selectItem(1);
            drawSprite(65, 0, 64, 6, 17);

            buttonSprites[0].selectItem(0);
            drawTextBlock(Engine.getString(54), 0, 64, 20, 17);

            buttonSprites[0].selectItem(1);
            buttonSprites[0].selectItem(0);
            buttonSprites[0].selectItem(1);

            drawStatusIcon(selectedIndex);

            if (blinkTick % 20 < 10) {
                buttonSprites[0].selectItem(0);
                drawSprite(70, 0, 64, 106, 17);
            }

        } else if (statusPage == 1) {
            buttonSprites[0].selectItem(1);
            drawSprite(65, 0, 64, 6, 17);

            buttonSprites[0].selectItem(0);

            if (sb == null)
                sb = new StringBuffer();

            sb.delete(0, sb.length());
            sb.append(Integer.toString(currentRank));

            // Ordinal suffix for the rank
            switch (currentRank) {
                // The same mapping as the mode 1 rank page: 1, 2 and 3 map to strings 60, 61 and
                // 62, and every other rank to 63.
                case 1:
                    sb.append(Engine.getString(60));
                    break;
                case 2:
                    sb.append(Engine.getString(61));
                    break;
                case 3:
                    sb.append(Engine.getString(62));
                    break;
                default:
                    sb.append(Engine.getString(63));
                    break;
            }

            drawText(sb.toString(), 0, 64, 20, 17);

            buttonSprites[0].selectItem(0);
            buttonSprites[0].selectItem(1);

            if (blinkTick % 20 < 10) {
                buttonSprites[0].selectItem(0);
                drawSprite(70, 0, 64, 106, 17);
            }

        } else if (statusPage == 2) {
            drawFooter(19);
            buttonSprites[0].selectItem(1);

            drawSprite(65, 0, 64, 6, 17);

            buttonSprites[0].selectItem(0);
            drawSprite(55, 0, 64, 20, 17);

            if (blinkTick % 20 < 10) {
                buttonSprites[0].selectItem(0);
                drawSprite(70, 0, 64, 106, 17);
            }

        } else if (statusPage == 3) {
            drawFooter(19);
            buttonSprites[0].selectItem(0);

            drawSprite(75, 0, 65, 20, 17);

            if (blinkTick % 20 < 10) {
                buttonSprites[0].selectItem(0);
                drawSprite(70, 0, 64, 106, 17);
            }
        }
    }
}

}
