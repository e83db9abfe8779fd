/*
 * Runs one player's side of a networked tile-matching game on a rows×cols grid whose cells hold a
 * sprite index, or −1 for an empty cell. loadLevel fills grid and validCells from the server map
 * and starts a 200 ms timer that counts down delayTicks, toggles blinkOn and repaints. drawBoard
 * draws the tiles, starts queued LinkEffect objects one at a time and runs them. Keys and taps are
 * routed by screenState to the board or tray handlers. A pair of equal tiles that findPath can
 * join is cleared, reported through sendMove and queued as a kind-5 line effect. All game state is
 * static and LinkEffect reads and writes it directly.
 */
package game.llk;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.App;
import core.GameBase;
import core.Message;
import core.Room;

// 连连看
// 玩家操作

public final class LinkBoard extends GameBase
{

	static int screenWidth;// 画版长度
	static int screenHeight;// 画版宽度

	static int cellWidth = 18;// 格子宽
	static int cellHeight = 18;// 格子高
	static int cols = 9;// 列
	static int rows = 8;// 行

	/**
	 * The panel is a fixed 176×176 pixels whatever the screen size; init centres it, so on a
	 * screen narrower than 176 pixels panelX becomes negative.
	 */
	static int panelWidth = 176;
	static int panelHeight = 176;

	/**
	 * Pixel origins of the panel, the top status strip and the tile grid, all derived from the
	 * screen size in init.
	 */
	int panelX;
	int panelY;
	int menuX;
	int menuY;
	int menuWidth;
	/**
	 * Static, unlike its siblings, because LinkEffect.showWait reads it to place the wait image.
	 */
	static int menuHeight;
	int boardX;
	int boardY;

	/**
	 * Six item slots, each row being [item kind or −1, x, y, width, height, selected flag]. Filled
	 * slots stay packed at the front, because additions take the first empty slot and removals
	 * shift later items left.
	 */
	static int[][] tray;// 道具盘

	static int screenState = 0;// 0游戏界面1道具栏2结束后等待3输了4赢了5练习结束
	static int selCol;// 选择的格子列
	static int selRow;// 选择的格子行
	static int cursorCol;// 光标的列
	static int cursorRow;// 光标的行
	/**
	 * 1 where the loaded map had a tile. clearedPercent counts these cells as the total, and
	 * spawnPairs only places tiles on them.
	 */
	static int[][] validCells;// 地图上有效的格子
	/**
	 * grid[row][col] is an index into spriteImgs, or −1 for an empty cell. Indices below 5 are
	 * item tiles, which also go to the tray when matched.
	 */
	static int[][] grid;// 棋盘格子
	static Random rng;// 随机数生成器
	static Timer refreshTimer;
	static TimerTask refreshTask;// 多功能定时器
	static Image downPanel;
	static Image waitImg;
	static Image arrowImg;
	static Image disImg;
	static Image magicImg;
	static Image magicMenuImg;
	/**
	 * Twenty-one 18×18 tiles, cut from one sheet in init.
	 */
	static Image[] spriteImgs;
	static int[] scores;
	/**
	 * Queued LinkEffect objects, drawn in order every frame; each one removes itself when it
	 * finishes.
	 */
	static Vector effects = new Vector();//特效序列
	/**
	 * Counts down once per timer tick and is reset to 15 whenever activateEffects starts an
	 * effect. Kinds 0 to 4 only run once it is negative, so each waits about 16 ticks, roughly 3.2
	 * s at the 200 ms period.
	 */
	static int delayTicks = 15;// 延迟时间
	/**
	 * −1 when idle. A kind-4 effect sets it to 50, and showWait lowers it by one per drawn frame;
	 * while it lies between 1 and 49, board keys and taps are ignored and the cursor is hidden.
	 */
	static int pauseTicks = -1;// 暂停时间
	/**
	 * Best streak per seat. It is sent to the server as LianJi and overwritten by incoming score
	 * updates.
	 */
	static int[] combos = new int[4];// 四个人的连击数
	/**
	 * Current run of consecutive matches. A mismatch or a press on an empty cell ends it, after
	 * first copying it into combos[mySeat] if it is larger.
	 */
	static int combo = 0;// 自己的连击
	static boolean viewOnly = false;// 练习模式，不向服务器发送
	/**
	 * Flips on every timer tick. The selected tile and the selected tray slot are drawn only while
	 * it is true, which makes them blink.
	 */
	static boolean blinkOn = false;// 光标的闪烁
	static int tickCount = 0;// 计数
	/**
	 * Seat whose progress bar is shown; tick advances it every third call and wraps it at
	 * Room.playerCount.
	 */
	static int focusIndex = 0;// 轮盘显示对象

	public LinkBoard()
	{
	}

	public void init()
	{
		viewOnly = Room.playerCount == 1;
		screenWidth = App.screenWidth;
		screenHeight = App.screenHeight;

		// Centres the fixed panel: for example, a 240-pixel-wide screen gives panelX = (240 − 176)
		// / 2 = 32.
		panelX = (screenWidth - panelWidth) / 2;
		panelY = (screenHeight - panelHeight) / 2;

		menuX = panelX + 4;
		menuY = panelY + 2;
		menuWidth = panelWidth - 8;
		menuHeight = 24;
		// Centres the 9 × 18 = 162-pixel grid inside the panel's 4-pixel margins: (176 − 162 − 8)
		// / 2 = 3, so boardX = panelX + 7.
		boardX = panelX + 4 + (panelWidth - (cellWidth * cols) - 8) / 2;
		// Puts the grid under the 24-pixel status strip and centres it in the space left: ((176 −
		// 144 − 4) − 24) / 2 = 2. That gives boardY = panelY + 29, so the 144-pixel grid ends 3
		// pixels above the bottom of the panel.
		boardY = menuY + menuHeight + ((panelHeight - (cellHeight * rows) - 4) - menuHeight) / 2 + 1;
		rng = new Random();
		try
		{
			String imgPath = getClass().getName();
			// Images live under the class's package path: game.llk.LinkBoard gives
			// /game/llk/image/.
			imgPath = "/" + imgPath.substring(0, imgPath.lastIndexOf('.')).replace('.', '/') + "/image/";
			downPanel = Image.createImage(imgPath + "downPanelImg.png");
			waitImg = Image.createImage(imgPath + "waitImg.png");
			arrowImg = Image.createImage(imgPath + "arrowImg.png");
			disImg = Image.createImage(imgPath + "disImg.png");
			magicImg = Image.createImage(imgPath + "magicImg.png");
			magicMenuImg = Image.createImage(imgPath + "magicMenuImg.png");
			spriteImgs = new Image[21];

			int startx = 0;
			int starty = 0;
			Image sheet = Image.createImage(imgPath + "spriteImg.png");
			// The sheet is two tiles wide. Sprites 0 to 4 are cut from fixed cells; from 5 on,
			// sprite i comes from column (i + 1) % 2 and row (i + 1) / 2, so 5 and 6 share row 3
			// and 20 sits at column 1, row 10.
			for(int i = 0; i < spriteImgs.length; i++)
			{
				Image sprite = Image.createImage(cellWidth, cellHeight);
				if(i == 0)
					startx = -cellWidth;
				else if(i == 1)
					startx = 0;
				else if(i == 2)
					startx = -cellWidth;
				else if(i == 3)
					startx = 0;
				else if(i == 4)
					startx = 0;
				else
					startx = ((i + 1) % 2) * cellWidth * -1;

				if(i == 0)
					starty = -cellHeight;
				else if(i == 1)
					starty = -cellHeight * 2;
				else if(i == 2)
					starty = 0;
				else if(i == 3)
					starty = -cellHeight;
				else if(i == 4)
					starty = 0;
				else
					starty = ((i + 1) / 2) * cellHeight * -1;
				// Drawing the whole sheet at a negative offset into an 18×18 mutable image keeps
				// only the wanted cell; 0x14 is TOP | LEFT.
				sprite.getGraphics().drawImage(sheet, startx, starty, 0x14);
				spriteImgs[i] = sprite;
			}

		}
		catch(Exception e)
		{
			// Any failure ends loading at that point, and the images not yet created stay null.
			System.out.println("error");
		}
		tray = new int[6][6];// 有六个道具
		int tlength = 22;
		for(int i = 0; i < tray.length; i++)// 生成道具
		{
			tray[i][0] = -1;// 0道具头像
			if(i == 0)// 1道具坐标x,2道具坐标y,3道具长度,4宽度
				tray[i][1] = (screenWidth - (tlength * tray.length)) / 2;
			else
				tray[i][1] = tray[i - 1][1] + tray[i - 1][3];
			tray[i][3] = tlength;
			tray[i][4] = tlength;
			// Each slot is centred vertically in the panel.
			tray[i][2] = panelY + (panelHeight - tray[i][4]) / 2;
			tray[i][5] = 0;// 5选中状态：1选中0未选
		}
	}

