/*
 * Runs the turn-based fight screen. enterFight loads the fight assets and builds the fighters
 * array from the party and the enemy group. The caller then invokes updateAttack once per frame to
 * move a single attack through its phases. applyDamage and checkVictory settle hits, rewards and
 * level-ups, and exitFight writes hit points back to the party and frees the fight assets. All
 * these methods share the phase flags, the fighters array and one Random, so enterFight must run
 * before any updateAttack call and exitFight only after the fight ends.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fight state lives in plain fields rather than per-fight objects, so every flag must be reset
 * explicitly when a new fight starts.
 */
class GameCanvas extends Canvas implements Runnable {
    GameMain game;
    boolean scriptStarted;
    boolean running;
    boolean instantKill;
    boolean fightMenuOpen;
    int gameState;
    int[] tempValues;
    int savedSelection;
    int selectedTarget;
    Image dialogImage;
    int lastSelection;
    boolean menuVisible;
    int frameCounter;
    int[] skillLevels;
    int[] drawOrder;
    int enemyCount;
    Image fightBackground;
    Sprite magicSprite;
    /**
     * Party members fill slots 0 to partySize-1 and enemies fill the following enemyCount slots.
     */
    FightCharacter[] fighters;
    /**
     * Indexed as [partySize-1][enemyCount-1][fighter slot][0 for x, 1 for y], so each party and
     * enemy count combination has its own layout.
     */
    int[][][][] fighterPositions;
    int mapColumn;
    int sceneId;
    Actor[] actors;
    int savedMapX;
    int savedMapY;
    boolean fleeing;
    final int canvasWidth;
    boolean turnInProgress;
    /**
     * An attack normally sets moving, then skillPhase, then hitPhase, then damagePhase.
     * updateAttack tests these flags from the latest to the earliest, so a later flag takes over
     * even while earlier ones are still true.
     */
    boolean hitPhase;
    boolean damagePhase;
    /**
     * The item path uses its own flags: it waits for magicSprite to finish, sets itemEffectDone,
     * and then runs the hp and mp flash.
     */
    boolean itemEffectPhase;
    boolean itemEffectStarted;
    boolean itemEffectDone;
    Sprite skillSprite;
    /**
     * Index into skillScripts[character][skill], advanced by 3 for each effect step of the script.
     */
    int scriptOffset;
    int turnCount;
    boolean skillPhase;
    boolean victory;
    boolean dodged;
    boolean doubleDamage;
    Sprite uiSprite;
    Image[] fightImages;
    /**
     * Element 0 selects a reward row when fixedReward is set, with -1 meaning none. Elements 1
     * onward are enemy ids, which is why enemyCount is the length minus 1.
     */
    short[] enemyGroup;
    int partySize;
    int selectedIndex;
    boolean fixedReward;
    boolean autoMode;
    boolean targetAll;
    int messageTimer;
    int money;
    /**
     * Row 0 equal to -1 means the character has no buff. Otherwise row 1 scales attack in tenths.
     */
    int[][] attackBuffs;
    int[] equippedArmor;
    /**
     * Halved into each fighter's halfWidth, which rollDodge treats as a percent chance to dodge.
     */
    int[] evasionStats;
    PinMap groundMap;
    PinMap objectMap;
    Actor[] party;
    short[][] levelTable;
    short[][] rewardTable;
    short[][] armorTable;
    short[][] sceneTable;
    short[][] characterFiles;
    short[][][] skillScripts;
    short[] uiModuleData;
    short[][] uiFrames;
    short[][] uiAnimations;
    Graphics offscreenGraphics;
    int sceneIndex;
    Random random;
    int menuType;
    final int mapVariant;
    int companionId;
    int maxLevel;
    /**
     * A nonzero value makes enterFight start a script once the fighters are in place.
     */
    private int pendingScript;

