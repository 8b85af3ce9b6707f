import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Canvas holding all state in static fields. updateState advances the current phase once per tick,
 * and drawScene paints it; both are keyed on phase.
 */
public final class RenderHost extends Canvas implements Runnable {

  public static final void updateState() {
    // Cheat keys work in phases 8 to 10. startGame sets phase 10, so the second switch runs that
    // phase in the same call. If both bits are held, 0x800 wins.
    switch (phase) {
      case 8:
      case 9:
      case 10:
        if (cheatEnabled) {
          if ((keyState & 0x800) != 0) {
            startGame(true);
            break;
          } 
          if ((keyState & 0x400) != 0)
            startGame(false); 
        } 
        break;
    } 
    switch (phase) {
      case 6:
        delay++;
        if (delay == 10) {
          setSoftKeys(-1, -1);
          enqueueCommand(levelNo);
          hasQueuedCommands();
          break;
        } 
        if (delay >= 20)
          if (pendingState != 0) {
            phase = 8;
          } else {
            phase = 9;
          } 
        break;
      case 7:
        setSoftKeys(2, -1);
        phase = 6;
        break;
      case 8:
        // pendingState counts down by the real milliseconds between ticks, measured from
        // lastCheck, which every call resets at its end. A gap of 500 ms or more, such as time
        // spent in the pause menu, is not charged. With pendingState 100 and 40 ms between ticks
        // it drops to 60.
        if (pendingState >= 0 && System.currentTimeMillis() - lastCheck < 500L) {
          pendingState -= (int)(System.currentTimeMillis() - lastCheck);
          if (pendingState < 0) {
            pendingState = 0;
            phase = 9;
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
          } 
        } 
        break;
      case 9:
        lastCheck = System.currentTimeMillis();
        break;
      case 10:
        // Because of the post-increment, the branch fires on the 33rd tick after startGame zeroed
        // animTicks.
        if (animTicks++ >= 32) {
          if (gameMode == 2) {
            initMenu(-1, 1, 0);
            addMenuItem(texts[36], 0, true);
            addMenuItem(texts[37], 1, true);
            setSoftKeys(0, -1);
            stopPlayer();
            phase = 11;
            animateFlag = true;
          } else {
            dispatchCommand(8);
            if (gameMode == 0)
              markTarget(bonusCounter, levelNo - 5); 
            delay = 0;
            phase = 12;
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
          } 
        } 
        lastCheck = System.currentTimeMillis();
        break;
      case 11:
        stopPlayer();
        if ((keyState & 0x20100) != 0) {
          selectNext();
        } else if ((keyState & 0x4004) != 0) {
          selectPrevious();
        } else if ((keyState & 0x41020) != 0) {
          switch (menuActions[menuCursor]) {
            case 0:
              dispatchCommand(0);
              if (pendingState != 0) {
                phase = 8;
              } else {
                phase = 9;
              } 
              setSoftKeys(2, -1);
              break;
            case 1:
              dispatchCommand(8);
              cameraX = 1;
              paused2 = false;
              cameraY = levelIndex;
              enqueueCommand(0);
              enqueueCommand(72);
              hasQueuedCommands();
              break;
          } 
          animateFlag = false;
        } 
        // Key state is cleared every tick so one press acts only once.
        heldFrames = 0;
        releasedKeys = 0;
        keyState = 0;
        heldKeys = 0;
        break;
      case 12:
        stopPlayer();
        delay++;
        // Tick 10 of the 20-tick wait enqueues the commands once. bufferPos takes the phase as it
        // stands after hasQueuedCommands, and that phase is restored at tick 20.
        if (delay == 10) {
          pendingState = 0;
          // Reached only when gameMode is neither 0 nor 2, and not gameMode 1 at levelIndex 8,
          // since canContinue covers those cases.
          if (!canContinue() && isContinue && gameMode != 2) {
            cameraX = 2 + levelNo - 5;
            paused2 = true;
            cameraY = levelIndex + ((gameMode == 0) ? 0 : 1);
            isPaused = true;
            enqueueCommand(0);
          } 
          enqueueCommand(51);
          hasQueuedCommands();
          bufferPos = phase;
          setSoftKeys(-1, -1);
          break;
        } 
        if (delay >= 20)
          phase = bufferPos; 
        break;
      case 17:
        // The player keeps running only while track 4, the one queued by the toggle below, or no
        // track is current.
        if (commandBase != 4 && commandBase != -1 && commandBase != 4)
          stopPlayer(); 
        if ((keyState & 0x41020) != 0) {
          switch (menuActions[menuCursor]) {
            case 0:
              exitLevel();
              break;
            case 1:
              // Each yes/no dialog starts with the cursor on its second item. That item only
              // closes the dialog and sets needsReturn to rebuild the main pause menu.
              initMenu(-1, 1, 0);
              addMenuItem(texts[36], 12, true);
              addMenuItem(texts[37], 13, true);
              menuCursor = 1;
              hasItemC = true;
              break;
            case 2:
              // Toggling changes whether queueMusic hands tracks to musicLoop. Track 4 is queued
              // right away, so turning it on starts playback, and the item label is swapped to
              // match.
              nightMode = !nightMode;
              queueMusic(4, 0);
              menuLabels[menuCursor] = nightMode ? texts[29] : texts[30];
              break;
            case 5:
              if (!showConfirm) {
                showConfirm = true;
                setSoftKeys(-1, 1);
                needsRedraw = true;
              } 
              break;
            case 6:
              initMenu(-1, 1, 0);
              addMenuItem(texts[36], 7, true);
              addMenuItem(texts[37], 8, true);
              menuCursor = 1;
              hasItemB = true;
              break;
            case 7:
              pendingState = 0;
              if (hasSave)
                hasSave = false; 
              cameraX = 1;
              paused2 = false;
              cameraY = levelIndex;
              enqueueCommand(0);
              enqueueCommand(2);
              hasQueuedCommands();
              animateFlag = false;
              break;
            case 8:
              hasItemB = false;
              needsReturn = true;
              break;
            case 9:
              initMenu(-1, 1, 0);
              addMenuItem(texts[36], 10, true);
              addMenuItem(texts[37], 11, true);
              menuCursor = 1;
              hasItemA = true;
              break;
            case 10:
              flags2 ^= 0x1;
              break;
            case 11:
              hasItemA = false;
              needsReturn = true;
              break;
            case 12:
              dispatchCommand(0);
              if (pendingState != 0) {
                phase = 8;
              } else {
                phase = 9;
              } 
              animateFlag = false;
              hasItemC = false;
              setSoftKeys(2, -1);
              break;
            case 13:
              hasItemC = false;
              needsReturn = true;
              break;
          } 
        } else if ((keyState & 0x2000) != 0) {
          // The back key unwinds one level at a time: first the confirm screen, then the open
          // yes/no dialog, and only then the menu itself through exitLevel.
          if (showConfirm) {
            showConfirm = false;
            needsReturn = true;
            setSoftKeys(0, 1);
          } else if (hasItemC) {
            hasItemC = false;
            needsReturn = true;
          } else if (hasItemB) {
            hasItemB = false;
            needsReturn = true;
          } else if (hasItemA) {
            hasItemA = false;
            needsReturn = true;
          } else {
            exitLevel();
          } 
        } else if ((keyState & 0x20100) != 0 && !showConfirm) {
          selectNext();
        } else if ((keyState & 0x4004) != 0 && !showConfirm) {
          selectPrevious();
        } 
        heldFrames = 0;
        releasedKeys = 0;
        keyState = 0;
        heldKeys = 0;
        releasedKeys = 0;
        heldFrames = 0;
        break;
    } 
    lastCheck = System.currentTimeMillis();
    if ((keyState & 0x1000) != 0) {
      try {
        Thread.sleep(200L);
      } catch (Exception exception) {}
      // The pause menu never opens from phases 11, 16, 17 or 18. It also stays shut on the tick
      // where phase 6 or 12 enqueues its commands (delay 10), or while menuChoice is 8 with
      // state[29] nonzero.
      if (phase != 17 && phase != 16 && (phase != 12 || delay != 10) && (phase != 6 || delay != 10) && phase != 11 && phase != 18 && (menuChoice != 8 || state[29] == 0)) {
        setSoftKeys(0, 1);
        // buttonCount and savedCommand keep the phase and track to return to. exitLevel restores
        // the phase and requeues the music from them.
        buttonCount = phase;
        phase = 17;
        frameTime = frameStart;
        animateFlag = true;
        needsReturn = true;
        needsRedraw = true;
        savedCommand = commandBase;
        stopPlayer();
        lastPaintTime = System.currentTimeMillis();
        heldFrames = 0;
        releasedKeys = 0;
        keyState = 0;
        heldKeys = 0;
        fadeTicks = 12;
      } 
    } 
    // Rebuild the main pause menu. The action ids given here are the cases handled in phase 17.
    // Item 1 appears only for commandQueue[levelKind] in 5..12, and only when the paused phase is
    // not 6, 10 or 12.
    if (needsReturn) {
      initMenu(-1, 1, 0);
      addMenuItem(texts[27], 0, true);
      addMenuItem(nightMode ? texts[29] : texts[30], 2, true);
      addMenuItem(texts[14], 5, true);
      if (commandQueue[levelKind] >= 5 && commandQueue[levelKind] <= 12 && buttonCount != 10 && buttonCount != 12 && buttonCount != 6)
        addMenuItem(texts[34], 1, true); 
      addMenuItem(texts[35], 6, true);
      addMenuItem(texts[16], 9, true);
      showConfirm = false;
      hasItemC = false;
      hasItemB = false;
      hasItemA = false;
      needsReturn = false;
    } 
  }