	/**
	 * scores is reallocated to Room.playerCount here. Tray contents are emptied, but the slot
	 * geometry from init is kept.
	 */
	public void reset()
	{
		for(int i = 0; i < combos.length; i++)
			combos[i] = 0;
		combo = 0;
		// scores is indexed by seat, so it has to be rebuilt whenever the room size changes;
		// applyServerState depends on this allocation having happened before it fills in scores.
		scores = null;
		scores = new int[Room.playerCount];
		for(int i = 0; i < scores.length; i++)
			scores[i] = 0;
		// selCol −1 means no tile is selected; both board handlers test it to tell a first pick
		// from a second.
		selCol = -1;
		selRow = -1;
		cursorCol = 0;
		cursorRow = 0;
		tickCount = 0;
		effects.removeAllElements();
		delayTicks = 15;
		pauseTicks = -1;
		for(int i = 0; i < combos.length; i++)
			combos[i] = 0;
		for(int i = 0; i < tray.length; i++)
			tray[i][0] = -1;
		combo = 0;
	}

	public void render(Graphics g1)
	{
		// Player slots and the status text are shown while waiting (clientState −2) and after a
		// result has been dismissed (screenState 2).
		if(clientState == -2 || screenState == 2)
		{
			drawTitleScreen(g1);
			return;
		}
		// Any other client state paints nothing.
		if(clientState != 1)
			return;
		else
		{
			drawBoard(g1);
			return;
		}
	}

	public void releaseResources()
	{
		try
		{
			// init and loadLevel rebuild everything dropped here.
			tray = null;
			validCells = null;
			grid = null;
			rng = null;
			downPanel = null;
			waitImg = null;
			arrowImg = null;
			disImg = null;
			magicImg = null;
			// Cancelling the timer stops the repaint loop that startTimer set up.
			if(refreshTimer != null)
				refreshTimer.cancel();
			refreshTimer = null;
			refreshTask = null;
			effects.removeAllElements();
			if(spriteImgs != null)
				for(int i = 0; i < spriteImgs.length; i++)
					spriteImgs[i] = null;

			spriteImgs = null;
		}
		catch(Exception ex)
		{
			return;
		}
	}

	protected final void loadLevel(Message msg)
	{
		// timeLimit is a GameBase field. The level restarts in screenState 0, with its counters
		// cleared by reset.
		timeLimit = 1800;
		screenState = 0;

		reset();
		String map;
		grid = null;
		grid = new int[rows][cols];
		validCells = null;
		validCells = new int[rows][cols];
		// The map lists rows separated by ',' and cells separated by ';'. For example,
		// "3;-1;7,..." gives grid[0] = {3, −1, 7} and validCells[0] = {1, 0, 1}.
		if((map = msg.getString("map")) != null && map.indexOf(';') > 0)
		{
			Vector map1;
			if((map1 = GameBase.split(map, ',')) != null)
			{
				for(int i = 0; i < map1.size(); i++)
				{
					Vector gridLayout;
					if((gridLayout = GameBase.split((String) map1.elementAt(i), ';')) != null)
						for(int j = 0; j < gridLayout.size(); j++)
						{
							// The byte cast keeps only the low 8 bits of the value; any negative
							// result marks the cell as outside the map.
							grid[i][j] = (byte) GameBase.toInt((String) gridLayout.elementAt(j));
							if(grid[i][j] >= 0)
								validCells[i][j] = 1;
							else
								validCells[i][j] = 0;
						}

				}

			}
		}
		// Restarting the timer also discards any countdown left over from a previous level.
		startTimer();
		GameBase.refresh();
	}

	public void onMessage(Message msg)
	{
		int command = msg.getType();
		switch(command)
		{
			case 25:// 恢复游戏状态
				applyServerState(msg);
				return;
			case 202:// 收到道具
			{
				// Items relayed by the server from another player. Kinds below 5 are queued as
				// effects on this board; larger kinds are dropped.
				int value = Integer.parseInt(msg.getString("value"));
				if(value < 5)
				{
					LinkEffect effect = new LinkEffect(this);
					effect.kind = value;
					effects.addElement(effect);
					return;
				}
				break;
			}
			case 203:// 更新分数
				// Updates one seat's percentage and best streak. Result 1 switches to the win
				// overlay and 2 to the lose overlay; any other value keeps the game going.
				if(scores != null && combos != null)
				{
					int seat = Integer.parseInt(msg.getString("posID"));
					int score = Integer.parseInt(msg.getString("score"));
					int best = Integer.parseInt(msg.getString("LianJi"));
					scores[seat] = score;
					combos[seat] = best;
					int status;
					if((status = Integer.parseInt(msg.getString("result"))) == 1)
					{
						screenState = 4;
						App.playSound(2);
						GameBase.showResult(msg);
						return;
					}
					if(status == 2)
					{
						screenState = 3;
						App.playSound(2);
						GameBase.showResult(msg);
					}
					break;
				}
				return;
			default:
				break;
		}
	}