    // Advances one attack of the attacker against the target through its phases.
    void updateAttack(FightCharacter attacker, int skill, FightCharacter target) {
        // Records how far the method got, so the catch block can report where an exception
        // happened.
        int step = 0;
        try {
            if (itemEffectPhase) {
                step = 10000000;
                if (itemEffectDone) {
                    boolean finished = true;
                    // Only the first two fighter slots are checked during the item flash.
                    for (int index = 0; index < 2; index++) {
                        // A fighter with a pending hp or mp change flashes for 16 calls. When the
                        // timer reaches 16 the change is cleared and the pose is reset. For
                        // example, with maxHp 90 and hp 30, 30 <= 30 gives pose 3; with hp 31 the
                        // pose is 0.
                        if ((fighters[index].hpChange != 0 || fighters[index].mpChange != 0)
                                && fighters[index].flashTimer < 16) {
                            finished = false;
                            fighters[index].flashTimer++;
                            if (fighters[index].flashTimer >= 16) {
                                fighters[index].hpChange = fighters[index].mpChange = fighters[index].flashTimer = 0;
                                if (fighters[index].hp <= fighters[index].maxHp / 3) {
                                    fighters[index].setAction(3);
                                } else {
                                    fighters[index].setAction(0);
                                }
                            }
                        }
                    }
                    // Nobody is still flashing, so the turn ends and the caller can pick the next
                    // actor.
                    if (finished) {
                        attacker.turnState = 0;
                        turnInProgress = false;
                        itemEffectPhase = false;
                    }
                } else if (itemEffectStarted && magicSprite.finished) {
                    for (int index = 0; index < fighters.length; index++) {
                        fighters[index].effect = null;
                        fighters[index].effectFrame = 0;
                    }
                    magicSprite = null;
                    System.gc();
                    itemEffectDone = true;
                }
            } else if (attacker.moving) {
                step = 1;
                // The attacker walks until its position matches the target position exactly, then
                // starts the skill animation 7+skill from the beginning of its script.
                if (attacker.posX == attacker.targetX && attacker.posY == attacker.targetY) {
                    attacker.moving = false;
                    attacker.setAction(7 + skill);
                    skillPhase = true;
                    skillSprite = attacker.sprite;
                    scriptOffset = 0;
                    // Dodges are rolled here, before the hit phase, so that dodged is already
                    // decided when hitPhase picks between the dodge marker and the hit pose.
                    if (targetAll) {
                        for (int index = this.partySize; index < fighters.length; index++) {
                            if (fighters[index].hp > 0) {
                                rollDodge(fighters[index]);
                            }
                        }
                    } else {
                        rollDodge(target);
                    }
                }
            } else {
                step = 10000001;
                // Resolves each fighter whose current animation has finished. A fighter in hit
                // pose 2 takes damage, and a fighter in dodge pose 6 returns to its idle or hurt
                // pose.
                if (damagePhase) {
                    step = 8;
                    for (int index = 0; index < enemyCount + this.partySize; index++) {
                        if (fighters[index].sprite.finished) {
                            if (fighters[index].actionIndex == 2) {
                                int attack = attacker.attack;
                                int power;
                                // Character ids below 3 are party members, whose random spread
                                // grows with their skill level. nextInt() % n can be negative, so
                                // the spread runs from -(n-1) to n-1. For example, attack 20 with
                                // skill level 2 gives a power of 11 to 29.
                                if (attacker.characterId < 3) {
                                    if (XConnection.paused) {
                                        power = attack + random.nextInt() % 5;
                                    } else {
                                        power = attack + random.nextInt() % (skillLevels[attacker.characterId] * 5);
                                    }
                                } else {
                                    power = attack + random.nextInt() % 10;
                                }
                                // A skill replaces the random power with attack*rate/10, where
                                // rate is 10*skill plus 0 to 5. For example, skill 2 with attack
                                // 20 gives rate 20 to 25 and power 40 to 50. doubleDamage takes
                                // precedence and doubles the rolled power instead.
                                if (doubleDamage) {
                                    power *= 2;
                                } else if (skill > 0) {
                                    int rate = 10 + (skill - 1) * 10 + (random.nextInt() >>> 1) % 6;
                                    power = attacker.attack * rate / 10;
                                }
                                // Defense is subtracted and the result is held at a minimum of 1.
                                // For example, power 40 against defense 45 still deals 1.
                                int damage = power - fighters[index].defense;
                                if (damage <= 0) {
                                    damage = 1;
                                }
                                if (instantKill) {
                                    // applyDamage moves the fighter out of pose 2, so each target
                                    // is damaged only once per attack.
                                    applyDamage(fighters[index], 1000);
                                } else {
                                    applyDamage(fighters[index], damage);
                                }
                            } else if (fighters[index].actionIndex == 6) {
                                if (targetAll) {
                                    for (int other = this.partySize; other < fighters.length; other++) {
                                        if (fighters[other].hp > 0) {
                                            if (fighters[other].hp <= fighters[other].maxHp / 3) {
                                                fighters[other].setAction(3);
                                            } else {
                                                fighters[other].setAction(0);
                                            }
                                        }
                                    }
                                } else if (target.hp <= target.maxHp / 3) {
                                    target.setAction(3);
                                } else {
                                    target.setAction(0);
                                }
                            }
                        }
                    }
                    // The phase ends only when no fighter still has a change on display and none
                    // remains in the hit pose.
                    boolean finished = true;
                    for (int index = 0; index < enemyCount + this.partySize; index++) {
                        if (fighters[index].hpChange != 0) {
                            // A normal hit starts its flash at 0 (applyDamage) and shows for 16
                            // calls. A dodge marker starts at 8 and shows for 8 calls.
                            if (fighters[index].flashTimer < 16) {
                                fighters[index].flashTimer++;
                                if (fighters[index].flashTimer >= 16) {
                                    fighters[index].hpChange = 0;
                                }
                            }
                            finished = false;
                        }
                        if (fighters[index].actionIndex == 2) {
                            finished = false;
                        }
                    }
                    // Per-attack modifiers are cleared here so they cannot carry over into the
                    // next attack.
                    if (finished) {
                        targetAll = false;
                        instantKill = false;
                        attacker.turnState = 0;
                        turnInProgress = false;
                        damagePhase = false;
                        dodged = false;
                    }
                } else if (hitPhase) {
                    // Runs for a single call: it sets damagePhase, and that branch is tested first
                    // from then on.
                    step = 2;
                    // Poses above 3 are attack poses. An attacker still in one is sent back to
                    // idle or hurt and snapped to its home position.
                    if (attacker.actionIndex > 3) {
                        if (attacker.hp <= attacker.maxHp / 3) {
                            attacker.setAction(3);
                        } else {
                            attacker.setAction(0);
                        }
                        attacker.posX = attacker.homeX;
                        attacker.posY = attacker.homeY;
                    }
                    // When any dodge roll succeeded, every living target gets the 8-call dodge
                    // marker (hpChange 1) and none enters pose 2. In that case the damage phase
                    // deals no damage.
                    if (dodged) {
                        if (targetAll) {
                            for (int index = this.partySize; index < fighters.length; index++) {
                                if (fighters[index].hp > 0) {
                                    fighters[index].hpChange = 1;
                                    fighters[index].flashTimer = 8;
                                }
                            }
                        } else {
                            target.hpChange = 1;
                            target.flashTimer = 8;
                        }
                    } else if (targetAll) {
                        for (int index = this.partySize; index < fighters.length; index++) {
                            if (fighters[index].hp > 0) {
                                fighters[index].setAction(2);
                            }
                        }
                    } else {
                        target.setAction(2);
                    }
                    damagePhase = true;
                } else if (skillPhase) {
                    // Each script step is a triple. Slot 3k is the effect kind, 3k+1 is the skill
                    // sprite frame that advances the script (-1 means wait until the sprite
                    // finishes), and 3k+2 is the next effect id (-1 means go to the hit phase).
                    // The effect id at 3k+2 is played using the kind at 3k+3.
                    step = 3;
                    // && binds tighter than ||. The script therefore advances either when the
                    // frame slot is -1 and the sprite has finished, or when the sprite reaches the
                    // given frame.
                    if (skillScripts[attacker.characterId][skill][scriptOffset + 1] == -1 && skillSprite.finished
                            || skillSprite.frame == skillScripts[attacker.characterId][skill][scriptOffset + 1]) {
                        // All effect overlays and the magic sprite are dropped before the next
                        // effect is created, so only one effect's assets are held at a time.
                        for (int index = 0; index < fighters.length; index++) {
                            fighters[index].effect = null;
                            fighters[index].effectFrame = 0;
                        }
                        target.effect = null;
                        attacker.effect = null;
                        magicSprite = null;
                        for (int index = 0; index < fighters.length; index++) {
                            fighters[index].effectFrame = 0;
                            fighters[index].effect = null;
                        }
                        System.gc();
                        if (skillScripts[attacker.characterId][skill][scriptOffset + 2] == -1) {
                            damagePhase = false;
                            hitPhase = true;
                        } else {
                            short effectId = skillScripts[attacker.characterId][skill][scriptOffset + 2];
                            scriptOffset += 3;
                            // Kinds 1 and 2 play the effect on the attacker. Kinds 3 and 4 play it
                            // on the target, or on every living enemy, and roll a fresh dodge for
                            // each one.
                            if (skillScripts[attacker.characterId][skill][scriptOffset] == 1) {
                                playSkillEffect(effectId, attacker, 1);
                            } else if (skillScripts[attacker.characterId][skill][scriptOffset] == 2) {
                                playSkillEffect(effectId, attacker, 2);
                            } else if (skillScripts[attacker.characterId][skill][scriptOffset] == 3) {
                                if (targetAll) {
                                    for (int index = this.partySize; index < fighters.length; index++) {
                                        if (fighters[index].hp > 0) {
                                            playSkillEffect(effectId, fighters[index], 3);
                                            rollDodge(fighters[index]);
                                        }
                                    }
                                } else {
                                    playSkillEffect(effectId, target, 3);
                                    rollDodge(target);
                                }
                            } else if (skillScripts[attacker.characterId][skill][scriptOffset] == 4) {
                                if (targetAll) {
                                    for (int index = this.partySize; index < fighters.length; index++) {
                                        if (fighters[index].hp > 0) {
                                            playSkillEffect(effectId, fighters[index], 4);
                                            rollDodge(fighters[index]);
                                        }
                                    }
                                } else {
                                    playSkillEffect(effectId, target, 4);
                                    rollDodge(target);
                                }
                            }
                        }
                    }
                    // The attacker returns home as soon as its own animation ends, even while the
                    // script is still playing effects.
                    if (attacker.sprite.finished && attacker.actionIndex > 3) {
                        if (attacker.hp <= attacker.maxHp / 3) {
                            attacker.setAction(3);
                        } else {
                            attacker.setAction(0);
                        }
                        attacker.posX = attacker.homeX;
                        attacker.posY = attacker.homeY;
                    }
                }
            }
        } catch (Exception ex) {
            // The exception is swallowed and the flags are left as they were, so the next call
            // retries from the same phase.
            System.out.println("setFireErro=" + step);
            System.out.println(ex.toString());
        }
    }

