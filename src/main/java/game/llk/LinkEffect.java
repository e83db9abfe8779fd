/*
 * Holds one queued board effect for LinkBoard, with kind picking the behaviour. Kind 0 flashes a
 * line between a pair that could be matched, 1 reshuffles the tiles, 2 clears a matchable pair, 3
 * adds a new pair, 4 shows a wait image while board input is blocked, and 5 animates the line and
 * break-up of a pair just cleared. drawBoard calls the method for the kind once per frame, and
 * each method removes its effect from LinkBoard.effects when done. Kinds 0 to 4 first play
 * drawFlash for several frames, and every kind works directly on LinkBoard's static state.
 */
package game.llk;

import javax.microedition.lcdui.Graphics;

import core.App;
import core.GameBase;

// 特效

final class LinkEffect
{

	/**
	 * Every effect starts at step 0 with flashing on; the methods for kinds 0 to 4 check flashing,
	 * while animateMatch ignores it.
	 */
	public LinkEffect(LinkBoard lb)
	{
		this.lb = lb;
		step = 0;
		flashTicks = 0;
		flashing = true;
	}

	/**
	 * Kind 0 finds a pair that could be matched and draws the line between them in ten-step cycles
	 * up to step 29. Each cycle builds the line segment by segment, blinks it with frames around
	 * both cells during steps 3 to 6, and draws nothing during steps 7 to 9.
	 */
	public void animateLink(Graphics g)
	{
		if(flashing)
		{
			drawFlash(g);
			return;
		}
		// Stops early once both cells are empty, for instance after the player matches them.
		if(step != 0 && LinkBoard.grid[fromRow][fromCol] < 0 && LinkBoard.grid[toRow][toCol] < 0)
		{
			LinkBoard.effects.removeElement(this);
			return;
		}
		// path holds the bend array that findMatchPath stored on success. The bends are ordered
		// from the first cell by the same rule as a player's match.
		if(step == 0)
		{
			int link[] = findMatchPath();
			if(link == null)
			{
				LinkBoard.effects.removeElement(this);
				return;
			}
			if(path == null)
			{
				LinkBoard.effects.removeElement(this);
				return;
			}
			fromCol = link[0];
			fromRow = link[1];
			toCol = link[2];
			toRow = link[3];
			if(link[0] == path[0] || link[1] == path[1])
			{
				bend1Col = path[0];
				bend1Row = path[1];
				bend2Col = path[2];
				bend2Row = path[3];
			}
			else
			{
				bend1Col = path[2];
				bend1Row = path[3];
				bend2Col = path[0];
				bend2Row = path[1];
			}
		}
		// Straight and one-bend lines skip ahead: adding 3 at step 0, or 2 at step 1, plus the
		// increment at the end, lands on step 4 of the cycle, a blinking step.
		if(step % 10 == 0)
		{
			if(bend1Col >= 0)
			{
				drawSegment(fromCol, fromRow, bend1Col, bend1Row, g, 0);
			}
			else
			{
				drawSegment(fromCol, fromRow, toCol, toRow, g, 3);
				step += 3;
			}
		}
		else if(step % 10 == 1)
		{
			drawSegment(fromCol, fromRow, bend1Col, bend1Row, g, 0);
			if(bend2Col >= 0)
			{
				drawSegment(bend1Col, bend1Row, bend2Col, bend2Row, g, 1);
			}
			else
			{
				drawSegment(bend1Col, bend1Row, toCol, toRow, g, 2);
				step += 2;
			}
		}
		else if(step % 10 == 2)
		{
			drawSegment(fromCol, fromRow, bend1Col, bend1Row, g, 0);
			drawSegment(bend1Col, bend1Row, bend2Col, bend2Row, g, 1);
			drawSegment(bend2Col, bend2Row, toCol, toRow, g, 2);
		}
		else if(step % 10 <= 6)
		{
			// The colour cycles cyan, black, magenta by step % 3, so the line and the cell frames
			// flicker.
			if(step % 3 == 0)
				g.setColor(0xffff);
			else if(step % 3 == 1)
				g.setColor(0);
			else if(step % 3 == 2)
				g.setColor(0xff00ff);
			if(bend1Col >= 0)
				drawSegment(fromCol, fromRow, bend1Col, bend1Row, g, 0);
			else
				drawSegment(fromCol, fromRow, toCol, toRow, g, 3);
			if(bend2Col >= 0)
				drawSegment(bend1Col, bend1Row, bend2Col, bend2Row, g, 1);
			else
				drawSegment(bend1Col, bend1Row, toCol, toRow, g, 2);
			if(bend2Col >= 0)
				drawSegment(bend2Col, bend2Row, toCol, toRow, g, 2);
			g.drawRect(lb.boardX + fromCol * LinkBoard.cellWidth, lb.boardY + fromRow * LinkBoard.cellHeight, LinkBoard.cellWidth - 1, LinkBoard.cellHeight - 1);
			g.drawRect(lb.boardX + toCol * LinkBoard.cellWidth, lb.boardY + toRow * LinkBoard.cellHeight, LinkBoard.cellWidth - 1, LinkBoard.cellHeight - 1);
		}
		// Removal happens at step 29, at the end of the third cycle.
		if(step >= 29)
			LinkBoard.effects.removeElement(this);
		step++;
	}

