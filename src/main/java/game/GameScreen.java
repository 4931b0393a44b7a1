/*
 * Runs a mobile game's display and frame loop on a 176×220 screen. The constructor builds the
 * GameEngine, loads the shared images and starts a thread. That thread repeats
 * engine.updateGame(), repaint() and serviceRepaints(), pacing each frame to frameDelay, until
 * exiting is set. paint() switches on engine.state to one painter per screen, then draws the wave
 * transition and the timed message banner over it. Key events become engine action codes through
 * mapKey. Sprites live in images[set][frame] and come from plain PNGs, a packed PNG bundle or a
 * .znn atlas. The painters read engine fields and write a few back, such as tick, transitionFrame,
 * noticeTimer and goalProgress.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameData;
import unnamed.GameEngine;

/**
 * Canvas for a fixed 176×220 logical screen. It also runs the game loop on its own thread: each
 * frame calls engine.updateGame(), then paints whichever screen engine.state selects.
 */
public final class GameScreen extends Canvas implements Runnable {
   /**
    * Created once in the constructor and never replaced; every painter reads its game state from
    * here.
    */
   private GameEngine engine;
   public GameMIDlet midlet;
   /**
    * Minimum length of one frame in milliseconds; run() sleeps for whatever part of it the update
    * and paint left unused.
    */
   private int frameDelay = 60;
   /**
    * The size and centre fields are copied from the engine once in the constructor and never
    * updated, so they keep the 176×220 logical size.
    */
   private int screenWidth;
   private int screenHeight;
   public int centerX;
   private int centerY;
   /**
    * The Graphics of the paint call in progress, stored at the start of paint(); every private
    * drawing helper uses it, so they work only during a paint, and it stays null until the first
    * one.
    */
   private Graphics graphics;
   /**
    * Fetched again on every paint; drawWrappedText measures its character width and line height
    * with it.
    */
   private Font font;
   /**
    * One array of frames per sprite set, 24 sets in all, filled by loadPicture and cleared by
    * releaseImages; drawSprite fails on a set that is still null.
    */
   private Image[][] images = null;
   private Image background = null;
   private Image infoImage = null;
   private Image logoImage = null;
   private Image qqImage = null;
   /**
    * Handed to the engine in the constructor; drawProgress uses the length of the row at
    * engine.scriptIndex as the total for its percentage.
    */
   private byte[][] scripts = new byte[][]{{(byte)0, (byte)103, (byte)7, (byte)0, (byte)14}, {
      (byte)0,
      (byte)103,
      (byte)102,
      (byte)2,
      (byte)0,
      (byte)8,
      (byte)0,
      (byte)7,
      (byte)0,
      (byte)4,
      (byte)0,
      (byte)17,
      (byte)0,
      (byte)18,
      (byte)0,
      (byte)22,
      (byte)0,
      (byte)15,
      (byte)0,
      (byte)16,
      (byte)0,
      (byte)10,
      (byte)72,
      (byte)77,
      (byte)0,
      (byte)41,
      (byte)0,
      (byte)42,
      (byte)0,
      (byte)44,
      (byte)0,
      (byte)47,
      (byte)0,
      (byte)48,
      (byte)0,
      (byte)100
   }, new byte[0], new byte[0], {(byte)0, (byte)101, (byte)105, (byte)1, (byte)10, (byte)0, (byte)0}, {
      (byte)0,
      (byte)105,
      (byte)0,
      (byte)0,
      (byte)0,
      (byte)0
   }, {
      (byte)0,
      (byte)103,
      (byte)102,
      (byte)2,
      (byte)0,
      (byte)8,
      (byte)0,
      (byte)7,
      (byte)0,
      (byte)4,
      (byte)0,
      (byte)17,
      (byte)0,
      (byte)18,
      (byte)0,
      (byte)22,
      (byte)0,
      (byte)15,
      (byte)0,
      (byte)16,
      (byte)0,
      (byte)10,
      (byte)72,
      (byte)77,
      (byte)0,
      (byte)41,
      (byte)0,
      (byte)42,
      (byte)0,
      (byte)44,
      (byte)0,
      (byte)47,
      (byte)0,
      (byte)48,
      (byte)0,
      (byte)100
   }, new byte[0], {
      (byte)0,
      (byte)103,
      (byte)102,
      (byte)2,
      (byte)0,
      (byte)8,
      (byte)0,
      (byte)7,
      (byte)0,
      (byte)3,
      (byte)0,
      (byte)5,
      (byte)0,
      (byte)4,
      (byte)0,
      (byte)10,
      (byte)0,
      (byte)41,
      (byte)0,
      (byte)42,
      (byte)0,
      (byte)47,
      (byte)0,
      (byte)56,
      (byte)106
   }, {(byte)101, (byte)102, (byte)103, (byte)0, (byte)0}};
   /**
    * Per-facing values for drawSpriteSet: element 0 is XORed into each part's transform and
    * element 2 multiplies each part's x offset, so row 1 mirrors what row 0 draws.
    */
   private short[][] scriptParams = new short[][]{{0, 20, -1}, {2, 24, 1}};
   /**
    * Maps a part's transform slot to a drawRegion transform; the values 0–7 are the eight Sprite
    * transform constants, so index 2 gives the horizontal mirror that drawStart and the help
    * screen use for the right-hand arrow's twin.
    */
   private int[] paletteIndexes = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
   /**
    * Anchors chosen by facing and transform slot: 20 is TOP|LEFT, 24 TOP|RIGHT, 36 BOTTOM|LEFT and
    * 40 BOTTOM|RIGHT, and row 1 swaps left and right so a mirrored part keeps its outer edge on
    * the same side.
    */
   private int[][] colorTable = new int[][]{{20, 20, 20, 40, 20, 36, 24, 40}, {24, 24, 24, 36, 24, 40, 20, 36}};
   /**
    * Loop condition of run(); once true, the loop finishes its current frame, then the music stops
    * and the app quits.
    */
   public boolean exiting = false;
   private int textColor = 16631808;
   /**
    * Indexed by a task state value (0–4) in the status screen's task tab.
    */
   private int[] stateColors = new int[]{8947848, 493138, 1886194, 12075573, 8082846};
   /**
    * Status words by task state; index 1 is empty, so a finished-but-unnoted state draws nothing
    * there.
    */
   private String[] statusNames = new String[]{"未开启", "", "进行中", "已结束", "隐藏"};
   /**
    * Indexed by enemy level and by goal target; entry 0 is empty.
    */
   private String[] rankNames = new String[]{"", "混混", "女流氓", "宗师", "霍天豪"};
   private Image waveBottom = null;
   private Image waveTop = null;
   /**
    * Indexed with tick % 4 so arrows and icons bob by 1, 2, 3, 2 pixels in a four-frame cycle.
    */
   private byte[] shakeOffsets = new byte[]{1, 2, 3, 2};
   /**
    * Which of the seven loading icons is lifted; it moves on every other loading frame.
    */
   private int iconIndex = 0;
   /**
    * rowIndex, columnIndex, rowIndex2 and rowIndex3 are four cursors over the six loading lights;
    * they start at 0, 5, 4, 3 and each advance one step per loading frame, so they keep their
    * spacing while the pattern turns.
    */
   private int rowIndex = 0;
   private int columnIndex = 5;
   private int rowIndex2 = 4;
   private int rowIndex3 = 3;
   /**
    * Last loading percentage, kept at zero or above.
    */
   private int progressPercent = 0;
   private int highlightColor = 16777215;
   /**
    * Right-hand label of a task row, indexed by task state; state 1 shows a count instead.
    */
   private String[] taskStatusNames = new String[]{"0次", "0次", "进行中", "完成", "准备中"};
   /**
    * Holds the decoded .znn atlas only while loadPackedImages cuts it into frames.
    */
   private Image tempImage = null;
   /**
    * Colour of the small dashes drawn by drawCurtain.
    */
   private int bgColor = 5583904;
   /**
    * pushImages and gameImages are loaded on the first drawPromo and dropped again by drawStart;
    * promoImages is loaded once by drawStart.
    */
   private Image[] pushImages = null;
   private Image[] gameImages = null;
   private Image[] promoImages = null;
   /**
    * Rows 0–2 are the scrolling lines for drawPromo's index; row 3, entry 0, is the marquee line
    * drawn at engine.marqueeX.
    */
   private String[][] promoTexts = new String[][]{{"反恐特警3", "看尽警匪恩怨!", "激享火爆枪战！", "免费下载(不含通信费)"}, {"爆笑八仙！", "尘世间的恩恩怨怨！", "小人物的悲喜人生！", "免费下载(不含通信费)"}, {"特别推荐", "斩妖伏魔录4", "最强动作手游！", "爽到爆的快感！", "免费下载(不含通信费)"}, {"温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！"}};
   /**
    * Shown by state 27, indexed by engine.selectedIndex.
    */
   private String[][] descriptionTexts = new String[][]{{"反恐特警3", "看尽警匪恩怨!", "激享火爆枪战！", "免费下载(不含通信费)"}, {"尘世间的恩恩怨怨！", "小人物的悲喜人生！", "免费下载(不含通信费)"}, {"特别推荐", "斩妖伏魔录4", "最强动作手游！", "爽到爆的快感！", "免费下载(不含通信费)"}, {"温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！"}};

   /**
    * The arrays must exist before loadPicture writes into images and GameData.stageData. The
    * engine must be built before its size and centre are copied. The thread starts last, once
    * every field is set. Any failed image load is ignored and skips every load after it in the
    * same block; for example, a missing logo also leaves sets 22 and 23 empty.
    */
   public GameScreen(GameMIDlet midlet) {
      this.images = new Image[24][];
      GameData.stageData = new short[24][][];
      // Full-screen mode is set before anything is drawn, so no title or soft-key area takes space
      // from the 176×220 layout.
      this.setFullScreenMode(true);
      this.midlet = midlet;
      // The canvas is passed in both of the first two parameters; paint reaches the painters
      // through engine.canvas.
      this.engine = new GameEngine(this, this, 176, 220);
      this.screenWidth = this.engine.screenWidth;
      this.screenHeight = this.engine.screenHeight;
      this.centerX = this.engine.centerX;
      this.centerY = this.engine.centerY;
      this.engine.scripts = this.scripts;

      try {
         this.waveBottom = Image.createImage("/data/pic/x.png");
         this.waveTop = Image.createImage("/data/pic/s.png");
         this.background = Image.createImage("/data/pic/bg.png");
         this.logoImage = Image.createImage("/data/pic/logo.png");
         this.qqImage = Image.createImage("/data/push/qq.png");
         // Sets 22 and 23 hold the bars, footer tiles and arrows that most screens draw, so they
         // are loaded up front; indexes outside 0 and 8–13 go through the .znn loader.
         this.loadPicture(22);
         this.loadPicture(23);
      } catch (Exception e) {
         ;
      }

      (new Thread(this)).start();
   }