    /**
     * hpChange keeps the negative amount for display, and resetting flashTimer to 0 starts a
     * 16-call flash in updateAttack. For example, with maxHp 90, hp 50 and damage 25, hp becomes
     * 25, and 25 <= 30 selects pose 3.
     */
    void applyDamage(FightCharacter fighter, int damage) {
        fighter.hpChange = -damage;
        fighter.hp += fighter.hpChange;
        fighter.flashTimer = 0;
        if (fighter.hp <= 0) {
            fighter.hp = 0;
            fighter.setAction(4);
            // Ids above 2 are enemies, so the victory check runs only when an enemy dies.
            if (fighter.characterId > 2) {
                checkVictory();
            }
        } else if (fighter.hp <= fighter.maxHp / 3) {
            fighter.setAction(3);
        } else {
            fighter.setAction(0);
        }
    }

    void rollDodge(FightCharacter fighter) {
        // The >>> 1 shift makes the value non-negative, so % 100 yields 0 to 99. With halfWidth 15
        // the dodge succeeds for rolls 0 to 14, which is 15 percent.
        if ((random.nextInt() >>> 1) % 100 < fighter.halfWidth) {
            fighter.setAction(6);
            dodged = true;
        }
    }

    void checkVictory() {
        boolean allDefeated = true;
        int goldGained = 0;
        int expGained = 0;
        // Rewards are summed over every enemy, in integer arithmetic. For example, an enemy with
        // maxHp 50 adds 75 exp and 40 gold. They are paid only if all enemies are at 0 hp.
        for (int index = this.partySize; index < enemyCount + this.partySize; index++) {
            expGained += fighters[index].maxHp * 15 / 10;
            goldGained += fighters[index].maxHp * 8 / 10;
            if (fighters[index].hp > 0) {
                allDefeated = false;
            }
        }
        if (allDefeated) {
            victory = true;
            showMessage("\u3010\u6218\u6597\u80dc\u5229\u3011", 0, 17, false);
            for (int index = 0; index < this.partySize; index++) {
                if (fighters[index].hp > 0) {
                    // Living party members switch to the pose just past their skill poses, which
                    // are 7 to 7+length-1.
                    fighters[index].setAction(skillScripts[fighters[index].characterId].length + 7);
                }
            }
            // A fixed reward grants every item in the chosen reward row. Otherwise there is a 40
            // percent chance of one random item from the scene's reward row.
            if (fixedReward) {
                if (enemyGroup[0] != -1) {
                    for (int index = 0; index < rewardTable[enemyGroup[0]].length; index++) {
                        gainItem(rewardTable[enemyGroup[0]][index], 2);
                    }
                }
            } else if ((random.nextInt() >>> 1) % 100 < 40) {
                short[] rewards = rewardTable[sceneTable[sceneIndex][4]];
                gainItem(rewards[(random.nextInt() >>> 1) % rewards.length], 2);
            }
            int count = 0;
            for (int index = 0; index < this.partySize; index++) {
                int id = fighters[index].characterId;
                party[id].exp += expGained;
                // Exp is not reduced on level-up and only one level is gained per victory, even if
                // the exp total passes several thresholds.
                if (party[id].exp >= party[id].nextLevelExp) {
                    party[id].level++;
                    // A member already at maxLevel is held there, and its stats are recomputed
                    // without any message.
                    if (party[id].level > maxLevel) {
                        party[id].level = maxLevel;
                        party[id].updateStats();
                    } else {
                        showMessage("\u3010" + GameText.characterNames[id] + "\u3011\u5347\u81f3"
                                + party[id].level + "\u7ea7", 0, 17, true);
                        // Row level-1 of levelTable holds, in column 6+id, the skill level earned
                        // at that level. The skill level is only ever raised.
                        if (skillLevels[id] < levelTable[party[id].level - 1][6 + id]) {
                            skillLevels[id] = levelTable[party[id].level - 1][6 + id];
                            showMessage("\u9886\u609f#\u3010" + GameText.skillNames[id][skillLevels[id] - 1]
                                    + "\u3011#", 0, 17, false);
                        }
                        party[id].updateStats();
                    }
                    // The fighter copies the new party totals so that the values written back in
                    // exitFight stay consistent.
                    fighters[index].hp = party[id].hp;
                    fighters[index].mp = party[id].mp;
                    fighters[index].maxHp = party[id].maxHp;
                    fighters[index].maxMp = party[id].maxMp;
                }
            }
            money += goldGained;
            showMessage("\u83b7\u5f97" + goldGained + "\u94b1", 0, 17, false);
        }
    }