	public void tick()
	{
		try
		{
			tickCount++;
			// Every third call moves the progress bar on to the next seat.
			if(tickCount % 3 == 0)
				if(screenState == 0)
					focusIndex = (focusIndex + 1) % Room.playerCount;
			if(tickCount % 5 == 0)
				if(screenState == 0)
				{
					// 无可消除的对子时自动洗牌
					LinkEffect effect = new LinkEffect(this);
					// The new effect is used here only to run findMatchPath. When that finds no
					// joinable pair, the same object is queued as a kind-1 shuffle, which
					// activateEffects starts later.
					if(effect.findMatchPath() == null)
					{
						effect.kind = 1;
						effects.addElement(effect);
					}
				}
			return;
		}
		catch(Exception ex)
		{
			return;
		}
	}

	public void onPointerPressed(int x, int y)
	{
		// buttonX and its siblings come from GameBase; the menu button is ignored while a result
		// overlay is showing.
		if(hitTest(x, y, buttonX, buttonY, buttonWidth, buttonHeight) && screenState != 4 && screenState != 3 && screenState != 5)
		{// 按下菜单
			pressButton();
			return;
		}
		if(clientState == -2)
			return;
		if(screenState == 0)
		{// 点击道具按钮
			// The item icon drawn at the top right opens the tray. The old selection is cleared
			// and slot 0 is selected only if it holds an item, so an empty tray opens with nothing
			// selected.
			if(x > (screenWidth - magicMenuImg.getWidth()) - 4 && x < screenWidth - 4 && y > buttonY && y < buttonY + magicMenuImg.getHeight())
			{
				screenState = 1;
				int slot;
				if((slot = getTrayChoicePosi()) >= 0)
					tray[slot][5] = 0;
				if(tray[0][0] != -1)
					tray[0][5] = 1;
			}
		}
		else if(screenState == 1)
		{
			int downpanW = downPanel.getWidth();
			int downpanH = downPanel.getHeight();
			// In tray mode a tap outside downPanel closes the tray. Because screenState is then 0,
			// the switch below also treats the same tap as a board press.
			if(x < panelX + ((panelWidth - downpanW) / 2) || x > (panelX + ((panelWidth - downpanW) / 2)) + downpanW || y < panelY + ((panelHeight - downpanH) / 2) || y > (panelY + ((panelHeight - downpanH) / 2)) + downpanH)
				screenState = 0;
		}
		System.out.println("screenStatus=" + screenState);
		switch(screenState)
		{
			case 0:
				onBoardPress(x, y);
				return;

			case 1:
				onTrayPress(x, y);
				return;

			// On any result overlay, a tap moves to screenState 2, where render shows the title
			// screen.
			case 3:// 失败
				clientState = -4;
				screenState = 2;
				return;

			case 5:
			case 4:// 赢
				clientState = -4;
				screenState = 2;
				break;
		}
	}

	public void onKeyPressed(int keyCode, int gameAction)
	{
		if(clientState == -2 || clientState == -600 || clientState == -6 || clientState == -5)
			return;
		// The 1 key toggles the tray.
		if(screenState == 0 && keyCode == Canvas.KEY_NUM1)// 按数字键激活
		{
			screenState = 1;
			int slot;
			if((slot = getTrayChoicePosi()) >= 0)
				tray[slot][5] = 0;

			if(tray[0][0] != -1)
				tray[0][5] = 1;
		}
		else if(screenState == 1 && keyCode == Canvas.KEY_NUM1)
			screenState = 0;

		// The key that opened or closed the tray is then also handed to the handler of the newly
		// chosen mode.
		switch(screenState)
		{
			case 0:
				onBoardKey(keyCode, gameAction);
				return;

			case 1:
				onTrayKey(keyCode, gameAction);
				return;

			case 3:
				clientState = -4;
				screenState = 2;
				return;

			case 5:
			case 4:
				clientState = -4;
				screenState = 2;
				break;
		}
	}

	// 计时器启动
	private final void startTimer()
	{
		// The old task and timer are both cancelled first, so one 200 ms loop drives delayTicks
		// and blinkOn at a time.
		if(refreshTask != null)
			refreshTask.cancel();
		refreshTask = null;
		refreshTask = new TimerTask()
		{
			public final void run()
			{
				// Runs on the timer's own thread and only counts while clientState is 1 or −4.
				if(clientState == 1 || clientState == -4)
				{
					delayTicks--;
					blinkOn = !blinkOn;
					GameBase.refresh();
				}
			}
		};
		if(refreshTimer != null)
			refreshTimer.cancel();
		refreshTimer = null;
		refreshTimer = new Timer();
		refreshTimer.schedule(refreshTask, 0L, 200L);
	}

	private final void drawTitleScreen(Graphics g1)
	{
		g1.setColor(0, 68, 128);
		g1.fillRect(0, 0, screenWidth, screenHeight);
		g1.setColor(255, 255, 255);
		g1.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
		// The status text sits in a box centred on the screen; anchor 20 is TOP | LEFT.
		int w = g1.getFont().stringWidth(statusText) + 4;
		int h = g1.getFont().getHeight() + 4;
		int x = (App.screenWidth - w) / 2;
		int y = (App.screenHeight - h) / 2;

		GameBase.drawPanel(g1, x, y, w, h);
		g1.setColor(0);
		g1.drawString(statusText, x + 2, y + 2, 20);

		try
		{
			int tpw = g1.getFont().stringWidth(statusText) + 4;
			// Width left on each side of the text box, used to centre and wrap the side players'
			// names. For text 60 pixels wide, dt = (176 − 64) / 2 − 2 = 54.
			int dt = (panelWidth - tpw) / 2 - 2;

			for(int k1 = 0; k1 < Room.playerCount; k1++)
				drawPlayerSlot(g1, k1, dt);

		}
		catch(Exception ex)
		{
		}

		if(App.touchEnabled)
			g1.drawImage(buttonImage, buttonX, buttonY, 20);
	}