  public static final void drawScene(Graphics g) {
    g.setClip(0, 0, 240, 320);
    sprites[1].setPalette(0);
    switch (phase) {
      case 0:
      case 1:
      case 2:
      case 14:
      case 15:
        drawLevelTitle(g);
        break;
      case 3:
        drawLevelTitle(g);
        break;
      case 4:
        drawLevelTitle(g);
        int posX;
        int posY;
        // pathPoints holds x,y pairs as offsets from (120, 200). Phase 4 walks the pairs in the
        // first half of the array, then holds at (120, 200). The first sprite and the text box are
        // mirrored about x = 120. With 40 entries, ticks 0 to 9 use pairs 0 to 9.
        if (animTicks < pathPoints.length >> 2) {
          posX = 120 + pathPoints[animTicks * 2];
          posY = 200 + pathPoints[animTicks * 2 + 1];
        } else {
          posX = 120;
          posY = 200;
        } 
        sprites[5].paintFrame(g, 2, 240 - posX, posY, 0, 0, 0);
        sprites[5].paintFrame(g, 3, posX, posY, 0, 0, 0);
        sprites[1].setPalette(1);
        sprites[1].drawTextBox(g, texts[119], 240 - posX, posY, 200, -1, -1, 3, 0, true);
        break;
      case 5:
        drawLevelTitle(g);
        // Phase 5 continues from the middle of the array, and the length - 1 bound keeps the y
        // read in range. With 40 entries, tick 9 reads entries 38 and 39, and tick 10 holds at the
        // last pair.
        if ((pathPoints.length >> 1) + animTicks * 2 < pathPoints.length - 1) {
          posX = 120 + pathPoints[(pathPoints.length >> 1) + animTicks * 2];
          posY = 200 + pathPoints[(pathPoints.length >> 1) + animTicks * 2 + 1];
        } else {
          posX = 120 + pathPoints[pathPoints.length - 2];
          posY = 200 + pathPoints[pathPoints.length - 1];
        } 
        sprites[5].paintFrame(g, 2, 240 - posX, posY, 0, 0, 0);
        sprites[5].paintFrame(g, 3, posX, posY, 0, 0, 0);
        sprites[1].setPalette(1);
        sprites[1].drawTextBox(g, texts[120], 240 - posX, posY, 200, -1, -1, 3, 0, true);
        break;
      case 6:
        drawTransition(g);
        break;
      case 10:
        int textId = isContinue ? ((gameMode == 2) ? 72 : 73) : 74;
        // textX is 40, 80 and 120 for ticks 1 to 3, but show stays false until textX passes 120 at
        // tick 4. From then on the text sits at 120 and is drawn on ticks where animTicks % 4 is 0
        // or 1.
        int textX = 40 * animTicks;
        boolean show = false;
        if (textX > 120) {
          textX = 120;
          // blink once the text has slid to the centre
          if (animTicks % 4 < 2)
            show = true; 
        } 
        if (show) {
          sprites[1].setPalette(isContinue ? 1 : 0);
          sprites[1].drawTextBox(g, texts[textId], textX, 160, 200, -1, -1, 3, 0, true);
        } 
        break;
      case 11:
      case 16:
        drawBand(g, 70, 190, needsRedraw);
        if (bonusFlag == 3 && gameMode == 0 && bonusCounter == 5) {
          sprites[1].drawTextBox(g, texts[442], 120, 81, 240, -1, -1, 17, 0, true);
          drawMenu(g, sprites[1], 120, 215, 30);
        } else {
          sprites[1].drawTextBox(g, texts[39], 120, 100, 240, -1, -1, 17, 0, true);
          drawMenu(g, sprites[1], 120, 195, 30);
        } 
        break;
      case 12:
        drawTransition(g);
        break;
      case 13:
        drawLevelTitle(g);
        sprites[5].paintFrame(g, 2, 120, 200, 0, 0, 0);
        sprites[5].paintFrame(g, 3, 120, 200, 0, 0, 0);
        sprites[1].setPalette(1);
        sprites[1].drawTextBox(g, texts[bubbleFrame], 120, 200, 120, -1, -1, 3, 0, true);
        break;
      case 17:
        // When paused from phase 6 or 12, the menu band is drawn over the transition those phases
        // show.
        if (buttonCount == 6 || buttonCount == 12)
          drawTransition(g); 
        drawBand(g, 70, 190, needsRedraw);
        if (showConfirm) {
          sprites[1].drawString(g, "^1" + texts[103 + levelNo - 5], 120, 96, 3);
          sprites[3].setPalette(0);
          sprites[3].drawTextBox(g, texts[111 + levelNo - 5], 120, 177, 230, -1, -1, 3, 0, true);
          setSoftKeys(-1, 1);
          break;
        } 
        if (hasItemC) {
          sprites[1].drawTextBox(g, texts[40], 120, 100, 240, -1, -1, 17, 0, true);
          drawMenu(g, sprites[1], 120, 195, 30);
        } else if (hasItemB) {
          sprites[1].drawTextBox(g, texts[38], 120, 100, 240, -1, -1, 17, 0, true);
          drawMenu(g, sprites[1], 120, 195, 30);
        } else if (hasItemA) {
          sprites[1].drawTextBox(g, texts[41], 120, 100, 240, -1, -1, 17, 0, true);
          drawMenu(g, sprites[1], 120, 195, 30);
        } else {
          drawMenu(g, sprites[1], 120, 165, 30);
        } 
        break;
    } 
    drawSoftKeys(g, false);
  }