    void exitFight() {
        int step = 0;
        try {
            for (int index = 0; index < partySize; index++) {
                // Fighters are written back by slot, and a fallen member returns to the map with 1
                // hp instead of 0.
                party[fighters[index].characterId].hp = fighters[index].hp;
                if (party[fighters[index].characterId].hp <= 0) {
                    party[fighters[index].characterId].hp = 1;
                }
                party[fighters[index].characterId].mp = fighters[index].mp;
            }
            step = 1;
            // Releasing first frees the fight images before the map assets are loaded.
            releaseFightResources();
            step = 2;
            returnToMap();
            step = 3;
            // releaseFightResources has set both maps to null, so this depends on returnToMap
            // having assigned them again. Otherwise the error is reported with step 3.
            groundMap.posX = objectMap.posX = savedMapX;
            groundMap.posY = objectMap.posY = savedMapY;
            XConnection.loadByteTable("", -1);
        } catch (Exception ex) {
            System.out.println("outFightErro=" + step);
            System.out.println(ex.toString());
        }
    }

    void releaseFightResources() {
        fightImages = null;
        objectMap = null;
        groundMap = null;
        fightBackground = null;
        fighters = null;
        drawOrder = null;
        uiSprite = null;
        magicSprite = null;
        skillSprite = null;
        // party[0]'s linked effect is flagged as released and unlinked so it is not kept across
        // the scene change.
        if (party[0].linkedEffect != null) {
            party[0].linkedEffect.released = true;
            party[0].linkedEffect = null;
        }
        System.gc();
    }

