/*
 * Global feature switches read statically: debugging starts on and sound starts off.
 */
package unnamed;

/**
 * 游戏功能开关配置
 */
public final class GameConfig {

    public static boolean debugEnabled = true;

    public static boolean soundEnabled = false;
}
