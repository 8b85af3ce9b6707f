import javax.microedition.lcdui.Canvas;

public final class RenderHost extends Canvas
  implements Runnable
{

  public static long idleFrame;
  public static int idleDelay = 22000;
  public static byte byteBuffer[];
  public static int enemyData[];
  public static int bulletData[];
  public static SpriteSheet sprites[];
  public static int levelIntRecords[][];
  public static int cameraX;
  public static int cameraY;
  public static int gameMode;
  public static byte difficulty;
  public static int phase;
  public static int pendingState;
  public static int keyState;
  public static int state[];

  /**
   * Sets the resting sequence of object j's sprite by type i; types without a case keep their
   * sprite.
   */
  public static final void playCharacterAnim(int i, int j)
  {
    switch(i)
    {
    case 0: // '\0'
      sprites[54].initSprite(j + 5, 0, true);
      break;

    case 1: // '\001'
      sprites[54].initSprite(j + 5, 3, true);
      break;

    case 2: // '\002'
      sprites[54].initSprite(j + 5, 4, true);
      break;

    case 3: // '\003'
      sprites[54].initSprite(j + 5, 17, true);
      break;

    case 4: // '\004'
      sprites[54].initSprite(j + 5, 7, true);
      break;

    case 5: // '\005'
      sprites[54].initSprite(j + 5, 27, true);
      break;

    case 6: // '\006'
      sprites[54].initSprite(j + 5, 28, true);
      break;

    case 7: // '\007'
      sprites[54].initSprite(j + 5, 24, true);
      break;

    case 8: // '\b'
      sprites[54].initSprite(j + 5, 33, true);
      break;

    case 9: // '\t'
      sprites[54].initSprite(j + 5, 31, true);
      break;

    case 10: // '\n'
      sprites[54].initSprite(j + 5, 35, true);
      break;

    case 11: // '\013'
      sprites[54].initSprite(j + 5, 12, true);
      break;

    case 12: // '\f'
      sprites[54].initSprite(j + 5, 1, true);
      break;

    case 13: // '\r'
      sprites[54].initSprite(j + 5, 29, true);
      break;

    case 14: // '\016'
      sprites[54].initSprite(j + 5, 30, true);
      break;

    case 15: // '\017'
      sprites[54].initSprite(j + 5, 31, true);
      break;

    case 20: // '\024'
    case 21: // '\025'
    case 22: // '\026'
    case 23: // '\027'
    case 30: // '\036'
    case 31: // '\037'
      sprites[54].initSprite(j + 5, 37, true);
      break;
    }
  }

  public static final void updateGame()
  {
label0:
    {
      if(phase != 9 && phase != 8)
        break label0;
      switch(state[6])
      {
      case 1: // '\001'
        if(phase == 8)
        {
          // By the field layout, 250..252 are the x of objects 0..2 and 151/152 the x speeds of
          // objects 1 and 2, moved here directly in phase 8.
          state[251] += state[151];
          state[252] += state[152];
          // Running starts at 1536 (6 units per frame) once the player is 160 past state[4]; 20
          // frames later the speed becomes state[35] whole units.
          if(state[12] - state[4] > 160 && state[5] == 0)
            state[5] = 1536;
          if(state[5] > 0)
          {
            if(state[49] > 20)
            {
              state[17] = 80;
              state[5] = state[35] << 8;
            }
            state[49]++;
          }
        } else
        if((keyState & 0x40020) != 0 && state[20] >= 0)
        {
          // state[20] picks the object whose type decides the action; the key test accepts either
          // bit of 0x40020.
          switch(state[50 + state[20] + 50])
          {
          case 0: // '\0'
          case 1: // '\001'
          case 5: // '\005'
          case 6: // '\006'
          case 7: // '\007'
          case 8: // '\b'
          case 9: // '\t'
          case 10: // '\n'
          case 12: // '\f'
          case 15: // '\017'
            state[6] = 2;
            if(state[50 + state[20] + 50] == 7)
              state[9] = -9472;
            else
              state[9] = -8960;
            sprites[49].initSprite(0, 2, false);
            break;

          case 3: // '\003'
            if(state[50 + state[20] + 200] - state[12] < 50)
              state[6] = 7;
            break;

          default:
            break;
          }
        }
        break;

      case 3: // '\003'
        if(sprites[49].isSpriteFinished(0))
        {
          state[7]--;
          if(state[7] > 0)
          {
            state[6] = 1;
            state[8] = state[5];
            setScrollFromUnits(state[12] + 35, state[13]);
            sprites[49].initSprite(0, 0, true);
          }
        }
        break;

      case 4: // '\004'
        if(sprites[49].isSpriteFinished(0) && state[13] == 280)
          if(state[50 + state[19] + 50] == 9)
          {
            if(state[12] - state[50 + state[19] + 200] >= 30)
            {
              state[8] = 0;
              state[9] = 0;
              state[6] = 6;
              sprites[49].initSprite(0, 12, false);
              sprites[54].initSprite(5 + state[19], 32, false);
            }
          } else
          if(state[50 + state[19] + 50] == 15)
          {
            if(state[12] - state[50 + state[19] + 200] >= 30)
            {
              state[8] = 0;
              state[9] = 0;
              state[6] = 14;
              sprites[49].initSprite(0, 12, false);
              sprites[54].initSprite(5 + state[19], 32, false);
            }
          } else
          {
            state[7]--;
            if(state[7] > 0)
            {
              state[6] = 1;
              state[8] = state[5];
              sprites[49].initSprite(0, 0, true);
            }
          }
        break;

      case 5: // '\005'
        if(phase == 8)
        {
          if(sprites[49].isSpriteFinished(5) && state[250] != -1000)
          {
            // Writing -1000 into object 0's x keeps this reset from running again while that value
            // stays.
            state[250] = -1000;
            state[6] = 1;
            state[4] = 100;
            state[8] = 1536;
            state[18] = 2;
            state[17] = -1000;
            setScrollFromUnits(60, 280);
            sprites[49].initSprite(0, 0, true);
            state[19] = -1;
            state[251] = -80;
            state[151] = 6;
            state[252] = -20;
            state[152] = 6;
          } else
          if(SpriteSheet.spriteFrames[5] == 13)
          {
            System.out.println("dialog: ");
            state[34] = 60;
            state[33] = -1;
            state[47] = 140;
            state[48] = 205;
          }
        } else
        {
          // The meter starts at 50; idle drains 4 per frame and pressing nets +12. From 50, 13
          // idle frames reach -2 and fail, 5 pressed frames reach 110 and escape.
          state[22] -= 4;
          if((keyState & 0x40020) != 0)
            state[22] += 16;
          if(state[22] < 0)
          {
            state[6] = 6;
            state[50 + state[19] + 350] = 1;
            if(state[50 + state[19] + 50] == 2)
            {
              sprites[49].initSprite(0, 11, false);
              sprites[54].initSprite(5 + state[19], 6, true);
            } else
            {
              sprites[49].initSprite(0, 11, false);
              sprites[54].initSprite(5 + state[19], 15, true);
            }
          }
          if(state[22] > 100)
          {
            state[6] = 1;
            state[8] = state[5];
            sprites[49].initSprite(0, 0, true);
            if(state[50 + state[19] + 50] == 2)
              sprites[54].initSprite(5 + state[19], 4, true);
            else
              sprites[54].initSprite(5 + state[19], 12, true);
            state[19] = -1;
          }
        }
        break;

      case 6: // '\006'
        if(sprites[49].isSpriteFinished(0))
        {
          state[7]--;
          if(state[7] > 0)
          {
            state[6] = 1;
            state[8] = state[5];
            if(state[50 + state[19] + 50] == 2)
              sprites[54].initSprite(5 + state[19], 4, true);
            else
            if(state[50 + state[19] + 50] == 4)
              sprites[54].initSprite(5 + state[19], 7, true);
            else
            if(state[50 + state[19] + 50] == 8)
              sprites[54].initSprite(5 + state[19], 33, true);
            else
            if(state[50 + state[19] + 50] == 9)
              sprites[54].initSprite(5 + state[19], 31, true);
            else
            if(state[50 + state[19] + 50] == 11)
              sprites[54].initSprite(5 + state[19], 12, true);
            sprites[49].initSprite(0, 0, true);
            state[50 + state[19] + 350] = 0;
            state[19] = -1;
          } else
          if(state[50 + state[19] + 50] != 8 && state[50 + state[19] + 50] != 4)
            sprites[49].initSprite(0, 9, true);
        }
        break;

      case 7: // '\007'
        if(sprites[49].isSpriteFinished(0))
        {
          state[6] = 1;
          state[8] = state[5];
          sprites[49].initSprite(0, 0, true);
        }
        break;

      case 8: // '\b'
        if(sprites[49].isSpriteFinished(0))
        {
          state[7]--;
          if(state[7] > 0)
          {
            state[6] = 1;
            state[8] = state[5];
            state[50 + state[19] + 350] = 0;
            sprites[49].initSprite(0, 0, true);
            sprites[54].initSprite(5 + state[19], 17, true);
            state[19] = -1;
          }
        }
        break;

      case 9: // '\t'
        state[28]--;
        // state[28] spaces the stages 10 frames apart: stage 0 to 1, then 1 to 2, which applies
        // the pickup and frees state[19], then back to mode 1.
        if(state[28] <= 0)
          if(state[22] == 0)
          {
            state[28] = 10;
            state[22] = 1;
          } else
          if(state[22] == 1)
          {
            state[28] = 10;
            state[22] = 2;
            // The >= 30 test must come first, since types 30 and 31 also pass >= 20. Type 31 sets
            // state[2] to 1; type 22 sets state[1] to 2.
            if(state[50 + state[19] + 50] >= 30)
              state[2] = state[50 + state[19] + 50] - 30;
            else
            if(state[50 + state[19] + 50] >= 20)
              state[1] = state[50 + state[19] + 50] - 20;
            state[50 + state[19] + 0] = 2;
            state[19] = -1;
          } else
          {
            state[29] = 0;
            state[6] = 1;
          }
        break;

      case 10: // '\n'
        if(sprites[49].isSpriteFinished(0))
        {
          state[7]--;
          if(state[7] > 0)
          {
            state[6] = 1;
            state[8] = state[5];
            sprites[49].initSprite(0, 0, true);
          }
        }
        break;

      case 11: // '\013'
        if((keyState & 0x40020) != 0)
        {
          state[6] = 2;
          // Shift binds looser than minus, so the gap from this object to the next is scaled to
          // 8.8 before dividing by twice the run speed plus 435, truncating. Example: gap 100,
          // state[5] 1536: 25600 / 3942 = 6, so the jump speed is -11232.
          if(state[50 + state[19] + 1 + 50] == 7)
            state[9] = -1872 * ((state[50 + (state[19] + 1) + 200] - state[50 + state[19] + 200] << 8) / (2 * (state[5] + 435)));
          else
            state[9] = -8960;
          sprites[49].initSprite(0, 2, false);
          state[19] = -1;
        }
        break;

      case 13: // '\r'
        if(sprites[49].isSpriteFinished(0) && state[13] == 280)
        {
          state[7] = 0;
          sprites[49].initSprite(0, 16, true);
        }
        break;

      case 14: // '\016'
        if(sprites[49].isSpriteFinished(0))
        {
          state[7]--;
          if(state[7] > 0)
          {
            state[6] = 1;
            state[8] = state[5];
            if(state[50 + state[19] + 50] == 15)
              sprites[54].initSprite(5 + state[19], 31, true);
            sprites[49].initSprite(0, 0, true);
            state[50 + state[19] + 350] = 0;
            state[19] = -1;
          } else
          if(state[50 + state[19] + 50] != 8)
            sprites[49].initSprite(0, 9, true);
        }
        break;

      case 2: // '\002'
      case 12: // '\f'
      default:
        break;
      }
      // state[18] 1 moves the player forward until x reaches state[4] + state[17], 2 back until it
      // falls to it; arrival snaps x, restores run speed and clears the move.
      if(state[18] == 1)
      {
        if(state[12] >= state[4] + state[17])
        {
          state[8] = state[5];
          state[12] = state[4] + state[17];
          state[18] = 0;
        }
      } else
      if(state[18] == 2 && state[12] <= state[4] + state[17])
      {
        state[8] = state[5];
        state[12] = state[4] + state[17];
        state[18] = 0;
        state[16] = state[17];
        state[3] = 0;
        if(phase == 8)
        {
          System.out.println("deactive");
          // state[51] and state[151] are the status and x speed of object 1.
          state[51] = 2;
          state[151] = 0;
          // Objects from 3 up are shifted by state[4] - 5000; objects 0..2 are left out.
          for(int j = 3; j < state[25]; j++)
            state[50 + j + 200] = -5000 + state[50 + j + 200] + state[4];

          if(gameMode == 2)
            state[40] = -5000 + state[40] + state[4];
          state[37] = -state[37] - 5000 + state[4];
          pendingState = 0;
        }
      }
    }
    // Runs every frame whatever the phase; the state machine above only runs in phases 8 and 9.
    if(state[7] <= 0)
    {
      state[23] = 1;
      // Distance past 100 in tenths: state[4] of 350 passes 25.
      if(gameMode == 2)
        startGame(raiseLimit(1, (state[4] - 100) / 10));
      else
        startGame(false);
    } else
    {
      setScrollFromPixels(state[14] + state[8], state[15] + state[9]);
      // state[8] and state[9] are 8.8 fixed point; 1872 per frame is gravity for the airborne
      // modes 2, 4 and 13. A -8960 jump rises for about 5 frames.
      if(state[6] == 2 || state[6] == 4 || state[6] == 13)
        state[9] += 1872;
      // 280 is the ground line: y is clamped there and a plain jump lands back in mode 1; modes 4
      // and 13 instead wait for their sprite and y 280 in cases 4 and 13.
      if(state[13] > 280)
      {
        state[9] = 0;
        setScrollFromUnits(state[12], 280);
        if(state[6] == 2)
        {
          state[6] = 1;
          sprites[49].initSprite(0, 0, true);
        }
      }
    }
  }

  /**
   * Per-object fields live in state at 50 + i + offset: 0 status, 50 type, 100 x speed, 150 y
   * speed, 200 x, 250 y, 300 and 350 extra. Fields step by 50, so i must stay below 50 or it reads
   * into the next field. Object i's sprite is slot i + 5 of sprites[54].
   */
  public static final void updateObject(int i)
  {
    int type;
    switch(type = state[50 + i + 50])
    {
    case 6: // '\006'
      if(hitsObstacle(i))
      {
        state[50 + i + 0] = 3;
        // Status 3 marks the object used up and state[24] counts it; in game mode 2 the slot is
        // refilled.
        state[24]++;
        if(gameMode == 2)
          spawnObstacle(i);
        // Type 6 raises state[7] to at least 5; type 5 below adds one, up to 6.
        if(state[7] < 5)
          state[7] = 5;
      }
      break;

    case 5: // '\005'
      if(hitsObstacle(i))
      {
        state[50 + i + 0] = 3;
        state[24]++;
        if(gameMode == 2)
          spawnObstacle(i);
        if(state[7] <= 5)
          state[7]++;
      }
      break;

    case 0: // '\0'
    case 12: // '\f'
      if(hitsObstacle(i) && state[6] != 4)
      {
        state[50 + i + 0] = 2;
        state[9] = 0;
        state[6] = 4;
        sprites[49].initSprite(0, 14, false);
        if(type == 12)
          sprites[54].initSprite(i + 5, 2, true);
        if(state[19] > 0 && state[50 + state[19] + 0] == 1 && state[50 + state[19] + 50] == 4)
        {
          // Plus binds tighter than shift: (1536 + 768) >> 8 = 9.
          state[50 + state[19] + 100] = state[5] + 768 >> 8;
          // Snaps the gap to a 33-unit grid, one step ahead: x - state[4] of 100 gives 20 + 2*33 +
          // 33 = 119.
          state[50 + state[19] + 300] = 20 + ((state[50 + state[19] + 200] - state[4]) - 20) / 33 * 33 + 33;
        }
      }
      break;

    case 2: // '\002'
    case 11: // '\013'
      if(hitsObstacle(i))
      {
        state[50 + i + 0] = 2;
        state[8] = 0;
        setScrollFromUnits(state[50 + i + 200], state[50 + i + 250]);
        state[6] = 5;
        state[19] = i;
        state[22] = 50;
        sprites[49].initSprite(0, 4, true);
        if(type == 2)
          sprites[54].initSprite(i + 5, 5, true);
        else
          sprites[54].initSprite(i + 5, 14, true);
      }
      break;

    case 3: // '\003'
      // Sequence 17 waits on the ground; it switches to hopping when the previous object sits
      // 1..39 units behind.
      if(sprites[54].getSpriteSequence(i + 5) == 17)
      {
        if(hitsObstacle(i))
          if(state[6] == 7)
          {
            state[50 + i + 100] = 0;
            sprites[49].initSprite(0, 6, false);
            state[8] = 0;
            sprites[54].initSprite(i + 5, 20, false);
          } else
          {
            state[8] = 0;
            state[19] = i;
            state[6] = 8;
            state[50 + i + 100] = 0;
            state[50 + i + 200] = state[12];
            state[50 + i + 350] = 1;
            state[50 + i + 0] = 2;
            sprites[49].initSprite(0, 8, false);
            sprites[54].initSprite(i + 5, 21, false);
          }
        else
        if(i > 0 && state[50 + i + 200] - state[50 + (i - 1) + 200] > 0 && state[50 + i + 200] - state[50 + (i - 1) + 200] < 40)
          sprites[54].initSprite(i + 5, 19, false);
      } else
      if(sprites[54].getSpriteSequence(i + 5) == 20)
      {
        // A thrown object is cleared and counted only once its animation ended, it still moves and
        // it is 60 past state[4] + state[31].
        if(sprites[54].isSpriteFinished(i + 5) && state[50 + i + 100] != 0 && state[50 + i + 200] > (state[4] + state[31]) + 60)
        {
          state[50 + i + 250] = 0;
          state[50 + i + 200] = 0;
          state[50 + i + 150] = 0;
          state[50 + i + 100] = 0;
          state[50 + i + 0] = 3;
          state[24]++;
          if(gameMode == 2)
            spawnObstacle(i);
        }
      } else
      if(sprites[54].getSpriteSequence(i + 5) == 19 && state[50 + i + 250] + state[50 + i + 150] > 280)
      {
        state[50 + i + 150] = 0;
        state[50 + i + 250] = 280;
        sprites[54].initSprite(i + 5, 17, true);
      }
      break;

    case 4: // '\004'
      // Object speed is held to the player's whole-unit speed only while it is more than its
      // state[300] gap past state[4].
      if(state[50 + i + 100] > state[5] >> 8 && state[50 + i + 200] - state[4] > state[50 + i + 300])
        state[50 + i + 100] = state[5] >> 8;
      if(sprites[54].getSpriteSequence(i + 5) == 7)
      {
        if(state[50 + i + 200] - state[12] < 80)
          sprites[54].initSprite(i + 5, 8, false);
      } else
      if(sprites[54].getSpriteSequence(i + 5) == 8)
      {
        // Once the object is within 20 of state[4], the player is pushed ahead at 768 above run
        // speed until x reaches state[4] + 120.
        if(state[50 + i + 200] < state[4] + 20)
        {
          state[22] = 0;
          state[19] = i;
          state[8] = state[5] + 768;
          state[18] = 1;
          state[17] = 120;
          state[3] = 1;
          state[50 + i + 200] = state[4] + 20;
          state[50 + i + 100] = state[5] >> 8;
          sprites[54].initSprite(i + 5, 10, true);
        }
      } else
      if(sprites[54].getSpriteSequence(i + 5) == 10)
      {
        if(state[6] == 3)
        {
          state[19] = -1;
          state[50 + i + 0] = 2;
          state[50 + i + 100] = 0;
          sprites[54].initSprite(i + 5, 7, true);
        } else
        {
          // Any active or used object 1..39 units ahead of this one makes it hop with y speed -32.
          for(int j = 0; j < state[25]; j++)
            if((state[50 + j + 0] == 1 || state[50 + j + 0] == 2) && state[50 + j + 200] - state[50 + i + 200] > 0 && state[50 + j + 200] - state[50 + i + 200] < 40)
            {
              state[50 + i + 150] = -32;
              sprites[54].initSprite(i + 5, 11, false);
              break;
            }

          if(state[50 + i + 200] + state[50 + i + 100] >= state[12] && state[6] == 1)
          {
            state[8] = 0;
            state[19] = i;
            state[6] = 6;
            state[50 + i + 100] = 0;
            state[50 + i + 150] = 0;
            state[50 + i + 200] = state[12];
            state[50 + i + 350] = 1;
            state[50 + i + 0] = 2;
            state[16] = 80;
            state[3] = 0;
            sprites[49].initSprite(0, 19, false);
            sprites[54].initSprite(i + 5, 9, true);
          }
        }
      } else
      if(sprites[54].getSpriteSequence(i + 5) == 11)
      {
        // Hops fall back with +7 per frame; each landing at 280 counts in state[22], and the sixth
        // frees the player, slowed by 768 and sent back to state[4] + 80.
        state[50 + i + 150] += 7;
        if(state[50 + i + 250] + state[50 + i + 150] > 280)
        {
          state[22]++;
          state[50 + i + 150] = 0;
          state[50 + i + 250] = 280;
          if(state[22] >= 6)
          {
            state[19] = -1;
            state[8] = state[5] - 768;
            state[18] = 2;
            state[17] = 80;
            state[50 + i + 0] = 2;
            state[50 + i + 100] = 0;
            sprites[54].initSprite(i + 5, 7, true);
          } else
          {
            sprites[54].initSprite(i + 5, 10, true);
          }
        }
      }
      break;

    case 8: // '\b'
      if(hitsObstacle(i))
      {
        state[8] = 0;
        state[9] = 0;
        setScrollFromUnits(state[12], state[50 + i + 250]);
        state[19] = i;
        state[6] = 6;
        state[50 + i + 100] = 0;
        state[50 + i + 200] = state[12];
        state[50 + i + 350] = 1;
        state[50 + i + 0] = 2;
        sprites[49].initSprite(0, 10, false);
        sprites[54].initSprite(i + 5, 34, false);
      }
      break;

    case 9: // '\t'
      if(hitsObstacle(i))
      {
        state[9] = 0;
        state[19] = i;
        state[6] = 4;
        state[50 + i + 0] = 2;
        sprites[49].initSprite(0, 14, false);
      }
      break;

    case 10: // '\n'
      if(sprites[54].getSpriteSequence(i + 5) == 35)
      {
        if(state[50 + i + 200] - state[12] < 50)
          sprites[54].initSprite(i + 5, 36, false);
      } else
      if(hitsObstacle(i))
      {
        // -4096 knocks the player back 16 units per frame.
        state[8] = -4096;
        state[9] = 0;
        state[6] = 10;
        setScrollFromUnits(state[12], state[50 + i + 250]);
        state[50 + i + 0] = 2;
        sprites[49].initSprite(0, 17, false);
      }
      break;

    case 7: // '\007'
      if(sprites[54].getSpriteSequence(i + 5) == 24)
      {
        int k = sprites[54].getFrameTile(i + 5);
        // Landing needs y to cross 230 downward this frame (state[11] below it, state[13] at or
        // past it), with x between the tile's left offset and that offset plus its width.
        if(state[6] == 11 && state[19] == i)
        {
          if(state[12] > sprites[54].tileExtras[k * 4 + 2] + sprites[54].tileExtras[k * 4 + 0] + state[50 + i + 200])
          {
            state[6] = 4;
            sprites[49].initSprite(0, 14, false);
            state[19] = -1;
          }
        } else
        if(state[11] < 230 && state[13] >= 230 && state[12] >= sprites[54].tileExtras[k * 4 + 0] + state[50 + i + 200] && state[12] <= sprites[54].tileExtras[k * 4 + 2] + sprites[54].tileExtras[k * 4 + 0] + state[50 + i + 200])
        {
          state[19] = i;
          state[9] = 0;
          state[6] = 11;
          setScrollFromUnits(state[12], 230);
          sprites[49].initSprite(0, 0, true);
        }
        // Reaching the platform from the side, up to 38 units before its left edge, stops the
        // player in mode 13.
        if(state[6] != 11 && state[6] != 13 && state[13] >= 230 && state[12] >= (sprites[54].tileExtras[k * 4 + 0] + state[50 + i + 200]) - 38 && state[12] <= sprites[54].tileExtras[k * 4 + 2] + sprites[54].tileExtras[k * 4 + 0] + state[50 + i + 200])
        {
          for(int j = 3; j < state[25]; j++)
            if(state[50 + j + 50] == 7)
            {
              // state[8] is read here before it is cleared below; every type 7 object takes the
              // player's whole-unit speed reversed, e.g. 1536 gives -6.
              state[50 + j + 100] = -(state[8] >> 8);
              state[50 + j + 350] = 1;
            }

          state[8] = 0;
          state[9] = 0;
          state[6] = 13;
          sprites[49].initSprite(0, 18, false);
        }
      }
      break;

    case 15: // '\017'
      if(hitsObstacle(i))
      {
        state[9] = 0;
        state[19] = i;
        state[6] = 4;
        state[50 + i + 0] = 2;
        sprites[49].initSprite(0, 14, false);
      } else
      if(state[12] - state[50 + i + 200] > 50 && state[50 + i + 100] == 0)
      {
        state[50 + i + 100] = state[35];
        sprites[54].initSprite(i + 5, 17, true);
      }
      break;

    case 20: // '\024'
    case 21: // '\025'
    case 22: // '\026'
    case 23: // '\027'
    case 30: // '\036'
    case 31: // '\037'
      if(hitsObstacle(i))
      {
        state[19] = i;
        state[50 + i + 0] = 4;
        state[29] = 10;
        state[28] = 10;
        state[6] = 9;
        state[22] = 0;
      }
      break;
    }
    // Speed is applied after the switch on every call, so a speed zeroed above already stops the
    // object this frame.
    state[50 + i + 200] += state[50 + i + 100];
    state[50 + i + 250] += state[50 + i + 150];
  }
}