	public void drawPlayerSlot(Graphics g1, int slot, int pw)
	{// 绘制slot
		if(slot < 0)
			return;
		else if(seatIds[slot] < 0)
			return;
		int sx = 0;
		int sy = 0;
		int align = -1; // -1=center, 1=left, 3=right

		// With two players, this player's avatar goes at the bottom centre and the other at the
		// top centre. avatarSheetWidth / 8 is used as the avatar width throughout.
		if(Room.playerCount == 2)
		{
			if(slot == mySeat)
			{
				sx = panelX + ((panelWidth - avatarSheetWidth / 8) / 2);
				sy = (panelY + panelHeight) - avatarHeight - 22;
			}
			else
			{
				sx = panelX + ((panelWidth - avatarSheetWidth / 8) / 2);
				sy = panelY + 3;
			}
		}
		else if(Room.playerCount == 4)
			if(slot == mySeat)
			{
				// With four players, this player always goes at the bottom. Seats 1, 2 and 3 keep
				// the left, top and right places, and seat 0 takes the place of whichever seat
				// this player holds; for example, with mySeat 3, seat 0 is drawn on the right.
				sx = panelX + ((panelWidth - avatarSheetWidth / 8) / 2);
				sy = (panelY + panelHeight) - avatarHeight - 22;
			}
			else if(slot == 0)
			{
				if(mySeat == 1)
				{
					align = 1;
					sx = panelX + 4;
					sy = panelY + ((panelHeight - avatarHeight) / 2);
				}
				else if(mySeat == 2)
				{
					sx = panelX + ((panelWidth - avatarSheetWidth / 8) / 2);
					sy = panelY + 3;
				}
				else if(mySeat == 3)
				{
					align = 3;
					sx = panelX + (panelWidth - avatarSheetWidth / 8) - 4;
					sy = panelY + ((panelHeight - avatarHeight) / 2);
				}
			}
			else if(slot == 1)
			{
				align = 1;
				sx = panelX + 4;
				sy = panelY + ((panelHeight - avatarHeight) / 2);
			}
			else if(slot == 2)
			{
				sx = panelX + ((panelWidth - avatarSheetWidth / 8) / 2);
				sy = panelY + 3;
			}
			else if(slot == 3)
			{
				align = 3;
				sx = panelX + (panelWidth - avatarSheetWidth / 8) - 4;
				sy = panelY + ((panelHeight - avatarHeight) / 2);
			}

		// Inactive seats get no avatar or name, even though a position has been worked out for
		// them.
		if(slot < 0 || seatIds[slot] < 0 || !seatActive[slot])
			return;
		// draw head
		int txtSx = sx;

		// Side avatars are centred in the pw-wide column next to the panel edge, not at sx.
		if(align == 1)
		{// left
			txtSx = panelX + 4 + (pw - avatarSheetWidth / 8) / 2;
		}
		else if(align == 3)
		{// right
			txtSx = (panelX + panelWidth) - 4 - avatarSheetWidth / 8 - (pw - avatarSheetWidth / 8) / 2;
		}

		GameBase.drawAvatar(g1, slot, txtSx, sy, false);

		if(playerNames[slot] == null)
			return;

		// Top and bottom names are drawn as one line centred under the avatar; anchor 17 is TOP |
		// HCENTER.
		if(Room.playerCount == 2)
			g1.drawString(playerNames[slot], sx + (avatarSheetWidth / 8) / 2, sy + avatarHeight + 2, 17);
		else if(Room.playerCount == 4 && ((slot == mySeat) || (slot == 2) || (mySeat == 2 && slot == 0)))
		{
			g1.drawString(playerNames[slot], sx + (avatarSheetWidth / 8) / 2, sy + avatarHeight + 2, 17);
		}
		else if(Room.playerCount == 4)
		{// 4 players，名字竖排折行
			String prevLine = "";
			String line = "";
			String ch;
			String name = playerNames[slot];
			int lineY = (sy + avatarHeight + 2);

			// Builds the line one character at a time. Once the line grows wider than pw, the text
			// before that character is drawn, the line restarts with that character and lineY
			// drops by one font height plus 2. The last character always flushes the line without
			// measuring it.
			for(int i = 0; i < name.length(); i++)
			{

				ch = name.substring(i, i + 1);
				line = line + ch;
				if(i == name.length() - 1)
				{
					if(align == 1)
					{ // left
						g1.drawString(line, panelX + 4 + pw / 2, lineY, 17);
					}
					else if(align == 3)
					{ // right
						g1.drawString(line, (panelX + panelWidth) - 4 - pw / 2, lineY, 17);
					}
				}
				else if(App.font.stringWidth(line) > pw)
				{
					if(align == 1)
					{ // left
						g1.drawString(prevLine, panelX + 4 + pw / 2, lineY, 17);
					}
					else if(align == 3)
					{ // right
						g1.drawString(prevLine, (panelX + panelWidth) - 4 - pw / 2, lineY, 17);
					}
					line = name.substring(i, i + 1);
					lineY += App.font.getHeight() + 2;
				}
				prevLine = line;
			}

		}
	}

	private final void onBoardKey(int key, int gameAction)
	{
		// Input is ignored while a wait effect counts down (pauseTicks 1 to 49).
		if(pauseTicks > 0 && pauseTicks < 50)
			return;
		byte z;
		switch(gameAction)
		{
			// Moves up with wrap-around, then keeps moving up past rows with no tile. Row 0 ends
			// the search even when it is empty, so the cursor can still land on an empty row.
			case Canvas.UP:
				if(cursorRow > 0)
					cursorRow--;
				else
					cursorRow = rows - 1;
				// 跳过空行
				while(cursorRow > 0)
				{
					z = 0;
					for(int k = 0; k < cols; k++)
						if(grid[cursorRow][k] >= 0)
						{
							z = 1;
							break;
						}

					if(z != 0)
						break;
					else
						cursorRow--;
				}
				break;

			case Canvas.LEFT:
				if(cursorCol > 0)
					cursorCol--;
				else
					cursorCol = cols - 1;
				// 跳过空列
				while(cursorCol > 0)
				{
					z = 0;
					for(int l = 0; l < rows; l++)
						if(grid[l][cursorCol] >= 0)
						{
							z = 1;
							break;
						}

					if(z != 0)
						break;
					else
						cursorCol--;
				}
				break;

			// Same as UP in the other direction; here the last row ends the search.
			case Canvas.DOWN:
				if(cursorRow < rows - 1)
					cursorRow++;
				else
					cursorRow = 0;
				while(cursorRow < rows - 1)
				{
					z = 0;
					for(int i1 = 0; i1 < cols; i1++)
						if(grid[cursorRow][i1] >= 0)
						{
							z = 1;
							break;
						}

					if(z != 0)
						break;
					else
						cursorRow++;
				}
				break;

			// Returning instead of breaking has the same effect, since nothing follows the switch.
			case Canvas.RIGHT:
				if(cursorCol < cols - 1)
					cursorCol++;
				else
					cursorCol = 0;
				// 跳过空列
				while(cursorCol < cols - 1)
				{
					z = 0;
					for(int j1 = 0; j1 < rows; j1++)
						if(grid[j1][cursorCol] >= 0)
						{
							z = 1;
							break;
						}

					if(z != 0)
						return;
					else
						cursorCol++;
				}
				return;

			case Canvas.FIRE: // 确定
				// A press on an empty cell only ends the streak; any existing selection is kept.
				if(grid[cursorRow][cursorCol] == -1)// 没东西
				{// 状态归0
					if(combo > combos[mySeat])
						combos[mySeat] = combo;
					combo = 0;
				}
				else if(selCol != -1)
				{
					int path[];
					// A second pick of a different kind, or one that findPath cannot join, becomes
					// the new selection. Picking the selected tile again also lands here, because
					// findPath returns null for equal cells.
					if(grid[selRow][selCol] != grid[cursorRow][cursorCol] || (path = findPath(selCol, selRow, cursorCol, cursorRow)) == null)
					{
						App.playSound(1);
						if(combo > combos[mySeat])
							combos[mySeat] = combo;
						combo = 0;
						selCol = cursorCol;
						selRow = cursorRow;
					}
					else
					{
						App.playSound(0);
						// 执行动作，加分
						combo++;
						if(combo > combos[mySeat])
							combos[mySeat] = combo;
						// Item tiles (kinds 0 to 4) also go into the first free tray slot; if all
						// six slots are full, the item is dropped.
						if(grid[cursorRow][cursorCol] < 5)
							addToTray(grid[cursorRow][cursorCol]);
						grid[selRow][selCol] = -1;
						grid[cursorRow][cursorCol] = -1;
						// The move text is row,col;row,col of the two cleared cells.
						String m = selRow + "," + selCol + ";" + cursorRow + "," + cursorCol;
						sendMove(m);
						// 添加连线特效
						LinkEffect eff = new LinkEffect(this);
						eff.kind = 5;
						eff.fromCol = selCol;
						eff.fromRow = selRow;
						eff.toCol = cursorCol;
						eff.toRow = cursorRow;
						// findPath lists two bends in row or column order, not route order, so the
						// bend sharing a row or column with the selected tile becomes the first.
						// Example: select (col 6, row 3), then join (col 2, row 5) through a clear
						// row 0. path is {2,0,6,0}; 6 ≠ 2 and 3 ≠ 0, so bend1 becomes (6,0) and
						// bend2 becomes (2,0).
						if(selCol == path[0] || selRow == path[1])// 第一个折点与起点同行或同列
						{
							eff.bend1Col = path[0];
							eff.bend1Row = path[1];
							eff.bend2Col = path[2];
							eff.bend2Row = path[3];
						}
						else
						{
							eff.bend1Col = path[2];
							eff.bend1Row = path[3];
							eff.bend2Col = path[0];
							eff.bend2Row = path[1];
						}
						effects.addElement(eff);
						eff = null;
						selCol = -1;
						selRow = -1;
					}
				}
				else
				{
					selCol = cursorCol;
					selRow = cursorRow;
				}
				break;
		}
	}