  /**
   * True only when isContinue is set and either gameMode is 0, or gameMode is 1 at levelIndex 8.
   */
  public static final boolean canContinue() {
    if (isContinue && (gameMode == 0 || (gameMode == 1 && levelIndex == 8)))
      return true; 
    return false;
  }

  public static final void exitLevel() {
    setSoftKeys(2, -1);
    if (savedCommand == 5 || (savedCommand == 11 && commandQueue[levelKind] != 10) || savedCommand == 13 || savedCommand == 9 || savedCommand == 10 || savedCommand == 0 || savedCommand == 1) {
      queueMusic(savedCommand, -1);
    } else if (savedCommand == 11 && commandQueue[levelKind] == 10 && frameTime - musicStartTime < delay2) {
      queueMusic(savedCommand, 1);
    } 
    phase = buttonCount;
    animateFlag = false;
    // Shift startTime forward by the time spent in the pause menu so elapsed time leaves it out.
    // lastPaintTime is stamped when the menu opens, so a 3000 ms pause moves startTime 3000 ms
    // later.
    startTime += System.currentTimeMillis() - lastPaintTime;
    if (commandQueue[levelKind] == 12)
      state[9] = (int)System.currentTimeMillis(); 
  }

  public static final void drawLevelTitle(Graphics g) {
    drawTitle(g, texts[103 + level]);
    sprites[3].setPalette(1);
    if (gameMode == 0) {
      if (bonusFlag != 3 || bonusCounter != 5)
        sprites[3].drawString(g, texts[56 + bonusCounter], 120, 65, 3); 
      if (bonusFlag == 3 && specialStage == 6) {
        sprites[3].drawTextBox(g, texts[436] + "|" + texts[437], 120, 73, 240, -1, -1, 3, 0, true);
      } else {
        // Both counts are shown one-based: frameCounter 0 with itemPrices[bonusCounter] 4 reads
        // "1/5".
        sprites[3].drawString(g, texts[87] + "  " + (frameCounter + 1) + "/" + (itemPrices[bonusCounter] + 1), 120, 83, 3);
      } 
    } else if (gameMode == 2) {
      sprites[1].drawString(g, texts[10], 120, 65, 3);
    } else if (gameMode == 1) {
      if (specialStage == 6 && level == 7) {
        sprites[3].drawTextBox(g, texts[436] + "|" + texts[437], 120, 73, 240, -1, -1, 3, 0, true);
      } else {
        sprites[3].drawString(g, texts[46] + " " + (levelIndex + 1), 120, 65, 3);
        // These frames sit 18 pixels beyond each half of SpriteSheet.maxLineWidth, read after the
        // drawString above, so keep this order.
        sprites[16].paintFrame(g, 0, 120 - SpriteSheet.maxLineWidth / 2 - 18, 65, 0, 0, 0);
        sprites[16].paintFrame(g, 0, 120 + SpriteSheet.maxLineWidth / 2 + 18, 65, 0, 0, 0);
      } 
    } 
    sprites[3].setPalette(0);
  }