   /**
    * Each pass updates the game, then forces a paint and waits for it with serviceRepaints, so the
    * next update never overlaps a paint. The pass then sleeps for the rest of frameDelay; for
    * example, a 25 ms pass sleeps 35 ms, and an 80 ms pass does not sleep.
    */
   public final void run() {
      try {
         while(!this.exiting) {
            long frameStart = System.currentTimeMillis();
            this.engine.updateGame();
            this.repaint();
            this.serviceRepaints();
            long elapsed = System.currentTimeMillis() - frameStart;
            if(elapsed < this.frameDelay) {
               Thread.sleep(this.frameDelay - elapsed);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.engine.stopMusic();
      GameMIDlet.quitApp();
   }

   /**
    * Resets the clip before painting, because several painters narrow it, and selects the small
    * plain system font (face 0, style 0, size 8) that text layout measures with.
    */
   public final void paint(Graphics graphics) {
      this.graphics = graphics;
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.font = Font.getFont(0, 0, 8);
      this.graphics.setFont(this.font);
      GameEngine current;
      // Exactly one screen painter runs per frame, picked by state; states without a case, such as
      // 14 or 24, paint only the overlays below.
      switch((current = this.engine).state) {
      case 0: {
         GameScreen screen;
         if((screen = current.canvas).graphics != null) {
            screen.clearScreen();
            // Splash timing: a tick below 35 is pushed to 35, a white screen with the first image
            // shows for ticks 35–49, the logo for 50–79, and after that only black.
            if(screen.engine.tick < 35) {
               screen.engine.tick = 35;
            } else if(screen.engine.tick < 50) {
               screen.fillRectColor(0, 0, screen.screenWidth, screen.screenHeight, 16777215);
               screen.graphics.drawImage(screen.qqImage, screen.screenWidth >> 1, screen.screenHeight >> 1, 3);
            } else if(screen.engine.tick < 80 && screen.engine.tick >= 50) {
               screen.graphics.drawImage(screen.logoImage, screen.screenWidth >> 1, screen.screenHeight >> 1, 3);
            }
         }
         break;
      }
      case 1:
         current.canvas.drawProgress();
         break;
      case 2:
         current.canvas.drawStart();
         break;
      case 3: {
         GameScreen screen;
         (screen = current.canvas).drawBackground();
         // Ten intro lines, 20 pixels apart, top-centred (anchor 17) from y 0.
         String[] lines = new String[]{"自由城，", "弱肉强食的是非之地，", "实力就是一切。", "盘龙街，", "鱼龙混杂。", "英雄辈出", "人来人往的街头，", "慢慢走来一个陌生的身影。", "风起云涌之时，", "一段传奇即将开始。"};

         for(int i = 0; i < lines.length; ++i) {
            screen.drawText(lines[i], screen.centerX, i * 20, 9691391, 17);
         }

         screen.collectGarbage();
         screen.drawFooter();
         screen.drawSoftKeys("", "cancel");
         break;
      }
      case 4: {
         GameScreen screen;
         (screen = current.canvas).drawBackground();
         screen.drawDialogFrame(2, 4, screen.screenWidth - 4, screen.screenHeight - 26, 2000);
         // Task texts come in triples in GameData.taskTexts: taskIndex*3 is the title, +1 the
         // description, +2 the goal. The description is drawn first in black, one pixel
         // lower-right, as a shadow.
         screen.drawWrappedText(screen.graphics, GameData.taskTexts[screen.engine.stageIndex * 3 + 1], 11, 36, screen.screenWidth - 20, 0);
         // The description wraps 20 pixels narrower than the screen. The title is bottom-centred
         // at y 30, and the goal line sits 30 pixels above the bottom.
         screen.drawWrappedText(screen.graphics, GameData.taskTexts[screen.engine.stageIndex * 3 + 1], 10, 35, screen.screenWidth - 20, 9691391);
         screen.drawText(GameData.taskTexts[screen.engine.stageIndex * 3], screen.centerX, 30, 786684, 33);
         screen.drawText(GameData.taskTexts[screen.engine.stageIndex * 3 + 2], screen.centerX, screen.screenHeight - 30, 16711680, 33);
         screen.drawFooter();
         screen.drawSoftKeys("ok", "");
         break;
      }
      case 5:
         current.canvas.drawGameMap();
         break;
      case 6:
         current.canvas.drawMenu();
         break;
      case 7: {
         GameScreen screen;
         (screen = current.canvas).clearScreen();
         // Pause screen: hideNotify switches to state 7 and keeps the earlier state in
         // engine.resumeState.
         screen.graphics.setColor(screen.textColor);
         screen.graphics.drawString("按5键返回", screen.centerX, screen.centerY, 33);
         break;
      }
      case 8: {
         GameScreen screen;
         (screen = current.canvas).drawBackground();
         // Six hand-wrapped ending lines, 12 pixels apart, left-aligned at x 2.
         String[] lines = new String[]{"霍天豪已经倒下，自由", "城又恢复了平静。然而", "这只是暂时的，野心家", "们总蠢蠢欲动。英雄，", "作为自由城的主人，在", "您眼前的路还很长……"};

         for(int i = 0; i < lines.length; ++i) {
            screen.drawText(lines[i], 2, 20 + i * 12, 9691391, 20);
         }

         screen.drawSoftKeys("", "cancel");
         break;
      }
      case 9: {
         GameScreen screen;
         if((screen = current.canvas).graphics != null) {
            screen.clearScreen();
            // A black screen with the first credit line up to tick 30, then a white one with the
            // second.
            if(screen.engine.tick <= 30) {
               screen.drawText("星河互动荣誉出品", screen.centerX, screen.centerY - 20, 9691391, 17);
            } else {
               screen.fillBackground(16777215);
               screen.drawText("晨星工作室", screen.centerX, screen.centerY - 20, 9691391, 17);
            }
         }
         break;
      }
      case 10: {
         GameScreen screen;
         (screen = current.canvas).drawBackground();
         // Two striped bands scroll in opposite directions. Java's % keeps the sign, so the top
         // offset runs 0 to 15 and the bottom one 0 to −15; at tick 5 they are 5 and −5.
         screen.drawCurtain(2, screen.engine.tick % 16, -9);
         screen.drawCurtain(2, -screen.engine.tick % 16, 181);
         // The message depends only on whether any money is left after the loss.
         if(screen.engine.money > 0) {
            screen.drawText("你损失了一些金钱！", screen.centerX, screen.screenHeight - 25, 16768373, 33);
         } else {
            screen.drawText("……你这个穷鬼！", screen.centerX, screen.screenHeight - 25, 16768373, 33);
         }

         screen.drawSoftKeys("", "cancel");
         break;
      }
      case 11:
         current.canvas.drawTaskInfo();
         break;
      case 12: {
         GameScreen screen;
         (screen = current.canvas).clearScreen();
         // The first time the sound prompt shows, the splash images are dropped and memory is
         // reclaimed; later frames skip this because logoImage is then null.
         if(screen.logoImage != null) {
            screen.logoImage = null;
            screen.qqImage = null;
            screen.collectGarbage();
         }

         screen.graphics.setColor(16711680);
         screen.graphics.drawString("是否开启声音?", screen.centerX, screen.centerY, 33);
         screen.graphics.drawString("是", 0, screen.screenHeight - 3, 36);
         screen.graphics.drawString("否", screen.screenWidth, screen.screenHeight - 3, 40);
         break;
      }
      case 13:
         current.canvas.drawWarning();
         break;
      case 15: {
         GameScreen screen;
         (screen = current.canvas).fillBackground(1840148);
         // Set 13 is loaded the first time this screen paints; drawStart expects it to be present.
         if(screen.images[13] == null) {
            screen.loadPicture(13);
         }

         screen.graphics.drawImage(screen.images[13][0], screen.centerX, screen.centerY, 3);
         screen.graphics.setColor(screen.textColor);
         // The prompt switches between yellow and black every two ticks.
         screen.graphics.setColor(screen.engine.tick / 2 % 2 == 0?16775065:0);
         screen.graphics.drawString("按5键进入", screen.centerX, screen.screenHeight - 10, 33);
         break;
      }
      case 16:
         current.canvas.drawContact();
         break;
      case 17:
         current.canvas.drawSoundSettings();
         break;
      case 18:
         current.canvas.drawStatus();
         break;
      case 19:
         current.canvas.drawUpgrade();
         break;
      case 20:
         current.canvas.drawTaskList();
         break;
      case 21: {
         GameScreen screen;
         (screen = current.canvas).drawBackground();
         String[] titles = new String[]{"帮助 (1/2)", "帮助 (2/2)"};
         String[] pages = new String[]{"游戏介绍：| 驰骋自由城，热血激战，空手，匕首，双截棍，更有华丽帅气的摩托车，让您爆爽无比；完成委托，最终成为自由城新主人，让您挑战无限。", "游戏控制：|2468键：移动 |5键：攻击 |0键：摩托车|1键：武器拳头|3键：武器匕首|7键：武器双截棍|9键：必杀"};
         // Two arrows bob on either side of the title; the left one uses transform 2, the mirror,
         // and moves opposite to the right one.
         screen.drawSprite(23, 10, screen.centerX - 48 - screen.shakeOffsets[screen.engine.tick % screen.shakeOffsets.length], 7, 20, screen.paletteIndexes[2]);
         screen.drawSprite(23, 10, screen.centerX + 40 + screen.shakeOffsets[screen.engine.tick % screen.shakeOffsets.length], 7, 20, screen.paletteIndexes[0]);
         // helpPage must be 0 or 1; the '|' characters in each page force line breaks in
         // drawWrappedText.
         screen.drawOutlinedText(titles[screen.engine.helpPage], screen.centerX, 5, 0, 16777215, 17);
         screen.drawWrappedText(screen.graphics, pages[screen.engine.helpPage], 4, 26, screen.screenWidth - 4, screen.highlightColor);
         screen.drawFooter();
         screen.drawSoftKeys("", "cancel");
         break;
      }
      case 22: {
         GameScreen screen;
         (screen = current.canvas).drawBackground();
         screen.drawSprite(22, 5, 20, 50, 36, screen.paletteIndexes[0]);
         screen.drawSprite(22, 8, 56, 31, 36, screen.paletteIndexes[0]);
         screen.drawSprite(22, 7, 56, 46, 36, screen.paletteIndexes[0]);
         // Health and energy bars; a maxHp or maxEnergy of zero would make drawBar divide by zero.
         screen.drawBar(56, 31, 94, 11399584, screen.engine.hero.hp, screen.engine.hero.maxHp);
         screen.drawBar(56, 46, 94, 16306248, screen.engine.hero.energy, screen.engine.hero.maxEnergy);
         // The selected option's border is white for three of every four two-tick steps and black
         // for the fourth, so it blinks; the other option keeps a black border.
         screen.drawFrame(40, 75, 100, 24, 16379313, screen.engine.recoverSelection == 0?(screen.engine.tick / 2 % 4 != 0?16777215:0):0);
         screen.drawText("恢复生命", 44, 78, 0, 20);
         screen.drawSprite(6, 14, 108, 80, 20, 0);
         screen.drawNumber(100, 118, 84, 20);
         screen.drawFrame(40, 105, 100, 24, 16379313, screen.engine.recoverSelection == 1?(screen.engine.tick / 2 % 4 != 0?16777215:0):0);
         screen.drawText("恢复体力", 44, 108, 0, 20);
         screen.drawSprite(6, 14, 108, 110, 20, 0);
         screen.drawNumber(100, 118, 114, 20);
         screen.drawFooter();
         screen.drawSprite(6, 14, screen.centerX - 15, screen.screenHeight - 6, 40, 0);
         screen.drawNumber(screen.engine.money, screen.centerX - 5, screen.screenHeight - 10, 36);
         screen.graphics.setColor(16379313);
         screen.graphics.fillRect(screen.centerX - 23, screen.screenHeight - 8, 60, 2);
         // The pointer's y is 80 + 30·selection, beside the option rows at 75 and 105.
         screen.drawSprite(6, 13, 38, 80 + screen.engine.recoverSelection * 30, 24, 0);
         // The confirm label appears only when the 100 shown as each option's price can be paid,
         // and it blinks with the frame.
         if(screen.engine.money >= 100 && screen.engine.tick / 2 % 4 != 0) {
            screen.graphics.setColor(16379313);
            screen.graphics.drawString("确定", 0, screen.screenHeight - 2, 36);
         }

         screen.drawSoftKeys("", "cancel");
         break;
      }
      case 23:
         current.canvas.drawCredits();
         break;
      case 27: {
         GameScreen screen = current.canvas;
         // selectedIndex chooses a row of descriptionTexts and must be 0–3; lines are drawn 20
         // pixels apart from y 40.
         int promoIndex = current.selectedIndex;
         screen.clearScreen();
         screen.graphics.setColor(255, 255, 255);

         for(int i = 0; i < screen.descriptionTexts[promoIndex].length; ++i) {
            screen.graphics.drawString(screen.descriptionTexts[promoIndex][i], screen.centerX, 40 + i * 20, 17);
         }

         screen.graphics.drawString("下载", 2, screen.screenHeight - 2, 36);
         screen.graphics.drawString("退出", screen.screenWidth - 2, screen.screenHeight - 2, 40);
         break;
      }
      case 28: {
         GameScreen screen = current.canvas;
         // subState picks the panel: 0–4 show an offer with yes/no, 6 shows the result of sending,
         // 7 the purchase menu; any other value shows only the background.
         int smsType = current.subState;
         screen.drawBackground();
         String[] offers = new String[]{"  只需4元开启后续全部剧情，更多华丽的武器等你来收集，更多爽快的战斗等你来体验！", "  是男人就该有一辆拉风的摩托车不是吗？2元即可拥有不但行动提速，还能碾压敌人！", "  天生我材必有用，千金散尽还复来。出人头地怎能受困于区区钱财！只需2元即可获得金钱20000。", "  想要变得更强大？购买10000元气，开启更多气孔，全面提升各项属性！只需支付信息费2元。", "  注定要站在自由城顶点的男人怎么在此轻易认输！只需2元即可原地复活，并获得30秒无敌、体力无限。"};
         screen.graphics.setColor(screen.highlightColor);
         switch(smsType) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
            screen.drawWrappedText(screen.graphics, offers[smsType], 2, 2, screen.screenWidth - 4, screen.highlightColor);
            screen.drawFooter();
            screen.graphics.setColor(16711680);
            screen.graphics.drawString("是", 2, screen.screenHeight - 2, 36);
            screen.graphics.drawString("否", screen.screenWidth - 2, screen.screenHeight - 2, 40);
            break;
         case 6:
            screen.graphics.setColor(screen.highlightColor);
            // sessionState 1 is sending, 2 failed and 3 succeeded; any other value ends the case
            // before the footer is drawn.
            if(screen.engine.sessionState == 1) {
               screen.graphics.drawString("发送中", screen.centerX, screen.centerY, 33);
               break;
            }

            if(screen.engine.sessionState == 2) {
               screen.graphics.drawString("发送失败", screen.centerX, screen.centerY, 33);
            } else {
               if(screen.engine.sessionState != 3) {
                  break;
               }

               // pendingItem 0 or 1 adds two more lines, so the block starts 60 pixels higher to
               // keep four lines around the centre.
               if(screen.engine.pendingItem != 0 && screen.engine.pendingItem != 1) {
                  screen.graphics.drawString("发送成功", screen.centerX, screen.centerY - 15, 33);
                  screen.graphics.drawString("游戏已保存", screen.centerX, screen.centerY + 15, 33);
               } else {
                  screen.graphics.drawString("发送成功", screen.centerX, screen.centerY - 60, 33);
                  screen.graphics.drawString("游戏已保存", screen.centerX, screen.centerY - 30, 33);
                  screen.graphics.drawString("重新开始游戏", screen.centerX, screen.centerY, 33);
                  screen.graphics.drawString("此功能不再要求付费", screen.centerX, screen.centerY + 30, 33);
               }
            }

            screen.drawFooter();
            screen.drawSoftKeys("", "cancel");
            break;
         case 7:
            String[] items = new String[]{"两万金钱", "特殊道具"};
            String question = "请问你要购买什么?";
            screen.graphics.setColor(screen.highlightColor);
            screen.graphics.drawString(question, screen.centerX, 60, 33);

            // Each option row is 30 pixels apart; the one at menuCursor gets a filled highlight
            // behind its text.
            for(int i = 0; i < items.length; ++i) {
               screen.drawTileRow(18, 85 + i * 30);
               if(screen.engine.menuCursor == i) {
                  screen.graphics.setColor(11339548);
                  screen.graphics.fillRect(18, 87 + i * 30, 140, 19);
               }

               // The second item is marked as bought when purchasedFlags[1] is 1.
               if(i == 1 && screen.engine.purchasedFlags[1] == 1) {
                  screen.drawOutlinedText(items[i] + "(已购买)", screen.centerX, 88 + i * 29, 16777215, 16711680, 17);
               } else {
                  screen.drawOutlinedText(items[i], screen.centerX, 88 + i * 29, 16777215, 16711680, 17);
               }
            }

            screen.drawFooter();
            screen.drawSoftKeys("ok", "cancel");
            break;
         default:
            break;
         }
         break;
      }
      case 30:
         current.canvas.drawPromo(current.selectedIndex);
         break;
      default:
         break;
      }

      GameScreen overlay;
      // transitionFrame advances once per paint. At frame 10 the state becomes 2, while drawWaves
      // fully covers the screen. After frame 30 the transition ends with state 0 and frame −1.
      // Frames beyond the 17 entries of drawWaves' table draw nothing.
      if((overlay = current.canvas).engine.transitionState > 0 && overlay.graphics != null) {
         overlay.engine.transitionFrame++;
         if(overlay.engine.transitionFrame == 10) {
            overlay.engine.transitionState = 2;
         }

         if(overlay.engine.transitionFrame > 30) {
            overlay.engine.transitionState = 0;
            overlay.engine.transitionFrame = -1;
         } else {
            overlay.drawWaves();
         }
      }

      // The banner shows whenever messageIndex is 0 or more, and its look follows messageTimer.
      // With a messageDuration of 20, timers 0, 1, 18 and 19 draw only a white line at y 39.
      // Timers 2 and 17 draw nothing. Timers 3 to 16 draw the framed text.
      if(this.engine.messageIndex >= 0) {
         if(this.engine.messageTimer < 2 || this.engine.messageTimer > this.engine.messageDuration - 3) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 39, this.screenWidth, 2);
            return;
         }

         if(this.engine.messageTimer != 2 && this.engine.messageTimer != this.engine.messageDuration - 3) {
            this.drawFrame(10, 30, this.screenWidth - 20, 31, 16312504, 14194688);
            // The first draw uses the frame's fill colour, left set by drawFrame, one pixel
            // lower-right; the dark copy on top makes the text stand out.
            this.graphics.drawString(GameData.messages[this.engine.messageIndex], this.centerX + 1, 41, 17);
            this.graphics.setColor(1447444);
            this.graphics.drawString(GameData.messages[this.engine.messageIndex], this.centerX, 40, 17);
         }
      }

   }