	private final void onTrayKey(int key, int gameAction)
	{
		int pos;
		// Nothing is selected when the tray is empty, so keys do nothing then.
		if((pos = getTrayChoicePosi()) == -1)
			return;
		if(gameAction == Canvas.LEFT)
		{
			// Filled slots are packed at the front, so the slot to the left always holds an item.
			if(pos > 0)
			{
				tray[pos][5] = 0;
				tray[pos - 1][5] = 1;
			}
			return;
		}
		if(gameAction == Canvas.RIGHT)
		{
			if(pos == tray.length - 1)
				return;
			if(pos < tray.length - 1)
				if(tray[pos + 1][0] >= 0)
				{
					tray[pos][5] = 0;
					tray[pos + 1][5] = 1;
				}
			return;
		}
		if(gameAction != Canvas.FIRE)
			return;
		if(!(tray[pos][0] == 0 || tray[pos][0] == 1 || tray[pos][0] == 2))// 0、1、2道具作用于自己，其余发给对手
		{
			// The kind is sent before the shift below overwrites tray[pos][0].
			sendTrayAction(pos);
			// 删除pos位置，之后的往前移动一格
			for(int i = pos; i < tray.length; i++)
				if(i == tray.length - 1)
					tray[i][0] = -1;
				else
					tray[i][0] = tray[i + 1][0];

			// If the item used was the last one, the selection steps back one slot; at slot 0 this
			// leaves the tray with no selection.
			if(tray[pos][0] == -1)
			{
				tray[pos][5] = 0;
				if(pos > 0)
					tray[pos - 1][5] = 1;
			}
		}
		else
		{
			// Items that act on this board become a queued effect of the same kind.
			int kind = tray[pos][0];
			LinkEffect effect = new LinkEffect(this);
			effect.kind = kind;
			effects.addElement(effect);
			// 删除pos位置，之后的往前移动一格
			for(int i = pos; i < tray.length; i++)
			{
				if(i == tray.length - 1)
					tray[i][0] = -1;
				else
					tray[i][0] = tray[i + 1][0];
			}

			if(tray[pos][0] == -1)
			{
				tray[pos][5] = 0;
				if(pos > 0)
					tray[pos - 1][5] = 1;
			}
		}

	}

	private final void onBoardPress(int px, int py)
	{
		if(pauseTicks > 0 && pauseTicks < 50)
			return;
		// Integer division truncates toward zero, so a tap up to 17 pixels left of or above the
		// grid would still give index 0; the px > boardX and py > boardY tests reject such taps.
		// Example: boardX 39 and px 60 give column (60 − 39) / 18 = 1.
		int yPos = (py - boardY) / cellHeight;// 行
		int xPos = (px - boardX) / cellWidth;// 列
		if(xPos >= 0 && xPos < cols && yPos >= 0 && yPos < rows && py > boardY && px > boardX)
		{
			this.cursorCol = xPos;
			this.cursorRow = yPos;

			// 判断是否有空
			if(grid[cursorRow][cursorCol] == -1)
			{ // 没东西
				// 状态归0
				if(combo > combos[mySeat])
					combos[mySeat] = combo;
				combo = 0;
			}
			else
			{
				if(selCol != -1)// 第二次选
				{
					int path[];
					// Same matching rules as the FIRE key, but without the sounds.
					if(grid[selRow][selCol] != grid[cursorRow][cursorCol] || (path = findPath(selCol, selRow, cursorCol, cursorRow)) == null)
					{
						if(combo > combos[mySeat])
							combos[mySeat] = combo;
						combo = 0;
						selCol = cursorCol;
						selRow = cursorRow;
					}
					else
					{// 配对成功
						combo++;
						if(combo > combos[mySeat])
							combos[mySeat] = combo;
						if(grid[cursorRow][cursorCol] < 5)
							addToTray(grid[cursorRow][cursorCol]);
						grid[selRow][selCol] = -1;
						grid[cursorRow][cursorCol] = -1;
						String m = selRow + "," + selCol + ";" + cursorRow + "," + cursorCol;
						sendMove(m);
						LinkEffect eff = new LinkEffect(this);
						eff.kind = 5;
						eff.fromCol = selCol;
						eff.fromRow = selRow;
						eff.toCol = cursorCol;
						eff.toRow = cursorRow;
						if(selCol == path[0] || selRow == path[1])
						{
							eff.bend1Col = path[0];
							eff.bend1Row = path[1];
							eff.bend2Col = path[2];
							eff.bend2Row = path[3];
						}
						else
						{
							eff.bend1Col = path[2];
							eff.bend1Row = path[3];
							eff.bend2Col = path[0];
							eff.bend2Row = path[1];
						}
						effects.addElement(eff);
						eff = null;
						selCol = -1;
						selRow = -1;
					}
				}
				else
				{
					selCol = cursorCol;
					selRow = cursorRow;
				}
			}
		}
	}