  public static final void drawPanel(Graphics g, int posX, int posY) {
    g.setColor(16052850);
    // The fill spans posX - 96 to posX + 96 and posY - 18 to posY + 19.
    g.fillRect(posX - 96, posY - 18, 193, 38);
    sprites[73].paintFrame(g, 0, posX, posY, 0, 0, 0);
  }

  public static final void startGame(boolean flag) {
    animTicks = 0;
    phase = 10;
    isContinue = flag;
    isGameOver = !flag;
    stopPlayer();
    // A flag of true plays track 6 and marks a continue; false plays track 7 and marks game over.
    queueMusic(flag ? 6 : 7, 0);
    commandBase = -1;
  }

  public static final void setLevelIndex(int idx) {
    // Clamp to 5..10 so levelSlot stays within 0..5, the six entries read from targetScores,
    // targetTimes and texts[146 + levelSlot]. An input of 3 gives slot 0 and 12 gives slot 5.
    if (idx < 5) {
      idx = 5;
    } else if (idx > 10) {
      idx = 10;
    } 
    levelSlot = idx - 5;
  }

  public static final int getTargetScore() {
    return targetScores[levelSlot];
  }

  public static final int getTargetTime() {
    return targetTimes[levelSlot];
  }

  public static final void drawMessage(Graphics g, int posX, int posY) {
    int len = texts[145].length();
    // the lines are typed out one character per tick
    if (stageIndex > 45) {
      sprites[1].measureString(texts[145]);
      // The first line starts after tick 45. At stageIndex 50 a 10-character line shows 5
      // characters, and the full line shows from tick 55.
      String line0 = (stageIndex >= 45 + len) ? texts[145] : texts[145].substring(0, stageIndex - 45);
      sprites[1].drawString(g, line0, 120 - SpriteSheet.maxLineWidth / 2, posY - 22 + shakeY, 6);
    } 
    if (stageIndex > 70) {
      // The shake starts only on the exact tick 71, so it fires once as long as stageIndex steps
      // by one.
      if (stageIndex == 71)
        setShake(0, 8); 
      sprites[13].paintFrame(g, 11 + levelSlot, posX - 13, posY + 0 + shakeY, 0, 0, 0);
    } 
    if (stageIndex > 85) {
      len = texts[146 + levelSlot].length();
      sprites[1].measureString(texts[146 + levelSlot]);
      String line1 = (stageIndex >= 85 + len) ? texts[146 + levelSlot] : texts[146 + levelSlot].substring(0, stageIndex - 85);
      sprites[1].drawString(g, line1, 120 - SpriteSheet.maxLineWidth / 2, posY + 48 + shakeY, 6);
    } 
  }

