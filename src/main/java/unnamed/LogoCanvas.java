/*
 * Shows a start-up splash and then a short image animation on a 208×208 full-screen canvas, and
 * finally hands control back to the STA midlet. The constructor loads the images, makes the canvas
 * current and starts a thread running run(). That thread shows gameLogo for 2000 ms, then steps
 * frameIndex through frameTable, calling repaint before each row's delay so that paint draws the
 * row frameIndex points at. paint and run share the static running, showLogo, frameIndex and
 * paused flags; hideNotify sets paused and keyPressed clears it. When the table runs out, or run
 * throws, the images are released and onLogoFinished is called.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import st.STA;

public final class LogoCanvas extends Canvas implements Runnable
{
    /**
     * Receives onLogoFinished from run's finally block, so it is notified whether the animation
     * ends normally or through an exception.
     */
    private STA midlet;
    private static boolean pendingExit = false;
    private static final boolean soundEnabled = false; // 启动音开关：false 时不加载启动音
    /**
     * Cleared by run after the last row, before releaseImages runs, so paint takes its
     * clear-screen branch instead of drawing images that are about to be set to null.
     */
    public static boolean running = true;    // 运行标志
    /**
     * True only during the opening 2000 ms, while paint draws gameLogo alone on black.
     */
    private static boolean showLogo = true;
    private Image logoImage; // gameLogo.png 图片
    private Image soundAskImage; // soundAsk.png 图片
    /**
     * Only this code ends a pause; it matches the 继续游戏 label that the pause screen draws at the
     * bottom-left.
     */
    private int resumeKeyCode = -6; // 用于恢复游戏的按键（左软键）
    private int menuKeyCode = -7;   // 右软键（未使用）
    private volatile Thread gameThread = null; // 游戏线程
    /**
     * Stays 0 until the first row has run, which makes run skip the extra throttle sleep on its
     * first pass.
     */
    private long lastFrameTime = 0L;           // 上一帧时间
    /**
     * Every row except the first and last takes its delay from this value when the instance's
     * frameTable is built.
     */
    private static int frameDelay = 70;        // 帧间隔（毫秒）
    private Image logo51Image = null; // logo51 图片
    private Image logo52Image = null; // logo52 图片
    private SoundPlayer soundPlayer; // 启动音播放器
    private Image backgroundImage = null; // 背景图
 
    private Image[] logoImages; // logo0 ~ logo5
    /**
     * Read by paint to pick the row and advanced by run after each row's delay; it reaches
     * frameTable.length once the final row has been held.
     */
    private static int frameIndex = 0; // 当前帧索引
    /**
     * Centre x of each column. Ids 3 and 4 override it with columnX[0] and columnX[2], whichever
     * column lists them.
     */
    private int[] columnX = {52, 104, 156}; // 三列位置
    private int[] offsets = {16, 14, 5, 1, -3, -2, 2};

    // 第 5 号图使用的标记值
    private int[] markerValues = {18, 15, -2, 0};

    // 帧表格定义，共 34 帧
    // 每行：{列0图号, 列0参数, 列1图号, 列1参数, 列2图号, 列2参数, 延时(ms)[, 附加值]}，图号 -1 表示该列不绘制
    private int[][] frameTable = {
        new int[]{2, offsets[6], 0, offsets[6], 1, offsets[6], 500},
        new int[]{2, offsets[2], 0, offsets[2], 1, offsets[2], frameDelay},      
        new int[]{2, offsets[1], 0, offsets[1], 1, offsets[1], frameDelay},         
        new int[]{2, offsets[0], 0, offsets[0], 1, offsets[0], frameDelay, 2},     
        
        new int[]{-1, markerValues[0], -1, markerValues[0], -1, markerValues[0], frameDelay},
        new int[]{-1, markerValues[0], 5, markerValues[0], -1, markerValues[0], frameDelay},
        new int[]{-1, markerValues[0], 5, markerValues[1], -1, markerValues[0], frameDelay},
        new int[]{-1, markerValues[0], 5, markerValues[2], -1, markerValues[0], frameDelay},
        new int[]{-1, markerValues[0], 5, markerValues[3], -1, markerValues[0], frameDelay},
        new int[]{-1, markerValues[0], 5, markerValues[0], -1, markerValues[0], frameDelay},

        new int[]{-1, markerValues[0], 5, markerValues[1], 5, markerValues[0], frameDelay, 1},
                
        new int[]{-1, markerValues[0], 5, markerValues[2], 5, markerValues[1], frameDelay},
        new int[]{ 5, markerValues[0], 5, markerValues[3], 5, markerValues[2], frameDelay},
        new int[]{ 5, markerValues[1], 5, markerValues[0], 5, markerValues[3], frameDelay},
        new int[]{ 5, markerValues[2], 5, markerValues[1], 5, markerValues[0], frameDelay},
        new int[]{ 5, markerValues[3], 5, markerValues[2], 5, markerValues[1], frameDelay},
        new int[]{ 5, markerValues[0], 5, markerValues[3], 5, markerValues[2], frameDelay},
        new int[]{ 5, markerValues[1], 5, markerValues[0], 5, markerValues[3], frameDelay},   
              
        new int[]{ 5, markerValues[2], 2, offsets[0], 5, markerValues[0], frameDelay},
        new int[]{ 5, markerValues[3], 2, offsets[1], 5, markerValues[1], frameDelay},
        new int[]{ 5, markerValues[0], 2, offsets[2], 5, markerValues[2], frameDelay},
        new int[]{ 5, markerValues[1], 2, offsets[3], 5, markerValues[3], frameDelay},
        new int[]{ 5, markerValues[2], 2, offsets[4], 5, markerValues[0], frameDelay},
        new int[]{ 5, markerValues[3], 2, offsets[5], 5, markerValues[1], frameDelay},
        new int[]{ 3, offsets[0], 2, offsets[6], 5, markerValues[2], frameDelay},
        new int[]{ 3, offsets[1], 2, offsets[6], 5, markerValues[3], frameDelay},
        new int[]{ 3, offsets[2], 2, offsets[6], 5, markerValues[0], frameDelay},
        new int[]{ 3, offsets[3], 2, offsets[6], 5, markerValues[1], frameDelay},
        new int[]{ 3, offsets[4], 2, offsets[6], 5, markerValues[2], frameDelay},
        new int[]{ 3, offsets[5], 2, offsets[6], 5, markerValues[3], frameDelay},
      
        new int[]{ 4, offsets[0], 2, offsets[6], 3, offsets[6], frameDelay},
        new int[]{ 4, offsets[1], 2, offsets[6], 3, offsets[6], frameDelay},
        new int[]{ 4, offsets[2], 2, offsets[6], 3, offsets[6], frameDelay},
        // 最后一帧停留 1000ms
        new int[]{ 4, offsets[6], 2, offsets[6], 3, offsets[6], 1000},
    };
    /**
     * Set by hideNotify. While it is set, run only sleeps in 50 ms steps, frameIndex holds still,
     * and paint draws the pause screen.
     */
    private static boolean paused = false; // 游戏暂停标志

    // 构造函数
    public LogoCanvas(STA midlet)
    {
        super();
        setFullScreenMode(true); // 启用全屏模式

        this.midlet = midlet;

        // 加载图片
        loadImages();

        // 初始化音频播放器：仅当音频开关开启时才加载启动音
        if (soundEnabled) {
            // If loading fails, soundPlayer stays null. Because soundEnabled is a false constant,
            // this block does not run as written.
            try {
                this.soundPlayer = new SoundPlayer("sndgj");
            } catch (Exception e) {
                System.out.println("load sndgj error.");
            }
        }
        
        // The images were loaded above, so they exist before the display can ask this canvas to
        // paint; the thread starts only after the canvas is current.
        Display.getDisplay(midlet).setCurrent(this);

        // 启动游戏线程
        gameThread = new Thread(this);
        // run executes on this thread; stopThread clears the reference when run finishes.
        gameThread.start();

    }

    // 处理按键事件：暂停时按恢复键继续
    public final void keyPressed(int keyCode) {
        // Keys do nothing unless paused. While paused, only resumeKeyCode (-6) clears the flag,
        // and run notices within one 50 ms sleep.
        if (paused) {
            if (keyCode == resumeKeyCode) {
                paused = false;
            }
            return;
        }
    }

    public final void keyReleased(int keyCode) {
        // no-op
    }
    
    public final void pointerPressed(int x, int y) {
        // no-op
    }

    public final void pointerReleased(int x, int y) {
        // no-op
    }

    // 绘制画面
    public final void paint(Graphics g)
    {
        // The pause screen replaces every other state, including the opening logo, until
        // keyPressed clears paused.
        if (paused) {
            g.setFont(Device.font);
            g.setColor(0x000000);
            g.fillRect(0, 0, 208, 208);
            g.setColor(0xFFFFFF);
            g.drawString("游戏暂停中...", 208/2, 94, Graphics.TOP | Graphics.HCENTER);
            g.drawString("继续游戏", 1, 207, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }

        g.setClip(0, 0, 208, 208);

        if(showLogo){
            g.setColor(0); // 黑色背景
            g.fillRect(0, 0, 208, 208);
            g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // The frameIndex bound covers a repaint serviced after run has moved past the last row but
        // before it clears running.
        if (running && frameIndex < frameTable.length)
        {
            // The clip is still the 208×208 square set above, so this clears the whole square
            // before the background is drawn.
            g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
            g.setColor(0x000000); // 黑色背景
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            // 绘制背景
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // 绘制三列图片
            for (int col = 0; col < 3; col++)
            {
                // Index col*2 holds the image id and col*2+1 its parameter; an id of -1 leaves the
                // column blank for this row.
                if (frameTable[frameIndex][col * 2] != -1)
                {
                    int x = columnX[col]; // 默认从 columnX 获取 x 坐标

                    // 图号为 3 时使用 columnX[0]
                    if (frameTable[frameIndex][col * 2] == 3) {
                        // Id 3 always lands at x 52 and id 4 at x 156, so in the final four rows
                        // id 4, though listed in column 0, is drawn on the right.
                        x = columnX[0];
                    }
                    // 图号为 4 时使用 columnX[2]
                    else if (frameTable[frameIndex][col * 2] == 4) {
                        x = columnX[2];
                    }

                    // 图号为 5 时，按该列参数选择 logo51、logo5 或 logo52
                    if (frameTable[frameIndex][col * 2] == 5) 
                    {
                        // 各列的横向微调
                        int[] xNudges = {0, -1, -1};

                        // Comparing against markerValues rather than literals keeps this branch
                        // matched to the values frameTable was built from.
                        if (frameTable[frameIndex][(col *2) + 1] == markerValues[0]) {
                            int y = 103;
                            // xNudges draws logo51 and logo52 1 px left in columns 1 and 2.
                            g.drawImage(logo51Image, x + xNudges[col], y, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        else if (frameTable[frameIndex][(col *2) + 1] == markerValues[1]) {
                            int y = 98;
                            g.drawImage(logoImages[frameTable[frameIndex][col * 2]], x, y, Graphics.HCENTER | Graphics.VCENTER); 
                        }
                        else if (frameTable[frameIndex][(col *2) + 1] == markerValues[2]) {
                            int y = 102;
                            g.drawImage(logo52Image, x + xNudges[col], y, Graphics.HCENTER | Graphics.VCENTER); 
                        }
                       
                    }
                    // 其余图号使用常规的绘制逻辑
                    else
                    {
                        // For ids 0 to 4 the position depends only on the id and column; they are
                        // drawn centred at y 98 whatever the row parameter holds.
                        int y = 98;
                        g.drawImage(logoImages[frameTable[frameIndex][col * 2]], x, y, Graphics.HCENTER | Graphics.VCENTER); 
                    }                
                }
            }  
        }
        else
        {
            // 清屏
            g.setColor(0x000000); // 黑色背景
            // Reached after the last row or once running is cleared; it only fills black, so it
            // never touches images that releaseImages has dropped.
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }

    }

    // 停止线程
    private synchronized void stopThread() {
        // Only drops the reference; by the time run's finally block calls this, the thread is
        // already finishing.
        if (gameThread != null) {
            gameThread = null;
        }
    }

    // 游戏线程运行方法
    public final void run()
    {
        try
        {
            // The splash shows once per run of this thread, because showLogo is cleared after 2000
            // ms and nothing sets it again.
            if (showLogo)
            {
                // 绘制第一次图并显示一会
                repaint();
                Thread.sleep(2000);
                showLogo = false;
            }
            while (running)
            {
                if (!paused) {

                    // 绘制当前帧
                    repaint();

                    // 按帧表延时
                    Thread.sleep(frameTable[frameIndex][6]);
                    // 切换到下一帧
                    frameIndex++;

                    // 恒定帧率：按 frameDelay 控制
                    long now = System.currentTimeMillis();
                    // Example: after a row that slept 500 ms, elapsed is at least 500, so no extra
                    // sleep follows; the top-up happens only when less than frameDelay has passed
                    // since the previous row ended.
                    long elapsed = now - lastFrameTime;
                    if (lastFrameTime != 0L && elapsed < frameDelay) {
                        Thread.sleep(frameDelay - elapsed);
                    }
                    lastFrameTime = System.currentTimeMillis();

                    // 播放完所有帧后退出Logo显示
                    if (frameIndex >= frameTable.length)
                    {
                        // After row 33, the 1000 ms hold, frameIndex becomes 34, which equals
                        // frameTable.length and ends the loop.
                        running = false;
                    }
                } else {
                    // Paused: wait for the resume key without spinning.
                    Thread.sleep(50);
                }
            }          
        }
        catch(Exception e)
        {

        }
        finally
        {

            // The finally block runs both on normal completion and when a sleep throws, so the
            // midlet is notified in both cases after the images are dropped.
            stopThread();
            releaseImages();
            midlet.onLogoFinished();
        }
    }   

    // 加载图片资源
    private void loadImages()
    {
        try
        {
            // All loads share one try, so a single failed load skips every load after it and
            // leaves those images null.
            logoImage = Image.createImage("/logo2/gameLogo.png");
            backgroundImage = Image.createImage("/logo2/bg.png");

            // 使用for循环动态加载logo0.png ~ logo5.png
            logoImages = new Image[6]; 
            // Loads logo0.png to logo5.png into indices 0–5, so the image ids in frameTable index
            // logoImages directly.
            for (int i = 0; i < 6; i++)
            {
                logoImages[i] = Image.createImage("/logo2/logo" + i + ".png");
            }

            logo51Image = Image.createImage("/logo2/logo51.png");
            logo52Image = Image.createImage("/logo2/logo52.png");
            soundAskImage = Image.createImage("/logo2/soundAsk.png");
        }
        catch (Exception e)
        {
            System.out.println("load g+ image error.");
        }
    }

    private void releaseImages() {
        logoImage = null;
        soundAskImage = null;
        backgroundImage = null;
        // The null check lets this run even if loadImages failed before the array was created.
        for (int i = 0; logoImages != null && i < logoImages.length; i++) {
            logoImages[i] = null;
        }    
        logoImages = null;
        logo51Image = null;
        logo52Image = null;
        soundPlayer = null;
    }

    @Override
    public final void hideNotify() {
        // Only sets the flag. The pause screen appears on the next repaint, and the animation
        // keeps its frameIndex until the resume key is pressed.
        paused = true;
    }
}
