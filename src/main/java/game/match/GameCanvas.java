/*
 * Drives one match round on screen. The constructor starts a worker thread that waits while paused
 * and otherwise runs board.update and a repaint about every 50 ms. Server messages load settings
 * and scores into the board, set clientState and resume the loop. Scores and granted items also
 * arrive by message. Key and pointer input goes to the board, except on the win (-103) and lose
 * (-104) screens, where any key returns to state -4. render picks the view by clientState and
 * pauses the loop while a result is shown. releaseResources ends the thread by clearing running
 * and waking it.
 */
package game.match;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import core.App;
import core.GameBase;
import core.Message;
import core.Room;

/**
游戏关卡实现类
**/

public final class GameCanvas extends GameBase implements Runnable {
	Thread worker;         //异步执行线程
  boolean running;       //主循环是否继续执行
  /**
   * Starting true makes the worker started in the constructor wait until loadSettings resumes it.
   */
  boolean paused = true; //是否暂停线程
	Board board;           //游戏主对象
	/**
	 * Static, so it is shared by every instance; tick advances it.
	 */
	static int frame = 0;  //轮换计数，按玩家数取模
	int tickCount = 0;	   //时间计数器

	public GameCanvas() {
		// For game.match.GameCanvas this yields "/game/match/images/".
		imagePath = "/" + getClass().getName().substring(0, getClass().getName().lastIndexOf('.')).replace('.', '/') + "/images/"; //获取图片存放路径
		running = true; //游戏开始时，动画执行线程活动
		// The board must exist before the thread starts, because run calls board.update.
		board = new Board(this); //创建游戏主对象
		(worker = new Thread(this)).start(); //启动动画执行线程
	}

	/**
	进入关卡时初始化设定，包括格机道具信息，关卡限定时间，开始关卡
	参数：开始关卡所使用的消息
	**/
	public final void loadSettings(Message msg) {
    timeLimit = 30 * 60; // 设定关卡限定时间
    String headValue = msg.getString("HeadValue"); //地图头
    if (headValue != null) {
      // Rows are split on ',' and entries on ';', each cut to a byte, e.g. "1;2,3" sets [0][0]=1,
      // [0][1]=2 and [1][0]=3; entries beyond the array bounds are ignored.
      Vector headVe = split(headValue, ','); //一行一行的格机信息
      if (headVe != null) {
        for (int i = 0; i < headVe.size() && i < board.headValues.length; i++) {
          Vector tmp = split((String) headVe.elementAt(i), ';'); //一个一个的格机信息
          if (tmp != null) {
            for (int j = 0; j < tmp.size() && j < board.headValues[i].length; j++) {
              board.headValues[i][j] = (byte) toInt((String) tmp.elementAt(j));
            }
          }
        }
      }
    }
    String daoJuVector = msg.getString("DaoJuVector"); //道具信息
    // Emptied even when the field is absent, so a message without it leaves the board with no
    // items.
    board.items.removeAllElements();
    if (daoJuVector != null) {
      Vector djVector = split(daoJuVector, ',');
      if (djVector != null) {
        for (int i = 0; i < djVector.size(); i++) {
          String tmpDJ = (String) djVector.elementAt(i);
          Vector tmpvector = split(tmpDJ, ';');
          // Entries with fewer than four fields are skipped; the fourth field is true only when it
          // is exactly "1", as in "2;0;5;1".
          if (tmpvector == null || tmpvector.size() < 4) continue;
          Item item = new Item((byte) toInt((String) tmpvector.elementAt(0)),
                                 (byte) toInt((String) tmpvector.elementAt(1)),
                                 (byte) toInt((String) tmpvector.elementAt(2)),
                                 "1".equals(tmpvector.elementAt(3)));
          board.items.addElement(item);
        }
      }
    }
    String daoJuToDaoJuLan = msg.getString("DaoJuToDaoJuLan");
    if (daoJuToDaoJuLan != null) {
      Vector bar = split(daoJuToDaoJuLan, ';');
      if (bar != null) {
        // Slots that the list does not reach keep their previous values.
        for (int i = 0; i < bar.size() && i < board.itemBar.length; i++) {
          board.itemBar[i] = (byte) toInt((String) bar.elementAt(i));
        }
      }
    }
		// Runs only after all three fields have been parsed.
		board.applySettings();
		clientState = 900; //游戏开始
		resumeLoop(this); //恢复线程执行
	}

	public final void pause() {
    paused = true;
  }

  /**
   * Callers must pass this canvas: notify() acts on this, and Java throws
   * IllegalMonitorStateException unless this monitor is held; every call here passes this.
   */
  public final void resumeLoop(GameCanvas gameCan) {
    synchronized (gameCan) {
      paused = false;
      notify();
    }
  }