    void enterFight() {
        int step = 0;
        try {
            clearScene();
            System.gc();
            // Every phase flag is reset because these fields outlive a single fight.
            turnCount = 0;
            hitPhase = false;
            itemEffectPhase = false;
            itemEffectDone = false;
            itemEffectStarted = false;
            instantKill = false;
            fightMenuOpen = false;
            turnInProgress = false;
            skillPhase = false;
            fleeing = false;
            victory = false;
            dodged = false;
            doubleDamage = false;
            damagePhase = false;
            targetAll = false;
            autoMode = false;
            menuVisible = false;
            objectMap = null;
            groundMap = null;
            fightBackground = null;
            objectMap = null;
            groundMap = null;
            fighters = null;
            uiSprite = null;
            dialogImage = null;
            selectedTarget = -1;
            System.gc();
            fightBackground = XConnection.loadImage("binmap_fight_" + sceneTable[sceneIndex][1] + "_" + mapVariant);
            // Scene 54 uses three party slots. Otherwise a companion id above 0 adds a second
            // slot.
            if (sceneId == 54) {
                partySize = 3;
            } else if (companionId > 0) {
                partySize = 2;
            } else {
                partySize = 1;
            }
            step = 2;
            uiSprite = new Sprite(XConnection.loadImage("binfight_Ui"), uiModuleData, uiFrames, uiAnimations);
            System.gc();
            enemyCount = enemyGroup.length - 1;
            fightImages = new Image[20];
            fighters = new FightCharacter[enemyCount + partySize];
            step = 3;
            // Enemy ids start at element 1 of enemyGroup, so enemy index i goes into slot
            // partySize+i-1 at the layout's matching position. Enemies are built with 1 as the
            // final argument, where party members pass a level.
            for (int index = 1; index < enemyGroup.length; index++) {
                step = 301;
                short enemyId = enemyGroup[index];
                step = 302;
                int x = fighterPositions[partySize - 1][enemyCount - 1][partySize + index - 1][0];
                step = 3021;
                int y = fighterPositions[partySize - 1][enemyCount - 1][partySize + index - 1][1];
                step = 3022;
                fighters[partySize + index - 1] = new FightCharacter(this, enemyId,
                        XConnection.loadImage("fight_character/bin" + characterFiles[enemyId][0]),
                        XConnection.loadShortTable("/fight_character/" + characterFiles[enemyId][1], 0)[0],
                        XConnection.loadShortTable("/fight_character/" + characterFiles[enemyId][1], 2),
                        XConnection.loadShortTable("/fight_character/" + characterFiles[enemyId][1], 3), x, y, 1);
                step = 31;
            }
            step = 4;
            fighters[0] = new FightCharacter(this, 0,
                    XConnection.loadImage("fight_character/bin" + characterFiles[0][0]),
                    XConnection.loadShortTable("/fight_character/" + characterFiles[0][1], 0)[0],
                    XConnection.loadShortTable("/fight_character/" + characterFiles[0][1], 2),
                    XConnection.loadShortTable("/fight_character/" + characterFiles[0][1], 3),
                    fighterPositions[partySize - 1][enemyCount - 1][0][0],
                    fighterPositions[partySize - 1][enemyCount - 1][0][1], party[0].level);
            step = 6;
            // The companion always takes the last party slot: slot 1 with two members, or slot 2
            // with three.
            if (companionId > 0) {
                fighters[partySize - 1] = new FightCharacter(this, companionId,
                        XConnection.loadImage("fight_character/bin" + characterFiles[companionId][0]),
                        XConnection.loadShortTable("/fight_character/" + characterFiles[companionId][1], 0)[0],
                        XConnection.loadShortTable("/fight_character/" + characterFiles[companionId][1], 2),
                        XConnection.loadShortTable("/fight_character/" + characterFiles[companionId][1], 3),
                        fighterPositions[partySize - 1][enemyCount - 1][partySize - 1][0],
                        fighterPositions[partySize - 1][enemyCount - 1][partySize - 1][1], party[companionId].level);
            }
            if (partySize == 3) {
                // Character 1 is set two levels below the hero, with a minimum of 1. For example,
                // hero level 5 gives level 3, and hero level 2 gives level 1.
                party[1].level = party[0].level - 2 < 1 ? 1 : party[0].level - 2;
                party[1].updateStats();
                fighters[1] = new FightCharacter(this, 1,
                        XConnection.loadImage("fight_character/bin" + characterFiles[1][0]),
                        XConnection.loadShortTable("/fight_character/" + characterFiles[1][1], 0)[0],
                        XConnection.loadShortTable("/fight_character/" + characterFiles[1][1], 2),
                        XConnection.loadShortTable("/fight_character/" + characterFiles[1][1], 3),
                        fighterPositions[partySize - 1][enemyCount - 1][1][0],
                        fighterPositions[partySize - 1][enemyCount - 1][1][1], party[companionId].level);
            }
            step = 71;
            int slot = 0;
            for (int index = 0; index < partySize; index++) {
                int id = fighters[index].characterId;
                // Party members start from the map totals. Attack is then scaled in tenths (for
                // example, 30 with buff 12 becomes 36), and armor adds its column 1 to defense.
                fighters[index].hp = party[id].hp;
                fighters[index].maxHp = party[id].maxHp;
                fighters[index].mp = party[id].mp;
                fighters[index].maxMp = party[id].maxMp;
                fighters[index].attack = party[id].attack;
                step = 72;
                if (attackBuffs[0][id] != -1) {
                    fighters[index].attack = fighters[index].attack * attackBuffs[1][id] / 10;
                }
                fighters[index].defense = party[id].defense;
                if (equippedArmor[id] != -1) {
                    fighters[index].defense += armorTable[equippedArmor[id]][1];
                }
                // Evasion is halved into a dodge percentage, for example 30 becomes 15.
                // initialHalfWidth keeps this base value alongside the working value.
                fighters[index].halfWidth = fighters[index].initialHalfWidth = evasionStats[id] / 2;
                step = 73;
            }
            step = 8;
            // Starts as the identity order and must be sorted after every fighter has its
            // position.
            drawOrder = new int[enemyCount + partySize];
            for (int index = 0; index < enemyCount + partySize; index++) {
                drawOrder[index] = index;
            }
            step = 9;
            sortDrawOrder();
            if (pendingScript != 0) {
                triggerScript(getScriptId(10));
                scriptStarted = true;
            }
            XConnection.loadByteTable("", -1);
            step = 10;
        } catch (Exception ex) {
            System.out.println("toFightErro=" + step + "|erroInfo:" + ex.toString());
        }
    }

    // Orders fighters by their vertical position so lower ones are drawn later.
    void sortDrawOrder() {
        int i = 0;
        // Exchange sort into ascending posY. Fighters with equal posY are never swapped with each
        // other.
        for (int first = 0; first < drawOrder.length; first++) {
            for (int second = first + 1; second < drawOrder.length; second++) {
                if (fighters[drawOrder[second]].posY < fighters[drawOrder[first]].posY) {
                    int swap = drawOrder[first];
                    drawOrder[first] = drawOrder[second];
                    drawOrder[second] = swap;
                }
            }
        }
    }

    void resetSelection() {
        // Menus 0, 1, 2 and 4 start at the top. Menu 3 restores savedSelection, menu 5 jumps to
        // the last entry (which is -1 when there are no entries), menu 8 restores lastSelection,
        // and any other menu keeps the current selectedIndex.
        if (menuType != 0 && menuType != 1 && menuType != 2 && menuType != 4) {
            if (menuType == 3) {
                selectedIndex = savedSelection;
            } else if (menuType == 5) {
                selectedIndex = game.entryCount - 1;
            } else if (menuType == 8) {
                selectedIndex = lastSelection;
            }
        } else {
            selectedIndex = 0;
        }
    }
}
