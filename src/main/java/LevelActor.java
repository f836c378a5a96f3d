/*
 * Runs one boss actor whose behaviour depends on world.level, with code for levels 1 to 4, layered
 * on the inherited Actor state. The constructor places level-specific helper actors. In state 0,
 * update waits for the scroll to reach the arena; it then drives a second state machine in state2.
 * setState2 enters each sub-state by resetting timer and setting paths, shot counts and shot
 * offsets on unitDef, which spawnWave then uses. handleCollision turns hits into sub-state
 * changes, deathStep ends every level by spawning debris until timer runs out, and paint and
 * paintShadow pick sprite regions from level, state2 and timer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class LevelActor extends Actor
{
	/**
	 * Animation copied into each debris actor by spawnDebris; it must be assigned before any boss
	 * reaches a death sub-state, because copy() is called on it there.
	 */
	public static SpriteAnimation explosion;
	
	/**
	 * Sub-state within Actor state 1. Its meaning differs per level, and it is changed only
	 * through setState2, which also zeroes timer.
	 */
	public int state2;
	/**
	 * Reduced by delta on each update in state 1. setState2 reloads it, and most transitions fire
	 * when it reaches 0 or below.
	 */
	public int timer;
	/**
	 * Counts down alongside timer; while it is above 0, level 2 paint uses the flash regions for
	 * the side parts and the body.
	 */
	public int flashTimer;
	
	/**
	 * Level 1 target the boss works toward. Sub-state 0 picks the first of the three targets still
	 * above 0 health, and sub-state 2 steps it forward.
	 */
	public Actor target;
	public Actor firstTarget;
	public Actor secondTarget;
	public Actor thirdTarget;
	public Actor trunk;
	
	public Actor base;
	
	/**
	 * Level 2 side parts, created only once the scroll stops. They stay null until then, which is
	 * why level 2 paint requires state != 0.
	 */
	public Actor leftTarget;
	public Actor rightTarget;
	
	/**
	 * Level 3 cell the boss currently sits on; it is the cell destroyed when countdown reaches 0.
	 */
	public int cellIndex;
	/**
	 * Level 3 cell that fires in sub-state 6; paint gives it the firing frames.
	 */
	public int targetCell;
	
	/**
	 * Level 3 hits still needed on the current cell; each pass through sub-state 10 takes one off.
	 */
	public int countdown;
	/**
	 * Level 3 count of cells not yet destroyed by update. It chooses between one and two shots per
	 * volley and decides when the fight ends.
	 */
	public int aliveCount;
	/**
	 * Level 3 offset from a cell to where the boss stands. At 4096 units per pixel, -12288 and
	 * -45056 mean 3 pixels left and 11 pixels up.
	 */
	public int offsetX, offsetY;
	public Actor [] cells;
	
	/**
	 * Level 4 wait before the next random vertical move; it counts down only while path is null.
	 */
	public int pauseTimer;
	/**
	 * Level 4 beam actor created in sub-state 2 and sent in sub-state 3; each new charge replaces
	 * the reference.
	 */
	public Actor beam;
	
	/**
	 * Set once the level 4 boss has taken beam damage for the current charge, so that the loss is
	 * applied once.
	 */
	public boolean hasFired;
	
	/**
	 * Only levels 1 and 3 build helpers here. Level 2 creates its side parts in update, and level
	 * 4 creates none.
	 */
	public LevelActor( GameCore unitDef )
	{
		super( 6, unitDef );
		
		if ( world.level == 1 )
		{
			world.addActor( firstTarget = new Actor( 3, GameCore.unitDefs[ 23 ] ) );
			
			// Positions are fixed-point with 12 fraction bits, as paint shifts by 12: 4431872 is
			// pixel 1082 and 548864 is pixel 134. Only the first target gets health here; the
			// others receive theirs when the boss advances to them.
			firstTarget.x = 4431872;
			firstTarget.y = 548864;
			firstTarget.health = 614400;
			
			world.addActor( secondTarget = new Actor( 3, GameCore.unitDefs[ 23 ] ) );
			
			secondTarget.x = 4698112;
			secondTarget.y = 548864;
			
			world.addActor( thirdTarget = new Actor( 3, GameCore.unitDefs[ 23 ] ) );
			
			thirdTarget.x = 4939776;
			thirdTarget.y = 548864;
			
			// The trunk is kept so that sub-state 3 can drop it along a path and wait for it to
			// land.
			world.addActor( trunk = new Actor( 0, GameCore.unitDefs[ 24 ] ) );
			
			trunk.x = 4653056;
			trunk.y = 217088;
			
			// The three poles share unitDefs[23] with the targets, but no reference to them is
			// kept after they are added.
			Actor pole;
			
			world.addActor( pole = new Actor( 0, GameCore.unitDefs[ 23 ] ) );
			
			pole.x = 4358144;
			pole.y = 425984;
			pole.altY = -1;
			
			world.addActor( pole = new Actor( 0, GameCore.unitDefs[ 23 ] ) );
			
			pole.x = 4620288;
			pole.y = 425984;
			pole.altY = -1;
			
			world.addActor( pole = new Actor( 0, GameCore.unitDefs[ 23 ] ) );
			
			pole.x = 4861952;
			pole.y = 425984;
			pole.altY = -1;
			
			world.addActor( base = new Actor( 0, GameCore.unitDefs[ 24 ] ) );
			
			base.x = 4579328;
			base.y = 94208;
		}
		else if ( world.level == 3 )
		{
			// phase is reset on the single definition object that all five cells are built from.
			GameCore cellDef = GameCore.unitDefs[ 16 ];
			cellDef.phase = 0;
			
			cells = new Actor [] {
				
				new Actor( 3, cellDef ),
				new Actor( 3, cellDef ),
				new Actor( 3, cellDef ),
				new Actor( 3, cellDef ),
				new Actor( 3, cellDef )
			};
			
			cells[ 0 ].x = 11411696;
			cells[ 0 ].y = 306734;
			
			cells[ 1 ].x = 11286620;
			cells[ 1 ].y = 431810;
			
			cells[ 2 ].x = 11212170;
			cells[ 2 ].y = 598578;

			cells[ 3 ].x = 11390850;
			cells[ 3 ].y = 708764;

			cells[ 4 ].x = 11256840;
			cells[ 4 ].y = 810016;
			
			for ( int i = 0; i < cells.length; ++i )
			{
				world.addActor( cells[ i ] );
			}
			
			// aliveCount starts at 5; update lowers it each time it zeroes a cell's health.
			aliveCount = cells.length;
			
			offsetX = -12288;
			offsetY = -45056;
		}
	}
	
	/**
	 * Reacts when shot hits struck. Each branch acts only when struck is the boss or one of its
	 * level 2 parts. attackTarget gets true only in the cases whose outcome is then read from
	 * health.
	 */
	public final boolean handleCollision( Actor shot, Actor struck )
	{
		if ( world.level == 1 )
		{
			if ( struck == this )
			{
				shot.attackTarget( struck, false );
				
				// Each hit pushes the level 1 boss 5956 units, under 1.5 pixels, to the right.
				// update enters sub-state 1 once the boss's box edge passes the target's.
				this.x += 5956;
				
				return true;
			}
		}
		else if ( world.level == 2 )
		{
			// All level 2 hits on either part or on the body return true. Only sub-states 2 and 5
			// call attackTarget with true.
			if ( struck == leftTarget
			||	 struck == rightTarget
			||	 struck == this )
			{
				if ( state2 == 2 )
				{
					// In sub-state 2 the boss rises into sub-state 1 whether or not the left part
					// survives; it flashes only if the part survives.
					if ( struck == leftTarget )
					{
						shot.attackTarget( struck, true );
						
						if ( struck.health > 0 )
						{
							flashTimer = 250;
						}
						
						setState2( 1 );
					}
					else if ( struck == rightTarget )
					{
						// A surviving right part also sends the boss up. Destroying it moves the
						// fight into sub-state 3.
						shot.attackTarget( struck, true );
						
						if ( struck.health > 0 )
						{
							flashTimer = 250;
							
							setState2( 1 );
						}
						else
						{
							setState2( 3 );
						}
					}
					else
					{
						// The body itself is passed with false while in sub-state 2.
						shot.attackTarget( struck, false );
					}
				}
				else if ( state2 == 5 )
				{
					// Sub-state 5 is the body's vulnerable window. At 0 health it enters death
					// sub-state 6 with a very long flash; otherwise it flashes and falls back to
					// sub-state 4.
					shot.attackTarget( struck, true );
					
					if ( health == 0 )
					{
						setState( 1 );
						
						flashTimer = 250 * 1000;
						
						setState2( 6 );
					}
					else
					{
						flashTimer = 250;
						
						setState2( 4 );
					}
				}
				else
				{
					shot.attackTarget( struck, false );
				}
				
				return true;
			}
		}
		else if ( world.level == 3 )
		{
			// A hit while sitting or firing (1, 2) sinks the boss. A hit in the multi-cell phase
			// (5, 6) starts the hold in 7, and a hit in 8 or 9 enters 10. Other sub-states return
			// true without calling attackTarget, and the handled cases fall through to the final
			// return.
			if ( struck == this )
			{
				if ( state2 == 1
				||	 state2 == 2 )
				{
					shot.attackTarget( struck, false );
					
					setState2( 3 );
				}
				else if ( state2 == 5
				||		  state2 == 6 )
				{
					shot.attackTarget( struck, false );
					
					setState2( 7 );
				}
				else if ( state2 == 8
				||		  state2 == 9 )
				{
					shot.attackTarget( struck, false );
					
					setState2( 10 );
				}
				else if ( state2 == 10 )
				{
					// A further hit in sub-state 10 does not re-enter the sub-state, so it does
					// not cost another unit of countdown.
					shot.attackTarget( struck, false );
				}
				else
				{
					return true;
				}
			}
		}
		else if ( world.level == 4 )
		{
			if ( struck == this )
			{
				// The level 4 body's 40 * 1024 losses come from the beam check in update, not from
				// this branch.
				shot.attackTarget( struck, false );
				
				return true;
			}
		}
		// Reached when struck matches no branch, for levels outside 1 to 4, and for the level 3
		// hits that were acted on.
		return false;
	}
	
	/**
	 * Stores state2, zeroes timer and then, per level and sub-state, sets a new timer, a path, or
	 * the shot settings on unitDef that spawnWave reads. Level 1 sub-states 2 and 3 and level 2
	 * sub-states 0 and 1 leave timer at 0 and wait on a path instead.
	 */
	private final void setState2( int state2 )
	{
		this.state2 = state2;
		
		timer = 0;
		
		if ( world.level == 1 )
		{
			switch ( state2 )
			{
				case 0:
				{
					// If both earlier targets are at 0 or below, the third is used without
					// checking its health.
					if ( firstTarget.health > 0 )
					{
						target = firstTarget;
					}
					else if ( secondTarget.health > 0 )
					{
						target = secondTarget;
					}
					else
					{
						target = thirdTarget;
					}
					
					// In sub-states 0 and 1, update fires a volley as timer crosses 400 and
					// re-enters sub-state 0 at 0.
					timer = 3000;
					
					break;
				}
				
				case 1:
				{
					timer = 1000;
					
					break;
				}
				
				case 2:
				{
					// The defeated target is held at health 1 during the move. update sets it to
					// 0, and gives the new target its health, once the path is done.
					target.health = 1;
					
					if ( target == firstTarget )
					{
						target = secondTarget;
					}
					else if ( target == secondTarget )
					{
						target = thirdTarget;
					}
					
					// Three-point path: from the boss to x = scroll - 178680 on the hero's row,
					// then to the new target's x on the boss's own row.
					path = new int [] {
					
						this.x, this.y,
						world.scroll - 178680, world.hero.y,
						target.x, this.y
					};
					
					break;
				}
				
				case 3:
				{
					// Collapse: the boss leaves toward scroll - 128054. The trunk drops to 559864,
					// bounces up to 536040 and settles back, and the hero is stopped and walked to
					// row 646226. update waits on the trunk's path.
					unitDef.phase = 0;
					
					path = new int [] {
						
						this.x, this.y,
						world.scroll - 128054, this.y
					};
					
					trunk.path = new int [] {
						
						trunk.x, trunk.y,
						trunk.x, 559864,
						trunk.x, 536040,
						trunk.x, 559864
					};

					trunk.unitDef.speed = 690;
					
					world.hero.velZ = 0;
					world.hero.velX = world.hero.velY = 0;
					world.hero.path = new int [] {
					
						world.hero.x, world.hero.y,
						world.hero.x, 646226
					};
					world.hero.pathMode = 0;
					
					break;
				}
				
				case 4:
				{
					// The path is dropped, and the 1500 units of timer are spent in deathStep
					// before it calls setState(5).
					path = null;
					
					timer = 1500;
					
					break;
				}
			}
		}
		else if ( world.level == 2 )
		{
			switch ( state2 )
			{
				case 0:
				{
					// Descent: two shots per volley, with four values each (start and end offsets
					// from the boss). The path starts at -208460 whatever the current y.
					unitDef.cooldownTime = 150;
					cooldown = unitDef.cooldownTime;
					
					unitDef.spawnCount = 2;
					unitDef.pathOffsets = new int []
					{
						-104230, -53604, -595600, -53604,
						-104230, -104230, -595600, -104230
					};
					
					path = new int [] {
					
						this.x, -208460,
						this.x, 491370
					};
					
					break;
				}
				
				case 1:
				{
					// Rises 1489000 units with cooldownTime 100, so shots come quickly while y is
					// still above 208460.
					unitDef.cooldownTime = 100;
					
					path = new int [] {
					
						this.x, this.y,
						this.x, this.y - 1489000
					};
					
					break;
				}
				
				case 2:
				{
					unitDef.cooldownTime = 750;
					
					// The pause at the bottom, when the parts can be hit, lasts 5000 units while
					// the left part survives and 3000 after it is destroyed.
					timer = leftTarget.health > 0 ? 5000 : 3000;
					
					break;
				}
				
				case 3:
				{
					timer = 500;
					
					// From here on each volley has four shots. Each pair shares a start offset,
					// with end rows spread above and below it.
					unitDef.spawnCount = 4;
					unitDef.pathOffsets = new int []
					{
						-104230, -53604, -595600, -172724,
						-104230, -53604, -595600, 142944,
						-104230, -104230, -595600, -181658,
						-104230, -104230, -595600, 134010
					};
					
					break;
				}
				
				case 4:
				case 5:
				{
					// Sub-states 4 and 5 alternate with random lengths of 750 to 1500 units. Each
					// entry also picks a random fire interval of 1000 to 1500 units.
					timer = RandomUtil.randomBetween( 750, 1500 );
					
					unitDef.cooldownTime = RandomUtil.randomBetween( 1000, 1500 );
					
					break;
				}
				
				case 6:
				{
					// Phases are reset on the definitions of both parts and the boss before the
					// 1500-unit debris phase.
					rightTarget.unitDef.phase = leftTarget.unitDef.phase = unitDef.phase = 0;
					
					timer = 1500;
					
					break;
				}
			}
		}
		else if ( world.level == 3 )
		{
			switch ( state2 )
			{
				case 0:
				{
					// Picks a random cell, then walks forward with wrap-around to the next living
					// one. From index 3, with cells 3 and 4 dead, it ends on 0. The loop ends only
					// if some cell has health above 0.
					cellIndex = RandomUtil.randomBetween( 0, cells.length - 1 );
					
					while ( cells[ cellIndex ].health <= 0 )
					{
						cellIndex = ( cellIndex + 1 ) % cells.length;
					}
					
					timer = 256;
					
					// paint grows the boss out of this cell over the 256 units of timer.
					this.x = cells[ cellIndex ].x + offsetX;
					this.y = cells[ cellIndex ].y + offsetY;
					
					break;
				}
				
				case 1:
				{
					timer = 1000;
					
					break;
				}
				
				case 2:
				{
					// 191 units of firing animation; paint switches frames at timer 90.
					timer = 191;
					
					// With more than three cells alive, one shot goes toward the scroll edge. With
					// three or fewer, spawnCount 2 adds a shot aimed at the hero.
					if ( aliveCount > 3 )
					{
						unitDef.spawnCount = 1; 
						// The second pair is the end offset. Adding this.y back to the random
						// value gives an absolute end row between 74450 and worldHFixed.
						unitDef.pathOffsets = new int []
						{
							-59560, -74450,
							world.scroll - this.x, RandomUtil.randomBetween( -( this.y - 74450 ), world.worldHFixed - this.y )
						};
					}
					else
					{
						unitDef.spawnCount = 2; 
						unitDef.pathOffsets = new int []
						{
							-59560, -74450, world.hero.x - this.x, world.hero.y - this.y,
							-59560, -74450, world.scroll - this.x, RandomUtil.randomBetween( -( this.y - 74450 ), world.worldHFixed - this.y )
						};
					}
					
					// Spawned at once, while pathOffsets still match this.x and this.y.
					spawnWave();
					
					break;
				}
				
				case 3:
				{
					// The boss sinks over the last 256 of these 350 units, as paint shrinks it
					// once timer is 256 or less.
					timer = 350;
					
					break;
				}
				
				case 4:
				{
					// Same live-cell pick as sub-state 0; it may land on the cell just left.
					cellIndex = RandomUtil.randomBetween( 0, cells.length - 1 );
					
					while ( cells[ cellIndex ].health <= 0 )
					{
						cellIndex = ( cellIndex + 1 ) % cells.length;
					}
					
					timer = 256;
					
					this.x = cells[ cellIndex ].x + offsetX;
					this.y = cells[ cellIndex ].y + offsetY;
					
					break;
				}
				
				case 5:
				{
					timer = 1000;
					
					break;
				}
				
				case 6:
				{
					timer = 191;
					
					// Any living cell may fire, not only the one the boss sits on.
					targetCell = RandomUtil.randomBetween( 0, cells.length - 1 );

					while ( cells[ targetCell ].health <= 0 )
					{
						targetCell = ( targetCell + 1 ) % cells.length;
					}
					
					// pathOffsets holds offsets from this.x/this.y, so they must be built while the
					// actor sits at the firing cell. The saved position is put back after
					// spawnWave.
					int x = this.x;
					int y = this.y;
					
					// Fire from the chosen cell, then return to the current position
					this.x = cells[ targetCell ].x + offsetX;
					this.y = cells[ targetCell ].y + offsetY;
					
					if ( aliveCount > 3 )
					{
						unitDef.spawnCount = 1; 
						unitDef.pathOffsets = new int []
						{
							-59560, -74450,
							world.scroll - this.x, RandomUtil.randomBetween( -( this.y - 74450 ), world.worldHFixed - this.y )
						};
					}
					else
					{
						unitDef.spawnCount = 2; 
						unitDef.pathOffsets = new int []
						{
							-59560, -74450, world.hero.x - this.x, world.hero.y - this.y,
							-59560, -74450, world.scroll - this.x, RandomUtil.randomBetween( -( this.y - 74450 ), world.worldHFixed - this.y )
						};
					}
					
					spawnWave();
					
					this.x = x;
					this.y = y;
					
					break;
				}
				
				case 7:
				{
					timer = 256;
					// Hits needed grow as cells fall: 8 with all five cells alive, and 8 + 2 * 3 =
					// 14 with two left.
					countdown = 8 + ( ( cells.length - aliveCount ) << 1 );
					
					break;
				}
				
				case 8:
				{
					// Hold phase: 750 units of rest and 191 of firing alternate until a hit sends
					// the boss to 10.
					timer = 750;
					
					break;
				}
				
				case 9:
				{
					timer = 191;
					
					if ( aliveCount > 3 )
					{
						unitDef.spawnCount = 1; 
						unitDef.pathOffsets = new int []
						{
							-59560, -74450,
							world.scroll - this.x, RandomUtil.randomBetween( -( this.y - 74450 ), world.worldHFixed - this.y )
						};
					}
					else
					{
						unitDef.spawnCount = 2; 
						unitDef.pathOffsets = new int []
						{
							-59560, -74450, world.hero.x - this.x, world.hero.y - this.y,
							-59560, -74450, world.scroll - this.x, RandomUtil.randomBetween( -( this.y - 74450 ), world.worldHFixed - this.y )
						};
					}
					
					spawnWave();
					
					break;
				}
				
				case 10:
				{
					// When this 100-unit recoil ends, update takes one off countdown.
					timer = 100;
					
					break;
				}
				
				case 11:
				{
					timer = 1500;
					
					break;
				}
			}
		}
		else if ( world.level == 4 )
		{
			switch ( state2 )
			{
				case 0:
				{
					// Idles for 1000 to 1500 units before update picks the gun or the beam.
					timer = RandomUtil.randomBetween( 1000, 1500 );
					
					break;
				}
				
				case 1:
				{
					timer = RandomUtil.randomBetween( 1000, 1500 );
					
					// Gun: one shot every 150 units, with spawnOffset 104230. Each shot travels
					// along the boss's row from 148900 to 1191200 units left of it.
					cooldown = 150;
					unitDef.cooldownTime = 150;
					
					unitDef.spawnCount = 1;
					unitDef.spawnOffset = 104230;
					
					unitDef.pathOffsets = new int []
					{
						-148900, 0,
						-1191200, 0
					};
					
					break;
				}
				
				case 2:
				{
					timer = RandomUtil.randomBetween( 1000, 1500 );
					
					// A new beam actor is placed on the boss at z 71472; update keeps its y on the
					// boss's row while charging.
					beam = new Actor( 3, GameCore.unitDefs[ 31 ] );
					
					beam.x = this.x + 11912;
					beam.y = this.y + 40960;
					beam.z = 71472;
					beam.level = world.worldWFixed;
					beam.setState( 0 );
					
					world.addActor( beam );
					
					hasFired = false;
					
					break;
				}
				
				case 3:
				{
					// Moves the beam in front of the boss; after 100 units, update returns to
					// sub-state 0.
					timer = 100;
					
					// The beam actor is moved in front of the boss and sent left along the same
					// row to x -1191200.
					beam.x = this.x - 89340;
					beam.y = this.y + 40960;
					beam.z = 0;
					
					beam.path = new int []
					{
						beam.x, beam.y,
						-1191200, beam.y
					};
					
					beam.setState( 1 );
					
					break;
				}
				
				case 4:
				{
					// pauseTimer 0 lets update choose a move at once. From sub-state 4 on, later
					// waits are only 100 to 200 units.
					pauseTimer = 0;
					
					timer = 200;
					
					break;
				}
				
				case 5:
				{
					pauseTimer = 0;
					
					// 4000 units of debris; paint draws the damaged frame only until the last
					// 1000.
					timer = 4000;
					
					break;
				}
			}
		}
	}
	
	/**
	 * Runs on each update of a death sub-state. Debris spawns when bits 7 and 8 of timer differ
	 * from their value before delta was taken off, about once per 128 units. Example: with delta
	 * 50, going from 1450 to 1400 changes (timer & 0x1ff) >> 7 from 3 to 2.
	 */
	private final void deathStep( int delta )
	{
		if ( timer > 0 )
		{
			if ( ( ( timer + delta ) & 0x1ff ) >> 7 != ( timer & 0x1ff ) >> 7 )
			{
				spawnDebris();
			}
		}
		else
		{
			// After this, update has no branch for state 5, so the boss logic stops.
			setState( 5 );
			
			world.hero.dead = true;
		}
	}
	
	/**
	 * Builds one explosion actor at a random point in the boss's box, shifted 64 * 1024 units (16
	 * pixels) down, and adds it to the world in state 4.
	 */
	private final void spawnDebris()
	{
		Actor debris = new Actor( 0, GameCore.unitDefs[ unitDef.typeIndex ] );
	
		debris.anim = explosion.copy();

		debris.x = RandomUtil.randomBetween( this.x + unitDef.boxLeft, this.x + unitDef.boxRight );
		debris.y = RandomUtil.randomBetween( this.y + unitDef.boxTop + 64 * 1024, this.y + unitDef.boxBottom + 64 * 1024 );
		debris.z = this.z;
		
		// With shadows on, the random row is replaced by a fixed one 8192 units below the boss;
		// without shadows, the debris is offset through altY by 4096 instead.
		if ( world.hasShadows )
		{
			debris.y = this.y + 2048 * 4;
		}
		else
		{
			debris.altY = altY + 1024 * 4;
		}
	
		debris.setState( 4 );
	
		world.addActor( debris );
    }
	
	/**
	 * In state 0 the boss waits for its start condition. In state 1, timer and flashTimer fall by
	 * delta, advance moves the boss along its path, and then the level's sub-state logic runs.
	 */
	public final void update( int delta )
	{
		if ( state == 0 )
		{
			if ( world.level == 1 )
			{
				// Level 1 starts at once, on the first target's x at a fixed row.
				this.x = firstTarget.x;
				this.y = 556886;
				
				setState2( 0 );
				
				setState( 1 );
			}
			else if ( world.level == 2 )
			{
				this.x = 5151940;
				
				this.y = -2978000;
				
				// Level 2 waits until the scroll reaches its maximum, worldWFixed - screenWFixed,
				// before creating its parts and starting the descent.
				if ( world.scroll == world.worldWFixed - world.screenWFixed )
				{
					world.addActor( leftTarget = new Actor( 3, GameCore.unitDefs[ 16 ] ) );
					
					leftTarget.x = this.x;
					leftTarget.y = this.y;
					
					world.addActor( rightTarget = new Actor( 3, GameCore.unitDefs[ 17 ] ) );
					
					rightTarget.x = this.x;
					rightTarget.y = this.y;
					
					// The parts keep the boss's old position until the first state 1 update places
					// them 184636 units above the body.
					this.y = -208460;
					
					setState2( 0 );
					
					setState( 1 );
				}
			}
			else if ( world.level == 3 )
			{
				this.y = -2978000;
				
				if ( world.scroll == world.worldWFixed - world.screenWFixed )
				{
					setState2( 0 );
					
					setState( 1 );
				}
			}
			else if ( world.level == 4 )
			{
				// Level 4 starts one and a half screens before the scroll maximum; pauseTimer 2000
				// delays its first move.
				if ( world.scroll >= world.worldWFixed - ( world.screenWFixed + ( world.screenWFixed >> 1 ) ) )
				{
					pauseTimer = 2000;
					
					setState2( 0 );
					
					setState( 1 );
					
					GameCore.unitDefs[ 31 ].anim.setSequence( 1 );
				}
			}
		}
		else if ( state == 1 )
		{
			timer -= delta;
			flashTimer -= delta;
			
			advance( delta, false );
			
			if ( world.level == 1 )
			{
				if ( state2 == 0
				||	 state2 == 1 )
				{
					// While the view scrolls, the timer is held at 1000 and no
					// transitions run. This keeps the attack cycle paused.
					if ( world.scrolling )
					{
						timer = 1000;
						
						return;
					}
					
					// Fires on the step where timer crosses 400 going down. From 420 with delta
					// 40, timer ends at 380, so 380 <= 400 and 420 > 400.
					if ( timer <= 400
					&&	 timer + delta > 400 )
					{
						spawnWave();
					}
					else if ( timer <= 0 )
					{
						setState2( 0 );
					}
					
					// Checked after the timer step, so a sub-state 0 just entered above is tested
					// in the same update.
					if ( state2 == 0
					&&	 this.x + unitDef.boxLeft > target.x + target.unitDef.boxLeft )
					{
						setState2( 1 );
					}
					else if ( state2 == 1
					&&		  target.health == 0 )
					{
						// Destroying thirdTarget ends the fight with the collapse in state 3;
						// destroying an earlier target moves on to the next one.
						setState2( target == thirdTarget ? 3 : 2 );
					}
				}
				else if ( state2 == 2 )
				{
					// The old target is zeroed and the new one gets its health: 819200 for the
					// second, 1228800 for the third.
					if ( path == null )
					{
						// Advance to next
						if ( target == secondTarget )
						{
							firstTarget.health = 0;
							secondTarget.health = 819200;
						}
						else if ( target == thirdTarget )
						{
							secondTarget.health = 0;
							thirdTarget.health = 1228800;
						}
						
						setState2( 0 );
					}
				}
				else if ( state2 == 3 )
				{
					if ( trunk.path == null )
					{
						setState2( 4 );
					}
				}
				else if ( state2 == 4 )
				{
					deathStep( delta );
				}
			}
			else if ( world.level == 2 )
			{
				leftTarget.x = this.x;
				leftTarget.y = this.y - 184636;
				
				rightTarget.x = this.x;
				rightTarget.y = this.y - 184636;
				
				cooldown -= delta;
				
				// Fires only below row 208460. The interval is whatever cooldownTime the current
				// sub-state set.
				if ( cooldown <= 0
				&&   this.y > 208460 )
				{
					spawnWave();
					
					cooldown = unitDef.cooldownTime;
				}
				
				// Cycle: 0 descends, 2 pauses, 1 rises, and back to 0, until the right part falls.
				// Then 3 waits 500 units, 4 and 5 alternate, and 6 is death.
				if ( state2 == 0 )
				{
					if ( path == null )
					{
						setState2( 2 );
					}
				}
				else if ( state2 == 1 )
				{
					if ( path == null )
					{
						setState2( 0 );
					}
				}
				else if ( state2 == 2 )
				{
					if ( timer <= 0 )
					{
						setState2( 1 );
					}
				}
				else if ( state2 == 3 )
				{
					if ( timer <= 0 )
					{
						setState2( 4 );
					}
				}
				else if ( state2 == 4 )
				{
					if ( timer <= 0 )
					{
						setState2( 5 );
					}
				}
				else if ( state2 == 5 )
				{
					if ( timer <= 0 )
					{
						setState2( 4 );
					}
				}
				else if ( state2 == 6 )
				{
					deathStep( delta );
				}
			}
			else if ( world.level == 3 )
			{
				// Level 3 changes sub-state here only on timer expiry. The sequence is 0 rise, 1
				// and 2 wait and fire, 3 sink, 4 to 6 the multi-cell phase, 7 to 10 the hold on
				// one cell, and 11 death.
				if ( state2 == 0 )
				{
					if ( timer <= 0 )
					{
						setState2( 1 );
					}
				}
				else if ( state2 == 1 )
				{
					if ( timer <= 0 )
					{
						setState2( 2 );
					}
				}
				else if ( state2 == 2 )
				{
					if ( timer <= 0 )
					{
						setState2( 1 );
					}
				}
				else if ( state2 == 3 )
				{
					if ( timer <= 0 )
					{
						setState2( 4 );
					}
				}
				else if ( state2 == 4 )
				{
					if ( timer <= 0 )
					{
						setState2( 5 );
					}
				}
				else if ( state2 == 5 )
				{
					if ( timer <= 0 )
					{
						setState2( 6 );
					}
				}
				else if ( state2 == 6 )
				{
					if ( timer <= 0 )
					{
						setState2( 5 );
					}
				}
				else if ( state2 == 7 )
				{
					if ( timer <= 0 )
					{
						setState2( 8 );
					}
				}
				else if ( state2 == 8 )
				{
					if ( timer <= 0 )
					{
						setState2( 9 );
					}
				}
				else if ( state2 == 9 )
				{
					if ( timer <= 0 )
					{
						setState2( 8 );
					}
				}
				else if ( state2 == 10 )
				{
					if ( timer <= 0 )
					{
						// countdown counts passes through 10; with all five cells alive, the
						// eighth recoil to expire destroys the cell the boss sits on.
						countdown--;
						
						if ( countdown == 0 )
						{
							// Destroy the current cell
							cells[ cellIndex ].health = 0;
							cells[ cellIndex ].setState( 4 );
							
							// The next round starts from sub-state 0 on another living cell, or
							// the death phase begins when none remain.
							aliveCount--;
							
							if ( aliveCount > 0 )
							{
								setState2( 0 );
							}
							else
							{
								setState2( 11 );
							}
						}
						else
						{
							setState2( 9 );
						}
					}
				}
				else if ( state2 == 11 )
				{
					deathStep( delta );
				}
			}
			else if ( world.level == 4 )
			{
				// Once no path is active and pauseTimer runs out, a vertical move of 119120 to
				// 357360 units is chosen and clamped to rows 357360 to 684940. From y 500000, a
				// move of +300000 is clamped to 684940.
				if ( path == null )
				{
					pauseTimer -= delta;
					if ( pauseTimer <= 0 )
					{
						if ( this.state2 < 4 )
						{
							pauseTimer = RandomUtil.randomBetween( 500, 1500 );
						}
						else
						{
							pauseTimer = RandomUtil.randomBetween( 100, 200 );
						}
						
						// The low six bits of a random int below 32 give a positive step, so each
						// direction has even odds.
						int newY = this.y + RandomUtil.randomBetween( 119120, 357360 ) * ( ( RandomUtil.random.nextInt() & 0x3f ) < 32 ? 1 : -1 );
						if ( newY < 357360 )
						{
							newY = 357360;
						}
						else if ( newY > 684940 )
						{
							newY = 684940;
						}
						
						// If clamping leaves the row unchanged, no path is made and the next pause
						// is already running.
						if ( newY != this.y )
						{
							path = new int [] {
							
								this.x, this.y,
								this.x, newY
							};
						}
					}
				}
			
				if ( state2 == 0 )
				{
					if ( timer <= 0 )
					{
						// Picks the gun in 10 of 16 cases and the beam otherwise.
						if ( ( RandomUtil.random.nextInt() & 0xf ) < 10 )
						{
							setState2( 1 );
						}
						else
						{
							setState2( 2 );
						}
					}
				}
				else if ( state2 == 1 )
				{
					// cooldown was preloaded to 150 on entry, so the first shot comes after 150
					// units.
					cooldown -= delta;
					
					if ( cooldown <= 0 )
					{
						cooldown = unitDef.cooldownTime;
						
						spawnWave();
					}
					
					if ( timer <= 0 )
					{
						setState2( 0 );
					}
				}
				else if ( state2 == 2 )
				{
					if ( beam != null )
					{
						beam.y = this.y + 40960;
					}
					
					if ( beam != null )
					{
						// Once the beam actor leaves state 0, the boss loses 40 * 1024 health a
						// single time. hasFired blocks repeats. The return skips the timer check
						// so state 3 is not entered in the same step.
						if ( beam.state != 0
						&&   hasFired == false )
						{
							hasFired = true;
							
							health = health - 40 * 1024;
						
							pauseTimer = 0;
							
							setState2( health > 0 ? 4 : 5 );
							
							return;
						}
					}
					
					// Without beam damage, the charge ends on timer expiry and the beam is sent in
					// sub-state 3.
					if ( timer <= 0 )
					{
						setState2( 3 );
					}
				}
				else if ( state2 == 3 )
				{
					if ( timer <= 0 )
					{
						setState2( 0 );
					}
				}
				else if ( state2 == 4 )
				{
					if ( timer <= 0 )
					{
						setState2( 1 );
					}
				}
				else if ( state2 == 5 )
				{
					deathStep( delta );
				}
			}
		}
	}
	
	/**
	 * Converts the fixed-point position to pixels by shifting 12 bits and subtracting the view; y
	 * is raised by z and moved down 1. Each level then picks regions of unitDef.sheet from state2
	 * and timer.
	 */
	public final void paint( Graphics g )
	{
		int x = ( this.x >> 12 ) - world.viewX;
		int y = ( ( this.y - this.z ) >> 12 ) - world.viewY + 1;

		if ( world.level == 1 )
		{
			if ( state2 == 0
			||	 state2 == 1 )
			{
				// Level 1 frames follow timer. At 750 and above, two idle regions alternate every
				// 256 elapsed units. 700 to 749 uses the region at 96, 400 to 699 adds the doorDef
				// sprite, and below 400 come the two frames that start with the volley.
				if ( timer >= 400 )
				{
					if ( timer >= 750 )
					{
						GameCanvas.drawRegion( g, unitDef.sheet, ( GameCanvas.getElapsed() & 0x1ff ) < 256 ? 0 : 48, 0, 48, 40, x, y,
											   Graphics.HCENTER | Graphics.BOTTOM );
					}
					else if ( timer >= 700 )
					{
						GameCanvas.drawRegion( g, unitDef.sheet, 96, 0, 47, 40, x + 5, y,
											   Graphics.HCENTER | Graphics.BOTTOM );
					}
					else
					{
						GameCore doorDef = GameCore.unitDefs[ 21 ];
					
						GameCanvas.drawRegion( g, unitDef.sheet, 143, 0, 58, 40, x + 13, y,
											   Graphics.HCENTER | Graphics.BOTTOM );
						
						GameCanvas.drawRegion( g, doorDef.sheet,
											   doorDef.srcX, doorDef.srcY,
											   doorDef.srcW, doorDef.srcH,
											   x + 33, y - 9,
						   					   Graphics.HCENTER | Graphics.BOTTOM );
					}
				}
				else
				{
					if ( timer >= 350 )
					{
						GameCanvas.drawRegion( g, unitDef.sheet, 201, 0, 32, 40, x - 2, y,
											   Graphics.HCENTER | Graphics.BOTTOM );
					}
					else
					{
						GameCanvas.drawRegion( g, unitDef.sheet, 233, 0, 50, 40, x - 12, y,
											   Graphics.HCENTER | Graphics.BOTTOM );
					}
				}
			}
			else if ( state2 == 2
			||		  state2 == 3 )
			{
				// Mirrored when velX is positive, with the anchor moved from 14 pixels left to 7
				// pixels right.
				int side = velX <= 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;
			
				GameCanvas.drawRegionTransformed( g, unitDef.sheet, 283, 0, 66, 40, side, x + ( side == Sprite.TRANS_NONE ? -14 : 7 ), y,
									   Graphics.HCENTER | Graphics.BOTTOM );
			}
		}
		else if ( world.level == 2
		&&		  state != 0 )
		{
			// Each side part is a strip drawn only while it has health, in its flash variant while
			// flashTimer is above 0.
			if ( rightTarget.health > 0 )
			{
				if ( flashTimer > 0 )
				{
					GameCanvas.drawRegion( g, unitDef.sheet, 13, 0, 3, 102, x, y - 44, Graphics.HCENTER | Graphics.BOTTOM );
				}
				else
				{
					GameCanvas.drawRegion( g, unitDef.sheet, 10, 0, 3, 102, x, y - 44, Graphics.HCENTER | Graphics.BOTTOM );
				}
			}
			
			if ( leftTarget.health > 0 )
			{
				if ( flashTimer > 0 )
				{
					GameCanvas.drawRegion( g, unitDef.sheet, 4, 0, 6, 102, x, y - 44, Graphics.HCENTER | Graphics.BOTTOM );
				}
				else
				{
					GameCanvas.drawRegion( g, unitDef.sheet, 0, 0, 4, 102, x, y - 44, Graphics.HCENTER | Graphics.BOTTOM );
				}
			}
			
			// Normal body frames appear in sub-states 0 to 3 or when not flashing. While cooldown
			// is still at least cooldownTime - 100, the second frame is used: with cooldownTime
			// 750, that covers cooldown from 750 down to 650.
			if ( health != 0
			&&	 ( state2 <= 3
			||	   flashTimer <= 0 ) )
			{
				if ( cooldown < unitDef.cooldownTime - 100 )
				{
					GameCanvas.drawRegion( g, unitDef.sheet, 16, 0, 44, 48, x, y, Graphics.HCENTER | Graphics.BOTTOM );
					
					if ( ( GameCanvas.getElapsed() & 0x3ff ) < 512 )
					{
						GameCanvas.drawRegion( g, unitDef.sheet, 96, 69, 37, 28, x - 17, y - 33, Graphics.TOP | Graphics.LEFT );
					}
				}
				else
				{
					GameCanvas.drawRegion( g, unitDef.sheet, 16, 48, 44, 48, x, y, Graphics.HCENTER | Graphics.BOTTOM );
				}
			}
			else
			{
				// Shown when the body is dead, or flashing from a hit in sub-states 4 and 5.
				GameCanvas.drawRegion( g, unitDef.sheet, 60, 0, 44, 48, x, y, Graphics.HCENTER | Graphics.BOTTOM );
			}
			
			if ( health > 0 )
			{
				// Sub-state 5, and flashes after sub-state 3, use the larger region at 104, 0.
				if ( state2 != 5
				&&	 ( state2 <= 3
				||	   flashTimer <= 0 ) )
				{
					GameCanvas.drawRegion( g, unitDef.sheet, 60, 48, 36, 54, x - 28, y - 49, Graphics.TOP | Graphics.LEFT );
				}
				else
				{
					GameCanvas.drawRegion( g, unitDef.sheet, 104, 0, 41, 69, x - 28, y - 56, Graphics.TOP | Graphics.LEFT );
				}
				
				if ( cooldown >= unitDef.cooldownTime - 100 )
				{
					GameCanvas.drawRegion( g, unitDef.sheet, 16, 97, 16, 5, x - 28, y - 30, Graphics.TOP | Graphics.LEFT );
					GameCanvas.drawRegion( g, unitDef.sheet, 16, 97, 16, 5, x - 28, y - 18, Graphics.TOP | Graphics.LEFT );
				}
			}
		}
		else if ( world.level == 3 )
		{
			if ( state2 == 0
             ||   state2 == 1
             ||   state2 == 8 )
            {
				int cellH = 0;
				
				if ( state2 == 0 )
				{
					// cellH grows from 0 to 44 rows as timer falls from 256. At timer 128 it is
					// (128 * 44) >> 8 = 22, taken from the bottom rows of the region at x 155.
					cellH = ( 256 - timer ) * 44 >> 8;
				}
				else
				{
					cellH = 44;
				}
				
				if ( cellH > 0 )
				{
					if ( cellH == 44 )
					{
						// The full-height frame alternates between x 0 and 31 every 256 elapsed
						// units.
						GameCanvas.drawRegion( g, unitDef.sheet, 31 * ( ( GameCanvas.getElapsed() & 0x1ff ) >> 8 ), 0, 31, 44, x, y, Graphics.HCENTER | Graphics.BOTTOM );
					}
					else
					{
						GameCanvas.drawRegion( g, unitDef.sheet, 155, ( 44 - ( cellH ) ), 31, cellH, x, y, Graphics.HCENTER | Graphics.BOTTOM );
					}
				}
            }
			else if ( state2 == 2
			     ||   state2 == 9 )
			{
				// Frame at x 62 until timer drops below 90, then x 93.
				GameCanvas.drawRegion( g, unitDef.sheet, 31 * ( timer >= 90 ? 2 : 3 ), 0, 31, 44, x, y, Graphics.HCENTER | Graphics.BOTTOM );
			}
			else if ( state2 == 3 )
			{
				// Full height until timer reaches 256, then 44 * timer >> 8 rows, down to 0 at the
				// end.
				int cellH = timer <= 256 ? 44 * timer >> 8 : 44;

				if ( cellH > 0 )
				{
					GameCanvas.drawRegion( g, unitDef.sheet, 155, 44 - cellH, 31, cellH, x, y, Graphics.HCENTER | Graphics.BOTTOM );
				}
			}
			else if ( state2 == 4
			     ||   state2 == 5
			     ||   state2 == 6
			     ||   state2 == 7 )
			{
				int cellH = 0;
				
				if ( state2 == 4 )
				{
					cellH = 44 * ( 256 - timer ) >> 8;
				}
				else if ( state2 == 5 )
				{
					cellH = 44;
				}
				else if ( state2 == 6 )
				{
					cellH = 44;
				}
				else if ( state2 == 7 )
				{
					cellH = 44 * timer >> 8;
				}
				
				if ( cellH > 0 )
				{
					// Draws every living cell at its own position plus offsetX and offsetY,
					// overwriting x and y. Sub-state 7 keeps the cellIndex cell full while the
					// rest shrink, and 6 gives targetCell the firing frames.
					for ( int i = 0; i < cells.length; ++i )
					{
						Actor cell = cells[ i ];
						
						if ( cell.health > 0 )
						{
							x = ( ( cell.x + offsetX ) >> 12 ) - world.viewX;
							y = ( ( cell.y + offsetY ) >> 12 ) - world.viewY + 1;
							
							if ( state2 == 7 )
							{
								if ( cellIndex == i )
								{
									GameCanvas.drawRegion( g, unitDef.sheet, 31 * ( ( GameCanvas.getElapsed() & 0x1ff ) >> 8 ), 0, 31, 44, x, y, Graphics.HCENTER | Graphics.BOTTOM );
								}
								else
								{
									GameCanvas.drawRegion( g, unitDef.sheet, 155, 44 - cellH, 31, cellH, x, y, Graphics.HCENTER | Graphics.BOTTOM );
								}
							}
							else if ( state2 == 6 )
							{
								if ( targetCell == i )
								{
									GameCanvas.drawRegion( g, unitDef.sheet, 31 * ( timer >= 90 ? 2 : 3 ), 0, 31, 44, x, y, Graphics.HCENTER | Graphics.BOTTOM );
								}
								else if ( cellH != 44 )
								{
									GameCanvas.drawRegion( g, unitDef.sheet, 155, 44 - cellH, 31, cellH, x, y, Graphics.HCENTER | Graphics.BOTTOM );
								}
								else
								{
									GameCanvas.drawRegion( g, unitDef.sheet, 31 * ( ( GameCanvas.getElapsed() & 0x1ff ) >> 8 ), 0, 31, 44, x, y, Graphics.HCENTER | Graphics.BOTTOM );
								}
							}
							else
							{
								if ( cellH != 44 )
								{
									GameCanvas.drawRegion( g, unitDef.sheet, 155, 44 - cellH, 31, cellH, x, y, Graphics.HCENTER | Graphics.BOTTOM );
								}
								else
								{
									GameCanvas.drawRegion( g, unitDef.sheet, 31 * ( ( GameCanvas.getElapsed() & 0x1ff ) >> 8 ), 0, 31, 44, x, y, Graphics.HCENTER | Graphics.BOTTOM );
								}
							}
						}
					}
				}
			}
			else if ( state2 == 10 )
			{
				// Recoil frame for sub-state 10; sub-state 11 draws nothing here.
				GameCanvas.drawRegion( g, unitDef.sheet, 124, 0, 31, 44, x, y, Graphics.HCENTER | Graphics.BOTTOM );
			}
    	}
		else if ( world.level == 4 )
		{
			// The level 4 body bobs by one pixel, switching every 128 elapsed units.
			y += ( GameCanvas.getElapsed() & 0xff ) >> 7;
		
			if ( state2 < 4 )
			{
				GameCanvas.drawRegion( g, unitDef.sheet, 0, 0, 60, 36, x - 29, y - 30, Graphics.TOP | Graphics.LEFT );
				
				// Blinking overlay
				if ( ( GameCanvas.getElapsed() & 0x7f ) < 0x40 )
				{
					GameCanvas.drawRegion( g, unitDef.sheet, 84, 0, 18, 18, x + 12, y - 12, Graphics.TOP | Graphics.LEFT );
				}
				
				GameCanvas.drawRegion( g, unitDef.sheet, 86, ( GameCanvas.getElapsed() & 0xff ) < 0x80 ? 57 : 67, 11, 10, x - 34, y - 31, Graphics.TOP | Graphics.LEFT );
			}
			
			if ( state2 == 0 )
			{
				GameCanvas.drawRegion( g, unitDef.sheet, 60, 22, 23, 21, x - 13, y - 37, Graphics.TOP | Graphics.LEFT );
			}
			else if ( state2 == 1 )
			{
				GameCanvas.drawRegion( g, unitDef.sheet, 60, 57, 26, 16, x - 15, y - 37, Graphics.TOP | Graphics.LEFT );
				
				// The gun region moves from row 0 to row 11 for the 50 units after each shot.
				GameCanvas.drawRegion( g, unitDef.sheet, 60, cooldown < unitDef.cooldownTime - 50 ? 0 : 11, 24, 11, x - 38, y - 34, Graphics.TOP | Graphics.LEFT );
			}
			else if ( state2 == 2 )
			{
				GameCore beamDef = GameCore.unitDefs[ 31 ];
				
				// The animation of unitDefs[31] is drawn on the boss while charging.
				beamDef.anim.draw( g, x, y - 20, Graphics.TOP | Graphics.LEFT );
				
				GameCanvas.drawRegion( g, unitDef.sheet, 84, 20, 22, 23, x - 13, y - 31, Graphics.TOP | Graphics.LEFT );
			}
			else if ( state2 == 3 )
			{
				GameCanvas.drawRegion( g, unitDef.sheet, 60, 43, 23, 14, x - 15, y - 32, Graphics.TOP | Graphics.LEFT );
				
				GameCanvas.drawRegion( g, unitDef.sheet, 83, 43, 16, 14, x - 24, y - 18, Graphics.TOP | Graphics.LEFT );
			}
			else if ( state2 == 4
				 ||   ( state2 == 5
                 &&     timer > 1000 ) )
			{
				// Damaged frame in sub-state 4 and for the first 3000 units of the 4000-unit
				// death; nothing is drawn in the last 1000.
				GameCanvas.drawRegion( g, unitDef.sheet, 0, 36, 59, 41, x - 28, y - 36, Graphics.TOP | Graphics.LEFT );
			}
    	}
	}
	
	/**
	 * Level 4 draws no shadow. Other levels call the inherited shadow with 1 in place of offsetY,
	 * except in sub-state 4 once timer is 1000 or less.
	 */
	public final void paintShadow( Graphics g, int offsetY )
	{
		if ( world.level != 4 )
		{
			if ( state2 != 4
			||	 timer > 1000 )
			{
				super.paintShadow( g, 1 );
			}
		}
	}

}