   /**
    * Press and release go through the same mapping, so each release reaches the engine with the
    * same action code as its press.
    */
   public final void keyPressed(int keyCode) {
      this.engine.pressKey(this.mapKey(keyCode));
   }

   public final void keyReleased(int keyCode) {
      this.engine.releaseKey(this.mapKey(keyCode));
   }

   // Translates device key codes into the engine's action codes; -1 means no action.
   private int mapKey(int keyCode) {
      // Digit keys use their character codes ('2' is 50, '5' is 53). Each of '2', '8', '4', '6'
      // and '5' shares an action with one negative code from −1 to −5. −6 gives 5, and both −7 and
      // −11 give 6.
      int action = -1;
      switch(keyCode) {
      case -11:
         action = 6;
         break;
      case -7:
         action = 6;
         break;
      case -6:
         action = 5;
         break;
      case -5:
      case 53:
         action = 4;
         break;
      case -4:
      case 54:
         action = 3;
         break;
      case -3:
      case 52:
         action = 2;
         break;
      case -2:
      case 56:
         action = 1;
         break;
      case -1:
      case 50:
         // Only in state 30 does the up key send 17 instead of 0.
         if(this.engine.state == 30) {
            action = 17;
         } else {
            action = 0;
         }
         break;
      case 35:
         action = 16;
         break;
      case 42:
         action = 15;
         break;
      case 48:
         action = 14;
         break;
      case 49:
         action = 10;
         break;
      case 51:
         action = 11;
         break;
      case 55:
         action = 12;
         break;
      case 57:
         action = 13;
         break;
      default:
         break;
      }

      return action;
   }

   /**
    * Called when the canvas leaves the screen. Any state other than 0, 7 or 26 is saved to
    * resumeState and replaced by the pause screen. Skipping state 7 keeps a second hide from
    * overwriting the saved state with 7 itself.
    */
   protected final void hideNotify() {
      if(this.engine.state != 0) {
         if(this.engine.state != 7) {
            if(this.engine.state != 26) {
               this.engine.resumeState = this.engine.state;
               this.engine.state = 7;
            }
         }
      }

   }

   /**
    * Returning to the screen changes nothing, so the game stays on the pause screen until the
    * player acts.
    */
   protected final void showNotify() {
   }

   private void fillBackground(int color) {
      this.fillRectColor(0, 0, this.screenWidth, this.screenHeight, color);
   }

   private void clearScreen() {
      this.fillRectColor(0, 0, this.screenWidth, this.screenHeight, 0);
   }

   /**
    * Asks for a collection and yields so the VM can run it; called after large images are dropped
    * or cut.
    */
   public final void collectGarbage() {
      Runtime.getRuntime().gc();
      Thread.yield();
   }

   /**
    * The total is the length of the current script row. Once tick − 1 passes that length, the
    * method returns without drawing, so the last loading frame stays. Example: length 36 and tick
    * 19 give 18·100/36 = 50 percent.
    */
   public final void drawProgress() {
      int length = this.scripts[this.engine.scriptIndex].length;
      if(this.graphics == null) {
         return;
      }
      // Painting stops once the count runs past the script, so the percentage never shows more
      // than 100.
      if(this.engine.tick - 1 > length) {
         return;
      }

      this.fillBlack();
      this.drawSprite(22, 1, 0, this.screenHeight - 10, 36, this.paletteIndexes[0]);
      this.drawSprite(22, 1, 0, this.screenHeight - 30, 36, this.paletteIndexes[0]);
      this.drawSprite(22, 1, 0, this.screenHeight - 38, 36, this.paletteIndexes[0]);
      int[] icons = new int[]{2, 3, 4, 12, 12, 12, 12};
      short[][] lights = new short[][]{{124, 152}, {150, 152}, {158, 172}, {150, 191}, {124, 191}, {114, 172}};
      // The lifted icon moves only on frames where tick − 1 is even, half as fast as the lights,
      // and wraps after the seventh icon.
      if((this.engine.tick - 1) % 2 == 0) {
         this.iconIndex = this.iconIndex == icons.length - 1?0:this.iconIndex + 1;
      }

      // Each light cursor wraps from 5 back to 0; all four move on every frame.
      this.rowIndex = this.rowIndex == lights.length - 1?0:this.rowIndex + 1;
      this.columnIndex = this.columnIndex == lights.length - 1?0:this.columnIndex + 1;
      this.rowIndex2 = this.rowIndex2 == lights.length - 1?0:this.rowIndex2 + 1;
      this.rowIndex3 = this.rowIndex3 == lights.length - 1?0:this.rowIndex3 + 1;

      // Every light gets the base frame 9. The cursor at rowIndex adds frame 11 and the other
      // three add frame 10, so one light is bright, three are dimmer and two stay plain.
      for(int i = 0; i < lights.length; ++i) {
         this.drawSprite(22, 9, lights[i][0], lights[i][1], 3, this.paletteIndexes[0]);
         if(i == this.rowIndex) {
            this.drawSprite(22, 11, lights[i][0], lights[i][1], 3, this.paletteIndexes[0]);
         } else if(i == this.columnIndex || i == this.rowIndex2 || i == this.rowIndex3) {
            this.drawSprite(22, 10, lights[i][0], lights[i][1], 3, this.paletteIndexes[0]);
         }
      }

      // Integer percent. At tick 0 the value would be −100/length, which is below zero, so it is
      // clamped to 0.
      this.progressPercent = (this.engine.tick - 1) * 100 / length;
      if(this.progressPercent < 0) {
         this.progressPercent = 0;
      }

      this.drawOutlinedText(this.progressPercent + "", 138, 182, 0, 16773133, 33);

      // Seven icons 15 pixels apart; the current one is drawn 5 pixels higher.
      for(int i = 0; i < icons.length; ++i) {
         int lift = 0;
         if(i == this.iconIndex) {
            lift = 5;
         }

         this.drawSprite(22, icons[i], 10 + i * 15, 198 - lift, 33, this.paletteIndexes[0]);
      }
   }

   /**
    * Title screen. It frees the contact image and the promo pictures, draws the menu label and
    * bobbing arrows, and shows a timed notice box. It needs set 13 loaded, which state 15 does.
    */
   public final void drawStart() {
      this.clearScreen();
      if(this.infoImage != null) {
         this.infoImage = null;
      }

      this.graphics.drawImage(this.images[13][0], this.centerX, this.centerY, 3);
      // Without a save and with menuFlag 0 or 1, flag 0 draws a fixed label and flag 1 its
      // menuTexts entry; with a save or any higher flag, menuTexts is used directly.
      if(!this.engine.hasSaved && this.engine.menuFlag <= 1) {
         if(this.engine.menuFlag == 0) {
            this.drawOutlinedText("新的开始", this.centerX, this.screenHeight - 19, 16777215, 16711680, 33);
         } else {
            this.drawOutlinedText(GameData.menuTexts[this.engine.menuFlag], this.centerX, this.screenHeight - 19, 16777215, 16711680, 33);
         }
      } else {
         this.drawOutlinedText(GameData.menuTexts[this.engine.menuFlag], this.centerX, this.screenHeight - 19, 16777215, 16711680, 33);
      }

      this.drawSprite(23, 10, this.centerX - 48 - this.shakeOffsets[this.engine.tick % this.shakeOffsets.length], this.screenHeight - 32, 20, this.paletteIndexes[2]);
      this.drawSprite(23, 10, this.centerX + 40 + this.shakeOffsets[this.engine.tick % this.shakeOffsets.length], this.screenHeight - 32, 20, this.paletteIndexes[0]);
      // The notice counts down once per paint. At zero it resets to 15 and hides, so the next time
      // it is shown it lasts 15 frames.
      if(this.engine.showStartNotice) {
         this.engine.noticeTimer--;
         if(this.engine.noticeTimer <= 0) {
            this.engine.noticeTimer = 15;
            this.engine.showStartNotice = false;
         }

         this.graphics.setColor(0);
         this.graphics.fillRect(1, 40, this.screenWidth - 2, 30);
         this.graphics.setColor(6226960);
         this.graphics.fillRect(2, 41, this.screenWidth - 4, 26);
         this.graphics.setColor(7734547);
         this.graphics.fillRect(2, 42, this.screenWidth - 5, 25);
         this.graphics.setColor(9111063);
         this.graphics.fillRect(3, 42, this.screenWidth - 6, 24);
         this.graphics.setColor(11208476);
         this.graphics.fillRect(3, 43, this.screenWidth - 7, 23);
         // The narrowed clip is restored at once, so the notice text is drawn with the full-screen
         // clip.
         this.graphics.setClip(3, 42, this.screenWidth - 7, 22);
         this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         this.graphics.setColor(0);
         this.graphics.drawString("请选择新的开始", this.centerX, 45, 17);
      }

      this.drawSoftKeys("ok", "");
      // Dropping these lets the next drawPromo reload them, since it reloads when either array is
      // null.
      this.pushImages = null;
      this.gameImages = null;
      // Loaded only once; a failure prints a message and leaves the missing entries null.
      if(this.promoImages == null) {
         this.promoImages = new Image[2];

         try {
            this.promoImages[0] = Image.createImage("/data/push/this1.png");
            this.promoImages[1] = Image.createImage("/data/push/this2.png");
         } catch (Exception e) {
            System.out.println("pic is error");
         }

      }
   }

