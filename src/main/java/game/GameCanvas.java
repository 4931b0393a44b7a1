/*
 * Draws every screen of a small-screen game and runs its frame loop. The constructor builds a
 * GameEngine, loads images and starts a thread whose loop calls engine.updateGame, repaints
 * synchronously and sleeps out the rest of a 60 ms frame. paint picks a drawing method from
 * engine.state, then overlays the wave transition and any pop-up message, so each screen only
 * reads engine fields and the shared images table, which is indexed by image set id. Images come
 * from three resource layouts: a size-prefixed image list, a packed .znn sheet cut into
 * rectangles, or a sheet sliced by engine sprite data. Key codes are turned into action numbers
 * for the engine, and hiding the canvas moves most states into the pause state.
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

import unnamed.GameEngine;
import unnamed.GameData;

/**
 * Owns one GameEngine and reads its public fields on every paint; the engine gets this class's
 * script bytes through the array assigned in the constructor.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private GameEngine engine;
    /**
     * Page and step counters read by drawIntro, drawTaskList, drawGameHud and drawStory to pick
     * which text page to show.
     */
    private int introPage, detailPage, tutorialPage, smsStep, smsStepCount;
    public GameMIDlet midlet;
    /**
     * Target frame length in milliseconds; run sleeps for whatever part of it the update and paint
     * did not use.
     */
    private int frameDelay = 60;
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    private Graphics graphics;
    private Font font;
    /**
     * Image sets by id, 19 slots made in the constructor; a slot is null until loadImageSet fills
     * it. Set 6 holds interface pieces and the digit glyphs used by drawNumber, and set 18 holds
     * the HUD and menu sprites.
     */
    private Image[][] images = null;
    private Image background = null;
    private Image splashImage = null;
    private Image logoImage = null;
    private Image pushImage = null;
    /**
     * Handed to engine.scripts in the constructor; drawStoryLoading uses the length of the entry
     * at engine.scriptIndex as the 100% mark of its progress text.
     */
    private byte[][] scriptData = new byte[][]{
        new byte[]{0, 103, 7, 0, 14},
        new byte[]{0, 103, 102, 2, 0, 8, 0, 7, 0, 4, 0, 18, 0, 15, 0, 16, 0, 10, 72, 77, 0, 41, 0, 42, 0, 44, 0, 100},
        new byte[0],
        new byte[0],
        new byte[]{0, 101, 105, 1, 10, 0, 0},
        new byte[]{0, 105, 0, 0, 0, 0},
        new byte[]{0, 103, 102, 2, 0, 8, 0, 7, 0, 4, 0, 18, 0, 15, 0, 16, 0, 10, 72, 77, 0, 41, 0, 42, 0, 44, 0, 0, 100},
        new byte[0],
        new byte[]{0, 103, 102, 2, 0, 8, 0, 7, 0, 3, 0, 5, 0, 4, 0, 10, 0, 41, 0, 42, 0, 47, 0, 56, 106},
        new byte[]{101, 102, 103, 0, 0}
    };
    /**
     * Per-row mirroring data for drawAnimation: column 0 is XORed into each part's transform and
     * column 2 multiplies the part's x offset. Row 0 has multiplier -1, so a part offset 10 lands
     * at x + 10; row 1 has 1 and puts it at x - 10.
     */
    private short[][] stateTable = new short[][]{new short[]{0, 20, -1}, new short[]{2, 24, 1}};
    /**
     * Each entry equals its index and is passed as the transform argument of drawRegion, so
     * frameIndices[2] draws with transform 2.
     */
    private int[] frameIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * drawRegion anchors per part, chosen by row and the part's transform column. Values are
     * Graphics flag sums: 20 is TOP|LEFT, 24 TOP|RIGHT, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT; the
     * two rows swap LEFT and RIGHT, so a mirrored part is also anchored on the opposite side.
     */
    private int[][] spriteOffsets = new int[][]{
        new int[]{20, 20, 20, 40, 20, 36, 24, 40},
        new int[]{24, 24, 24, 36, 24, 40, 20, 36}
    };
    /**
     * Loop flag for run; set by stop and by openUrl in state 27, after which the loop ends at the
     * end of its current frame.
     */
    public boolean stopped = false;
    private int titleColor = 16631808;
    /**
     * statusColors and statusNames are both indexed by a task state from engine.taskStates, which
     * runs 0 to 4 to match their five entries.
     */
    private int[] statusColors = new int[]{8947848, 493138, 1886194, 12075573, 8082846};
    private String[] statusNames = new String[]{"未开启", "", "进行中", "已结束", "隐藏"};
    /**
     * Indexed by an enemy level or a goal target id; entry 0 is empty.
     */
    private String[] modeNames = new String[]{"", "混混", "女流氓", "宗师", "霍天豪"};
    private Image waveBottom = null;
    private Image waveTop = null;
    /**
     * Four-step pixel wobble read with tick % 4, so an arrow moves 1, 2, 3, 2 pixels and repeats
     * every four ticks.
     */
    private byte[] bobOffsets = new byte[]{1, 2, 3, 2};
    private int textColor = 16777215;
    /**
     * Indexed by task state in the task list; state 1 never uses it because those rows show a run
     * count instead.
     */
    private String[] progressNames = new String[]{"0次", "0次", "进行中", "完成", "准备中"};
    /**
     * Holds a whole packed sheet only while loadPackedImages cuts it into frames, and is cleared
     * afterwards.
     */
    private Image tempImage = null;
    private int bgColor = 5583904;
    private Image[] buttonImages = null;
    private Image[] iconImages = null;
    private Image[] pushImages = null;
    /**
     * Rows 0 to 2 are the pages shown by drawHelpPage and drawGame3Help; row 3 is the single
     * scrolling notice that drawGame3Help draws at engine.marqueeX.
     */
    private String[][] helpTexts = new String[][]{
        new String[]{"反恐特警3", "看尽警匪恩怨!", "激享火爆枪战！", "免费下载", "(不含通信费)"},
        new String[]{"爆笑八仙！", "尘世间的恩恩怨怨", "小人物的悲喜人生", "免费下载", "(不含通信费)"},
        new String[]{"斩妖伏魔录4", "最强动作手游！", "爽到爆的快感！", "免费下载", "(不含通信费)"},
        new String[]{"温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！"}
    };

    /**
     * The 19 image slots and 19 GameData.stageData slots share ids 0 to 18. All layout uses the
     * engine's 128x160 size and centre rather than the canvas's real size. Every image load sits
     * in one try, so the first failure skips the rest and leaves those fields null with no
     * message. Set 18 is the only set loaded here, and the thread is started last so run never
     * sees unset fields.
     */
    public GameCanvas(GameMIDlet midlet) {
        this.images = new Image[19][];
        GameData.stageData = new short[19][][];
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.engine = new GameEngine(null, null, 128, 160);
        this.screenWidth = this.engine.screenWidth;
        this.screenHeight = this.engine.screenHeight;
        this.centerX = this.engine.centerX;
        this.centerY = this.engine.centerY;
        this.engine.scripts = this.scriptData;

        try {
            this.waveBottom = Image.createImage("/data/pic/x.png");
            this.waveTop = Image.createImage("/data/pic/s.png");
            this.background = Image.createImage("/data/pic/bg.png");
            this.logoImage = Image.createImage("/data/pic/logo.png");
            this.pushImage = Image.createImage("/data/push/qq.png");
            this.loadImageSet(18);
        } catch(Exception e) {
            ;
        }

        new Thread(this).start();
    }

    /**
     * Frame pacing example: if update and paint take 25 ms the thread sleeps 35 ms; if they take
     * 70 ms it still sleeps 1 ms so other threads get a turn. Any exception, including an
     * interrupted sleep, ends the loop like stop does, and both paths stop the music and quit the
     * app.
     */
    public final void run() {
        try {
            long t = 0L;

            while(!this.stopped) {
                t = System.currentTimeMillis();
                this.engine.updateGame();
                // serviceRepaints blocks until paint has run, so the next updateGame never
                // overlaps a paint of this frame.
                this.repaint();
                this.serviceRepaints();
                if((t = System.currentTimeMillis() - t) < this.frameDelay) {
                    Thread.sleep(this.frameDelay - t);
                } else {
                    Thread.sleep(1L);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        this.engine.stopMusic();
        GameMIDlet.quitApp();
    }

    /**
     * Stores g in a field so every helper draws through it; the field only holds a usable context
     * during this call. The clip is reset to the full 128x160 area, and the font is the small
     * plain system face (Font constants 0, 0, 8) that drawWrappedText measures. States 14, 23 to
     * 26 and 29 have no case and paint only the overlays.
     */
    public final void paint(Graphics g) {
        this.graphics = g;
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.font = Font.getFont(0, 0, 8);
        this.graphics.setFont(this.font);
        GameEngine engine;
        switch((engine = this.engine).state) {
        case 0:
            this.drawTitleSplash();
            break;
        case 1:
            this.drawStoryLoading();
            break;
        case 2:
            this.drawRestart();
            break;
        case 3:
            this.drawIntro();
            break;
        case 4:
            this.drawTaskBriefing();
            break;
        case 5:
            this.drawGameHud();
            break;
        case 6:
            this.drawMenu();
            break;
        case 7:
            this.drawGamePause();
            break;
        case 8:
            this.drawGameEnd();
            break;
        case 9:
            this.drawCredits();
            break;
        case 10:
            this.drawCharacterRevealFailure();
            break;
        case 11:
            this.drawRewards();
            break;
        case 12:
            this.drawSoundConfirm();
            break;
        case 13:
            this.drawNewGame();
            break;
        case 15:
            this.drawHelpScreen();
            break;
        case 16:
            this.drawAbout();
            break;
        case 17:
            this.drawVolume();
            break;
        case 18:
            this.drawStatusPanel();
            break;
        case 19:
            this.drawUpgrade();
            break;
        case 20:
            this.drawTaskList();
            break;
        case 21:
            this.drawRules();
            break;
        case 22:
            this.drawRestore();
            break;
        case 27:
            this.drawHelpPage(engine.selectedIndex);
            break;
        case 28:
            this.drawStory(engine.subState);
            break;
        case 30:
            this.drawGame3Help(engine.selectedIndex);
            break;
        default:
            break;
        }

        // transitionFrame advances here once per paint, not per update. It becomes 2 at frame 10,
        // while drawWaves has the screen covered in black. Frames up to 30 call drawWaves, which
        // draws only while the frame is below 17, so frames 17 to 30 are blank waits. At frame 31
        // the state resets to 0 and the counter to -1.
        if(this.engine.transitionState > 0 && this.graphics != null) {
            this.engine.transitionFrame++;
            if(this.engine.transitionFrame == 10) {
                this.engine.transitionState = 2;
            }

            if(this.engine.transitionFrame <= 30) {
                this.drawWaves();
            } else {
                this.engine.transitionState = 0;
                this.engine.transitionFrame = -1;
            }
        }

        // The panel shows only while messageTimer is strictly between 2 and messageDuration - 3.
        // With a duration of 20, it shows on timers 3 to 16, nothing is drawn at 2 and 17, and
        // timers 0, 1, 18 and 19 draw a 2-pixel white line at y 39. drawGameHud repeats this
        // block, so in state 5 the message is drawn twice per frame.
        if(this.engine.messageIndex >= 0) {
            if(this.engine.messageTimer >= 2 && this.engine.messageTimer <= this.engine.messageDuration - 3) {
                if(this.engine.messageTimer != 2 && this.engine.messageTimer != this.engine.messageDuration - 3) {
                    this.drawPanelBorder(10, 30, this.screenWidth - 20, 31, 16312504, 14194688);
                    // Drawn first in the panel's outer color, one pixel right and down, then again
                    // in a dark color on top, which gives a shadowed look.
                    this.graphics.drawString(GameData.messages[this.engine.messageIndex], this.centerX + 1, 41, Graphics.TOP | Graphics.HCENTER);
                    this.graphics.setColor(1447444);
                    this.graphics.drawString(GameData.messages[this.engine.messageIndex], this.centerX, 40, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, 39, this.screenWidth, 2);
            }
        }

    }

    /**
     * Ticks below 35 are raised to 35, so that frame shows only black. Ticks 35 to 49 show the
     * push image on white, ticks 50 to 79 show the logo on white, and later ticks leave the screen
     * black.
     */
    private void drawTitleSplash() {
        if(this.graphics != null) {
            this.fillBlack();
            if(this.engine.tick < 35) {
                this.engine.tick = 35;
            } else if(this.engine.tick < 50) {
                this.fillScreen(16777215);
                this.graphics.drawImage(this.pushImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } else if(this.engine.tick < 80 && this.engine.tick >= 50) {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.graphics.drawImage(this.logoImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

    }

    /**
     * The percentage is (tick - 1) * 100 / entry length. For a 28-byte entry at tick 15 that is 14
     * * 100 / 28 = 50%. Once tick - 1 passes the length, nothing is drawn.
     */
    private void drawStoryLoading() {
        int length = this.scriptData[this.engine.scriptIndex].length;
        if(this.graphics != null && this.engine.tick - 1 <= length) {
            this.clearScreen();
            this.graphics.setColor(16379313);
            this.graphics.drawString("数据载入中" + (this.engine.tick - 1) * 100 / length + "%", this.centerX, this.screenHeight - 24, Graphics.BOTTOM | Graphics.HCENTER);
        }

    }

    /**
     * taskTexts keeps three strings per stage: title at 3 * i, description at 3 * i + 1 and goal
     * at 3 * i + 2. Stage 2 uses entries 6, 7 and 8. The description is drawn a second time one
     * pixel up and left in color, so the black first pass becomes its shadow.
     */
    private void drawTaskBriefing() {
        this.clearBackground();
        this.drawBorderRect(2, 2, this.screenWidth - 4, this.screenHeight - 24, 2000);
        this.drawWrappedText(this.graphics, GameData.taskTexts[this.engine.stageIndex * 3 + 1], 11, 36, this.screenWidth - 20, 0);
        this.drawWrappedText(this.graphics, GameData.taskTexts[this.engine.stageIndex * 3 + 1], 10, 35, this.screenWidth - 20, 9691391);
        this.drawText(GameData.taskTexts[this.engine.stageIndex * 3], this.centerX, 30, 786684, Graphics.BOTTOM | Graphics.HCENTER);
        this.drawText(GameData.taskTexts[this.engine.stageIndex * 3 + 2], this.centerX, this.screenHeight - 30, 16711680, Graphics.BOTTOM | Graphics.HCENTER);
        this.drawSoftKeys("ok", "");
    }

    private void drawGamePause() {
        this.fillBlack();
        this.graphics.setColor(this.titleColor);
        this.graphics.drawString("按5键返回", this.centerX, this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Six fixed lines, 12 pixels apart from y 20, with only the cancel key image.
     */
    private void drawGameEnd() {
        this.clearBackground();
        String[] lines = new String[]{"霍天豪已经倒下，自由", "城又恢复了平静。然而", "这只是暂时的，野心家", "们总蠢蠢欲动。英雄，", "作为自由城的主人，在", "您眼前的路还很长……"};

        for(int i = 0; i < lines.length; ++i) {
            this.drawText(lines[i], 2, 20 + i * 12, 9691391, Graphics.TOP | Graphics.LEFT);
        }

        this.drawSoftKeys("", "cancel");
    }

    /**
     * Shows the first credit on black for ticks up to 30, then the second credit on white.
     */
    private void drawCredits() {
        if(this.graphics != null) {
            this.fillBlack();
            if(this.engine.tick <= 30) {
                this.drawText("示例网络荣誉出品", this.centerX, this.centerY - 20, 9691391, Graphics.TOP | Graphics.HCENTER);
                return;
            }

            this.fillScreen(16777215);
            this.drawText("样本小组", this.centerX, this.centerY - 20, 9691391, Graphics.TOP | Graphics.HCENTER);
        }

    }

    /**
     * Two grass strips scroll in opposite directions: tick 5 gives offsets 5 and -5, because
     * Java's % keeps the sign of the negated tick. The line shown depends only on whether any
     * money is left.
     */
    private void drawCharacterRevealFailure() {
        this.clearBackground();
        this.drawGrass(2, this.engine.tick % 16, -9);
        this.drawGrass(2, -this.engine.tick % 16, 181);
        if(this.engine.money > 0) {
            this.drawText("你损失了一些金钱！", this.centerX, this.screenHeight - 25, 16768373, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            this.drawText("……你这个穷鬼！", this.centerX, this.screenHeight - 25, 16768373, Graphics.BOTTOM | Graphics.HCENTER);
        }

        this.drawSoftKeys("", "cancel");
    }

    /**
     * The first time this screen is drawn it drops the logo and push images and asks for garbage
     * collection. Because logoImage is then null, this happens only once.
     */
    private void drawSoundConfirm() {
        this.fillBlack();
        if(this.logoImage != null) {
            this.logoImage = null;
            this.pushImage = null;
            collectGarbage();
        }

        this.graphics.setColor(16711680);
        this.graphics.drawString("是否开启声音?", this.centerX, this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
        this.graphics.drawString("是", 0, this.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
        this.graphics.drawString("否", this.screenWidth, this.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Loads image set 13 the first time it is needed; drawRestart also draws from that set. The
     * prompt switches between two colors every two ticks (tick / 2 % 2).
     */
    private void drawHelpScreen() {
        this.fillScreen(1840148);
        if(this.images[13] == null) {
            this.loadImageSet(13);
        }

        this.graphics.drawImage(this.images[13][0], this.centerX, this.centerY - 5, Graphics.HCENTER | Graphics.VCENTER);
        this.graphics.setColor(this.titleColor);
        this.graphics.setColor(this.engine.tick / 2 % 2 == 0 ? 16775065 : 0);
        this.graphics.drawString("按5键进入", this.centerX, this.screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * engine.helpPage, from 0 to 2, chooses both title and page. The pages use '|' for line
     * breaks, and the two arrows move outward together, since one subtracts the wobble and the
     * other adds it.
     */
    private void drawRules() {
        this.clearBackground();
        String[] titles = new String[]{"帮助 (1/3)", "帮助 (2/3)", "帮助 (3/3)"};
        String[] pages = new String[]{"游戏介绍一：|  驰骋自由城，热血激战，火爆战斗层出不穷，双截棍，摩托车，让您爆爽无比；", "游戏介绍二：| 解开谜团，粉碎阴谋，完成委托，最终成为自由城新的主人，让您挑战无限。", "游戏控制：|2468键：移动 |5键：攻击 |3键：切换武器|9键：必杀"};
        this.drawOutlinedText(titles[this.engine.helpPage], this.centerX, 2, 0, 16777215, Graphics.TOP | Graphics.HCENTER);
        this.drawWrappedText(this.graphics, pages[this.engine.helpPage], 4, 20, this.screenWidth - 8, this.textColor);
        this.drawSprite(18, 3, this.centerX - 48 - this.bobOffsets[this.engine.tick % this.bobOffsets.length], 6, Graphics.TOP | Graphics.LEFT, this.frameIndices[2]);
        this.drawSprite(18, 3, this.centerX + 40 + this.bobOffsets[this.engine.tick % this.bobOffsets.length], 6, Graphics.TOP | Graphics.LEFT, this.frameIndices[0]);
        this.drawSoftKeys("", "cancel");
    }

    /**
     * A highlighted row's ring is white on three of every four two-tick steps and black on the
     * fourth (tick / 2 % 4 != 0). Ticks 0 and 1 are black and ticks 2 to 7 are white. The cursor's
     * y of 55 + selection * 30 lines up with the rows at 55 and 85.
     */
    private void drawRestore() {
        this.clearBackground();
        this.drawOutlinedText("生命", 45, 26, 16711680, 16777215, Graphics.BOTTOM | Graphics.RIGHT);
        this.drawOutlinedText("体力", 45, 46, 16711680, 16777215, Graphics.BOTTOM | Graphics.RIGHT);
        this.drawProgressBar(56, 21, this.screenWidth - 72, 11399584, this.engine.hero.hp, this.engine.hero.maxHp);
        this.drawProgressBar(56, 36, this.screenWidth - 72, 16306248, this.engine.hero.energy, this.engine.hero.maxEnergy);
        this.drawPanelBorder(10, 50, this.screenWidth - 20, 24, 16379313, this.engine.recoverSelection == 0?(this.engine.tick / 2 % 4 != 0?16777215:0):0);
        this.drawText("恢复生命", 27, 53, 0, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.images[6][14], 90, 55, Graphics.TOP | Graphics.LEFT);
        // restore cost
        this.drawNumber(100, 100, 59, Graphics.TOP | Graphics.LEFT);
        this.drawPanelBorder(10, 80, this.screenWidth - 20, 24, 16379313, this.engine.recoverSelection == 1?(this.engine.tick / 2 % 4 != 0?16777215:0):0);
        this.drawText("恢复体力", 27, 83, 0, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.images[6][14], 90, 85, Graphics.TOP | Graphics.LEFT);
        this.drawNumber(100, 100, 89, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.images[6][14], this.centerX - 15, this.screenHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
        this.drawNumber(this.engine.money, this.centerX - 5, this.screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
        this.graphics.setColor(16379313);
        this.graphics.fillRect(this.centerX - 23, this.screenHeight - 8, 60, 2);
        this.graphics.drawImage(this.images[6][13], 24, 55 + this.engine.recoverSelection * 30, Graphics.TOP | Graphics.RIGHT);
        this.drawSoftKeys("", "cancel");
        // The confirm label appears only when money covers the 100 shown as the price of either
        // row, and it blinks with the same tick / 2 % 4 rhythm.
        if(this.engine.money >= 100 && this.engine.tick / 2 % 4 != 0) {
            this.graphics.setColor(16379313);
            this.graphics.drawString("确定", 0, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        }

    }

    /**
     * Allocates empty button and icon arrays when either is missing; drawRestart clears both
     * again. The notice text moves with engine.marqueeX, and the page counter shows pageIndex + 1
     * of 3.
     */
    private void drawGame3Help(int pageIndex) {
        this.fillBlack();
        if(this.buttonImages == null || this.iconImages == null) {
            this.buttonImages = new Image[9];
            this.iconImages = new Image[3];
        }

        this.graphics.setColor(255, 0, 0);
        this.graphics.drawString(this.helpTexts[3][0], this.engine.marqueeX, 2, Graphics.TOP | Graphics.LEFT);
        this.graphics.setColor(255, 255, 255);

        for(int i = 0; i < this.helpTexts[pageIndex].length; ++i) {
            this.graphics.drawString(this.helpTexts[pageIndex][i], this.centerX, 20 + i * 18, Graphics.TOP | Graphics.HCENTER);
        }

        this.graphics.drawString("免费下载", 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        this.graphics.drawString("返回", this.screenWidth - 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        this.graphics.drawString(pageIndex + 1 + "/3", this.screenWidth - 50, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Press and release go through the same mapping, so the engine receives matching action
     * numbers for both.
     */
    public final void keyPressed(int key) {
        this.engine.pressKey(this.keyToAction(key));
    }

    public final void keyReleased(int key) {
        this.engine.releaseKey(this.keyToAction(key));
    }

    /**
     * Codes 48 to 57 are the digit keys '0' to '9', 35 is '#' and 42 is '*'. The negative codes
     * are device-specific keys. The digits 2, 4, 6, 8 and 5 share actions with negative codes -1
     * to -5; for example '4' (52) and -3 both give action 2. Up or '2' gives 17 only in state 30,
     * and any unlisted code gives -1.
     */
    private int keyToAction(int key) {
        int action = -1;
        switch(key) {
        case -11:
            action = 7;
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
            action = this.engine.state == 30?17:0;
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
     * Saves the current state in resumeState and switches to state 7, the "press 5 to return"
     * screen. States 0, 7 and 26 are left alone; skipping 7 keeps a second hide from overwriting
     * the saved state with the pause state itself.
     */
    protected final void hideNotify() {
        if(this.engine.state != 0 && this.engine.state != 7 && this.engine.state != 26) {
            this.engine.resumeState = this.engine.state;
            this.engine.state = 7;
        }

    }

    /**
     * Does nothing, so the pause state set in hideNotify stays in place after the canvas is shown
     * again.
     */
    protected final void showNotify() {
    }

    private void fillScreen(int color) {
        this.fillRect(0, 0, this.screenWidth, this.screenHeight, color);
    }

    private void fillBlack() {
        this.fillRect(0, 0, this.screenWidth, this.screenHeight, 0);
    }

    /**
     * Asks for a collection and yields; called after large images are dropped or sliced.
     */
    public static void collectGarbage() {
        Runtime.getRuntime().gc();
        Thread.yield();
    }

    /**
     * Draws the title picture from image set 13, so that set must already be loaded. With no save
     * and menuFlag 0 the label is the literal "新的开始"; every other case uses
     * GameData.menuTexts[menuFlag].
     */
    public final void drawRestart() {
        if(this.splashImage != null) {
            this.splashImage = null;
        }

        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.drawImage(this.images[13][0], this.centerX, this.centerY - 5, Graphics.HCENTER | Graphics.VCENTER);
        if(!this.engine.hasSaved && this.engine.menuFlag <= 1) {
            if(this.engine.menuFlag == 0) {
                this.drawOutlinedText("新的开始", this.centerX, this.screenHeight - 22, 16777215, 16711680, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                this.drawOutlinedText(GameData.menuTexts[this.engine.menuFlag], this.centerX, this.screenHeight - 22, 16777215, 16711680, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else {
            this.drawOutlinedText(GameData.menuTexts[this.engine.menuFlag], this.centerX, this.screenHeight - 22, 16777215, 16711680, Graphics.BOTTOM | Graphics.HCENTER);
        }

        this.drawSprite(18, 3, this.centerX - 48 - this.bobOffsets[this.engine.tick % this.bobOffsets.length], this.screenHeight - 35, Graphics.TOP | Graphics.LEFT, this.frameIndices[2]);
        this.drawSprite(18, 3, this.centerX + 40 + this.bobOffsets[this.engine.tick % this.bobOffsets.length], this.screenHeight - 35, Graphics.TOP | Graphics.LEFT, this.frameIndices[0]);
        // noticeTimer counts down once per paint. At zero it is reset to 15 and the notice is
        // hidden, so the next notice shown lasts 15 painted frames.
        if(this.engine.showStartNotice) {
            --this.engine.noticeTimer;
            if(this.engine.noticeTimer <= 0) {
                this.engine.noticeTimer = 15;
                this.engine.showStartNotice = false;
            }

            this.drawBox(0, 40);
            this.graphics.setColor(0);
            this.graphics.drawString("请选择新的开始", this.centerX, 45, Graphics.TOP | Graphics.HCENTER);
        }

        this.drawSoftKeys("ok", "");
        // Clears the arrays drawGame3Help allocates. It also loads pushImages[0] once: after a
        // failed load the array stays non-null with an empty slot, so the load is not retried.
        // Slot 1 is never filled here.
        this.buttonImages = null;
        this.iconImages = null;
        if(this.pushImages == null) {
            this.pushImages = new Image[2];

            try {
                this.pushImages[0] = Image.createImage("/data/push/this1.png");
            } catch(Exception e) {
                System.out.println("pic is error");
            }
        }

    }

    /**
     * introPage picks one of two five-line pages, drawn 20 pixels apart from y 16. Garbage
     * collection is requested on every frame of this screen.
     */
    public final void drawIntro() {
        this.clearBackground();
        String[][] pages = new String[][]{new String[]{"自由城，", "弱肉强食的是非之地，", "实力就是一切。", "盘龙街，", "鱼龙混杂，"}, new String[]{"英雄辈出", "人来人往的街头，", "走来个陌生身影。", "风起云涌之时，", "一段传奇即将开始。"}};

        for(int i = 0; i < pages[this.introPage].length; ++i) {
            this.drawText(pages[this.introPage][i], this.centerX, 16 + i * 20, 9691391, Graphics.TOP | Graphics.HCENTER);
        }

        collectGarbage();
        this.graphics.setColor(16711680);
        this.graphics.drawString("按5键继续", this.centerX, this.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * The background tile repeats five times at 41-pixel steps, shifted by cameraX % 41. With
     * cameraX -50 the shift is -9, so tiles land at -9, 32, 73, 114 and 155, which always covers
     * the 128-pixel width.
     */
    public final void drawGameHud() {
        this.fillBlack();
        int cameraX = this.engine.cameraX;
        int cameraY = this.engine.cameraY;
        byte backgroundSet = this.engine.backgroundTile;
        if(this.images[backgroundSet][0] != null) {
            for(int i = 0; i < 5; ++i) {
                this.graphics.drawImage(this.images[backgroundSet][0], cameraX % 41 + i * 41, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Before a battle starts (not in battle, timer running), only the hero is drawn, and only
        // while the timer is above 1. The method then returns, skipping the HUD and every overlay
        // below.
        if(!this.engine.inBattle && this.engine.battleTimer > 0) {
            if(this.engine.hero != null && this.engine.battleTimer > 1) {
                // Packs hero fields into the same columns as an engine.drawList row (1 state, 2
                // frame, 3 kind, 4 x, 5 y, 7 facing), so the hero is drawn with the same call as
                // the list entries.
                int[] playerState = new int[]{this.engine.hero.level, this.engine.hero.state, this.engine.hero.frameIndex, this.engine.hero.kind, this.engine.hero.posX, this.engine.hero.posY, 0, this.engine.hero.facing, -1, this.engine.hero.startX, this.engine.hero.startY, this.engine.hero.stepIndex};
                this.drawAnimation(playerState[3], playerState[7], playerState[4] + cameraX, playerState[5] + cameraY, GameData.npcAnimations[playerState[3]][playerState[1]][playerState[2]][0]);
            }

            return;
        }

        // The bobbing arrow appears in battle when movement is allowed: in chapter 1 only once a
        // stage is chosen, never in chapter 7, and always in other chapters.
        if(this.engine.canMove && this.engine.inBattle) {
            switch(this.engine.chapter) {
            case 1:
                if(this.engine.stageIndex >= 0) {
                    this.graphics.drawImage(this.images[6][18], this.screenWidth - 8 + this.bobOffsets[this.engine.tick % this.bobOffsets.length], this.screenHeight - 30, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 7:
                break;
            default:
                this.graphics.drawImage(this.images[6][18], this.screenWidth - 8 + this.bobOffsets[this.engine.tick % this.bobOffsets.length], this.screenHeight - 30, Graphics.TOP | Graphics.LEFT);
                break;
            }
        }

        if(this.engine.showMarker) {
            this.graphics.drawImage(this.images[6][22], cameraX + 125, cameraY + 81, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // Rows with a negative column 0 are skipped. Each drawn row's frame id comes from
        // npcAnimations[kind][state][frame][0].
        if(this.engine.drawList != null) {
            for(int i = 0; i < this.engine.drawList.length; ++i) {
                if(this.engine.drawList[i][0] >= 0) {
                    this.drawAnimation(this.engine.drawList[i][3], this.engine.drawList[i][7], this.engine.drawList[i][4] + cameraX, this.engine.drawList[i][5] + cameraY, GameData.npcAnimations[this.engine.drawList[i][3]][this.engine.drawList[i][1]][this.engine.drawList[i][2]][0]);
                }
            }
        }

        this.drawSprite(18, 2, 22, 15, Graphics.BOTTOM | Graphics.RIGHT, this.frameIndices[0]);
        this.drawProgressBar(24, 8, 54, 11399584, this.engine.hero.hp, this.engine.hero.maxHp);
        this.drawSprite(18, 1, 20, 27, Graphics.BOTTOM | Graphics.RIGHT, this.frameIndices[0]);
        this.drawProgressBar(24, 20, 54, 16306248, this.engine.hero.energy, this.engine.hero.maxEnergy);
        // The enemy bar fills 48 * hp / maxHp pixels from the right edge. With hp 30 of 120 it is
        // 12 pixels wide, starting at x 113 on a 128-wide screen.
        if(this.engine.targetEnemy != -1) {
            this.fillRect(this.screenWidth - 54, this.centerY + 37, 54, 10, 1053972);
            this.fillRect(this.screenWidth - 53, this.centerY + 38, 52, 8, 15196895);
            this.fillRect(this.screenWidth - 52, this.centerY + 39, 50, 6, 1053972);
            this.fillRect(this.screenWidth - 51, this.centerY + 40, 48, 4, 3220766);
            this.fillRect(this.screenWidth - 3 - 48 * this.engine.enemies[this.engine.targetEnemy].hp / this.engine.enemies[this.engine.targetEnemy].maxHp, this.centerY + 40, 48 * this.engine.enemies[this.engine.targetEnemy].hp / this.engine.enemies[this.engine.targetEnemy].maxHp, 4, 9817162);
            this.graphics.setColor(16711680);
            this.graphics.drawString(this.modeNames[this.engine.enemies[this.engine.targetEnemy].level], this.screenWidth - 1, this.centerY + 40, Graphics.BOTTOM | Graphics.RIGHT);
        }

        this.drawOutlinedText("3", 84, 1, 16711680, 16777215, Graphics.TOP | Graphics.LEFT);
        if(this.engine.hero.kind == 0) {
            this.drawSprite(18, 9, 115, 17, Graphics.BOTTOM | Graphics.RIGHT, this.frameIndices[0]);
            this.drawOutlinedText("9 必杀", 84, 17, 16711680, 16777215, Graphics.TOP | Graphics.LEFT);
        } else {
            this.drawSprite(18, 8, 115, 17, Graphics.BOTTOM | Graphics.RIGHT, this.frameIndices[0]);
        }

        this.drawSprite(18, 4, 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, this.frameIndices[0]);
        this.drawSprite(18, 5, 22, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, this.frameIndices[0]);
        this.drawSprite(18, 6, this.screenWidth - 22, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT, this.frameIndices[0]);
        this.drawSprite(18, 7, this.screenWidth - 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT, this.frameIndices[0]);
        // Only the first active goal among flags 1, 5 and 14 is shown. The timer shows
        // goalValues[1] / 16 capped at 180, so 800 shows 50. The kill-target branch also clamps
        // engine.goalProgress itself to the target, so painting writes back into engine state.
        if(this.engine.inStage && this.engine.stageIndex % 7 != 7) {
            String goalText = "";
            if(this.engine.goalFlags[1]) {
                goalText = "还有" + (this.engine.goalValues[1] / 16 > 180?180:this.engine.goalValues[1] / 16) + "秒！";
            } else if(this.engine.goalFlags[5]) {
                if(this.engine.goalProgress > this.engine.goalValues[5]) {
                    this.engine.goalProgress = this.engine.goalValues[5];
                }

                goalText = this.modeNames[this.engine.goalTargets[5]] + ":" + this.engine.goalProgress + "/" + this.engine.goalValues[5];
            } else if(this.engine.goalFlags[14]) {
                goalText = "杀敌数:" + this.engine.goalProgress + "/" + this.engine.goalValues[14];
            }

            if(goalText != "") {
                this.drawOutlinedText(goalText, 0, 35, 16711680, 16777215, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The invincible label blinks by drawing only on even timer values.
        if(this.engine.invincibleTimer > 0 && this.engine.invincibleTimer % 2 == 0) {
            this.drawOutlinedText("无敌", this.centerX, 45, 16711680, 16777215, Graphics.TOP | Graphics.HCENTER);
        }

        this.graphics.setColor(this.engine.alertStatus?16711680:1048575);
        this.graphics.drawString(this.engine.message, 0, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        this.graphics.setColor(16777215);
        // Each enemy's label and color come from column 5 of its spawn row. enemies[i] is read
        // alongside enemySpawns[i], so the two arrays must stay the same length. The targeted
        // enemy's label sits 40 pixels lower.
        if(this.engine.showLabels) {
            for(int i = 0; i < this.engine.enemySpawns.length; ++i) {
                short label = this.engine.enemySpawns[i][5];
                int labelX = this.engine.enemies[i].posX + cameraX;
                int labelY = this.engine.enemies[i].posY + cameraY;
                if(this.engine.targetIndex == i) {
                    labelY += 40;
                }

                this.fillRect(labelX - 30, labelY - 60, 60, 16, 0);
                this.graphics.setColor(GameData.colors[label]);
                this.graphics.drawString(GameData.statusLabels[label], labelX, labelY - 60, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if(this.engine.messageIndex >= 0) {
            if(this.engine.messageTimer >= 2 && this.engine.messageTimer <= this.engine.messageDuration - 3) {
                if(this.engine.messageTimer != 2 && this.engine.messageTimer != this.engine.messageDuration - 3) {
                    this.drawPanelBorder(10, 30, this.screenWidth - 20, 31, 16312504, 14194688);
                    this.graphics.drawString(GameData.messages[this.engine.messageIndex], this.centerX + 1, 41, Graphics.TOP | Graphics.HCENTER);
                    this.graphics.setColor(1447444);
                    this.graphics.drawString(GameData.messages[this.engine.messageIndex], this.centerX, 40, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, 39, this.screenWidth, 2);
            }
        }

        // money rewards are stored as (rise, value) pairs
        if(this.engine.rewardPopups[0] >= 0) {
            // Stops at the first pair whose rise is not positive. Each number sits 34 pixels above
            // the player, moved up 3 pixels per popupTicks and down 3 per stored rise. popupTicks
            // 5 with rise 2 puts it 43 pixels above.
            for(int i = 0; i < this.engine.rewardPopups.length && this.engine.rewardPopups[i] > 0; i += 2) {
                int numberY = cameraY + this.engine.hero.posY - 34 - this.engine.popupTicks * 3 + this.engine.rewardPopups[i] * 3;
                int numberX;
                // Keeps the reward number on screen: x below 10 is moved to 10, and x past the
                // right edge is moved to width - 18.
                if((numberX = cameraX + this.engine.hero.posX - 6) < 10) {
                    numberX = 10;
                }

                if(numberX > this.screenWidth) {
                    numberX = this.screenWidth - 18;
                }

                this.drawNumber(this.engine.rewardPopups[i + 1], numberX + 2, numberY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // Drawn in order, so the tutorial panel for phase 1 covers the purchase prompt if both are
        // active.
        if(this.engine.confirmPending) {
            this.drawBorderRect(0, this.screenHeight / 3, this.screenWidth, 60, 2000);
            this.graphics.setColor(16711680);
            this.graphics.drawString("是否购买摩托车", this.centerX, this.screenHeight / 3 + 5, Graphics.TOP | Graphics.HCENTER);
            this.graphics.drawString("是", 4, this.screenHeight / 3 + 56, Graphics.BOTTOM | Graphics.LEFT);
            this.graphics.drawString("否", this.screenWidth - 4, this.screenHeight / 3 + 56, Graphics.BOTTOM | Graphics.RIGHT);
        }

        if(this.engine.phase == 0) {
            this.drawBorderRect(0, this.screenHeight / 3, this.screenWidth, 60, 2000);
            this.graphics.setColor(16711680);
            this.graphics.drawString("是否开启教学", this.centerX, this.screenHeight / 3 + 5, Graphics.TOP | Graphics.HCENTER);
            this.graphics.drawString("是", 4, this.screenHeight / 3 + 56, Graphics.BOTTOM | Graphics.LEFT);
            this.graphics.drawString("否", this.screenWidth - 4, this.screenHeight / 3 + 56, Graphics.BOTTOM | Graphics.RIGHT);
        } else if(this.engine.phase == 1) {
            String[] tutorialPages = new String[]{"1:任务接待处可接受任务；", "2:恢复接待处可恢复体力和生命，体力满时按9键放必杀；", "3:当武器使用熟练到一定程度时，可在升级接待处升级相应技能。"};
            this.drawBorderRect(2, 2, this.screenWidth - 4, this.screenHeight - 4, 2000);
            this.drawBorderRect(24, 12, this.screenWidth - 48, 20, 2000);
            this.drawOutlinedText("教  学", this.centerX, 30, 16711680, 16777215, Graphics.BOTTOM | Graphics.HCENTER);
            this.drawBorderRect(8, 40, this.screenWidth - 16, this.screenHeight - 60, 2000);
            this.drawWrappedText(this.graphics, tutorialPages[this.tutorialPage], 10, 44, this.screenWidth - 20, 16711680);
            this.graphics.drawString("按5键确认", this.centerX, this.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }

    }

    /**
     * The bar is a 4-pixel-high outline filled with textColor, then current * (width - 1) / max
     * pixels of fillColor. Width 54 with 50 of 200 gives 50 * 53 / 200 = 13 pixels; a current of 0
     * leaves it empty.
     */
    private void drawProgressBar(int x, int y, int width, int fillColor, int current, int max) {
        this.graphics.setColor(0);
        this.graphics.drawRect(x, y, width, 4);
        this.graphics.setColor(this.textColor);
        this.graphics.fillRect(x + 1, y + 1, width - 1, 3);
        this.graphics.setColor(fillColor);
        this.graphics.fillRect(x + 1, y + 1, current * (width - 1) / max, 3);
    }

    /**
     * In the normal view, the row of order chosen by subMenuIndex gives the labels shown above, at
     * and below the selection, wrapping at both ends: index 0 shows entries 4, 0 and 1. The middle
     * of the three rows always gets the highlight.
     */
    public final void drawMenu() {
        this.clearBackground();
        if(this.engine.confirmQuit) {
            this.graphics.setColor(16711680);
            this.graphics.drawString("是否", this.centerX, this.centerY - 20, Graphics.BOTTOM | Graphics.HCENTER);
            this.graphics.drawString("返回主菜单", this.centerX, this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
            this.drawBottomBar();
            this.graphics.drawString("是", 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            this.graphics.drawString("否", this.screenWidth - 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            String[] labels = new String[]{"短信商店", "返回游戏", "设置", "帮助", "返回主菜单"};
            byte[][] order = new byte[][]{new byte[]{4, 0, 1}, new byte[]{0, 1, 2}, new byte[]{1, 2, 3}, new byte[]{2, 3, 4}, new byte[]{3, 4, 0}};
            byte[] purchases = this.engine.purchasedFlags;
            // An unset first purchase flag adds the "not opened" suffix to the first label.
            if(purchases[0] == 0) {
                labels[0] = labels[0] + "（未开启）";
            }

            for(int i = 0; i < 3; ++i) {
                this.drawButton(5, 25 + i * 30 + 10);
                if(i == 1) {
                    this.graphics.setColor(16711680);
                    this.graphics.fillRect(5, 65, this.screenWidth - 10, 20);
                    this.graphics.setColor(11339548);
                    this.graphics.fillRect(5, 66, this.screenWidth - 10, 19);
                }

                this.drawOutlinedText(labels[order[this.engine.subMenuIndex][i]], this.centerX, 30 + i * 29 + 10, 16777215, 16711680, Graphics.TOP | Graphics.HCENTER);
            }

            this.drawSprite(18, 3, this.centerX, this.screenHeight - 15 - this.bobOffsets[this.engine.tick % this.bobOffsets.length], Graphics.TOP | Graphics.HCENTER, this.frameIndices[4]);
            this.drawSprite(18, 3, this.centerX, 10 + this.bobOffsets[this.engine.tick % this.bobOffsets.length], Graphics.TOP | Graphics.HCENTER, this.frameIndices[6]);
            this.drawSoftKeys("ok", "cancel");
        }
    }

    /**
     * Centres the button horizontally with x pixels of margin on each side.
     */
    private void drawButton(int x, int y) {
        this.drawBorderRect(x, y, this.screenWidth - x * 2, 20, 2000);
    }

    /**
     * Fixed 128-pixel-wide row frame built from fills each offset by a pixel, which gives a
     * bevelled edge; the final fill decides the face color.
     */
    private void drawFrame(int x, int y) {
        this.graphics.setColor(0);
        this.graphics.fillRect(x, y, 128, 25);
        this.graphics.setColor(6046766);
        this.graphics.fillRect(x + 1, y + 2, 126, 22);
        this.graphics.setColor(12758660);
        this.graphics.setColor(8416842);
        this.graphics.fillRect(x + 2, y + 3, 123, 20);
        this.graphics.setColor(9666908);
        this.graphics.fillRect(x + 2, y + 4, 121, 20);
    }

    /**
     * Same bevel as drawFrame in other colors. Its two setClip calls end on the full screen, which
     * also cancels any clip the caller had set; drawTaskList sets its list clip again right after
     * calling it.
     */
    private void drawBox(int x, int y) {
        this.graphics.setColor(0);
        this.graphics.fillRect(x, y, 128, 25);
        this.graphics.setColor(16312504);
        this.graphics.fillRect(x + 1, y + 1, 126, 23);
        this.graphics.setColor(6834176);
        this.graphics.fillRect(x + 1, y + 2, 125, 22);
        this.graphics.setColor(14194688);
        this.graphics.fillRect(x + 2, y + 2, 124, 21);
        this.graphics.setColor(16306248);
        this.graphics.fillRect(x + 2, y + 3, 123, 20);
        this.graphics.setClip(x + 2, y + 2, 123, 20);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * battleReward holds the difficulty (0 to 2) at 0, the task reward at 2, the extra reward at
     * 4, the refunded deposit at 5 and the total at 7. The divider lines at 37, 56, 75 and 94 fall
     * just under rows whose baselines are at 35, 54, 73 and 92.
     */
    public final void drawRewards() {
        this.clearBackground();
        this.drawBorderRect(2, 4, this.screenWidth - 4, this.screenHeight - 26, 2000);
        String[] levels = new String[]{"(简单)", "(普通)", "(困难)"};
        this.drawText("难度:" + levels[this.engine.battleReward[0]], 16, 3, 0, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString("金钱", this.screenWidth - 22, 3, Graphics.TOP | Graphics.RIGHT);
        this.graphics.drawString("任务奖励", 22, 35, Graphics.BOTTOM | Graphics.LEFT);
        this.graphics.drawString("追加奖励", 22, 54, Graphics.BOTTOM | Graphics.LEFT);
        this.graphics.drawString("退保证金", 22, 73, Graphics.BOTTOM | Graphics.LEFT);

        for(int i = 0; i < 4; ++i) {
            this.graphics.fillRect(2, 37 + i * 19, this.screenWidth - 4, 1);
        }

        this.graphics.drawString("合计", 27, 92, Graphics.BOTTOM | Graphics.LEFT);
        this.graphics.drawString(this.engine.battleReward[2] + "", this.screenWidth - 22, 35, Graphics.BOTTOM | Graphics.RIGHT);
        this.graphics.drawString(this.engine.battleReward[4] + "", this.screenWidth - 22, 54, Graphics.BOTTOM | Graphics.RIGHT);
        this.graphics.drawString(this.engine.battleReward[5] + "", this.screenWidth - 22, 73, Graphics.BOTTOM | Graphics.RIGHT);
        this.graphics.drawString(this.engine.battleReward[7] + "", this.screenWidth - 22, 92, Graphics.BOTTOM | Graphics.RIGHT);
        this.drawBottomBar();
        this.drawText("完成", 2, this.screenHeight - 2, 16711680, Graphics.BOTTOM | Graphics.LEFT);
    }

    private void clearScreen() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Draws the background image 18 times, 10 pixels apart from x 0 to 170, over a black fill.
     */
    public final void clearBackground() {
        this.clearScreen();

        for(int i = 0; i < 18; ++i) {
            this.graphics.drawImage(this.background, 0 + i * 10, 0, Graphics.TOP | Graphics.LEFT);
        }

    }

    public final void drawNewGame() {
        this.clearBackground();
        this.drawOutlinedText("新的开始", this.centerX, 25, 16777215, 16711680, Graphics.BOTTOM | Graphics.HCENTER);
        String[] lines = new String[]{"注意", "是否重新开始游戏", "(需要清除存档)", "按左软键清除存档", "按右软键返回"};
        this.graphics.setColor(16777215);

        for(int i = 0; i < lines.length; ++i) {
            this.graphics.drawString(lines[i], this.centerX, 40 + i * 20, Graphics.BOTTOM | Graphics.HCENTER);
        }

        this.drawSoftKeys("ok", "cancel");
    }

    public final void drawAbout() {
        this.clearBackground();
        if(this.splashImage == null) {
            try {
                this.splashImage = Image.createImage("/data/pic/100.png");
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        this.graphics.drawImage(this.splashImage, this.centerX, 24, Graphics.HCENTER | Graphics.VCENTER);
        String[] lines = new String[]{"开发商：", "示例网络", "客服电话：", "000-00000000"};
        this.graphics.setClip(0, 5, this.screenWidth, this.screenHeight - 10);

        for(int i = 0; i < lines.length; ++i) {
            this.drawOutlinedText(lines[i], this.centerX, i * 18 + this.screenHeight - this.engine.tick % 240, 0, 16777215, Graphics.TOP | Graphics.HCENTER);
        }

        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawSoftKeys("", "cancel");
    }

    /**
     * Bar n (1 to 5) sits at x 35 + 15n and is 11 + 4n tall, with its top at height - 54 - 4n, so
     * all bars share a bottom edge and grow to the right. Bars up to volumeLevel are filled; on a
     * 160-high screen, bar 3 is at x 80 with its top at 94.
     */
    public final void drawVolume() {
        this.clearBackground();
        this.graphics.setColor(this.textColor);
        this.graphics.drawString("声音:", 40, this.screenHeight - 38, Graphics.BOTTOM | Graphics.RIGHT);

        for(int level = 1; level <= 5; ++level) {
            this.graphics.setColor(this.textColor);
            this.graphics.drawRect(35 + level * 15, this.screenHeight - 54 - (level << 2), 8, 11 + (level << 2));
            if(level <= this.engine.volumeLevel) {
                this.graphics.setColor(this.textColor);
                this.graphics.fillRect(35 + level * 15, this.screenHeight - 53 - (level << 2), 7, 10 + (level << 2));
            }
        }

        this.graphics.setColor(this.textColor);
        this.graphics.drawString("按左右键", this.centerX, this.screenHeight - 100, Graphics.BOTTOM | Graphics.HCENTER);
        this.graphics.drawString("调整声音大小", this.centerX, this.screenHeight - 80, Graphics.BOTTOM | Graphics.HCENTER);
        this.drawSoftKeys("", "cancel");
    }

    /**
     * statusTab selects the stats page (0), the skill page (1) or the current task page (2); the
     * tab headers and arrows are drawn afterwards for every tab.
     */
    public final void drawStatusPanel() {
        this.clearBackground();
        this.drawBorderRect(2, 4, this.screenWidth - 4, this.screenHeight - 26, 2000);
        this.drawBorderRect(15, 7, this.screenWidth - 30, 25, 2000);
        this.drawBorderRect(5, 40, this.screenWidth - 10, this.screenHeight - 65, 2000);
        this.graphics.setColor(0);
        switch(this.engine.statusTab) {
        case 0:
            this.graphics.setColor(0);
            this.graphics.drawString("生命 : " + this.engine.hero.hp + "/" + this.engine.hero.maxHp, 7, 59, Graphics.BOTTOM | Graphics.LEFT);
            this.graphics.drawString("体力 : " + this.engine.hero.energy + "/" + this.engine.hero.maxEnergy, 7, 79, Graphics.BOTTOM | Graphics.LEFT);
            this.graphics.drawString("金钱 : " + this.engine.money, 7, 99, Graphics.BOTTOM | Graphics.LEFT);
            break;
        case 1: {
            // Skill ids 0, 1 and 7 read levels at stats 0, 2 and 14. The requirement is
            // statFormula at the next level, using formula 1 for the second skill and 6 for the
            // others. At level 49 or above both values become 1, so the bar shows full.
            byte[] skills = new byte[]{0, 1, 7};

            for(int i = 0; i < skills.length; ++i) {
                if(i == 2) {
                    this.drawSprite(1, 7, 8, 46 + i * 17 + 7, Graphics.TOP | Graphics.LEFT, this.frameIndices[0]);
                } else if(i == 0) {
                    this.drawSprite(18, 9, 8, 46 + i * 17 + 7, Graphics.TOP | Graphics.LEFT, this.frameIndices[0]);
                } else if(i == 1) {
                    this.drawSprite(18, 8, 8, 46 + i * 17 + 7, Graphics.TOP | Graphics.LEFT, this.frameIndices[0]);
                }

                // skill data holds the level at 2 * id and the experience at 2 * id + 1
                int experience = this.engine.stats[2 * skills[i] + 1];
                int level;
                int required;
                if((level = this.engine.stats[2 * skills[i]]) < 49 && i < 4) {
                    if(i == 1) {
                        required = GameEngine.statFormula(1, this.engine.stats[2 * skills[i]] + 1);
                    } else {
                        required = GameEngine.statFormula(6, this.engine.stats[2 * skills[i]] + 1);
                    }
                } else {
                    required = 1;
                    experience = 1;
                }

                // Only the first two skills have a bar, 66 * experience / required pixels wide
                // capped at 66; 30 of 90 fills 22 pixels. The third row shows a text label
                // instead. The level shown is the stored value plus 1, and experience above the
                // requirement is shown as required/required.
                if(i < 2) {
                    int barWidth = experience * 66 / required;
                    this.fillRect(29, 47 + i * 17 + 7, 70, 15, 2494223);
                    this.fillRect(30, 48 + i * 17 + 7, 68, 13, 16777215);
                    this.fillRect(31, 49 + i * 17 + 7, 66, 11, 2494223);
                    this.fillRect(31, 49 + i * 17 + 7, barWidth > 66?66:barWidth, 11, 9817162);
                } else {
                    this.graphics.setColor(0);
                    this.graphics.drawString("生命等级:", 32, 48 + i * 17 + 7, Graphics.TOP | Graphics.LEFT);
                }

                this.graphics.setColor(0);
                this.graphics.drawString(this.engine.stats[skills[i] << 1] + 1 + "级", 98, 48 + i * 17 + 7, Graphics.TOP | Graphics.LEFT);
                this.graphics.setColor(16777215);
                if(level < 49 && i < 2) {
                    if(experience > required) {
                        this.graphics.drawString(required + "/" + required, 45, 48 + i * 17 + 7, Graphics.TOP | Graphics.LEFT);
                    } else {
                        this.graphics.drawString(experience + "/" + required, 45, 48 + i * 17 + 7, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            break;
        }
        case 2: {
            if(this.engine.stageIndex < 0) {
                this.drawText("没有任务委托!", this.centerX, this.centerY, 0, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }

            // The task title, with a leading zero below 10, is hidden only when the task state is
            // 4 and stageProgress[35] is 0.
            int task = this.engine.stageIndex;
            this.drawPanelBorder(6, 41, this.screenWidth - 12, 90, 16379313, 0);
            this.graphics.setColor(0);
            if(this.engine.stageProgress[35] > 0 || this.engine.taskStates[task] != 4) {
                this.graphics.drawString((task < 10?"0":"") + task + " " + GameData.taskTexts[task * 3], 10, 45, Graphics.TOP | Graphics.LEFT);
            }

            this.graphics.setColor(this.statusColors[this.engine.taskStates[task]]);
            // A state-1 task with progress shows "完成"; state 1's own name is empty, so that word
            // stays visible. A state-2 task shown while not in the stage reads "准备中" instead of
            // its usual name.
            if(this.engine.taskStates[task] == 1 && this.engine.stageProgress[task] > 0) {
                this.graphics.drawString("完成", 10, 64, Graphics.TOP | Graphics.LEFT);
            }

            if(this.engine.taskStates[task] == 2 && !this.engine.inStage) {
                this.graphics.drawString("准备中", 10, 64, Graphics.TOP | Graphics.LEFT);
            } else {
                this.graphics.drawString(this.statusNames[this.engine.taskStates[task]], 10, 64, Graphics.TOP | Graphics.LEFT);
            }

            this.drawWrappedText(this.graphics, GameData.taskTexts[task * 3 + 2], 6, 84, this.screenWidth - 8, 0);
            break;
        }
        default:
            break;
        }

        this.graphics.drawImage(this.images[6][15], this.centerX - 55 - this.bobOffsets[this.engine.tick % this.bobOffsets.length], 18, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.images[6][18], this.centerX + 50 + this.bobOffsets[this.engine.tick % this.bobOffsets.length], 18, Graphics.TOP | Graphics.LEFT);

        for(int i = 0; i < GameData.categories.length; ++i) {
            this.drawText(GameData.categories[i], GameData.tabX[i], 25, i == this.engine.statusTab?16711680:0, Graphics.BOTTOM | Graphics.HCENTER);
        }

        this.drawSoftKeys("", "cancel");
        if(this.engine.statusTab == 1) {
            this.graphics.drawString("技能熟练度", this.centerX, 54, Graphics.BOTTOM | Graphics.HCENTER);
        }

        if(this.engine.statusTab == 2 && this.engine.stageIndex >= 0) {
            this.graphics.drawString("放弃任务", 0, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        }

        this.graphics.setColor(16777215);
    }

    /**
     * The three slots sit at x 33 + 23i, and the selected one blinks. A stored level of 48 or less
     * shows the next step: 48 is shown as 49 -> 50. Higher values show the level with a "maximum"
     * message. The upgrade label appears only while shopAvailable is set for the selected slot.
     */
    public final void drawUpgrade() {
        byte[] skills = new byte[]{0, 1, 7};
        this.clearBackground();
        this.drawBorderRect(2, 4, this.screenWidth - 4, this.screenHeight - 26, 2000);
        this.drawBorderRect(15, 7, this.screenWidth - 30, 25, 2000);
        this.drawBorderRect(4, 38, this.screenWidth - 8, 95, 2000);

        for(int i = 0; i < skills.length; ++i) {
            this.drawPanelBorder(33 + i * 23, 10, 20, 20, 8683380, this.engine.shopIndex == i?(this.engine.tick / 2 % 4 != 0?16777215:0):0);
        }

        this.drawSprite(18, 9, 44, 28, Graphics.BOTTOM | Graphics.HCENTER, this.frameIndices[0]);
        this.drawSprite(18, 8, 67, 28, Graphics.BOTTOM | Graphics.HCENTER, this.frameIndices[0]);
        this.graphics.drawImage(this.images[6][15], 20 - this.bobOffsets[this.engine.tick % this.bobOffsets.length], 15, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.images[6][18], this.screenWidth - 25 + this.bobOffsets[this.engine.tick % this.bobOffsets.length], 15, Graphics.TOP | Graphics.LEFT);
        this.drawSprite(1, 7, 90, 28, Graphics.BOTTOM | Graphics.HCENTER, this.frameIndices[0]);
        String[] names = new String[]{"双截棍", "摩托", "生命"};
        String[] effects = new String[]{"攻击力", "攻击力", "生命"};
        this.drawPanelBorder(6, 40, this.screenWidth - 12, 92, 16379313, 16777215);
        this.graphics.setColor(0);
        if(this.engine.stats[skills[this.engine.shopIndex] << 1] <= 48) {
            this.graphics.drawString(names[this.engine.shopIndex] + ":" + (this.engine.stats[skills[this.engine.shopIndex] << 1] + 1) + "->" + (this.engine.stats[skills[this.engine.shopIndex] << 1] + 2) + "", 8, 40, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawString("花费 :", 8, 60, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawImage(this.images[6][14], 60, 62, Graphics.TOP | Graphics.LEFT);
            this.drawOutlinedText(this.engine.shopPrices[this.engine.shopIndex] + "", 72, 61, 16777215, 0, Graphics.TOP | Graphics.LEFT);
            this.graphics.setColor(0);
            this.graphics.drawString("效果:增加" + effects[this.engine.shopIndex], 8, 80, Graphics.TOP | Graphics.LEFT);
            if(!this.engine.shopAvailable[this.engine.shopIndex] && this.engine.tick / 2 % 4 != 0) {
                this.graphics.drawString("(熟练度未满)", this.centerX, 120, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else {
            this.graphics.drawString(names[this.engine.shopIndex] + ":" + (this.engine.stats[skills[this.engine.shopIndex] << 1] + 1) + "级", 30, 42, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawString("已升至最高级", 30, 67, Graphics.TOP | Graphics.LEFT);
        }

        this.drawSoftKeys("", "cancel");
        if(this.engine.shopAvailable[this.engine.shopIndex] && this.engine.tick / 2 % 4 != 0) {
            this.graphics.setColor(16379313);
            this.graphics.drawString("升级", 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }

        this.graphics.drawImage(this.images[6][14], this.centerX - 15, this.screenHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
        this.drawNumber(this.engine.money, this.centerX - 5, this.screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
        this.graphics.setColor(16379313);
        this.graphics.fillRect(this.centerX - 23, this.screenHeight - 8, 60, 2);
    }

    /**
     * Fills an outer block one pixel larger on each side, then innerColor, then outerColor again
     * one pixel inset. This leaves a 1-pixel ring of innerColor between two outer bands, so
     * callers make the ring blink by changing innerColor.
     */
    private void drawPanelBorder(int x, int y, int width, int height, int outerColor, int innerColor) {
        this.graphics.setColor(outerColor);
        this.graphics.fillRect(x - 1, y - 1, width + 2, height + 2);
        this.graphics.setColor(innerColor);
        this.graphics.fillRect(x, y, width, height);
        this.graphics.setColor(outerColor);
        this.graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * The row text comes from stageGrid[taskPage + categoryOffset][row]. The run count sums
     * taskCounts at three consecutive slots starting from that task id. The state index is
     * (taskPage + categoryOffset) * rowCount + row, and a state of 1 shows the count with "次"
     * while other states show their progress name.
     */
    private void drawTaskEntry(int x, int y, int rowCount, int row, int categoryOffset) {
        this.graphics.setColor(0);
        this.graphics.drawString(GameData.taskTexts[GameData.stageGrid[this.engine.taskPage + categoryOffset][row]], x + 44, y + 3 + row * 26, Graphics.TOP | Graphics.LEFT);
        if(this.engine.taskStates[(this.engine.taskPage + categoryOffset) * rowCount + row] == 1) {
            if(this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage + categoryOffset][row]] + this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage + categoryOffset][row] + 1] + this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage + categoryOffset][row] + 2] != 0) {
                this.graphics.drawString("" + (this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage + categoryOffset][row]] + this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage + categoryOffset][row] + 1] + this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage + categoryOffset][row] + 2]) + "次", x + 126, y + 3 + row * 26, Graphics.TOP | Graphics.RIGHT);
                return;
            }

            this.graphics.setColor(0);
            this.graphics.drawString("0次", x + 126, y + 3 + row * 26, Graphics.TOP | Graphics.RIGHT);
            return;
        }

        this.graphics.setColor(0);
        this.graphics.drawString(this.progressNames[this.engine.taskStates[(this.engine.taskPage + categoryOffset) * rowCount + row]], x + 126, y + 3 + row * 26, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws in layers inside the list clip (y 24, height - 55 pixels): every row frame, the
     * highlight box on the selected row, every row's text and label, then the selected row's
     * status again over the box. top moves up by engine.animationValue to scroll the list.
     */
    public final void drawTaskList() {
        int slide = 0;
        short task = GameData.stageGrid[this.engine.taskCategory][this.engine.taskSelection];
        if(this.engine.transitioning) {
            slide = this.engine.transitionPos % 4;
        }

        this.clearBackground();
        this.graphics.setColor(16711680);
        this.graphics.setClip(0, 24, this.screenWidth, this.screenHeight - 55);
        int top = 24 - this.engine.animationValue;
        int rowCount = GameData.stageGrid[this.engine.taskPage].length;
        int row = this.engine.taskSelection;
        this.graphics.setColor(0);

        for(int i = 0; i < rowCount; ++i) {
            this.drawFrame(1, top + i * 26);
        }

        this.drawBox(1, top + row * 26);
        this.graphics.setClip(0, 24, this.screenWidth, this.screenHeight - 55);
        short selectedTask = GameData.stageGrid[this.engine.taskCategory][this.engine.taskSelection];

        for(int i = 0; i < rowCount; ++i) {
            this.drawTaskEntry(0, top, rowCount, i, 0);
        }

        this.graphics.setColor(0);

        for(int i = 0; i < rowCount; ++i) {
            this.graphics.drawString(this.engine.taskLabels[i], 8, top + 4 + i * 26, Graphics.TOP | Graphics.LEFT);
        }

        if(this.engine.taskStates[this.engine.taskPage * rowCount + this.engine.taskSelection] == 1) {
            if(this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage][this.engine.taskSelection]] + this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage][this.engine.taskSelection] + 1] + this.engine.taskCounts[GameData.stageGrid[this.engine.taskPage][this.engine.taskSelection] + 2] != 0) {
                this.graphics.drawString("" + (this.engine.taskCounts[selectedTask] + this.engine.taskCounts[selectedTask + 1] + this.engine.taskCounts[selectedTask + 2]) + "次", 126, top + 3 + row * 26, Graphics.TOP | Graphics.RIGHT);
            } else {
                this.graphics.setColor(0);
                this.graphics.drawString("0次", 126, top + 3 + row * 26, Graphics.TOP | Graphics.RIGHT);
            }
        } else {
            this.graphics.setColor(0);
            this.graphics.drawString(this.progressNames[this.engine.taskStates[this.engine.taskPage * rowCount + this.engine.taskSelection]], 126, top + 3 + row * 26, Graphics.TOP | Graphics.RIGHT);
        }

        // While animating, rows of the next category (offset 1) are drawn at per-row x offsets
        // from the engine, sliding in for state 3 and out for state 4 over the current rows.
        if(this.engine.animationState == 3) {
            for(int i = 0; i < this.engine.slideInOffsets.length; ++i) {
                this.drawFrame(this.engine.slideInOffsets[i], top + i * 26);
                this.drawTaskEntry(this.engine.slideInOffsets[i], top, rowCount, i, 1);
                this.graphics.drawString(this.engine.taskLabels[i], this.engine.slideInOffsets[i] + 8, top + 5 + i * 26, Graphics.TOP | Graphics.LEFT);
            }
        } else if(this.engine.animationState == 4) {
            for(int i = 0; i < this.engine.slideOutOffsets.length; ++i) {
                this.drawFrame(this.engine.slideOutOffsets[i] + 1, top + i * 26);
                this.drawTaskEntry(this.engine.slideOutOffsets[i], top, rowCount, i, 1);
                this.graphics.drawString(this.engine.taskLabels[i], this.engine.slideOutOffsets[i] + 8, top + 5 + i * 26, Graphics.TOP | Graphics.LEFT);
            }
        }

        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.setColor(this.titleColor);
        this.graphics.setClip(35, 0, this.screenWidth - 70, 40);

        // Category headers are 47 pixels apart and centred on the current category, so with
        // category 1 selected header 0 sits at centerX - 47. During a transition, transitionPos %
        // 4 adds up to 36 more pixels.
        for(int i = 0; i < GameData.starLabels.length; ++i) {
            this.drawText(GameData.starLabels[i], this.centerX + (i - this.engine.taskCategory) * 47 + slide * 12, 2, i == this.engine.taskCategory?12184385:16777215, Graphics.TOP | Graphics.HCENTER);
        }

        byte[] bob = new byte[]{1, 2, 3, 2};
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.drawImage(this.images[6][15], this.centerX - 38 - bob[this.engine.tick % bob.length], 5, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.images[6][18], this.centerX + 30 + bob[this.engine.tick % bob.length], 5, Graphics.TOP | Graphics.LEFT);
        this.drawSprite(18, 3, this.centerX, this.screenHeight - 25 - bob[this.engine.tick % bob.length], Graphics.TOP | Graphics.HCENTER, this.frameIndices[4]);
        this.drawSprite(18, 3, this.centerX, 15 + bob[this.engine.tick % bob.length], Graphics.TOP | Graphics.HCENTER, this.frameIndices[6]);
        // The side arrows show only when a neighbouring category exists, and they blink off on
        // every fourth tick.
        if(this.engine.taskCategory != 0 && this.engine.tick % 4 != 0) {
            this.graphics.drawImage(this.images[6][15], this.centerX - 70, 49, Graphics.TOP | Graphics.RIGHT);
        }

        if(this.engine.taskCategory != GameData.starLabels.length - 1 && this.engine.tick % 4 != 0) {
            this.graphics.drawImage(this.images[6][18], this.centerX + 70, 49, Graphics.TOP | Graphics.LEFT);
        }

        if(this.engine.selecting) {
            if(this.detailPage == 0) {
                this.drawBorderRect(2, 2, this.screenWidth - 4, this.screenHeight - 4, 2000);
                this.graphics.setColor(0);
                this.graphics.drawString("任务简介:", 2, 4, Graphics.TOP | Graphics.LEFT);
                this.drawWrappedText(this.graphics, GameData.taskTexts[task + 1], 2, 16, this.screenWidth - 4, 0);
            } else if(this.detailPage == 1) {
                this.drawBorderRect(2, 4, this.screenWidth - 4, this.screenHeight - 62, 2000);
                this.drawBorderRect(2, this.screenHeight - 55, this.screenWidth - 4, 34, 2000);
                String[] levels = new String[]{"(简单", "(正常", "(困难"};
                this.graphics.setColor(0);
                this.graphics.drawString("目标:", 2, 4, Graphics.TOP | Graphics.LEFT);
                this.graphics.drawString(GameData.taskTexts[task + 2], 2, 18, Graphics.TOP | Graphics.LEFT);
                this.graphics.drawString("次数:" + (this.engine.taskCounts[task] + this.engine.taskCounts[task + 1] + this.engine.taskCounts[task + 2]), this.screenWidth - 2, 4, Graphics.TOP | Graphics.RIGHT);
                this.graphics.drawString("奖励:", 2, 32, Graphics.TOP | Graphics.LEFT);
                // Rewards read stageInfo at (task / 3 << 2) + 3, four entries per group of three
                // tasks; task 6 reads entry 11. The deposit shown is base * 110 / 100 - base,
                // times difficulty + 1: base 500 gives 50, or 150 on the hardest level. The first
                // task on the easiest level shows 0.
                this.graphics.drawString("金钱+" + GameData.stageInfo[(task / 3 << 2) + 3] * GameData.rewardRates[this.engine.difficulty] / 100, 36, 52, Graphics.TOP | Graphics.LEFT);
                int deposit = GameData.stageInfo[(task / 3 << 2) + 3] * 110 / 100 - GameData.stageInfo[(task / 3 << 2) + 3];
                int[] levelColors = new int[]{8234969, 6315176, 14486026};
                this.graphics.setColor(levelColors[this.engine.difficulty]);
                if(task == 0 && this.engine.difficulty == 0) {
                    deposit = 0;
                }

                this.graphics.drawString("保证金:" + deposit * (this.engine.difficulty + 1) + levels[this.engine.difficulty] + ")", 20, this.screenHeight - 48, Graphics.TOP | Graphics.LEFT);
                this.graphics.drawImage(this.images[6][16], this.centerX - 30, this.screenHeight - 52 - this.bobOffsets[this.engine.tick % this.bobOffsets.length], Graphics.TOP | Graphics.LEFT);
                this.graphics.drawImage(this.images[6][17], this.centerX - 30, this.screenHeight - 32 + this.bobOffsets[this.engine.tick % this.bobOffsets.length], Graphics.TOP | Graphics.LEFT);
            }

            this.graphics.drawImage(this.images[6][15], 82, 85, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawImage(this.images[6][18], 120, 85, Graphics.TOP | Graphics.LEFT);
            this.graphics.setColor(0);
            this.graphics.drawString(this.detailPage + 1 + "/2", 106, 82, Graphics.TOP | Graphics.HCENTER);
        }

        this.graphics.setColor(16379313);
        if(this.engine.selecting) {
            this.drawSoftKeys("", "cancel");
            if(this.detailPage == 1) {
                // The accept label compares money with base * depositRates[difficulty] / 100,
                // which is free for the first task on the easiest level.
                int cost = GameData.stageInfo[(task / 3 << 2) + 3] * GameData.depositRates[this.engine.difficulty] / 100;
                if(task == 0 && this.engine.difficulty == 0) {
                    cost = 0;
                }

                this.graphics.drawString(this.engine.money >= cost?"接受任务":"金钱不足", 0, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            if(!this.engine.selecting) {
                this.drawSoftKeys("", "cancel");
            }

            this.graphics.drawString("按5键查看详情", this.centerX, this.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Ids 0, 6 and 8 to 13 use the image list layout. Of these, only id 6 passes the slicing test,
     * so set 6 is cut from its first image using engine sprite data and the rest keep the list as
     * loaded. Every other id uses the .znn layout. The slot is cleared first, so a failed load
     * leaves it null.
     */
    public final void loadImageSet(int id) {
        Image[] loaded = null;
        this.images[id] = null;
        if(id == 0 || id == 6 || id >= 8 && id <= 13) {
            loaded = this.loadImageArray("/data/pic/" + id + ".png", 7);
            if(id > 5 && id < 8 && id != 7) {
                this.sliceImages(id, loaded[0]);
            } else {
                this.images[id] = loaded;
            }

            collectGarbage();
        } else {
            this.loadPackedImages(id);
        }
    }

    /**
     * Each frame row gives x, y, width and height inside the sheet, and each piece is cut with
     * transform 0.
     */
    private void sliceImages(int id, Image sheet) {
        short[][] frames = this.engine.loadSpriteData(id);
        int count = frames.length;
        this.images[id] = new Image[count];

        for(int i = 0; i < count; ++i) {
            this.images[id][i] = Image.createImage(sheet, frames[i][0], frames[i][1], frames[i][2], frames[i][3], 0);
        }

        collectGarbage();
    }

    // .znn layout: frame count, frame rectangles (4 shorts each), image size, image bytes
    private void loadPackedImages(int id) {
        // Negative ids load nothing. Each rectangle is four shorts, so the buffer is count * 8
        // bytes: three rectangles need 24. The rectangles are kept in GameData.stageData[id], and
        // an IOException is printed, leaving the slot as it was.
        if(id >= 0) {
            try {
                String resourcePath = "/data/pic/" + id + ".znn";
                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
                byte[] countBytes = new byte[4];
                stream.readFully(countBytes);
                DataInputStream intStream = new DataInputStream(new ByteArrayInputStream(countBytes));
                int rectCount = intStream.readInt();
                byte[] rectBuffer = new byte[rectCount * 2 << 2];
                stream.readFully(rectBuffer);
                intStream = new DataInputStream(new ByteArrayInputStream(rectBuffer));
                GameData.stageData[id] = new short[rectCount][4];

                for(int i = 0; i < rectCount; ++i) {
                    for(int j = 0; j < GameData.stageData[id][i].length; ++j) {
                        GameData.stageData[id][i][j] = intStream.readShort();
                    }
                }

                rectBuffer = new byte[4];
                stream.readFully(rectBuffer);
                intStream = new DataInputStream(new ByteArrayInputStream(rectBuffer));
                int packedSize = intStream.readInt();
                rectBuffer = new byte[packedSize];
                stream.readFully(rectBuffer);
                stream.close();
                // The remaining bytes form one image, and each stored rectangle is cut from it in
                // order.
                this.tempImage = Image.createImage(rectBuffer, 0, packedSize);
                this.images[id] = new Image[GameData.stageData[id].length];

                for(int i = 0; i < GameData.stageData[id].length; ++i) {
                    this.images[id][i] = Image.createImage(this.tempImage, GameData.stageData[id][i][0], GameData.stageData[id][i][1], GameData.stageData[id][i][2], GameData.stageData[id][i][3], 0);
                }

                this.tempImage = null;
            } catch(IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Clears the slot so the images can be collected; the next use must call loadImageSet again.
     */
    public final void unloadImageSet(int id) {
        this.images[id] = null;
        collectGarbage();
    }

    public final void stop() {
        this.stopped = true;
    }

    /**
     * Draws the whole frame image with direction used as the drawRegion transform.
     */
    private void drawSprite(int imageSetId, int frameId, int x, int y, int anchor, int direction) {
        this.graphics.drawRegion(this.images[imageSetId][frameId], 0, 0, this.images[imageSetId][frameId].getWidth(), this.images[imageSetId][frameId].getHeight(), direction, x, y, anchor);
    }

    // layout: image count, one size per image, then all image bytes, each stored shifted by 7
    private Image[] loadImageArray(String resourcePath, int index) {
        byte[] headerBytes = new byte[4];
        InputStream stream = null;
        int[] offsets = null;
        byte[] dataBytes = null;

        try {
            stream = this.getClass().getResourceAsStream(resourcePath);

            int i;
            for(i = 0; i < 4; ++i) {
                headerBytes[i] = (byte)stream.read();
            }

            i = bytesToInt(headerBytes[0], headerBytes[1], headerBytes[2], headerBytes[3]);
            dataBytes = new byte[i << 2];
            offsets = new int[i];
            int sizeBytes = i << 2;

            int total;
            for(total = 0; total < sizeBytes; ++total) {
                dataBytes[total] = (byte)stream.read();
            }

            total = 0;

            for(int j = 0; j < offsets.length; ++j) {
                int size = bytesToInt(dataBytes[j << 2], dataBytes[(j << 2) + 1], dataBytes[(j << 2) + 2], dataBytes[(j << 2) + 3]);
                offsets[j] = size;
                total += size;
            }

            dataBytes = new byte[total];

            for(int j = 0; j < total; ++j) {
                // stream.read gives 0 to 255, and subtracting 7 then casting to byte wraps: a
                // stored 137 becomes 130, which is byte -126.
                dataBytes[j] = (byte)(stream.read() - 7);
            }

            stream.close();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }

        // Images are cut from consecutive slices: sizes 100 and 250 give bytes 0 to 99 for image 0
        // and 100 to 349 for image 1. Any exception while reading or decoding makes the method
        // return null.
        Image[] images = new Image[offsets.length];
        int offsetIndex = 0;

        try {
            for(int i = 0; i < offsets.length; ++i) {
                images[i] = Image.createImage(dataBytes, offsetIndex, offsets[i]);
                offsetIndex += offsets[i];
            }

            return images;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns each signed byte into 0 to 255 and combines them big-endian: bytes 0, 0, 1, 44 give
     * 300, and a byte of -1 counts as 255.
     */
    private static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        int i0 = b0;
        if(b0 < 0) {
            i0 = b0 + 256;
        }

        int i1 = b1;
        if(b1 < 0) {
            i1 = b1 + 256;
        }

        int i2 = b2;
        if(b2 < 0) {
            i2 = b2 + 256;
        }

        int i3 = b3;
        if(b3 < 0) {
            i3 = b3 + 256;
        }

        return (i0 << 24) + (i1 << 16) + (i2 << 8) + i3;
    }

    /**
     * States 2 and 6 skip the bottom bar. The left image (set 6, frame 20) appears only for "ok".
     * A non-empty right key shows frame 21 for "cancel" and frame 20 otherwise. An empty string
     * draws nothing on that side.
     */
    public final void drawSoftKeys(String leftKey, String rightKey) {
        int state = this.engine.state;
        if(state != 2 && state != 6) {
            this.drawBottomBar();
        }

        if(leftKey != "" && leftKey == "ok") {
            this.graphics.drawImage(this.images[6][leftKey == "ok"?20:21], 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }

        if(rightKey != "") {
            this.graphics.drawImage(this.images[6][rightKey == "cancel"?21:20], this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    public final void drawText(String text, int x, int y, int color, int anchor) {
        this.graphics.setColor(color);
        this.graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws the text in outlineColor one pixel left, right, up and down, then once in color on
     * top.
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

    // '|' starts a new line
    private void drawWrappedText(Graphics g, String text, int x, int y, int width, int color) {
        int charWidth = this.font.stringWidth("一");
        int lineHeight = this.font.getHeight();
        int indent = width % charWidth / 2;
        int cursorX = x + indent;
        int cursorY = y;
        g.setColor(color);
        char[] chars = text.toCharArray();

        for(int i = 0; i < chars.length; ++i) {
            char c;
            if((c = chars[i]) == '|') {
                cursorX = x + indent;
                cursorY += lineHeight;
            } else {
                g.drawChar(c, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
                if((cursorX += charWidth) > x + width - charWidth) {
                    cursorX = x + indent;
                    cursorY += lineHeight;
                }
            }
        }

    }

    /**
     * Each row holds the top and bottom edge for one transition frame. Black fills everything
     * above top - 20 and below bottom - 20, and wave strips are tiled every 16 pixels along both
     * lines. Frames 5 to 12 have both edges near 96, so the fills meet and cover the screen; frame
     * 10, where transitionState switches, falls inside that range.
     */
    private void drawWaves() {
        int[][] edges = new int[][]{new int[]{0, this.screenHeight}, new int[]{0, this.screenHeight}, new int[]{0, this.screenHeight}, new int[]{0, this.screenHeight}, new int[]{32, 160}, new int[]{96, 96}, new int[]{98, 98}, new int[]{95, 95}, new int[]{98, 98}, new int[]{95, 95}, new int[]{96, 96}, new int[]{96, 96}, new int[]{96, 96}, new int[]{80, 128}, new int[]{64, 142}, new int[]{32, 160}, new int[]{16, 196}};
        if(this.engine.transitionFrame < edges.length) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, edges[this.engine.transitionFrame][0] - 200 - 20, this.screenWidth, 220);
            this.graphics.fillRect(0, edges[this.engine.transitionFrame][1] - 20, this.screenWidth, 200);

            for(int i = 0; i < this.screenWidth / 16 + 1; ++i) {
                this.graphics.drawImage(this.waveTop, i << 4, edges[this.engine.transitionFrame][0] - 20, Graphics.BOTTOM | Graphics.LEFT);
                this.graphics.drawImage(this.waveBottom, i << 4, edges[this.engine.transitionFrame][1] - 20, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    /**
     * Digit glyphs are set 6 frames at character - 46, so '0' to '9' map to frames 2 to 11. Left
     * anchors (20, 36) lay digits rightward 5 pixels apart, pulled one pixel left per three digits
     * still to come: "1234" lands at -1, 5, 10 and 15. Right anchors (24, 40) work backwards from
     * the last digit, and any other anchor draws nothing.
     */
    private void drawNumber(int value, int x, int y, int anchor) {
        String number = Integer.toString(value);
        int len = number.length() - 1;
        switch(anchor) {
        case 20:
        case 36:
            for(int i = 0; i <= len; ++i) {
                this.graphics.drawImage(this.images[6][number.charAt(i) - 46], x + i * 5 - (len - i) / 3, y, anchor);
            }
            return;
        case 24:
        case 40:
            for(int i = len; i >= 0; --i) {
                this.graphics.drawImage(this.images[6][number.charAt(i) - 46], x - (len - i) * 5 - (len - i) / 3, y, anchor);
            }
            break;
        default:
            break;
        }

    }

    /**
     * Two crossing fills, one wider and one taller, give each layer notched corners; the white,
     * middle and inner layers shrink by a pixel each time to form the border.
     */
    private void drawBorderRect(int x, int y, int width, int height, int reserved) {
        this.graphics.setColor(16777215);
        int bottom = y + 2000;
        this.graphics.fillRect(x - 2, y - 1, width + 4, height + 2);
        this.graphics.fillRect(x - 1, y - 2, width + 2, height + 4);
        this.graphics.fillRect(x - 3, bottom - 5, 1, 5);
        this.graphics.fillRect(x - 4, bottom - 4, 1, 4);
        this.graphics.fillRect(x - 5, bottom - 3, 1, 3);
        this.graphics.fillRect(x - 6, bottom - 2, 1, 2);
        this.graphics.fillRect(x - 7, bottom - 1, 1, 1);
        this.graphics.setColor(14194688);
        this.graphics.fillRect(x - 1, y, width + 2, height);
        this.graphics.fillRect(x, y - 1, width, height + 2);
        this.graphics.fillRect(x - 2, bottom - 5, 1, 4);
        this.graphics.fillRect(x - 3, bottom - 4, 1, 3);
        this.graphics.fillRect(x - 4, bottom - 3, 1, 2);
        this.graphics.fillRect(x - 5, bottom - 2, 1, 1);
        this.graphics.setColor(16306248);
        this.graphics.fillRect(x, y + 1, width, height - 2);
        this.graphics.fillRect(x + 1, y, width - 2, height);
        this.graphics.fillRect(x - 1, bottom - 5, 1, 3);
        this.graphics.fillRect(x - 2, bottom - 4, 1, 2);
        this.graphics.fillRect(x - 3, bottom - 3, 1, 1);
    }

    /**
     * Each part row holds the frame in its image set at 0, the transform column at 1, the x and y
     * offsets at 2 and 3, and the image set at 4. For row 1 of stateTable, a part with x offset 10
     * and column 0 is drawn at x - 10 with anchor 24 and transform 0 ^ 2 = 2.
     */
    private void drawAnimation(int characterId, int spriteSet, int x, int y, int frameId) {
        for(int partId = 0; partId < GameData.npcFrames[characterId][frameId].length; ++partId) {
            int imageIndex = GameData.npcFrames[characterId][frameId][partId][4];
            int frameIdx = GameData.npcFrames[characterId][frameId][partId][0];
            int offsetX = x - GameData.npcFrames[characterId][frameId][partId][2] * this.stateTable[spriteSet][2];
            int offsetY = y + GameData.npcFrames[characterId][frameId][partId][3];
            int anchor = this.spriteOffsets[spriteSet][GameData.npcFrames[characterId][frameId][partId][1]];
            int flip = this.frameIndices[GameData.npcFrames[characterId][frameId][partId][1]] ^ this.stateTable[spriteSet][0];
            this.drawSprite(imageIndex, frameIdx, offsetX, offsetY, anchor, flip);
        }

    }

    /**
     * A 48-pixel strip with two rows of 4x3 dashes every 8 pixels, starting at -14 + offset; 30
     * dashes cover 240 pixels, so any offset from -15 to 15 still fills the width.
     */
    private void drawGrass(int style, int offset, int y) {
        this.fillRect(0, y + 0, this.screenWidth, 48, 2494223);
        this.graphics.setColor(this.bgColor);

        for(int i = 0; i < 30; ++i) {
            this.graphics.fillRect(-14 + (i << 3) + offset, y + 3, 4, 3);
            this.graphics.fillRect(-14 + (i << 3) + offset, y + 42, 4, 3);
        }

    }

    private void fillRect(int x, int y, int width, int height, int color) {
        this.graphics.setColor(color);
        this.graphics.fillRect(x, y, width, height);
    }

    /**
     * Ten 20-pixel steps cover 200 pixels, more than the 128-pixel width.
     */
    private void drawBottomBar() {
        for(int x = 0; x < 10; ++x) {
            this.drawSprite(18, 0, 0 + x * 20, this.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT, this.frameIndices[0]);
        }

    }

    /**
     * Ids 0 to 4 show their offer page until smsStep equals smsStepCount, and then show the
     * confirm page with yes and no. Id 6 shows a send status by sessionState: 1 sending, 2 failed,
     * 3 succeeded; any other value draws only the background. Id 7 lists two purchases, marking
     * the second as bought when purchasedFlags[1] is 1.
     */
    public final void drawStory(int storyId) {
        this.clearBackground();
        String[] pages = new String[]{"  只需4元开启后续全部剧情，更多华丽的武器等你来收集，更多爽快的战斗等你来体验！", "  是男人就该有一辆拉风的摩托车不是吗？2元即可拥有不但行动提速，还能碾压敌人！", "  天生我材必有用，千金散尽还复来。出人头地怎能受困于区区钱财！只需2元即可获得金钱20000。", "  想要变得更强大？购买10000元气，开启更多气孔，全面提升各项属性！只需支付信息费2元。", "  注定要站在自由城顶点的男人怎么在此轻易认输！只需2元即可原地复活，并获得30秒无敌、体力无限。", "|  只需支付信息费2元，需发送1条短信，2元/条（不含通信费）,是否发送？"};
        this.graphics.setColor(this.textColor);
        switch(storyId) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            if(this.smsStep != this.smsStepCount) {
                this.drawWrappedText(this.graphics, pages[storyId], 2, 2, this.screenWidth - 4, this.textColor);
                this.graphics.setColor(16711680);
                this.graphics.drawString("下一页", 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                this.graphics.drawString("返回", this.screenWidth - 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }

            this.drawWrappedText(this.graphics, pages[5], 2, 2, this.screenWidth - 4, this.textColor);
            this.graphics.setColor(16711680);
            this.graphics.drawString("是", 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            this.graphics.drawString("否", this.screenWidth - 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        case 6:
            this.graphics.setColor(this.textColor);
            if(this.engine.sessionState == 1) {
                this.graphics.drawString("发送中", this.centerX, this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            }

            if(this.engine.sessionState == 2) {
                this.graphics.drawString("发送失败", this.centerX, this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
            } else if(this.engine.sessionState == 3) {
                // Pending items 0 and 1 get two extra lines, and all four lines are moved up to
                // fit.
                if(this.engine.pendingItem != 0 && this.engine.pendingItem != 1) {
                    this.graphics.drawString("发送成功", this.centerX, this.centerY - 15, Graphics.BOTTOM | Graphics.HCENTER);
                    this.graphics.drawString("游戏已保存", this.centerX, this.centerY + 15, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    this.graphics.drawString("发送成功", this.centerX, this.centerY - 57 + 10, Graphics.BOTTOM | Graphics.HCENTER);
                    this.graphics.drawString("游戏已保存", this.centerX, this.centerY - 30 + 10, Graphics.BOTTOM | Graphics.HCENTER);
                    this.graphics.drawString("重新开始游戏", this.centerX, this.centerY + 10, Graphics.BOTTOM | Graphics.HCENTER);
                    this.graphics.drawString("此功能不再收费", this.centerX, this.centerY + 30 + 10, Graphics.BOTTOM | Graphics.HCENTER);
                }
            } else {
                break;
            }

            this.drawSoftKeys("", "cancel");
            break;
        case 7:
            String[] items = new String[]{"两万金钱", "特殊道具"};
            String question = "请问你要购买什么?";
            this.graphics.setColor(this.textColor);
            this.graphics.drawString(question, this.centerX, 20, Graphics.BOTTOM | Graphics.HCENTER);

            for(int i = 0; i < items.length; ++i) {
                this.drawButton(20, 35 + i * 30);
                if(this.engine.menuCursor == i) {
                    this.graphics.setColor(11339548);
                    this.graphics.fillRect(20, 35 + i * 30, this.screenWidth - 40, 20);
                }

                if(i == 1 && this.engine.purchasedFlags[1] == 1) {
                    this.drawOutlinedText(items[i] + "(已购买)", this.centerX, 35 + i * 29, 16777215, 16711680, Graphics.TOP | Graphics.HCENTER);
                } else {
                    this.drawOutlinedText(items[i], this.centerX, 35 + i * 29, 16777215, 16711680, Graphics.TOP | Graphics.HCENTER);
                }
            }

            this.drawSoftKeys("ok", "cancel");
            return;
        default:
            break;
        }

    }

    /**
     * Opens the URL at midlet.gameurl[urlIndex] and ignores any failure. In state 27 it also stops
     * the loop, so the app quits once the current frame ends.
     */
    public final void openUrl(int urlIndex) {
        try {
            this.midlet.platformRequest(this.midlet.gameurl[urlIndex]);
        } catch(Exception e) {
            ;
        }

        if(this.engine.state == 27) {
            this.stopped = true;
        }

    }

    public final void drawHelpPage(int pageIndex) {
        this.fillBlack();
        this.graphics.setColor(255, 255, 255);

        for(int i = 0; i < this.helpTexts[pageIndex].length; ++i) {
            this.graphics.drawString(this.helpTexts[pageIndex][i], this.centerX, 20 + i * 18, Graphics.TOP | Graphics.HCENTER);
        }

        this.graphics.drawString("下载", 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        this.graphics.drawString("退出", this.screenWidth - 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Drops the whole array only when its first image was loaded, so drawRestart builds and loads
     * it again the next time it runs.
     */
    public final void releasePushImages() {
        if(this.pushImages[0] != null) {
            this.pushImages = null;
        }

    }
}