  public static final void beginLevel(int level, byte levelIndex) {
    isContinue = false;
    isGameOver = false;
    levelStarted = true;
    // In gameMode 0 the levelIndex argument is ignored and defaultLevel is used instead.
    if (gameMode == 0) {
      RenderHost.levelIndex = defaultLevel;
    } else {
      RenderHost.levelIndex = levelIndex;
    } 
    if (gameMode == 2) {
      lives = 1;
    } else {
      lives = 3;
    } 
    // This works out to level - 3, so level 5 gives 2.
    cameraX = 2 + level - 5;
    paused2 = true;
    cameraY = RenderHost.levelIndex;
    enqueueCommand(0);
    levelNo = level;
    enqueueCommand(51);
    hasQueuedCommands();
  }

  public static final void startLoader() {
    // isLoaderMode is never cleared here, so the worker thread is started at most once.
    if (!isLoaderMode) {
      isLoaderMode = true;
      new Thread(GloftBFWH.worker).start();
    } 
  }

  public static final void stopMusic() {
    if (musicPlayer != null) {
      musicPlayer.close();
      musicPlayer = null;
      System.gc();
    } 
  }

  public static final void queueMusic(int cmd, int loops) {
    if (cmd < 0)
      return; 
    // With nightMode off, a track is only recorded in commandBase and nothing plays. With it on,
    // the track is handed to musicLoop.
    if (!nightMode) {
      commandBase = cmd;
      return;
    } 
    pendingTrack = cmd;
    pendingLoops = loops;
  }

