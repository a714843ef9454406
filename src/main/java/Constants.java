/**
 * Race constants shared by GameCanvas, Player and Obstacle. Per-character tables are indexed by
 * character 0 (Mickey), 1 (Donald) and 2 (Goofy); speeds are pixels per race tick.
 */
public interface Constants {
   /** The y of each lane band's row, top to bottom. */
   int[] LANE_Y = {228, 248, 268, 288};

   /** Track length of stages 0 to 3 in 640-pixel screens. */
   int[] STAGE_LENGTH = {5, 5, 6, 7};

   byte[] START_LANE = {1, 2, 3};
   byte[] BASE_SPEED = {7, 7, 7};
   byte[] RUN_SPEED = {11, 10, 12};
   byte[] ACCELERATION = {2, 3, 1};
   byte[] BOOST_SPEED = {16, 15, 17};
   byte[] DASH_SPEED = {18, 17, 19};
   byte[] MIN_SPEED = {3, 3, 3};
   byte[] EXHAUSTED_SPEED = {2, 2, 2};
   /** Full scale of the speed bar: no runner goes faster. */
   byte[] MAX_SPEED = {20, 20, 20};
   /** Full stamina, and the full scale of the stamina bar. */
   byte[] MAX_HEALTH = {60, 80, 50};
   byte[] RECOVERED_HEALTH = {20, 20, 20};
   byte[] STAMINA_WARNING = {20, 25, 15};
   /** Ticks at run speed before the stamina starts to drain. */
   int[] DRAIN_DELAY = {30, 40, 20};
   /** The running drain counter of each character; Player writes it. */
   int[] DRAIN_TIMER = new int[3];
}
