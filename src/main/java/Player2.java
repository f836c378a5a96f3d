/*
 * Runs the player-controlled actor. Input methods set velocities and request shots, update
 * advances one frame by dt, and paint draws the actor differently for each level. A living update
 * runs the timers, moves within walls and the scrolling edge, turns fire requests into a shot wave
 * chosen by level and power, then handles one nearby actor as damage, pickup or power. When health
 * reaches 0, a life is lost and the actor follows a path off to the left; after that path ends, it
 * respawns at the first free spot or enters state 5. Positions use 12 fraction bits, as paint's >>
 * 12 shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Player2 extends Actor {
	/**
	 * Strip image for drawBurst. Nothing in this class assigns it, so it must be set before
	 * painting while powerState is 2.
	 */
	public static Image effectImage;

	/**
	 * When set, {@link #fire} is requested periodically while the actor
	 * is idle. Starts enabled and is flipped by {@link #toggleAutoFire}.
	 */
	private static boolean autoFire = true;

	/** Action state: 0 = ready, 1 = requested, 2 = playing. */
	private int phase;
	/**
	 * Starts at 5 on a full reset and drops by one each time health reaches 0. A respawn happens
	 * only while at least one life remains.
	 */
	public int lives;
	public int coins;
	/** Accumulated play time. */
	public int elapsed;
	/** Auto-fire delay; counts down only while {@link #autoFire} is on. */
	private int autoFireTimer;
	/** Time since the action sound was last played. */
	private int fireSoundTimer;
	public boolean invincible;
	/** Set by LevelActor when the boss's death sequence ends. */
	public boolean dead;
	/** Active power-up, -1 for none. */
	public int powerState;
	/** Power duration countdown; the power expires when this reaches 0. */
	public int powerTimer;
	/** Invulnerability blink countdown, restarted at 2500 on reset. */
	private int shieldTimer;

	/**
	 * Equal to 409600. The level-0 health pickup adds 102400, a quarter of it.
	 */
	private static final int MAX_HEALTH = 4 * 1024 * 100;
	
	/**
	 * Each shot uses four values, so arrays of 4, 8 and 12 go with spawnCount 1, 2 and 3 in
	 * update.
	 */
	private int[] oneShot = {+104230, -11912, +670050, -11912};
	
	private int[] twoShots = {
		+104230, -11912, +670050, -11912,
		+104230, -14890, +670050, +44670,
	};
	
	private int[] threeShots = {
		+104230, -11912, +670050, -11912,
		+104230, -14890, +670050, +44670,
		+104230, -14890, +670050, -74450,
	};

	 
	private int[] oneShotMission2 = {+89340, -29780, +536040, -29780};
	private int[] twoShotsMission2 = {
		+89340, -29780, +536040, -29780,
		+110186, -29780, +536040, +119120,
	};
	private int[] threeShotsMission2 = {
		+89340, -29780, +536040, -29780,
		+110186, -29780, +536040, +119120,
		+110186, -29780, +536040, -178680,
	};

	 
	private int[] oneShotMission3 = {+134010, -47648, +684940, -47648};
	private int[] twoShotsMission3 = {
		+134010, -47648, +684940, -47648,
		+134010, -47648, +684940, +104230,
	};
	private int[] threeShotsMission3 = {
		+134010, -47648, +684940, -47648,
		+134010, -47648, +684940, +104230,
		+134010, -47648, +684940, -193570,
	};

	public Player2() {
		super(1, null);
		reset(true, true, true, true);
	}

	/**
	 * The flags choose which totals are reset. Motion, action phase, power and timers are always
	 * cleared, and shieldTimer restarts so the actor blinks and takes no damage until it runs out.
	 */
	public final void reset(boolean resetLives, boolean resetHealth, boolean resetCoins, boolean resetElapsed) {
		if (resetLives) lives = 5;
		if (resetHealth) health = MAX_HEALTH;
		if (resetCoins) coins = 0;
		if (resetElapsed) elapsed = 0;
		velZ = 0;
		velY = 0;
		velX = 0;
		phase = 0;
		autoFireTimer = 500;
		powerTimer = -1;
		powerState = -1;
		shieldTimer = 2500;
		invincible = false;
		setState(1);
		fireSoundTimer = 0;
	}

	public final void moveHorizontally(int direction) {
		// Input is ignored while dying or dead, so the death path is not disturbed.
		if (state != 4 && state != 5) velX = unitDef.speed * direction;
	}

	public final void moveVertically(int direction) {
		if (state != 4 && state != 5) velY = unitDef.speed * direction;
	}

	/**
	 * Requests the action. Ignored while the actor is hit, dying or dead,
	 * already acting, or jumping.
	 */
	public final void fire() {
		// States 3, 4 and 5 are hit, dying and dead; a nonzero velZ means a jump is in
		// progress.
		if (state == 3 || state == 4 || state == 5 || phase != 0 || velZ != 0) return;
		phase = 1;
		autoFireTimer = 500;
	}

	public final void toggleAutoFire() {
		autoFire = !autoFire;
		// Clearing phase lets the shot go out at once, even while an earlier action is still
		// animating; fire's other guards still apply.
		if (autoFire) {
			phase = 0;
			fire();
		}
	}

	public final void update(int dt) {
		fireSoundTimer += dt;
		if (health > 0) {
			// A path set while alive is followed in place of all normal control.
			if (path != null) {
				advance(dt, false);
			} else {
				int damage = 0;
				elapsed += dt;

				shieldTimer -= dt;
				// powerTimer keeps counting below zero, and the power ends on the first frame it
				// is at or below 0.
				if ((powerTimer -= dt) <= 0) powerState = -1;
				// During a jump, forward motion uses the unit speed instead of velX.
				int velocity = (velZ != 0)? unitDef.speed: velX; 
				int step = velocity * dt + (Actor.world.scrolling? Actor.world.speed * dt: 0);

				// Forward moves are all-or-nothing. Clearance is checked over at least 4097, and
				// the step is taken only if both the step and that minimum fit, so a close wall
				// stops the scroll drift as well.
				if (step >= 0) {
					int clearance;
					if ((clearance = clearanceAlong(Actor.world.walls, Actor.world.wallsByLeft, 1, Math.max(step, 4097))) >= step && clearance >= 4097) {
						x += step;
					}
				} else {
					int dx;
					// A backward move is cut to the clearance: a step of -8000 with 3000 free
					// moves back only 3000.
					if ((dx = clearanceAlong(Actor.world.walls, Actor.world.wallsByRight, 0, -step)) < -step) step = -dx;
					x += step;
				}

				if (velZ == 0) {
					if (velY > 0) {
						y += clearanceAlong(Actor.world.walls, Actor.world.wallsByTop, 3, velY * dt);
					} else if (velY < 0) {
						y -= clearanceAlong(Actor.world.walls, Actor.world.wallsByBottom, 2, -velY * dt);
					}
				} else {
					z += velZ * dt;
					// z rises until it passes 89340, then the sign of velZ flips. Dropping below 0
					// ends the jump at z = 0.
					if (velZ > 0 && z > 89340) {
						velZ = -velZ;
					} else if (velZ < 0 && z < 0) {
						velZ = 0;
						z = 0;
					}
				}

				if (x + unitDef.boxLeft < Actor.world.scroll) {
					int dx = Actor.world.scroll - (x + unitDef.boxLeft);
					int moved = clearanceAlong(Actor.world.walls, Actor.world.wallsByLeft, 1, dx);
					x += moved;
					// Being pushed by the scroll edge into a wall costs 500 health per time unit.
					if (moved < dx) damage = 500 * dt;
				} else{
					if (x + unitDef.boxRight > Actor.world.scroll + Actor.world.screenWFixed - 4096){
						x = Actor.world.scroll + Actor.world.screenWFixed - unitDef.boxRight - 4096;
					}
				}

				// In state 3 (hit) there is no firing; the state ends when its animation stops.
				if (state != 3) {
					setState(1);
					if (autoFire) {
						// Auto-fire waits while the world's special actor is in state 5. The timer
						// stays at or below 0 meanwhile, so firing resumes on the first frame that
						// clears.
						if ((autoFireTimer -= dt) <= 0 && ((Actor.world.specialActor == null) || (Actor.world.specialActor.state != 5))) {
							fire();
							autoFireTimer = 500;
						}
					}

					if (phase == 1) {
						// State 2 lasts only the frame in which the wave spawns, since the next
						// update sets state 1 again. Phase 2 then holds until the animation ends,
						// which blocks further fire calls.
						setState(2);
						phase = 2;

						// Levels 1 and 4 share the base shot offsets, level 2 and the other levels
						// have their own.
						if (powerState == 3) {
							unitDef.spawnCount = 2;
							if( Actor.world.level == 1 || Actor.world.level == 4){
								unitDef.pathOffsets = twoShots;
							} else {
								unitDef.pathOffsets = (Actor.world.level == 2)? twoShotsMission2: twoShotsMission3;
							}
						} else if (powerState == 4) {
							unitDef.spawnCount = 3;
							if( Actor.world.level == 1 || Actor.world.level == 4){
								unitDef.pathOffsets = threeShots;
							} else {
								unitDef.pathOffsets = (Actor.world.level == 2)? threeShotsMission2: threeShotsMission3;
							}
						} else {
							unitDef.spawnCount = 1;
							if( Actor.world.level == 1 || Actor.world.level == 4){
								unitDef.pathOffsets = oneShot;
							} else {
								unitDef.pathOffsets = (Actor.world.level == 2)? oneShotMission2: oneShotMission3;
							}
						}

						// Shots can come faster than the sound, which plays at most once every 400
						// units.
						if (fireSoundTimer >= 400) {
							SoundPlayer.playOnce(3);
							fireSoundTimer = 0;
						}

						super.spawnWave();

						// This restarts the muzzle animation that paint overlays: unitDefs[1] for
						// levels 1 and 4, unitDefs[2] for level 3, and none for level 2.
						if (Actor.world.level != 1 && Actor.world.level != 4) {
							if(Actor.world.level == 3){
								GameCore.unitDefs[2].anim.setSequence(100);
							}
						} else {
							GameCore.unitDefs[1].anim.setSequence(100);
						}
						
					} else if (phase == 2) {
						setState(1);
						if (!anim.active) phase = 0;
					}
				} else {
					if (!anim.active) setState(1);
				}

				Actor target;
				if ((target = findTarget(Actor.world.nearActors, Actor.world.nearCount)) != null) {
					if ((target.kind == 3) || (target.kind == 5) || (target.kind == 6)|| (target.kind == 9) || (target.kind == 10)) {
						if ((target.unitDef.flags & 0x1) != 0) {
							// Targets with flag bit 0 hit once for damage × 1000 and are sent to
							// state 4. Other targets drain damage × dt each frame while in
							// contact. A running shield or power 2 blocks the damage but still
							// consumes one-hit targets.
							if (shieldTimer <= 0 && powerState != 2) damage = target.unitDef.damage * 1000;
							target.setState(4);
						} else {
							if (shieldTimer <= 0 && powerState != 2) damage = target.unitDef.damage * dt;
						}
					} else if (target.kind == 4) {
						// Kind 4 hits once and is moved 4096 below the player, on y or altY
						// depending on hasShadows, before entering state 4.
						if (shieldTimer <= 0 && powerState != 2) damage = target.unitDef.damage * 1000;
						if (Actor.world.hasShadows) {
							target.y = y + (1 << 12);
						} else {
							target.altY = altY + (1 << 12);
						}
						

						target.setState(4);						
					} else if (target.kind == 8) {
						coins += 10;
						// Pickup levels 0 and 1 restore health; any other level becomes the active
						// power for 15000 units.
						if (target.level == 0) {
							health = Math.min(MAX_HEALTH, health + 102400);
						} else if (target.level == 1) {
							health = MAX_HEALTH;
						} else {
							powerState = target.level;
							powerTimer = 15000;
						}
						target.setState(4);
					} else if (target.kind == 7) {
						invincible = true;
						target.setState(4);
					} 
				}				

				if (damage> 0) {
					
					damage = Math.min(damage, MAX_HEALTH);

					// Levels scale the hit: damage 2000 becomes 1000 on level 1 and 1500 on level
					// 2, while other levels take it in full.
					int hit = damage;
					if(Actor.world.level == 1){
						hit >>= 1;
					}else if(Actor.world.level == 2){
						hit = hit * 3 >> 2;
					}
					
					setState(3);
					health = Math.max(0, health - hit);
					// On death, state 4 is set directly and a path runs to a point left of the
					// scroll edge. Levels 1 and 4 keep the current y, and other levels end at
					// worldHFixed.
					if (health == 0) {
						lives--;

						z = 0;
						velZ = 0;
						velY = 0;
						velX = 0;
						powerState = -1;
						state = 4;
						if( Actor.world.level == 1 || Actor.world.level == 4){
							path = new int[] { x, y, Actor.world.scroll - 190592, y };
						}else{
							path = new int[] { x, y, Actor.world.scroll - 190592, Actor.world.worldHFixed };
						}
						pathMode = 0;
					}
				}
			}

		} else {
			// With health at 0, each frame only follows the death path until it is cleared.
			advance(dt, false);
			if (path == null) {
				// Only health is restored, so lives, coins and elapsed carry over; the restarted
				// shieldTimer protects the respawn.
				reset(false, true, false, false);
				setState(1);
				if (lives > 0) {
					// The actor starts with its left box edge on the scroll edge, and the loop
					// moves right before each column is tried.
					x = Actor.world.scroll - unitDef.boxLeft;
					boolean placed = false;
					// The search starts one 47648 step right of the scroll edge, then tries rows
					// alternately above and below mid-height. It ends at the first spot clear of
					// walls, blockers and actors.
					while (x < Actor.world.worldWFixed && !placed) {
						x += 47648;
						int halfHeight = Actor.world.worldHFixed >> 1;
						for (int dy = 0; dy < halfHeight && !placed; dy += 47648) {
							y = halfHeight - dy;
							if (overlapsAny(Actor.world.walls) || overlapsAny(Actor.world.blockers) || findTarget(Actor.world.nearActors, Actor.world.nearCount) != null) {
								y = halfHeight + dy;
								if (overlapsAny(Actor.world.walls) || overlapsAny(Actor.world.blockers) || findTarget(Actor.world.nearActors, Actor.world.nearCount) != null) continue;
							}

							placed = true;
						}
					}
				} else {
					// No lives are left, so the actor stays in state 5, which movement and fire
					// ignore.
					state = 5;
				}
			}
		}
	}

	
	public final void paint(Graphics g) {
		// During the shield, the actor is drawn only in the low half of each 512-unit cycle. At
		// shieldTimer 2300, 2300 & 511 is 252, so it shows; at 2000 the result is 464, so it is
		// hidden.
		if (shieldTimer <= 0 || (shieldTimer & 0x1ff) < 256) {
			int px = x - Actor.world.scroll >> 12;
			// Subtracting z lifts the sprite during a jump.
			int py = (y - z >> 12) - Actor.world.viewY + 1;

			if (Actor.world.level == 1 || Actor.world.level == 4) {
				drawBurst(g, px + 5, py - 3, 39, 25, false);
				// bounce toggles between 0 and 1 every 64 units of elapsed time.
				int bounce = (GameCanvas.getElapsed() & 0x7f) >> 6;
				int frameShift = 0;

				if (state != 3 && state != 4) {
					// Moving down or up picks the frame one srcWidth right or left of srcX; moving
					// down also adds a pixel of bounce.
					if (velY > 0) {
						frameShift = anim.srcWidth;
						bounce++;
					} else if (velY < 0) {
						frameShift = -anim.srcWidth;
					}

					GameCanvas.drawRegion(g, anim.image, anim.srcX + frameShift, anim.srcY, anim.srcWidth, anim.srcHeight, px, py + bounce, Graphics.BOTTOM | Graphics.HCENTER);
					int glowOffset = (GameCore.unitDefs[1].anim.active)? 17: 0;
					if (velY < 0) {
						GameCanvas.drawRegion(g, anim.image, glowOffset, 35, 17, 10, px + 7, py - 28 + bounce, Graphics.TOP | Graphics.LEFT);
					} else if (velY == 0) {
						GameCanvas.drawRegion(g, anim.image, glowOffset + 34, 35, 17, 10, px + 8, py - 28 + bounce, Graphics.TOP | Graphics.LEFT);
					} else {
						GameCanvas.drawRegion(g, anim.image, glowOffset > 0 ? 86 : 68, 35, 18, 10, px + 8, py - 27 + bounce, Graphics.TOP | Graphics.LEFT);
					}

					if(GameCore.unitDefs[1].anim.active){
						GameCore.unitDefs[1].anim.draw(g, px + 21, py - 31, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					// Hit and dying states use the frame three widths from the sheet's left edge.
					GameCanvas.drawRegion(g, anim.image, anim.srcWidth + (anim.srcWidth << 1), anim.srcY, anim.srcWidth, anim.srcHeight, px, py + bounce, Graphics.BOTTOM | Graphics.HCENTER);
				}

				int blinkRow = 13 * ((GameCanvas.getElapsed() & 0x7f) >> 6);
				GameCanvas.drawRegion(g, anim.image, 160, blinkRow, 12, 13, px - 14, py - 8, Graphics.TOP | Graphics.LEFT);
				GameCanvas.drawRegion(g, anim.image, 160, blinkRow, 12, 13, px + 5, py - 8, Graphics.TOP | Graphics.LEFT);

				// frameShift cycles through 0, 17, 34 and 51 every 64 units.
				frameShift = 17 * ((GameCanvas.getElapsed() & 0xff) >> 6);
				GameCanvas.drawRegion(g, anim.image, 104 + frameShift, 35, 17, 10, px - 36, py - 14 + bounce, Graphics.TOP | Graphics.LEFT);
				// The burst is drawn once behind the sprite and once in front of it, mirrored.
				drawBurst(g, px + 5, py, 39, 29, true);
			}else if (Actor.world.level == 2) {
				drawBurst(g, px, py - 7, 58, 14, false);
			
				if (state != 3 && state != 4) {
					int frameShift = 0;
					if(velY == 0){
						// The idle frame index n is 0 to 3 and changes every 128 units; a nonzero
						// n maps to (n + 2) × srcWidth, so n = 1 gives 3 × srcWidth.
						if((frameShift = (GameCanvas.getElapsed() & 0x1ff) >> 7) > 0){
							frameShift += 2;
							frameShift *= anim.srcWidth;
						}
					} else{
						frameShift = (velY > 0) ? anim.srcWidth : -anim.srcWidth;
					}									

					// The muzzle animation is drawn behind the body except when moving up, when it
					// is drawn in front.
					if (velY >= 0) {
						GameCore.unitDefs[1].anim.draw(g, px -5, py -3, Graphics.BOTTOM | Graphics.HCENTER);
					}

					
					GameCanvas.drawRegion(g, anim.image, anim.srcX + frameShift, anim.srcY, anim.srcWidth, anim.srcHeight, px, py, Graphics.BOTTOM | Graphics.HCENTER);

					if (velY < 0) {
						GameCore.unitDefs[1].anim.draw(g, px -5, py -3, Graphics.BOTTOM | Graphics.HCENTER);
					}
				} else {	
					GameCore.unitDefs[1].anim.draw(g, px -5, py -3, Graphics.BOTTOM | Graphics.HCENTER);	
					anim.draw(g, px, py, Graphics.BOTTOM | Graphics.HCENTER);
				}
				drawBurst(g, px, py -3, 58, 18, true);
			}else if (Actor.world.level == 3) {
				drawBurst(g, px + 4, py - 5, 54, 14, false);
				
				if (velY < 0) {
					GameCore.unitDefs[1].anim.draw(g, px - 37, py - 27, Graphics.TOP | Graphics.LEFT);
				}
				
				if (state != 3 && state != 4) {					
					int frameShift = 0;
					if (velY > 0) {
						frameShift = anim.srcWidth;
					} else if (velY < 0) {
						frameShift = -anim.srcWidth;
					}
					
					int bounce = (GameCanvas.getElapsed() & 0x7f) >> 6;
					int glowRow = (GameCore.unitDefs[2].anim.active)? 11: 0;
					if (velY < 0) {
						GameCanvas.drawRegion(g, anim.image, 163, glowRow, 17, 11, px + 14, py - 16 + bounce, Graphics.TOP | Graphics.LEFT);						
					}else if (velY == 0) {
						GameCanvas.drawRegion(g, anim.image, 180, glowRow, 18, 11, px + 13, py - 17 + bounce, Graphics.TOP | Graphics.LEFT);
					} else{
						GameCanvas.drawRegion(g, anim.image, 198, glowRow, 13, 11, px + 18, py - 16 + bounce, Graphics.TOP | Graphics.LEFT);
					}
					
					if(GameCore.unitDefs[2].anim.active){
						GameCore.unitDefs[2].anim.draw(g, px + 27, py - 20, Graphics.TOP | Graphics.LEFT);
					}
					GameCanvas.drawRegion(g, anim.image, anim.srcX + frameShift, anim.srcY, anim.srcWidth, anim.srcHeight, px, py + bounce, Graphics.BOTTOM | Graphics.HCENTER);
				} else {
					anim.draw(g, px + 6, py, Graphics.BOTTOM | Graphics.HCENTER);
				}
				
				if (velY >= 0) {
					GameCore.unitDefs[1].anim.draw(g, px - 36, py - (velY == 0 ? 27 : 25), Graphics.TOP | Graphics.LEFT);
				}	
				
				drawBurst(g, px + 4, py - 2, 54, 18, true);
			}
		}
	}


	public final void paintShadow(Graphics g, int offsetY) {
		if (shieldTimer <= 0 || (shieldTimer & 0x1ff) < 256){
			// offsetY is ignored and 6 is always passed. The shadow blinks in step with paint.
			super.paintShadow(g, 6);
		}
	}

	/** Draws the effect sprite of power 2; {@code mirrored} selects the side it sweeps from. */
	public final void drawBurst(Graphics g, int px, int py, int w, int h, boolean mirrored) {
		if (powerState == 2) {
			// powerTimer % 1000 / 10 gives a 0 to 99 percentage of w. At powerTimer 12345 and w
			// 58, that is 34 × 58 / 100 = 19.
			int xo = powerTimer % (1000) / 10 * w / 100;
			int h2 = h;
			// Height grows over the first 1000 units, from 15000 down to 14000. Below 4096 it
			// shrinks as h × powerTimer / 4096, so h 14 at 2048 gives 7. It is never below 1.
			if (powerTimer >= 14000) {
				h2 = Math.max(1, h * ((15000 - powerTimer) / 10) / 100);
			} else if (powerTimer < 4096) {
				h2 = Math.max(1, (h * (powerTimer * 100) >> 12) / 100);
			}
			
			// A 5-wide strip centred on row 20 is drawn, flipped every 64 units. Unmirrored it
			// sweeps leftward from w/2, mirrored it sweeps rightward from -w/2, and the py shift
			// keeps the strip vertically centred as h2 changes.
			GameCanvas.drawRegionTransformed(g, effectImage, 0, 20 - (h2 >> 1), 5, h2, (powerTimer & 0x7f) < 64 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR, px + (mirrored ? -(w >> 1) + xo : (w >> 1) - xo), py - (h - h2 >> 1), Graphics.BOTTOM | Graphics.HCENTER);
		}
	}
}