	public void shuffleBoard(Graphics g)
	{
		if(flashing)
		{
			drawFlash(g);
			return;
		}
		// Counts the occupied cells so temp can hold each tile's kind, row and column; the grid
		// cells are emptied as they are collected.
		int n = 0;
		for(int i = 0; i < LinkBoard.rows; i++)
		{
			for(int j = 0; j < LinkBoard.cols; j++)
				if(LinkBoard.grid[i][j] != -1)
					n++;

		}

		int temp[][] = new int[n][3];
		int cnt = 0;
		for(int i = 0; i < LinkBoard.rows; i++)
		{
			for(int j = 0; j < LinkBoard.cols; j++)
				if(LinkBoard.grid[i][j] != -1)
				{
					temp[cnt][0] = LinkBoard.grid[i][j];
					temp[cnt][1] = i;
					temp[cnt][2] = j;
					LinkBoard.grid[i][j] = -1;
					cnt++;
				}

		}

		// Each round swaps the kinds of the last entry and a random one, itself included, removes
		// both, and steps i down by two, or by one when the tile stayed where it was.
		int i = temp.length - 1;
		do
		{
			if(i < 0 || temp[i][0] == -1)
				break;
			// Every position is written exactly once and kinds are only exchanged, so the count of
			// each kind stays the same. Example with three tiles: i = 2 and r = 0 swap the kinds
			// of entries 0 and 2 and drop entry 0, leaving i at 0. The remaining tile then keeps
			// its own kind with r = 0.
			int r = Math.abs(LinkBoard.rng.nextInt()) % (i + 1);
			LinkBoard.grid[temp[i][1]][temp[i][2]] = temp[r][0];
			LinkBoard.grid[temp[r][1]][temp[r][2]] = temp[i][0];
			for(int j = r; j < i; j++)
			{
				temp[j][0] = temp[j + 1][0];
				temp[j][1] = temp[j + 1][1];
				temp[j][2] = temp[j + 1][2];
			}

			if(r < i)
				i--;
			i--;
		}
		while(true);
		// The whole shuffle finishes within one frame.
		LinkBoard.effects.removeElement(this);
		temp = null;
	}

	public void removePair(Graphics g)
	{
		if(flashing)
		{
			drawFlash(g);
			return;
		}
		int link[];
		// Kind 2 clears the first matchable pair that findMatchPath finds, queues a kind-5 line
		// for it and reports it through sendMove like a player's match. It leaves the streak
		// unchanged.
		if((link = findMatchPath()) == null)
		{
			LinkBoard.effects.removeElement(this);
			return;
		}
		if(path == null)
		{
			LinkBoard.effects.removeElement(this);
			return;
		}
		LinkBoard.grid[link[1]][link[0]] = -1;
		LinkBoard.grid[link[3]][link[2]] = -1;
		LinkEffect eff = new LinkEffect(lb);
		eff.kind = 5;
		eff.fromCol = link[0];
		eff.fromRow = link[1];
		eff.toCol = link[2];
		eff.toRow = link[3];
		// Bends are ordered from the first cell, as for a player's match.
		if(link[0] == path[0] || link[1] == path[1])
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
		LinkBoard.effects.addElement(eff);
		LinkBoard.effects.removeElement(this);
		String m = eff.fromRow + "," + eff.fromCol + ";" + eff.toRow + "," + eff.toCol;
		lb.sendMove(m);
	}