  public static final void stopPlayer() {
    // The player is closed only while a track is recorded in commandBase. commandBase always ends
    // at -1.
    if (commandBase >= 0 && musicPlayer != null) {
      try {
        Thread.sleep(10L);
      } catch (Exception exception) {}
      try {
        musicPlayer.close();
        musicPlayer = null;
      } catch (Exception err) {
        err.printStackTrace();
      } 
    } 
    commandBase = -1;
  }

  public static final void musicLoop() {
    // Runs only while bit 0 of flags2 is set. Pause-menu action 10 toggles that bit, so clearing
    // it ends this loop and its thread.
    while ((flags2 & 0x1) != 0) {
      try {
        Thread.sleep(5L);
        // pendingTrack is a single slot, so a second queueMusic call before this poll replaces the
        // first. It is cleared on success and on failure, so a track that fails to load is not
        // retried on every poll.
        if (pendingTrack >= 0) {
          stopPlayer();
          try {
            // pick the content type from the header: "MThd" is MIDI, "RIFF" is WAV, anything else AMR
            if (byteTableB[pendingTrack] != null)
              if (byteTableB[pendingTrack][0] == 77 && byteTableB[pendingTrack][1] == 84 && byteTableB[pendingTrack][2] == 104 && byteTableB[pendingTrack][3] == 100) {
                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(byteTableB[pendingTrack]), "audio/midi");
              } else if (byteTableB[pendingTrack][0] == 82 && byteTableB[pendingTrack][1] == 73 && byteTableB[pendingTrack][2] == 70 && byteTableB[pendingTrack][3] == 70) {
                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(byteTableB[pendingTrack]), "audio/x-wav");
              } else {
                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(byteTableB[pendingTrack]), "audio/amr");
              }  
            if (musicPlayer != null) {
              musicPlayer.realize();
              // A count of 0 is skipped because Player.setLoopCount rejects it, and the player
              // then keeps its default of playing once.
              if (pendingLoops != 0)
                musicPlayer.setLoopCount(pendingLoops); 
              if (!musicMuted)
                musicPlayer.start(); 
            } 
            // commandBase records the track even when its table entry is null and no player was
            // made.
            commandBase = pendingTrack;
            if (commandBase == 11 && commandQueue[levelKind] == 10)
              musicStartTime = System.currentTimeMillis(); 
          } catch (Exception err) {
            err.printStackTrace();
            stopPlayer();
            musicPlayer = null;
            commandBase = -1;
          } 
          pendingTrack = -1;
        } 
        Thread.sleep(5L);
      } catch (Exception err) {
        err.printStackTrace();
        pendingTrack = -1;
      } 
    } 
  }

  public static final void setScrollText(String str, int width, int posX, int posY, int sheetIndex) {
    scrollText = str;
    scrollX2 = width;
    scrollY = posX;
    scrollOffset = 0;
    scrollCharWidth = sprites[sheetIndex].fontHeight + sprites[sheetIndex].getSpacing(0);
    // scrollCharWidth is the line pitch, and scrollY is the lead-in before the first line.
    // scrollHeight is the number of lines drawn per frame: a lead-in of 200 with pitch 20 gives
    // 12.
    scrollHeight = scrollY / scrollCharWidth + 2;
    // The measuring call's return value plus the lead-in gives the full scroll distance before
    // wrap-around.
    scrollLength = sprites[sheetIndex].drawTextBox(null, scrollText, 0, 0, scrollX2, -1, -1, 20, 1, true) + scrollY;
    scrollFontSaved = SpriteSheet.lineCount;
    // The line-break table is copied because SpriteSheet.lineBreaks is shared by other text
    // layout. scrollFontTable must already hold at least as many entries.
    int[] fontTable = SpriteSheet.lineBreaks;
    for (int i = 0; i < fontTable.length; i++)
      scrollFontTable[i] = fontTable[i]; 
  }

  public static final boolean scrollText(int speed) {
    boolean res = false;
    scrollOffset += speed;
    // Past the end the offset wraps, and true is returned once per wrap. With length 500, offset
    // 495 plus speed 10 becomes 5.
    if (scrollOffset > scrollLength) {
      scrollOffset -= scrollLength;
      res = true;
    } else if (scrollOffset < 0) {
      scrollOffset = 0;
    } 
    if (scrollOffset < scrollY) {
      scrollCharIndex = 0;
      scrollDrawOffset = scrollY - scrollOffset;
    } else {
      scrollCharIndex = (scrollOffset - scrollY) / scrollCharWidth;
      scrollDrawOffset = (scrollOffset - scrollY) / scrollCharWidth * scrollCharWidth - scrollOffset + scrollY;
    } 
    return res;
  }

  public static final void drawScrollText(Graphics g, int posX, int posY, int sheetIndex) {
    // Swap in the layout saved by setScrollText, and restore the shared one afterwards so other
    // text keeps its own line breaks.
    int savedCount = SpriteSheet.lineCount;
    int[] savedTable = SpriteSheet.lineBreaks;
    SpriteSheet.lineCount = scrollFontSaved;
    SpriteSheet.lineBreaks = scrollFontTable;
    sprites[sheetIndex].drawTextBox(g, scrollText, posX, posY + scrollDrawOffset, scrollX2, scrollCharIndex, scrollHeight, 17, 2, false);
    SpriteSheet.lineCount = savedCount;
    SpriteSheet.lineBreaks = savedTable;
  }

  public static final void collectGarbage() {
    System.gc();
  }

  public static final void initBuffers() {
    bufferSix = new byte[6];
    bufferEight = new byte[8];
    bufferThree = new byte[3];
    bestScores = new int[4];
    flags = new byte[4];
    levelCosts = new int[18];
    partScores = new int[6];
    bestTimes = new int[12];
  }

  public static long musicStartTime;

  public static long frameTime;

  public static int delay2 = 22000;

  public static Image bgImage;

  public static Graphics screenGraphics2;

  public static Image bufferImage;

  public static Graphics backGraphics;

  public static short[] shortTableA;

  public static short[] shortTable;

  public static int[] intTableA;

  public static int[] indexTable2;

  public static int[] columnHeights;

  public static int count2;

  public static final int[] colorTable3;

  public static SpriteSheet[] sprites;
  public static byte[][] byteTableB;
  public static String[] texts;
  public static int cameraX;
  public static int cameraY;
  public static boolean paused2;
  public static boolean isPaused;
  public static int gameMode;
  public static boolean cheatEnabled;
  public static int level;
  public static boolean hasSave;
  public static int stageIndex;
  public static boolean isContinue;
  public static boolean isGameOver;
  public static int bonusCounter;
  public static byte defaultLevel;
  public static int frameCounter;
  public static int[] itemPrices;
  public static int scrollX;
  public static int flash;
  public static int[] menuActions;
  public static String[] menuLabels;
  public static int menuCursor;
  public static int counterAT;
  public static int delay;
  public static long lastCheck;
  public static byte levelIndex;
  public static int bufferPos;
  public static int buttonCount;
  public static int phase;
  public static int pendingState;
  public static int animTicks;
  public static int levelSlot;
  public static int levelNo;
  public static int specialStage;
  public static int bonusFlag;
  public static byte lives;
  public static boolean needsReturn;
  public static boolean hasItemB;
  public static boolean hasItemA;
  public static boolean hasItemC;
  public static boolean showConfirm;
  public static int bubbleFrame;
  public static boolean animateFlag;
  public static boolean levelStarted;
  public static short[] pathPoints;
  public static int[] targetTimes;
  public static int[] targetScores;
  public static Player musicPlayer;
  public static int pendingTrack;
  public static int pendingLoops;
  public static int commandBase;
  public static int savedCommand;
  public static boolean isLoaderMode;
  public static boolean nightMode;
  public static String scrollText;
  public static int scrollX2;
  public static int scrollY;
  public static int scrollLength;
  public static int scrollCharWidth;
  public static int scrollOffset;
  public static int scrollDrawOffset;
  public static int scrollCharIndex;
  public static int scrollHeight;
  public static int[] scrollFontTable;
  public static int scrollFontSaved;

  public static int[] bestScores;

  public static byte[] flags;

  public static int[] levelCosts;

  public static int[] partScores;

  public static int[] bestTimes;

  public static byte[] bufferSix;

  public static byte[] bufferEight;

  public static byte[] bufferThree;

  public static long startTime;

  public static long lastPaintTime;

  public static int flags2;

  public static long frameStart;

  public static int levelKind;

  public static int[] commandQueue;

  public static int heldFrames;

  public static int keyState;

  public static int releasedKeys;

  public static int heldKeys;

  public static boolean needsRedraw;

  public static int menuChoice;

  public static int[] state;

  public static boolean musicMuted;

  public static int shakeY;

  public static int fadeTicks;
}