	private final void onTrayPress(int px, int py)
	{
		int pos;
		if((pos = getTrayChoicePosi()) == -1)
			return;
		// Finds the slot whose rectangle contains the tap, edges included.
		int tapped = -1;
		for(int i = 0; i < tray.length; i++)
		{
			if(px < tray[i][1] || px > tray[i][1] + tray[i][3] || py < tray[i][2] || py > tray[i][2] + tray[i][4])
				continue;
			tapped = i;
			break;
		}

		// Taps on an empty slot, or outside every slot, do nothing.
		if(tapped == -1 || tray[tapped][0] < 0)
			return;
		// Tapping the selected slot uses its item; tapping another filled slot only moves the
		// selection there.
		if(tapped == pos)
		{
			if(tray[pos][0] == 0 || tray[pos][0] == 1 || tray[pos][0] == 2)// 0、1、2道具作用于自己
			{
				int kind = tray[pos][0];
				LinkEffect effect = new LinkEffect(this);
				effect.kind = kind;
				effects.addElement(effect);
				effect = null;
				for(int i = pos; i < tray.length; i++)
				{
					if(i == tray.length - 1)
						tray[i][0] = -1;
					else
						tray[i][0] = tray[i + 1][0];
				}

				if(tray[pos][0] == -1)
				{
					tray[pos][5] = 0;
					if(pos > 0)
						tray[pos - 1][5] = 1;
				}
			}
			else
			{
				sendTrayAction(pos);
				for(int i = pos; i < tray.length; i++)
					if(i == tray.length - 1)
						tray[i][0] = -1;
					else
						tray[i][0] = tray[i + 1][0];

				if(tray[pos][0] == -1)
				{
					tray[pos][5] = 0;
					if(pos > 0)
						tray[pos - 1][5] = 1;
				}
			}
		}
		else
		{
			// Clears the current selection before the tapped slot is selected.
			for(int i = 0; i < tray.length; i++)
				tray[pos][5] = 0;
			tray[tapped][5] = 1;
		}
	}

	private final int getTrayChoicePosi()
	{
		// Returns the first slot whose selected flag is 1, or −1 when no slot is selected.
		for(int i = 0; i < tray.length; i++)
		{
			if(tray[i][5] != 1)
				continue;
			return i;
		}

		return -1;
	}

	private final void addToTray(int i)
	{
		// Negative kinds are ignored. The item goes into the first empty slot and is dropped when
		// all six slots are full.
		if(i < 0)
			return;
		for(int j = 0; j < tray.length; j++)
		{
			if(tray[j][0] != -1)
				continue;
			tray[j][0] = i;
			break;
		}

	}

	private final String clearedPercent()
	{
		// Percentage of map cells (validCells 1) that are now empty, rounded down; for example, 10
		// empty out of 40 gives 25.
		int valid = 0;
		int empty = 0;
		for(int z = 0; z < rows; z++)
			for(int l = 0; l < cols; l++)
				if(validCells[z][l] == 1)
				{
					valid++;
					if(grid[z][l] == -1)
						empty++;
				}

		return Integer.toString((empty * 100) / valid);
	}

	final void sendMove(String m)
	{
		String cleared = clearedPercent();
		// Practice mode stays offline and only checks for a fully cleared board, which brings up
		// the practice-over overlay.
		if(viewOnly)
		{
			if(Integer.parseInt(cleared) >= 100)
				screenState = 5;
			return;
		}
		StringBuffer sb = new StringBuffer();
		// Sends 203&posID=seat&score=percent&LianJi=best streak, plus &m=move when a move is
		// given. spawnPairs passes null to report only the new percentage.
		sb.append(Integer.toString(203));
		sb.append("&posID=");
		sb.append(mySeat);
		sb.append("&score=");
		sb.append(cleared);
		sb.append("&LianJi=");
		sb.append(Integer.toString(combos[mySeat]));
		if(m != null)
		{
			sb.append("&m=");
			sb.append(m);
		}
		App.getConnection().send(sb.toString());
		// This player's score is also updated locally, since the progress bar reads it from
		// scores.
		scores[mySeat] = Integer.parseInt(cleared);
	}

	private final void sendTrayAction(int pos)
	{
		// Stays offline in practice mode; otherwise sends 202&posID=seat&value=item kind.
		if(viewOnly)
			return;
		StringBuffer sb = new StringBuffer();
		sb.append(Integer.toString(202));
		sb.append("&posID=");
		sb.append(mySeat);
		sb.append("&value=");
		sb.append(tray[pos][0]);
		App.getConnection().send(sb.toString());
	}

	private final void drawBoard(Graphics g1)
	{

		// Nothing is drawn until a level has been loaded.
		if(grid == null)
			return;
		byte showCursor = 1;
		g1.setColor(0);
		g1.fillRect(0, 0, screenWidth, screenHeight);
		drawBorder(g1);

		// The selected tile is skipped while blinkOn is false, which makes it blink.
		for(int zRow = 0; zRow < rows; zRow++)
			for(int zCol = 0; zCol < cols; zCol++)
				if(grid[zRow][zCol] != -1 && (zCol != selCol || zRow != selRow || blinkOn))
					g1.drawImage(spriteImgs[grid[zRow][zCol]], boardX + zCol * cellWidth, boardY + zRow * cellHeight, 20);

		activateEffects();
		for(int i1 = 0; i1 < effects.size(); i1++)
		{
			LinkEffect effect = (LinkEffect) effects.elementAt(i1);
			// Kinds 0 to 4 run only once activateEffects has marked them and delayTicks has gone
			// negative. Kind-5 line effects run every frame from the moment they are queued.
			switch(effect.kind)
			{
				case 0:
					if(delayTicks < 0 && effect.activated)
						effect.animateLink(g1);
					break;

				case 1:
					if(delayTicks < 0 && effect.activated)
						effect.shuffleBoard(g1);
					break;

				case 2:
					if(delayTicks < 0 && effect.activated)
						effect.removePair(g1);
					break;

				case 3:
					if(delayTicks < 0 && effect.activated)
						effect.spawnPairs(g1);
					break;

				case 4:
					if(delayTicks < 0 && effect.activated)
						effect.showWait(g1);
					break;

				case 5:
					effect.animateMatch(g1);
					// The cursor is hidden while its cell belongs to a pair that is being
					// animated.
					if((cursorCol == effect.fromCol && cursorRow == effect.fromRow) || (cursorCol == effect.toCol && cursorRow == effect.toRow))
						showCursor = 0;
					break;
			}
		}

		// The cursor is a double red frame, shown only in screenState 0 and hidden during a wait
		// effect.
		if(screenState == 0 && showCursor != 0 && (pauseTicks <= 0 || pauseTicks >= 50))
		{
			g1.setColor(255, 0, 0);
			g1.drawRect(boardX + cursorCol * cellWidth, boardY + cursorRow * cellHeight, cellWidth - 1, cellHeight - 1);
			g1.drawRect(boardX + cursorCol * cellWidth + 1, boardY + cursorRow * cellHeight + 1, cellWidth - 3, cellHeight - 3);
		}
		if(!viewOnly)// 绘制自己界面
		{
			g1.setColor(0xff);
			g1.drawLine(menuX + 1, menuY + menuHeight, menuX + menuWidth, menuY + menuHeight);
			// panelWidth is fixed, so menuWidth is 168 and wide is 100. The filled part is
			// therefore the shown seat's percentage in pixels: green for this player, red for the
			// others.
			int wide = menuWidth * 3 / 5;
			g1.setColor(255, 255, 255);
			g1.fillRect(menuX + 8 + 4, menuY + menuHeight * 2 / 5, wide, menuHeight * 2 / 5);
			g1.setColor(0xffff);
			g1.drawRect(menuX + 8 + 3, menuY + menuHeight * 2 / 5 - 1, wide + 1, menuHeight * 2 / 5 + 1);
			if(focusIndex == mySeat)
				g1.setColor(0, 255, 0);
			else
				g1.setColor(255, 0, 0);
			g1.fillRect(menuX + 8 + 4, menuY + menuHeight * 2 / 5, (scores[focusIndex] * wide) / 100, menuHeight * 2 / 5);
			g1.drawString(playerNames[focusIndex], menuX + 8 + 4 + wide + 4, menuY + 1, 0x14);
		}
		else
		{// 练习界面
			g1.setColor(0, 0, 255);
			g1.fillRect(menuX, menuY, menuWidth + 1, menuHeight);
			g1.setColor(0x3333cc);
			g1.drawLine(menuX, menuHeight + menuY, menuX + menuWidth, menuY + menuHeight);
			g1.setColor(0x6666ff);
			g1.drawLine(menuX, menuHeight + menuY + 1, menuX + menuWidth, menuY + menuHeight + 1);
			int innerHeight = menuHeight - 4;
			g1.setColor(0);
			g1.fillRect(menuX + 2, menuY + 2, menuWidth - 4, innerHeight);
			g1.setColor(0, 255, 255);
			g1.drawRect(menuX + 2, menuY + 2, menuWidth - 4, innerHeight);
			Font font = Font.getFont(0, 0, 8);
			g1.setFont(font);
			// Practice mode shows this player's cleared percentage as text instead of a bar.
			g1.drawString(clearedPercent() + "%", menuX + menuWidth / 2, menuY + (menuHeight - font.getHeight()) / 2, 17);

		}
		if(App.touchEnabled && screenState != 4 && screenState != 3 && screenState != 5)
		{
			g1.drawImage(magicMenuImg, screenWidth - magicMenuImg.getWidth() - 4, buttonY, 20);
			// 按键区域
			g1.drawImage(buttonImage, buttonX, buttonY, 20);
		}
		// The tray or result overlay is drawn last, over the board.
		if(screenState == 1)
			drawTray(g1);
		else if(screenState == 3 || screenState == 4 || screenState == 5)
			drawResult(g1);

	}