	public void spawnPairs(Graphics g)
	{
		if(flashing)
		{
			drawFlash(g);
			return;
		}
		// Kind 3 picks a new kind from 5 to 20: never an item tile (0 to 4), and within the 21
		// entries of spriteImgs.
		int kind = 5 + Math.abs(LinkBoard.rng.nextInt()) % 16;
		int temp[][] = new int[LinkBoard.cols * LinkBoard.rows][2];
		int n = 0;
		// Collects the empty cells that belong to the map.
		for(int i = 0; i < LinkBoard.rows; i++)
		{
			for(int j = 0; j < LinkBoard.cols; j++)
				if(LinkBoard.validCells[i][j] == 1 && LinkBoard.grid[i][j] == -1)
				{
					temp[n][0] = i;
					temp[n][1] = j;
					n++;
				}

		}

		// With no free map cell, the effect just ends.
		if(n == 0)
		{
			LinkBoard.effects.removeElement(this);
			return;
		}
		int idx1;
		int idx2;
		// Draws random picks until the two cells differ.
		do
		{
			idx1 = Math.abs(LinkBoard.rng.nextInt()) % n;
			idx2 = Math.abs(LinkBoard.rng.nextInt()) % n;
		}
		while(idx1 == idx2);
		LinkBoard.grid[temp[idx1][0]][temp[idx1][1]] = kind;
		LinkBoard.grid[temp[idx2][0]][temp[idx2][1]] = kind;
		temp = null;
		LinkBoard.effects.removeElement(this);
		// Reports the new cleared percentage without any move text.
		lb.sendMove(null);
	}

	public void showWait(Graphics g)
	{
		if(flashing)
		{
			drawFlash(g);
			return;
		}
		// Kind 4 lowers pauseTicks once per drawn frame and draws waitImg over the board.
		// LinkBoard blocks board input while pauseTicks is between 1 and 49, and the effect ends
		// when it reaches 0.
		LinkBoard.pauseTicks--;
		int offsetY = (LinkBoard.panelHeight - LinkBoard.menuHeight - LinkBoard.waitImg.getHeight()) / 2;
		g.drawImage(LinkBoard.waitImg, lb.panelX + (LinkBoard.panelWidth - LinkBoard.waitImg.getWidth()) / 2, lb.boardY + offsetY, 20);
		if(LinkBoard.pauseTicks <= 0)
			LinkBoard.effects.removeElement(this);
	}

	/**
	 * Kind 5 builds the line over steps 0 to 2, then blinks it while the four disImg frames play
	 * on both cells during steps 4 to 7, after which the effect removes itself. Adjacent or
	 * straight pairs, and one-bend pairs after step 1, jump to step 3, which the increment turns
	 * into 4. With two bends, step 3 blinks the line without a frame.
	 */
	public void animateMatch(Graphics g)
	{
		g.setColor(0xffff);
		if(step == 0)
			if(fromCol + 1 == toCol && fromRow == toRow || fromCol - 1 == toCol && fromRow == toRow || fromCol == toCol && fromRow - 1 == toRow || fromCol == toCol && fromRow + 1 == toRow)
				step = 3;
			else if(bend1Col >= 0)
				drawSegment(fromCol, fromRow, bend1Col, bend1Row, g, 0);
			else
			{
				drawSegment(fromCol, fromRow, toCol, toRow, g, 3);
				step = 3;
			}
		else if(step == 1)
		{
			drawSegment(fromCol, fromRow, bend1Col, bend1Row, g, 0);
			if(bend2Col >= 0)
				drawSegment(bend1Col, bend1Row, bend2Col, bend2Row, g, 1);
			else
			{
				drawSegment(bend1Col, bend1Row, toCol, toRow, g, 2);
				step = 3;
			}
		}
		else if(step == 2)
		{
			drawSegment(fromCol, fromRow, bend1Col, bend1Row, g, 0);
			drawSegment(bend1Col, bend1Row, bend2Col, bend2Row, g, 1);
			drawSegment(bend2Col, bend2Row, toCol, toRow, g, 2);
		}
		else if(step >= 3)
		{
			if(step % 3 == 0)
				g.setColor(0xffff);
			else if(step % 3 == 1)
				g.setColor(0);
			else if(step % 3 == 2)
				g.setColor(0xff00ff);
			if(bend1Col >= 0)
				drawSegment(fromCol, fromRow, bend1Col, bend1Row, g, 0);
			else
				drawSegment(fromCol, fromRow, toCol, toRow, g, 3);
			if(bend2Col >= 0)
				drawSegment(bend1Col, bend1Row, bend2Col, bend2Row, g, 1);
			else
				drawSegment(bend1Col, bend1Row, toCol, toRow, g, 2);
			if(bend2Col >= 0)
				drawSegment(bend2Col, bend2Row, toCol, toRow, g, 2);
			drawFlashTile(g, fromCol, fromRow, step - 4);
			drawFlashTile(g, toCol, toRow, step - 4);
		}
		if(step >= 7)
			LinkBoard.effects.removeElement(this);
		step++;
	}