	/**
	执行游戏的主循环
	**/
	public final void run() {
		long t1,t2,tf;
		// A frame that takes 20 ms then sleeps 30 ms; one that takes 50 ms or more goes on at
		// once.
		long interval = 50;
		while (running) {
      // While paused the thread blocks on this canvas's monitor until resumeLoop notifies it;
      // paused is read again under the monitor, so a resume that comes first is not missed.
      if (paused) {
        synchronized (this) {
          try {if (paused) wait();
          } catch (InterruptedException ie) {System.out.println(ie.getMessage());}
        }
      }
			t1 = System.currentTimeMillis(); //本次开始执行的时间
      board.update(); //运行游戏主循环
      refresh(); //刷新画面
			t2 = System.currentTimeMillis(); //本次执行结束的时间
			tf = t2-t1;
			if (tf < interval) { //减去执行所花的时间
				try { Thread.sleep(interval - tf);} catch (InterruptedException ie) {}
			}
		}
	}

	/**
	处理按下事件
	**/
	public final void onKeyPressed(int keyCode, int gameAction) {
    if(clientState == -103 || clientState == -104) { //关卡成功或失败
      clientState = -4; //显示等待加入游戏界面
      App.playSound(2); //播放音效
      refresh();
      return;
    }
    board.keyPressed(keyCode, gameAction);
	}

	/**
	处理点击事件：等待界面的按钮离开，结果界面同按键
	**/
	public final void onPointerPressed(int x, int y) {
		// In the waiting state (-2) only a tap on the button counts; on a result screen any tap
		// acts as a key press.
		if (clientState == -2 && hitTest(x, y, buttonX, buttonY, buttonWidth, buttonHeight)) pressButton();
		else if (clientState == -103 || clientState == -104) onKeyPressed(0, 0);
	}

	public final void reset() {
		board.reset();
	}

	public final void releaseResources() {
		running = false; //结束主循环
		// The wake-up lets a paused worker leave its wait; it runs one more update and repaint
		// before it sees running is false.
		resumeLoop(this);
	}

	public final void render(Graphics g) {
		if (clientState == -2) { //状态值
      board.paintWaiting(g);
      drawStatus(g);
    }
		else if (clientState == -104 || clientState == -103) { //成功和失败
			// The worker finishes its current frame and then waits at the top of the loop until
			// resumed.
			pause(); //显示结果界面时，暂停线程
			drawResultBanner(g);
		}
    else board.paint(g); //游戏正式开始（不包括开始之前计数）
	}