	private final void drawBorder(Graphics g1)
	{
		// Fills the panel, then draws light and dark lines one to three pixels in from its edges
		// to give a bevelled frame.
		g1.setColor(51, 102, 255);
		g1.fillRect(panelX, panelY, panelWidth, panelHeight);
		g1.setColor(51, 51, 204);
		g1.drawRect(panelX, panelY, panelWidth, panelHeight);
		g1.setColor(49, 197, 255);
		g1.drawLine(panelX + 1, panelY + 2, panelX + 1, (panelY + panelHeight) - 2);
		g1.drawLine((panelX + panelWidth) - 1, panelY + 2, (panelX + panelWidth) - 1, (panelY + panelHeight) - 2);
		g1.setColor(51, 51, 204);
		g1.drawLine(panelX + 3, panelY + 2, panelX + 3, (panelY + panelHeight) - 2);
		g1.drawLine((panelX + panelWidth) - 3, panelY + 2, (panelX + panelWidth) - 3, (panelY + panelHeight) - 2);
		g1.setColor(102, 102, 255);

		g1.drawLine(panelX + 2, panelY + 2, panelX + 2, (panelY + panelHeight) - 2);
		g1.drawLine((panelX + panelWidth) - 2, panelY + 2, (panelX + panelWidth) - 2, (panelY + panelHeight) - 2);
		g1.drawLine(panelX + 1, panelY + 1, (panelX + panelWidth) - 1, panelY + 1);
		g1.drawLine(panelX + 1, (panelY + panelHeight) - 1, (panelX + panelWidth) - 1, (panelY + panelHeight) - 1);

	}

	private final void drawTray(Graphics g1)
	{
		g1.drawImage(downPanel, panelX + (panelWidth - downPanel.getWidth()) / 2, panelY + (panelHeight - downPanel.getHeight()) / 2, 20);
		for(int x = 0; x < tray.length; x++)
		{
			// Only kinds 0 to 5 are drawn; empty slots hold −1 and are skipped.
			if(tray[x][0] < 0 || tray[x][0] > 5)
				continue;
			// The selected slot blinks with blinkOn, and an arrow is drawn above it. magicImg is
			// drawn through GameBase.drawImageFrame, with the item kind as the frame argument.
			if((tray[x][5] == 1 && blinkOn) || tray[x][5] == 0)
			{
				GameBase.drawImageFrame(g1, magicImg, tray[x][1], tray[x][2], 5, 1, tray[x][0], 0);
			}
			if(tray[x][5] == 1)
				g1.drawImage(arrowImg, tray[x][1] + tray[x][3] / 2 - arrowImg.getWidth() / 2, tray[x][2] - arrowImg.getHeight(), 20);
		}

	}

	private final void drawResult(Graphics g1)
	{
		try
		{
			g1.setColor(255, 0, 0);
			String loseOrWin;
			// screenState 3 shows a loss, 4 a win and 5 the end of practice, each followed by a
			// press-any-key line.
			if(screenState == 3)
				loseOrWin = "你输了！";
			else if(screenState == 4)
				loseOrWin = "你赢了！";
			else
				loseOrWin = "练习结束！";
			g1.drawString(loseOrWin, boardX + panelWidth / 2, boardY + panelHeight / 2, 17);
			g1.drawString("任意键继续...", boardX + panelWidth / 2, g1.getFont().getHeight() + 2 + boardY + panelHeight / 2, 17);
			return;
		}
		catch(Exception ex)
		{
			return;
		}
	}

	//
	// find connection
	//

