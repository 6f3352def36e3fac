/*
 * Runs the scripted map scenes and the turn-based battle on a tile map. checkSceneTriggers and
 * checkZoneTriggers compare the hero's tile position with rows of hitZones and layerR. A matching
 * hitZones row goes to setGameAction, which marks the row used, picks the acting actor and sets a
 * camera goal; startAction then runs the start for the row's kind, and endAction applies its
 * follow-up effects, returns the camera to hero 0 and may chain another row. The camera uses three
 * offset pairs: cameraShiftX/Y as scratch, bombs/cameraY2 as current, lastX/lastY as goal.
 * loadNextStage eases current toward goal, and runBattle picks whose battle turn starts.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

class GameCanvas extends Canvas implements Runnable {
   boolean running;
   int x;
   boolean paintRequested;
   int elapsed;
   int blockingMode;
   int counter;
   int comboCount;
   int headSlot;
   int frameCount2;
   TextBlock[] headSprites;
   int[] headTypes;
   String statusText;
   boolean enemyTurn;
   int score;
   int frameCount;
   Animation effect;
   Fighter[] fighters;
   int pickedItemId;
   int dropCount;
   int bombCount;
   int lastChoice;
   int actionStep;
   int actionParam1;
   int actionParam2;
   int bonusPoints;
   boolean actionStarted;
   int bombs;
   int cameraY2;
   int lastX;
   int lastY;
   int currentRow;
   Actor[] enemies;
   short[][] bigTiles;
   int[] frozenFlags;
   /**
    * Screen-space point that centerCameraOn keeps the target on; targets left of or above it leave
    * the camera offset at 0.
    */
   final int centerX;
   final int centerY;
   int cameraShiftX;
   int cameraShiftY;
   boolean unlocked;
   int[] enemyDir;
   int[] enemyCol;
   int[] atkRow;
   int lastPhase;
   boolean defeatShown;
   /**
    * moveProgress value at which a fighter is ready to act; runBattle only starts turns for
    * fighters at exactly this value.
    */
   final int turnThreshold;
   boolean fightStarted;
   boolean actionChosen;
   int activeFighter;
   Animation bgSprite;
   int animFrame;
   int attackerIndex;
   int cooldown;
   int tick;
   boolean counterAttack;
   boolean coinFlag;
   boolean critical;
   Animation sceneAnim;
   int playerCount;
   short[][] bgTiles;
   boolean paused;
   int cursor;
   int charsPerFrame;
   boolean battleEnded;
   int barRatio;
   int timer;
   int gold;
   /**
    * Set to fixed tables only when row 16 runs in setGameAction.
    */
   int[][] extraSlots;
   int[] equipIndex;
   TileMap camera;
   TileMap playerB;
   Actor[] heroes;
   Actor[] actors;
   int actorCount;
   /**
    * Indexes into actors; only the first actorCount entries are valid, in the order setupBattle
    * sorts them.
    */
   int[] actorState;
   short[][][] groupTriggers;
   /**
    * Scene trigger rows. Columns as the code reads them: 0 level, 1-2 tile x/y, 3 strip length, 4
    * direction, 5 already-fired flag, 6 action kind, 7 camera mode, 8-9 camera tile, 10-14 kind
    * parameters, 15 chained row, 16-21 end effects, 22 required quest flag (-1 for none).
    */
   short[][] hitZones;
   short[][] animTable;
   /**
    * Zone rows read by checkZoneTriggers: 0 level, 1-2 tile x/y, 3 length, 4 required facing, 5
    * phase, 6-7 destination column/row, 8 destination direction, 9 required quest flag or -1.
    */
   short[][] layerR;
   short[][][] animData;
   int currentLevel;
   boolean soundOn;
   boolean cancelFlag;
   /**
    * Row 0 holds flag ids and row 1 their states; a flag counts as set only when its state is 1.
    */
   int[][] questFlags;
   static Font font;
   Random random;
   final int logicDelay;
   int gameState;
   XConnection connection;
   final int screenWidth;
   final int screenHeight;
   String pendingMessage;
   String[] dialogTexts;
   boolean fastMode;
   Actor currentHero;
   int choice;

   /**
    * Prepares hitZones row action for startAction. The step counter is printed if anything throws,
    * so the log shows the last stage reached.
    */
   void setGameAction(int action) {
      int step = 0;

      try {
         // A negative action is only stored. endAction does nothing unless lastChoice is -1, so
         // storing -1 here lets endAction run again.
         if (action < 0) {
            this.lastChoice = action;
            return;
         }

         step = 1;
         // While blockingMode is set, the action is held in lastChoice instead of being prepared.
         // fastMode is still raised so both trigger checks stay idle.
         if (this.blockingMode != 0) {
            this.fastMode = true;
            this.lastChoice = action;
            // With camera mode 0 the goal and current offsets are snapped to the present shift, so
            // the view stays where it is.
            if (this.hitZones[action][7] == 0) {
               this.lastX = this.bombs = this.cameraShiftX;
               this.lastY = this.cameraY2 = this.cameraShiftY;
            }

            return;
         }

         step = 2;
         if (this.heroes[0].actorCount == 1) {
            this.heroes[0].setAnimation(this.heroes[0].facingDir);
         }

         step = 3;
         this.currentHero.resetMove();
         this.actionStarted = false;
         this.fastMode = true;
         this.currentRow = action;
         // Column 5 becomes 1, and checkSceneTriggers only fires rows whose column 5 is 0, so each
         // row fires at most once.
         this.hitZones[this.currentRow][5] = 1;
         step = 4;
         if (action == 16) {
            this.choice = 1;
            this.heroes[0].stage = 1;
            this.heroes[0].loadFromMap();
            this.heroes[1].stage = 1;
            this.heroes[1].loadFromMap();
            this.extraSlots = new int[][]{{35, 44, 36}, {12, 13, 14}, {0, 0, 0}};
            this.equipIndex = new int[]{37, 38, 37};
            this.gold = 100;
            this.bgTiles = new short[][]{{25, 28, 33}, {2, 2, 1}};
         } else if (action == 25) {
            this.choice = 0;
         } else if (action == 42) {
            this.choice = 2;
            // Hero 2 is set two stages below hero 0, with a floor of 1: stage 5 gives 3, stage 2
            // gives 1.
            this.heroes[2].stage = this.heroes[0].stage - 2 < 1 ? 1 : this.heroes[0].stage - 2;
            this.heroes[2].loadFromMap();
         } else if (action == 29) {
            this.drawBar((byte)0, 3, 6, 56, 62);
         } else if (action == 37) {
            this.drawBar((byte)0, 12, 15, 11, 19);
         } else if (action == 43) {
            this.drawBar((byte)0, 6, 9, 18, 27);
         }

         step = 5;
         // The current shift is saved before any centerCameraOn call overwrites cameraShiftX/Y.
         // The branches below restore it after taking the new shift as the goal, so loadNextStage
         // can ease from the old view to the new one.
         this.bombs = this.cameraShiftX;
         this.cameraY2 = this.cameraShiftY;
         // Kind 5 takes the acting actor from column 10 and kind 1 from column 11. The first actor
         // whose level matches is used, and if none matches currentHero is left unchanged.
         if (this.hitZones[action][6] == 5) {
            for(int index = 0; index < this.actors.length; ++index) {
               if (this.actors[index].level == this.hitZones[action][10]) {
                  this.currentHero = this.actors[index];
                  break;
               }
            }
         } else if (this.hitZones[action][6] == 1 && this.hitZones[action][11] != -1) {
            for(int index = 0; index < this.actors.length; ++index) {
               if (this.actors[index].level == this.hitZones[action][11]) {
                  this.currentHero = this.actors[index];
                  break;
               }
            }
         }

         // Camera mode (column 7) is tested before the kind (column 6), so modes 0 and 1 override
         // every kind-specific camera move below.
         if (this.hitZones[action][7] == 0) {
            this.lastX = this.cameraShiftX = this.bombs;
            this.lastY = this.cameraShiftY = this.cameraY2;
         } else if (this.hitZones[action][7] == 1) {
            // Centres on the middle of an 8-pixel tile: tile (10, 3) becomes pixel (84, 28).
            this.centerCameraOn(this.hitZones[action][8] * 8 + 4, this.hitZones[action][9] * 8 + 4);
            this.lastX = this.cameraShiftX;
            this.lastY = this.cameraShiftY;
            this.cameraShiftX = this.bombs;
            this.cameraShiftY = this.cameraY2;
         } else if (this.hitZones[action][6] == 0) {
            if (this.hitZones[action][11] != -1 || this.hitZones[action][7] == 3) {
               for(int index = 0; index < this.actors.length; ++index) {
                  if (this.actors[index].level == this.hitZones[action][11]) {
                     this.currentHero = this.actors[index];
                     break;
                  }
               }
            }

            this.centerCameraOn(this.currentHero.posX, this.currentHero.posY);
            this.lastX = this.cameraShiftX;
            this.lastY = this.cameraShiftY;
            this.cameraShiftX = this.bombs;
            this.cameraShiftY = this.cameraY2;
         } else if (this.hitZones[action][6] == 1) {
            this.centerCameraOn(this.currentHero.posX, this.currentHero.posY);
            this.lastX = this.cameraShiftX;
            this.lastY = this.cameraShiftY;
            this.cameraShiftX = this.bombs;
            this.cameraShiftY = this.cameraY2;
         } else if (this.hitZones[action][6] == 5) {
            this.centerCameraOn(this.currentHero.posX, this.currentHero.posY);
            this.lastX = this.cameraShiftX;
            this.lastY = this.cameraShiftY;
            this.cameraShiftX = this.bombs;
            this.cameraShiftY = this.cameraY2;
         } else if (this.hitZones[action][6] == 10) {
            // Column 14 picks the focus: -1 keeps the camera, -2 follows currentHero, and any
            // other value follows the first actor with that level.
            if (this.hitZones[action][14] != -1) {
               if (this.hitZones[action][14] == -2) {
                  this.centerCameraOn(this.currentHero.posX, this.currentHero.posY);
                  this.lastX = this.cameraShiftX;
                  this.lastY = this.cameraShiftY;
                  this.cameraShiftX = this.bombs;
                  this.cameraShiftY = this.cameraY2;
               } else {
                  for(int index = 0; index < this.actors.length; ++index) {
                     if (this.actors[index].level == this.hitZones[action][14]) {
                        this.centerCameraOn(this.actors[index].posX, this.actors[index].posY);
                        // Here current and goal are both set to the new shift, so the camera jumps
                        // at once instead of easing.
                        this.bombs = this.lastX = this.cameraShiftX;
                        this.cameraY2 = this.lastY = this.cameraShiftY;
                        break;
                     }
                  }
               }
            }

            // Kind 10 restarts its step counter and takes its two parameters from columns 12 and
            // 13 for later use.
            this.actionStep = 0;
            this.actionParam1 = this.hitZones[action][12];
            this.actionParam2 = this.hitZones[action][13];
         }
      } catch (Exception ex) {
         System.out.println("setGameAction:" + action + "_erro:" + step + "_" + ex.toString());
      }
   }

   /**
    * Runs the start of the action stored in currentRow by setGameAction, chosen by its kind in
    * column 6.
    */
   void startAction() {
      int step = 0;

      try {
         this.actionStarted = true;
         // Kind 0 builds the enemy group listed in groupTriggers[column 10]. Each entry's first
         // value is an actor level.
         if (this.hitZones[this.currentRow][6] == 0) {
            step = 1;
            int matched = 0;

            // The first pass counts actors that match any entry. The break counts each actor once,
            // and the second pass uses the same test, so slot never exceeds matched.
            for(int actorIndex = 0; actorIndex < this.actors.length; ++actorIndex) {
               for(int k = 0; k < this.groupTriggers[this.hitZones[this.currentRow][10]].length; ++k) {
                  if (this.actors[actorIndex].level == this.groupTriggers[this.hitZones[this.currentRow][10]][k][0]) {
                     ++matched;
                     break;
                  }
               }
            }

            step = 11;
            if (matched != this.groupTriggers[this.hitZones[this.currentRow][10]].length) {
            }

            this.bigTiles = new short[matched][];
            this.frozenFlags = new int[matched];
            this.enemies = new Actor[matched];
            step = 12;
            int slot = 0;

            // The second pass fills the group in actors order. Each enemy is paired with the entry
            // it matched and starts with frozen flag 2.
            for(int actorIndex = 0; actorIndex < this.actors.length; ++actorIndex) {
               for(int k = 0; k < this.groupTriggers[this.hitZones[this.currentRow][10]].length; ++k) {
                  if (this.actors[actorIndex].level == this.groupTriggers[this.hitZones[this.currentRow][10]][k][0]) {
                     this.enemies[slot] = this.actors[actorIndex];
                     this.bigTiles[slot] = this.groupTriggers[this.hitZones[this.currentRow][10]][k];
                     this.frozenFlags[slot] = 2;
                     ++slot;
                     break;
                  }
               }
            }

            step = 13;
         } else if (this.hitZones[this.currentRow][6] == 1) {
            step = 2;
            this.cursor = 0;
            // Clearing the route stops hero 0's scripted movement while the dialog is open.
            this.heroes[0].route = null;
            this.loadDialog(this.hitZones[this.currentRow][10]);
            if (this.currentRow == 11 && this.pickedItemId == -1) {
               // remember the first dialog line that mentions a skill
               for(int lineIndex = 0; lineIndex < this.headSprites[0].lineCount; ++lineIndex) {
                  boolean found = false;
                  // Each line range gives start at [0] and length at [1]. Entry [3] of the first
                  // line containing the character is stored, and only while pickedItemId is still
                  // -1.
                  int[] range = (int[])this.headSprites[0].lineRanges.elementAt(lineIndex);
                  String line = this.headSprites[0].text.substring(range[0], range[0] + range[1]);

                  for(int charIndex = 0; charIndex < line.length(); ++charIndex) {
                     if (line.charAt(charIndex) == '技') {
                        this.pickedItemId = range[3];
                        found = true;
                        break;
                     }
                  }

                  if (found) {
                     break;
                  }
               }
            }

            step = 21;
         } else if (this.hitZones[this.currentRow][6] == 2) {
            step = 3;
            this.setMode(7);
            step = 31;
         } else if (this.hitZones[this.currentRow][6] == 5) {
            step = 6;

            // Kind 5 plays animation column 11 on every actor with level column 10, but only when
            // that index is within the actor's frame count.
            for(int index = 0; index < this.actors.length; ++index) {
               if (this.actors[index].level == this.hitZones[this.currentRow][10] && this.hitZones[this.currentRow][11] < this.actors[index].sprite.frames.length) {
                  this.actors[index].setAnimation(this.hitZones[this.currentRow][11]);
               }
            }

            // An index past currentHero's frames is not played; column 12 goes to bonusPoints
            // instead.
            if (this.hitZones[this.currentRow][11] < this.currentHero.sprite.frames.length) {
               this.bonusPoints = 0;
               this.currentHero.setAnimation(this.hitZones[this.currentRow][11]);
            } else {
               this.bonusPoints = this.hitZones[this.currentRow][12];
            }

            step = 61;
         } else if (this.hitZones[this.currentRow][6] == 10) {
            this.actionStep = 0;
            // Column 12 at -1 shows dialogTexts[column 10] at once as a message.
            if (this.hitZones[this.currentRow][12] == -1) {
               this.showMessage(this.dialogTexts[this.hitZones[this.currentRow][10]], 0, 0, false);
            }

            step = 61;
         }

         step = 7;
      } catch (Exception ex) {
         System.out.println("action_start_erro=" + step);
         System.out.println("erroInfo=" + ex.toString());
      }
   }

   /**
    * Finishes currentRow: applies its follow-up effects, puts the camera back on hero 0 and chains
    * to the next row. It does nothing while a held action is stored in lastChoice.
    */
   void endAction() {
      int step = 0;

      try {
         if (this.lastChoice != -1) {
            return;
         }

         this.actionStep = 0;
         this.cancelFlag = false;
         this.fastMode = false;
         // For kind 2 the destination is stored in the first slots of enemyCol/atkRow/enemyDir.
         // Only when column 11 is -1 is the hero moved there at once.
         if (this.hitZones[this.currentRow][6] == 2) {
            this.lastPhase = this.hitZones[this.currentRow][11];
            this.enemyCol[0] = this.hitZones[this.currentRow][12];
            this.atkRow[0] = this.hitZones[this.currentRow][13];
            this.enemyDir[0] = this.hitZones[this.currentRow][14];
            if (this.lastPhase == -1) {
               // Tile to pixel centre: column 12 at 7 gives posX 60.
               this.heroes[0].posX = this.enemyCol[0] * 8 + 4;
               this.heroes[0].posY = this.atkRow[0] * 8 + 4;
               this.heroes[0].setAnimation(this.enemyDir[0]);
               this.centerCameraOn(this.heroes[0].posX, this.heroes[0].posY);
               // Both tile maps take the new shift before setupBattle, because its visibility test
               // reads camera.scrollX/Y.
               this.camera.scrollX = this.playerB.scrollX = this.cameraShiftX;
               this.camera.scrollY = this.playerB.scrollY = this.cameraShiftY;
               this.setupBattle();
            }
         } else if (this.hitZones[this.currentRow][6] == 5) {
            this.currentHero.setAnimation(this.hitZones[this.currentRow][21]);
         }

         step = 1;
         // Columns 16 to 21 are optional follow-ups, with -1 meaning none for 18, 19 and 21. Each
         // one indexes animTable for a list of triggers, all run with argument 2.
         this.applyEffect(this.hitZones[this.currentRow][16]);
         step = 2;
         this.runGroup(this.hitZones[this.currentRow][17]);
         step = 3;
         if (this.hitZones[this.currentRow][18] != -1) {
            for(int index = 0; index < this.animTable[this.hitZones[this.currentRow][18]].length; ++index) {
               this.runAnimTrigger(this.animTable[this.hitZones[this.currentRow][18]][index], 2);
            }
         }

         step = 4;
         if (this.hitZones[this.currentRow][19] != -1) {
            for(int index = 0; index < this.animTable[this.hitZones[this.currentRow][19]].length; ++index) {
               this.runZoneTrigger(this.animTable[this.hitZones[this.currentRow][19]][index], 2);
            }
         }

         step = 411;
         if (this.hitZones[this.currentRow][21] != -1) {
            this.currentHero.setAnimation(this.hitZones[this.currentRow][21]);
         }

         step = 5;
         this.setGroupActive(this.hitZones[this.currentRow][20], true);
         if (this.currentRow == 47) {
            this.setGroupActive(11, true);
            this.setGroupActive(12, true);
            this.setGroupActive(13, true);
         }

         step = 6;
         // Control goes back to hero 0. The camera goal is set to hero 0 and the current offsets
         // are kept, so loadNextStage eases back.
         this.currentHero = this.heroes[0];
         step = 61;
         this.bombs = this.cameraShiftX;
         this.cameraY2 = this.cameraShiftY;
         step = 62;
         this.centerCameraOn(this.currentHero.posX, this.currentHero.posY);
         step = 63;
         this.lastX = this.cameraShiftX;
         this.lastY = this.cameraShiftY;
         step = 64;
         this.cameraShiftX = this.bombs;
         this.cameraShiftY = this.cameraY2;
         step = 7;
         if (this.currentRow == 59) {
            this.setMode(14);
         }

         // Chaining is done last, so the next row's setGameAction setup replaces the reset done
         // here. That includes its new fastMode and currentRow.
         if (this.hitZones[this.currentRow][15] != -1) {
            this.setGameAction(this.hitZones[this.currentRow][15]);
         }

         step = 8;
      } catch (Exception ex) {
         System.out.println("action_end_err=" + step);
         System.out.println(ex.toString());
      }
   }

   /**
    * Offsets are zero or negative. With screenWidth 176, centerX 88 and camera.baseX 400: targetX
    * 50 gives 0, 200 gives -112, and 350 (at least 400-88=312) gives 176-400=-224. Y works the
    * same with screenHeight and baseY. Without a camera the offsets stay unchanged.
    */
   void centerCameraOn(int targetX, int targetY) {
      if (this.camera == null) {
         return;
      }

      // keep the target centred, clamped to the map edges
      if (targetX <= this.centerX) {
         this.cameraShiftX = 0;
      } else if (targetX >= this.camera.baseX - (this.screenWidth - this.centerX)) {
         this.cameraShiftX = this.screenWidth - this.camera.baseX;
      } else {
         this.cameraShiftX = -(targetX - this.centerX);
      }

      if (targetY <= this.centerY) {
         this.cameraShiftY = 0;
      } else if (targetY >= this.camera.baseY - (this.screenHeight - this.centerY)) {
         this.cameraShiftY = this.screenHeight - this.camera.baseY;
      } else {
         this.cameraShiftY = -(targetY - this.centerY);
      }
   }

   /**
    * Eases the current offset (bombs, cameraY2) toward the goal (lastX, lastY), halving the gap
    * each call. From 0 toward -100: -50, -75, -87, -93, -96, -98, -99, then -100 on the eighth
    * call.
    */
   void loadNextStage() {
      // move halfway toward the target each call, snapping when close
      int dx = this.lastX - this.bombs;
      int dy = this.lastY - this.cameraY2;
      if (Math.abs(dx) < 2) {
         this.bombs = this.lastX;
      }

      if (Math.abs(dy) < 2) {
         this.cameraY2 = this.lastY;
      }

      if (this.bombs < this.lastX) {
         // Subtraction binds tighter than >>, so this halves the gap itself.
         this.bombs += this.lastX - this.bombs >> 1;
      } else if (this.bombs > this.lastX) {
         this.bombs -= this.bombs - this.lastX >> 1;
      }

      if (this.cameraY2 < this.lastY) {
         this.cameraY2 += this.lastY - this.cameraY2 >> 1;
      } else if (this.cameraY2 > this.lastY) {
         this.cameraY2 -= this.cameraY2 - this.lastY >> 1;
      }

   }

   /**
    * Fills actorState with indexes of visible actors on screen and orders them; actorCount is
    * reset first, so stale entries past it are ignored.
    */
   void setupBattle() {
      // collect the visible on-screen actors, then order them for drawing
      this.actorCount = 0;

      for(int index = 0; index < this.actors.length; ++index) {
         // Screen position is map position plus scroll. speedA is used as the horizontal margin
         // and speedB as the bottom margin, and the top edge has none.
         if (this.actors[index].visible && this.actors[index].posY + this.camera.scrollY > 0 && this.actors[index].posY + this.camera.scrollY < this.screenHeight + this.actors[index].speedB && this.actors[index].posX + this.camera.scrollX > -this.actors[index].speedA && this.actors[index].posX + this.camera.scrollX < this.screenWidth + this.actors[index].speedA) {
            this.actorState[this.actorCount] = index;
            ++this.actorCount;
         }
      }

      int pending = 0;

      // The swap sort moves every noCollide actor to the front. The rest follow in ascending posY,
      // because a noCollide actor in the first slot only swaps with other noCollide ones.
      for(int first = 0; first < this.actorCount; ++first) {
         for(int second = first; second < this.actorCount; ++second) {
            if (this.actors[this.actorState[second]].noCollide || !this.actors[this.actorState[first]].noCollide && this.actors[this.actorState[second]].posY < this.actors[this.actorState[first]].posY) {
               int swap = this.actorState[first];
               this.actorState[first] = this.actorState[second];
               this.actorState[second] = swap;
            }
         }
      }

   }

   /**
    * Fires the first unused hitZones row for the current level that the hero's tile lies on.
    * Nothing is checked while fastMode is set.
    */
   void checkSceneTriggers() {
      if (!this.fastMode) {
         for(int row = 0; row < this.hitZones.length; ++row) {
            // Tiles are 8 pixels (>>3). Direction above 1 means a horizontal strip on row column
            // 2, from column 1 for column 3 tiles, end excluded. Otherwise a vertical strip on
            // column 1 from row column 2, end included. Example: 5,10,3 with direction 2 matches
            // tiles (5..7, 10).
            if (this.hitZones[row][0] == this.currentLevel && this.hitZones[row][5] == 0 && (this.hitZones[row][4] > 1 && this.heroes[0].posY >> 3 == this.hitZones[row][2] && this.heroes[0].posX >> 3 >= this.hitZones[row][1] && this.heroes[0].posX >> 3 < this.hitZones[row][1] + this.hitZones[row][3] || this.hitZones[row][4] < 2 && this.heroes[0].posX >> 3 == this.hitZones[row][1] && this.heroes[0].posY >> 3 >= this.hitZones[row][2] && this.heroes[0].posY >> 3 <= this.hitZones[row][2] + this.hitZones[row][3])) {
               if (this.hitZones[row][22] == -1) {
                  this.setGameAction(row);
                  return;
               }

               // With no quest flags the whole scan stops here, so later rows are not tried in
               // this call either.
               if (this.questFlags == null) {
                  return;
               }

               for(int flag = 0; flag < this.questFlags[0].length; ++flag) {
                  if (this.questFlags[0][flag] == this.hitZones[row][22] && this.questFlags[1][flag] == 1) {
                     this.setGameAction(row);
                     return;
                  }
               }
            }
         }

      }
   }

   void loadDialog(int dialog) {
      this.frameCount = 0;
      this.charsPerFrame = 7;
      this.paused = false;
      this.counter = 0;
      this.comboCount = -this.screenWidth - 1;
      this.headSlot = 0;
      this.frameCount2 = 0;
      TextBlock[][] pages = XConnection.splitLines(this.dialogTexts[dialog], font, this.screenWidth - 10, 1);
      this.headSprites = pages[0];
      this.headTypes = new int[this.headSprites.length];

      for(int line = 0; line < this.headSprites.length; ++line) {
         // Each line's first character minus 65 gives its type: 'A' gives 0 and 'C' gives 2.
         this.headTypes[line] = this.headSprites[line].text.charAt(0) - 65;
      }

      this.dropCount = 6;
      this.bombCount = 6;
      this.gameState = 9;
   }

   /**
    * Sends the hero through a layerR zone when facing its required direction and, if needed, its
    * quest flag is set. Otherwise a blocking message is shown once per visit.
    */
   void checkZoneTriggers() {
      if (!this.fastMode) {
         boolean inZone = false;

         for(int row = 0; row < this.layerR.length; ++row) {
            if (this.heroes[0].facingDir == this.layerR[row][4] && this.layerR[row][0] == this.currentLevel) {
               int tileX = this.heroes[0].posX / 8;
               int tileY = this.heroes[0].posY / 8;
               // Zones are two tiles deep across the facing direction and column 3 tiles long
               // along it. Both ends are exclusive here.
               if (this.layerR[row][4] > 1 && tileX >= this.layerR[row][1] && tileX < this.layerR[row][1] + 2 && tileY >= this.layerR[row][2] && tileY < this.layerR[row][2] + this.layerR[row][3] || this.layerR[row][4] < 2 && tileX >= this.layerR[row][1] && tileX < this.layerR[row][1] + this.layerR[row][3] && tileY >= this.layerR[row][2] && tileY < this.layerR[row][2] + 2) {
                  inZone = true;
                  boolean allowed = false;
                  if (this.layerR[row][9] == -1) {
                     allowed = true;
                  } else if (this.questFlags != null) {
                     for(int flag = 0; flag < this.questFlags[0].length; ++flag) {
                        if (this.questFlags[0][flag] == this.layerR[row][9] && this.questFlags[1][flag] == 1) {
                           allowed = true;
                           break;
                        }
                     }
                  }

                  if (allowed) {
                     // The destination is stored in the same slots endAction uses for kind 2, then
                     // setMode(7) takes over.
                     this.enemyDir[0] = this.layerR[row][8];
                     this.enemyCol[0] = this.layerR[row][6];
                     this.atkRow[0] = this.layerR[row][7];
                     this.lastPhase = this.layerR[row][5];
                     this.setMode(7);
                     break;
                  }

                  // unlocked records that the refusal was already shown, so it appears once. It is
                  // cleared only after the hero has left every zone, and resetMove stops the step
                  // into the zone.
                  if (!this.unlocked) {
                     this.showMessage("办完正事再去吧!", 0, 0, true);
                     this.unlocked = true;
                     this.heroes[0].resetMove();
                  }
               }
            }
         }

         if (!inZone) {
            this.unlocked = false;
         }

      }
   }

   /**
    * The bounds are strict, so points on an edge count as outside: px equal to left fails.
    */
   boolean isPointInside(int px, int py, int left, int top, int right, int bottom) {
      return px > left && px < right && py > top && py < bottom;
   }

   /**
    * Advances battle animations each call, then starts at most one turn. The final sort is skipped
    * when the method returns early for a pending message.
    */
   void runBattle() {
      this.sceneAnim.update();

      for(int index = 0; index < this.fighters.length; ++index) {
         this.fighters[index].update();
         if (this.fighters[index].sprite.finished) {
            // A finished action 4 always moves on to 5. For the first three fighters, finishing
            // action animData[index].length+7 moves on to length+8.
            if (this.fighters[index].actionIndex == 4) {
               this.fighters[index].setAction(5);
            } else if (index < 3 && this.fighters[index].actionIndex == this.animData[index].length + 7) {
               this.fighters[index].setAction(this.animData[index].length + 8);
            }
         }
      }

      if (this.effect != null) {
         this.effect.update();
      }

      int step = 0;

      try {
         step = 1;
         if (this.pendingMessage != "") {
            return;
         }

         boolean allDown = true;

         // Only the first playerCount fighters are players; defeat is shown once, when all of them
         // are at 0 hp or less.
         for(int index = 0; index < this.playerCount; ++index) {
            if (this.fighters[index].hp > 0) {
               allDown = false;
               break;
            }
         }

         if (allDown && !this.defeatShown) {
            this.showMessage("【战斗失败】", 1, 17, true);
            this.defeatShown = true;
         }

         if (!this.coinFlag && !this.defeatShown) {
            step = 2;
            if (this.fightStarted) {
               step = 4;

               // During a turn, the first ready living fighter gets updateTurn with the chosen
               // move index and the target stored in attackerIndex.
               for(int index = 0; index < this.fighters.length; ++index) {
                  if (this.fighters[index].moveProgress == this.turnThreshold && this.fighters[index].hp > 0) {
                     this.updateTurn(this.fighters[index], this.barRatio, this.fighters[this.attackerIndex]);
                     break;
                  }
               }
            } else {
               step = 9;

               for(int index = 0; index < this.fighters.length; ++index) {
                  if (this.fighters[index].moveProgress == this.turnThreshold && this.fighters[index].hp > 0) {
                     // A ready player takes control: activeFighter is set, the per-turn flags are
                     // cleared, and the status text is built from the character name.
                     if (index < this.playerCount) {
                        this.activeFighter = index;
                        this.fightStarted = true;
                        this.counterAttack = false;
                        this.bgSprite = this.fighters[index].sprite;
                        this.animFrame = 0;
                        this.actionChosen = false;
                        this.battleEnded = false;
                        this.enemyTurn = false;
                        this.cooldown = 0;
                        this.statusText = new StringBuffer()
                           .append(GameTextTable.characterNames[this.fighters[this.activeFighter].shape])
                           .append("行动中")
                           .toString();
                        break;
                     }

                     if (this.fighters[index].moveProgress == this.turnThreshold && this.fighters[index].hp > 0) {
                        int marker = 944;
                        step = 955;

                        // enemy turn: pick a living player as target
                        do {
                           // >>> 1 makes the random value non-negative before the modulo. The
                           // defeat check above leaves at least one living player, so the loop
                           // ends.
                           this.attackerIndex = (this.random.nextInt() >>> 1) % this.playerCount;
                        } while(this.fighters[this.attackerIndex].hp <= 0);

                        step = 966;
                        this.barRatio = 0;
                        // Move choice: with more than two entries there is a 40% chance of a
                        // random middle entry, else a critical chance of radius percent for the
                        // last entry, else 0. With 5 entries the middle pick is 1 to 3 and the
                        // critical is 4.
                        if (this.animData[this.fighters[index].shape].length > 2 && (this.random.nextInt() >>> 1) % 10 < 4) {
                           step = 96600;
                           this.barRatio = (this.random.nextInt() >>> 1) % (this.animData[this.fighters[index].shape].length - 2) + 1;
                        }

                        step = 96601;
                        if (this.barRatio == 0) {
                           step = 9661;
                           if ((this.random.nextInt() >>> 1) % 100 < this.fighters[index].radius) {
                              this.barRatio = this.animData[this.fighters[index].shape].length - 1;
                              this.critical = true;
                           } else {
                              this.critical = false;
                           }

                           step = 9662;
                        }

                        // Type 2 moves walk toward the target via setTarget. Other moves play
                        // action barRatio+7 directly, and type 1 first places the fighter beside
                        // the target and tries a status effect on it.
                        if (this.animData[this.fighters[index].shape][this.barRatio][0] == 2) {
                           step = 977;
                           this.fighters[index].setTarget(
                              this.fighters[index].screenX,
                              this.fighters[index].screenY,
                              this.fighters[this.attackerIndex].screenX + this.fighters[this.attackerIndex].nameOffsetX + this.fighters[index].nameOffsetX,
                              this.fighters[this.attackerIndex].screenY + 1
                           );
                           this.counterAttack = false;
                           this.bgSprite = this.fighters[index].sprite;
                           this.animFrame = 0;
                        } else {
                           step = 988;
                           if (this.animData[this.fighters[index].shape][this.barRatio][0] == 1) {
                              this.fighters[index].drawX = this.fighters[this.attackerIndex].screenX - this.fighters[this.attackerIndex].nameOffsetX - this.fighters[index].nameOffsetX;
                              this.fighters[index].drawY = this.fighters[this.attackerIndex].screenY + 1;
                              this.tryStatusEffect(this.fighters[this.attackerIndex]);
                           }

                           this.fighters[index].setAction(this.barRatio + 7);
                           this.counterAttack = true;
                           this.bgSprite = this.fighters[index].sprite;
                           this.animFrame = 0;
                        }

                        step = 999;
                        this.fightStarted = true;
                        this.actionChosen = false;
                        break;
                     }
                  }
               }
            }
         }

         step = 10;
      } catch (Exception ex) {
         System.out.println("runGameFight=" + step);
         System.out.println(ex.toString());
         System.out.println("fightID=" + this.attackerIndex);
         System.out.println("L=" + this.fighters.length);
      }

      this.sortFightersBySpeed();
   }
}
