/*
 * Maps image ids to image resource names through two parallel arrays, where the id at index i
 * belongs with the name at the same index.
 */
package unnamed;

public final class ImageTable {

   /**
    * Both arrays hold 51 entries and must stay the same length when edited; the ids are not in
    * ascending order (81 to 89 come before 71 to 80), so a lookup has to scan rather than
    * binary-search.
    */
   public static int[] imageIds = new int[]{0, 1, 2, 3, 4, 5, 11, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 41, 42, 43, 44, 45, 46, 51, 52, 53, 54, 55, 56, 57, 81, 82, 83, 85, 86, 87, 88, 89, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80};
   public static String[] imageNames = new String[]{"map_pic_00", "map_pic_01", "map_pic_02", "map_pic_03", "map_pic_04", "map_pic_05", "player_pic_01", "enemy_pic_01", "enemy_pic_02", "enemy_pic_03", "enemy_pic_04", "enemy_pic_05", "enemy_pic_06", "enemy_pic_07", "enemy_pic_08", "enemy_pic_09", "enemy_pic_10", "enemy_pic_11", "enemy_pic_12", "enemy_pic_13", "boss_pic_01", "boss_pic_02", "boss_pic_03", "boss_pic_04", "boss_pic_05", "boss_pic_06", "npc_pic_01", "npc_pic_02", "npc_pic_03", "npc_pic_04", "npc_pic_05", "npc_pic_06", "npc_pic_07", "gmenu_pic_00", "gmenu_pic_01", "gmenu_pic_02", "gmenu_pic_04", "gmenu_pic_07", "gmenu_pic_08", "gmenu_pic_09", "gmenu_pic_10", "other_bigmap_pic", "other_item_pic", "other_snare_pic", "other_juqing_pic", "misc", "other_pubu_pic", "other_xingzou_pic", "other_z01_item_pic", "challenge_pic", "keypad"};
}