	public int[] findPath(int startX, int startY, int targetX, int targetY)
	{
		// Returns null when the two cells cannot be joined, and otherwise {col, row, col, row} of
		// up to two bend points, with −1 in unused entries. Tile kinds are not compared here;
		// callers do that.
		int[] posi = new int[4];
		posi[0] = -1;
		posi[1] = -1;
		posi[2] = -1;
		posi[3] = -1;
		// A cell cannot pair with itself. Adjacent cells join with no bends, so all four entries
		// stay −1.
		if(startX == targetX && startY == targetY)
			return null;

		// 相邻直接可连
		if(startX + 1 == targetX && startY == targetY)
			return posi;
		if(startX - 1 == targetX && startY == targetY)
			return posi;
		if(startX == targetX && startY + 1 == targetY)
			return posi;
		if(startX == targetX && startY - 1 == targetY)
			return posi;

		// 经过某一基准行的横线连通
		if(startX != targetX)
			for(int i1 = 0; i1 < rows; i1++)
			{
				// Each row i1 is tried in turn as the horizontal channel, starting from row 0, and
				// the first clear one is returned rather than the shortest route; channels never
				// leave the grid. Both tiles need a clear vertical run to the channel, and the
				// channel must be clear between their columns.
				int startGap = Math.abs(startY - i1);// 源与基准距离
				int targetGap = Math.abs(targetY - i1);// 目标与基准距离
				int xGap = Math.abs(startX - targetX);
				boolean flag1 = true;

				// 源列扫描
				for(int i2 = 0; i2 < startGap; i2++)
				{
					// Scans from the channel row toward the tile and stops before the tile itself:
					// for example, startY 5 with i1 2 checks rows 2, 3 and 4 of column startX.
					if(startY > i1)
					{
						if(grid[i1 + i2][startX] != -1)
						{
							flag1 = false;// 有障碍物
							break;
						}
					}
					else if(grid[i1 - i2][startX] != -1)
					{
						flag1 = false;
						break;
					}
				}
				if(!flag1)
					continue;

				// 目标列扫描
				for(int i3 = 0; i3 < targetGap; i3++)
				{
					if(targetY > i1)
					{
						if(grid[i1 + i3][targetX] != -1)
						{
							flag1 = false;
							break;
						}
					}
					else if(grid[i1 - i3][targetX] != -1)
					{
						flag1 = false;
						break;
					}
				}
				if(!flag1)
					continue;

				// 基准行扫描
				for(int i4 = 0; i4 < xGap; i4++)
				{
					if(startX > targetX)
					{
						// Checks from the smaller column up to just before the larger one,
						// skipping the first cell when it is the tile itself, that is, when the
						// channel is that tile's row. The cell at the larger end is either the
						// other tile or was already covered by its column scan.
						if((targetY != i1 || i4 != 0) && grid[i1][targetX + i4] != -1)
						{
							flag1 = false;
							break;
						}
					}
					else if((startY != i1 || i4 != 0) && grid[i1][startX + i4] != -1)
					{
						flag1 = false;
						break;
					}
				}
				if(!flag1)
					continue;

				// A channel equal to both rows is a straight line with no bends. A channel equal
				// to one tile's row gives one bend, at the other tile's column. Otherwise there
				// are two bends on the channel, listed by column. Example: start (1,4) and target
				// (5,2) joined through row 4 give the single bend (5,4).
				if(i1 != startY || i1 != targetY)
				{
					if(i1 == startY)
					{
						posi[0] = targetX;
						posi[1] = i1;
					}
					else if(i1 == targetY)
					{
						posi[0] = startX;
						posi[1] = i1;
					}
					else
					{
						posi[0] = Math.min(startX, targetX);
						posi[1] = i1;
						posi[2] = Math.max(startX, targetX);
						posi[3] = i1;
					}
				}
				return posi;
			}

		// 经过某一基准列的竖线连通
		if(startY != targetY)
			for(int i1 = 0; i1 < cols; i1++)
			{
				// Same search with each column as a vertical channel, reached only when no row
				// channel worked and the rows differ.
				int startGap = Math.abs(startX - i1);
				int targetGap = Math.abs(targetX - i1);
				int yGap = Math.abs(startY - targetY);
				boolean flag1 = true;

				for(int i2 = 0; i2 < startGap; i2++)
				{
					if(startX > i1)
					{
						if(grid[startY][i1 + i2] != -1)
						{
							flag1 = false;
							break;
						}
					}
					else if(grid[startY][i1 - i2] != -1)
					{
						flag1 = false;
						break;
					}
				}
				if(!flag1)
					continue;

				for(int i3 = 0; i3 < targetGap; i3++)
				{
					if(targetX > i1)
					{
						if(grid[targetY][i1 + i3] != -1)
						{
							flag1 = false;
							break;
						}
					}
					else if(grid[targetY][i1 - i3] != -1)
					{
						flag1 = false;
						break;
					}
				}
				if(!flag1)
					continue;

				for(int i4 = 0; i4 < yGap; i4++)
				{
					if(startY > targetY)
					{
						if((targetX != i1 || i4 != 0) && grid[targetY + i4][i1] != -1)
						{
							flag1 = false;
							break;
						}
					}
					else if((startX != i1 || i4 != 0) && grid[startY + i4][i1] != -1)
					{
						flag1 = false;
						break;
					}
				}
				if(!flag1)
					continue;

				// Column results mirror the row case: one bend at (startX, targetY) or (targetX,
				// startY), or two bends in the channel column at the smaller and larger row.
				if(i1 != startX || i1 != targetX)
				{
					if(i1 == startX)
					{
						posi[0] = startX;
						posi[1] = targetY;
					}
					else if(i1 == targetX)
					{
						posi[0] = targetX;
						posi[1] = startY;
					}
					else
					{
						posi[0] = i1;
						posi[1] = Math.min(startY, targetY);
						posi[2] = i1;
						posi[3] = Math.max(startY, targetY);
					}
				}
				return posi;
			}
		return null;
	}

	private final void activateEffects()
	{
		// Runs only while playing. While any effect is active nothing new starts, so queued kinds
		// 0 to 4 run one at a time, in queue order.
		if(screenState != 0)
			return;
		for(int i = 0; i < effects.size(); i++)
			if(((LinkEffect) effects.elementAt(i)).activated)
				return;

		int i = 0;
		do
		{
			if(i >= effects.size())
				break;
			LinkEffect effect;
			if((effect = (LinkEffect) effects.elementAt(i)).kind != 5)
			{
				// Starts the first effect that is not a kind-5 line. delayTicks is reset so the
				// effect waits about 16 ticks; a wait effect also sets pauseTicks to 50, which
				// does not block input until showWait lowers it.
				delayTicks = 15;
				if(effect.kind == 4)
					pauseTicks = 50;
				effect.activated = true;
				break;
			}
			i++;
		}
		while(true);
	}

	private final void applyServerState(Message msg)
	{
		// loadLevel runs first: it rebuilds grid from "map", reallocates scores and restarts the
		// timer. The fields below then overwrite that fresh state.
		loadLevel(msg);
		clientState = msg.getInt("CurClientState");
		msg.getInt("CurwhosTurn");
		String map;
		// mapArr uses the same row and cell format, but its raw values replace validCells without
		// being reduced to 0 or 1.
		if((map = msg.getString("mapArr")) != null && map.indexOf(';') > 0)
		{
			Vector map2;
			if((map2 = GameBase.split(map, ',')) != null)
			{
				for(int i = 0; i < map2.size(); i++)
				{
					Vector gridLayout2;
					if((gridLayout2 = GameBase.split((String) map2.elementAt(i), ';')) != null)
						for(int j = 0; j < gridLayout2.size(); j++)
							validCells[i][j] = GameBase.toInt((String) gridLayout2.elementAt(j));

				}

			}
		}
		String scoreText;
		Vector scores0;
		// Scores arrive as a ';' list indexed by seat.
		if((scoreText = msg.getString("score")) != null && scoreText.indexOf(';') > 0)
		{
			if((scores0 = GameBase.split(scoreText, ';')) != null)
				for(int i = 0; i < scores0.size(); i++)
					scores[i] = GameBase.toInt((String) scores0.elementAt(i));

		}
		mySeat = msg.getInt("myTurn");
		GameBase.refresh();
	}
}
