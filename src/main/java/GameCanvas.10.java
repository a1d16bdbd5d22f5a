import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also serves as a thread body; most state is static, so every instance shares it
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants
{
    private static byte[] loadBuffer;
    private static int mode;
    private static Sound[] sounds;
    private static Sound currentSound;
    private static String messageText;
    private static int frameCounter;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static String titleText;
    private byte selection;
    private boolean ready;
    private byte[] optionValues;
    public static Sprite2[] sprites;
    public static Sprite2[] dataBuffer;
    private static TileAnimator[] sprites2;
    private static int[] bodyHeights;
    private static Sprite2 cursor;
    private Sprite2 bossSprite;
    private Sprite2 auxSprite;
    public byte difficulty2;
    private boolean flag;
    public String statusText;
    private static byte phase2;
    private static byte fadeState;
    private static byte nextScreen;
    private static byte gameVariant;
    private GameController controller;
    private static byte stageIndex;
    private static boolean[] fixedTiles;
    private static byte currentLevel;
    private static byte cameraMode;
    private byte[][] tiles;
    private byte lives2;
    private byte bonusCount;
    private byte itemCount;
    private short[] bulletX;
    private int bulletCount;
    private byte activeIndex;
    private short[] targetX;
    private short[] targetY;
    private short[] bulletDamage;
    private byte[] animSpeed2;
    private int[] flags;
    private byte[] animFrames;
    private byte[] animOffsets;
    private byte[] animFrame;
    private byte[] actorDirection;
    private byte spawnCount;
    private int[] energy;
    private byte hitTimer;
    private byte blinkTimer;
    private int invulnerableTime;
    private Player[] enemies;
    private Player[] actors;
    private Sprite[] triggers;
    private static int triggerCount;
    private Player targetEnemy;
    private byte cooldown;
    private short[] bulletX2;
    private short[] bulletY;
    private byte[] bulletFlags;
    private byte[] actorTimers;
    private byte[] actorDirs;
    private byte stock;
    private boolean gameOver;
    private boolean hardMode;
    private boolean animLooping;
    private byte animSpeed;
    private boolean animDone;
    private boolean[] animFlags;
    private boolean dialogOpen;
    private byte[] collectedCounts;
    private boolean boss2;
    private boolean[] doorFlags;
    private byte powerups;
    private String statusText2;
    private boolean bossDefeated;
    private int airTime;
    public static String[] labels;
    private boolean loaded;
    private boolean forceFirst;
    private boolean dead;
    private static byte backState;
    private static int keyLeft;
    private static int keyDown;
    public static int fontWidth;
    private static int colorBackground;
    private static int colorForeground;
    private static int colorDefault;
    private static int colorHighlight;
    private static int colorShadow;
    private static int colorDisabled;
    private static int colorSelected;
    private static long lastFrameTime;
    private int exitTimer;
    private static Sprite[] bullets;
    private static int eventCount;
    private static byte[] objectTiles;
    private static int scriptPos;
    private static Sprite2 activeSprite;
    public static int frameDelta;

    private void readHeader(byte headerType)
    {
        // mode is reset before any load, so it is 0 even when nothing is read
        mode = 0;
        switch(headerType)
        {
        default:
            break;

        case 1:
            if(loadResource(labels[headerType]))
            {
                // Field order in the resource is level, health, lives, powerups, forceFirst,
                // loaded
                byte level       = readByte();
                byte health     = readByte();
                byte lives       = readByte();
                powerups = readByte();
                forceFirst     = readBoolean();
                loaded = readBoolean();
                currentLevel = level;
                // Capped at 8, so level 12 gives 8
                cameraMode     = (byte)Math.min(level, 8);
                lives2     = lives;
                stock   = health;
            } else
            {
                // On a failed load only loaded changes; level, lives and stock keep their values
                loaded = false;
            }
            break;

        case 0:
            // On a failed load difficulty2 and flag keep their values
            if(loadResource(labels[headerType]))
            {
                difficulty2 = readByte();
                flag = readBoolean();
            }
            break;
        }
    }

    private static boolean isSolidTile(byte tile)
    {
        if(tile == 0 || tile == 5 || tile == 9 || tile == 13 || tile == 1 || tile == 27 || tile == 19 || tile == 28)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private void collectSpawns()
    {
        int count = enemies.length;
        bulletCount = 0;
        for(int i = 0; i < count; i++)
        {
            // Stores kind, originX and originY as a triple per match, so bulletX needs three slots
            // per match; bulletCount counts triples
            if(isSolidTile(enemies[i].kind) && enemies[i].hasFlag(2))
            {
                bulletX[bulletCount * 3] = enemies[i].kind;
                bulletX[bulletCount * 3 + 1] = enemies[i].originX;
                bulletX[bulletCount * 3 + 2] = enemies[i].originY;
                bulletCount++;
            }
        }

    }

    private static void sleepFor(long millis)
    {
        try
        {
            // An interrupt or other exception ends the sleep early and is swallowed
            Thread.sleep(millis);
        }
        catch(Exception ex)
        {
            (new StringBuffer()).append("Thread sleep error: ").append(ex);
        }
        
    }

    private void releaseLevel()
    {
        // Drops level references so they can be collected before the next load
        dataBuffer = null;
        sprites2 = null;
        sprites = null;
        auxSprite = null;
        bossSprite = null;
        enemies = null;
        actors = null;
        bullets = null;
        triggers = null;
        targetEnemy = null;
        TileAnimator.resetSlot(0, true);
        cursor = null;
        tiles = null;
        activeSprite = null;
    }

    private void toggleMode()
    {
        // Any nonzero value, not just 3, goes to 0
        if(difficulty2 == 0)
        {
            difficulty2 = 3;
        } else
        {
            difficulty2 = 0;
        }
    }

    private void changeScreen(byte newScreen, boolean skipProgress)
    {
        // Selecting the current screen again does nothing and does not restart the level
        if(newScreen != phase2)
        {
	    // backState must take gameVariant before gameVariant is overwritten with phase2
	    backState = gameVariant;
            nextScreen = newScreen;
            gameVariant = phase2;
            restartLevel(skipProgress);
        }
    }

    private static void advanceStage()
    {
        // Moves on at least one level and skips levels whose fixedTiles entry is set, stopping the
        // skip at 8: from 2, with fixedTiles[2] set and fixedTiles[3] clear, it lands on 4
        for(currentLevel++; currentLevel < 8 && fixedTiles[currentLevel - 1]; currentLevel++)
            ;
    }

    private boolean tileIs(int row, int col, int tile)
    {
        // tiles is indexed row first
        if(tiles[row][col] == tile)
        {
            return true;
        } else
        {
            return false;
        }
    }

    // Walks the level's object records until the script data is used up
    private void parseScript()
    {
        scriptPos = 0;
        int count = objectTiles.length;
		// Each case must consume exactly its record's bytes or every later record is misread;
		// after the tag, 102 takes 10 bytes, 103 takes 15, 104 takes 13, 105 takes 3 and 107 takes
		// 8. An unknown tag consumes only itself. A record cut short by the end of the data throws
		// ArrayIndexOutOfBoundsException
		while(scriptPos < count)
		{
		    switch(readByte2())
		    {
		    case 102:
			int x2 = readShort();
			int y2 = readShort();
			int type  = readByte2();
			int biome2 = readByte2();
			readShort();
			readShort();
			// Types 5, 13 and 9 are never spawned, and type 11 is read but gets no sprite
			if(type != 5 && type != 13 && type != 9 )
			{
			    Player enemy = null;
			    if(type != 11)
			    {
				enemy = spawnSpriteWithFlag((byte)type, x2, y2, biome2);
			    }
			    if(enemy != null)
			    {
				if(type == 4)
				{
				    enemy.height = 120;
				    enemy.health     = 75;
				} else
				if(type == 3)
				{
				    // Both arrays are replaced by zero-filled arrays one longer, so earlier
				    // entries are lost; with length n before, this sprite gets index n
				    collectedCounts = new byte[collectedCounts.length + 1];
				    animFlags = new boolean[animFlags.length + 1];
				    enemy.centerIndex = (byte)(-1 + animFlags.length);
				} else
				if(type == 15)
				{
				    // Replaced by a zero-filled array one longer; with length n before, this
				    // sprite gets index n
				    doorFlags = new boolean[doorFlags.length + 1];
				    enemy.centerIndex = (byte)(-1 + doorFlags.length);
				} else
				if(type == 0 )
				{
				    // Levels 6 to 9 get 120 and levels above 10 get 150; other levels keep the
				    // health set at spawn
				    if(currentLevel > 5 && currentLevel < 10 )
				    {
					enemy.health = 120;
				    } else
				    if(currentLevel > 10 )
				    {
					enemy.health = 150;
				    }
				}
			    }
			}
			break;

		    case 103: 
			int flag = readShort();
			int x1 = readShort();
			int y1 = readShort();
			int width  = readShort();
			int height  = readShort();
			int off_set_100 = readByte2();
			int scale  = readShort();
			int anchor  = readShort();
			// eventCount carries on from its current value, so bullets must have room for every
			// 103, 104 and 105 record
			bullets[eventCount] = new Sprite(103, x1, y1);
			bullets[eventCount].bounds = new int[4];
			bullets[eventCount].bounds[0] = 0;
			bullets[eventCount].bounds[1] = 0;
			bullets[eventCount].bounds[2] = width;
			bullets[eventCount].bounds[3] = height;
			bullets[eventCount].setActive(off_set_100 == 1);
			// When the player enters this box, the event whose phase equals scale is switched on
			// and the one equal to anchor is switched off; 0 means none
			bullets[eventCount].scale = scale;
			bullets[eventCount].anchor = anchor;
			bullets[eventCount].phase = flag;
			eventCount++;
			break;

		    case 104: 
			int flag2 = readShort();
			int x3 = readShort();
			int y3 = readShort();
			readByte2();
			int off_set_800 = readByte2();
			int off_set_400 = readByte2();
			int off_set_300 = readByte2();
			byte lower_aniamtion_soeed = (byte)readByte2();
			byte up_aniamtion_speed = (byte)readByte2();
			bullets[eventCount] = new Sprite(activeSprite, x3, y3);
			bullets[eventCount].setLayer(off_set_800);
			bullets[eventCount].setActive(off_set_400 == 1);
			bullets[eventCount].phase = flag2;
			// 255 means no target; any other value is offset by 105, so 0 becomes 105 and 3
			// becomes 108
			if(off_set_300 != 255)
			{
			    bullets[eventCount].target = off_set_300 + 105;
			}
			bullets[eventCount].timer = lower_aniamtion_soeed;
			bullets[eventCount].count = up_aniamtion_speed;
			eventCount++;
			break;

		    case 105: 
			int eventFlag = readShort();
			int target = readByte2();
			bullets[eventCount] = new Sprite(105, 0, 0);
			bullets[eventCount].phase = eventFlag;
			bullets[eventCount].target = target;
			eventCount++;
			break;

		    case 107: 
			readShort();
			readShort();
			readByte2();
			readByte2();
			readByte2();
			readByte2();
			break;

		    default:
			break;
		    }
		}
        // The raw script is dropped once parsed, so parsing again needs the data loaded again
        // first
        objectTiles = null;
    }

    private static int findEvent(int flag)
    {
        // Returns the first event whose phase matches, or -1; callers skip flag 0 before searching
        for(int i = 0; i < eventCount; i++)
        {
            if(bullets[i].phase == flag)
            {
                return i;
            }
        }

        return -1;
    }

    private static int findDoorEvent(int layerId, int playerId)
    {
        for(int i = 0; i < eventCount; i++)
        {
            // Returns the first 104 record on the given layer, or -1
            if(bullets[i].layer == layerId && bullets[i].size == 104)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Deactivates the event at index; -1, findEvent's not-found result, is ignored, so that result
     * can be passed straight in
     */
    private static void setEventActive(int index)
    {
        if(index != -1)
        {
            bullets[index].setActive(false);
        }
    }

    private void updateTriggers()
    {
        for(int i = 0; i < triggerCount; i++)
        {
            Sprite obj;
            if((obj = triggers[i]).isActive())
            {
                Sprite sobj = obj;
                switch(obj.size)
                {
                case 102: 
                case 104: 
                case 107: 
                    sobj.anim.update(frameDelta);
                    break;
                }
                switch(obj.size)
                {
                case 103: 
		    // The player's box is centred on its position: with bodyHeights[2] of 16 the left edge
		    // is targetX - 8
		    if(obj.overlaps((targetX[activeIndex] - (bodyHeights[2] >> 1)), (targetY[activeIndex] - (bodyHeights[3] >> 1)), bodyHeights[2], bodyHeights[3]))
                    {
                        int evtIndex;
                        // 103 and 104 events are switched on; a 105 event instead shows its text
                        // and sets the byte pair (1, 3)
                        if(obj.scale > 0 && (evtIndex = findEvent(((int) (obj.scale))) ) != -1)
                        {
                            switch(bullets[evtIndex].size)
                            {
                                default:
                                    break;

                                case 103: 
                                case 104: 
                                    bullets[evtIndex].setActive(true);
                                    break;

                                case 105: 
                                    fadeState = 1;
                                    statusText2 = getString(bullets[evtIndex].target);
                                    setBytePair((byte)1, (byte)3);
                                    break;
                            }
                        }
                        if(obj.anchor > 0 && (evtIndex = findEvent(((int) (obj.anchor))) ) != -1)
                        {
                            switch(bullets[evtIndex].size)
                            {
                                default:
                                    break;

                                case 103: 
                                case 104: 
				    bullets[evtIndex].setActive(false);
                                    break;
                            }
                        }
                        // A 103 trigger fires once and then stays inactive until something
                        // activates it again
                        obj.setActive(false);
                    }
                    break;

		case 106: 
		    if(obj.overlaps(targetX[activeIndex], targetY[activeIndex], bodyHeights[2], bodyHeights[3]))
                    {
                        // The trigger deactivates after saving, so one entry saves only once
                        saveState();
                        fadeState = 1;
                        statusText2 = "Game saved";
		        obj.setActive(false);
                    }
                    break;
                }
            }
        }

    }

    private static int readByte2()
    {
        // Masking yields 0..255, so a stored 0xFF reads as 255 rather than -1, which the 255 check
        // in record 104 relies on
        return objectTiles[scriptPos++] & 0xff;
    }

    // Little-endian 16-bit value
    private static int readShort()
    {
        // Java evaluates the left operand first, so the first byte read is the low byte; bytes
        // 0x34 then 0x12 give 0x1234 (4660)
        return (objectTiles[scriptPos++] & 0xff) + ((objectTiles[scriptPos++] & 0xff) << 8);
    }

    private static int findFrameIndex(int anim, int value)
    {
        Sprite2 seq = sprites2[anim].sequence;
        int off     = sprites2[anim].sequenceIndex;
        int count   = sprites2[anim].getFrameCount();
        // Returns the position in the animator's sequence of the first frame equal to value, or -1
        for(int i = 0; i < count; i++)
        {
            if(seq.getFrame(off, i) == value)
            {
                return i;
            }
        }

        return -1;
    }

    private void applyFallDamage(int i, int y)
    {
        playMusicTrack(31);
        int dmg_mul_100;
        // Only the part of the drop beyond 96 units hurts, at half rate, measured from the takeoff
        // height in bulletDamage[1]: a drop of 136 gives (136 - 96) * 0.5 = 20 damage. Math.abs
        // makes rises count too, and the sound plays even for a harmless landing
        if((dmg_mul_100 = Math.abs(y - bulletDamage[1]) - 96) > 0)
        {
            applyDamage(-FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(dmg_mul_100), FixedPoint.divide(FixedPoint.fromInt(5), FixedPoint.fromInt(10)))));
        }
    }

    private void applyDamage(int amount)
    {
        // A negative amount is damage and also sets invulnerableTime to the damage, clamped to the
        // remaining energy. With energy 10 and amount -25, invulnerableTime becomes 10 and energy
        // -15. Positive amounts add energy with no invulnerability
        if(amount < 0)
        {
            invulnerableTime = -amount;
            if(Math.abs(amount) > energy[activeIndex])
            {
                invulnerableTime = energy[activeIndex];
            }
        }
        energy[activeIndex] += amount;
    }

    private void updatePlayer2() {

        // Zero or negative energy ends any air count and skips all input handling below
        if(energy[activeIndex] <= 0 )
        {
            airTime = -1;
        }
        if( gameOver || bossDefeated || energy[activeIndex] <= 0)
        {
            // do nothing
        }else{
	    if(isAnyCodeHeld(fontWidth) && (flags[activeIndex] & 0xe20) == 0 )
        {
            if((flags[activeIndex] & 0xd2) == 0)
            {
                flags[activeIndex] |= 0x100;
                flags[activeIndex] &= ~0x1000;
            }
        } else
	    if(!isAnyCodeHeld(colorSelected) )
        {
            flags[activeIndex] &= ~0x100;
        }
        if(isAnyCodeHeld(keyLeft) && (flags[activeIndex] & 0xa20) == 0 && (flags[activeIndex] & 8) != 0 )
        {
            if((flags[activeIndex] & 0x100) == 0)
            {
                // The step is 3 only when the next branch is skipped and 0x40 or 0x400 is set;
                // when that branch runs it clears 0x40, so the result is 7 either way (7 directly,
                // or 4 + 3)
                int antiForce = 0;
                if((flags[activeIndex] & 0x10) != 0 && (flags[activeIndex] & 2) != 0)
                {
                    flags[activeIndex] &= ~0x40;
                    flags[activeIndex] |= 0x80;
                    antiForce = 4;
                }
                if((flags[activeIndex] & 0x40) == 0 && (flags[activeIndex] & 0x400) == 0)
                {
                    antiForce = 7;
                } else
                {
                    antiForce += 3;
                }
                targetX[activeIndex] -= (short)antiForce;
                if((flags[activeIndex] & 0x4c0) == 0 )
                {
                    if(!hardMode)
                    {
                        if(!isAnyCodeHeld(colorBackground) )
                        {
                            if(exitTimer != 21 )
                            {
                                setDirection(0, true);
                            } else
                            {
                                setDirection(0, true);
                            }
                        } else
                        if(exitTimer != 0 )
                        {
                            setDirection(0, true);
                        } else
                        {
                            setDirection(0, true);
                        }
                    } else
                    {
                        setDirection(0, true);
                    }
                }
                // Marks that a horizontal move happened; the block at the end of the method runs
                // only while dead is false
                dead = true;
            }
            flags[activeIndex] &= ~0x1000;
            flags[activeIndex] |= 4;
        } else
	    if(isAnyCodeHeld(keyDown) && (flags[activeIndex] & 0xa20) == 0 && (flags[activeIndex] & 8) != 0 )
        {
            if((flags[activeIndex] & 0x100) == 0)
            {
                int antiForce = 0;
                if((flags[activeIndex] & 0x10) != 0 && (flags[activeIndex] & 2) != 0)
                {
                    flags[activeIndex] &= ~0x40;
                    flags[activeIndex] |= 0x80;
                    antiForce = 4;
                }
                if((flags[activeIndex] & 0x40) == 0 && (flags[activeIndex] & 0x400) == 0)
                {
                    antiForce = 7;
                } else
                {
                    antiForce += 3;
                }
                targetX[activeIndex] += (short)antiForce;
                if((flags[activeIndex] & 0x4c0) == 0 )
                {
                    if(!hardMode)
                    {
                        if(!isAnyCodeHeld(colorBackground) )
                        {
                            if(exitTimer != 21 )
                            {
                                setDirection(0, true);
                            } else
                            {
                                setDirection(0, true);
                            }
                        } else
                        if(exitTimer != 0 )
                        {
                            setDirection(0, true);
                        } else
                        {
                            setDirection(0, true);
                        }
                    } else
                    {
                        setDirection(0, true);
                    }
                }
                dead = true;
            }
            // -5 is ~4, so this clears bit 0x4, which the left branch sets
            flags[activeIndex] &= -5;
            flags[activeIndex] &= ~0x1000;
        }
        if((isAnyCodeHeld(colorBackground) || isAnyCodeHeld(colorDefault)) && ((flags[activeIndex] & 0xe0) == 0 || (flags[activeIndex] & 0x10) != 0 && ((flags[activeIndex] & 0xc0) == 0 || (flags[activeIndex] & 2) != 0)) && (flags[activeIndex] & 0xe00) == 0 && cooldown == 0)
        {
            playMusicTrack(6);
            // Uses the first of six slots with neither 0x2 nor 0x8 set and fires one shot; if all
            // are busy nothing is fired and cooldown stays 0, though the sound has already played
            for(int i = 0; i < 6; i++)
            {
                if((bulletFlags[i] & 0xa) != 0)
                {
                    continue;
                }
                bulletFlags[i] |= 2;
                int antiForce;
                if((flags[activeIndex] & 4) != 0)
                {
                    bulletFlags[i] |= 4;
                    // Offset is 10 for any nonzero activeIndex and 7 or 36 for index 0 depending
                    // on bit 0x10, negated when bit 0x4 is set
                    antiForce = -(activeIndex != 0 ? 10 : (flags[activeIndex] & 0x10) == 0 ? 7 : 36);
                } else
                {
                    bulletFlags[i] &= -5;
                    antiForce = activeIndex != 0 ? 10 : (flags[activeIndex] & 0x10) == 0 ? 7 : 36;
                }
                bulletX2[i] = (short)(targetX[activeIndex] + (short)antiForce);
                bulletY[i] = (short)(targetY[activeIndex] - ((flags[activeIndex] & 0x100) == 0 ? 10 : activeIndex != 0 ? 7 : 4));
                actorTimers[i] = -1;
                actorDirs[i] = activeIndex;
                cooldown = (byte)(activeIndex != 0 ? 7 : 5);
                flags[activeIndex] &= ~0x1000;
                // In hard mode this cooldown of 10 replaces the per-actor value, except on level
                // 14
                if(hardMode && currentLevel != 14 )
                {
                    cooldown = 10;
                }
                break;
            }

        }
        if((isAnyKeyHeld(colorDisabled) || isAnyKeyHeld(colorShadow)) && (flags[activeIndex] & 0xf20) == 0 )
        {
            if((flags[activeIndex] & 0xc2) == 0)
            {
                airTime = 0;
                if(!hardMode)
                {
                    animSpeed2[activeIndex] = -8;
                } else
                {
                    animSpeed2[activeIndex] = -20;
                }
                flags[activeIndex] |= 2;
                flags[activeIndex] |= 0x80;
                actorDirection[activeIndex] = -1;
                animFrame[activeIndex] = 0;
                flags[activeIndex] &= ~0x1000;
                // Takeoff position, read back by applyFallDamage to measure the drop
                bulletDamage[0] = targetX[activeIndex];
                bulletDamage[1] = targetY[activeIndex];
                if((flags[activeIndex] & 0x10) == 0)
                {
                    playMusicTrack(9);
                } else
                {
                    playMusicTrack(18);
                    if(isAnyKeyHeld(colorDisabled) )
                    {
                        flags[activeIndex] |= 4;
                    } else
		    if(isAnyKeyHeld(colorShadow) )
                    {
                        flags[activeIndex] &= -5;
                    }
                }
            } else
            if((flags[activeIndex] & 2) != 0 && (flags[activeIndex] & 0x10) != 0 )
            {
                boolean flag = false;
                if(isAnyKeyHeld(colorDisabled) && (flags[activeIndex] & 4) != 0|| isAnyKeyHeld(colorShadow) && (flags[activeIndex] & 4) == 0 )
                {
                    flag = true;
                }
                if(flag )
                {
                    if(!animLooping )
                    {
                        if(animSpeed > 0 && !animDone )
                        {
                            animLooping = true;
                            animSpeed2[activeIndex] = -1;
                        }
                        if(actorDirection[activeIndex] == -2)
                        {
                            actorDirection[activeIndex] = -1;
                        }
                    } else
                    {
                        animLooping = false;
                    }
                }
            }
        }
        if(isAnyCodeHeld(colorDisabled) && (flags[activeIndex] & 8) != 0 && (flags[activeIndex] & 2) != 0 && (flags[activeIndex] & 0xa20) == 0 )
        {
            if((flags[activeIndex] & 0x100) == 0)
            {
                if((flags[activeIndex] & 0x10) != 0)
                {
                    flags[activeIndex] &= ~0x40;
                    flags[activeIndex] |= 0x80;
                }
                if(isAnyCodeHeld(keyLeft) )
                {
                    if(!animLooping )
                    {
                        targetX[activeIndex] -= (short)3;
                    }
                } else
                if(!animLooping )
                {
                    targetX[activeIndex] -= (short)10;
                } else
                if(!isAnyCodeHeld(keyDown) )
                {
                    flags[activeIndex] &= ~0x80;
                    flags[activeIndex] |= 0x40;
                }
                dead = true;
            }
            if(!animLooping )
            {
                flags[activeIndex] |= 4;
            }
            flags[activeIndex] &= ~0x1000;
        }
        if(isAnyCodeHeld(colorShadow) && (flags[activeIndex] & 8) != 0 && (flags[activeIndex] & 2) != 0 && (flags[activeIndex] & 0xa20) == 0 )
        {
            if((flags[activeIndex] & 0x100) == 0)
            {
                if((flags[activeIndex] & 0x10) != 0)
                {
                    flags[activeIndex] &= ~0x40;
                    flags[activeIndex] |= 0x80;
                }
                if(isAnyCodeHeld(keyDown) )
                {
                    if(!animLooping )
                    {
                        targetX[activeIndex] += (short)3;
                    }
                } else
                if(!animLooping )
                {
                    targetX[activeIndex] += (short)10;
                } else
                if(!isAnyCodeHeld(keyLeft) )
                {
                    flags[activeIndex] &= ~0x80;
                    flags[activeIndex] |= 0x40;
                }
                dead = true;
            }
            if(!animLooping )
            {
                flags[activeIndex] &= -5;
            }
            flags[activeIndex] &= ~0x1000;
        }
        if(isAnyCodeHeld(colorHighlight) && (flags[activeIndex] & 0xff0) == 0 && (flags[activeIndex] & 2) == 0 && activeIndex == 0 )
        {
            long currentTime = System.currentTimeMillis();
            // Needs stock above 0 and at least 1500 ms since the last trigger; lastFrameTime is
            // static, so every instance shares it
            if(stock > 0 && currentTime - lastFrameTime >= 1500L)
            {
                lastFrameTime = currentTime;
                animFrame[activeIndex] = 0;
                flags[activeIndex] &= ~0x1000;
                flags[activeIndex] |= 0x200;
            }
        }
        if(isAnyKeyHeld(colorForeground) && (flags[activeIndex] & 0xf20) == 0 )
        {
            if((flags[activeIndex] & 0xc2) == 0)
            {
                airTime = 0;
                if(!hardMode)
                {
                    animSpeed2[activeIndex] = -8;
                } else
                {
                    animSpeed2[activeIndex] = -20;
                }
                flags[activeIndex] |= 2;
                if(!isAnyCodeHeld(keyLeft) && !isAnyCodeHeld(keyDown) )
                {
                    flags[activeIndex] |= 0x40;
                } else
                {
                    flags[activeIndex] |= 0x80;
                }
                actorDirection[activeIndex] = -1;
                animFrame[activeIndex] = 0;
                flags[activeIndex] &= ~0x1000;
                bulletDamage[0] = targetX[activeIndex];
                bulletDamage[1] = targetY[activeIndex];
                if((flags[activeIndex] & 0x10) == 0)
                {
                    playMusicTrack(9);
                } else
                {
                    playMusicTrack(18);
                }
            } else
            if((flags[activeIndex] & 2) != 0 && (flags[activeIndex] & 0x10) != 0 )
            {
                if(!animLooping )
                {
                    if(animSpeed > 0 && !animDone )
                    {
                        animLooping = true;
                        animSpeed2[activeIndex] = -1;
                    }
                    if(actorDirection[activeIndex] == -2)
                    {
                        actorDirection[activeIndex] = -1;
                    }
                } else
                {
                    animLooping = false;
                }
            }
        }
        if((!(!isAnyCodeHeld(colorDisabled) && !isAnyCodeHeld(colorShadow)) || isAnyCodeHeld(colorForeground)) && airTime != -1 )
        {
            // Counts frames while a direction or colorForeground is held, from 0 at takeoff up to
            // 4; on the fifth it becomes -1 and stays there until the next takeoff resets it to 0
            airTime++;
            if(airTime >= 5 )
            {
                airTime = -1;
            }
        } else
        {
            airTime = -1;
        }
        // This second fire path is blocked while dialogOpen is set, and for actor 1 when boss2 is
        // set
        if(!dialogOpen && (!boss2 || activeIndex != 1) && isAnyCodeHeld(colorSelected) && (flags[activeIndex] & 0xe20) == 0 )
        {
            if((flags[activeIndex] & 0xd2) == 0)
            {
                flags[activeIndex] &= ~0x1000;
                flags[activeIndex] |= 0x100;
               
                if(cooldown == 0)
                {
                    playMusicTrack(6);
                    for(int i = 0; i < 6; i++)
                    {
                        if((bulletFlags[i] & 0xa) != 0)
                        {
                            continue;
                        }
                        bulletFlags[i] |= 2;
                        int off;
                        if((flags[activeIndex] & 4) != 0)
                        {
                            bulletFlags[i] |= 4;
                            off = -(activeIndex != 0 ? 10 : (flags[activeIndex] & 0x10) == 0 ? 7 : 36);
                        } else
                        {
                            bulletFlags[i] &= -5;
                            off = activeIndex != 0 ? 10 : (flags[activeIndex] & 0x10) == 0 ? 7 : 36;
                        }
                        bulletX2[i] = (short)(targetX[activeIndex] + (short)off);
                        bulletY[i] = (short)(targetY[activeIndex] - ((flags[activeIndex] & 0x100) == 0 ? 10 : activeIndex != 0 ? 7 : 4));
                        actorTimers[i] = -1;
                        actorDirs[i] = activeIndex;
                        cooldown = (byte)(activeIndex != 0 ? 7 : 5);
                        break;
                    }

                }
            }
        } else
	if(!isAnyCodeHeld(fontWidth) )
        {
            flags[activeIndex] &= ~0x100;
        }
        // Runs only when fadeState is not 1, no move happened, colorBackground is not held, bit
        // 0x8 is set and no bit of 0x1fe2 is set
        if(fadeState != 1 && !dead && !isAnyCodeHeld(colorBackground) && (flags[activeIndex] & 8) != 0 && (flags[activeIndex] & 0x1fe2) == 0 )
        {
            // Frame 25 or 11 is picked from bit 0x10 of actor 0's flags whatever activeIndex is
            animFrames[0] = (byte)((flags[0] & 0x10) == 0 ? 25 : 11);
            animFrames[1] = 22;
            animOffsets[0] = 0;
            animOffsets[1] = 0;
            flags[activeIndex] |= 0x4000;
        }
	}
        return;
    }


	}