   /**
    * Draws the play field: the background strip, characters from engine.drawList, the status bar,
    * the bottom toolbar, goal and message text, reward numbers and any yes/no or tutorial dialog.
    * Positions from the engine are world coordinates offset by cameraX and cameraY.
    */
   public final void drawGameMap() {
      this.clearScreen();
      int cameraX = this.engine.cameraX;
      int cameraY = this.engine.cameraY;
      byte tileImage = this.engine.backgroundTile;

      // Five 57-pixel copies cover the 176-pixel width. Java's % keeps the sign, so cameraX −70
      // gives −13 and copies at −13, 44, 101, 158 and 215.
      for(int i = 0; i < 5; ++i) {
         this.graphics.drawImage(this.images[tileImage][0], cameraX % 57 + i * 57, 0, 20);
      }

      // Between battles, while battleTimer is positive, only the hero is drawn and only while the
      // timer is above 1; the HUD is skipped by returning early.
      if(!this.engine.inBattle && this.engine.battleTimer > 0) {
         if(this.engine.hero != null && this.engine.battleTimer > 1) {
            // The hero's fields are packed in drawList's row layout: [1] action, [2] frame, [3]
            // kind, [4] and [5] position, [7] facing.
            int[] state = new int[]{this.engine.hero.level, this.engine.hero.state, this.engine.hero.frameIndex, this.engine.hero.kind, this.engine.hero.posX, this.engine.hero.posY, 0, this.engine.hero.facing, -1, this.engine.hero.startX, this.engine.hero.startY, this.engine.hero.stepIndex};
            this.drawSpriteSet(state[3], state[7], state[4] + cameraX, state[5] + cameraY, GameData.npcAnimations[state[3]][state[1]][state[2]][0]);
         }
         return;
      }

      // The right-edge arrow is shown in battle when movement is allowed. Chapter 7 never shows
      // it, and chapter 1 shows it only when a stage is chosen.
      if(this.engine.canMove && this.engine.inBattle) {
         switch(this.engine.chapter) {
         case 1:
            if(this.engine.stageIndex >= 0) {
               this.drawSprite(6, 18, this.screenWidth - 8 + this.shakeOffsets[this.engine.tick % this.shakeOffsets.length], this.screenHeight - 30, 20, 0);
            }
            break;
         case 7:
            break;
         default:
            this.drawSprite(6, 18, this.screenWidth - 8 + this.shakeOffsets[this.engine.tick % this.shakeOffsets.length], this.screenHeight - 30, 20, 0);
            break;
         }
      }

      if(this.engine.showMarker) {
         this.drawSprite(6, 22, cameraX + 125, cameraY + 111, 33, 0);
      }

      // Rows whose element 0 is negative are skipped. Rows are drawn in array order, so later rows
      // paint over earlier ones.
      if(this.engine.drawList != null) {
         for(int i = 0; i < this.engine.drawList.length; ++i) {
            if(this.engine.drawList[i][0] >= 0) {
               this.drawSpriteSet(this.engine.drawList[i][3], this.engine.drawList[i][7], this.engine.drawList[i][4] + cameraX, this.engine.drawList[i][5] + cameraY, GameData.npcAnimations[this.engine.drawList[i][3]][this.engine.drawList[i][1]][this.engine.drawList[i][2]][0]);
            }
         }
      }

      // status bar at the top
      this.fillRectColor(0, 0, this.screenWidth, 26, 1840148);
      this.drawSprite(22, 0, 10, 0, 20, this.paletteIndexes[0]);
      this.drawSprite(22, 0, 0, 0, 20, this.paletteIndexes[0]);
      this.drawSprite(22, 5, 0, 30, 36, this.paletteIndexes[0]);
      this.drawSprite(22, 8, 36, 11, 36, this.paletteIndexes[0]);
      this.drawSprite(22, 7, 36, 26, 36, this.paletteIndexes[0]);
      // Bars for the hero's health and energy; both maxima must be positive because drawBar
      // divides by them.
      this.drawBar(36, 11, 94, 11399584, this.engine.hero.hp, this.engine.hero.maxHp);
      this.drawBar(36, 26, 94, 16306248, this.engine.hero.energy, this.engine.hero.maxEnergy);
      this.drawSprite(23, 4, this.screenWidth - 40, 5, 20, this.paletteIndexes[4]);
      this.drawSprite(23, 9, this.screenWidth - 40, 5, 20, this.paletteIndexes[0]);
      this.drawOutlinedText("杀", this.screenWidth - 23, 28, 16777215, 16711680, 33);
      // A target of −1 means none. Otherwise that enemy's health bar is drawn in four nested boxes
      // with its rank name above.
      if(this.engine.targetEnemy != -1) {
         this.fillRectColor(this.screenWidth - 64, this.centerY - 40, 54, 10, 1053972);
         this.fillRectColor(this.screenWidth - 63, this.centerY - 39, 52, 8, 15196895);
         this.fillRectColor(this.screenWidth - 62, this.centerY - 38, 50, 6, 1053972);
         this.fillRectColor(this.screenWidth - 61, this.centerY - 37, 48, 4, 3220766);
         // The fill is 48·hp/maxHp pixels, and x is shifted so its right edge stays at screenWidth
         // − 13. Example: 30 of 60 health fills 24 pixels starting at screenWidth − 37.
         this.fillRectColor(this.screenWidth - 13 - 48 * this.engine.enemies[this.engine.targetEnemy].hp / this.engine.enemies[this.engine.targetEnemy].maxHp, this.centerY - 37, 48 * this.engine.enemies[this.engine.targetEnemy].hp / this.engine.enemies[this.engine.targetEnemy].maxHp, 4, 9817162);
         this.graphics.setColor(16711680);
         this.graphics.drawString(this.rankNames[this.engine.enemies[this.engine.targetEnemy].level], this.screenWidth - 11, this.centerY - 42, 40);
      }

      // toolbar at the bottom
      for(int i = 0; i < 7; ++i) {
         // Seven 32-pixel tiles (i << 5) run along the bottom edge.
         this.drawSprite(23, 0, 0 + (i << 5), this.screenHeight - 1, 36, this.paletteIndexes[0]);
      }

      this.drawSprite(23, 2, 0, this.screenHeight, 36, this.paletteIndexes[0]);
      this.drawSprite(23, 2, this.screenWidth - 1, this.screenHeight + 1, 40, this.paletteIndexes[0]);

      // Four weapon slots 25 pixels apart; each slot's icon comes from sets 23 frames 11–14 and
      // 5–8.
      for(int i = 0; i < 4; ++i) {
         this.drawSprite(23, 4, 40 + i * 25, this.screenHeight, 36, this.paletteIndexes[0]);
         this.drawSprite(23, i + 11, 52 + i * 25, this.screenHeight - 3, 33, this.paletteIndexes[0]);
         this.drawSprite(23, i + 5, 48 + i * 25, this.screenHeight - 23, 33, this.paletteIndexes[0]);
      }

      this.drawSprite(23, 19, 20, this.screenHeight - 3, 40, this.paletteIndexes[0]);
      this.drawSprite(23, 18, 22, this.screenHeight - 3, 36, this.paletteIndexes[0]);
      this.drawSprite(23, 21, this.screenWidth - 20, this.screenHeight - 3, 40, this.paletteIndexes[0]);
      this.drawSprite(23, 20, this.screenWidth - 18, this.screenHeight - 3, 36, this.paletteIndexes[0]);
      // Goal text follows a fixed priority: a timer, then a rank kill count, then a plain kill
      // count. For the timer, goalValues[1] is divided by 16 and capped at 180, so 800 shows 50.
      if(this.engine.inStage && this.engine.stageIndex % 7 != 7) {
         String goal = "";
         if(this.engine.goalFlags[1]) {
            goal = "还有" + (this.engine.goalValues[1] / 16 > 180?180:this.engine.goalValues[1] / 16) + "秒！";
         } else if(this.engine.goalFlags[5]) {
            // The rank count is capped at its target here, and the capped value is written back to
            // the engine.
            if(this.engine.goalProgress > this.engine.goalValues[5]) {
               this.engine.goalProgress = this.engine.goalValues[5];
            }

            goal = this.rankNames[this.engine.goalTargets[5]] + ":" + this.engine.goalProgress + "/" + this.engine.goalValues[5];
         } else if(this.engine.goalFlags[14]) {
            goal = "杀敌数:" + this.engine.goalProgress + "/" + this.engine.goalValues[14];
         }

         // goal keeps the empty literal only when no flag matched; each built message is a new
         // string, so the reference test separates the two cases.
         if(goal != "") {
            this.drawOutlinedText(goal, 0, 35, 16711680, 16777215, 20);
         }
      }

      // The invincibility label shows only on even timer values, so it blinks while the timer
      // runs.
      if(this.engine.invincibleTimer > 0 && this.engine.invincibleTimer % 2 == 0) {
         this.drawOutlinedText("无敌", this.centerX, 45, 16711680, 16777215, 17);
      }

      // The engine's status line is drawn at the bottom-left, red when alertStatus is set.
      this.graphics.setColor(this.engine.alertStatus?16711680:1048575);
      this.graphics.drawString(this.engine.message, 0, this.screenHeight - 2, 36);
      this.graphics.setColor(16777215);
      if(this.engine.showLabels) {
         // One label per spawn entry. Entry 5 of each spawn row picks both the text and its
         // colour. The label box is 65 by 21, centred 65 pixels above the enemy, and lowered 40
         // pixels for the enemy at targetIndex.
         for(int i = 0; i < this.engine.enemySpawns.length; ++i) {
            short label = this.engine.enemySpawns[i][5];
            int labelX = this.engine.enemies[i].posX + cameraX;
            int labelY = this.engine.enemies[i].posY + cameraY;
            if(this.engine.targetIndex == i) {
               labelY += 40;
            }

            this.fillRectColor(labelX - 32, labelY - 65, 65, 21, 0);
            this.graphics.setColor(GameData.colors[label]);
            this.graphics.drawString(GameData.statusLabels[label], labelX, labelY - 65, 17);
         }
      }

      // The same banner timing as paint's overlay: the 2-pixel line at the ends, nothing on the
      // two edge frames, and the framed text between.
      if(this.engine.messageIndex >= 0) {
         if(this.engine.messageTimer >= 2 && this.engine.messageTimer <= this.engine.messageDuration - 3) {
            if(this.engine.messageTimer != 2 && this.engine.messageTimer != this.engine.messageDuration - 3) {
               this.drawFrame(10, 30, this.screenWidth - 20, 31, 16312504, 14194688);
               this.graphics.drawString(GameData.messages[this.engine.messageIndex], this.centerX + 1, 41, 17);
               this.graphics.setColor(1447444);
               this.graphics.drawString(GameData.messages[this.engine.messageIndex], this.centerX, 40, 17);
            }
         } else {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 39, this.screenWidth, 2);
         }
      }

      // floating money rewards above the player, stored as (height, value) pairs
      if(this.engine.rewardPopups[0] >= 0) {
         // Entries are (height, value) pairs. The loop stops at the first height of zero or less,
         // so live pairs must sit at the front of the array.
         for(int i = 0; i < this.engine.rewardPopups.length && this.engine.rewardPopups[i] > 0; i += 2) {
            // A number starts 34 px above the player and rises 3 px a tick as its height counts
            // down from popupTicks.
            int numberY = cameraY + this.engine.hero.posY - 34 - this.engine.popupTicks * 3 + this.engine.rewardPopups[i] * 3;
            // x follows the hero, moved 6 pixels left and kept at 10 or more. A value past the
            // right edge is pulled back to screenWidth − 18.
            int numberX;
            if((numberX = cameraX + this.engine.hero.posX - 6) < 10) {
               numberX = 10;
            }

            if(numberX > this.screenWidth) {
               numberX = this.screenWidth - 18;
            }

            // Example: popupTicks 10 and height 10 put the number 34 pixels above the hero; height
            // 4 puts it 52 pixels above.
            this.drawNumber(this.engine.rewardPopups[i + 1], numberX + 2, numberY, 36);
         }
      }

      // The yes/no question is drawn over the scene whenever confirmPending is set; input handling
      // for it is in the engine.
      if(this.engine.confirmPending) {
         this.drawDialogFrame(0, this.screenHeight / 3, this.screenWidth, 60, 2000);
         this.graphics.setColor(16711680);
         this.graphics.drawString("是否购买摩托车", this.centerX, this.screenHeight / 3 + 5, 17);
         this.graphics.drawString("是", 4, this.screenHeight / 3 + 56, 36);
         this.graphics.drawString("否", this.screenWidth - 4, this.screenHeight / 3 + 56, 40);
      }

      // Phase 0 asks whether to show the tutorial and returns, so nothing else is painted after
      // it. Phase 1 shows the tutorial panel and a prompt to confirm with 5.
      if(this.engine.phase == 0) {
         this.drawDialogFrame(0, this.screenHeight / 3, this.screenWidth, 60, 2000);
         this.graphics.setColor(16711680);
         this.graphics.drawString("是否开启教学", this.centerX, this.screenHeight / 3 + 5, 17);
         this.graphics.drawString("是", 4, this.screenHeight / 3 + 56, 36);
         this.graphics.drawString("否", this.screenWidth - 4, this.screenHeight / 3 + 56, 40);
         return;
      }

