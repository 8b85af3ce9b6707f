import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RenderHost extends Canvas implements Runnable{
    public static long timestamp;
    public static short[] shortTableA;
    public static short[] shortTable;
    public static int[] intTableA;
    public static int[] indexTable2;
    public static int[] columnHeights;
    public static int count2;
    public static int count3;
    public static byte[][] levelData3;
    public static byte[] byteBuffer;
    public static int[] enemyData;
    public static int[] bulletData;
    public static short[][] enemies;
    public static int[] flagTable;
    public static byte[] soundData;
    public static int counter;
    public static int[] cellValues;
    public static final int[] colorTable3;
    public static SpriteSheet[] sprites;
    public static String[] texts;
    public static boolean paused3;
    public static int healthPoints;
    public static int gameMode;
    public static boolean isPaused;
    public static boolean cheatEnabled;
    public static int timer;
    public static int barB;
    public static String headline;
    public static String infoText;
    public static int difficulty2;
    public static boolean paused4;
    public static int phase;
    public static boolean animateFlag;
    public static short[] levelObjects;
    public static int inputMask;
    public static int[] state;
    public static int shakeX;
    public static int shakeY;
    
    public static final void updateFlight(){
        if( hasFlag(4096) ){
            state[51] = 5;
        }else if( hasFlag(32768) ){
            state[51] = 10;
        }else{
            state[51] = 1;
        }
        
        if( sprites[56].getSpriteSequence( 0 ) == 6 ){
            if( (inputMask & 0x8010) !=0 || (inputMask & 0x10040) !=0 ){
                state[11] += 60;
            }
        }
        
        // Positions are kept at 6x precision. state[51] slows motion during flag 4096 (divide by
        // 5) or flag 32768 (divide by 10). Example: state[10] = 1200 gives screen x state[8] =
        // 200.
        state[10] += state[1] / state[51];
        state[11] += state[2] / state[51];
        state[27] += state[1] / state[51];
        state[8] = state[10] / 6;
        if( state[10] > state[35] + 420 && gameMode != 2 ){
            state[0] = 4;
            state[63] = state[8] + 240;
            state[64] = ( state[9] - 40 ) / 24;
            // A small lift still needs steps. state[9] = 50 gives (50-40)/24 = 0, forced to 2.
            // Only a player exactly on the ground keeps 0.
            if( state[64] == 0 && state[9] != 40 )
                state[64] = 2;
            System.out.println( "FLYIN_VAR_POSY: " +state[9] );
            System.out.println( "FLYIN_VAR_WINING_STEP_Y: " +state[64] );
            return;
        }
        // Above fine 4920 (screen 820), height grows at half rate and stays continuous: state[11]
        // = 5520 gives a2 = 300 and state[9] = 870.
        if( state[11] > 4920 ){
            int a2 = ( state[11] - 4920 ) / 2;
            state[9] = 820 + a2 / 6;
        }else
            state[9] = state[11] / 6;
        
        // Ground is screen y 40. state[11] = 240 = 40*6 keeps the fine and screen values in step.
        // With state[20] = 2 the first bounce halves the speed and switches to the 3/4 rebound.
        if( state[9] < 40 ){
            state[9] = 40;
            state[11] = 240;
            if( state[20] == 0 ){
                state[2] = 0;
            }else{
                if( state[20] == 2 ){
                    state[20] = 1;
                    state[2] = -state[2] / 2;
                }else
                    state[2] = -state[2] * 3 / 4;
                
                if( state[2] > 60 ){
                    state[49] = 6;
                    state[47] = state[8];
                    state[48] = state[9];
                    sprites[58].setAnimation( 2, state[49], false );
                    sprites[56].setAnimation( 0, 12, false );
                }
            }
        }else if( state[9] == 40 && state[1] == 0 ){
            sprites[56].setAnimation(0, 13, false);
            setFlag( 1 );
        }
        
        // The camera keeps the player at the horizontal centre of the 240-wide screen, clamped at
        // 0. state[19] is the world y at the screen top, and screen y = state[19] - world y.
        state[18] = state[8] - 120;
        // Rising keeps the player at least 106 px below the top. Falling lets the player sit at
        // most 240 px below it.
        if( state[2] >= 0){//height
            if( state[19] - state[9] < 106 )
                state[19] = state[9] + 106;
            
            if( sprites[56].getSpriteSequence( 1 ) != 15 && state[9] > 901 )
                sprites[56].setAnimation( 1, 15, false );
        }else if( state[2] < 0 ){//depth
            if( state[19] - state[9] > 240 )
                state[19] = state[9] + 240;
            
            if( state[9] < 605 && sprites[56].getSpriteSequence( 1 ) == 15 )
                sprites[56].setAnimation( 1, 14, false );
        }else{
            if( state[19] - state[9] > 240 )
                state[19] = state[9] + 240;
        }
        
        if( state[18] < 0 )
            state[18] = 0;
        
        // The top never drops below 320, so the 320-high view never shows world y below 0.
        if( state[19] < 320 ){
            state[19] = 320;
        }
    }
    
    
    public static final void computeVelocity(){
        // Blends state[4] at state[12] = 0 up to state[3] at 100. Example: 100 and 300 with
        // state[12] = 50 give 200.
        int a = state[4] + ( state[3] - state[4] ) * ( state[12] - 0 ) / 100;
        // The >>12 treats lookupSin as 12-bit fixed point. 90 - angle gives the other component.
        // Each positive component is capped at 2/3 of state[3], while negative values pass
        // uncapped.
        state[1] = a * lookupSin( state[14] ) >> 12;
        if( state[1] > state[3] * 2 / 3  )
            state[1] = state[3] * 2 / 3;
        
        state[2] = a * lookupSin( 90 - state[14] ) >> 12;
        if( state[2] > state[3] * 2 / 3  )
            state[2] = state[3] * 2 / 3;
    }
    
    public static final void addVelocity( int axis, int value ){
        int a;
        int b;
        int c;
        int dist;
        if( axis == 0 ){
            state[1] += value;
            
            if( state[1] > state[3]  )
                state[1] = state[3];
        }else if( axis == 1 ){
            state[2] += value;
        }else if( axis == 1 ){//diagonal
            a = state[1];
            b = state[2];
            dist = distance( state[1], state[2] );
            c = dist + value;
            state[1] = ( c * a ) / dist;
            state[2] = ( c * b ) / dist;
        }
        // Vertical speed is capped at state[3] whatever axis was changed.
        if( state[2] > state[3]  )
                state[2] = state[3];
    }
    
    public static final void handleObjectHit( int index, int type ){
        switch( type ){
            case 1:
                clearFlag( 4096 );
                clearFlag( 512 );
                // Status -1 marks the record as resolved. Clearing 4096 and 512 ends the slowed
                // boost state used by updateFlight.
                enemyData[ (index % 10) * 5 + 4 ] = -1;
                return;
            case 2:
                enemyData[ (index % 10) * 5 + 4 ] = -1;
                clearFlag( 4096 );
                clearFlag( 512 );
                sprites[56].setAnimation(0, 1, true );
            return;
            case 3:
                clearFlag( 4096 );
                clearFlag( 512 );
                enemyData[ (index % 10) * 5 + 4 ] = -1;
                sprites[56].setAnimation(0, 1, true );
            return;
            case 4:
                enemyData[ (index % 10) * 5 + 4 ] = -1;
                clearFlag( 4096 );
                clearFlag( 512 );
                sprites[56].setAnimation(0, 1, true );
            break;
            default:
            break;
        }
    }
    
    // enemy records are 5 ints each, kept in a ring of 10
    public static final void updateObjects(){
        // Records are 5 ints (type, sprite column, x, y, status) in a ring of 10 slots. state[22]
        // is the oldest live record and state[23] the next to spawn, so at most 10 may be live.
        // (state[23]-1)%10 needs state[23] >= 1, because Java's % keeps the sign.
        int a1;
        int id;
        int col;
        
        // x is stored in screen units, so *6 brings it to the fine units of state[27]. A new
        // record spawns once the travel since the newest record exceeds state[24] + state[25].
        if( (a1 = state[27] - enemyData[ ((state[23] - 1) % 10) * 5 + 2 ] * 6 ) > ( state[24] + state[25] ) )
            spawnEnemy( state[27] );
        
        // Records spawn in rising x, so those left of the camera are the oldest. Each one bumps
        // state[22], and any still-active one is resolved before it drops out.
        for ( id = state[22]; id < state[23]; id ++)
	{
            if (  enemyData[ (id % 10) * 5 + 2 ] < state[18] )
            {
                if( isEnemyActive( id ) )
                    handleObjectHit( id , enemyData[ (id % 10) * 5 + 0 ]  );
                state[22]++;
            }
	}
        for (id = state[22]; id < state[23]; id ++)
	{
            col = enemyData[ (id % 10) * 5 + 1 ];
            a1 = enemyData[ (id % 10) * 5 + 0 ];
            if( isEnemyActive( id ) ){
                switch( a1 ){
                    case 0://Block
                        if( sprites[59].getSpriteSequence(col) != 5 ){
                            enemyData[ (id % 10) * 5 + 4 ] = -1;
                            // Stops the player dead on the ground.
                            setAimPoint( 133, 1);
                            setShake(5,0);
                            sprites[59].setAnimation( col, 5, false );
                            sprites[56].setAnimation( 0, 8, false );
                            setFlag( 1 );
                            state[1] = 0;
                            state[2] = 0;
                            state[9] = 40;
                        }
                    break;
                    case 1://spike
                        if( sprites[59].getSpriteSequence(col) != 6 )
                        {
                            // Status 1 stops the same record from triggering again.
                            enemyData[ (id % 10) * 5 + 4 ] = 1;
                            
                            // Downward speed is turned upward first, so the boost adds to the
                            // rise.
                            if( state[2] < 0)
                                state[2] = -state[2];
                            
                            addVelocity( 1, 55 );
                            addVelocity( 0, 55 );
                            
                            setAimPoint( 130, 1);
                            setFlag( 4096 );
                            setFlag( 512 );
                            sprites[59].setAnimation( col, 6, false );
                        }else if( sprites[59].isFinished(col))
                            handleObjectHit( id, a1 );
                        
                    break;
                    case 2://jump
                        // Boost pickups do nothing while a boost (flag 4096) is running, apart
                        // from being resolved once their animation ends.
                        if( hasFlag( 4096 ) ){
                            if( sprites[59].isFinished(col))
                                handleObjectHit( id, a1 );
                        }else{
                            if( enemyData[ (id % 10) * 5 + 4 ] == 0 ){
                                setAimPoint( 129, 1);
                                sprites[59].setAnimation( col, 8, false );
                                
                                setFlag( 4096 );
                                setFlag( 512 );
                                if( state[2] < 0)
                                    state[2] = -state[2];
                                
                                a1 = 0;
                                addVelocity( 1, 80 );
                                
                                enemyData[ (id % 10) * 5 + 4 ] = 1;
                                sprites[56].setAnimation( 0, 10, false );
                            }
                        }
                    break;
                    case 3://speed
                        if( hasFlag( 4096 ) ){
                            if( sprites[59].isFinished(col))
                                handleObjectHit( id, a1 );
                        }else{
                            if( enemyData[ (id % 10) * 5 + 4 ] == 0 ){
                                a1 = 0;
                                addVelocity( 0, 80 );
                                setAimPoint( 131, 1);
                                sprites[59].setAnimation( col, 9, false );
        
                                setFlag( 4096 );
                                setFlag( 512 );
                                enemyData[ (id % 10) * 5 + 4 ] = 1;
                                sprites[56].setAnimation( 0, 11, false );
                            }
                        }
                    break;
                    case 4://breacable spike
                        if( sprites[59].getSpriteSequence(col) != 7 ){
                            enemyData[ (id % 10) * 5 + 4 ] = 1;
                            
                            // Cuts both speeds to 40%. Tiny speeds become 0, and a nearly still
                            // vertical speed puts the player on the ground.
                            if( state[1] < 10 )
                                state[1] = 0;
                            else
                                state[1] = ( state[1] * 4 ) / 10;
                            
                            if( Math.abs( state[2] ) < 10 ){
                                sprites[56].setAnimation( 0, 12, false );
                                
                                state[9] = 40;
                                state[11]  = 240;
                                state[2] = 0;
                            }else
                                state[2] = ( state[2] * 4 ) / 10;
                            
                            setAimPoint( 132, 1);
                            setFlag( 4096 );
                            setFlag( 512 );
                            sprites[59].setAnimation( col, 7, false );
                            sprites[56].setAnimation( 0, 9, false );
                        }else if(sprites[59].isFinished(col))
                            handleObjectHit( id,a1  );
                    break;
                    default:
                    break;
                }
            }
        }
    }
    
    
    public static final void updatePickups(){
        int id;
        int offX;
        int offY;
        
        // Pickups drift by 1/8 of horizontal speed. For 15 steps after a collect they drift at a
        // tenth of that.
        state[57] = state[1] / 8;
        
        // When the countdown runs out, flag 32768 drops and the updateFlight divisor returns to 1.
        if( state[58] <= 0 )
            clearFlag( 32768 );
        
        for (id = 0; id < state[56]; id++ ){
            offX = bulletData[id * 5 + 2] - state[18];
            offY = bulletData[id * 5 + 3] - ( state[19] - 320 );
            
            // Only pickups inside the 240x320 view are tested and moved.
            if( offX <= 240 && offX >= 0 && offY >= 0  && offY <= 320 )
	    {
                if( checkBulletCollision( id ) && bulletData[id * 5 + 4] == 0 ){
                    setFlag( 16 );
                    setFlag( 32768 );
                    state[58] = 15;
                    bulletData[id * 5 + 4] = 1;
                    sprites[56].setAnimation( 0, 5, true );
                }
                
                if( state[58] >= 0 ){
                    bulletData[id*5 + 2] += state[57] / 10;
                    // Decremented once per visible pickup, so several on screen run the countdown
                    // faster. It can reach -1.
                    --state[58];
                }else
                    bulletData[id*5 + 2] += state[57];
            }
        }
    }
    
    public static final void updateProgress(){
        if( state[37] < 5 ){
            // Each counter reaches 400, then raises its stage once and stops at 401. Stages cap at
            // 5 and 3.
            if( state[52] < 400 ){
                state[52]++;
            }else if( state[52] == 400 ){
                state[52]++;
                state[37]++;
            }
        }
        
        if( state[38] < 3 ){
            if( state[55] < 400 )
                state[55]++;
            else if( state[55] == 400 ){
                state[55]++;
                state[38]++;
            }
        }
    }
    
    public static final void renderActors(Graphics g){
        // In phase 17 the player frame is neither advanced nor animated.
        final int playerClipHeight = phase == 17 ? 0 : 1;
        int a1;
        
        g.setClip( 0 , 0, 240, 320 );
        int a = sprites[56].getSpriteSequence( 0 );
        
        if( state[0] == 3 ){
            if( hasFlag( 24 ) )
            {
                // Sprite ids past the level objects (19 .. 19+n-1): +0 finish banner, +1 sun, +11
                // effect, +12 pickup.
                sprites[59].paint( g, 19 +levelObjects.length/5+1+10, state[60]-state[18],
                    state[19]-state[61] ,0,0,0);
                sprites[59].animate( 19 +levelObjects.length/5+1+10, animateFlag );
            }
            else if( state[59] != 0 ){
                sprites[59].paint( g, 19 +levelObjects.length/5+1+10, state[8]-state[18]+shakeX,
                    state[19]-state[9]+shakeY ,0,0,0);
                sprites[59].animate(  19 +levelObjects.length/5+1+10, animateFlag );
            }else{
                sprites[56].paint( g, 1, state[8]-state[18]+shakeX,
                    state[19]-state[9]+shakeY ,0,0,0);
                sprites[56].animate( 1, animateFlag );
            }
        }
        
        if( hasFlag( 256 )  ){
	    if( sprites[56].isFinished( 4  ) )
				sprites[56].setAnimation( 4, 16, false );
                
	    sprites[56].paint( g, 4, 120 ,
	    state[19]-1061 ,0,0,0 );
            sprites[56].animate( 4,animateFlag );
	}
        
        if( hasFlag( 128 ) ){
            a = sprites[56].getSpriteSequence( 0 );
            a1 = SpriteSheet.spriteFrames[0];
            
            sprites[57].paintFrame( g, a,a1, state[8]-state[18]+shakeX,
                state[19]-state[9]+shakeY ,0,0,0);
	    sprites[56].paint( g, 0, state[8]-state[18]+shakeX,
                    state[19]-state[9]+shakeY ,0,0,0);
        }else if( a == 1  ){
            sprites[56].paintFrame( g, a, state[45] , state[8]-state[18]+shakeX,
                state[19]-state[9]+shakeY ,0,0,0);
	    sprites[57].paintFrame( g, a,state[45] , state[8]-state[18]+shakeX,
                state[19]-state[9]+shakeY ,0,0,0);
            // Frames cycle through 0..11 in steps of state[44].
            if( playerClipHeight != 0 ) state[45] = (state[45] + state[44])%12;
        }else{
	    a = sprites[56].getSpriteSequence( 0 );
            a1 = SpriteSheet.spriteFrames[0];
            
	    sprites[57].paintFrame( g, a,a1, state[8]-state[18]+shakeX,
                state[19]-state[9]+shakeY ,0,0,0);
	    sprites[56].paint( g, 0, state[8]-state[18]+shakeX,
                    state[19]-state[9]+shakeY ,0,0,0);
            if( playerClipHeight != 0 )
                sprites[56].animate( 0,animateFlag );
        }
        
        sprites[56].paint( g, 7, state[8]-state[18]+shakeX,
            state[19]-state[9]+shakeY ,0,0,0);
            sprites[56].animate( 7, animateFlag );
        
        if( (state[0] == 3) && state[41] != -1 ){
            sprites[1].setPalette(state[42]);
            sprites[1].drawString( g, texts[ state[41] ],
            state[8]-state[18]+shakeX,
            state[19]-state[9]+shakeY - 35 , Graphics.HCENTER | Graphics.BOTTOM );
            // Text shows 35 px above the player until state[43] counts down to 0.
            if( --state[43] == 0 ) state[41] = -1;
        }
    }
    
    public static final void drawSkyGradient(Graphics g){
	final int INC_LINE = 10;
	int i;
	int top;
	int bottom;
        int rEnd;
        int gEnd;
        int bEnd;
	
	// Nothing is drawn once the view bottom is above 628.
	if( state[19] - 320 > 628 ) return;
	
	// Bands are 10 px, aligned to the grid through world y 628. Colour runs from (39,0,232) at 628
	// to (160,247,254) at 174, over 628-174 = 454.
	top = state[19] > 628 ? 628 : state[19] + (628 - state[19])%INC_LINE;
	bottom = state[19] - 320 > 174 ? state[19] - 320 + (628 - state[19] + 320)%INC_LINE : 184;
	for(i = top; i>=bottom; i -= INC_LINE)
	{
            rEnd = 39 + ( (628 - i)*121 )/ 454;
            gEnd = 0 + ( (628 - i)*247 )/ 454;
            bEnd = 232 + ( (628 - i)*22 )/ 454;
            g.setColor( (rEnd <<16 ) + (gEnd <<8 )+bEnd );
            g.fillRect( 0, state[19] - i , 240, INC_LINE );
	}
	
    }
    
    public static final void drawBackgroundLayer(Graphics g){
	final int INC_LINE = 10;
	int i;
	int top;
	int bottom;
        int rEnd;
        int gEnd;
        int bEnd;
	
	int offX;
	int time;
	
	// The layer spans world y 650..1314 (664 px), fading from (46,24,213) at 650 to black at 1314.
	if( state[19] < 650 ) return;
	
	if( state[19] > 1314 )
	{
		offX = computeScreenY( 20, 202 );
		
		if( (time=state[19]+320) <= 1314 )
		{
			sprites[60].paintTile( g, 6, offX, state[19]-1314,0,0,0  );
			sprites[60].paintTile( g, 6, offX+202, state[19]-1314,0,0,0  );
		}
		else
		{
			// Above 1314 the tile repeats every 320 px vertically, drawn twice down and twice
			// across, 202 apart.
			time = 320 + time % 320;
			sprites[60].paintTile( g, 6, offX, time,0,0,0  );
			sprites[60].paintTile( g, 6, offX+202, time,0,0,0  );
			sprites[60].paintTile( g, 6, offX, time-320,0,0,0  );
			sprites[60].paintTile( g, 6, offX+202, time-320,0,0,0  );
		}
		
	}
	
	if( state[19] - 320 > 1314 ) return;
	
	if( (top = state[19] + (1314 - state[19])%INC_LINE) > 1314 ) top = 1314;
	bottom = state[19] - 320 > 650 ? state[19] - 320 + (1314 - state[19] + 320)%INC_LINE : 660;
	for(i = top; i>=bottom; i -= INC_LINE)
	{
            rEnd = 0 + ( (1314 - i)*46 )/664;
            gEnd = 0 + ( (1314 - i)*24 )/664;
            bEnd = 0 + ( (1314 - i)*213 )/664;
            g.setColor( ( rEnd<<16 ) + (gEnd<<8)+bEnd );
            g.fillRect( 0, state[19] - i , 240, INC_LINE );
	}
	
    }
    
    public final static void renderFrame(Graphics g){
        g.setClip( 0 , 0, 240, 320 );
        
        if( hasFlag(64) ){
            g.setColor( state[62] );
            g.fillRect( 0, 0, 240, 320 );
            
            g.setColor( 0xBC7C32 );
            
            // Wireframe mode: shortTableA holds (x,y) points, and point i joins shortTable points
            // 2i and 2i+1, so shortTable must be twice as long.
            for( int i = 0; i < shortTableA.length /2; i++  ){
                g.drawLine( shortTableA[i*2+0], shortTableA[i*2+1], shortTable[(i*2+0)*2+0], shortTable[(i*2+0)*2+1] );
                g.drawLine( shortTableA[i*2+0], shortTableA[i*2+1], shortTable[(i*2+1)*2+0], shortTable[(i*2+1)*2+1] );
            }
            
        }else{
            // Layers are drawn back to front: sky, background, sun, then level objects.
            g.setColor( 0x000000 );
            g.fillRect( 0, 0, 240, 320 );
            
            drawSkyGradient( g );
            drawBackgroundLayer( g );
            drawSun( g );
            for (int i = 0; i < levelObjects.length / 5; i++)
            {
                drawPairedSprites( g, levelObjects[i * 5 + 1] + levelObjects[i * 5 + 3],
                        levelObjects[i * 5 + 2],
                        levelObjects[i * 5 + 1],
                        19 + i, // sprite id
                        levelObjects[i * 5 + 4]);
            }
            
        }
        
        sprites[58].paint( g, 2, state[47]-state[18]+shakeX  ,
        state[19]-state[48] +shakeY ,0,0,0);
        sprites[58].animate( 2, animateFlag );
        
    }
    
    public final static void drawSun(Graphics g){
        final int CYCLE_DIV = 50;
        final int CYCLE = 1;
        final int END = 1000;
        
        int cycle = 0;
        int a = 0;
        int b = 240 / 2;
        // The sun moves at 1/50 of camera speed and is centred when the screen centre is at 1000.
        // Example: state[18] = 380 gives x 130.
        int d = END - (state[18] + b );
        
        cycle = d * CYCLE / CYCLE_DIV ;
        a = b + cycle;
        
        // Shown only above world y 1061. From 1062 it stays pinned at screen y 1, which matches
        // the value the formula gives there.
        if( state[19] > 1061 ){
            if( state[19] > 1062 ){
                sprites[60].paint( g, 19 +levelObjects.length/5+1, a+shakeX, 1,0,0,0);
                sprites[60].animate( 19 +levelObjects.length/5+1, animateFlag );
            }else{
                sprites[60].paint( g, 19 +levelObjects.length/5+1, a+shakeX, state[19] - 1061+shakeY ,0,0,0);
                sprites[60].animate( 19 +levelObjects.length/5+1, animateFlag );
            }
        }
	
    }
    
    public final static void drawFinishBanner( Graphics g ){
        g.setClip( 0 , 0, 240, 320 );
        g.setColor( 0xFFFFFF );
        // White band 138 px high whose top is at world y 767.
        g.fillRect( 0, state[19] - 767 ,240, 138 );
        
        
        drawPairedSprites(g,768+60,240,445,19+levelObjects.length/5+0,1);
        
    }
    
    public static final void drawPairedSprites(Graphics g,int posSumX, int visTimes,
        int posY, int sprite , int id)
	{
            int sx;
            // Culled when the top (y + height) is below the view or the base is above it. The
            // second copy, visTimes to the right, tiles the sprite across.
            if( posSumX > state[19] - 320 )
            {
                if(posY < state[19] )
                {
                    sx = computeScreenY( id, visTimes ) ;
                    sprites[60].paint( g, sprite, sx+shakeX, state[19] -posY+shakeY ,0,0,0);
                    sprites[60].animate( sprite, animateFlag );
                    sprites[60].paint( g, sprite, sx+visTimes+shakeX, state[19] -posY+shakeY ,0,0,0);
                    sprites[60].animate( sprite, animateFlag );
                }
            }
	
	}
    
    
    public final static void renderObjects(Graphics g)
	{
		int x,y,id;
    	
        g.setClip( 0 , 0, 240, 320 );
		
		// Ground tile under the player at world y 40, drawn only while the view top is at most
		// 360.
		if( state[19] <= 360 && state[0] < 5   )
				sprites[56].paintTile( g, 99, state[8]-state[18],
                    state[19]-40,0,0,0);
			
                // Obstacles are hidden during the state 4 finish. Records with y 0 are never
                // drawn.
                if( state[0] != 4 )
                    for ( id = state[22]; id < state[23]; id ++)
                        {
                            if ( enemyData[ (id % 10) * 5 + 3 ] != 0 )
                            {
                                x = enemyData[ (id % 10) * 5 + 2 ] - state[18];
                                y = state[19] - enemyData[ (id % 10) * 5 + 3 ];
                                sprites[59].paint( g, enemyData[ (id % 10) * 5 + 1 ],  x+shakeX, y+shakeY ,0,0,0);
                                sprites[59].animate( enemyData[ (id % 10) * 5 + 1 ], animateFlag );
                            }
                        }
                    
                    for (id = 0; id <  state[56] ; id ++)
                    {
                        x = bulletData[id * 5 + 2] - state[18];
                        y = state[19] - bulletData[id * 5 + 3];
                        
                        if( x <= 240 && x >= 0 && y >= 0  && y <= 320 )
                        {
                            sprites[59].paint( g, 19+levelObjects.length/5+1+10+1, x+shakeX, y+shakeY ,0,0,0);
                        }
                    }
			
	}
}
