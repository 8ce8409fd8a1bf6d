/*
 * Runs a single modal dialog box whose state lives entirely in static fields and is drawn centred
 * on a 208×208 screen. An open method (openFromStream, openMessage or openConfirm) sets
 * dialogType, lays the text out in menuView and starts the opening animation. From then on paint
 * must be called every frame, because it grows or shrinks the box, draws the content for the
 * current type, and reads Device.keyCode to handle input. Accepting input calls close(), which
 * starts the closing animation; when that ends the box hides, or for type 4 reopens on the next
 * segment. Callers read the outcome through isClosed, isConfirmed and isCancelled.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class MessageBox
{
    /**
     * Decides both what paint draws and how it reads keys. Types 2 and 3 read strs and
     * selectedOption, and type 4 also uses stepCount.
     */
    public static byte dialogType; // 0 普通提示，1 左右按键确认，2 选项列表，3 数值选择，4 多段提示 
    private static int openCount = 0; // 窗口开启计数 
    /**
     * Holds the wrapped text; its lineCount after layout is what each open method turns into
     * contentHeight.
     */
    private static DataTable menuView = new DataTable(); // 文本解析器/显示器 
    /**
     * Counts only the frames drawn at full size. It is reset to 0 on open, reopen and close, and
     * its parity picks the blinking arrow image.
     */
    private static int frameCounter = 0; // 帧计数器 
    /**
     * Read by types 0 and 4. Any value other than -1 closes or advances the box once frameCounter
     * reaches it, or earlier when Device.keyCode is not 268435455.
     */
    private static int timeoutFrames; // 超时帧数（-1表示不超时） 
    /**
     * opening and closing drive the size animation in paint. opened becomes true only when the box
     * reaches full height, and content and keys are handled only then.
     */
    private static boolean opening = false; // 是否正在开启 
    private static boolean closing = false; // 是否正在关闭 
    private static boolean opened = false; // 是否已开启 
    /**
     * When false, paint shrinks the target height to fit contentHeight.
     */
    private static boolean fixedHeight = false; // 是否使用固定高度 
    /**
     * Text height plus one spare font line (two for confirm boxes), set by each open method right
     * after layout.
     */
    private static int contentHeight = 0; // 内容高度（计算得出） 
    private static String leftText; // 左侧文本（用于dialogType=1） 
    private static String rightText; // 右侧文本（用于dialogType=1） 
    private static int paddingX = 7; // 水平内边距 
    private static int paddingY = 7; // 垂直内边距 
    private static int backgroundColor; // 背景颜色 
    private static int borderColor; // 边框颜色 
    private static int defaultHeight; // 默认高度 
    /**
     * paint adds or subtracts a fifth of the target size each frame, clamping at 0 and at the
     * target.
     */
    private static int currentWidth; // 当前宽度（动画中） 
    private static int currentHeight; // 当前高度（动画中） 
    private static int width = 208; // 窗口宽度 
    private static int height = 208; // 窗口高度 
    /**
     * The three result flags are cleared only by reset; the open methods leave cancelled and
     * confirmed as they were.
     */
    private static boolean cancelled; // 是否取消 
    private static boolean confirmed; // 是否确认 
    private static boolean closed; // 是否已关闭 
    /**
     * An index into strs for type 2, where it wraps around, and the shown number for type 3, where
     * it is clamped to 0..strs.length-1.
     */
    private static int selectedOption; // 选中的选项（用于dialogType=2、3） 
    private static int textColor; // 文本颜色 
    private static int normalColor; // 普通颜色 
    private static int highlightColor; // 高亮颜色 
    /**
     * The open methods derive their wrap sizes from the padding set here, so init changes the
     * layout. Example: wrap width becomes 208 - 30 - 6 = 172 instead of 208 - 21 - 6 = 181 with
     * the default padding of 7.
     */
    public static void init()
    {
     
        menuView.textColor = 0x173D03;
        textColor = 0; // 文本颜色为黑色 
        normalColor = 0x8B2805;
        highlightColor = 0xFF0000;
        int screenWidth = 208;
        int screenHeight = 208;
        width = Math.min(screenWidth, screenHeight); // 默认宽度为短边 
        height = Math.min(screenWidth, screenHeight); // 默认高度为短边 
        fixedHeight = false; // 默认不使用固定高度 
        backgroundColor = 16775064;
        borderColor = 14155565;
        defaultHeight = 100;
        paddingX = 10;
        paddingY = 10;
        
    }

    // 属性访问器 
    public static boolean isVisible() { return visible; } // 是否可见 
    public static boolean isCancelled() { return cancelled; } // 是否取消 
    public static boolean isConfirmed() { return confirmed; } // 是否确认 
    public static boolean isClosed() { return closed; } // 是否已关闭 
    public static boolean isClosing() { return closing; } // 是否正在关闭 
    public static boolean isOpening() { return opening; } // 是否正在开启 

    // 重置状态 
    public static void reset()
    {
        // Also drops any pending key requirement and segment progress. The animation flags are not
        // touched, so a box that is still on screen keeps animating.
        cancelled = false;
        confirmed = false;
        closed = false;
        expectedKey = 268435455;
        resetSteps();
    }

    // 检查当前索引是否超出数组范围
    private static boolean isIndexOutOfRange()
    {
        // stepCount is out of range only once it exceeds strs.length - 1. With three strings,
        // presses at steps 0, 1 and 2 advance, and the closing animation after the third press
        // closes the box.
        if (stepCount > strs.length - 1)
        {
            return true;
        }
        return false;
    }

    // 前进到下一段
    private static void advanceIndex()
    {
        // Past the last segment this returns without change; the type-4 key handlers test the same
        // condition first and close instead.
        if (isIndexOutOfRange())
        {
            return;
        }
        stepCount++;
        // Advancing reuses the closing animation. When it finishes, paint's type-4 branch reopens
        // the box on the new segment.
        closing = true;
        opened = false;
    }

    // 绘制动画箭头
    private static void drawCursor(Graphics g, int cursorX, int cursorY)
    {
        // 根据帧计数器选择箭头图标
        g.drawImage(GameMenuScreen.getImage(72, frameCounter % 2 == 0 ? 0 : 1), cursorX, cursorY, Graphics.BOTTOM | Graphics.HCENTER);
        // A second image is drawn 7 pixels above the blinking one at the same centre; both are
        // bottom-anchored at the given point.
        g.drawImage(GameMenuScreen.getImage(72, 17), cursorX, cursorY - 7, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // 绘制方法（根据dialogType实现不同效果）
    public static void paint(Graphics g)
    {
        if (!visible)
            return;

        int targetWidth = width;
        int targetHeight = height;
        // Example with a font height of 12 and paddingY 10: two lines give contentHeight 36, so
        // the target is 56. One line gives 24 + 20 = 44, which is raised to the floor of 3 * 12 +
        // 20 = 56.
        if (!fixedHeight)
        {
            // 调整高度以适应内容
            if (targetHeight > contentHeight + (paddingY << 1))
            {
                targetHeight = contentHeight + (paddingY << 1);
            }

            if (targetHeight < Device.fontHeight * 3 + (paddingY << 1))
            {
                targetHeight = Device.fontHeight * 3 + (paddingY << 1);
            }
        }

        // 动画开启过程
        if (opening)
        {
            opened = false;

            // Example: a 208 × 100 target grows by 41 and 20 per frame. After five frames the box
            // is 205 × 100, and the sixth frame pushes the height to 120, which clamps both sizes
            // and sets opened. Only the height decides when opening ends.
            currentWidth += targetWidth / 5;
            if (currentWidth > targetWidth)
            {
                currentWidth = targetWidth;
            }

            currentHeight += targetHeight / 5;
            if (currentHeight > targetHeight)
            {
                currentHeight = targetHeight;
                opened = true;
                opening = false;
            }
        }
        else if (closing)
        {
            // 动画关闭过程
            opened = false;
            // The height again decides: it must drop below 0 before the close completes, so a
            // 100-pixel box takes six frames to shrink.
            currentWidth -= targetWidth / 5;
            if (currentWidth < 0)
            {
                currentWidth = 0;
            }
            currentHeight -= targetHeight / 5;
            if (currentHeight < 0)
            {
                currentHeight = 0;
                closing = false;
                switch (dialogType)
                {
                    // For type 4 the closing animation doubles as the step between segments. While
                    // stepCount is within strs the box reopens at once; past the end it closes and
                    // hides.
                    case 4:
                        if (isIndexOutOfRange())
                        {
                            // close() sets closing to start an animation, so closing is cleared
                            // again after it to stop this box reopening or shrinking further.
                            closed = true;
                            close();
                            closing = false;
                            visible = false;
                            break;
                        }
                        // 多段切换逻辑
                        if (!isIndexOutOfRange())
                        {
                            // 重新开启下一段
                            frameCounter = 0;
                            opening = true;
                            closing = false;
                            opened = false;
                            visible = true;
                            // The text is laid out again and contentHeight recomputed, so the next
                            // segment's size drives the new opening animation.
                            layoutText(null, width - (paddingX << 1) - 6, height - (paddingY << 1));
                            contentHeight = menuView.lineCount * Device.fontHeight + Device.fontHeight;
                        }
                        break;
                    default:
                        // Every other type just hides once shrunk; the caller then reads closed or
                        // the result flags.
                        visible = false;
                        break;
                }
            }
        }

        // 居中绘制对话框（左上角坐标）
        int boxX = (208 - currentWidth) / 2;
        int boxY = (208 - currentHeight) / 2;

        // 加载并绘制对话框背景和边框
        GameMenuScreen.getImage(75, 0);
        GameMenuScreen.getImage(75, 1);
        // The border insets are the padding minus 2, which is 8 after init.
        GameMenuScreen.drawPanel(g, backgroundColor, boxX, boxY, currentWidth, currentHeight, borderColor,
                paddingX - 2, paddingY - 2);

        // While either animation runs, content is not drawn and keys are not read, so no key can
        // act before the box is fully open.
        if (!opened)
        {
            return;
        }

        // 计算内容文本位置
        int contentX = boxX + paddingX + (paddingX / 2);
        int contentY = boxY + paddingY;
        // Short content is centred vertically on the screen rather than in the box; taller content
        // starts one padding below the box top. Half a padding is added in both cases.
        if ((paddingY << 1) + contentHeight < targetHeight)
        {
            contentY = (208 - contentHeight) / 2;
        }
        else
        {
            contentY = boxY + paddingY;
        }

        contentY += (paddingY / 2);

        switch (dialogType)
        {
            // A single line is drawn centred at x 104 with anchor 17 (TOP|HCENTER in Graphics);
            // longer text starts at contentX with anchor 20 (TOP|LEFT).
            case 0:
                // 普通弹窗
                menuView.draw(menuView.lineCount <= 1 ? 208 / 2 : contentX, contentY,
                        menuView.lineCount <= 1 ? 17 : 20, 1, true, true, 0, null);

                // 绘制箭头动画
                drawCursor(g, boxX + currentWidth - 15, boxY + currentHeight - 5);

                // frameCounter is 1 on the first full-size frame, so key codes on the first two
                // frames are ignored and keys are read from the third.
                frameCounter++;
                if (timeoutFrames == -1)
                {
                    if (frameCounter > 2)
                    {
                        if (expectedKey != 268435455)
                        {
                            if (expectedKey == 268435454)
                            {
                                switch (Device.keyCode)
                                {
                                    case -5:
                                    case 53:
                                    case 103:
                                    case 268435454:
                                        closed = true;
                                        close();
                                        break;
                                }
                                return;
                            }
                            if (expectedKey == 268435453)
                            {
                                switch (Device.keyCode)
                                {
                                    case -7:
                                    case 268435453:
                                        close();
                                        closed = true;
                                        break;
                                }
                                return;
                            }
                            else if (Device.keyCode == expectedKey)
                            {
                                close();
                                closed = true;
                                return;
                            }
                        }
                        else
                        {
                            // When no key is required, any Device.keyCode other than 268435455
                            // closes the box.
                            if (Device.keyCode == 268435455)
                            {
                                return;
                            }
                            else
                            {
                                close();
                                closed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Example with timeoutFrames 60: the box closes on the 60th full-size frame,
                    // or sooner if a code other than 268435455 appears. The frameCounter > 2 grace
                    // period does not apply on this path.
                    if (frameCounter < timeoutFrames)
                    {
                        if (Device.keyCode == 268435455)
                        {
                            return;
                        }
                    }

                    close();
                    closed = true;
                }
                break;
            case 1:
                // 左右按键确认弹窗
                menuView.draw(menuView.lineCount <= 1 ? 208 / 2 : contentX, contentY,
                        menuView.lineCount <= 1 ? 17 : 20, 1, true, true, 0, null);

                g.setColor(textColor);

                // 左右按键文字的位置
                int rightTextX = boxX + targetWidth - paddingX;
                int rightTextY = boxY + targetHeight - paddingY - 1;

                // 绘制左侧文字 
                int leftTextY = boxY + targetHeight - paddingY - 1;
                g.drawString(leftText, contentX, leftTextY, Graphics.BOTTOM | Graphics.LEFT);
                // 绘制右侧文字 
                g.drawString(rightText, rightTextX, rightTextY, Graphics.BOTTOM | Graphics.RIGHT);

                // 按键处理
                switch (Device.keyCode)
                {
                    // -7 (right soft key) or 9233 confirms, and -6 (left soft key) or 9232
                    // cancels; both set closed and start the closing animation.
                    case -7:
                    case 9233:
                        confirmed = true;
                        closed = true;
                        close();
                        break;
                    case -6:
                    case 9232:
                        cancelled = true;
                        closed = true;
                        close();
                        break;
                }
                break;
            case 2:
                // 选项列表弹窗，循环绘制选项
                int buttonY = contentY;

                for (int i = 0; i < strs.length; i++)
                {

                    g.setColor(i == selectedOption ? highlightColor : normalColor);

                    g.drawString(strs[i], 208 / 2, buttonY, Graphics.TOP | Graphics.HCENTER);
                    buttonY += Device.fontHeight;
                }

                // 按键处理：确认与上下切换
                switch (Device.keyCode)
                {
                    case -5:
                    case 53:
                        confirmed = true;
                        closed = true;
                        close();
                        break;
                    case -1:
                    case 50:
                        // Up wraps from the first option to the last, and down wraps from the last
                        // to the first; with 3 options, up from 0 gives 2.
                        selectedOption--;
                        if (selectedOption < 0)
                            selectedOption = strs.length - 1;
                        break;
                    case -2:
                    case 56:
                        selectedOption++;
                        if (selectedOption > strs.length - 1)
                            selectedOption = 0;
                        break;
                }
                break;
            case 3:
                // 数值选择弹窗，中间为当前数值，两侧为箭头
                int arrowY = contentY + 9 + 5;

                // 左箭头
                g.drawLine(76, arrowY, 76, arrowY - 6);
                g.drawLine(75, arrowY, 72, arrowY - 3);
                g.drawLine(72, arrowY - 3, 75, arrowY - 6);
                // 右箭头：▷
                g.drawLine(132, arrowY, 132, arrowY - 6);
                g.drawLine(133, arrowY, 136, arrowY - 3);
                g.drawLine(136, arrowY - 3, 133, arrowY - 6);
                // 绘制当前数值
                g.drawString(selectedOption + "", 208 / 2, contentY, Graphics.TOP | Graphics.HCENTER);
                // 绘制选项文字
                int labelY = contentY + Device.fontHeight + 5;

                for (int i = 0; i < strs.length; i++)
                {
                    g.drawString(strs[i], 208 / 2, labelY, Graphics.TOP | Graphics.HCENTER);
                    labelY += Device.fontHeight;
                }

                // 按键处理（按住超过 3 帧时使用持续按下的键）
                int key = Device.keyHoldTime > 3 ? Device.heldKeyCode : Device.keyCode;
                switch (key)
                {
                    case -3:
                    case 52: // 左
                        // Unlike type 2, this clamps instead of wrapping: with 4 labels the value
                        // stays within 0..3.
                        selectedOption -= 1;
                        if (selectedOption < 0)
                        {
                            selectedOption = 0;
                        }
                        break;
                    case -4:
                    case 54: // 右
                        selectedOption += 1;
                        if (selectedOption > strs.length - 1)
                        {
                            selectedOption = strs.length - 1;
                        }
                        break;
                    // The soft keys end the choice, and selectedOption keeps the picked value for
                    // the caller to read.
                    case -6: // 左软键
                        cancelled = true;
                        close();
                        break;
                    case -7: // 右软键
                        confirmed = true;
                        close();
                        break;
                }
                break;
            case 4:
                // 多段提示弹窗，按键逐段推进
                menuView.draw(menuView.lineCount <= 1 ? 208 / 2 : contentX, contentY,
                        menuView.lineCount <= 1 ? 17 : 20, 1, true, true, 0, null);

                // 绘制箭头动画
                drawCursor(g, boxX + currentWidth - 13, boxY + currentHeight - 3);

                // Timing and key rules match type 0, except that 268435454 also accepts -6. Each
                // accepted key either advances to the next segment or, after the last one, closes
                // the box.
                frameCounter++;
                if (timeoutFrames == -1)
                {
                    // 无超时，按键推进
                    if (frameCounter > 2)
                    {
                        if (expectedKey != 268435455)
                        {
                            if (expectedKey == 268435454)
                            {
                                switch (Device.keyCode)
                                {
                                    case -6:
                                    case -5:
                                    case 53:
                                    case 103:
                                    case 268435454:
                                        if (isIndexOutOfRange())
                                        {
                                            closed = true;
                                            close();
                                            break;
                                        }
                                        else
                                        {
                                            advanceIndex();
                                        }

                                        break;
                                }
                                return;
                            }
                            if (expectedKey == 268435453)
                            {
                                switch (Device.keyCode)
                                {
                                    case -7:
                                    case 268435453:
                                        if (isIndexOutOfRange())
                                        {
                                            closed = true;
                                            close();
                                            break;
                                        }
                                        else
                                        {
                                            advanceIndex();
                                        }

                                        break;
                                }
                                return;
                            }

                            if (Device.keyCode == expectedKey)
                            {
                                if (isIndexOutOfRange())
                                {
                                    closed = true;
                                    close();
                                    // This break leaves the dialogType switch, since it sits
                                    // outside the inner key switch.
                                    break;
                                }
                                else
                                {
                                    advanceIndex();
                                }

                                return;
                            }
                        }
                        else
                        {
                            if (Device.keyCode == 268435455)
                            {
                                return;
                            }
                            else
                            {
                                if (isIndexOutOfRange())
                                {
                                    closed = true;
                                    close();
                                    break;
                                }
                                else
                                {
                                    advanceIndex();
                                }

                            }
                        }
                        break;
                    }
                }
                else
                {
                    if (frameCounter < timeoutFrames)
                    {
                        if (Device.keyCode == 268435455)
                        {
                            return;
                        }
                    }

                    // With a timeout, each segment gets timeoutFrames full-size frames, because
                    // frameCounter is reset when the box reopens.
                    if (isIndexOutOfRange())
                    {
                        closed = true;
                        close();
                        break;
                    }
                    else
                    {
                        advanceIndex();
                    }

                    break;
                }
                break;
        }
    }

    // 开启对话（从流读取文本）
    public static void openFromStream(DataInputStream stream, int timeout)
    {
        // Keeps the given timeout, so a message read from a stream can close itself. With init's
        // padding, the text wraps to 172 by 188.
        resetSteps();
        expectedKey = 268435454;
        closed = false;
        dialogType = 0;
        openCount++;

        frameCounter = 0;
        timeoutFrames = timeout;
        opening = true;
        closing = false;
        opened = false;
        visible = true;
        // 布局文本
        int wrapWidth = width - (paddingX * 3) - 6;
        int wrapHeight = height - (paddingY << 1);

        menuView.load(stream);
        menuView.layout(wrapWidth, wrapHeight, "\n", "$", false, false);
        contentHeight = menuView.lineCount * Device.fontHeight + Device.fontHeight;

    }

    // 开启无限期对话（从字符串）
    public static void openMessage(String content, int timeout)
    {
        // timeoutFrames is fixed at -1 and expectedKey requires one of the 268435454 keys, so this
        // box stays until a key closes it.
        resetSteps();
        expectedKey = 268435454;
        closed = false;
        dialogType = 0;
        openCount++;

        frameCounter = 0;
        timeoutFrames = -1;
        opening = true;
        closing = false;
        opened = false;
        visible = true;
        // 布局文本
        layoutText(content, width - (paddingX * 3) - 6, height - (paddingY << 1));
        contentHeight = menuView.lineCount * Device.fontHeight + Device.fontHeight;
    }

    // 开启左右按键确认对话
    public static void openConfirm(String text, String lText, String rText)
    {
        // Leaves frameCounter, timeoutFrames and expectedKey as they are, since type 1 reads only
        // its own keys. contentHeight adds two font lines rather than one.
        resetSteps();
        closed = false;
        dialogType = 1;
        openCount++;
        opening = true;
        closing = false;
        opened = false;
        visible = true;
        leftText = lText;
        rightText = rText;
        // 布局文本
        int wrapWidth = width - (paddingX * 3) - 6;
        int wrapHeight = height - (paddingY << 1);

        menuView.setText(text);
        menuView.layout(wrapWidth, wrapHeight, "\n", "$", false, false);
        contentHeight = menuView.lineCount * Device.fontHeight + (Device.fontHeight << 1);
    }

    // 重置分段进度
    private static void resetSteps()
    {
        // Called by every open method and by close, so each dialog starts again at segment 0.
        busy = false;
        stepCount = 0;
    }

    // 关闭对话
    private static void close()
    {
        // Neither sets closed nor hides the box. Callers set the result flags, and paint hides the
        // box when the closing animation ends.
        expectedKey = 268435455;

        openCount--;
        frameCounter = 0;
        closing = true;
        opened = false;
        resetSteps();
    }

    // 设置文本并排版
    private static void layoutText(String text, int maxWidth, int maxHeight)
    {
        // Uses the same line separators, "\n" and "$", as the open methods, so reopened segments
        // wrap the same way.
        menuView.setText(text);
        menuView.layout(maxWidth, maxHeight, "\n", "$", false, false);
    }

    // 状态字段 
    private static boolean visible; // 是否可见 
    /**
     * Index of the current type-4 segment; it runs from 0 up to strs.length, and the last value
     * means every segment has been shown.
     */
    private static int stepCount = 0;
    /**
     * 268435455 means no key is required. 268435454 accepts -5, 53, 103 or the sentinel itself,
     * and in type 4 also -6. 268435453 accepts -7 or the sentinel itself. Any other value must
     * equal Device.keyCode exactly.
     */
    private static int expectedKey = 268435455;
    private static boolean busy = false;
    /**
     * Option labels for type 2, value labels for type 3, and the segment list whose length bounds
     * stepCount for type 4.
     */
    private static String[] strs; // 选项文本
}