      if(this.engine.phase == 1) {
         String tutorial = "  任务接待处接受任务；恢复接待处恢复体力和生命，体力满时按9键放必杀；当武器使用熟练到一定程度，可在升级接待处升级相应技能。";
         this.drawDialogFrame(2, 2, this.screenWidth - 4, this.screenHeight - 4, 2000);
         this.drawDialogFrame(24, 12, this.screenWidth - 48, 20, 2000);
         this.drawOutlinedText("教  学", this.centerX, 30, 16711680, 16777215, 33);
         this.drawDialogFrame(8, 40, this.screenWidth - 16, this.screenHeight - 60, 2000);
         this.drawWrappedText(this.graphics, tutorial, 10, 44, this.screenWidth - 20, 16711680);
         this.graphics.drawString("按5键确认", this.centerX, this.screenHeight - 2, 33);
      }
   }

   /**
    * Draws a 94-pixel track and fills value·93/max pixels of it. Example: 50 of 200 fills 23
    * pixels. max must not be zero, and a value above max draws past the track.
    */
   private void drawBar(int x, int y, int length, int color, int value, int max) {
      this.graphics.setColor(0);
      this.graphics.drawRect(x, y, 94, 4);
      this.graphics.setColor(this.highlightColor);
      this.graphics.fillRect(x + 1, y + 1, 93, 3);
      this.graphics.setColor(color);
      this.graphics.fillRect(x + 1, y + 1, value * 93 / max, 3);
   }

   /**
    * In-game menu. With confirmQuit set, it draws only the return-to-main-menu question with yes
    * and no. Otherwise it draws five entries, 30 pixels apart, highlighted by subMenuIndex.
    */
   public final void drawMenu() {
      this.drawBackground();
      if(this.engine.confirmQuit) {
         this.graphics.setColor(16711680);
         this.graphics.drawString("是否", this.centerX, this.centerY - 20, 33);
         this.graphics.drawString("返回主菜单", this.centerX, this.centerY, 33);
         this.drawFooter();
         this.graphics.drawString("是", 2, this.screenHeight - 2, 36);
         this.graphics.drawString("否", this.screenWidth - 2, this.screenHeight - 2, 40);
      } else {
         String[] entries = new String[]{"短信商店", "返回游戏", "设置", "帮助", "返回主菜单"};
         this.graphics.setColor(16711680);
         this.graphics.fillRect(35, 28, 100, 16);

         for(int i = 0; i < entries.length; ++i) {
            this.drawTileRow(18, 25 + i * 30);
            if(this.engine.subMenuIndex == i) {
               this.graphics.setColor(11339548);
               this.graphics.fillRect(18, 27 + i * 30, 140, 19);
            }

            byte[] purchased = this.engine.purchasedFlags;
            // The first entry carries a not-opened suffix while purchasedFlags[0] is 0.
            if(purchased[0] == 0 && i == 0) {
               this.drawOutlinedText(entries[i] + "(未开启)", this.centerX, 28 + i * 30, 16777215, 16711680, 17);
            } else {
               this.drawOutlinedText(entries[i], this.centerX, 28 + i * 30, 16777215, 16711680, 17);
            }
         }

         // Two arrows bob in opposite directions above and below the list, drawn with transforms 4
         // and 6.
         this.drawSprite(23, 10, this.centerX, this.screenHeight - 25 - this.shakeOffsets[this.engine.tick % this.shakeOffsets.length], 17, this.paletteIndexes[4]);
         this.drawSprite(23, 10, this.centerX, 10 + this.shakeOffsets[this.engine.tick % this.shakeOffsets.length], 17, this.paletteIndexes[6]);
         this.drawFooter();
         this.drawSoftKeys("ok", "cancel");
      }
   }

   /**
    * Draws seven 20-pixel tiles from x 18 at height y, 140 pixels in all, the width of the menu
    * highlight.
    */
   private void drawTileRow(int x, int y) {
      for(int i = 0; i < 7; ++i) {
         this.drawSprite(23, 25, 18 + i * 20, y, 20, this.paletteIndexes[0]);
      }

   }

   /**
    * Layers five rectangles, each a pixel or two inset from the last, to make the bevelled 158×25
    * panel for a task row.
    */
   private void drawPanel(int x, int y) {
      this.graphics.setColor(0);
      this.graphics.fillRect(x, y, 158, 25);
      this.graphics.setColor(6046766);
      this.graphics.fillRect(x + 1, y + 2, 156, 22);
      this.graphics.setColor(12758660);
      this.graphics.fillRect(x + 1, y + 1, 155, 22);
      this.graphics.setColor(8416842);
      this.graphics.fillRect(x + 2, y + 3, 154, 21);
      this.graphics.setColor(9666908);
      this.graphics.fillRect(x + 2, y + 4, 153, 20);
   }

   /**
    * Task result sheet. battleReward[0] is the difficulty (0–2) and picks the label. Entries 2, 4
    * and 5 are the three reward lines, and entry 7 is the total.
    */
   public final void drawTaskInfo() {
      this.drawBackground();
      this.drawDialogFrame(2, 4, this.screenWidth - 4, this.screenHeight - 26, 2000);
      String[] levels = new String[]{"(简单)", "(普通)", "(困难)"};
      this.drawText("难度:" + levels[this.engine.battleReward[0]], 22, 30, 0, 36);
      this.graphics.drawString("金钱", this.screenWidth - 22, 30, 40);
      this.graphics.drawString("任务奖励", 22, 60, 36);
      this.graphics.drawString("追加奖励", 22, 90, 36);
      this.graphics.drawString("退保证金", 22, 120, 36);

      // Rules are drawn at y 60, 90, 120 and 150, under each amount row, in the colour drawText
      // left set.
      for(int i = 0; i < 4; ++i) {
         this.graphics.fillRect(0, 120 + i * 30 - 60, this.screenWidth, 1);
      }

      this.graphics.drawString("合计", 27, 150, 36);
      this.graphics.drawString(this.engine.battleReward[2] + "", this.screenWidth - 22, 60, 40);
      this.graphics.drawString(this.engine.battleReward[4] + "", this.screenWidth - 22, 90, 40);
      this.graphics.drawString(this.engine.battleReward[5] + "", this.screenWidth - 22, 120, 40);
      this.graphics.drawString(this.engine.battleReward[7] + "", this.screenWidth - 22, 150, 40);
      this.drawFooter();
      this.drawText("完成", 2, this.screenHeight - 2, 16711680, 36);
   }

   private void fillBlack() {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Black fill, then 21 copies of the background image 10 pixels apart, covering 210 pixels,
    * wider than the screen.
    */
   public final void drawBackground() {
      this.fillBlack();

      for(int i = 0; i < 21; ++i) {
         this.graphics.drawImage(this.background, 0 + i * 10, 0, 20);
      }

   }

   /**
    * Restart warning. Its lines describe the soft keys; the engine handles the keys themselves.
    */
   public final void drawWarning() {
      this.drawBackground();
      this.drawOutlinedText("新的开始", this.centerX, 40, 16777215, 16711680, 33);
      String[] lines = new String[]{"注意", "是否重新开始游戏", "(需要清除存档)", "按左软键清除存档", "按右软键返回"};
      this.graphics.setColor(16777215);

      for(int i = 0; i < lines.length; ++i) {
         this.graphics.drawString(lines[i], this.centerX, 80 + i * 20, 33);
      }

      this.drawFooter();
      this.drawSoftKeys("ok", "cancel");
   }

   /**
    * The contact image is loaded on first use and kept until drawStart clears it; a failed load is
    * printed and the image stays null.
    */
   public final void drawContact() {
      this.drawBackground();
      if(this.infoImage == null) {
         try {
            this.infoImage = Image.createImage("/data/pic/100.png");
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.graphics.drawImage(this.infoImage, this.centerX, 12, 17);
      String[] lines = new String[]{"开发商：", "星河互动", "客服电话：", "010-00000000"};
      this.graphics.setColor(16711680);

      for(int i = 0; i < lines.length; ++i) {
         this.graphics.drawString(lines[i], this.centerX, 35 + i * 18, 17);
      }

      this.drawFooter();
      this.drawSoftKeys("", "cancel");
   }

   /**
    * Five volume bars, 15 pixels apart, each 4 pixels taller than the last and all ending at y 85.
    * Bars up to volumeLevel are filled; for example, level 3 fills the first three.
    */
   public final void drawSoundSettings() {
      this.drawBackground();
      this.graphics.setColor(this.highlightColor);
      this.graphics.drawString("声音:", 55, 90, 40);

      for(int i = 1; i <= 5; ++i) {
         this.graphics.setColor(this.highlightColor);
         this.graphics.drawRect(55 + i * 15, 74 - (i << 2), 8, 11 + (i << 2));
         if(i <= this.engine.volumeLevel) {
            this.graphics.setColor(this.highlightColor);
            this.graphics.fillRect(55 + i * 15, 75 - (i << 2), 7, 10 + (i << 2));
         }
      }

      this.graphics.setColor(this.highlightColor);
      this.graphics.drawString("左右键调整声音大小", this.centerX, this.screenHeight - 70, 33);
      this.drawFooter();
      this.drawSoftKeys("", "cancel");
   }

   /**
    * Status screen with three tabs picked by statusTab: 0 for health, energy and money, 1 for
    * skill proficiency, 2 for the current task. The tab headings, arrows and footer are drawn
    * after the tab body.
    */
   public final void drawStatus() {
      this.drawBackground();
      this.drawDialogFrame(2, 4, this.screenWidth - 4, this.screenHeight - 26, 2000);
      this.drawDialogFrame(15, 10, this.screenWidth - 30, 25, 2000);
      this.drawDialogFrame(5, 45, this.screenWidth - 10, 130, 2000);
      this.graphics.setColor(0);
      switch(this.engine.statusTab) {
      case 0:
         this.graphics.setColor(0);
         this.graphics.drawString("生命  :  " + this.engine.hero.hp + "/" + this.engine.hero.maxHp, 22, 83, 36);
         this.graphics.drawString("体力  :  " + this.engine.hero.energy + "/" + this.engine.hero.maxEnergy, 22, 108, 36);
         this.graphics.drawString("金钱  :  " + this.engine.money, 22, 131, 36);
         break;
      case 1:
         // Rows map to stat slots. Slot s keeps its level at stats[2s] and its experience at
         // stats[2s+1]. The fifth row, slot 7, shows a level with no bar.
         byte[] slots = new byte[]{5, 0, 1, 4, 7};

         for(int row = 0; row < slots.length; ++row) {
            if(row == 4) {
               this.drawSprite(1, 7, 28, 46 + row * 20 + 25, 20, this.paletteIndexes[0]);
            } else {
               this.drawSprite(23, row + 11, 28, 46 + row * 20 + 25, 20, this.paletteIndexes[0]);
            }

            int exp = this.engine.stats[2 * slots[row] + 1];
            int level;
            int required;
            // Below level 49 the next level's requirement comes from statFormula, with 1 for the
            // second row and 6 for the others. From 49 on, or on the last row, both values are set
            // to 1 so the bar is full.
            if((level = this.engine.stats[2 * slots[row]]) < 49 && row < 4) {
               if(row == 1) {
                  required = GameEngine.statFormula(1, this.engine.stats[2 * slots[row]] + 1);
               } else {
                  required = GameEngine.statFormula(6, this.engine.stats[2 * slots[row]] + 1);
               }
            } else {
               required = 1;
               exp = 1;
            }

            if(row < 4) {
               // The bar holds 66 pixels; for example, 30 of 90 fills 22. Anything above the
               // requirement is capped at full.
               int fill = exp * 66 / required;
               this.fillRectColor(49, 47 + row * 20 + 25, 70, 15, 2494223);
               this.fillRectColor(50, 48 + row * 20 + 25, 68, 13, 16777215);
               this.fillRectColor(51, 49 + row * 20 + 25, 66, 11, 2494223);
               this.fillRectColor(51, 49 + row * 20 + 25, fill > 66?66:fill, 11, 9817162);
            } else {
               this.graphics.setColor(0);
               this.graphics.drawString("生命等级:", 52, 48 + row * 20 + 25, 20);
            }

            this.graphics.setColor(0);
            // Stored levels start at 0, so one is added for display.
            this.graphics.drawString(new StringBuffer().append(this.engine.stats[slots[row] << 1] + 1).append("级").toString(), 120, 48 + row * 20 + 25, 20);
            this.graphics.setColor(16777215);
            if(level < 49 && row < 4) {
               // The count is shown as required/required once experience passes the requirement,
               // so it never reads above its maximum.
               if(exp > required) {
                  this.graphics.drawString(new StringBuffer().append(required).append("/").append(required).toString(), 65, 48 + row * 20 + 25 - 4, 20);
               } else {
                  this.graphics.drawString(new StringBuffer().append(exp).append("/").append(required).toString(), 65, 48 + row * 20 + 25 - 4, 20);
               }
            }
         }
         break;
      case 2:
         if(this.engine.stageIndex < 0) {
            this.drawText("没有任务委托!", this.centerX, this.centerY, 0, 33);
            break;
         }

         // The title shows with a two-digit task number. It is hidden only when the task state is
         // 4 and stageProgress[35] is still 0.
         int task = this.engine.stageIndex;
         this.drawFrame(9, 50, this.screenWidth - 20, 120, 16379313, 0);
         this.graphics.setColor(0);
         if(this.engine.stageProgress[35] > 0 || this.engine.taskStates[task] != 4) {
            this.graphics.drawString(new StringBuffer().append(task < 10?"0":"").append(task).append(" ").append(GameData.taskTexts[task * 3]).toString(), 20, 60, 20);
         }

         this.graphics.setColor(this.stateColors[this.engine.taskStates[task]]);
         // A finished task that has progress gets an extra line; the status name for state 1 is
         // empty, so the following draw adds nothing over it.
         if(this.engine.taskStates[task] == 1 && this.engine.stageProgress[task] > 0) {
            this.graphics.drawString("完成", 20, 85, 20);
         }

         // A task in progress (state 2) shows a preparing label until a stage has started.
         if(this.engine.taskStates[task] == 2 && !this.engine.inStage) {
            this.graphics.drawString("准备中", 20, 85, 20);
         } else {
            this.graphics.drawString(this.statusNames[this.engine.taskStates[task]], 20, 85, 20);
         }

         this.drawWrappedText(this.graphics, GameData.taskTexts[task * 3 + 2], 14, 110, this.screenWidth - 28, 0);
         break;
      default:
         break;
      }

      this.drawSprite(6, 15, this.centerX - 65 - this.shakeOffsets[this.engine.tick % this.shakeOffsets.length], 18, 20, 0);
      this.drawSprite(6, 18, this.centerX + 60 + this.shakeOffsets[this.engine.tick % this.shakeOffsets.length], 18, 20, 0);

      for(int i = 0; i < GameData.categories.length; ++i) {
         // Tab headings are placed by GameData.tabX; the current tab is drawn in red.
         this.drawText(GameData.categories[i], GameData.tabX[i] + 20, 33, i == this.engine.statusTab?16711680:0, 33);
      }

      if(this.engine.statusTab == 1) {
         this.graphics.drawString("技能熟练度", this.centerX, 65, 33);
      }

      this.drawFooter();
      // The abandon label is offered only on the task tab and only while a task is held.
      if(this.engine.statusTab == 2 && this.engine.stageIndex >= 0) {
         this.graphics.drawString("放弃任务", 0, this.screenHeight - 2, 36);
      }

      this.graphics.setColor(16777215);
      this.drawSoftKeys("", "cancel");
   }

   /**
    * Upgrade shop. shopIndex picks one of five slots, which map to stat slots as on the status
    * screen. A stored level of 48 or less shows the next level, its price from shopPrices and its
    * effect; higher levels show a maximum-level message.
    */
   public final void drawUpgrade() {
      byte[] slots = new byte[]{5, 0, 1, 4, 7};
      String[] skillNames = new String[]{"摩托", "拳头", "匕首", "双截棍", "生命"};
      String[] effectNames = new String[]{"攻击力", "攻击力", "攻击力", "攻击力", "上限值"};
      this.drawBackground();
      this.drawDialogFrame(2, 4, this.screenWidth - 4, this.screenHeight - 26, 2000);
      this.drawDialogFrame(15, 24, this.screenWidth - 30, 30, 2000);
      this.drawDialogFrame(10, 66, this.screenWidth - 20, 114, 2000);

      // Five frames 23 pixels apart; the selected one blinks white and black like the other menus.
      for(int i = 0; i < slots.length; ++i) {
         this.drawFrame(33 + i * 23, 30, 20, 20, 8683380, this.engine.shopIndex == i?(this.engine.tick / 2 % 4 != 0?16777215:0):0);
      }

      for(int i = 0; i < 4; ++i) {
         this.drawSprite(23, i + 11, 44 + i * 23, 48, 33, this.paletteIndexes[0]);
      }

      this.drawSprite(1, 7, 136, 48, 33, this.paletteIndexes[0]);
      this.drawFrame(15, 70, this.screenWidth - 30, 102, 16379313, 16777215);
      this.graphics.setColor(0);
      if(this.engine.stats[slots[this.engine.shopIndex] << 1] <= 48) {
         this.graphics.drawString(skillNames[this.engine.shopIndex] + "  :  " + (this.engine.stats[slots[this.engine.shopIndex] << 1] + 1) + "  级 -> " + (this.engine.stats[slots[this.engine.shopIndex] << 1] + 2) + "  级", 20, 70, 20);
         this.graphics.drawString("花费  :", 20, 94, 20);
         this.drawSprite(6, 14, 70, 94, 20, 0);
         this.drawOutlinedText(this.engine.shopPrices[this.engine.shopIndex] + "", 82, 94, 16777215, 0, 20);
         this.graphics.setColor(0);
         this.graphics.drawString("效果  :   增加" + skillNames[this.engine.shopIndex], 20, 120, 20);
         this.graphics.drawString(effectNames[this.engine.shopIndex], 60, 140, 20);
         // The proficiency warning blinks only when the selected upgrade is not available.
         if(!this.engine.shopAvailable[this.engine.shopIndex] && this.engine.tick / 2 % 4 != 0) {
            this.graphics.drawString("(熟练度未满)", this.centerX, 175, 33);
         }
      } else {
         this.graphics.drawString(skillNames[this.engine.shopIndex] + ":" + (this.engine.stats[slots[this.engine.shopIndex] << 1] + 1) + "级", 20, 82, 20);
         this.graphics.drawString("已升至最高级", 20, 107, 20);
      }

      this.drawSprite(6, 15, 20 - this.shakeOffsets[this.engine.tick % this.shakeOffsets.length], 35, 20, 0);
      this.drawSprite(6, 18, this.screenWidth - 25 + this.shakeOffsets[this.engine.tick % this.shakeOffsets.length], 35, 20, 0);
      this.drawFooter();
      // The upgrade label appears, blinking, only when the selected upgrade is available.
      if(this.engine.shopAvailable[this.engine.shopIndex] && this.engine.tick / 2 % 4 != 0) {
         this.graphics.setColor(16379313);
         this.graphics.drawString("升级", 0, this.screenHeight, 36);
      }

      this.drawSprite(6, 14, this.centerX - 15, this.screenHeight - 6, 40, 0);
      this.drawNumber(this.engine.money, this.centerX - 5, this.screenHeight - 10, 36);
      this.graphics.setColor(16379313);
      this.graphics.fillRect(this.centerX - 23, this.screenHeight - 8, 60, 2);
      this.drawSoftKeys("", "cancel");
   }

   /**
    * Paints fillColor one pixel outside the box, then borderColor over the box, then fillColor
    * again one pixel inside. What is left is a one-pixel ring of borderColor. Example: x 40, width
    * 100 spans columns 39–140, ring 40–139, inside 41–138.
    */
   private void drawFrame(int x, int y, int width, int height, int fillColor, int borderColor) {
      this.graphics.setColor(fillColor);
      this.graphics.fillRect(x - 1, y - 1, width + 2, height + 2);
      this.graphics.setColor(borderColor);
      this.graphics.fillRect(x, y, width, height);
      this.graphics.setColor(fillColor);
      this.graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
   }

   /**
    * Draws one task row of page taskPage + pageOffset. The grid entry is both the taskTexts index
    * of its title and the start of three counters in taskCounts. Task state is read at page·count
    * + row, so every page must have count rows.
    */
   private void drawTaskRow(int x, int y, int count, int row, int pageOffset) {
      this.graphics.setColor(0);
      this.graphics.drawString(GameData.taskTexts[GameData.stageGrid[this.engine.taskPage + pageOffset][row]], x + 59, y + 3 + row * 26, 20);
      if(this.engine.taskStates[(this.engine.taskPage + pageOffset) * count + row] == 1) {
         // A finished task (state 1) shows the sum of its three counters as a count, or "0次" when
         // the sum is zero; other states show their label.
         if(this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage + pageOffset][row]] + this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage + pageOffset][row] + 1] + this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage + pageOffset][row] + 2] != 0) {
            this.graphics.drawString("" + (this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage + pageOffset][row]] + this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage + pageOffset][row] + 1] + this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage + pageOffset][row] + 2]) + "次", x + 156, y + 3 + row * 26, 24);
            return;
         }

         this.graphics.setColor(0);
         this.graphics.drawString("0次", x + 156, y + 3 + row * 26, 24);
      } else {
         this.graphics.setColor(0);
         this.graphics.drawString(this.taskStatusNames[this.engine.taskStates[(this.engine.taskPage + pageOffset) * count + row]], x + 156, y + 3 + row * 26, 24);
      }

   }

   /**
    * Task board. It draws a scrolled, clipped list of panels with the selected one highlighted,
    * the category headings above, an optional sliding page, and a detail dialog while selecting.
    * It ends with the same message banner as paint.
    */
   public final void drawTaskList() {
      int slide = 0;
      short task = GameData.stageGrid[this.engine.taskCategory][this.engine.taskSelection];
      // While switching categories, transitionPos % 4 slides the headings by up to 36 pixels.
      if(this.engine.transitioning) {
         slide = this.engine.transitionPos % 4;
      }

      this.drawBackground();
      this.graphics.setColor(16711680);
      this.graphics.setClip(0, 24, this.screenWidth, this.screenHeight - 65);
      // animationValue scrolls the whole list up; the rows are 26 pixels apart.
      int top = 24 - this.engine.animationValue;
      int count = GameData.stageGrid[this.engine.taskPage].length;
      int selected = this.engine.taskSelection;
      this.graphics.setColor(0);

      for(int row = 0; row < count; ++row) {
         this.drawPanel(9, top + row * 26);
      }

      // highlighted panel of the selected row
      int selectedY = top + selected * 26;
      int panelX = 9;
      this.graphics.setColor(0);
      this.graphics.fillRect(panelX, selectedY, 158, 28);
      this.graphics.setColor(6226960);
      this.graphics.fillRect(panelX + 1, selectedY + 1, 156, 24);
      this.graphics.setColor(7734547);
      this.graphics.fillRect(panelX + 1, selectedY + 2, 155, 23);
      this.graphics.setColor(9111063);
      this.graphics.fillRect(panelX + 2, selectedY + 2, 154, 22);
      this.graphics.setColor(11208476);
      this.graphics.fillRect(panelX + 2, selectedY + 3, 153, 21);
      // The clip is narrowed and then reset twice; the last call limits row text to the list area,
      // y 23–178.
      this.graphics.setClip(panelX + 2, selectedY + 2, 123, 20);
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.graphics.setClip(0, 23, this.screenWidth, 155);
      short selectedTask = GameData.stageGrid[this.engine.taskCategory][this.engine.taskSelection];

      for(int row = 0; row < count; ++row) {
         this.drawTaskRow(8, top, count, row, 0);
      }

      this.graphics.setColor(0);

      for(int row = 0; row < count; ++row) {
         this.graphics.drawString(this.engine.taskLabels[row], 16, top + 4 + row * 26, 20);
      }

      // The selected row's right-hand label is drawn again at x 164 over its highlight, using the
      // same count-or-state rule as drawTaskRow.
      if(this.engine.taskStates[this.engine.taskPage * count + this.engine.taskSelection] == 1) {
         if(this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage][this.engine.taskSelection]] + this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage][this.engine.taskSelection] + 1] + this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage][this.engine.taskSelection] + 2] != 0) {
            this.graphics.drawString("" + (this.engine.taskCounts[selectedTask] + this.engine.taskCounts[selectedTask + 1] + this.engine.taskCounts[selectedTask + 2]) + "次", 164, top + 3 + selected * 26, 24);
         } else {
            this.graphics.setColor(0);
            this.graphics.drawString("0次", 164, top + 3 + selected * 26, 24);
         }
      } else {
         this.graphics.setColor(0);
         this.graphics.drawString(this.taskStatusNames[this.engine.taskStates[this.engine.taskPage * count + this.engine.taskSelection]], 164, top + 3 + selected * 26, 24);
      }

      // States 3 and 4 draw the next page, pageOffset 1, at per-row x offsets taken from the
      // engine, so rows slide in or out over the current page.
      if(this.engine.animationState == 3) {
         for(int row = 0; row < this.engine.slideInOffsets.length; ++row) {
            this.drawPanel(this.engine.slideInOffsets[row], top + row * 26);
            this.drawTaskRow(this.engine.slideInOffsets[row], top, count, row, 1);
            this.graphics.drawString(this.engine.taskLabels[row], this.engine.slideInOffsets[row] + 8, top + 5 + row * 26, 20);
         }
      } else if(this.engine.animationState == 4) {
         for(int row = 0; row < this.engine.slideOutOffsets.length; ++row) {
            this.drawPanel(this.engine.slideOutOffsets[row] + 1, top + row * 26);
            this.drawTaskRow(this.engine.slideOutOffsets[row], top, count, row, 1);
            this.graphics.drawString(this.engine.taskLabels[row], this.engine.slideOutOffsets[row] + 8, top + 5 + row * 26, 20);
         }
      }

      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.graphics.setColor(this.textColor);
      this.graphics.setClip(60, 0, this.screenWidth - 120, 40);

      for(int i = 0; i < GameData.starLabels.length; ++i) {
         // Headings are 47 pixels apart and centred on the current category, which is drawn in a
         // different colour; the clip set just before keeps them between x 60 and screenWidth −
         // 60.
         this.drawText(GameData.starLabels[i], this.centerX + (i - this.engine.taskCategory) * 47 + slide * 12, 2, i == this.engine.taskCategory?12184385:16777215, 17);
      }

      byte[] shake = new byte[]{1, 2, 3, 2};
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.drawSprite(6, 15, this.centerX - 38 - shake[this.engine.tick % shake.length], 5, 20, 0);
      this.drawSprite(6, 18, this.centerX + 30 + shake[this.engine.tick % shake.length], 5, 20, 0);
      // The detail dialog covers the list with the description, the goal, the total of the three
      // run counters, the reward and the deposit for the chosen difficulty.
      if(this.engine.selecting) {
         this.drawDialogFrame(2, 4, this.screenWidth - 4, this.screenHeight - 26, 2000);
         this.graphics.setColor(0);
         this.graphics.drawString("任务简介:", 4, 4, 20);
         this.drawWrappedText(this.graphics, GameData.taskTexts[task + 1], 4, 27, this.screenWidth - 4, 0);
         this.drawDialogFrame(2, 64, this.screenWidth - 4, this.screenHeight - 62, 2000);
         this.drawDialogFrame(2, this.screenHeight - 55, this.screenWidth - 4, 33, 2000);
         String[] levels = new String[]{"(简单", "(正常", "(困难"};
         this.graphics.setColor(0);
         this.graphics.drawString("目标:", 4, 64, 20);
         this.graphics.drawString(GameData.taskTexts[task + 2], 4, 85, 20);
         this.graphics.drawString("次数:" + (this.engine.taskCounts[task] + this.engine.taskCounts[task + 1] + this.engine.taskCounts[task + 2]), this.screenWidth - 2, 64, 24);
         this.graphics.drawString("奖励:", 4, 106, 20);
         // task is a taskTexts index (a multiple of 3), so task/3 is the task number. stageInfo holds
         // four values per task, and the fourth is used as the base amount; example: task 6 reads
         // stageInfo[11]. The reward is that base scaled by rewardRates[difficulty] percent.
         this.graphics.drawString("金钱+" + GameData.stageInfo[(task / 3 << 2) + 3] * GameData.rewardRates[this.engine.difficulty] / 100, 66, 128, 20);
         // base·110/100 − base is a tenth of the base, rounded down, and it is then multiplied by
         // difficulty + 1. Example: base 500 at difficulty 1 shows 50 · 2 = 100.
         int deposit = GameData.stageInfo[(task / 3 << 2) + 3] * 110 / 100 - GameData.stageInfo[(task / 3 << 2) + 3];
         int[] levelColors = new int[]{8234969, 6315176, 14486026};
         this.graphics.setColor(levelColors[this.engine.difficulty]);
         // The first task at difficulty 0 shows no deposit, matching the free cost below.
         if(task == 0 && this.engine.difficulty == 0) {
            deposit = 0;
         }

         this.graphics.drawString("保证金:" + deposit * (this.engine.difficulty + 1) + levels[this.engine.difficulty] + ")", 20, this.screenHeight - 50, 20);
         this.drawSprite(6, 16, this.centerX - 30, this.screenHeight - 52 - this.shakeOffsets[this.engine.tick % this.shakeOffsets.length], 20, 0);
         this.drawSprite(6, 17, this.centerX - 30, this.screenHeight - 32 + this.shakeOffsets[this.engine.tick % this.shakeOffsets.length], 20, 0);
      }

      this.drawFooter();
      this.graphics.setColor(16379313);
      if(this.engine.selecting) {
         this.drawSprite(6, 14, this.centerX - 15, this.screenHeight - 6, 40, 0);
         this.drawNumber(this.engine.money, this.centerX - 5, this.screenHeight - 10, 36);
         this.graphics.setColor(16379313);
         this.graphics.fillRect(this.centerX - 23, this.screenHeight - 8, 60, 2);
         // Accepting costs the base scaled by depositRates[difficulty] percent. The first task at
         // difficulty 0 is free.
         int cost = GameData.stageInfo[(task / 3 << 2) + 3] * GameData.depositRates[this.engine.difficulty] / 100;
         // Example: base 500 with a depositRates entry of 20 costs 100; the label then reads
         // accept when money is 100 or more.
         if(task == 0 && this.engine.difficulty == 0) {
            cost = 0;
         }

         this.graphics.drawString(this.engine.money >= cost?"接受任务":"金钱不足", 0, this.screenHeight - 2, 36);
         this.drawSoftKeys("", "cancel");
      } else {
         this.graphics.drawString("按5键查看详情", this.centerX, this.screenHeight - 2, 33);
         if(!this.engine.selecting) {
            this.drawSoftKeys("", "cancel");
         }
      }

      if(this.engine.messageIndex >= 0) {
         if(this.engine.messageTimer < 2 || this.engine.messageTimer > this.engine.messageDuration - 3) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 39, this.screenWidth, 2);
            return;
         }

         if(this.engine.messageTimer != 2 && this.engine.messageTimer != this.engine.messageDuration - 3) {
            this.drawFrame(10, 30, this.screenWidth - 20, 31, 16312504, 14194688);
            this.graphics.drawString(GameData.messages[this.engine.messageIndex], this.centerX + 1, 41, 17);
            this.graphics.setColor(1447444);
            this.graphics.drawString(GameData.messages[this.engine.messageIndex], this.centerX, 40, 17);
         }
      }
   }

   /**
    * Eleven 20-pixel footer tiles along the bottom edge; 220 pixels cover the 176-pixel width.
    */
   public final void drawFooter() {
      for(int i = 0; i < 11; ++i) {
         this.drawSprite(23, 1, 0 + i * 20, this.screenHeight - 1, 36, this.paletteIndexes[0]);
      }

   }

   /**
    * Clears the set first so its old frames can be collected. Sets 0 and 8–13 come from the bundle
    * format read by loadAnimation; every other index comes from a .znn atlas. A failed bundle read
    * stores null.
    */
   public final void loadPicture(int index) {
      this.images[index] = null;
      if(index != 0 && (index < 8 || index > 13)) {
         this.loadPackedImages(index);
         return;
      }

      Image[] loaded = this.loadAnimation("/data/pic/" + index + ".png", 7);
      if(index > 5 && index < 8 && index != 7) {
         this.sliceImages(index, loaded[0]);
      } else {
         this.images[index] = loaded;
      }

      this.collectGarbage();
   }

   /**
    * Cuts one frame per rectangle from engine.loadSpriteData into the set. Each rectangle is x, y,
    * width and height in the source image.
    */
   private void sliceImages(int index, Image source) {
      short[][] rects;
      int count = (rects = this.engine.loadSpriteData(index)).length;
      this.images[index] = new Image[count];

      for(int i = 0; i < count; ++i) {
         this.images[index][i] = Image.createImage(source, rects[i][0], rects[i][1], rects[i][2], rects[i][3], 0);
      }

      this.collectGarbage();
   }

   // .znn layout: frame count, count x 4 shorts (x, y, w, h), image size, PNG data.
   private void loadPackedImages(int index) {
      // A negative index is ignored and the set stays as it was.
      if(index < 0) {
         return;
      }

      try {
         String path = "/data/pic/" + index + ".znn";
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
         byte[] countBytes = new byte[4];
         in.readFully(countBytes);
         // The count is a big-endian int, as DataInputStream reads it.
         int count = new DataInputStream(new ByteArrayInputStream(countBytes)).readInt();
         // count · 2 << 2 is count · 8 bytes, four 2-byte shorts per frame; three frames need 24
         // bytes.
         byte[] rectBytes = new byte[count * 2 << 2];
         in.readFully(rectBytes);
         DataInputStream rectStream = new DataInputStream(new ByteArrayInputStream(rectBytes));
         // The rectangles stay in GameData.stageData after loading, one row of x, y, width and
         // height per frame.
         GameData.stageData[index] = new short[count][4];

         for(int i = 0; i < count; ++i) {
            for(int j = 0; j < GameData.stageData[index][i].length; ++j) {
               GameData.stageData[index][i][j] = rectStream.readShort();
            }
         }

         byte[] sizeBytes = new byte[4];
         in.readFully(sizeBytes);
         int size = new DataInputStream(new ByteArrayInputStream(sizeBytes)).readInt();
         byte[] imageBytes = new byte[size];
         in.readFully(imageBytes);
         in.close();
         // The whole atlas is decoded once and then cut; the set is assigned only after decoding
         // succeeds, so a failed read leaves it null.
         this.tempImage = Image.createImage(imageBytes, 0, size);
         this.images[index] = new Image[GameData.stageData[index].length];

         for(int i = 0; i < GameData.stageData[index].length; ++i) {
            this.images[index][i] = Image.createImage(this.tempImage, GameData.stageData[index][i][0], GameData.stageData[index][i][1], GameData.stageData[index][i][2], GameData.stageData[index][i][3], 0);
         }

         // Only the frames are kept; the full atlas is released.
         this.tempImage = null;
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Drops a set so its memory can be collected. Drawing from it afterwards fails until
    * loadPicture runs again.
    */
   public final void releaseImages(int index) {
      this.images[index] = null;
      this.collectGarbage();
   }

   /**
    * Sets the loop flag; the thread finishes its current frame, then stops the music and quits.
    */
   public final void stop() {
      this.exiting = true;
   }

   /**
    * Draws a whole frame with a drawRegion transform (0–7) and anchor; the set must already be
    * loaded.
    */
   private void drawSprite(int set, int frame, int x, int y, int anchor, int transform) {
      this.graphics.drawRegion(this.images[set][frame], 0, 0, this.images[set][frame].getWidth(), this.images[set][frame].getHeight(), transform, x, y, anchor);
   }

   // Resource layout: image count, one size per image, then all image bytes each shifted up by 7.
   private Image[] loadAnimation(String path, int shift) {
      byte[] header = new byte[4];
      int[] sizes;
      byte[] data;
      try {
         // Reads byte by byte: a 4-byte count, then count 4-byte sizes, then the images back to
         // back.
         InputStream in = this.getClass().getResourceAsStream(path);

         for(int i = 0; i < 4; ++i) {
            header[i] = (byte)in.read();
         }

         int count;
         // count << 2 bytes hold the sizes; two images need 8 bytes.
         byte[] sizeBytes = new byte[(count = bytesToInt(header[0], header[1], header[2], header[3])) << 2];
         sizes = new int[count];
         int sizeLength = count << 2;

         for(int i = 0; i < sizeLength; ++i) {
            sizeBytes[i] = (byte)in.read();
         }

         int total = 0;

         // The sizes add up to the length of the image data that follows.
         for(int i = 0; i < sizes.length; ++i) {
            sizes[i] = bytesToInt(sizeBytes[i << 2], sizeBytes[(i << 2) + 1], sizeBytes[(i << 2) + 2], sizeBytes[(i << 2) + 3]);
            total += sizes[i];
         }

         data = new byte[total];

         // Subtracting 7 undoes the shift applied when the bundle was written.
         for(int i = 0; i < total; ++i) {
            data[i] = (byte)(in.read() - 7);
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
         // Any read failure yields null rather than a partial array, so loadPicture stores null
         // for the set.
         return null;
      }

      Image[] result = new Image[sizes.length];
      int offset = 0;

      try {
         for(int i = 0; i < sizes.length; ++i) {
            // Each image is decoded from its own slice of data. The offset moves by each size in
            // turn, so the images must appear in the same order as their sizes.
            result[i] = Image.createImage(data, offset, sizes[i]);
            offset += sizes[i];
         }

         return result;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Treats each byte as unsigned by adding 256 to negatives and combines them big-endian.
    * Example: 0, 0, 1, −128 becomes 1·256 + 128 = 384.
    */
   private static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
      int v0 = b0;
      if(b0 < 0) {
         v0 += 256;
      }

      int v1 = b1;
      if(b1 < 0) {
         v1 += 256;
      }

      int v2 = b2;
      if(b2 < 0) {
         v2 += 256;
      }

      int v3 = b3;
      if(b3 < 0) {
         v3 += 256;
      }

      return (v0 << 24) + (v1 << 16) + (v2 << 8) + v3;
   }

   /**
    * Frame 20 of set 6 is drawn bottom-left for "ok", and frame 21 bottom-right for "cancel"; an
    * empty label draws nothing on that side. The labels are compared by reference, which works for
    * the string literals callers pass, since literals are interned.
    */
   public final void drawSoftKeys(String left, String right) {
      if(left != "" && left == "ok") {
         this.drawSprite(6, left == "ok"?20:21, 0, this.screenHeight, 36, 0);
      }

      if(right != "") {
         this.drawSprite(6, right == "cancel"?21:20, this.screenWidth, this.screenHeight, 40, 0);
      }

   }

   /**
    * Sets the colour and draws; the colour stays set for later calls that do not set their own.
    */
   public final void drawText(String text, int x, int y, int color, int anchor) {
      this.graphics.setColor(color);
      this.graphics.drawString(text, x, y, anchor);
   }

   /**
    * Draws the text four times, one pixel left, right, up and down, in the outline colour, then
    * once on top in the main colour.
    */
   private void drawOutlinedText(String text, int x, int y, int color, int outlineColor, int anchor) {
      this.graphics.setColor(outlineColor);
      this.graphics.drawString(text, x - 1, y, anchor);
      this.graphics.drawString(text, x + 1, y, anchor);
      this.graphics.drawString(text, x, y - 1, anchor);
      this.graphics.drawString(text, x, y + 1, anchor);
      this.graphics.setColor(color);
      this.graphics.drawString(text, x, y, anchor);
   }

   // Draws text char by char, wrapping at the width and at '|'.
   private void drawWrappedText(Graphics g, String text, int x, int y, int width, int color) {
      // Every character advances by the width of one full-width character, so mixed text keeps a
      // fixed pitch; this needs the font set by paint.
      int charWidth = this.font.stringWidth("一");
      int lineHeight = this.font.getHeight();
      // The spare width is split to centre the column. Example: width 166 and character width 12
      // leave 10 pixels, so the indent is 5.
      int indent = width % charWidth / 2;
      int cursorX = x + indent;
      int cursorY = y;
      g.setColor(color);
      char[] chars = text.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char ch;
         // '|' starts a new line and is not drawn.
         if((ch = chars[i]) == '|') {
            cursorX = x + indent;
            cursorY += lineHeight;
         } else {
            g.drawChar(ch, cursorX, cursorY, 20);
            // Wraps once the next character would start past x + width − charWidth. Example: x 10,
            // width 156, pitch 12: a character drawn at 154 moves the cursor to 166, which wraps.
            if((cursorX += charWidth) > x + width - charWidth) {
               cursorX = x + indent;
               cursorY += lineHeight;
            }
         }
      }

   }

   /**
    * Draws a black band from the top and another from the bottom, with a row of wave images along
    * each inner edge. Each table row gives the top band's lower edge and the bottom band's upper
    * edge for one frame.
    */
   private void drawWaves() {
      // Rows 0–3 leave the screen open. Row 4 leaves a gap between y 12 and 140. Rows 5–12 overlap
      // and cover the screen, which includes frame 10, where paint sets the state to 2. Rows 13–16
      // open the gap again.
      int[][] edges = new int[][]{{0, this.screenHeight}, {0, this.screenHeight}, {0, this.screenHeight}, {0, this.screenHeight}, {32, 160}, {96, 96}, {98, 98}, {95, 95}, {98, 98}, {95, 95}, {96, 96}, {96, 96}, {96, 96}, {80, 128}, {64, 142}, {32, 160}, {16, 196}};
      if(this.engine.transitionFrame < edges.length) {
         this.graphics.setColor(0);
         // The top band is 220 pixels tall and ends 20 pixels above its edge. The bottom band
         // starts 20 pixels above its edge, so the two overlap once the edges come within about 20
         // pixels of each other.
         this.graphics.fillRect(0, edges[this.engine.transitionFrame][0] - 200 - 20, this.screenWidth, 220);
         this.graphics.fillRect(0, edges[this.engine.transitionFrame][1] - 20, this.screenWidth, 200);

         // screenWidth/16 + 1 images 16 pixels apart, so 176 pixels take 12 of them.
         for(int i = 0; i < this.screenWidth / 16 + 1; ++i) {
            this.graphics.drawImage(this.waveTop, i << 4, edges[this.engine.transitionFrame][0] - 20, 36);
            this.graphics.drawImage(this.waveBottom, i << 4, edges[this.engine.transitionFrame][1] - 20, 20);
         }
      }

   }

   // Digits are sprites of set 6; '0' (48) maps to frame 2.
   private void drawNumber(int value, int x, int y, int anchor) {
      // Each digit character minus 46 picks a set 6 frame; a minus sign would give frame −1, so
      // values must not be negative.
      String digits;
      int last = (digits = Integer.toString(value)).length() - 1;
      // Only left anchors (20, 36) and right anchors (24, 40) draw; any other anchor draws
      // nothing.
      switch(anchor) {
      case 20:
      case 36:
         for(int i = 0; i <= last; ++i) {
            // Digits are 5 pixels apart, and the digits before the last three move back 1 pixel.
            // Example: for 1234 the first digit is at x − 1 and the rest at x + 5, x + 10 and x +
            // 15.
            this.drawSprite(6, digits.charAt(i) - 46, x + i * 5 - (last - i) / 3, y, anchor, 0);
         }
         return;
      case 24:
      case 40:
         // Right-anchored numbers are drawn from the last digit leftwards, with the same 1-pixel
         // step for each three digits from the right.
         for(int i = last; i >= 0; --i) {
            this.drawSprite(6, digits.charAt(i) - 46, x - (last - i) * 5 - (last - i) / 3, y, anchor, 0);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws a rounded box in three layers: white, then the border colour, then the fill colour.
    * Each layer is two overlapping rectangles, one wider and one taller, so the corners are cut.
    * The short 1-pixel columns at tailY form a small stepped shape left of the box.
    */
   private void drawDialogFrame(int x, int y, int width, int height, int tailOffset) {
      this.graphics.setColor(16777215);
      int tailY = y + 2000;
      this.graphics.fillRect(x - 2, y - 1, width + 4, height + 2);
      this.graphics.fillRect(x - 1, y - 2, width + 2, height + 4);
      this.graphics.fillRect(x - 3, tailY - 5, 1, 5);
      this.graphics.fillRect(x - 4, tailY - 4, 1, 4);
      this.graphics.fillRect(x - 5, tailY - 3, 1, 3);
      this.graphics.fillRect(x - 6, tailY - 2, 1, 2);
      this.graphics.fillRect(x - 7, tailY - 1, 1, 1);
      this.graphics.setColor(14194688);
      this.graphics.fillRect(x - 1, y, width + 2, height);
      this.graphics.fillRect(x, y - 1, width, height + 2);
      this.graphics.fillRect(x - 2, tailY - 5, 1, 4);
      this.graphics.fillRect(x - 3, tailY - 4, 1, 3);
      this.graphics.fillRect(x - 4, tailY - 3, 1, 2);
      this.graphics.fillRect(x - 5, tailY - 2, 1, 1);
      this.graphics.setColor(16306248);
      this.graphics.fillRect(x, y + 1, width, height - 2);
      this.graphics.fillRect(x + 1, y, width - 2, height);
      this.graphics.fillRect(x - 1, tailY - 5, 1, 3);
      this.graphics.fillRect(x - 2, tailY - 4, 1, 2);
      this.graphics.fillRect(x - 3, tailY - 3, 1, 1);
   }

   /**
    * Draws every part of one animation frame. Part fields: [0] frame, [1] transform slot, [2] x
    * offset, [3] y offset, [4] sprite set.
    */
   private void drawSpriteSet(int set, int mirror, int x, int y, int frame) {
      for(int i = 0; i < GameData.npcFrames[set][frame].length; ++i) {
         // Facing 0 adds the x offset, anchors by the left edge and keeps the transform. Facing 1
         // subtracts it, anchors by the right edge and XORs in 2, which turns each transform into
         // its horizontal mirror, for example 0 into 2. A part at offset 10 therefore lands at x +
         // 10 or x − 10.
         this.drawSprite(GameData.npcFrames[set][frame][i][4], GameData.npcFrames[set][frame][i][0], x - GameData.npcFrames[set][frame][i][2] * this.scriptParams[mirror][2], y + GameData.npcFrames[set][frame][i][3], this.colorTable[mirror][GameData.npcFrames[set][frame][i][1]], this.paletteIndexes[GameData.npcFrames[set][frame][i][1]] ^ this.scriptParams[mirror][0]);
      }

   }

   /**
    * A 48-pixel band with two rows of 4×3 dashes, 8 pixels apart, 3 pixels from its top and 6 from
    * its bottom. The offset slides the dashes, and 30 of them span x −14 to 218 so the shift never
    * shows a gap.
    */
   private void drawCurtain(int style, int offset, int y) {
      this.fillRectColor(0, y + 0, this.screenWidth, 48, 2494223);
      this.graphics.setColor(this.bgColor);

      for(int i = 0; i < 30; ++i) {
         this.graphics.fillRect(-14 + (i << 3) + offset, y + 3, 4, 3);
         this.graphics.fillRect(-14 + (i << 3) + offset, y + 42, 4, 3);
      }

   }

   /**
    * Sets the colour and fills; later drawing keeps that colour until it is changed.
    */
   private void fillRectColor(int x, int y, int width, int height, int color) {
      this.graphics.setColor(color);
      this.graphics.fillRect(x, y, width, height);
   }

   public final void drawCredits() {
      this.drawBackground();
      String[] lines = new String[]{"佣兵纲要", "1 佣兵要持之以恒！", "2 与一切黑帮为敌！", "3 牺牲或者完成使命！", "4 允许袭击可疑人物。", "5 多做任务多拿勋章。", "6 努力提高熟练度。", "7 熟练掌握每种武器。", "8 手枪是佣兵必备。", "左软键确认通关", "终于消灭了萨姆.", "祝贺您游戏通关！", "通关后保留以下内容：", "1 生命和技能", "2 金钱和声望", "3 任务完成次数", "您是否确认通关？"};
      int first = 0;
      if(this.engine.stageProgress[35] > 0) {
         this.graphics.setColor(16379313);
         this.graphics.drawString("通关", 0, this.screenHeight, 36);
         first = 9;
      }

      this.graphics.setColor(9691391);
      this.graphics.drawString(lines[first], this.centerX, 4, 17);

      for(int i = 1; i < 9 && first + i < lines.length; ++i) {
         this.graphics.drawString(lines[first + i], 2, 6 + i * 12, 20);
      }

      this.collectGarbage();
      this.drawSoftKeys("", "cancel");
   }

   public final void drawPromo(int index) {
      this.clearScreen();
      // Loads all promo pictures when either array is null, which is true on the first call and
      // after drawStart; a failed load prints a message and leaves the later entries null.
      if(this.pushImages == null || this.gameImages == null) {
         this.pushImages = new Image[9];
         this.gameImages = new Image[3];

         try {
            this.pushImages[0] = Image.createImage("/data/push/loading.png");
            this.pushImages[1] = Image.createImage("/data/push/11.png");
            this.pushImages[2] = Image.createImage("/data/push/21.png");
            this.pushImages[3] = Image.createImage("/data/push/31.png");
            this.pushImages[4] = Image.createImage("/data/push/12.png");
            this.pushImages[5] = Image.createImage("/data/push/22.png");
            this.pushImages[6] = Image.createImage("/data/push/32.png");
            this.pushImages[7] = Image.createImage("/data/push/left.png");
            this.pushImages[8] = Image.createImage("/data/push/right.png");
            this.gameImages[0] = Image.createImage("/data/push/game1.png");
            this.gameImages[1] = Image.createImage("/data/push/game2.png");
            this.gameImages[2] = Image.createImage("/data/push/game3.png");
         } catch (Exception e) {
            System.out.println("pic is error");
         }
      }

      // Index 0–2 picks the large picture. The matching slot of the three thumbnails uses its
      // second image (4, 5 or 6) and the other slots their first (1, 2 or 3).
      switch(index) {
      case 0:
         this.graphics.drawImage(this.pushImages[4], this.centerX - 44, this.screenHeight - 28, 33);
         this.graphics.drawImage(this.pushImages[2], this.centerX, this.screenHeight - 28, 33);
         this.graphics.drawImage(this.pushImages[3], this.centerX + 44, this.screenHeight - 28, 33);
         this.graphics.drawImage(this.gameImages[0], this.centerX, 29, 17);
         break;
      case 1:
         this.graphics.drawImage(this.pushImages[1], this.centerX - 44, this.screenHeight - 28, 33);
         this.graphics.drawImage(this.pushImages[5], this.centerX, this.screenHeight - 28, 33);
         this.graphics.drawImage(this.pushImages[3], this.centerX + 44, this.screenHeight - 28, 33);
         this.graphics.drawImage(this.gameImages[1], this.centerX, 29, 17);
         break;
      case 2:
         this.graphics.drawImage(this.pushImages[1], this.centerX - 44, this.screenHeight - 28, 33);
         this.graphics.drawImage(this.pushImages[2], this.centerX, this.screenHeight - 28, 33);
         this.graphics.drawImage(this.pushImages[6], this.centerX + 44, this.screenHeight - 28, 33);
         this.graphics.drawImage(this.gameImages[2], this.centerX, 29, 17);
         break;
      default:
         break;
      }

      // The side arrows move in and out by 5 pixels every five ticks.
      if(this.engine.tick / 5 % 2 == 0) {
         this.graphics.drawImage(this.pushImages[7], 5, this.screenHeight - 38, 36);
         this.graphics.drawImage(this.pushImages[8], this.screenWidth - 5, this.screenHeight - 38, 40);
      } else {
         this.graphics.drawImage(this.pushImages[7], 10, this.screenHeight - 38, 36);
         this.graphics.drawImage(this.pushImages[8], this.screenWidth - 10, this.screenHeight - 38, 40);
      }

      this.graphics.setColor(255, 0, 0);
      this.graphics.drawImage(this.pushImages[0], this.centerX, this.screenHeight - 20, 33);
      // The bar grows 2 pixels per tick from x 35.
      this.graphics.fillRect(35, this.screenHeight - 27, this.engine.tick << 1, 6);
      this.graphics.drawString(this.promoTexts[3][0], this.engine.marqueeX, 8, 20);
      this.graphics.setColor(255, 255, 255);
      // The description scrolls up one pixel per tick and is clipped to the band from y 80 to 140.
      this.graphics.setClip(0, 80, this.screenWidth, 60);

      for(int i = 0; i < this.promoTexts[index].length; ++i) {
         this.graphics.drawString(this.promoTexts[index][i], this.centerX, 91 - this.engine.tick + i * 20, 17);
      }

      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.graphics.drawString("免费下载", 2, this.screenHeight - 2, 36);
      this.graphics.drawString("返回", this.screenWidth - 2, this.screenHeight - 2, 40);
   }

   /**
    * Asks the platform to open the entry of midlet.gameurl at index. Any exception is ignored. The
    * loop is then told to stop, so the app quits after the request.
    */
   public final void openUrl(int index) {
      try {
         this.midlet.platformRequest(this.midlet.gameurl[index]);
      } catch (Exception e) {
         ;
      }

      // Setting exiting through engine.canvas ends run(), which stops the music and quits the app.
      this.engine.canvas.exiting = true;
   }
}