	/**
	游戏成功或失败结果提示
	**/
	final void drawResultBanner(Graphics g) {
		g.setFont(Font.getDefaultFont());
		String text = "";
		if (clientState == -103) text = "恭喜，您赢了";
		if (clientState == -104) text = "您输了，请加油";
		g.setColor(0x000000);
		g.fillRect(0, 0, App.screenWidth, App.screenHeight);
		g.setColor(0xff0000);
		g.drawString(text, App.screenWidth / 2, App.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
		// Touch devices show a label in the bottom-right corner instead of the key hint.
		if (App.touchEnabled) {
			g.drawString("开始", App.screenWidth - 3, App.screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
			return;
		}
		g.drawString("任意键继续...", App.screenWidth / 2, g.getFont().getHeight() + 2 + App.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
	}

	final void drawStatus(Graphics g) {
		// The panel adds 2 px of padding on each side of the status text and is centred on screen.
		int w = g.getFont().stringWidth(statusText) + 4;
		int h = g.getFont().getHeight() + 4;
		int x = (App.screenWidth - w) / 2;
		int y = (App.screenHeight - h) / 2;
		drawPanel(g, x, y, w, h);
		g.setColor(0x000000);
		g.drawString(statusText, x +2, y +2, Graphics.TOP | Graphics.LEFT);
		if (App.touchEnabled) {
			g.drawImage(buttonImage, buttonX, buttonY, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < Room.playerCount; i++) drawPlayer(g, i);
	}

	/**
	恢复状态时重新载入设定
	**/
	protected final void loadLevel(Message msg) {
		loadSettings(msg);
	}

	public final void onMessage(Message msg) {
		int msgID = msg.getType();
		switch (msgID) {
			case 25: //进入游戏房间的数据
				handleServerState(msg);
				break;
			case 366: //游戏是否结束
        // The score is applied for every result; only 1 (win) and 2 (loss) show the result and
        // change state.
        int turn = msg.getInt("turn");
        int score = msg.getInt("score");
        int result = msg.getInt("result");
        applyScore(turn, score); //取得得分数
        if (result == 1) {
          showResult(msg);
          clientState = -103; //恭喜，您赢了
          return;
        }
        if (result == 2) {
          showResult(msg);
          clientState = -104; //您输了，请加油
          return;
        }
				break;
			case 367: //道具信息
        String daoJuType = msg.getString("daojutype"); //道具类型
        // A missing or non-numeric type throws NumberFormatException from Byte.parseByte.
        board.addItem(Byte.parseByte(daoJuType));
				break;
      default:
		}
	}

  private final void applyScore(int turn, int score) {
    board.setScore(turn, score);
  }

	public final void tick() {
		// frame moves every third tick, so with 4 players it cycles 0..3 and changes every 3
		// ticks; tickCount is reset past 10000.
		if (++tickCount % 3 == 0) frame = (frame + 1) % Room.playerCount;
		if (tickCount > 10000) tickCount = 0;
	}

	public final void drawPlayer(Graphics g, int index) {
		if (index < 0) return;
		if (seatIds[index] < 0) return;
		int x = 0, y = 0;
		// With two players the own seat sits bottom-centre and the other top-centre; with four,
		// seats 1, 2 and 3 go left, top and right, and seat 0 is placed by mySeat. Other player
		// counts leave x and y at 0.
		if (Room.playerCount == 2) {
			if (index == mySeat) {
				x = (App.screenWidth - avatarSheetWidth / 8) / 2;
				y = App.screenHeight - avatarHeight - 15;
			} else {
				x = (App.screenWidth - avatarSheetWidth / 8) / 2;
				y = 3;
			}
		}
		else if (Room.playerCount == 4) {
			if (index == mySeat) {
				x = (App.screenWidth - avatarSheetWidth / 8) / 2;
				y = App.screenHeight - avatarHeight - 15;
			}
			else if (index == 0) {
				if (mySeat == 0) {
					x = (App.screenWidth - avatarSheetWidth / 8) / 2;
					y = App.screenHeight - avatarHeight - 4;
				} else if (mySeat == 1) {
					x = 4;
					y = (App.screenHeight - avatarHeight) / 2;
				} else if (mySeat == 2) {
          x = (App.screenWidth - avatarSheetWidth / 8) / 2;
					y = 3;
				} else if (mySeat == 3) {
					x = App.screenWidth - avatarSheetWidth / 8 - 4;
					y = (App.screenHeight - avatarHeight) / 2;
				}
			}
			else if (index == 1) {
				x = 4;
				y = (App.screenHeight - avatarHeight) / 2;
			}
			else if (index == 2) {
				x = (App.screenWidth - avatarSheetWidth / 8) / 2;
				y = 3;
			}
			else if (index == 3) {
				x = App.screenWidth - avatarSheetWidth / 8 - 4;
				y = (App.screenHeight - avatarHeight) / 2;
			}
		}

		if (index >= 0 && seatIds[index] >= 0 && seatActive[index]) {
			// 画指定位置角色形象
			drawAvatar(g, index, x, y, false);
      // 画指定位置的名字
			if (playerNames[index] != null) {
				g.setColor(0x00ffffff);
				// Anchor 1 is HCENTER and 4 is LEFT, so names right of two-thirds of the screen
				// width are centred on x + 1.
				g.drawString(playerNames[index], x + 1, y + avatarHeight + 2, (x > App.screenWidth / 3 * 2 ? 1 : 4) | Graphics.TOP);
			}
    }
	}

	/**
	进入游戏房间时的服务器发过来的数据
	**/
	private final void handleServerState(Message msg){
		int serverState = msg.getInt("CurClientState");
		msg.getInt("CurwhosTurn"); //当前轮次，未使用
		// loadSettings sets clientState to 900, the play state of a running round (server state
		// 1); any other server state, such as the waiting room or a result screen, is kept.
		loadSettings(msg); //初始化设定信息
		if (serverState != 1) clientState = serverState;
		String scoreText = msg.getString("score");
		// Scores are ';'-separated and applied by seat index, starting at 0.
		Vector vScore = split(scoreText, ';');
		if (vScore != null) {
			for (int i = 0; i < vScore.size(); i++) {
				applyScore(i, toInt((String) vScore.elementAt(i)));
			}
		}
		// Set only after settings and scores are loaded, just before the repaint that draws the
		// seats.
		mySeat = msg.getInt("myTurn"); //玩家的座位号
    refresh();
	}

  public final void onKeyReleased(int keyCode, int gameAction) {
    // Mirrors onKeyPressed, but with no sound, so a result screen exits on either press or
    // release.
    if(clientState == -103 || clientState == -104) {
      clientState = -4;
      refresh();
      return;
    }
    board.keyReleased(keyCode, gameAction);
  }
}