	private final void drawFlash(Graphics g)
	{
		// Counts calls and draws the item icon only on odd counts, so it blinks. On the ninth call
		// flashing ends and a sound plays, and the owning effect does its work from the next frame
		// on.
		flashTicks++;
		if(flashTicks % 2 == 0)
			return;
		GameBase.drawImageFrame(g, LinkBoard.magicImg, lb.boardX + LinkBoard.cellWidth / 2, lb.boardY + LinkBoard.cellHeight / 2, 5, 1, kind, 0);
		if(flashTicks > 8)
		{
			flashing = false;
			App.playSound(0);
		}
	}

	private final void drawFlashTile(Graphics g, int col, int row, int step)
	{
		// disImg is a strip of four frames side by side. The clip shows one frame centred in the
		// cell, and step picks the frame by shifting the strip left; for example, step 2 draws the
		// strip at sx − 2 × frame width. Steps outside 0 to 3 draw nothing.
		if(step >= 4 || step < 0)
			return;
		int piecewidth = LinkBoard.disImg.getWidth() / 4;
		int pieceheight = LinkBoard.disImg.getHeight();
		int sx = lb.boardX + col * LinkBoard.cellWidth + (LinkBoard.cellWidth - piecewidth) / 2;
		int sy = lb.boardY + row * LinkBoard.cellHeight + (LinkBoard.cellHeight - pieceheight) / 2;
		g.setClip(sx, sy, piecewidth, pieceheight);
		g.drawImage(LinkBoard.disImg, sx - step * piecewidth, sy, 20);
		// Resets the clip to the full screen so later drawing is not cut off.
		g.setClip(0, 0, LinkBoard.screenWidth, LinkBoard.screenHeight);
	}

