package com.renrelix.sospded2yyy;

/**
 * Places the NPCs for one stage. activeScene and map are shared static state; only stages 7 and 13
 * read map, and they need it to be set.
 */
public class BattleScreen implements Runnable {
	public static Menu activeScene = null;
	public static Creature map = null;
	
	
	/**
	 * Each stage number picks a fixed list of spawns. Stages 7 and 13 share one setup, as do 11
	 * and 17. Any stage number without a case spawns nothing and does not throw.
	 */
	public final void placeStage(int stage) {
		// -1 means "no stage". The switch has no default branch, so -1 would also fall through
		// doing nothing. The early return just makes that explicit.
		if(stage==-1) return;
		switch (stage) {
			// Argument order follows the random branch below: first a kind code, then the map
			// column, the map row, two cell indices from 0 to 7 inside that map square, then a
			// direction and a flag. Every fixed call here passes false as the flag.
			case 0:
			// Spawns happen in the order listed. If anything later depends on spawn order,
			// reordering these lines changes it.
			Npc.spawnWithDirection(51, 0, 0, 2, 5, 0, false);
			Npc.spawnWithDirection(51, 0, 0, 6, 5, 0, false);
			
			Npc.spawnWithDirection(51, 0, 0, 1, 7, 3, false);
			Npc.spawnWithDirection(51, 0, 1, 1, 2, 3, false);
			Npc.spawnWithDirection(51, 0, 1, 1, 6, 1, false);
			
			Npc.spawnWithDirection(51, 0, 1, 6, 1, 3, false);
			
			Npc.spawnWithDirection(51, 1, 0, 1, 4, 2, false);
			Npc.spawnWithDirection(51, 1, 0, 5, 4, 3, false);
			Npc.spawnWithDirection(51, 1, 0, 1, 1, 2, false);
			Npc.spawnWithDirection(51, 1, 0, 5, 1, 3, false);
			
			Npc.spawnWithDirection(52, 1, 1, 3, 6, 1, false);
			
			Npc.spawnWithDirection(52, 1, 1, 6, 6, 0, false);
				break;
				
			// This stage places every NPC with the same kind code, except the last two, which use
			// a different code. Each block fills one map square, and some layouts repeat across
			// squares with only the map column and row changed.
			case 6:
			Npc.spawnWithDirection(51, 2, 3, 1, 6, 0, false);			
			// Directions in the fixed lists reach 4. The random branch below only produces 0 to 2.
			Npc.spawnWithDirection(51, 2, 3, 6, 3, 4, false);
			Npc.spawnWithDirection(51, 2, 3, 2, 2, 2, false);

			Npc.spawnWithDirection(51, 3, 3, 2, 1, 2, false);
			Npc.spawnWithDirection(51, 3, 3, 6, 4, 3, false);
			Npc.spawnWithDirection(51, 3, 3, 5, 2, 1, false);
			Npc.spawnWithDirection(51, 3, 3, 3, 5, 0, false);
			
			Npc.spawnWithDirection(51, 7, 3, 1, 1, 1, false);
			Npc.spawnWithDirection(51, 7, 3, 6, 3, 0, false);
			Npc.spawnWithDirection(51, 7, 3, 1, 6, 3, false);
			Npc.spawnWithDirection(51, 7, 3, 4, 3, 4, false);
			Npc.spawnWithDirection(51, 7, 2, 2, 3, 2, false);
			Npc.spawnWithDirection(51, 7, 2, 4, 3, 1, false);
			Npc.spawnWithDirection(51, 7, 2, 6, 5, 1, false);
			Npc.spawnWithDirection(51, 7, 2, 1, 3, 0, false);
			
			Npc.spawnWithDirection(51, 2, 2, 1, 3, 0, false);
			Npc.spawnWithDirection(51, 2, 2, 6, 3, 1, false);
			Npc.spawnWithDirection(51, 2, 2, 3, 7, 0, false);
			
			Npc.spawnWithDirection(51, 2, 2, 7, 7, 2, false);
			
			Npc.spawnWithDirection(51, 6, 1, 1, 7, 3, false);
			Npc.spawnWithDirection(51, 6, 1, 2, 2, 2, false);
			Npc.spawnWithDirection(51, 6, 1, 6, 5, 1, false);

			Npc.spawnWithDirection(51, 2, 4, 1, 6, 0, false);
			Npc.spawnWithDirection(51, 2, 4, 3, 2, 3, false);
			Npc.spawnWithDirection(51, 2, 4, 0, 5, 4, false);
			Npc.spawnWithDirection(51, 2, 4, 4, 5, 1, false);

			Npc.spawnWithDirection(51, 6, 4, 4, 4, 2, false);
			Npc.spawnWithDirection(51, 6, 4, 5, 1, 0, false);
			Npc.spawnWithDirection(51, 6, 4, 1, 3, 4, false);
			Npc.spawnWithDirection(51, 6, 4, 7, 2, 0, false);
			
			Npc.spawnWithDirection(51, 1, 3, 3, 3, 1, false);
			Npc.spawnWithDirection(51, 1, 3, 7, 4, 2, false);
			Npc.spawnWithDirection(51, 1, 3, 1, 6, 0, false);
			Npc.spawnWithDirection(51, 1, 3, 0, 3, 4, false);
		
			Npc.spawnWithDirection(51, 10, 3, 1, 6, 1, false);
		
			Npc.spawnWithDirection(51, 10, 3, 5, 4, 2, false);

			Npc.spawnWithDirection(51, 5, 2, 6, 6, 3, false);
			Npc.spawnWithDirection(51, 5, 2, 2, 4, 0, false);
			Npc.spawnWithDirection(51, 5, 2, 4, 5, 0, false);
			
			Npc.spawnWithDirection(51, 0, 3, 6, 2, 3, false);
			Npc.spawnWithDirection(51, 0, 3, 4, 3, 4, false);
			Npc.spawnWithDirection(51, 0, 3, 2, 6, 1, false);
			
			Npc.spawnWithDirection(51, 4, 3, 3, 3, 1, false);
			Npc.spawnWithDirection(51, 4, 3, 7, 4, 2, false);
			Npc.spawnWithDirection(51, 4, 3, 1, 6, 0, false);
			Npc.spawnWithDirection(51, 4, 3, 0, 3, 4, false);

			Npc.spawnWithDirection(51, 9, 3, 3, 3, 1, false);
			Npc.spawnWithDirection(51, 9, 3, 7, 4, 2, false);
			Npc.spawnWithDirection(51, 9, 3, 1, 6, 0, false);
			Npc.spawnWithDirection(51, 9, 3, 0, 3, 4, false);
			
			Npc.spawnWithDirection(51, 3, 2, 1, 3, 0, false);
			Npc.spawnWithDirection(51, 3, 2, 6, 3, 1, false);
			Npc.spawnWithDirection(51, 3, 2, 3, 7, 0, false);
			
			Npc.spawnWithDirection(51, 3, 2, 7, 7, 2, false);
			
			Npc.spawnWithDirection(51, 6, 2, 1, 6, 0, false);
			Npc.spawnWithDirection(51, 6, 2, 6, 3, 4, false);			
			Npc.spawnWithDirection(51, 6, 2, 2, 2, 2, false);
						
			Npc.spawnWithDirection(51, 3, 4, 1, 6, 0, false);			
			Npc.spawnWithDirection(51, 3, 4, 3, 2, 3, false);
			Npc.spawnWithDirection(51, 3, 4, 0, 5, 4, false);
			Npc.spawnWithDirection(51, 3, 4, 4, 5, 1, false);
			
			Npc.spawnWithDirection(51, 5, 1, 1, 3, 0, false);
			Npc.spawnWithDirection(51, 5, 1, 6, 3, 1, false);
			Npc.spawnWithDirection(51, 5, 1, 3, 7, 0, false);		
			
			Npc.spawnWithDirection(51, 5, 1, 7, 7, 2, false);		
			
			Npc.spawnWithDirection(51, 5, 3, 2, 1, 2, false);
			Npc.spawnWithDirection(51, 5, 3, 6, 4, 3, false);
			Npc.spawnWithDirection(51, 5, 3, 5, 2, 1, false);
			Npc.spawnWithDirection(51, 5, 3, 3, 5, 0, false);
			
			Npc.spawnWithDirection(51, 5, 4, 1, 6, 0, false);			
			Npc.spawnWithDirection(51, 5, 4, 3, 2, 3, false);
			Npc.spawnWithDirection(51, 5, 4, 0, 5, 4, false);
			Npc.spawnWithDirection(51, 5, 4, 4, 5, 1, false);
			
			Npc.spawnWithDirection(51, 8, 1, 1, 3, 0, false);
			Npc.spawnWithDirection(51, 8, 1, 6, 3, 1, false);
			Npc.spawnWithDirection(51, 8, 1, 3, 7, 0, false);
			
			Npc.spawnWithDirection(51, 8, 1, 7, 7, 2, false);

			Npc.spawnWithDirection(51, 8, 2, 6, 6, 3, false);
			Npc.spawnWithDirection(51, 8, 2, 2, 4, 0, false);
			Npc.spawnWithDirection(51, 8, 2, 4, 5, 0, false);

			Npc.spawnWithDirection(51, 6, 3, 2, 1, 2, false);
			Npc.spawnWithDirection(51, 6, 3, 6, 4, 3, false);
			Npc.spawnWithDirection(51, 6, 3, 5, 2, 1, false);
			Npc.spawnWithDirection(51, 6, 3, 3, 5, 0, false);
			
			Npc.spawnWithDirection(51, 8, 4, 1, 6, 0, false);
			Npc.spawnWithDirection(51, 8, 4, 3, 2, 3, false);
			Npc.spawnWithDirection(51, 8, 4, 0, 5, 4, false);
			Npc.spawnWithDirection(51, 8, 4, 5, 6, 1, false);
			Npc.spawnWithDirection(51, 7, 1, 1, 7, 3, false);
			Npc.spawnWithDirection(51, 7, 1, 2, 2, 2, false);
			Npc.spawnWithDirection(51, 7, 1, 6, 5, 1, false);

			Npc.spawnWithDirection(51, 7, 4, 4, 4, 2, false);
			Npc.spawnWithDirection(51, 7, 4, 5, 1, 0, false);
			Npc.spawnWithDirection(51, 7, 4, 1, 3, 4, false);
			Npc.spawnWithDirection(51, 7, 4, 7, 2, 0, false);			
			
			Npc.spawnWithDirection(51, 8, 3, 2, 1, 2, false);
			Npc.spawnWithDirection(51, 8, 3, 6, 4, 3, false);
			Npc.spawnWithDirection(51, 8, 3, 5, 2, 1, false);
			Npc.spawnWithDirection(51, 8, 3, 3, 5, 0, false);
			// These last two use a different kind code from the rest of this stage and sit in the
			// same map square as the spawns above.
			Npc.spawnWithDirection(52, 10, 3, 2, 1, 1, false);
			Npc.spawnWithDirection(52, 10, 3, 4, 1, 0, false);
			break;

			// Stages 7 and 13 share a random layout instead of a fixed list, so each call can
			// produce a different set of spawns.
			case 7:
			case 13:
			// Randomly spawn on tiles of types 3-5 and 11-14
			for(int i = 0; i < map.height; i++)for(int j=0; j<map.width; j++) 
							 for(int ky=0; ky<8; ky++) for(int kx=0; kx<8; kx++)	{
								 // getTile is called with column first, then row, then the two
								 // cell indices. Swapping i and j here would read a different
								 // square, or go out of range if the map is not square.
								 int tile = map.getTile(j, i, ky, kx);
								 // Both ranges are inclusive: 3 to 5 and 11 to 14. && binds
								 // tighter than ||, so this reads as (3..5) or (11..14) without
								 // extra parentheses.
								 if( tile >= 3 && tile <= 5 || tile >= 11 && tile <= 14) {

									// A fresh roll is made for every matching tile. It both
									// decides whether to spawn and picks the direction.
									int whichDir = RandomUtil.randomInt(0,99);
									// Only rolls above 90 spawn, so most matching tiles stay
									// empty. Because the same roll is reused, the direction comes
									// from 91 to 99 modulo 3. For example 91 gives 1, 92 gives 2,
									// and 93 gives 0, so each direction 0 to 2 comes up about
									// equally.
									if(whichDir > 90)	
										Npc.spawnWithDirection(125, j, i, ky, kx, whichDir%3, false);
									
								 }
							 }
							
			
			// The random branch has its own break. Without it, control would fall into stage 8 and
			// add its fixed list on top.
			break;
			
			// Stage 8 uses one kind code for every spawn and spreads across map columns 0 to 5 and
			// rows 0 to 4.
			case 8:
			Npc.spawnWithDirection(54, 0, 1, 1, 7, 0, false);
			Npc.spawnWithDirection(54, 0, 1, 7, 2, 1, false);
			
			Npc.spawnWithDirection(54, 0, 0, 0, 1, 0, false);
			Npc.spawnWithDirection(54, 0, 0, 1, 1, 2, false);
			Npc.spawnWithDirection(54, 0, 0, 7, 6, 1, false);
			
			Npc.spawnWithDirection(54, 1, 0, 0, 7, 3, false);
			Npc.spawnWithDirection(54, 1, 0, 4, 7, 3, false);
			Npc.spawnWithDirection(54, 1, 0, 0, 0, 2, false);
			Npc.spawnWithDirection(54, 1, 0, 7, 2, 1, false);
			
			Npc.spawnWithDirection(54, 2, 0, 6, 1, 3, false);
			Npc.spawnWithDirection(54, 2, 0, 6, 2, 2, false);
			Npc.spawnWithDirection(54, 2, 0, 0, 7, 1, false); 

			Npc.spawnWithDirection(54, 2, 1, 0, 7, 2, false);
			Npc.spawnWithDirection(54, 2, 1, 1, 0, 1, false);  
			Npc.spawnWithDirection(54, 2, 1, 6, 7, 0, false); 
			Npc.spawnWithDirection(54, 2, 1, 6, 1, 0, false); 

			Npc.spawnWithDirection(54, 2, 2, 1, 1, 1, false);
			Npc.spawnWithDirection(54, 2, 2, 2, 3, 0, false);
			Npc.spawnWithDirection(54, 2, 2, 2, 5, 2, false);
			Npc.spawnWithDirection(54, 2, 2, 7, 4, 1, false);
			Npc.spawnWithDirection(54, 2, 2, 5, 6, 0, false);
			Npc.spawnWithDirection(54, 2, 2, 7, 0, 3, false);
			
			Npc.spawnWithDirection(54, 3, 1, 5, 2, 1, false);
			Npc.spawnWithDirection(54, 3, 1, 7, 2, 2, false);
			Npc.spawnWithDirection(54, 3, 1, 1, 1, 0, false);
			
			Npc.spawnWithDirection(54, 3, 2, 6, 2, 1, false);
			Npc.spawnWithDirection(54, 3, 2, 6, 0, 3, false);
			
			
			Npc.spawnWithDirection(54, 3, 3, 5, 7, 0, false);
			Npc.spawnWithDirection(54, 3, 3, 6, 3, 1, false);
			Npc.spawnWithDirection(54, 3, 3, 0, 6, 2, false);
			Npc.spawnWithDirection(54, 3, 3, 7, 1, 3, false);

			Npc.spawnWithDirection(54, 2, 3, 5, 7, 0, false);
			Npc.spawnWithDirection(54, 2, 3, 4, 7, 1, false);

			Npc.spawnWithDirection(54, 4, 3, 1, 6, 0, false);
			Npc.spawnWithDirection(54, 4, 3, 0, 4, 2, false);
			Npc.spawnWithDirection(54, 4, 3, 5, 6, 1, false);
			Npc.spawnWithDirection(54, 4, 3, 6, 3, 0, false);
			
			Npc.spawnWithDirection(54, 5, 3, 0, 1, 3, false);
			Npc.spawnWithDirection(54, 5, 3, 7, 1, 3, false);
			
			Npc.spawnWithDirection(54, 5, 4, 0, 6, 1, false);
			
			
			Npc.spawnWithDirection(54, 4, 1, 6, 1, 2, false);
			Npc.spawnWithDirection(54, 4, 1, 7, 2, 0, false);
			Npc.spawnWithDirection(54, 4, 1, 2, 1, 0, false);
			Npc.spawnWithDirection(54, 4, 1, 1, 1, 1, false);
			Npc.spawnWithDirection(54, 4, 1, 2, 0, 0, false);
			
			Npc.spawnWithDirection(54, 4, 2, 5, 1, 3, false);
			Npc.spawnWithDirection(54, 4, 2, 6, 1, 2, false);
			Npc.spawnWithDirection(54, 4, 2, 5, 0, 3, false);
			Npc.spawnWithDirection(54, 4, 2, 2, 7, 0, false);
			Npc.spawnWithDirection(54, 4, 2, 3, 7, 3, false);
			
			
			Npc.spawnWithDirection(54, 3, 0, 1, 1, 3, false);
			Npc.spawnWithDirection(54, 3, 0, 0, 2, 1, false);
			Npc.spawnWithDirection(54, 3, 0, 0, 7, 2, false);
			Npc.spawnWithDirection(54, 4, 0, 1, 0, 3, false);
			Npc.spawnWithDirection(54, 4, 0, 7, 3, 0, false);

			Npc.spawnWithDirection(54, 4, 0, 7, 7, 1, false);
			Npc.spawnWithDirection(54, 4, 0, 0, 7, 0, false);
			
			Npc.spawnWithDirection(54, 5, 0, 6, 1, 2, false);
			Npc.spawnWithDirection(54, 5, 0, 5, 0, 1, false);
			Npc.spawnWithDirection(54, 5, 0, 0, 7, 0, false);
	

			break;
			
			// Stage 9 is a small fixed set in map columns 1 and 2 and rows 0 and 1, all with the
			// same kind code.
			case 9:
			Npc.spawnWithDirection(51, 1, 0, 1, 1, 1, false);
			Npc.spawnWithDirection(51, 1, 0, 7, 1, 0, false);
			Npc.spawnWithDirection(51, 1, 1, 2, 6, 1, false);
			Npc.spawnWithDirection(51, 1, 1, 7, 6, 0, false);
			Npc.spawnWithDirection(51, 1, 1, 2, 1, 3, false);
			Npc.spawnWithDirection(51, 1, 1, 7, 1, 1, false);

			Npc.spawnWithDirection(51, 2, 1, 0, 6, 0, false);
			Npc.spawnWithDirection(51, 2, 1, 6, 6, 1, false);
			Npc.spawnWithDirection(51, 2, 1, 0, 1, 0, false);
			Npc.spawnWithDirection(51, 2, 1, 6, 1, 3, false);


			Npc.spawnWithDirection(51, 2, 0, 1, 1, 3, false);
			Npc.spawnWithDirection(51, 2, 0, 6, 1, 1, false);
			Npc.spawnWithDirection(51, 2, 0, 6, 6, 0, false);
			Npc.spawnWithDirection(51, 2, 0, 1, 6, 1, false);
						
			break;

			// Stages 11 and 17 share this list. A change here affects both.
			case 11:
			case 17:
			// These three share one cell and differ only in direction, so three NPCs are placed on
			// the same spot.
			Npc.spawnWithDirection(53, 0, 3, 7, 6, 0, false);
			Npc.spawnWithDirection(53, 0, 3, 7, 6, 1, false);
			Npc.spawnWithDirection(53, 0, 3, 7, 6, 2, false);

			Npc.spawnWithDirection(53, 0, 1, 6, 7, 1, false);
			Npc.spawnWithDirection(53, 0, 1, 7, 7, 2, false);
			Npc.spawnWithDirection(53, 0, 1, 6, 2, 0, false);
			Npc.spawnWithDirection(53, 0, 1, 0, 2, 0, false);

			Npc.spawnWithDirection(53, 1, 0, 6, 7, 1, false);
			Npc.spawnWithDirection(53, 1, 0, 7, 0, 2, false);

			Npc.spawnWithDirection(53, 1, 1, 0, 5, 0, false);
			Npc.spawnWithDirection(53, 1, 1, 2, 7, 1, false);
			Npc.spawnWithDirection(53, 1, 1, 6, 6, 2, false);
			
			Npc.spawnWithDirection(53, 0, 2, 5, 1, 0, false);
			Npc.spawnWithDirection(53, 0, 2, 7, 1, 0, false);
			Npc.spawnWithDirection(53, 0, 2, 7, 5, 2, false);
			Npc.spawnWithDirection(53, 0, 2, 0, 2, 0, false);
			Npc.spawnWithDirection(53, 0, 2, 7, 7, 2, false);

			Npc.spawnWithDirection(53, 0, 0, 7, 5, 1, false);
			Npc.spawnWithDirection(53, 0, 0, 0, 2, 2, false);
			Npc.spawnWithDirection(53, 0, 0, 1, 2, 1, false);
			

			break;
			
			// Stage 12 reaches map row 7 and column 8, so it needs a map at least that large in
			// both directions.
			case 12:
			Npc.spawnWithDirection(54, 0, 4, 1, 7, 1, false);
			Npc.spawnWithDirection(54, 0, 4, 7, 2, 3, false);
			
			Npc.spawnWithDirection(54, 0, 3, 0, 1, 3, false);
			Npc.spawnWithDirection(54, 0, 3, 1, 1, 2, false);
			Npc.spawnWithDirection(54, 1, 3, 0, 7, 1, false);
			Npc.spawnWithDirection(54, 1, 3, 4, 7, 3, false);
			Npc.spawnWithDirection(54, 1, 3, 0, 0, 2, false);
			
			Npc.spawnWithDirection(54, 1, 3, 7, 2, 1, false);
			Npc.spawnWithDirection(54, 2, 3, 6, 1, 0, false);
			Npc.spawnWithDirection(54, 2, 3, 6, 2, 1, false);
			Npc.spawnWithDirection(54, 2, 3, 0, 7, 3, false);
			
			Npc.spawnWithDirection(54, 2, 4, 0, 7, 0, false);
			Npc.spawnWithDirection(54, 2, 4, 1, 0, 1, false); 
			Npc.spawnWithDirection(54, 2, 4, 6, 7, 2, false); 
			Npc.spawnWithDirection(54, 2, 4, 6, 1, 3, false);
			
			Npc.spawnWithDirection(54, 2, 5, 1, 1, 2, false);
			Npc.spawnWithDirection(54, 2, 5, 2, 3, 1, false);
			Npc.spawnWithDirection(54, 2, 5, 2, 5, 0, false);
			Npc.spawnWithDirection(54, 2, 5, 7, 4, 3, false);
			Npc.spawnWithDirection(54, 2, 5, 5, 6, 3, false);
			Npc.spawnWithDirection(54, 2, 5, 7, 0, 1, false);
			
			Npc.spawnWithDirection(54, 3, 4, 5, 2, 0, false);
			Npc.spawnWithDirection(54, 3, 4, 7, 2, 1, false);
			Npc.spawnWithDirection(54, 3, 4, 1, 1, 1, false);
			
			Npc.spawnWithDirection(54, 3, 5, 6, 2, 3, false);
			Npc.spawnWithDirection(54, 3, 5, 6, 0, 3, false);
			
			
			Npc.spawnWithDirection(54, 3, 6, 5, 7, 2, false);
			Npc.spawnWithDirection(54, 3, 6, 6, 3, 1, false);
			Npc.spawnWithDirection(54, 3, 6, 0, 6, 3, false);
			Npc.spawnWithDirection(54, 3, 6, 7, 1, 2, false);

			Npc.spawnWithDirection(54, 2, 6, 5, 7, 1, false);
			Npc.spawnWithDirection(54, 2, 6, 4, 7, 0, false);

			Npc.spawnWithDirection(54, 4, 6, 0, 1, 1, false);
			Npc.spawnWithDirection(54, 4, 6, 7, 1, 3, false);
			
			
			Npc.spawnWithDirection(54, 4, 4, 6, 1, 0, false);
			Npc.spawnWithDirection(54, 4, 4, 7, 2, 1, false);
			Npc.spawnWithDirection(54, 4, 4, 2, 1, 3, false);
			Npc.spawnWithDirection(54, 4, 4, 1, 1, 2, false);
			Npc.spawnWithDirection(54, 4, 4, 2, 0, 2, false);
			
			Npc.spawnWithDirection(54, 4, 5, 5, 1, 3, false);
			Npc.spawnWithDirection(54, 4, 5, 6, 1, 2, false);
			Npc.spawnWithDirection(54, 4, 5, 5, 0, 1, false);
			Npc.spawnWithDirection(54, 4, 5, 2, 7, 0, false);
			Npc.spawnWithDirection(54, 4, 5, 3, 7, 3, false);				
			
			Npc.spawnWithDirection(54, 3, 3, 7, 7, 3, false);
			Npc.spawnWithDirection(54, 3, 3, 3, 7, 1, false);
			Npc.spawnWithDirection(54, 3, 3, 7, 0, 2, false);			
			
			Npc.spawnWithDirection(54, 3, 0, 0, 2, 1, false);
			Npc.spawnWithDirection(54, 4, 3, 0, 7, 0, false);
			Npc.spawnWithDirection(54, 4, 3, 4, 7, 1, false);
			Npc.spawnWithDirection(54, 4, 3, 0, 0, 3, false);
			Npc.spawnWithDirection(54, 4, 3, 7, 2, 0, false);
			
			Npc.spawnWithDirection(54, 5, 3, 7, 7, 3, false);
			Npc.spawnWithDirection(54, 5, 3, 3, 7, 1, false);
			Npc.spawnWithDirection(54, 5, 3, 7, 0, 3, false);
			
			Npc.spawnWithDirection(54, 5, 0, 0, 2, 3, false);
			
			Npc.spawnWithDirection(54, 6, 3, 0, 7, 2, false);
			Npc.spawnWithDirection(54, 6, 3, 4, 7, 1, false);
			Npc.spawnWithDirection(54, 6, 3, 0, 0, 3, false);
			Npc.spawnWithDirection(54, 6, 3, 7, 2, 2, false);

			Npc.spawnWithDirection(54, 7, 3, 6, 1, 1, false);
			Npc.spawnWithDirection(54, 7, 3, 6, 2, 0, false);
			Npc.spawnWithDirection(54, 7, 3, 0, 7, 1, false);
			
			Npc.spawnWithDirection(54, 8, 3, 6, 0, 3, false);
			Npc.spawnWithDirection(54, 8, 3, 0, 2, 0, false);
			Npc.spawnWithDirection(54, 8, 3, 0, 7, 1, false);
			Npc.spawnWithDirection(54, 8, 3, 7, 7, 0, false);
		
			
			Npc.spawnWithDirection(54, 7, 4, 7, 7, 3, false);
			Npc.spawnWithDirection(54, 7, 4, 6, 0, 3, false);

			Npc.spawnWithDirection(54, 7, 4, 1, 7, 1, false);
			Npc.spawnWithDirection(54, 7, 4, 1, 1, 2, false);

			Npc.spawnWithDirection(54, 7, 5, 6, 1, 1, false);
			Npc.spawnWithDirection(54, 7, 5, 5, 3, 0, false);
			Npc.spawnWithDirection(54, 7, 5, 5, 5, 1, false);
			Npc.spawnWithDirection(54, 7, 5, 0, 4, 3, false);
			Npc.spawnWithDirection(54, 7, 5, 2, 6, 0, false);
			Npc.spawnWithDirection(54, 7, 5, 0, 0, 3, false);			
			
			Npc.spawnWithDirection(54, 6, 4, 2, 2, 1, false);
			Npc.spawnWithDirection(54, 6, 4, 0, 2, 3, false);
			Npc.spawnWithDirection(54, 6, 4, 6, 1, 3, false);
			
			Npc.spawnWithDirection(54, 6, 5, 1, 2, 2, false);
			Npc.spawnWithDirection(54, 6, 5, 1, 0, 1, false);
			
			Npc.spawnWithDirection(54, 6, 6, 2, 7, 3, false);
			Npc.spawnWithDirection(54, 6, 6, 1, 3, 2, false);
			Npc.spawnWithDirection(54, 6, 6, 7, 6, 1, false);
			Npc.spawnWithDirection(54, 6, 6, 0, 1, 0, false);
			
			Npc.spawnWithDirection(54, 5, 6, 7, 1, 1, false);
			Npc.spawnWithDirection(54, 5, 6, 0, 1, 3, false);
			Npc.spawnWithDirection(54, 5, 7, 7, 6, 1, false);
			Npc.spawnWithDirection(54, 7, 6, 2, 7, 3, false);
			Npc.spawnWithDirection(54, 7, 6, 3, 7, 0, false);
			
			break;

			// Stage 14 lists its spawns unordered across map squares. Some cells are listed more
			// than once, so a single cell can receive more than one NPC.
			case 14:
			Npc.spawnWithDirection(53, 1, 0, 0, 6, 0, false);
			Npc.spawnWithDirection(53, 1, 0, 2, 7, 1, false);
			Npc.spawnWithDirection(53, 1, 0, 2, 1, 2, false);
			Npc.spawnWithDirection(53, 0, 0, 7, 1, 1, false);
			Npc.spawnWithDirection(53, 0, 0, 5, 0, 2, false);
			Npc.spawnWithDirection(53, 4, 0, 1, 1, 0, false);
			Npc.spawnWithDirection(53, 4, 0, 1, 6, 0, false);
			Npc.spawnWithDirection(53, 4, 0, 7, 1, 1, false);
			Npc.spawnWithDirection(53, 3, 2, 5, 0, 2, false);
			Npc.spawnWithDirection(53, 3, 2, 7, 3, 0, false);
			Npc.spawnWithDirection(53, 3, 2, 1, 6, 1, false);
			Npc.spawnWithDirection(53, 3, 4, 0, 1, 0, false);
			Npc.spawnWithDirection(53, 3, 4, 1, 6, 1, false);
			Npc.spawnWithDirection(53, 3, 4, 7, 6, 2, false);
			Npc.spawnWithDirection(53, 3, 4, 7, 1, 1, false);
			Npc.spawnWithDirection(53, 3, 4, 7, 6, 2, false);
			Npc.spawnWithDirection(53, 3, 0, 7, 6, 0, false);
			Npc.spawnWithDirection(53, 3, 0, 5, 6, 0, false);
			Npc.spawnWithDirection(53, 2, 0, 0, 6, 1, false);
			Npc.spawnWithDirection(53, 4, 1, 5, 1, 1, false);
			Npc.spawnWithDirection(53, 4, 1, 5, 7, 0, false);
			Npc.spawnWithDirection(53, 4, 1, 1, 6, 1, false);
			Npc.spawnWithDirection(53, 3, 3, 6, 1, 2, false);
			Npc.spawnWithDirection(53, 3, 3, 0, 1, 1, false);
			Npc.spawnWithDirection(53, 3, 3, 1, 6, 2, false);
			Npc.spawnWithDirection(53, 3, 3, 5, 7, 0, false);
			Npc.spawnWithDirection(53, 5, 4, 5, 0, 0, false);
			Npc.spawnWithDirection(53, 0, 4, 7, 1, 1, false);
			Npc.spawnWithDirection(53, 0, 4, 5, 0, 2, false);
			Npc.spawnWithDirection(53, 0, 3, 7, 6, 1, false);
			Npc.spawnWithDirection(53, 0, 3, 5, 7, 2, false);
			Npc.spawnWithDirection(53, 0, 3, 5, 1, 1, false);
			Npc.spawnWithDirection(53, 3, 5, 0, 6, 1, false);
			Npc.spawnWithDirection(53, 1, 4, 7, 6, 2, false);
			Npc.spawnWithDirection(53, 1, 4, 5, 6, 1, false);
			Npc.spawnWithDirection(53, 4, 5, 1, 1, 2, false);
			Npc.spawnWithDirection(53, 4, 5, 1, 6, 0, false);
			Npc.spawnWithDirection(53, 5, 0, 0, 6, 0, false);
			Npc.spawnWithDirection(53, 5, 0, 2, 7, 1, false);
			Npc.spawnWithDirection(53, 5, 0, 2, 1, 2, false);
			Npc.spawnWithDirection(53, 0, 1, 7, 6, 0, false);
			Npc.spawnWithDirection(53, 0, 1, 5, 7, 1, false);
			Npc.spawnWithDirection(53, 0, 1, 5, 1, 1, false);
			Npc.spawnWithDirection(53, 1, 1, 0, 1, 2, false);
			Npc.spawnWithDirection(53, 1, 1, 1, 6, 0, false);
			Npc.spawnWithDirection(53, 1, 1, 7, 6, 0, false);
			Npc.spawnWithDirection(53, 1, 1, 7, 1, 1, false);
			Npc.spawnWithDirection(53, 1, 1, 7, 6, 1, false);
			Npc.spawnWithDirection(53, 2, 1, 1, 1, 2, false);
			Npc.spawnWithDirection(53, 2, 1, 1, 6, 0, false);
			Npc.spawnWithDirection(53, 3, 1, 5, 0, 0, false);
			Npc.spawnWithDirection(53, 5, 1, 5, 0, 1, false);
			Npc.spawnWithDirection(53, 5, 1, 7, 3, 2, false);
			Npc.spawnWithDirection(53, 5, 1, 1, 6, 0, false);
			Npc.spawnWithDirection(53, 0, 0, 7, 1, 1, false);
			Npc.spawnWithDirection(53, 0, 0, 5, 0, 0, false);
			Npc.spawnWithDirection(53, 1, 2, 1, 1, 1, false);
			Npc.spawnWithDirection(53, 1, 2, 1, 6, 2, false);
			Npc.spawnWithDirection(53, 2, 2, 0, 6, 1, false);
			Npc.spawnWithDirection(53, 2, 2, 2, 7, 2, false);
			Npc.spawnWithDirection(53, 4, 2, 5, 0, 0, false);
			Npc.spawnWithDirection(53, 5, 2, 2, 0, 0, false);
			Npc.spawnWithDirection(53, 1, 3, 1, 1, 0, false);
			Npc.spawnWithDirection(53, 1, 3, 1, 6, 1, false);
			Npc.spawnWithDirection(53, 2, 3, 0, 1, 2, false);
			Npc.spawnWithDirection(53, 2, 3, 1, 6, 1, false);
			Npc.spawnWithDirection(53, 2, 3, 7, 6, 2, false);
			Npc.spawnWithDirection(53, 2, 3, 7, 1, 0, false);
			Npc.spawnWithDirection(53, 2, 3, 7, 6, 0, false);
			// This is the last case. Stage numbers between the listed ones, such as 1 to 5, 10, 15
			// and 16, fall out of the switch with nothing spawned.
			break;			
		}

	}
}
