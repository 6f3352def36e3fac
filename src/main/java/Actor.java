/*
 * Moves, animates and drives interaction for one map character, in pixel coordinates over 8-pixel
 * cells, reading its tables from the shared Battle object. init sets position, sprite, box size
 * and speed from frameData. update runs each tick: it advances the animation through
 * checkSpecialTiles, then dispatches on kind. Kind 0 walks with corner sliding in moveStep, kind 1
 * chases or wanders and starts an encounter on contact, kind 3 moves, and kinds 3, 4, 6 and 8 make
 * themselves heroes[0].target when close. setDirection, applyDirection and setFacing turn key
 * codes into sprite sequences, where dir % 4 is the facing and dir >> 2 the group, and group 1
 * (walking) gets a velocity.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Actor
{
  Battle  game;
  /**
   * Pixel position of the collision box centre; init puts it in the middle of an 8-pixel cell.
   */
  int     posX;
  int     posY;
  /**
   * Candidate position of the last move test, posX + dx and posY + dy.
   */
  int     nextX;
  int     nextY;
  /**
   * Last collideAt result: 0 free, 1 map, 2 another actor.
   */
  int     blockState;
  int     type;
  int     hp;
  int     maxHp;
  int     mp;
  int     maxMp;
  int     exp;
  int     expNext;
  int     attack;
  int     defense;
  int     charIndex;
  int     objectId;
  int     level;
  boolean spawned;
  boolean dead;
  boolean visible;
  /**
   * Per-tick velocity; setFacing gives one axis plus or minus step only in the walking group, and
   * every block or stop zeroes both.
   */
  int     dx;
  int     dy;
  Sprite  sprite;
  /**
   * Pixels per tick; init replaces the default 4 with frameData column 7.
   */
  int     step   = 4;
  /**
   * Used as an index into a different table depending on kind (items, dialogs, quests, scene
   * triggers, characterInfo); -1 turns off all collision in collideAt.
   */
  int     slot;
  int     marginX;
  int     marginY;
  int     partner;
  /** Heroes 1 and 2 follow the leader (1) and take no input. */
  int     followMode;
  boolean playerControlled = true;
  /**
   * Half extents of the collision box around posX/posY.
   */
  int     halfW;
  int     halfH;
  boolean locked;
  int     hitCount;
  int     idleTicks;
  /**
   * True while tryEngage finds the hero in range; handleTarget needs it because heroes[0].target
   * is not cleared when the hero walks away.
   */
  boolean hasTarget;
  int     pathCount;
  boolean noCollide;
  Actor   target;
  Actor   leader;
  /**
   * Direction 0-3 to resume after a corner slide begun in moveStep, or -1 for none; while it is
   * set on kind 0, setFacing keeps the current walking sequence.
   */
  int     pendingDir;
  int     lastTile;
  /**
   * path[0] holds the cell columns and path[1] the cell rows of the patrol points.
   */
  short[][] path;
  boolean   reverse;
  int       pathIndex;
  static final int SIGHT      = 60;
  /**
   * idleTicks value at which wander picks a new random direction.
   */
  int              nextRandTurn;
  /**
   * Key codes for up, down, left and right, in DIR_ order.
   */
  static final int[] DIRS   = { Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6 };
  /**
   * Flips which axis moveTowards steers along first; handleTouch toggles it to get round a block.
   */
  boolean            turning;
  static final int   HEAR_RANGE = 25;
  boolean            solid;
  /**
   * Sprite sequence index: dir % 4 is the facing and dir >> 2 the group, 0 standing and 1 walking;
   * for example, dir 6 is walking left.
   */
  int                dir;
  int                frames;
  /**
   * Equals dir >> 2; only group 1 gets a velocity in setFacing.
   */
  int                group;
  static final int   MODE_IDLE  = 0;
  static final int   MODE_ALERT = 1;
  int                facingDir;
  int                face;
  static final int DIR_UP    = 0;
  static final int DIR_DOWN  = 1;
  static final int DIR_LEFT  = 2;
  static final int DIR_RIGHT = 3;
  /**
   * Category that update and handleTarget dispatch on; kind 0 loads level stats.
   */
  int                kind;
  static final int   ACT_NONE   = 0x0000;
  static final int   ACT_WALK   = 0x0001;
  static final int   ACT_ATTACK = 0x0002;
  static final int   ACT_DEFEND = 0x0003;
  static final int   ACT_HOLD   = 0x0004;
  static final int   ACT_FLEE   = 0x0005;
  static final int   ACT_WAIT   = 0x0006;
  static final int   ACT_DONE   = 0x0007;
  static final int   ACT_CUSTOM = 0x0008;


  public Actor(Battle game, int actorType, int charIndex, int objectId, int level, int dir, int slot, int param, int tileX, int tileY)
  {
    this.game = game;
    init(actorType, charIndex, objectId, level, dir, slot, param, tileX, tileY);
  }

  /**
   * errStep records how far setup got; any exception, such as a charIndex beyond frameData, is
   * caught and only that marker is printed, so the actor can be left partly set up.
   */
  void init(int actorType, int charId, int objectId, int level, int dir, int slot, int param, int tileX, int tileY)
  {
    int errStep = 0;
    try
    {
      kind = actorType;
      this.objectId = objectId;
      charIndex = charId;
      face = facingDir = dir % 4;
      this.slot = slot;
      this.level = level;
      // Cell to pixel centre: tileX 3 gives 3 * 8 + 4 = 28.
      posX = (tileX << 3) + 4;
      posY = (tileY << 3) + 4;
      errStep = 1000;
      visible = param != 0;
      errStep = 1001;
      solid = game.frameData[charIndex][1] == 1;
      errStep = 1002;
      noCollide = game.frameData[charIndex][7] == 0;
      errStep = 1003;
      dead = false;
      hasTarget = false;
      turning = false;
      type = game.frameData[charIndex][0];
      pendingDir = -1;
      errStep = 1;
      // Kind 1 always uses sprite set 0, whatever its charIndex.
      if (kind == 1)
        sprite = new Sprite(game.frameImages[0], game.walkClips[0], game.walkFrames[0], game.walkModules[0]);
      else
        sprite = new Sprite(game.frameImages[charIndex], game.walkClips[charIndex], game.walkFrames[charIndex], game.walkModules[charIndex]);
      errStep = 2;
      step = game.frameData[charIndex][7];
      marginX = game.frameData[charIndex][1];
      marginY = game.frameData[charIndex][2];
      halfW = game.frameData[charIndex][3];
      halfH = game.frameData[charIndex][4];
      hp = 1;
      errStep = 3;
      // Kind 0 takes its stats from the level table, and heroFrameBase is derived from its attack.
      if (kind == 0)
      {
        loadFromMap();
        game.heroFrameBase = attack + 3;
        spawned = true;
      }
      else if (kind == 1)
      {
        // For kind 1, param is the partner index, and the actor starts hidden whatever param was.
        partner = param;
        visible = false;
      }
      errStep = 4;
      // face and facingDir were already set, so they hold even if setFacing rejects dir.
      setFacing(dir);
    }
    catch (Exception e)
    {
      System.out.println("initCharactorErro=" + errStep);
    }
  }

  /**
   * Fills stats from the row for this level: columns 0-4 give attack, defense, hp, maxMp and
   * expNext, and columns 6 + slot and 9 + slot go into the per-slot skill and evasion arrays; hp
   * and mp start full.
   */
  void loadFromMap()
  {
    // level is 1-based here; level 0 would index row -1 and throw.
    attack = game.levelTable[level - 1][0];
    defense = game.levelTable[level - 1][1];
    hp = game.levelTable[level - 1][2];
    maxMp = game.levelTable[level - 1][3];
    mp = maxMp;
    expNext = game.levelTable[level - 1][4];
    exp = 0;
    maxHp = hp;
    game.evasionStats[slot] = game.levelTable[level - 1][9 + slot];
    game.skillLevels[slot] = game.levelTable[level - 1][6 + slot];
  }

  void draw(Graphics g, int screenX, int screenY)
  {
    if (!visible)
      return;
    sprite.paint(g, screenX, screenY);
  }

  void drawMarker(Graphics g)
  {
    g.setClip(0, 0, game.screenWidth, game.screenHeight);
    if (dead)
      g.setColor(0xffff00);
    else
      g.setColor(0xff0000);
    g.fillRect(posX - 4 + game.cameraShiftX, posY - 4 + game.cameraShiftY, 8, 8);
  }

  /**
   * Animation and its end-of-sequence effects run first, even for a dead actor, which is then
   * hidden and does nothing else.
   */
  void update()
  {
    checkSpecialTiles();
    if (dead)
    {
      visible = false;
      return;
    }
    switch (kind)
    {
    case 0:
      advance();
      break;
    case 1:
      if (game.pendingMessage != "" || game.fastMode)
        break;
      handleTouch();
      break;
    case 3:
      tryEngage(true);
      tryMove();
      break;
    case 4:
      if (dead)
        break;
      tryEngage(true);
      break;
    case 6:
      if (dead)
        break;
      tryEngage(false);
      break;
    case 7:
      // Kind 7 is shown only while the active quest equals slot.
      visible = game.activeQuest == slot;
      break;
    case 8:
      tryEngage(true);
      break;
    default:
      break;
    }
  }

  /**
   * Steps the animation and reacts when a sequence has just wrapped: charIndex 1 in sequence 8,
   * and kind 0 in sequence 9, set effectTimer to 18 and go back to sequence 0; kind 5 in sequence
   * 1 moves on to 2, so these sequences play once.
   */
  void checkSpecialTiles()
  {
    sprite.nextFrame();
    lastTile = sprite.currentFrame;
    if (sprite.finished)
      if (charIndex == 1 && dir == 8)
      {
        game.effectTimer = 9 << 1;
        setFacing(0);
      }
      else if (kind == 0)
      {
        if (sprite.currentSeq == 9)
        {
          game.effectTimer = 9 << 1;
          setFacing(0);
        }
      }
      else if (kind == 5 && dir == 1)
        setFacing(2);
    // Independent of wrapping: charIndex 7 in sequence 1 sets effectTimer to 36 on its second
    // frame.
    if (charIndex == 7 && dir == 1 && sprite.frameIndex == 1)
      game.effectTimer = 9 << 2;
  }

  /**
   * Returns true when blocked this tick. Example, facing up at (28,28) with step 4: if (28,24)
   * hits the map but (20,20) is free, pendingDir becomes 0 and the actor slides left; each later
   * tick the first block tests (x, y-4) and, once that is clear, turns back to walking up.
   */
  boolean moveStep()
  {
    // pendingDir is cleared before applyDirection so that setFacing switches the sprite sequence
    // again.
    if (pendingDir != -1 && group == 1)
      if (pendingDir == 0)
      {
        if (collideAt(posX, posY - step) == 0)
        {
          pendingDir = -1;
          applyDirection(XConnection.keyUp);
        }
      }
      else if (pendingDir == 1)
      {
        if (collideAt(posX, posY + step) == 0)
        {
          pendingDir = -1;
          applyDirection(XConnection.keyDown);
        }
      }
      else if (pendingDir == 2)
      {
        if (collideAt(posX - step, posY) == 0)
        {
          pendingDir = -1;
          applyDirection(XConnection.keyLeft);
        }
      }
      else if (collideAt(posX + step, posY) == 0)
      {
        pendingDir = -1;
        applyDirection(XConnection.keyRight);
      }
    nextX = posX + dx;
    nextY = posY + dy;
    blockState = collideAt(nextX, nextY);
    if (blockState != 0)
    {
      dy = 0;
      dx = 0;
      idleTicks = 0;
      // Only map blocks start a slide, only while walking and not already sliding; the diagonal
      // cell 8 px ahead on each side is tried, left or up first.
      if (pendingDir == -1 && blockState == 1 && group == 1)
      {
        int facing = dir % 4;
        if (facing == DIR_UP)
        {
          if (collideAt(posX - 8, posY - 8) == 0)
          {
            pendingDir = facing;
            applyDirection(XConnection.keyLeft);
          }
          else if (collideAt(posX + 8, posY - 8) == 0)
          {
            pendingDir = facing;
            applyDirection(XConnection.keyRight);
          }
        }
        else if (facing == DIR_DOWN)
        {
          if (collideAt(posX - 8, posY + 8) == 0)
          {
            pendingDir = facing;
            applyDirection(XConnection.keyLeft);
          }
          else if (collideAt(posX + 8, posY + 8) == 0)
          {
            pendingDir = facing;
            applyDirection(XConnection.keyRight);
          }
        }
        else if (facing == DIR_LEFT)
        {
          if (collideAt(posX - 8, posY - 8) == 0)
          {
            pendingDir = facing;
            applyDirection(XConnection.keyUp);
          }
          else if (collideAt(posX - 8, posY + 8) == 0)
          {
            pendingDir = facing;
            applyDirection(XConnection.keyDown);
          }
        }
        else if (facing == DIR_RIGHT)
          if (collideAt(posX + 8, posY - 8) == 0)
          {
            pendingDir = facing;
            applyDirection(XConnection.keyUp);
          }
          else if (collideAt(posX + 8, posY + 8) == 0)
          {
            pendingDir = facing;
            applyDirection(XConnection.keyDown);
          }
      }
      // A new slide sets dx/dy, but the position moves only from the next tick.
      return true;
    }
    posX += dx;
    posY += dy;
    return false;
  }

  /**
   * On any block it stops, returns to standing through resetMove and returns true; otherwise it
   * applies dx/dy and returns false.
   */
  boolean tryMove()
  {
    nextX = posX + dx;
    nextY = posY + dy;
    blockState = collideAt(nextX, nextY);
    if (blockState != 0)
    {
      dx = 0;
      dy = 0;
      idleTicks = 0;
      resetMove();
      return true;
    }
    posX += dx;
    posY += dy;
    return false;
  }

  void advance()
  {
    moveStep();
    idleTicks += Math.abs(dx) + Math.abs(dy);
  }

  /**
   * Kind 1 behaviour, in priority order: within 15 px it starts an encounter, but only while
   * heroes[0].leader is unset; within 60 px it chases the hero; otherwise it wanders when not
   * already walking.
   */
  void handleTouch()
  {
    if (canSee(15, false) && game.heroes[0].leader == null)
    {
      game.heroes[0].leader = this;
      // characterInfo columns 4 and 5 get hp and attack from the level table; slot joins at level
      // + 1 and partner at level + 2, both capped at 20.
      int count = 1;
      game.characterInfo[charIndex][4] = game.levelTable[level - 1][2];
      game.characterInfo[charIndex][5] = game.levelTable[level - 1][0];
      if (slot > 2)
      {
        count = 2;
        // Extra members use the following level rows, capped at level 20.
        int lvl = level + 1;
        if (lvl > 20)
          lvl = 20;
        game.characterInfo[slot][4] = game.levelTable[lvl - 1][2];
        game.characterInfo[slot][5] = game.levelTable[lvl - 1][0];
        if (partner > 2)
        {
          count = 3;
          if (++lvl > 20)
            lvl = 20;
          game.characterInfo[partner][4] = game.levelTable[lvl - 1][2];
          game.characterInfo[partner][5] = game.levelTable[lvl - 1][0];
        }
      }
      // members[0] is -1 and the rest are character indexes; with a partner they are reordered to
      // slot, charIndex, partner, so charIndex 5, slot 3, partner 4 gives {-1, 3, 5, 4}. A partner
      // joins only when slot is above 2.
      short[] members = new short[1 + count];
      members[0] = -1;
      members[1] = (short)charIndex;
      if (slot > 2)
      {
        members[2] = (short)slot;
        if (partner > 2)
        {
          members[3] = members[1];
          members[1] = members[2];
          members[2] = members[3];
          members[3] = (short)partner;
        }
      }
      game.openMenu(false, 0);
      // The group is set after openMenu, so that call cannot read this list.
      game.encounterGroup = members;
    }
    else if (canSee(SIGHT, false))
    {
      // Chases only while both this actor and the hero are in group 0 or 1.
      if (game.heroes[0].group < 2 && group < 2)
        moveTowards(game.heroes[0].posX, game.heroes[0].posY);
      // If blocked, flip turning to try the other axis; if that is blocked too, stand still and
      // restore turning.
      if (tryMove())
      {
        turning = !turning;
        moveTowards(game.heroes[0].posX, game.heroes[0].posY);
        if (tryMove())
        {
          resetMove();
          turning = !turning;
        }
      }
    }
    else if (group != 1)
    {
      wander();
      tryMove();
    }
  }

  /**
   * Walks back and forth along the path, bouncing at both ends; the path needs at least two
   * points or the bounce index leaves the array.
   */
  void patrol()
  {
    if (posX / 8 == path[0][pathIndex] && posY / 8 == path[1][pathIndex])
      if (reverse)
      {
        pathIndex ++;
        if (pathIndex == path[0].length)
        {
          pathIndex =path[0].length - 2;
          reverse = false;
        }
      }
      else
      {
        pathIndex --;
        if (pathIndex == -1)
        {
          pathIndex = 1;
          reverse = true;
        }
      }
    moveTowards(path[0][pathIndex] * 8 + 4, path[1][pathIndex] * 8 + 4);
  }

  /**
   * (nextInt() >>> 1) is never negative, so the modulos stay in range: the next turn comes after
   * 128-255 idle ticks, and the direction is one of DIRS. While waiting, each call adds 2 ticks
   * and picks a new direction once the actor has stopped.
   */
  void wander()
  {
    if (idleTicks >= nextRandTurn)
    {
      nextRandTurn = ((game.random.nextInt() >>> 1) % 128) + 128;
      idleTicks = 0;
      setDirection(
          DIRS[(game.random.nextInt() >>> 1) % 4]);
    }
    else
    {
      idleTicks += 2;
      if (dx == 0 && dy == 0)
        setDirection(
            DIRS[(game.random.nextInt() >>> 1) % 4]);
    }
  }

  /**
   * A distance under step snaps straight onto the target, so the actor does not step past it; the
   * snap uses the old differences. With both axes off target, it steers along the shorter axis
   * first, or the longer one when turning: 20 right and 40 down, not turning, steers right.
   */
  void moveTowards(int targetX, int targetY)
  {
    int diffX = targetX - posX;
    int diffY = targetY - posY;
    if (Math.abs(diffX) < step)
      posX = targetX;
    if (Math.abs(diffY) < step)
      posY = targetY;
    if (diffX == 0)
      steerY(diffY);
    else if (diffY == 0)
      steerX(diffX);
    else if (Math.abs(diffX) < Math.abs(diffY))
    {
      if (turning)
        steerY(diffY);
      else
        steerX(diffX);
    }
    else if (turning)
      steerX(diffX);
    else
      steerY(diffY);
  }

  /**
   * Changes course only when not already moving that way; resetMove first drops walking back to
   * standing, because setDirection ignores new directions in the walking group.
   */
  void steerX(int diffX)
  {
    if (diffX < 0)
    {
      if (dx >= 0)
      {
        resetMove();
        setDirection(Canvas.KEY_NUM4);
      }
    }
    else if (diffX > 0 && dx <= 0)
    {
      resetMove();
      setDirection(Canvas.KEY_NUM6);
    }
  }

  void steerY(int diffY)
  {
    if (diffY < 0)
    {
      if (dy >= 0)
      {
        resetMove();
        setDirection(Canvas.KEY_NUM2);
      }
    }
    else if (diffY > 0 && dy <= 0)
    {
      resetMove();
      setDirection(Canvas.KEY_NUM8);
    }
  }

  /**
   * Within 25 px, optionally only while the hero faces this actor, it becomes heroes[0].target and
   * stops; fast mode prevents this.
   */
  boolean tryEngage(boolean checkFacing)
  {
    if (canSee(HEAR_RANGE, checkFacing) && !game.fastMode)
    {
      hasTarget = true;
      game.heroes[0].target = this;
      resetMove();
      return true;

    }
    hasTarget = false;
    return false;
  }

  /**
   * Squared distance to heroes[0] must be strictly below the radius squared. With checkFacing, the
   * hero must also face this actor along the larger axis difference, with ties counted as
   * vertical: actor at (100,50) and hero at (110,52) gives 104 < 625, and the hero must face left.
   */
  boolean canSee(int sightRadius, boolean checkFacing)
  {
    if ((posX - game.heroes[0].posX) * (posX - game.heroes[0].posX) + (posY - game.heroes[0].posY) * (posY - game.heroes[0].posY) < 
        sightRadius * sightRadius)
      if (!checkFacing)
        return true;
      else if (Math.abs(posX - game.heroes[0].posX) > Math.abs(posY - game.heroes[0].posY))
      {
        if (posX < game.heroes[0].posX)
        {
          if (game.heroes[0].facingDir == DIR_LEFT)
            return true;
        }
        else if (game.heroes[0].facingDir == DIR_RIGHT)
          return true;
      }
      else if (posY < game.heroes[0].posY)
      {
        if (game.heroes[0].facingDir == DIR_UP)
          return true;
      }
      else if (game.heroes[0].facingDir == DIR_DOWN)
        return true;
    return false;
  }

  /**
   * Negative codes and key codes 50/56/52/54 both mean up/down/left/right; 53 and -5 mean act on
   * the current target. A zero or negative hp ignores input.
   */
  void setDirection(int dir)
  {
    if (hp <= 0)
      return;
    switch (dir)
    {
    case XConnection.keyFire:
    case Canvas.KEY_NUM5:
      handleTarget();
      return;
    default:
      // While walking (group 1) a new direction is ignored here; moveStep turns through
      // applyDirection during slides, past that limit.
      if (group == 1)
        break;
      applyDirection(dir);
      break;
    }
  }

  /**
   * Arrow and keypad codes map to walking sequences 4-7 (up, down, left, right); other codes are
   * ignored.
   */
  void applyDirection(int dir)
  {
    int newFace = -1;
    switch (dir)
    {
    case XConnection.keyUp:
    case Canvas.KEY_NUM2:
      newFace = 4;
      break;
    case XConnection.keyDown:
    case Canvas.KEY_NUM8:
      newFace = 5;
      break;
    case XConnection.keyLeft:
    case Canvas.KEY_NUM4:
      newFace = 6;
      break;
    case XConnection.keyRight:
    case Canvas.KEY_NUM6:
      newFace = 7;
      break;
    }
    if (newFace != -1)
      setFacing(newFace);
  }

  /**
   * Acts on heroes[0].target only while it is alive and still in range. Kind 8 starts its scene
   * when trigger column 5 is 0. A visible kind 6 in sequence 0 calls addItem(slot, 2) and switches
   * to sequence 1, so it gives its item once. A hidden kind 6 gives its item, sets the flash
   * colour and dies.
   */
  void handleTarget()
  {
    if (target != null && !target.dead && target.hasTarget)
      if (target.kind == 8)
      {
        if (game.sceneTriggers[target.slot][5] == 0)
        {
          game.setGameAction(target.slot);
        }
      }
      else if (target.kind == 6)
      {
        if (target.visible)
        {
          if (target.dir == 0)
          {
            game.addItem(target.slot, 2);
            target.setFacing(1);
          }
        }
        else
        {
          game.addItem(target.slot, 2);
          // slot above 1000 is tested first, so itemTable is never indexed with it.
          if (target.slot > 1000 || game.itemTable[target.slot][0] == 2)
            game.flashColor = 255;
          else if (game.itemTable[target.slot][0] == 3)
            game.flashColor = 0xff0000;
          else
            game.flashColor = 0;
          target.dead = true;
        }
      }
      else if (target.kind == 4 || target.kind == 3)
        if (target.objectId == game.questTable[2][game.activeQuest])
        {
          // The active quest's target object gets the quest dialog: with no requirement (-1) it
          // shows row 9 and sets eventId; otherwise it shows row 9 only if every item of the
          // required list is in bagItems[0], and row 8 if not. A null bag always fails, and an
          // empty list passes.
          game.dialogVariant = 0;
          short dialogId;
          if (game.questTable[5][game.activeQuest] == -1)
          {
            dialogId = game.questTable[9][game.activeQuest];
            game.eventId = game.activeQuest;
          }
          else
          {
            boolean ok = false;
            if (game.bagItems != null)
            {
              ok = true;
              for (int t = 0; t < game.itemLists[game.questTable[5][game.activeQuest]].length; t++)
              {
                boolean has = false;
                for (int s = 0; s < game.bagItems[0].length; s++)
                  if (game.bagItems[0][s] == game.itemLists[game.questTable[5][game.activeQuest]][t])
                  {
                    has = true;
                    break;
                  }
                if (!has)
                {
                  ok = false;
                  break;
                }
              }
            }
            else
              ok = false;
            if (ok)
            {
              dialogId = game.questTable[9][game.activeQuest];
              game.eventId = game.activeQuest;
            }
            else
              dialogId = game.questTable[8][game.activeQuest];
          }
          game.loadDialog(dialogId);
        }
        else
        {
          // Any other kind 3 or 4 opens the dialog numbered by its slot.
          game.dialogVariant = target.kind ;
          if (target.kind == 4 || target.kind == 3)
            game.loadDialog(target.slot);
        }
  }

  // Returns true when the point lies outside the map or on a blocked map cell.
  boolean isBlocked(int worldX, int worldY)
  {
    // Pixel to cell is >> 3; collisionMap is indexed [row][column], and any non-zero cell blocks.
    return !(worldX >= 0 && worldY >= 0 && worldX < game.camera.mapWidth && worldY < game.camera.mapHeight && game.collisionMap[worldY >> 3][worldX >> 3] == 0);
  }
  
  // 0 = free, 1 = blocked by the map, 2 = blocked by another actor.
  int collideAt(int x, int y)
  {
    // Fast mode or slot -1 makes every position free.
    if (game.fastMode || slot == -1)
      return 0;
    // Actor overlap is checked before the map, so 2 is returned when both apply; both actors must
    // be solid, and the other must be visible and alive.
    for (int i = game.actors.length - 1; i >= 0; i--)
      if (!game.actors[i].dead && game.actors[i].visible)
        if (game.actors[i] != this && game.actors[i].solid && solid && 
            overlaps(x - halfW, y - halfH, x + halfW, y + halfH, game.actors[i].posX - game.actors[i].halfW , game.actors[i].posY - game.actors[i].halfH, game.actors[i].posX + game.actors[i].halfW, game.actors[i].posY + game.actors[i].halfH))
          return 2;
    // Only the four corners of the box are tested against the map.
    if (isBlocked(x - halfW, y - halfH) || isBlocked(x + halfW, y - halfH) || isBlocked(x - halfW, y + halfH) || isBlocked(x + halfW, y + halfH))
      return 1;
    return 0;
  }

  /**
   * Edges are inclusive: a box ending at x 31 and another starting at 31 count as overlapping.
   */
  boolean overlaps(int minX1, int minY1, int maxX1, int maxY1, int minX2, int minY2, int maxX2, int maxY2)
  {
    return minX1 <= maxX2 && maxX1 >= minX2 && minY1 <= maxY2 && maxY1 >= minY2;
  }

  /**
   * Out-of-range or empty sequences are ignored. dir 6 gives facingDir 2, group 1 and dx = -step;
   * dir 9 gives facing down with no velocity. While kind 0 is sliding (pendingDir set), only the
   * facing and velocity change and the walking sequence stays.
   */
  void setFacing(int dir)
  {
    if (dir >= sprite.frames.length  || dir < 0 || sprite.frames[dir].length == 0)
      return;
    facingDir = dir % 4;
    if (pendingDir == -1 || kind != 0)
    {
      sprite.setSequence(dir);
      this.dir = dir;
      group = dir >> 2;
      frames = sprite.frameCount();
    }
    dy = 0;
    dx = 0;
    if (group != 1)
      return;
    switch (facingDir)
    {
    case DIR_UP:
      dy = -step;
      break;
    case DIR_DOWN:
      dy = step;
      break;
    case DIR_LEFT:
      dx = -step;
      break;
    case DIR_RIGHT:
      dx = step;
      break;
    }
  }

  /**
   * For sequences below 12 it clears any slide and turns walking 4-7 into the matching standing
   * sequence 0-3, except for kind 6; actors with no hp are left as they are.
   */
  void resetMove()
  {
    if (hp <= 0)
      return;
    if (dir < 12)
    {
      pendingDir = -1;
      if (kind != 6 && dir / 4 == 1)
        setFacing(dir % 4);
    }
  }
}
