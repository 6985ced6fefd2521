/*
 * Runs up to 30 entities held in parallel per-slot arrays, where kind 100 marks a free slot and
 * drawOrder lists the count used slots sorted by the per-kind priority table. load reads a level's
 * wave script and its first delay. Each updateTimers call counts the delay down and readWave
 * places the next wave, then reads the following delay until a zero ends the script. update
 * scrolls and moves each entity by its behavior, animates it and resolves contact with the
 * player's area near the bottom. damage and explode handle shots and blasts, replacing destroyed
 * entities with debris through spawn, which with remove keeps drawOrder and count in step.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;
import java.util.Random;

public class EntityManager
{
     public EntityManager()
     {
          // slotCount sizes every per-slot array below, and drawOrder stores slot indices as
          // bytes.
          this.slotCount         = 30;
          this.random            = new Random();
          this.spriteTypes       = new Sprite[16];
          this.drawOrder         = new byte[ slotCount ];
          this.kind              = new byte[ slotCount ];
          this.posX              = new short[ slotCount ];
          this.posY              = new short[ slotCount ];
          this.behavior          = new byte[ slotCount ];
          this.health            = new byte[ slotCount ];
          this.frame             = new byte[ slotCount ];
          this.subtype           = new byte[ slotCount ];
          this.manipulation      = new int[ slotCount ];
          this.width             = new short[ slotCount ];
          this.height            = new short[ slotCount ];
          this.visible           = new byte[ slotCount ];
          this.phase             = new byte[ slotCount ];
          this.frameTicks        = new byte[ slotCount ];
          this.moving            = new boolean[ slotCount ];
          // The tables from here to scoreValue have 16 entries, indexed by kind 0 to 15. Lower
          // priority sorts earlier in drawOrder and is drawn first, so kinds 0, 8 and 9, at
          // priority 4, are drawn over the rest.
          this.priority          = new byte[] {  4,  3,  3,  3,  1,  1,  1,  1,  4,  4,  2,  2,  2,  2,  2,  2 };
          // Only kinds 1 to 3 animate, and since every looping entry is false, each of them is
          // removed after its last frame.
          this.animated          = new boolean[]{  false,  true,  true,  true, false, false,  false,     false,   false,  false, false, false,  false,  false,  false,  false };
          this.looping           = new boolean[]{  false, false, false, false, false, false,  false,     false,   false,  false, false, false,  false,  false,  false,  false };
          this.ticksPerFrame     = new byte[]   {      3,     3,     3,     3,     3,     3,         3,         3,       3,      3,     3,     3,      3,      3,      3,      3 };
          // debrisKind is the kind spawned centered on a destroyed entity, touchKind picks the
          // contact case in update, and hitKind picks the case in damage.
          this.debrisKind        = new byte[]   {      1,     0,     0,     0,     3,     3,         3,         3,       3,      2,     2,     2,      3,      2,      1,      1};
          this.touchKind         = new byte[]   {      0,     1,     1,     1,     2,     3,         4,         1,       0,      0,     0,     0,      0,      0,      0,      0};
          //0: hit player, 1: no interaction, 2: refill rotor, 3: grab ammo, 4: explode and hit player
          this.hitKind           = new byte[]   {      1,     1,     1,     1,     0,     0,         2,         1,       0,      0,     0,     0,      0,      0,      0,      0};
          //0: down health, 1: no interaction, 2: down health, then explode into the wreck (kind 7).
          this.speed             = new byte[]   {      1,     0,     0,     0,     0,     0,         0,         0,       2,      3,     1,     1,      1,      1,      2,      2};
          // scoreValue is added to GameCanvas.points when a shot or blast destroys the entity, or
          // when it touches the player with touchKind 0 or 4.
          this.scoreValue        = new byte[]   {      0,     0,     0,     0,    10,    10,        35,         0,      15,     10,    15,    15,     10,      7,      5,      4};
          // These are the byte lengths of each level's script, picked by GameCanvas.level - 1, so
          // levels 1 to 3 are covered.
          this.waveLengths       = new int[]    {    429,   414,   458};
          this.dataPos           = 0;
          this.waveData          = null;
          // Stays 1 while the script still has waves to read; readWave sets it to 0 at the closing
          // zero delay.
          this.waveActive        = 1;
          
          // Each kind shares one Sprite, whose stride and height become the entity's width and
          // height when it is placed.
          this.spriteTypes[0]    = new Sprite("i");
          this.spriteTypes[1]    = new Sprite("k", 1);
          this.spriteTypes[2]    = new Sprite("l",1);
          this.spriteTypes[3]    = new Sprite("m",1);
          this.spriteTypes[4]    = new Sprite("p");
          this.spriteTypes[5]    = new Sprite("d");
          this.spriteTypes[6]    = new Sprite("g");
          this.spriteTypes[7]    = new Sprite("h");
          this.spriteTypes[8]    = new Sprite("a");
          this.spriteTypes[9]    = new Sprite("b");
          this.spriteTypes[10]   = new Sprite("j");
          this.spriteTypes[11]   = new Sprite("a1");
          this.spriteTypes[12]    = new Sprite("f");
          this.spriteTypes[13]    = new Sprite("w");
          this.spriteTypes[14]    = new Sprite("x");
          this.spriteTypes[15]    = new Sprite("y");

     }
     
     /**
      * Reads the script for GameCanvas.level, frees every slot and arms the delay to the first
      * wave. Any exception while reading is caught and ignored, and the rest of load still runs.
      */
     public void load(String name)
     {
         try
         {
                //Create input stream
                InputStream inputStream = getClass().getResourceAsStream( name );

                //Copy current level to the byte array
                this.waveData = new byte[waveLengths[GameCanvas.level - 1]];
                // One read may return fewer bytes than asked, so it repeats until the file ends.
                int n = 0, r;
                while(n < waveData.length && (r = inputStream.read(waveData, n, waveData.length - n)) > 0)
                    n += r;
                inputStream.close();
         }catch(Exception e){}

         waveTimer = 0;

         // Slots are freed by marking them kind 100, and count is reset below, so old drawOrder
         // entries no longer count.
         for(int i = 0; i < this.slotCount; i++)
         {
            this.kind[i] = 100;
         }
         this.dataPos = 0;
         // The first byte is the delay before the first wave, plus 56 updates, so a byte of 10
         // waits 66 updateTimers calls.
         waveTimer = toUnsigned(this.waveData[this.dataPos]) + 56;
         dataPos++;
         count = 0;
         this.waveActive = 1;

         // Nothing is marked as the kind 6 entity until a wave places one.
         this.hasBoss = false;
     }
     
    private int toUnsigned( final byte b )
    {
        return b >= 0 ? b : ( b & 0x7f ) + 128;
    }

    /**
     * Reads one wave at dataPos: a size byte, then five bytes per entity (kind, behavior, health,
     * x and y), then the delay to the next wave. Each entity takes the first free slot and is
     * inserted into drawOrder by priority.
     */
    public void readWave()
    {
        byte waveSize = this.waveData[this.dataPos++];
        int i = 0;
        int k = 0;

        for(int n = 0; n < waveSize; n++)
        {
            i = 0;
            // This is a linear scan for the first slot with kind 100.
            while(i < slotCount)
            {
                if(kind[i] == 100)
                {
                    this.kind[i] = this.waveData[this.dataPos++];
                    // moving marks an entity placed by a wave. updateTimers moves it down 1, and
                    // the next update clears the flag instead of adding GameCanvas.scrollY.
                    this.moving[i] = true;
                    // hasBoss turns on as soon as any wave entity is kind 6.
                    if(kind[i] == 6)
                        this.hasBoss = true;
                    this.behavior[i] = this.waveData[this.dataPos++];
                    this.health[i] = this.waveData[this.dataPos++];
                    // A coordinate byte of 0 places the entity just outside the left or top edge,
                    // at x = 1 - width and y = 1 - height. x is shifted by ScrollBackground.viewX
                    // in both branches.
                    if(toUnsigned(this.waveData[this.dataPos]) == 0)
                    {
                        this.posX[i] = (short)((1 - this.spriteTypes[kind[i]].stride) - ScrollBackground.viewX);
                        this.dataPos++;
                    }else
                    {
                        this.posX[i] = (short)(toUnsigned(this.waveData[this.dataPos++]) - ScrollBackground.viewX);
                    }
                    if(toUnsigned(this.waveData[this.dataPos]) == 0)
                    {
                        this.posY[i] = (short)(1 - this.spriteTypes[kind[i]].height);
                        this.dataPos++;
                    }else
                    {
                        this.posY[i] = (short)toUnsigned(this.waveData[this.dataPos++]);
                    }
                    // Per-entity state starts fresh, and the box is the kind's sprite size, which
                    // behaviors 1 and 2 later swap.
                    this.phase[i] = 0;
                    this.width[i] = (short)this.spriteTypes[kind[i]].stride;
                    this.height[i] = (short)this.spriteTypes[kind[i]].height;
                    this.manipulation[i] = 0;
                    this.frame[i] = 0;
                    this.frameTicks[i] = 0;
                    this.subtype[0] = 0;   
                    // Activar el indicador.
                    this.visible[i] = 1;
                    break;
                }

                i++;
            }
            // With every slot taken, the entity's five bytes are skipped.
            if(i == slotCount)
            {
                this.dataPos += 5;
                continue;
            }

            // With no kind 6 entity placed, a behavior 5 or 6 entity whose box overlaps the range
            // from bossX to bossX plus the kind 6 width is freed at once and never enters
            // drawOrder.
            if(!hasBoss && (behavior[i] == 5 || behavior[i] == 6) && posX[i] + spriteTypes[kind[i]].stride > bossX && posX[i] < bossX + this.spriteTypes[6].stride)
            {
                this.kind[i] = 100;
            }else
            {
                // Insertion keeps drawOrder sorted by priority: the entity goes before the first
                // entry of equal or higher priority, so it lands ahead of its equals. With
                // priorities 1, 2 and 4 listed, a new priority 2 entity goes at index 1.
                for(k = 0; k < count; k++)
                    if(this.priority[kind[i]] <= this.priority[kind[drawOrder[k]]])
                       break;             
               for(int l = count; l > k; l--)
                   this.drawOrder[l] = this.drawOrder[l - 1];
               this.drawOrder[k] = (byte) i;
               this.count++;
            }

        }

        // A zero delay byte is left unread, and setting waveActive to 0 stops updateTimers from
        // calling readWave again.
        this.waveTimer = toUnsigned(this.waveData[this.dataPos]);

        if(waveTimer != 0)
            this.dataPos++;
        else
            waveActive = 0;
    }
    
    /**
     * Puts one entity of the given type in the first free slot at (x, y) and inserts it into
     * drawOrder by priority. When no slot is free nothing is placed, though the sound and
     * vibration below still happen.
     */
    public void spawn(final byte type, final byte behavior, final byte health, final short x, final short y, final byte subtype)
    {
        int k = 0;
        int j;

        // Kinds 2 and 3 trigger sound 2 with 170 or 255 as its second argument, and vibrate with
        // (200, 200) or (100, 300).
        if(type > 1 && type < 4)
        {
            GameCanvas.soundManager.playSound(2, 85 * type, false);
            GameCanvas.soundManager.vibrate(100 * (4 - type), 100 * type);
        }         

        while(k < slotCount)
        {
            if(this.kind[k] == 100)
            {
                this.kind[k] = type;
                // Spawned entities start with moving cleared, so update applies GameCanvas.scrollY
                // from their first step.
                this.moving[k] = false;
                this.width[k] = (short)this.spriteTypes[kind[k]].stride;
                this.height[k] = (short)this.spriteTypes[kind[k]].height;
                this.behavior[k] = behavior;
                this.health[k] = health;
                this.posX[k] = x;
                this.posY[k] = y;
                this.phase[k] = 0;
                this.manipulation[k] = 0; 
                this.subtype[k] = subtype;
                this.frame[k] = 0;
                this.frameTicks[k] = 0;
                this.subtype[k] = 0;               
                this.visible[k] =  1;
                break;
            }
            k++;
        }
        // With every slot taken, nothing is spawned.
        if(k == slotCount)
            return;

        for(j = 0; j < count; j++)
            if(this.priority[kind[k]] <= this.priority[kind[drawOrder[j]]])
                  break;
        for(int l = count; l > j; l--)
            this.drawOrder[l] = this.drawOrder[l - 1];
        this.drawOrder[j] = (byte) k;
        this.count++;
    }
    
    /**
     * index is a position in drawOrder, not a slot number.
     */
    public void remove(int index)
    {
        int slot = drawOrder[index];

        // Later entries shift down by one, so a caller looping over drawOrder decrements its index
        // to visit the entry that moved into place.
        for(int i = index; i < this.count - 1; i++)
            this.drawOrder[i] = this.drawOrder[i + 1];
        --this.count;
        this.kind[slot] = 100;
        // Once the script has ended and the last entry is gone, GameCanvas is switched to showing
        // the result.
        if(this.count == 0 && this.waveActive == 0)
        {
            GameCanvas.showingResult = true;
            GameCanvas.blinkTimer = 40;
        }
    }
    
    /**
     * Finds the first entity in draw order whose box strictly contains (x + xOffset, y). hitKind 1
     * entities are passed over. A hit on hitKind 0 or 2 returns true whether or not it kills.
     */
    public boolean damage(final short x, final short y, final short damage, int xOffset)
    {
        byte g;
        short sx;
        short sy;
        short sw;
        short sh;
        byte type;

        int i = 0;
        for(;i < this.count; i++)
        {
            g = this.drawOrder[i];
            // The bounds are strict, so a point on an edge misses.
            if(y > this.posY[g] && y < (this.posY[g] + this.height[g]) && x + xOffset > this.posX[g] && x + xOffset < this.posX[g] + this.width[g])
            { 
                switch(hitKind[this.kind[g]])
                {              
                    case 0:
                           // health is a byte, so the compound subtraction narrows the result back
                           // to a byte.
                           this.health[g] -= damage;
                           if(this.health[g] <= 0)
                           {
                              GameCanvas.points += this.scoreValue[this.kind[g]];

                              sx = this.posX[g];
                              sy = this.posY[g];
                              sw = this.width[g];
                              sh = this.height[g];
                              type = this.debrisKind[this.kind[g]];

                              // The entity is removed before its debris spawns, so the freed slot
                              // can be reused by the debris.
                              this.remove(i);
                              i--;
                              // Debris is centered on the old box, so a 16-wide entity with 8-wide
                              // debris puts it 4 to the right of posX.
                              this.spawn(type, (byte)0, (byte)120, (short)(sx + (sw - spriteTypes[type].stride) / 2), (short)(sy + (sh - spriteTypes[type].height) / 2), (byte)0);                                                      
                           }
                           return true;

                    case 2:
                           this.health[g] -= damage;

                           if(this.health[g] <= 0)
                           {
                              GameCanvas.points += this.scoreValue[this.kind[g]];
                              // hitKind 2 is set only for kind 6, so kind first becomes 7 and the
                              // debris comes from debrisKind[7], which is 3.
                              this.kind[g] += 1;

                              sx = this.posX[g];
                              sy = this.posY[g];
                              sw = this.width[g];
                              sh = this.height[g];
                              type = this.debrisKind[this.kind[g]];

                              // explode centers the burst, destroys overlapping kinds 10 and 11,
                              // and clears hasBoss.
                              explode(sx, sy, sw, sh);
                              this.spawn(type, (byte)0, (byte)120, burstX, burstY, (byte)0);
                              // Four more entities of kind randomInt(3) + 1 land within 15 pixels
                              // either side of burstX and 9 of burstY, since nextInt() % n keeps
                              // the sign.
                              for(int j = 0; j < 4; j++)
                                  this.spawn((byte)(randomInt(3) + 1), (byte)0, (byte)120, (short)(this.burstX + random.nextInt() % 16), (short)(this.burstY + random.nextInt() % 10), (byte)0);
                              // The slot stays in drawOrder as kind 7, which shares priority 1
                              // with kind 6, so the order stays sorted.
                              this.kind[g] = 7;                     
                           }
                           return true;
                }
            }          
        }
        return false;
    }

    /**
     * Handles a blast over the box (X, Y, width, height): it sets up the spark burst and destroys
     * any kind 10 or 11 entity whose box overlaps it.
     */
    public void explode(int X, int Y, int width, int height)
    {
        // The burst point is centered on the box using the kind 3 sprite's size.
        this.burstX = (short)(X + (width - this.spriteTypes[3].stride) / 2);
        this.burstY = (short)(Y + (height - this.spriteTypes[3].height) / 2);
        // update counts burstTimer down over 20 steps, spawning sparks at 15, 10 and 5.
        this.burstTimer = 20;
        hasBoss = false;

        for(int i = 0; i < this.count; i++)
        {
            byte g = this.drawOrder[i];
            // The overlap tests are open on both axes, so boxes that only touch at an edge do not
            // count.
            if((kind[g] == 10 || kind[g] == 11) && posY[g] + this.height[g] > Y && posY[g] < Y + height)
            {
                // When the overlap is only vertical, an entity whose left edge lies left of X is
                // set to phase 1, which halts behaviors 5 and 6; one lying to the right is left
                // alone.
                if(posX[g] + this.width[g] > X && X + width > posX[g])
                {
                    GameCanvas.points += this.scoreValue[this.kind[g]];

                    short sx = this.posX[g];
                    short sy = this.posY[g];
                    short sw = this.width[g];
                    short sh = this.height[g];
                    byte type = this.debrisKind[this.kind[g]];

                    this.remove(i);
                    i--;
                    this.spawn(type, (byte)0, (byte)120, (short)(sx + (sw - this.spriteTypes[type].stride) / 2), (short)(sy + (sh - this.spriteTypes[type].height) / 2), (byte)0);                
                }else
                    if(this.posX[g] < X)
                        this.phase[g] = 1;
            }
        }       
    }

    
    public void updateTimers()
    {
         if(this.waveActive != 0)
         {
            // With a delay of 3, the third call reads the next wave.
            this.waveTimer--;
            if(this.waveTimer == 0)
                this.readWave();
         }
        
        for(int i = 0; i < this.count; i++)
        {
            byte g = this.drawOrder[i];
            // Only wave-placed entities that are waiting for their first update move here.
            if(this.moving[g])
                posY[g]++;
        }
    }
    
    /**
     * Runs one game step for all entities in drawOrder: the spark burst, scrolling, behavior
     * movement, animation, player contact and the bottom-edge check. Every path that removes the
     * current entry decrements i and continues, so the entry shifted into its place is not
     * skipped.
     */
    public void update()
    {
        if(this.burstTimer != 0)
        {
            // The burst point scrolls with the world, and 2, 3 and 5 sparks spawn at timer values
            // 15, 10 and 5.
            this.burstY += GameCanvas.scrollY;
            this.burstX += GameCanvas.scrollX;
            if(this.burstTimer == 15)
            {
               for(int i = 0; i < 2; i++)
               {    
                  this.spawn((byte)(randomInt(3) + 1), (byte)0, (byte)120, (short)(this.burstX + random.nextInt() % 16), (short)(this.burstY + random.nextInt() % 10), (byte)0);
               }
            }else
            {
                if(this.burstTimer == 10)
                {
                     for(int i = 0; i < 3; i++)
                     {
                          this.spawn((byte)(randomInt(3) + 1), (byte)0, (byte)120, (short)(this.burstX + random.nextInt() % 16), (short)(this.burstY + random.nextInt() % 10), (byte)0);
                     }                    
                }else
                    if(this.burstTimer == 5)
                        for(int i = 0; i < 5; i++)
                            this.spawn((byte)(randomInt(3) + 1), (byte)0, (byte)120, (short)(this.burstX + random.nextInt() % 16), (short)(this.burstY + random.nextInt() % 10), (byte)0);
            }
            this.burstTimer--;            
        }

        for(int i = 0; i < this.count; i++)
        {
            byte g = this.drawOrder[i];
            if(this.moving[g])
                this.moving[g] = false;
            else
                this.posY[g] += GameCanvas.scrollY;
           
            this.posX[g] += GameCanvas.scrollX;
            // bossX follows the kind 6 entity, which behaviors 5 and 6 steer by.
            if(this.kind[g] == 6)
                this.bossX = this.posX[g];
            // Behaviors 1 to 4 fly in a straight line and leave by one screen edge: right past x
            // 176, left, below y 64, or above. Behaviors 5 and 6 depend on bossX, 7 sinks in
            // steps, and 8 and 9 walk until the collision map turns them back.
            switch(this.behavior[g])
            {              
                case 1:
                { 
                    // Phase 0 marks the first update: width and height swap to suit the ROTATE_270
                    // drawing, and phase 1 stops them from swapping again.
                    if(this.phase[g] == 0)
                    {
                        short tmp = this.width[g];
                        this.width[g] = this.height[g];
                        this.height[g] = tmp; 
                        this.manipulation[g] = DirectGraphics.ROTATE_270;
                        this.phase[g] = 1;
                    }
                    // Move the enemy to the right.
                    this.posX[g] += this.speed[this.kind[g]];
                    // Remove the enemy if off the screen.
                    if(this.posX[g] > 176)
                    {
                        this.remove(i);
                        i--;
                        continue;
                    }
                } break;

                case 2:
                { 
                    // This is the same first-update swap as behavior 1, drawn with ROTATE_90.
                    if(this.phase[g] == 0)
                    {
                        short tmp = this.width[g];
                        this.width[g] = this.height[g];
                        this.height[g] = tmp;
                        this.manipulation[g] = DirectGraphics.ROTATE_90;
                        this.phase[g] = 1;
                    }
                    // Move the enemy to the left.
                    this.posX[g] -= this.speed[this.kind[g]];
                    // Remove the enemy if off the screen.
                    if(this.posX[g] + this.width[g] < 0)
                    {
                        this.remove(i);
                        i--;
                        continue;
                    }
                } break;                 
                 
                case 3:
                { 
                    if(this.phase[g] == 0)
                    {
                        this.manipulation[g] = DirectGraphics.FLIP_VERTICAL;
                        this.phase[g] = 1;
                    }
                    this.posY[g] += this.speed[this.kind[g]];
                    if(this.posY[g] > 64)
                    {
                        this.remove(i);
                        i--;
                        continue;
                    }
                 } break;
                 
                 case 4:
                 {
                     // The entity rises by speed and is removed once its bottom edge passes above
                     // 0.
                     this.posY[g] -= this.speed[this.kind[g]];
                     if(this.posY[g] + this.height[g] < 0)
                     {
                        this.remove(i);
                        i--;
                        continue;
                     }                        
                 } break;
                 
                 case 5:
                 {
                     // Moves only in phase 0: always while hasBoss is set, otherwise only while
                     // right of bossX.
                     if(this.phase[g] == 0)
                     {
                         if(this.hasBoss)
                             this.posX[g] += this.speed[this.kind[g]];
                         else
                             if(this.posX[g] > bossX)
                                this.posX[g] += this.speed[this.kind[g]]; 
                     }
                     if(this.posX[g] > 176)
                     {
                        this.remove(i);
                        i--;
                        continue;
                     }
                 } break;
                 
                 case 6:
                 {
                     if(this.phase[g] == 0)
                     {
                         if(this.hasBoss)
                         {
                             this.posX[g] += this.speed[this.kind[g]];
                             // Stops once centered under the kind 6 entity, at bossX plus half
                             // its width minus half this width.
                             if(this.posX[g] >= bossX + (this.spriteTypes[6].stride / 2) - (this.spriteTypes[this.kind[g]].stride / 2))
                             {
                                 this.phase[g] = 2;
                                 frame[g] = 1; 
                             }
                         }
                     }
                     // Once stopped, phase runs from 2 up to 30 and back to 2, so every 28 updates
                     // a kind 0 entity with behavior 3 and health 1 is spawned at this entity's
                     // bottom center.
                     if(this.phase[g] > 1)
                     {
                         this.phase[g]++;
                         if(this.phase[g] == 30)
                         {
                             this.phase[g] = 2;
                             this.spawn((byte)0, (byte)3, (byte)1, (short)(this.posX[g] + (this.spriteTypes[kind[g]].stride / 2)), (short)(this.posY[g] + this.spriteTypes[kind[g]].height), (byte)0);
                         }
                     }
                     if(this.posX[g] > 176)
                     {
                        this.remove(i);
                        i--;
                        continue;
                     }
                 } break;
                 
                 case 7:
                 {
                     // phase counts updates, and the entity drops by speed once every 10 of them.
                     this.phase[g]++;
                     if(this.phase[g] == 10)
                     {
                         this.posY[g] += this.speed[this.kind[g]];
                         this.phase[g] = 0;
                     }
                     if(this.posY[g] > 64)
                     {
                        this.remove(i);
                        i--;
                        continue;
                     }
                 } break;
                 
                 case 8:
                 {
                     if(this.phase[g] == 0)
                     {
                         // Walking right clears any flip left over from behavior 9.
                         this.manipulation[g] = 0;
                         this.phase[g] = 1;
                     }
                     this.posX[g] += this.speed[this.kind[g]];
                     // Has the enemy reached the right limit?
                     if(GameCanvas.collider.isBlocked((this.posX[g] + this.spriteTypes[this.kind[g]].stride + ScrollBackground.viewX) + 4, ((this.posY[g] + (this.spriteTypes[this.kind[g]].height / 2)) + GameCanvas.background.remaining) - 65 + 20))
                     {
                         // The probe point is 4 past the right edge, moved into map coordinates by
                         // ScrollBackground.viewX and remaining - 45. When it lies outside every span
                         // of its row, the entity turns to behavior 9.
                         this.behavior[g] = 9;
                         this.phase[g] = 0;
                     }
                 } break;                 
  
                 case 9:
                 {
                     if(this.phase[g] == 0)
                     {
                         // Walking left is drawn flipped. The probe sits 4 left of the left edge,
                         // and a blocked probe turns the entity back to behavior 8.
                         this.manipulation[g] = DirectGraphics.FLIP_HORIZONTAL;
                         this.phase[g] = 1;
                     }
                     this.posX[g] -= this.speed[this.kind[g]];
                     // Has the enemy reached the left limit?
                     if(GameCanvas.collider.isBlocked((this.posX[g] + ScrollBackground.viewX) - 4, ((this.posY[g] + (this.spriteTypes[this.kind[g]].height / 2)) + GameCanvas.background.remaining) - 65 + 20))
                     {
                         this.behavior[g] = 8;
                         this.phase[g] = 0;
                     }
                 } break;
            }
        
            // The frame advances every ticksPerFrame updates. After the sprite's last frame a
            // non-looping entity is removed, so a 5-frame sprite at 3 updates per frame lasts 15
            // updates.
            if(this.animated[this.kind[g]])
            {
                this.frameTicks[g]++;
                if(this.ticksPerFrame[this.kind[g]] == this.frameTicks[g])
                {
                    this.frameTicks[g] = 0;
                    this.frame[g]++;
                    if(this.frame[g] == this.spriteTypes[this.kind[g]].frames)
                    {
                        if(!this.looping[this.kind[g]])
                        {
                            this.remove(i);
                            i--;
                            continue;
                        }else
                            this.frame[g] = 0;
                    }
                }
            }
            
            // Contact needs the player not blinking, and the box strictly overlapping the band
            // from y 48 to 63 and from GameCanvas.baseX + 3 to baseX + 16.
            if(!GameCanvas.blinking && ((this.posY[g] + this.height[g]) > 48) && (this.posY[g] < 63) && (this.posX[g] + this.width[g]) > (GameCanvas.baseX + 3) && ((GameCanvas.baseX + 16) > this.posX[g]))
            {
                switch (this.touchKind[this.kind[g]])
                {
                    // Damage player.
                    case 0:
                            // The entity is always removed, but a life is lost only if the player
                            // is not already dying. Debris replaces it, a kind 3 spawns centered
                            // on a 24 by 24 box at (baseX, 45), and continue skips the bottom
                            // check for the removed entry.
                            GameCanvas.points += this.scoreValue[this.kind[g]];
                            short sx = this.posX[g];
                            short sy = this.posY[g];
                            short sw = this.width[g];
                            short sh = this.height[g];
                            byte type = this.debrisKind[this.kind[g]];

                            this.remove(i);
                            i--;
                            if(!GameCanvas.dying)
                            {
                                GameCanvas.dying = true;
                                GameCanvas.lives--;
                            }
                            this.spawn(type, (byte)0, (byte)120, (short)(sx + (sw - spriteTypes[type].stride) / 2), (short)(sy + (sh - spriteTypes[type].height) / 2), (byte)0);
                            this.spawn((byte)3, (byte)0, (byte)120, (short)(GameCanvas.baseX + ((24 - spriteTypes[3].stride) / 2)), (short)(45 + ((24 - spriteTypes[3].height) / 2)), (byte)0);                                                        
                        continue;
                   
                    // Explode, destroying nearby entities, and damage the player.
                    case 4:
                                // Unlike case 0, the entity is not removed. It blasts its own box
                                // through explode and costs a life unless the player is already
                                // dying. It then stays in its slot as kind 7, whose touchKind 1
                                // ends any further contact.
                                GameCanvas.points += this.scoreValue[this.kind[g]];
                                sx = this.posX[g];
                                sy = this.posY[g];
                                sw = this.width[g];
                                sh = this.height[g];
                                type = this.debrisKind[this.kind[g]];

                                explode(sx, sy, sw, sh);
                                if(!GameCanvas.dying)
                                {
                                    GameCanvas.dying = true;
                                    GameCanvas.lives--;
                                }
                                this.spawn(type, (byte)0, (byte)120, (short)(sx + (sw - spriteTypes[type].stride) / 2), (short)(sy + (sh - spriteTypes[type].height) / 2), (byte)0);
                                this.spawn((byte)3, (byte)0, (byte)120, (short)(GameCanvas.baseX + ((24 - spriteTypes[3].stride) / 2)), (short)(45 + ((24 - spriteTypes[3].height) / 2)), (byte)0);
                                this.kind[g] = 7;                    
                        continue;
                   
                    // Heal double rotor from overheat.
                    case 2:
                            // Gives one rotorPower per 4 updates of contact, capped at 12.
                            this.phase[g]++;
                            if(this.phase[g] == 4)
                            {
                               this.phase[g] = 0;
                               if(GameCanvas.rotorPower < 12)
                               {
                                    GameCanvas.soundManager.playSound(4, 255, false);
                                    GameCanvas.rotorPower++;
                               }
                            }              
                    break;
                   
                    // Replenish lost player ammo.
                    case 3:
                          // The caps are 4 for ammo 0 and 60 for ammo 1. Each contact update adds
                          // to refillTicks, and one ammo is granted when it reaches refillTime.
                          for(byte b = 0; b < 2; b++)
                             if(GameCanvas.ammo[b] < (b == 0 ? 4 : 60))
                             {
                                GameCanvas.refillTicks[b]++;
                                if(GameCanvas.refillTicks[b] >= GameCanvas.refillTime[b])
                                {
                                     GameCanvas.soundManager.playSound(4, 255, false);
                                     GameCanvas.refillTicks[b] = 0;
                                     GameCanvas.ammo[b]++;
                                }
                             }
                    break;
                }
            }
            
            // Any entity that has sunk below y 64 is removed, whatever its behavior.
            if(this.posY[g] > 64)
            {
                this.remove(i);
                i--;
                continue;
            }
        }
    }
    
    public int randomInt(int limit)
    {
        // This is the remainder of the absolute value, used with limit 3 to choose a spark kind.
        return Math.abs(random.nextInt()) % limit;
    }
  
    /**
     * One Sprite per kind is shared by all its entities, so position, frame, visible and manipulation are
     * set again before each draw.
     */
    public void draw()
    {
        for(int i = 0; i < this.count; i++)
        {
            final byte g = this.drawOrder[i];
            // Set enemy position.
            this.spriteTypes[ this.kind[g] ].setPosition( this.posX[g], this.posY[g] );
            // Set enemy current frame.
            this.spriteTypes[ this.kind[g] ].setFrame( this.frame[g] );
            // Set enemy visibility.
            this.spriteTypes[ this.kind[g] ].visible = this.visible[g];
            // Set enemy manipulation.
            this.spriteTypes[ this.kind[g] ].manipulation = this.manipulation[g];
            // Draw enemy.
            this.spriteTypes[ this.kind[g] ].draw();
        } 
    }

    // Tamaño máximo de enemigos en la pantalla.
    final int slotCount;

    // Generador de valores aleatorios.
    Random random;
    // Tipos de enemigos.
    Sprite[] spriteTypes;
    // Orden de dibujo
    byte[] drawOrder;
    
    // Tipo de enemigo
    byte[] kind;
    
    // Posición XY del enemigo.
    short[] posX;
    short[] posY;
    
    // Ancho y alto del enemigo.
    short[] width;
    short[] height;
    
    // Comportamiento del enemigo.
    byte[] behavior;

    // Salud del enemigo
    byte[] health;

    // Cuadro actual del enemigo.
    byte[] frame;
    
    // Tipo secundario del enemigo.
    byte[] subtype;
    
    /**
     * The sprite's flip or turn. Behaviors 1, 2, 3 and 9 set it to ROTATE_270, ROTATE_90,
     * FLIP_VERTICAL and FLIP_HORIZONTAL on their first update, and spawns and behavior 8 to 0.
     */
    int[] manipulation;
    
    /**
     * Set to 1 by readWave and spawn, and copied to the sprite in draw.
     */
    byte[] visible;
    /**
     * Per-entity step state whose use depends on behavior: a first-update flag for 1, 2, 3, 8 and
     * 9, movement and firing state for 5 and 6, a 10-step counter for 7, and a contact counter for
     * touchKind 2.
     */
    byte[] phase;
    
    // Contador de animación
    byte[] frameTicks;

    // Indica que el enemigo se mueve solo.
    boolean[] moving; 

    
    /**
     * Indica la prioridad de dibujo de los enemigos.
     *
     * kind                 0    1    2    3    4    5    6    7    8    9   10   11   12   13   14   15
     * priority          :   4,   3,   3,   3,   1,   1,   1,   1,   4,   4,   2,   2,   2,   2,   2,   2 };
     */
    byte[] priority;

    // Indica que un enemigo está animado.
    boolean[] animated;

    // Indica que la animación hace loop.
    boolean[] looping;

    // Indica la cantidad de frames para actualizar la animación.
    byte[] ticksPerFrame;

    // Indica el deshecho de un enemigo.
    byte[] debrisKind;

    //Inidica el tipo de interacción con el jugador.
    byte[] touchKind;

    //Indica el tipo de interacción con una bala del jugador
    byte[] hitKind;

    // Speed list
    byte[] speed;

    // Score list
    byte[] scoreValue;
        
    //Wave Data array
    int[] waveLengths;
    
    //Enemy count
    byte count;
    
    //Data position for wave reading
    int dataPos;

    //Delay until new wave start.
    int waveTimer;

    //Hex array for level info
    byte[] waveData;

    //Bool that manages the level state.
    byte waveActive;

    //Burst sparkling anim timer
    byte burstTimer;
    //Burst X
    short burstX;
    //Burst Y
    short burstY;

    //X-position of the kind 6 entity
    short bossX;
    /**
     * Set when a wave places kind 6, and cleared by explode.
     */
    boolean hasBoss;
}