	private final void drawSegment(int sc, int sr, int ec, int er, Graphics g, int num)
	{
		// Lines run only horizontally or vertically, and zero-length legs are skipped. num 0 is
		// the first leg, from the start tile's edge facing the bend to the bend cell's centre; 1
		// is the middle leg, centre to centre; 2 is the last leg, from the bend's centre to the
		// target tile's near edge; 3 is a direct line, edge to edge. Example: num 0 from column 2
		// to column 5 on one row runs from boardX + 54 to boardX + 99.
		if(sc == ec && sr == er)
			return;
		if(num == 0 && sr == er && ec > sc)
		{
			g.drawLine(sc * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth, sr * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2, ec * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2,
					er * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2);
			return;
		}
		if(num == 0 && sr == er && ec < sc)
		{
			g.drawLine(sc * LinkBoard.cellWidth + lb.boardX, sr * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2, ec * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2,
					er * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2);
			return;
		}
		if(num == 0 && sc == ec && er > sr)
		{
			g.drawLine(sc * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2, sr * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight, ec * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2,
					er * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2);
			return;
		}
		if(num == 0 && sc == ec && er < sr)
		{
			g.drawLine(sc * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2, sr * LinkBoard.cellHeight + lb.boardY, ec * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2,
					er * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2);
			return;
		}
		if(num == 1)
		{
			g.drawLine(sc * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2, sr * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2, ec * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2,
					er * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2);
			return;
		}
		if(num == 2 && sr == er && ec > sc)
		{
			g.drawLine(sc * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2, sr * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2, ec * LinkBoard.cellWidth + lb.boardX,
					er * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2);
			return;
		}
		if(num == 2 && sr == er && ec < sc)
		{
			g.drawLine(sc * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2, sr * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2, ec * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth,
					er * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2);
			return;
		}
		if(num == 2 && sc == ec && er > sr)
		{
			g.drawLine(sc * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2, sr * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2, ec * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2,
					er * LinkBoard.cellHeight + lb.boardY);
			return;
		}
		if(num == 2 && sc == ec && er < sr)
		{
			g.drawLine(sc * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2, sr * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2, ec * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2,
					er * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight);
			return;
		}
		if(num == 3 && sr == er && ec > sc)
		{
			g.drawLine(sc * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth, sr * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2, ec * LinkBoard.cellWidth + lb.boardX,
					er * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2);
			return;
		}
		if(num == 3 && sr == er && ec < sc)
		{
			g.drawLine(sc * LinkBoard.cellWidth + lb.boardX, sr * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2, ec * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth,
					er * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight / 2);
			return;
		}
		if(num == 3 && sc == ec && er > sr)
		{
			g.drawLine(sc * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2, sr * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight, ec * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2,
					er * LinkBoard.cellHeight + lb.boardY);
			return;
		}
		if(num == 3 && sc == ec && er < sr)
			g.drawLine(sc * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2, sr * LinkBoard.cellHeight + lb.boardY, ec * LinkBoard.cellWidth + lb.boardX + LinkBoard.cellWidth / 2,
					er * LinkBoard.cellHeight + lb.boardY + LinkBoard.cellHeight);
	}

	final int[] findMatchPath()
	{
		// Lists every occupied cell in row-major order with its kind; unused entries keep kind −1,
		// which ends the outer loop.
		int temp[][] = new int[LinkBoard.rows * LinkBoard.cols][3];
		for(int i = 0; i < LinkBoard.rows * LinkBoard.cols; i++)
			temp[i][0] = -1;

		int cnt = 0;
		for(int i = 0; i < LinkBoard.rows; i++)
		{
			for(int j = 0; j < LinkBoard.cols; j++)
				if(LinkBoard.grid[i][j] != -1)
				{
					temp[cnt][0] = LinkBoard.grid[i][j];
					temp[cnt][1] = i;
					temp[cnt][2] = j;
					cnt++;
				}

		}

		// Tries each later tile of the same kind with findPath, and the first joinable pair wins.
		// The result is {col1, row1, col2, row2}, and the pair's bends go to path.
		for(int i = 0; i < temp.length && temp[i][0] != -1; i++)
		{
			for(int j = i + 1; j < temp.length; j++)
			{
				if(temp[i][0] != temp[j][0])
					continue;
				int link[];
				if((link = lb.findPath(temp[i][2], temp[i][1], temp[j][2], temp[j][1])) == null)
					continue;
				path = link;
				link = new int[4];
				link[0] = temp[i][2];
				link[1] = temp[i][1];
				link[2] = temp[j][2];
				link[3] = temp[j][1];
				return link;
			}

		}

		return null;
	}

	/**
	 * Grid cells of the pair's two ends, given as column and row.
	 */
	public int fromCol;
	public int fromRow;
	public int toCol;
	public int toRow;
	/**
	 * Bend points in route order from the from cell; −1 when unused.
	 */
	public int bend1Col;
	public int bend1Row;
	public int bend2Col;
	public int bend2Row;
	/**
	 * Set by LinkBoard.activateEffects; kinds 0 to 4 do nothing until it is true.
	 */
	public boolean activated;
	private final LinkBoard lb;
	/**
	 * Chooses the behaviour, 0 to 5; for kinds 0 to 4 it is also the icon frame drawFlash shows.
	 */
	public int kind;
	/**
	 * Frame counter for the line animations.
	 */
	public int step;
	/**
	 * State for drawFlash: the number of calls so far, and whether the flash is still playing.
	 */
	public int flashTicks;
	public boolean flashing;
	/**
	 * Bends of the last pair that findMatchPath returned.
	 */
	public int path[];
}
