package game.match;

/**
格子上的道具
**/

final class Item {
	byte row;       //所在行
	byte col;       //所在列
	byte type;      //道具类型：0 打乱对方棋盘，1 冻结对方
	boolean shown;  //消除前是否显示道具图标

	Item(byte row, byte col, byte type, boolean shown) {
		this.row = row;
		this.col = col;
		this.type = type;
		this.shown = shown;
	}
}
