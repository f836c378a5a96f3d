import javax.microedition.lcdui.Image;

/**
 * A unit definition, read from "/l" by GameLevel.loadLevel. Positions, box edges and pathOffsets
 * are fixed point with 12 fractional bits; speed is in those units per ms.
 */
public final class GameCore
{
	public static GameCore[] unitDefs;

	public int reward, attackRange, speed, damage, flags;
	public int spawnCount, spawnKind, spawnDef, typeIndex;
	public int maxHealth, minRange, maxRange, alt;
	public int[] pathOffsets;
	public int spawnOffset;
	public Image sheet;
	public int srcX, srcY, srcW, srcH;
	public SpriteAnimation anim;
	public int boxLeft, boxTop, zMin, boxRight, boxBottom, zMax;
	// Actor.paintShadow's cache, one shadow image per width up to 31
	public Image[] scaledImages = new Image[32];
	// Used by LevelActor only
	public int phase, cooldownTime;
}
