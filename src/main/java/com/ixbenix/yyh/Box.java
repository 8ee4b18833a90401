/*
 * Runs a box-pushing puzzle as a MIDlet: a menu, a help form and a level prompt lead to a canvas
 * that draws a shared grid of cell codes and turns key presses into pusher moves. loadLevel parses
 * the level string from levelDb into the static grid, turning it for a landscape screen, then sets
 * the cell size and offsets and creates the Pusher at the pusher cell; moves, undo, replay and
 * painting all read that state, so loadLevel must run first. Each key move checks canMove,
 * rewrites the cells around the pusher, logs a digit, repaints a five-cell strip and, after a box
 * lands on a goal, calls checkWin. commandAction saves, replays and undoes those digit strings
 * through the same move methods.
 */
package com.ixbenix.yyh;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Holds all game state as instance fields that the inner Pusher reads directly and the nested
 * canvases reach through owner; it is also the listener for every form and the canvas, so each
 * command arrives at commandAction.
 */
public class Box extends MIDlet implements
  CommandListener{

 /**
  * Level string from levelDb.getGame: a count, a dot, then one digit per cell; loadLevel refills
  * it for each level.
  */
 private String levelData="";       //关卡数据存储

 int spareInt;

 int bgColor =0x73BAE7;

	 /**
	  * Goal circle colour for AltBoardCanvas; BoardCanvas uses dotColor2, which holds the same
	  * value.
	  */
	 int dotColor  =0x73BA9C;
    int dotColor2  =0x73BA9C;
    /**
     * Source of level data, saved logs, answer notes and the current level number; every read and
     * write of these in this class goes through it.
     */
    private   BoxDB    levelDb = new   BoxDB();
    // 游戏执行忙
	     boolean  busy  =false;
	     /**
	      * Set only by checkWin and cleared by nextLevel; while true, paint shows the win image, a
	      * key press advances the level, and Undo, Restart, End, Load and Load Answer do nothing.
	      */
	     boolean  solved =false;
    // 窗口
    private Form levelForm, menuForm, helpForm;
    private StringItem helpText;
    /**
     * Numeric field of at most four characters; okCmd loads the typed level only when it lies
     * between 1 and maxLevel.
     */
    private TextField levelField;


    // 命令控制变量
    private Command goToCmd   =new Command("Go to level...",Command.SCREEN,1);
    private Command okCmd    =new Command("OK",Command.OK,1);
    private Command cancelCmd=new Command("Cancel",Command.OK,1);
    private Command startCmd  =new Command("Start",Command.OK,1);
    private Command helpCmd   =new Command("How to play",Command.SCREEN,1);
    private Command helpOkCmd =new Command("OK",Command.SCREEN,1);
    private Command restartCmd=new Command("Restart level",Command.SCREEN,1);
    private Command undoCmd=new Command("Undo",Command.SCREEN,1);
    private Command saveCmd   =new Command("Save",Command.SCREEN,1);
    private Command loadCmd   =new Command("Load",Command.SCREEN,1);
    private Command loadAnswerCmd =new Command("Load Answer",Command.SCREEN,1);
    private Command endCmd=new Command("End Level ",Command.SCREEN,1);



   /**
    * True when loadLevel turned a non-square map for a landscape screen; replayMoves then swaps
    * each stored direction, left to up, right to down, up to left and down to right.
    */
   boolean transposed=false;
   /**
    * 1 asks the next paint to clear the whole canvas white; paint raises it to 2, and to 3 at the
    * pusher's cell, so later partial paints skip the clear.
    */
   int paintPass=1;
   boolean  unusedFlag    =false;

   /**
    * One-based level number; startApp reloads it from the store, and nextLevel and okCmd change it
    * before calling loadLevel.
    */
   int level=1;
   /**
    * Digits of the moves since loadLevel: 1 to 4 are walks left, right, up and down, 5 to 8 the
    * same directions with a push; Undo trims the last digit and Save stores the whole string.
    */
   String moveLog="";
   /**
    * loadLevel sets it to the smaller of screenW/rows and screenH/cols, for example 20 for a 176
    * by 208 screen and an 8 by 10 map.
    */
   int maxCell;        // maximum size for the cell (if screen allows)
   /**
    * With the 20 above this is 18; the pusher image file is picked from this value.
    */
   int cellSize;       // displayed cell size (maxCell, at most 18)
   int spareInt2;
    /**
     * Count along the first grid index, which paint draws across the screen, so it sets the drawn
     * width; parsed from the text before the dot and swapped with cols on a landscape screen.
     */
    private int     rows=0;   // 行
    /**
     * Count along the second grid index, drawn down the screen: the number of cell digits divided
     * by the first count.
     */
    private int     cols=0;    // 列

    // 地图二维数组grid，存放行数(rows)*列数(cols)的单元，取值如下
    //    0 - 空
    //    1 - 推箱子者
    //    2 - 墙
    //    3 - 箱子自由状态
    //    4 - 箱子推动点
    //    5 - 箱子就位
    //    6 - 推箱子者在推动点
    private static int[][] grid = null;

    /**
     * (screenW - rows*cellSize)/2, dropped to 0 when under 3 pixels; paint and repaintCell add it
     * to every cell's x.
     */
    private int     offsetX=0;  // 地图水平居中偏移量
    /**
     * Same centring down the screen, from screenH, cols and cellSize.
     */
    private int     offsetY=0;   // 地图垂直居中偏移量
    /**
     * Read once from the canvas in the constructor; loadLevel compares it with screenH to decide
     * whether to turn the map.
     */
    private int     screenW;
    private int     screenH;

    // 用以显示的图片
    private Image imgPusher=null;
    private Image imgBox=null;
    private Image imgBoxOnGoal=null;
    private Image imgBrick=null;
    private Image imgWall=null;

    // 游戏和显示变量
    private   BoardCanvas canvas;
    private   AltBoardCanvas altcanvas;    // AltPusher使用的画布，未被赋值
    private   Display     display;
    /**
     * Replaced by loadLevel for each level; key presses, Undo and replays all move this one
     * object.
     */
    private   Pusher     pusher;


    /**
     * Level count as text from levelDb.getGameCount, shown in the level prompt and parsed by okCmd
     * as the upper bound.
     */
    String maxLevel =null;

    // 命令控制
    public void commandAction(Command c, Displayable d){
     // Commands that arrive while replayMoves is running are ignored.
     if (busy) { return; }


    //保存当前局
	if(c==saveCmd && moveLog!=null && !moveLog.trim().equals(""))
	{
		 // Stores the log as it stands so Load can replay it later; an empty or blank log is not
		 // saved.
		 levelDb.setGameSave(level,moveLog);
	}


      // 载入最佳答案 
   if(c==loadAnswerCmd && !solved)
   {
    // 从头开始
    loadLevel();
    	 
   // The answer note is replayed from the start position, with directions swapped by replayMoves
   // when the map is turned.
   String lvRec=  levelDb.getGameNote( level);
   if(!lvRec.trim().equals("")){
  
	   // Each replayed step repaints through serviceRepaints, so the answer plays out on screen
	   // before the second loadLevel restores the start position.
	   replayMoves(lvRec);
   }
   // 演示完毕后重新开始
   loadLevel();
   }
 
///载入保存的记录
  if(c==loadCmd  && !solved)
  {
   // Loading restarts the level so the saved digits act on the same cells they were logged on.
   loadLevel();
   String lvRec=  levelDb.getGameSave( level);
   if(!lvRec.trim().equals("")){
   // The saved record was logged on this board as it is shown, so no direction is turned.
   boolean shown=transposed;
   transposed=false;
   // The replay logs each move again, so moveLog ends up equal to the saved string and Undo and
   // Save keep working after a load.
   replayMoves(lvRec);
   transposed=shown;
  }
 }

	 // 撤销步骤

   if(c==undoCmd  &&moveLog.length()>0 && !solved)
   {
    // Each digit is undone by the opposite move with autoMove true, which skips canMove and
    // logging; 5 to 8 also pass moveBoxAlso so the pushed box is pulled back. Example: 5 was a
    // push left, so right(true,true) steps right and draws the box into the cell the pusher
    // leaves.
    String lastMove=moveLog.substring(moveLog.length()-1);
    moveLog=moveLog.substring(0,moveLog.length()-1);
    if (lastMove.equals("1")) { pusher.right(true,false); }
    if (lastMove.equals("5")) { pusher.right(true,true); }
    if (lastMove.equals("2")) { pusher.left(true,false); }
    if (lastMove.equals("6")) { pusher.left(true,true); }
    if (lastMove.equals("3")) { pusher.down(true,false); }
    if (lastMove.equals("7")) { pusher.down(true,true); }
    if (lastMove.equals("4")) { pusher.up(true,false); }
    if (lastMove.equals("8")) { pusher.up(true,true); }
   }

	 ////转入任意关卡界面

  if (c == goToCmd) { display.setCurrent(levelForm); }

  ////取消then返回主界面

  if ((c == cancelCmd||c==helpOkCmd) && !solved)
   { display.setCurrent(menuForm); }


	////直接结束此关，转入菜单界面
  if (c == endCmd && !solved)
   {   paintPass=1;
	 // Stores this level as the current one so the next first start resumes here; paintPass 1
	 // makes the next canvas paint clear the screen.
	 levelDb.setCurrentGame( String.valueOf(level));
   display.setCurrent(menuForm); }
   

   // 帮助信息

  if (c == helpCmd) { display.setCurrent(helpForm); }

   // 开始或重新开始关卡

  if ((c == startCmd||c==restartCmd) && !solved)
   { loadLevel(); }



    // A number of 0 or less, or above maxLevel, leaves the prompt showing with its text unchanged.
    if (c == okCmd) {
    if (levelField.getString().trim().equals("")) { return; }
     if (levelField.getString() == null) { return; }
    int lvl = Integer.parseInt(levelField.getString());
    if (lvl>0)
		 if (lvl<=Integer.parseInt(maxLevel))
		 {
		  // The field is emptied so the prompt opens blank the next time Go to level is chosen.
		  levelField.setString("");
		  level=lvl;
		  loadLevel();
		 }
     else {
    return;
 	}
	 }

    }

    // 载入关卡数据
    public void loadLevel() {

     // Resets per-level state before parsing: no replay running, a full clear on the next paint,
     // not turned until checked below, and an empty move log.
     busy= false;
     paintPass=1;
     transposed=false;

     moveLog= "";


     // 读取本关数据

     levelData = levelDb.getGame( level);

     // 数据格式：行数 + "." + 各单元数字
     int dotIndex = levelData.indexOf(".");
     // Example: 3, a dot and 12 digits give rows 3 and cols 4; the digits are read in groups of
     // cols, one group per first index.
     String sRows = levelData.substring(0,dotIndex);
     String sCells = levelData.substring(dotIndex+1);
   		rows =Integer.parseInt(sRows);
   		cols=sCells.length()/  rows;
		  // On a landscape screen a non-square map swaps its two counts, and the grid is then
		  // filled in turned order below.
		  if (screenW>screenH)//横屏时
		   if (rows!=cols)
		     {
		      int tmp= cols;cols= rows; rows=tmp;
		     }
		   
			 // The static grid is replaced here, so the Pusher and both canvases read the new
			 // level from now on.
			 grid = new int[ rows ][ cols ];

    // 游戏未被转置

   if (screenW<=screenH || (screenW>screenH && rows==cols))	  // 竖屏或方形地图不用转置，
			  for (int i = 0; i <  rows; i ++) {
			   for (int j = 0; j < cols; j ++) {
			    // Each cell is the single digit at i*cols+j; if several cells hold 1 or 6, the
			    // Pusher is left at the last one.
			    grid[i][j] = Integer.parseInt(sCells.substring(i*cols + j,i*cols + j+ 1));
			    if (grid[i][j] == 1 || grid[i][j] == 6) {

			     pusher = new Pusher(i,j);
			    }

			   }
			  }
   // With the counts already swapped, cell (i,j) takes digit j*rows+i, so each digit group becomes
   // one screen row. Example: 3 groups of 4 become rows 4, cols 3, and grid[1][2] takes digit
   // 2*4+1 = 9, the second digit of the third group.
   if (screenW>screenH)	// 横屏长宽对调转置赋地图二维数据。
    	if (rows!=cols)
    	{
    		// Marks the turn so replayMoves maps stored directions onto the turned grid.
    		transposed=true;
		   for (int j = 0; j < cols; j ++)
			    for (int i = 0; i < rows; i ++)
			    { grid[i][j] = Integer.parseInt(sCells.substring(j*rows + i,j*rows + i+ 1));
			     if (grid[i][j] == 1 || grid[i][j] == 6){
			      pusher = new Pusher(i,j);
			     }
			    }
    	}
   // 屏幕能容纳的最大格子边长
	  maxCell =Math.min(screenW/rows,screenH/cols);
	  // 实际显示的最大边18
	  if(maxCell>18) cellSize=18;
      else cellSize=maxCell;
    // Example: a 176-pixel width holding 8 cells of 18 leaves 32 pixels, so offsetX is 16.
    offsetX =(screenW-rows*cellSize)/2; //计算居中。
    offsetY =(screenH-cols*cellSize)/2;
    if (offsetX<3) offsetX =0;
    if (offsetY<3) offsetY =0;
   //// 按格子大小选用推箱子者图片（3的倍数，3至18）
       String sizeType = Integer.toString(Math.min(Math.max((cellSize / 3) * 3, 3), 18));
   	try{
          	 // If loading fails, imgPusher keeps the previous level's image, or null on the first
          	 // level.
          	 this. imgPusher =Image.createImage("/pic/man"+sizeType+".png");
      		}
      		catch(IOException e){e.printStackTrace();}

      // The canvas is shown only after the grid and sizes are set, so its first paint sees
      // paintPass 1 and clears the whole screen.
      display.setCurrent(canvas);
    canvas.repaint();
  }
 ////
    // 功能初始化
    public Box() {

	
    // startApp later uses this Display to tell a first start from a resume.
    display = Display.getDisplay(this);

     // 帮助窗口
     helpForm = new Form("--HELP-- ");
    helpText = new StringItem("   ",
    "You can move the pusher  to push  the boxes to the destinations . " +
    "Boxes can only be pushed but not pulled."+
   	"When all the boxes are pushed on destinations , the level is completed .");

      helpForm.append(helpText);
      helpForm.addCommand(helpOkCmd);
      helpForm.setCommandListener(this);

      // 主窗口 首页
      menuForm = new Form("AtomSOKO");

      //splash
      try {
				// A missing splash image is ignored and the menu shows only its commands.
				ImageItem splashItem=new ImageItem("",Image.createImage("/pic/splash.png"),ImageItem.LAYOUT_LEFT,"GAME");
				 menuForm.append(splashItem);
			} catch (Exception e) {
			}

      menuForm.addCommand(startCmd);
      menuForm.addCommand(goToCmd);
      menuForm.addCommand(helpCmd);
      menuForm.setCommandListener(this);
      //关卡窗口
      maxLevel =levelDb.getGameCount();
      // The prompt shows the level range from the store; the field accepts at most 4 digits.
      levelField = new TextField("Go to level (1 - "+maxLevel+")：" , "", 4,  TextField.NUMERIC );
      levelForm = new Form("--LEVEL--");
      levelForm.append(levelField);
      levelForm.addCommand(okCmd);
      levelForm.addCommand(cancelCmd);
      levelForm.setCommandListener(this);
//游戏画布
    canvas = new BoardCanvas(this);
     // Every in-game command sits on the canvas and reaches commandAction through the listener set
     // below.
     canvas.addCommand(undoCmd);
     canvas.addCommand(restartCmd);
     canvas.addCommand(endCmd);

     canvas.addCommand(saveCmd);
     canvas.addCommand(loadCmd);
     canvas.addCommand(loadAnswerCmd);
 
canvas.setCommandListener(this);
//取屏宽，高。
      screenW=canvas.getWidth();
      screenH=canvas.getHeight();
      // 大小图片准备
      try {
      // These four images are loaded once; only the pusher image depends on cell size and is
      // loaded per level.
      this. imgBox       =Image.createImage("/pic/box0.png");
      this. imgBoxOnGoal =Image.createImage("/pic/box1.png");
      this. imgBrick     =Image.createImage("/pic/brick0.png");
      this. imgWall    =Image.createImage("/pic/wall.png");
    } catch (IOException e) {
        e.printStackTrace();}
    }
    
/**
 * Records the current level and then calls levelDb.closeRecordStore as the MIDlet shuts down.
 */
public void destroyApp(boolean unconditional) {
  levelDb.setCurrentGame( String.valueOf(level));	
levelDb.closeRecordStore();
 	}
public void pauseApp() {}



    // 启动时载入游戏关卡
    public void startApp() {
      // A resume keeps the screen and the level in play.
      if (display.getCurrent() != null) return;
      // The menu comes first; the canvas appears only when Start or a level choice calls
      // loadLevel.
      display.setCurrent(menuForm);
      // Reloads the level number from levelDb on the first start.
      level = Integer.parseInt(levelDb.getCurrentGame());
    }
    
    
    

    // 箱子推到推动点后，检测是否赢局
    void checkWin() {

      // Clears the flag that triggered this check, so the next check waits for another box to land
      // on a goal.
      pusher.pushedOnGoal =false;
      // 如果地图数据里没有空的推动点，则赢局
      for (int i = 0; i < rows; i ++) {
        for (int j = 0; j < cols; j ++) {
          // Any open goal (code 4), or a goal under the pusher (code 6), means the level is not
          // done.
          if ( grid[i][j] == 4 || grid[i][j] == 6 )
			      return;}
      }
      // Reached only when no cell is 4 or 6; paint then shows the win image and the next key press
      // calls nextLevel.
      solved =true;
     canvas.repaint();

    }

    /**
     * Plays a digit string from the current board as if keys were pressed; the walk and push
     * digits for one direction call the same move, since the board decides whether a box moves.
     * Moves pass autoMove false, so canMove blocks impossible steps and each move is logged again.
     */
    private void replayMoves(String  moves) {
    // busy blocks key presses and commands and stops the moves from calling checkWin during the
    // replay.
    busy=true;
    for (int i=0; i<moves.length();i++) {
      String cmd= moves.substring(i,i+1);
      if (cmd.equals("1") || cmd.equals("5")) {
        // Example: a stored 1 on a turned map calls up, because the turn moved the first index
        // onto the second.
        if (transposed) pusher.up(false,false);
        else  pusher.left(false,false);}

      if (cmd.equals("2") || cmd.equals("6")) {
        if (transposed) pusher.down(false,false);
        else  pusher.right(false,false);}

      if (cmd.equals("3") || cmd.equals("7")) {
        if (transposed) pusher.left(false,false);
        else  pusher.up(false,false);}

      if (cmd.equals("4") || cmd.equals("8")) {
        if (transposed) pusher.right(false,false);
        else  pusher.down(false,false);}
    }
       // pushedOnGoal may still be set by a replayed push, so the next live move runs checkWin.
       busy=false;
  }


    // 另一套画布，程序中未使用
	  static class AltBoardCanvas extends Canvas{
	    /**
	     * Reaches every game field through owner, as BoardCanvas does; its paint draws goals in
	     * dotColor instead of dotColor2.
	     */
	    private final Box owner;
	    AltBoardCanvas(Box owner) {
	      this.owner = owner;
	    }
	    // 黑白格子颜色定义
	    public static final int WHITE = 0xFFFFFF;
	    public static final int BLACK = 0;


	    // 出现新关卡
	    private void nextLevel() {
	      // Same level advance as BoardCanvas.nextLevel: solved is cleared before the reload.
	      owner. solved= false;
	      owner. level ++;
	      owner.  loadLevel();
	    }


	    // 按键控件
	    public void keyPressed(int keyCode) {
	     if (owner. busy) {return; }
 

	      // 赢则出现下关卡
	      if ( owner. solved) { nextLevel(); }
	      else {
		    	  // Only the four direction actions move the pusher; any other action falls
		    	  // through the switch.
		    	  int gameAction=this.getGameAction(keyCode);		
		    	 switch (gameAction) {
                 case Canvas.UP:    owner.pusher.up(false,false); break;
                  case Canvas.LEFT:      owner.pusher.left(false,false); break;
                   case Canvas.RIGHT:     owner.pusher.right(false,false); break;
                   case Canvas.DOWN:      owner.pusher.down(false,false); break;
		 }
		    }
	    }


	    private void drawWin(Graphics g){
	        try {
		        g.drawImage(
		        Image.createImage("/pic/win.png")
		        ,(owner. screenW-78)/2,(owner. screenH-52)/2,
		        Graphics.TOP|Graphics.LEFT);
			} catch (IOException e) {
				e.printStackTrace();
			}
 		}
	
	
	    // 画出地图或赢局画面
	    public void paint(Graphics g) {
	      if ( owner. solved) {
	        drawWin(g);}
	      else {

	        if(owner.paintPass ==1){	        	
	        	g.setColor(WHITE);
	    		 g.fillRect(0,0,getWidth(),getHeight());
	    		 owner.paintPass++;
	        }

	        for (int i = 0; i <owner. rows; i ++) {
	          for (int j = 0; j <owner.  cols; j ++) {
	        	    // As in BoardCanvas, i runs across the screen and j down.
	        	    int cellX=owner. offsetX +i*owner.  cellSize;
	        	    int cellY=owner. offsetY +j*owner.  cellSize;
	    	       if ((owner.paintPass ==2) && ( owner.grid[i][j] == 1|| (owner.grid[i][j]== 6))) {
	    	    	   owner.paintPass++;
	     	        try {
	                 g.setColor(0x000000);   // 推箱子背影是黑 
	                 g.fillRect(cellX, cellY, owner.  cellSize, owner.  cellSize);	         
	                 g.setColor(0xFFFFFF);   //恢复至白色
	                } catch (Exception e) { e.printStackTrace(); }	    	    	   	    	   
	       }

	            // 画空
	            if ( owner.grid[i][j] == 0) {
	             try {
	              g.setColor(0x000000);   // 空背影是黑 
	              g.fillRect(cellX, cellY, owner.  cellSize, owner.  cellSize);
	             
	              g.setColor(0xFFFFFF);   //恢复至白色
	             } catch (Exception e) { e.printStackTrace(); }
	            }

	            // 画推箱子者的格子
	            if ( owner.grid[i][j] == 1 || (owner.grid[i][j] == 6)) {
	             try {
	              g.setColor(0x000000);   // 推箱子背影是黑 
	              g.fillRect(cellX, cellY, owner.  cellSize, owner.  cellSize);
	             g.setColor(0xFFFFFF);   //恢复至白色

	             g.drawImage(owner.imgPusher, cellX, cellY, Graphics.TOP|Graphics.LEFT);
	 						} catch (Exception e) { e.printStackTrace(); }
	            }

	            // 画墙
	            if (owner. grid[i][j] == 2) {
	             try {
	              g.drawImage(owner. imgWall,cellX ,cellY, Graphics.TOP|Graphics.LEFT);
	             } catch (Exception e) { e.printStackTrace(); }
	            }

	            // 画箱子(自由状态)
	            if (owner.grid[i][j] == 3) {
	             try {
	              g.drawImage(owner. imgBox, cellX, cellY,
	            		  Graphics.TOP|Graphics.LEFT);
	                 // cell box border lining, draw out rectangle box outer edge, draw inside out border
	             g.setColor(0xebeb00);
	             g.drawRect(cellX , cellY,owner.  cellSize,owner. cellSize);
	             g.drawRect(cellX +2 , cellY+2 ,  owner.  cellSize-4,owner.  cellSize-4);
	             } catch (Exception e) { e.printStackTrace(); }
	            }



                //画推动点
	            if (owner.grid[i][j] == 4) {
	             try {
	             // 画推箱子点隐式黑
	        		 g.setColor(0x000000);
	              	 g.fillRect(cellX,cellY,owner. cellSize,owner.  cellSize);
	              g.setColor(this.owner.dotColor);
	              g.fillArc(cellX,cellY,owner. cellSize,owner.  cellSize,0, 360);
	             } catch (Exception e) { e.printStackTrace(); }
	            }
	            // 标记已放箱子的格子
	            if ( owner.grid[i][j] == 5) {

	             try {
	              g.drawImage( owner.imgBoxOnGoal,cellX, cellY, Graphics.TOP|Graphics.LEFT);

	                 // cell box border lining, draw out rectangle box outer edge, draw inside out border
	             g.setColor(0x690000);
	             g.drawRect(cellX , cellY,owner.  cellSize,owner. cellSize);
	             g.drawRect(cellX +2 , cellY+2 ,  owner.  cellSize-4,owner.  cellSize-4);
	             } catch (Exception e) { e.printStackTrace(); }
	            }
	          }
	        }

	        // 画边，清除地图以外的残留。
	        if (owner.paintPass !=1) {
	         g.setColor(0xFFFFFF);
	        	//左边
	           g.fillRect(0, 0, owner. offsetX, this.getHeight());
	           //右边
	           g.fillRect(owner. offsetX+owner. rows*owner. cellSize,0, 18-owner. cellSize, this.getHeight());
	           
	        	//上边
	           g.fillRect(0, 0, this.getWidth(),owner. offsetY);

	           //下边
	           g.fillRect(0, owner. offsetY+owner. cols*owner. cellSize,this.getWidth(), 18-owner. cellSize);

	        }
	  }
}



// 窗口重画移动不同格子	
	    public void repaintCell(int col, int row, int width, int height) {
	      // Turns a block of cells into a pixel rectangle for a clipped repaint, the same sum as
	      // BoardCanvas.repaintCell.
	      repaint(  owner.offsetX +col*owner.cellSize,  owner.offsetY +row*owner.cellSize, width*owner.cellSize, height*owner.cellSize);
	    }
	  }
	  
	  
	  
// 另一套推箱子者，程序中未使用
	  
	  
class  AltPusher {

    /**
     * Same cell rules and move logging as Pusher; each move repaints through altcanvas instead of
     * canvas.
     */
    private int col,row; // 设置/记忆推箱子者位置
    boolean pushedOnGoal = false;

    public AltPusher (int c,int r)
     { col = c;    row = r;}
   public   void up(boolean autoMove, boolean moveBoxAlso)
   {
    // 检测下一步有否前进的条件， 若无，返回
    if (!autoMove && !canMove(col,row-1,3)) { return; }

    // 移去当前在屏幕上的推箱子者
    if ( grid[col][row]== 6) { grid[col][row]= 4;}
    else                       grid[col][row]= 0;
    // 检测是否向上推动箱子
    if (grid[col][row-1] == 3) {                // 向上的箱子是自由状
    if (!autoMove) moveLog=moveLog.concat("7");
      if (grid[col][row-2] == 4)         // 向上空格为point ，则变为站点
     { grid[col][row-2]= 5; pushedOnGoal = true; }
     else                            grid[col][row-2]= 3;}     // 否则，向上空格变为自由箱子状态。
    else if (grid[col][row-1] == 5) {
    if (!autoMove) moveLog=moveLog.concat("7");        // 向上的箱子是就位状
     if ( grid[col][row-2] == 4)  grid[col][row-2]= 5;  // 向上空格为point 变为站点
      else                       grid[col][row-2]= 3;  // 否则，向上空格变为自由箱子状。
     grid[col][row-1]= 4;}    // 原就位箱子向上方变为隐式。
    else 
    {
    	if (!autoMove) moveLog=moveLog.concat("3");
    }

    // 推动者上移
    row--;
    if (grid[col][row] == 4)   grid[col][row]= 6; //如果推箱到达point
    else                    grid[col][row]= 1;

    if( autoMove && moveBoxAlso) // 后退时连箱子后移
    {
    	if (grid[col][row+2] == 3) // 后退时如果下有自由移动箱子 
    	{
    		grid[col][row+2]= 0;
    		if ( grid[col][row+1] == 4)  grid[col][row+1]= 5;  // 向上空格为point 变为站点
    		else                       grid[col][row+1]= 3;  // 否则，向上空格变为自由箱子状。
    	}
      	if (grid[col][row+2] == 5) // 后退时如果下有就位箱子 
      	{
      		grid[col][row+2]= 4;
      		if ( grid[col][row+1] == 4)  grid[col][row+1]= 5;  // 向上空格为point 变为站点
      		else                       grid[col][row+1]= 3;  // 否则，向上空格变为自由箱子状。
      	}
    }
    // Five cells from row-2 to row+2, as in Pusher.up.
    altcanvas.repaintCell( col,row-2, 1, 5); altcanvas.serviceRepaints();
    // 如果检测到推动了箱子，则判断是否赢局
    if (pushedOnGoal && !busy) checkWin();
   }

   public   void right(boolean autoMove, boolean moveBoxAlso)
 {// 检测下一步有否前进的条件 ，若无，返回
	  if (!autoMove && !canMove(col+1,row,2)) { return; }

    // 移去当前在屏幕上的推箱子者
   if ( grid[col][row] == 6) { grid[col][row] = 4;}
     else           grid[col][row] = 0;
      // 检测是否向右推动箱子
    if        (grid[col+1][row] == 3) {
    	if (!autoMove) moveLog=moveLog.concat("6");          // 向右的箱子是自由状
      if ( grid[col+2][row] == 4)  // 向右空格为point ，则变为站点
{ grid[col+2][row] = 5; pushedOnGoal = true; }
      else                      grid[col+2][row] = 3;
    } else if (grid[col+1][row] == 5) {    // 向右的箱子是就位状
    	if (!autoMove) moveLog=moveLog.concat("6");
      // 向右空格为point 变为站点  否则，向右空格变为自由箱子状
      if ( grid[col+2][row] == 4) grid[col+2][row] = 5;
      else                    grid[col+2][row] = 3;
      grid[col+1][row] = 4;    // 原就位箱子向右方变为隐式。
    } else   {
    	if (!autoMove) moveLog=moveLog.concat("2"); 
    	}

    // 推动者向右移动到（col+1,row）的格子。
    col++;
    // 把推动者移到右格
    if (grid[col][row] == 4)  grid[col][row] = 6;  // 如果推箱到达point
    else                   grid[col][row] = 1;

    if( autoMove && moveBoxAlso) // 后退时连箱子后移 
    { // 后退时如果左有自由移动箱子 
    	if (grid[col-2][row] == 3)   
    	{
    		grid[col-2][row]= 0;
    		if ( grid[col-1][row] == 4)  grid[col-1][row]= 5;  // 向右空格为point 变为站点
    		else                       grid[col-1][row]= 3;  // 否则，向右空格变为自由箱子状。
    	}
    	//后退时如果左有就位移动箱子
      	if (grid[col-2][row] == 5)  
      	{
      		grid[col-2][row]= 4;
      		if ( grid[col-1][row] == 4)  grid[col-1][row]= 5;  // 向右空格为point 变为站点
      		else                       grid[col-1][row]= 3;  // 否则，向右空格变为自由箱子状。
      	}
    }
    altcanvas.repaintCell( col-2,row, 5, 1);   altcanvas.serviceRepaints();

    // 如果检测到推动了箱子，则判断是否赢局
    if (pushedOnGoal && !busy) checkWin();
  }

   public   void  left(boolean autoMove, boolean moveBoxAlso)
 {// 检测下一步有否前进的条件 ，若无，返回
	   if (!autoMove && !canMove(col-1,row,1)) { return; }

    // 移去当前在屏幕上的推箱子者
    if ( grid[col][row]== 6) { grid[col][row] = 4;}
    else           grid[col][row] = 0;

    // 检测是否向左推动箱子
    if (grid[col-1][row] == 3) { // 向左的箱子是自由状
    	if (!autoMove) moveLog=moveLog.concat("5");
      if ( grid[col-2][row] == 4){
    	  // 向左空格为point ，则变为站点
    	  grid[col-2][row] = 5; pushedOnGoal = true; }
      else       grid[col-2][row] = 3;
    } else if ( grid[col-1][row] == 5) {    // 向左的箱子是就位状
    	if (!autoMove) moveLog=moveLog.concat("5");      // 向左空格为point ，让其变为站点  否则，向左空格变为自由箱子状。
      if (grid[col-2][row] == 4)  grid[col-2][row] = 5;
      else                  grid[col-2][row] = 3;
      grid[col-1][row] = 4;    // 原就位箱子向左方变为隐式。
    } 
    else {
    	if (!autoMove) moveLog=moveLog.concat("1");
   	
    }
    // 推动者向左移动到（col-1,row）的格子。此处不是row-1

    col--;

    // 把推动者移到左格
    if (grid[col][row] == 4)  grid[col][row]= 6;    // 如果推箱到达point
    else                   grid[col][row]= 1;

    if( autoMove && moveBoxAlso) // 后退时连箱子后移
    {
    	 if (grid[col+2][row] == 3)   
         { grid[col+2][row]= 0;
            if ( grid[col+1][row] == 4)  grid[col+1][row]= 5;  // 向左空格为point 变为站点
            else                       grid[col+1][row]= 3;  // 否则，向左空格变为自由箱子状。
         }   	
         // 后退时如果右有就位移动箱子         
         if (grid[col+2][row] == 5)  
           { grid[col+2][row]= 4;
             if ( grid[col+1][row] == 4)  grid[col+1][row]= 5;  // 向左空格为point 变为站点
             else                       grid[col+1][row]= 3;  // 否则，向左空格变为自由箱子状。
            }
    }            
         
  
   altcanvas.repaintCell( col-2,row, 5, 1);   altcanvas.serviceRepaints();

    // 如果检测到推动了箱子，则判断是否赢局
    if (pushedOnGoal && !busy) checkWin();
  }

   public   void down(boolean autoMove, boolean moveBoxAlso)
   {
    // 检测下一步有否前进的条件 ，若无，返回
	   if (!autoMove && !canMove(col,row+1,4)) { return; }

    // 移去当前在屏幕上的推箱子者
    if ( grid[col][ row] == 6) { grid[col][ row] = 4;}
    else           grid[col][ row] = 0;
    // 检测是否向下推动箱子
    if        (grid[col][row+1] == 3) { // 向下的箱子是自由状
    	if (!autoMove) moveLog=moveLog.concat("8");
      if ( grid[col][row+2] == 4){// 向下空格为point ，则变为站点
    	  grid[col][row+2] = 5; pushedOnGoal = true; }
      else    grid[col][row+2] = 3;
    } else if (  grid[col][row+1] == 5) {    // 向下的箱子是就位状
    	if (!autoMove) moveLog=moveLog.concat("8");
      // 向下空格为point 变为站点 否则，向下空格变为自由箱子状
      if ( grid[col][row+2] == 4)  grid[col][row+2] = 5;
      else                  grid[col][row+2] = 3;
      grid[col][row+1] = 4;    // 原就位箱子向下方变为隐式。
    } else   {
    	if (!autoMove) moveLog=moveLog.concat("4");
    }
    // 推动者向下移动到（col,row+1）的格子
    row++;

    // 把推动者移到下格
    if (grid[col][row] == 4) {
    	grid[col][row] = 6;    // 如果推箱到达point
    }
    else
    {
     grid[col][row] = 1;
    }

    if( autoMove && moveBoxAlso) // 后退时连箱子后移
    {
    	if (grid[col][row-2] == 3)   // 后退时如果上有自由移动箱子  
      	{
      		grid[col][row-2]= 0;
      		if ( grid[col][row-1] == 4)  grid[col][row-1]= 5;  // 向下空格为point 变为站点
      		else                       grid[col][row-1]= 3;  // 否则，向下空格变为自由箱子状。
      	}
      	//后退时如果上有就位移动箱子
        if (grid[col][row-2] == 5)  
        {
        	grid[col][row-2]= 4;
          	if ( grid[col][row-1] == 4)  grid[col][row-1]= 5;  // 向下空格为point 变为站点
          	else                       grid[col][row-1]= 3;  // 否则，向下空格变为自由箱子状。
        }
       	
    }
    altcanvas.repaintCell( col,row-2, 1, 5);   altcanvas.serviceRepaints();

    // 如果检测到推动了箱子，则判断是否赢局
    if (pushedOnGoal && !busy) checkWin();
  }
   /**
    * Same bound and target rules as Pusher.canMove.
    */
   private boolean canMove(int a,int b,int direction) {

    // 超出边缘就不用测试了。
	    if (direction == 1 && a < 0)                                 { return false; } // "left"
	    if (direction == 2 && a > rows-1)                   { return false; } // "right"
	    if (direction == 3 && b < 0)                                 { return false; } // "up"
	    if (direction == 4 && b > cols-1)                 { return false; } // "down"

    // 前进条件，空格或隐图点
    if (       grid[a][b] == 0
      || (   grid[a][b] == 4)) return true;

    // 为推箱且箱下箱边为空（任意）或隐图点（可）
	    if ( grid[a][b] == 3 ||  grid[a][b] == 5) {
	      if ((direction == 1) && (a-1 >= 0) &&
	      		(     grid[a-1][b] == 0
	      || (   grid[a-1][b] == 4)) ) return true;
	      if ((direction == 2) && (a+1 < rows) &&
	      		(     grid[a+1][b] == 0
	      || (   grid[a+1][b] == 4)) ) return true;
	      if ((direction == 3) && (b-1 >= 0) &&
	      		(     grid[a][b-1] == 0
	      || (   grid[a][b-1] == 4)) ) return true;
	      if ((direction == 4) && (b+1 < cols) &&
	      		(     grid[a][b+1] == 0
	      || (   grid[a][b+1] == 4)) ) return true;
	    }

    // 其它情况....不前进。推不动。
    return false;
  }

  }

	  
	  
	  
	  
//推箱子类
 class  Pusher {

    /**
     * Position as grid indexes: col is the first index, drawn across, and row the second, drawn
     * down; the class reads the outer grid, moveLog, busy and canvas directly.
     */
    private int col,row; // 推箱者位置
    /**
     * Set when a free box lands on a goal; checkWin clears it. Moving a box already on a goal onto
     * another goal leaves it unset, since the number of open goals stays the same.
     */
    boolean pushedOnGoal = false;

    /**
     * Takes the indexes in grid order, as loadLevel passes i and j.
     */
    public Pusher (int c,int r)
     { col = c;    row = r;}
   /**
    * Moves one cell toward a smaller row. With autoMove false it is a key or replay step: canMove
    * must allow it and a digit is logged, 7 for a push, 3 for a walk. With autoMove true it is an
    * undo: no check, no log, and moveBoxAlso pulls a box from behind into the cell the pusher
    * leaves.
    */
   public   void up(boolean autoMove, boolean moveBoxAlso)
   {
    // 检测下一步有否前进的条件， 若无，返回
    if (!autoMove && !canMove(col,row-1,3)) { return; }

    // 移去当前在屏幕上的推箱子者
    if ( grid[col][row]== 6) { grid[col][row]= 4;}
    else                       grid[col][row]= 0;
    // 检测是否向上推动箱子
    if (grid[col][row-1] == 3) {                // 向上的箱子是自由状
    // A free box ahead moves one cell further: onto a goal it becomes 5 and sets pushedOnGoal,
    // elsewhere it stays 3.
    if (!autoMove) moveLog=moveLog.concat("7");
      if (grid[col][row-2] == 4)         // 向上空格为point ，则变为站点
     { grid[col][row-2]= 5; pushedOnGoal = true; }
     else                            grid[col][row-2]= 3;}     // 否则，向上空格变为自由箱子状态。
    else if (grid[col][row-1] == 5) {
    // A box on a goal leaves a bare goal (4), which the pusher covers next and turns into 6.
    if (!autoMove) moveLog=moveLog.concat("7");        // 向上的箱子是就位状
     if ( grid[col][row-2] == 4)  grid[col][row-2]= 5;  // 向上空格为point 变为站点
      else                       grid[col][row-2]= 3;  // 否则，向上空格变为自由箱子状。
     grid[col][row-1]= 4;}    // 原就位箱子向上方变为隐式。
    else 
    {
    	if (!autoMove) moveLog=moveLog.concat("3");
    }

    // 推动者上移
    row--;
    // The pusher cell becomes 6 on a goal and 1 elsewhere, and the cell left above went back to 4
    // or 0, so a goal is kept under the pusher.
    if (grid[col][row] == 4)   grid[col][row]= 6; //如果推箱到达point
    else                    grid[col][row]= 1;

    // Undo of a down push: the box two cells behind the new position is the one pushed earlier; it
    // is cleared (3 to 0, 5 to 4) and placed in the cell the pusher just left, as 5 on a goal or 3
    // elsewhere.
    if( autoMove && moveBoxAlso) // 后退时连箱子后移
    {
    	if (grid[col][row+2] == 3) // 后退时如果下有自由移动箱子 
    	{
    		grid[col][row+2]= 0;
    		if ( grid[col][row+1] == 4)  grid[col][row+1]= 5;  // 向上空格为point 变为站点
    		else                       grid[col][row+1]= 3;  // 否则，向上空格变为自由箱子状。
    	}
      	// Runs after the free-box branch, which has already set that cell to 0, so at most one
      	// branch moves the box.
      	if (grid[col][row+2] == 5) // 后退时如果下有就位箱子 
      	{
      		grid[col][row+2]= 4;
      		if ( grid[col][row+1] == 4)  grid[col][row+1]= 5;  // 向上空格为point 变为站点
      		else                       grid[col][row+1]= 3;  // 否则，向上空格变为自由箱子状。
      	}
    }
     // Five cells from row-2 to row+2 cover a pushed box, the new and old positions and a pulled
     // box; serviceRepaints draws them before returning, so a replay shows each step.
     canvas.repaintCell( col,row-2, 1, 5);canvas.serviceRepaints();
    // 如果检测到推动了箱子，则判断是否赢局
    if (pushedOnGoal && !busy) checkWin();
   }

   /**
    * Same steps as up along the first index toward col+1, logging 6 for a push and 2 for a walk.
    */
   public   void right(boolean autoMove, boolean moveBoxAlso)
 {// 检测下一步有否前进的条件 ，若无，返回
	  if (!autoMove && !canMove(col+1,row,2)) { return; }

    // 移去当前在屏幕上的推箱子者
   if ( grid[col][row] == 6) { grid[col][row] = 4;}
     else           grid[col][row] = 0;
      // 检测是否向右推动箱子
    if        (grid[col+1][row] == 3) {
    	if (!autoMove) moveLog=moveLog.concat("6");          // 向右的箱子是自由状
      if ( grid[col+2][row] == 4)  // 向右空格为point ，则变为站点
{ grid[col+2][row] = 5; pushedOnGoal = true; }
      else                      grid[col+2][row] = 3;
    } else if (grid[col+1][row] == 5) {    // 向右的箱子是就位状
    	if (!autoMove) moveLog=moveLog.concat("6");
      // 向右空格为point 变为站点  否则，向右空格变为自由箱子状
      if ( grid[col+2][row] == 4) grid[col+2][row] = 5;
      else                    grid[col+2][row] = 3;
      grid[col+1][row] = 4;    // 原就位箱子向右方变为隐式。
    } else   {
    	if (!autoMove) moveLog=moveLog.concat("2"); 
    	}

    // 推动者向右移动到（col+1,row）的格子。
    col++;
    // 把推动者移到右格
    if (grid[col][row] == 4)  grid[col][row] = 6;  // 如果推箱到达point
    else                   grid[col][row] = 1;

    // Undo of a left push (5): the box at col-2 returns to col-1, the cell just left.
    if( autoMove && moveBoxAlso) // 后退时连箱子后移 
    { // 后退时如果左有自由移动箱子 
    	if (grid[col-2][row] == 3)   
    	{
    		grid[col-2][row]= 0;
    		if ( grid[col-1][row] == 4)  grid[col-1][row]= 5;  // 向右空格为point 变为站点
    		else                       grid[col-1][row]= 3;  // 否则，向右空格变为自由箱子状。
    	}
    	//后退时如果左有就位移动箱子
      	if (grid[col-2][row] == 5)  
      	{
      		grid[col-2][row]= 4;
      		if ( grid[col-1][row] == 4)  grid[col-1][row]= 5;  // 向右空格为point 变为站点
      		else                       grid[col-1][row]= 3;  // 否则，向右空格变为自由箱子状。
      	}
    }
     // Covers col-2 to col+2 along the pusher's row.
     canvas.repaintCell( col-2,row, 5, 1);canvas.serviceRepaints();

    // 如果检测到推动了箱子，则判断是否赢局
    if (pushedOnGoal && !busy) checkWin();
  }

   /**
    * Toward col-1, logging 5 for a push and 1 for a walk; as an undo of a right push (6) it pulls
    * the box from col+2 to col+1.
    */
   public   void  left(boolean autoMove, boolean moveBoxAlso)
 {// 检测下一步有否前进的条件 ，若无，返回
	   if (!autoMove && !canMove(col-1,row,1)) { return; }

    // 移去当前在屏幕上的推箱子者
    if ( grid[col][row]== 6) { grid[col][row] = 4;}
    else           grid[col][row] = 0;

    // 检测是否向左推动箱子
    if (grid[col-1][row] == 3) { // 向左的箱子是自由状
    	if (!autoMove) moveLog=moveLog.concat("5");
      if ( grid[col-2][row] == 4){
    	  // 向左空格为point ，则变为站点
    	  grid[col-2][row] = 5; pushedOnGoal = true; }
      else       grid[col-2][row] = 3;
    } else if ( grid[col-1][row] == 5) {    // 向左的箱子是就位状
    	if (!autoMove) moveLog=moveLog.concat("5");      // 向左空格为point ，让其变为站点  否则，向左空格变为自由箱子状。
      if (grid[col-2][row] == 4)  grid[col-2][row] = 5;
      else                  grid[col-2][row] = 3;
      grid[col-1][row] = 4;    // 原就位箱子向左方变为隐式。
    } 
    else {
    	if (!autoMove) moveLog=moveLog.concat("1");
   	
    }
    // 推动者向左移动到（col-1,row）的格子。此处不是row-1

    col--;

    // 把推动者移到左格
    if (grid[col][row] == 4)  grid[col][row]= 6;    // 如果推箱到达point
    else                   grid[col][row]= 1;

    if( autoMove && moveBoxAlso) // 后退时连箱子后移
    {
    	 if (grid[col+2][row] == 3)   
         { grid[col+2][row]= 0;
            if ( grid[col+1][row] == 4)  grid[col+1][row]= 5;  // 向左空格为point 变为站点
            else                       grid[col+1][row]= 3;  // 否则，向左空格变为自由箱子状。
         }   	
         // 后退时如果右有就位移动箱子         
         if (grid[col+2][row] == 5)  
           { grid[col+2][row]= 4;
             if ( grid[col+1][row] == 4)  grid[col+1][row]= 5;  // 向左空格为point 变为站点
             else                       grid[col+1][row]= 3;  // 否则，向左空格变为自由箱子状。
            }
    }            
         
  

     canvas.repaintCell( col-2,row, 5, 1);canvas.serviceRepaints();

    // 如果检测到推动了箱子，则判断是否赢局
    if (pushedOnGoal && !busy) checkWin();
  }

   /**
    * Toward row+1, logging 8 for a push and 4 for a walk; as an undo of an up push (7) it pulls
    * the box from row-2 to row-1.
    */
   public   void down(boolean autoMove, boolean moveBoxAlso)
   {
    // 检测下一步有否前进的条件 ，若无，返回
	   if (!autoMove && !canMove(col,row+1,4)) { return; }

    // 移去当前在屏幕上的推箱子者
    if ( grid[col][ row] == 6) { grid[col][ row] = 4;}
    else           grid[col][ row] = 0;
    // 检测是否向下推动箱子
    if        (grid[col][row+1] == 3) { // 向下的箱子是自由状
    	if (!autoMove) moveLog=moveLog.concat("8");
      if ( grid[col][row+2] == 4){// 向下空格为point ，则变为站点
    	  grid[col][row+2] = 5; pushedOnGoal = true; }
      else    grid[col][row+2] = 3;
    } else if (  grid[col][row+1] == 5) {    // 向下的箱子是就位状
    	if (!autoMove) moveLog=moveLog.concat("8");
      // 向下空格为point 变为站点 否则，向下空格变为自由箱子状
      if ( grid[col][row+2] == 4)  grid[col][row+2] = 5;
      else                  grid[col][row+2] = 3;
      grid[col][row+1] = 4;    // 原就位箱子向下方变为隐式。
    } else   {
    	if (!autoMove) moveLog=moveLog.concat("4");
    }
    // 推动者向下移动到（col,row+1）的格子
    row++;

    // 把推动者移到下格
    if (grid[col][row] == 4) {
    	grid[col][row] = 6;    // 如果推箱到达point
    }
    else
    {
     grid[col][row] = 1;
    }

    if( autoMove && moveBoxAlso) // 后退时连箱子后移
    {
    	if (grid[col][row-2] == 3)   // 后退时如果上有自由移动箱子  
      	{
      		grid[col][row-2]= 0;
      		if ( grid[col][row-1] == 4)  grid[col][row-1]= 5;  // 向下空格为point 变为站点
      		else                       grid[col][row-1]= 3;  // 否则，向下空格变为自由箱子状。
      	}
      	//后退时如果上有就位移动箱子
        if (grid[col][row-2] == 5)  
        {
        	grid[col][row-2]= 4;
          	if ( grid[col][row-1] == 4)  grid[col][row-1]= 5;  // 向下空格为point 变为站点
          	else                       grid[col][row-1]= 3;  // 否则，向下空格变为自由箱子状。
        }
       	
    }
     // Same five-cell strip, row-2 to row+2, as up.
     canvas.repaintCell(col,row-2, 1, 5);canvas.serviceRepaints();

    // 如果检测到推动了箱子，则判断是否赢局
    if (pushedOnGoal && !busy) checkWin();
  }
   /**
    * Checks target (a,b) for a step in direction 1 left, 2 right, 3 up or 4 down. Only the bound
    * on the moving axis is tested, against rows for the first index and cols for the second. Empty
    * (0) or goal (4) passes; a box (3 or 5) passes only when the next cell that way is in range
    * and 0 or 4; walls and other codes fail. Example: right from (3,4) with a box at (4,4) and a
    * goal at (5,4) returns true.
    */
   private boolean canMove(int a,int b,int direction) {

    // 超出边缘就不用测试了。
	    if (direction == 1 && a < 0)                                 { return false; } // "left"
	    if (direction == 2 && a > rows-1)                   { return false; } // "right"
	    if (direction == 3 && b < 0)                                 { return false; } // "up"
	    if (direction == 4 && b > cols-1)                 { return false; } // "down"

    // 前进条件，空格（任意）或隐图点（可）
    if (       grid[a][b] == 0
      || (   grid[a][b] == 4)) return true;

    // 为推箱且箱下箱边为空（任意）或隐图点（可）
	    if ( grid[a][b] == 3 ||  grid[a][b] == 5) {
	      if ((direction == 1) && (a-1 >= 0) &&
	      		(     grid[a-1][b] == 0
	      || (   grid[a-1][b] == 4)) ) return true;
	      if ((direction == 2) && (a+1 < rows) &&
	      		(     grid[a+1][b] == 0
	      || (   grid[a+1][b] == 4)) ) return true;
	      if ((direction == 3) && (b-1 >= 0) &&
	      		(     grid[a][b-1] == 0
	      || (   grid[a][b-1] == 4)) ) return true;
	      if ((direction == 4) && (b+1 < cols) &&
	      		(     grid[a][b+1] == 0
	      || (   grid[a][b+1] == 4)) ) return true;
	    }

    // 其它情况....不前进。推不动。
    return false;
  }

  }

	  
	  
	  
	  
	  
	
//画布类	  
  static class BoardCanvas extends Canvas{
    /**
     * Reads the grid, sizes and images straight from owner, so it paints the map only after
     * loadLevel has set them.
     */
    private final Box owner;
    BoardCanvas(Box owner) {
      this.owner = owner;
    }
    // 黑白格子颜色定义
    public static final int WHITE = 0xFFFFFF;
    public static final int BLACK = 0;

    // 出现新关卡
    private void nextLevel() {
      // solved is cleared before loadLevel so the new level's paint draws the map, not the win
      // image.
      owner.  solved= false;
      owner. level ++;
      owner. loadLevel();
    }

    // 按键控件
    public void keyPressed(int keyCode) {
     // Key presses during a replay are dropped so they cannot mix with the replayed moves.
     if (owner. busy) {return; }
     

      // 赢则出现下关卡
      if (owner. solved)  nextLevel();  
      else {
    	  // getGameAction turns the device key into a direction; other actions, such as FIRE,
    	  // match no case and do nothing.
    	  int gameAction=this.getGameAction(keyCode);
    	 
    	 switch (gameAction) {
          case Canvas.UP:    owner.pusher.up(false,false); break;
             case  Canvas.LEFT:      owner.pusher.left(false,false); break;
             case  Canvas.RIGHT:     owner.pusher.right(false,false); break;
             case Canvas.DOWN:      owner.pusher.down(false,false); break;
         }
    }
    }

    /**
     * Centres win.png using 78 by 52 as its size: on a 176 by 208 screen it is drawn at (49, 78).
     * The image is loaded again on each paint of a solved level.
     */
    private void drawWin(Graphics g){
        try {
	        g.drawImage(
	        Image.createImage("/pic/win.png")
	        ,(owner. screenW-78)/2,(owner. screenH-52)/2,
	        Graphics.TOP|Graphics.LEFT);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    // 画出地图或赢局画面
    public void paint(Graphics g) {
    // Every cell is drawn on each paint; a repaintCell request sets the clip, so only the strip
    // around a move changes on screen.
    if(owner. solved) {drawWin(g);}
    else {
		
		        // The first paint after loadLevel clears the canvas white, then raises paintPass
		        // so later partial paints keep the map already drawn.
		        if(owner.paintPass ==1){	        	
		        	g.setColor(WHITE);
		    		 g.fillRect(0,0,getWidth(),getHeight());
		    		 owner.paintPass++;
		        }
		
		        for (int i = 0; i <owner. rows; i ++) {
		          for (int j = 0; j <owner.  cols; j ++) {
		        	    // The first grid index runs across, so it gives the x pixel.
		        	    int cellX=owner. offsetX +i*owner.  cellSize;
		        	    // Example: offsetX 16, cellSize 18 and i 2 put the cell at x 52.
		        	    int cellY=owner. offsetY +j*owner.  cellSize;
		    	       // Only once per level, when paintPass is 2, the pusher's cell gets this
		    	       // extra black fill and paintPass moves to 3.
		    	       if ((owner.paintPass ==2) && ( owner.grid[i][j] == 1|| (owner.grid[i][j]== 6))) {
		    	    	   owner.paintPass++;
		     	       try {
		                 g.setColor(BLACK);   // 推箱子背影是黑 
		                 g.fillRect(cellX, cellY, owner.  cellSize, owner.  cellSize);	         
		                 g.setColor(WHITE);   //恢复至白色
		            } catch (Exception e) { e.printStackTrace(); }	    	    	   
		    	    	   
		    	       }
		
		            // 画空
		            if ( owner.grid[i][j] == 0) {
		             try {
		              g.setColor(BLACK);   // 空背影是黑 
		              g.fillRect(cellX, cellY, owner.  cellSize, owner.  cellSize);
		              g.setColor(WHITE);   //恢复至白色
		             } catch (Exception e) { e.printStackTrace(); }
		            }
		
		            // 画推箱子者的格子
		            if ( owner.grid[i][j] == 1 || (owner.grid[i][j] == 6)) {
		             try {
		              g.setColor(BLACK);   // 推箱子背影是黑 
		              g.fillRect(cellX, cellY, owner.  cellSize, owner.  cellSize);
		             g.setColor(WHITE);   //恢复至白色
		      
		             // The black square is filled first so the pusher image is drawn over a
		             // cleared cell.
		             g.drawImage(owner.imgPusher, cellX, cellY, Graphics.TOP|Graphics.LEFT);
		 
		             } catch (Exception e) { e.printStackTrace(); }
		            }
		
		            // 画墙
		            if (owner. grid[i][j] == 2) {
		             try {
		              g.drawImage(owner. imgWall,cellX ,cellY, Graphics.TOP|Graphics.LEFT);
		             } catch (Exception e) { e.printStackTrace(); }
		            }
		
		            // 画箱子(自由状态)
		            if (owner.grid[i][j] == 3) {
		             try {
		              g.drawImage(owner. imgBox, cellX, cellY,
		            		  Graphics.TOP|Graphics.LEFT);
		                 // cell box border lining, draw out rectangle box outer edge, draw inside out border
		             g.setColor(0xebeb00);
		             // Two yellow outlines, one at the cell edge and one inset by 2 pixels, mark a
		             // free box; a box on a goal gets the same pair in dark red.
		             g.drawRect(cellX , cellY,owner.  cellSize,owner. cellSize);
		             g.drawRect(cellX +2 , cellY+2 ,  owner.  cellSize-4,owner.  cellSize-4);
		             } catch (Exception e) { e.printStackTrace(); }
		            }
	
	
	
	
		            //画推动点
		            if (owner.grid[i][j] == 4) {
		             try {
		             // 画推箱子点隐式黑
		        		 g.setColor(BLACK);
		              // A goal is a black square with a filled circle the size of the cell in
		              // dotColor2.
		              g.fillRect(cellX,cellY,owner. cellSize,owner.  cellSize); 
		              g.setColor(this.owner.dotColor2);
		              g.fillArc(cellX,cellY,owner. cellSize,owner.  cellSize,0, 360);
		             } catch (Exception e) { e.printStackTrace(); }
		            }
	          // 标记已放箱子的格子
	            if ( owner.grid[i][j] == 5) {
	
	             try {
	              g.drawImage( owner.imgBoxOnGoal, cellX,cellY, Graphics.TOP|Graphics.LEFT);
	
	                 // cell box border lining, draw out rectangle box outer edge, draw inside out border
	             g.setColor(0x690000);
	             g.drawRect(cellX , cellY,owner.  cellSize,owner. cellSize);
	             g.drawRect(cellX +2 , cellY+2 ,  owner.  cellSize-4,owner.  cellSize-4);
	             } catch (Exception e) { e.printStackTrace(); }
	            }
	          }
	        }
	
	        // 画边，清除地图以外的残留。
	        if (owner.paintPass !=1) {
	         // Whites the margins around the map: the left and top strips span offsetX and
	         // offsetY, while the right and bottom strips are 18 - cellSize wide, which is 0 at
	         // the full cell size.
	         g.setColor(WHITE);
	        	//左边
	           g.fillRect(0, 0, owner. offsetX, this.getHeight());
	           //右边
	           g.fillRect(owner. offsetX+owner. rows*owner. cellSize,0, 18-owner. cellSize, this.getHeight());
	           
	        	//上边
	           g.fillRect(0, 0, this.getWidth(),owner. offsetY);
	
	           //下边
	           g.fillRect(0, owner. offsetY+owner. cols*owner. cellSize,this.getWidth(), 18-owner. cellSize);
	
	        }
		  }
  }



// 窗口重画移动不同格子	
    public void repaintCell(int col, int row, int width, int height) {
      // Turns a block of cells into pixels: col 3, row 1, width 5, height 1 with offsets 16 and 14
      // and cell 18 asks for x 70, y 32, 90 by 18.
      repaint(  owner.offsetX +col*owner.cellSize,  owner.offsetY +row*owner.cellSize, width*owner.cellSize, height*owner.cellSize);
    }
  }
}
