/*
 * Holds one combatant's stats, equipment, skills, status effects and animation state. The
 * constructor fills base stats from GameCanvas.tableBValue by type id. Ids 0 to 2 then get fixed
 * starting stats and equipment slots, while other types may get a skill list and a three-sheet
 * animation set. recalcStats derives the combat ratings from attack, defence, power, weight and
 * currentLevel, and levelUp, equip and unequip each change those inputs and call it again. draw
 * plays the strip chosen through setAnimState and shows an icon for each status that applyStatus
 * has set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Fighter
{
  /**
   * Draws left before draw falls back to animation state 0; it counts down only while the fighter
   * is drawn standing.
   */
  int flashTimer;
  /**
   * Index into frames for the strip being played; change it through setAnimState so the strip
   * restarts.
   */
  int state;
  int level;
  /**
   * Selects the per-level gains and skills in levelUp; values below 3 also make draw show the
   * shadow while downed.
   */
  int growthType;
  String name;
  /**
   * Zero means one sheet loaded into sprite; any other value gives enemy types the three-strip
   * frames set instead.
   */
  int variant;
  int category;
  int hp;
  int maxHp;
  int mp;
  int maxMp;
  int weight;
  int stamina;
  int agility;
  int accuracy;
  int dodge;
  int critRate;
  int rate;
  int width;
  int height;
  int expReward;
  int mana;
  int moveSpeed;
  int jumpPower;
  /**
   * A table value of 1000 or more is replaced by -16 in the constructor.
   */
  int jumpHeight;
  int zOffset;
  int range;
  SpriteCursor sprite;
  /**
   * Three strips indexed by state, loaded only for non-zero variant.
   */
  SpriteCursor[] frames;
  Image shadowImage;
  /**
   * Cycles 0 to 7 through nextFrame.
   */
  int frameIndex;
  /**
   * Direction code read by move, 0 to 3.
   */
  int moveDir;
  int posX;
  int posY;
  int offsetX;
  int offsetY;
  int offsetZ;
  boolean isPlayer;
  boolean isEnemy;
  String label;
  /**
   * Set false by levelUp and by the purchased party revive; while true draw may show shadowImage.
   */
  boolean downed;
  int cooldown;
  boolean dead;
  /**
   * Level used for growth and ratings; starts at 1 for ids 0 to 2, separate from the level
   * argument.
   */
  int currentLevel;
  int exp;
  int expNext;
  int attack;
  int defence;
  int maxHit;
  int hitRate;
  int evadeRate;
  /**
   * Scaling caps that start at 100; applyStatus sets them to 50 or 200.
   */
  int capFace;
  int capChest;
  int capHand;
  int capFoot;
  /**
   * Per slot, the item id plus one, with 0 for an empty slot.
   */
  int[] equipped;
  /**
   * For ids 0 to 2, entries hold skill id plus one, with 0 for empty, as addSkill writes them.
   */
  int[] skills;
  /**
   * Eight status slots; draw shows a slot's icon only when both its id and its timer are non-zero.
   */
  int[] statusIds;
  int[] statusTimers;
  int bonusSlots;
  int power;
  /**
   * Eight entries, one for each position frameIndex cycles through.
   */
  int[] frameOrder = { 0, 0, 1, 1, 0, 0, 2, 2 };
  int comboCount;
  Image icon;
  int hitX;
  int hitY;
  int hitW;
  int hitH;
  /**
   * Subtracted from the drawn position of the animation strip.
   */
  int shakeX;
  int shakeY;

  /**
   * typeId indexes the table rows, fighterNames and fightmanFiles; with loadSprites false no image
   * loads, and types 3 and up then also skip the skill and status setup.
   */
  public Fighter(int typeId, int level, boolean loadSprites)
  {
    if (typeId == 0)
    {
      this.isPlayer = true;
    }
    this.level = level;
    // Columns 0 to 22 of the type's row give the base stats; the branch for ids 0 to 2 later
    // overwrites hp, mp and the derived ratings.
    this.growthType = GameCanvas.tableBValue(typeId, 0);
    this.name = GameCanvas.fighterNames[typeId];
    this.variant = GameCanvas.tableBValue(typeId, 1);
    this.category = GameCanvas.tableBValue(typeId, 2);
    this.maxHp = GameCanvas.tableBValue(typeId, 3);
    this.hp = this.maxHp;
    this.maxMp = GameCanvas.tableBValue(typeId, 4);
    this.mp = this.maxMp;
    this.weight = GameCanvas.tableBValue(typeId, 5);
    this.stamina = GameCanvas.tableBValue(typeId, 6);
    this.power = GameCanvas.tableBValue(typeId, 7);
    this.agility = GameCanvas.tableBValue(typeId, 8);
    this.accuracy = GameCanvas.tableBValue(typeId, 9);
    this.rate = GameCanvas.tableBValue(typeId, 10);
    this.dodge = GameCanvas.tableBValue(typeId, 11);
    this.critRate = GameCanvas.tableBValue(typeId, 12);
    this.bonusSlots = GameCanvas.tableBValue(typeId, 13);
    this.width = GameCanvas.tableBValue(typeId, 14);
    this.height = GameCanvas.tableBValue(typeId, 15);
    this.expReward = GameCanvas.tableBValue(typeId, 16);
    this.mana = GameCanvas.tableBValue(typeId, 17);
    this.moveSpeed = GameCanvas.tableBValue(typeId, 18);
    this.jumpPower = GameCanvas.tableBValue(typeId, 19);
    this.jumpHeight = GameCanvas.tableBValue(typeId, 20);
    this.zOffset = GameCanvas.tableBValue(typeId, 21);
    this.range = GameCanvas.tableBValue(typeId, 22);
    this.capFace = 100;
    this.capChest = 100;
    this.capHand = 100;
    this.capFoot = 100;
    this.statusIds = new int[8];
    this.statusTimers = new int[8];
    // Values of 1000 or more are swapped for a fixed -16.
    if (this.jumpHeight >= 1000)
    {
      this.jumpHeight = -16;
    }
    Image image;
    // Ids 0 to 2 get level 1, 100 exp to the next level and four equipment slots.
    if (typeId < 3)
    {
      if (loadSprites)
      {
        image = GameCanvas.getImage("/fightman/" + GameCanvas.fightmanFiles[typeId]);
        this.sprite = new SpriteCursor(image, this.width, this.height);
      }
      this.currentLevel = 1;
      this.expNext = 100;
      this.equipped = new int[4];
      // Each of the three gets fixed attack, defence, hp and mp that replace the table values,
      // plus one starting skill in the form addSkill writes.
      switch (typeId)
      {
      case 0:
        this.skills = new int[9];
        this.skills[0] = 1;
        this.attack = 55;
        this.defence = 50;
        this.maxHp = 60;
        this.hp = this.maxHp;
        this.maxMp = 45;
        this.mp = this.maxMp;
        break;
      case 1:
        this.skills = new int[9];
        this.skills[0] = 7;
        this.attack = 40;
        this.defence = 50;
        this.maxHp = 45;
        this.hp = this.maxHp;
        this.maxMp = 36;
        this.mp = this.maxMp;
        break;
      case 2:
        this.skills = new int[8];
        this.skills[0] = 12;
        this.attack = 50;
        this.defence = 35;
        this.maxHp = 75;
        this.hp = this.maxHp;
        this.maxMp = 20;
        this.mp = this.maxMp;
      }
      // Ratings depend on attack, defence and weight, so they are computed only after the
      // overrides.
      recalcStats();
    }
    else if (loadSprites)
    {
      // Variant 0 uses a single sheet and gets no skills or frames.
      if (this.variant == 0)
      {
        image = GameCanvas.getImage("/fightman/" + GameCanvas.fightmanFiles[typeId]);
        this.sprite = new SpriteCursor(image, this.width, this.height);
      }
      else
      {
        // Fixed skill list per enemy type; types without a case leave skills unset.
        switch (typeId)
        {
        case 50:
          // This zero entry is left out by getSkills, which keeps only positive values.
          this.skills = new int[4];
          this.skills[0] = 0;
          this.skills[1] = 26;
          this.skills[2] = 24;
          this.skills[3] = 7;
          break;
        case 51:
          this.skills = new int[3];
          this.skills[0] = 13;
          this.skills[1] = 26;
          this.skills[2] = 24;
          break;
        case 52:
          this.skills = new int[3];
          this.skills[0] = 9;
          this.skills[1] = 27;
          this.skills[2] = 25;
          break;
        case 53:
          this.skills = new int[3];
          this.skills[0] = 27;
          this.skills[1] = 20;
          this.skills[2] = 20;
          break;
        case 57:
          this.skills = new int[3];
          this.skills[0] = 10;
          this.skills[1] = 22;
          this.skills[2] = 24;
          break;
        case 54:
          this.skills = new int[3];
          this.skills[0] = 9;
          this.skills[1] = 26;
          this.skills[2] = 24;
          break;
        case 60:
          this.skills = new int[3];
          this.skills[0] = 26;
          this.skills[1] = 22;
          this.skills[2] = 10;
          break;
        case 24:
          this.skills = new int[4];
          this.skills[0] = 7;
          this.skills[1] = 28;
          this.skills[2] = 28;
          this.skills[3] = 25;
          break;
        case 61:
        case 62:
          this.skills = new int[3];
          this.skills[0] = 25;
          this.skills[1] = 27;
          this.skills[2] = 28;
          break;
        case 63:
        case 64:
        case 65:
        case 59:
          this.skills = new int[2];
          this.skills[0] = 10;
          this.skills[1] = 26;
          break;
        case 66:
          this.skills = new int[3];
          this.skills[0] = 16;
          this.skills[1] = 30;
          this.skills[2] = 10;
          break;
        case 67:
          this.skills = new int[3];
          this.skills[0] = 22;
          this.skills[1] = 27;
          this.skills[2] = 24;
          break;
        case 68:
          this.skills = new int[3];
          this.skills[0] = 25;
          this.skills[1] = 26;
          this.skills[2] = 28;
          break;
        case 69:
        case 70:
          this.skills = new int[3];
          this.skills[0] = 16;
          this.skills[1] = 27;
          this.skills[2] = 21;
        }
        // mp still holds the table's maxMp here; a value of 1 or 2 gives status 10 or 11 in slot 5
        // with timer -1, which draw still shows because only a zero timer hides an icon.
        switch (this.mp)
        {
        case 1:
          this.statusIds[5] = 10;
          this.statusTimers[5] = -1;
          break;
        case 2:
          this.statusIds[5] = 11;
          this.statusTimers[5] = -1;
        }
        // Several enemy types share one sprite sheet
        int sheet = typeId;
        if (typeId == 66)
        {
          sheet = 54;
        }
        if (typeId == 68)
        {
          sheet = 58;
        }
        // Ids 51 to 53 and 60 use sheet 50, and 57, 59 and 63 to 65 use sheet 56; for example type
        // 64 loads 560.png, 561.png and 562.png.
        if ((typeId > 50) && (typeId < 54) || (typeId == 60))
        {
          sheet = 50;
        }
        if ((typeId == 57) || (typeId == 59) || ((typeId > 62) && (typeId < 66)))
        {
          sheet = 56;
        }
        // Each strip is a horizontal image: files 0 and 2 are split into four frames and file 1
        // into two, with frame width equal to image width divided by that count.
        this.frames = new SpriteCursor[3];
        image = GameCanvas.getImage("/fightman/" + sheet + "0.png");
        this.frames[0] = new SpriteCursor(image, image.getWidth() / 4, image.getHeight());
        Image image1 = GameCanvas.getImage("/fightman/" + sheet + "1.png");
        this.frames[1] = new SpriteCursor(image1, image1.getWidth() / 2, image1.getHeight());
        Image image2 = GameCanvas.getImage("/fightman/" + sheet + "2.png");
        this.frames[2] = new SpriteCursor(image2, image2.getWidth() / 4, image2.getHeight());
      }
    }
  }

  /**
   * Weight must be non-zero, since four ratings divide by it. Example with attack 55, defence 50,
   * power 100, weight 5, level 1: maxHit 90, hitRate 156/19 = 8, evadeRate 151/19 = 7, accuracy
   * 880/50 = 17, rate 11, dodge 30, critRate 24.
   */
  public final void recalcStats()
  {
    this.maxHit = (80 + this.power / 10);
    this.hitRate = ((this.attack + this.power + this.currentLevel) / 19);
    this.evadeRate = ((this.defence + this.power + this.currentLevel) / 19);
    this.accuracy = ((this.attack << 4) / (this.weight * 10));
    this.rate = (this.attack / this.weight + this.currentLevel / 5);
    this.dodge = (this.defence * 3 / this.weight);
    this.critRate = (this.defence * 24 / (this.weight * 10));
    // Power 160 gives 80 + 16 = 96, which is clamped to 95.
    if (this.maxHit > 95)
    {
      this.maxHit = 95;
    }
  }

  /**
   * Returns true if any level was gained. Excess exp carries over, so one call can gain several
   * levels, and each level fully restores hp and mp.
   */
  public final boolean levelUp()
  {
    boolean changed = false;
    // The cap is 10, or 50 once bonusTable[24] is 1, which PurchaseTask sets for product 5.
    int limit = 10;
    if (GameCanvas.bonusTable[24] == 1)
    {
      limit = 50;
    }
    if (this.currentLevel < limit)
    {
      while (this.exp >= this.expNext)
      {
        this.downed = false;
        changed = true;
        this.currentLevel += 1;
        this.exp -= this.expNext;
        // The step grows every five levels: reaching level 2 adds 50 (100 becomes 150), and
        // reaching level 5 adds 100.
        this.expNext += 50 * (this.currentLevel / 5 + 1);
        // Growth type sets the stat gains and the levels at which addSkill teaches a skill.
        switch (this.growthType)
        {
        case 0:
          this.attack += 3;
          this.defence += 2;
          this.power += 2;
          this.maxHp += 10;
          this.maxMp += 15;
          switch (this.currentLevel)
          {
          case 3:
            addSkill(20);
            break;
          case 10:
            addSkill(23);
            break;
          case 14:
            addSkill(29);
            break;
          case 18:
            addSkill(28);
            break;
          case 20:
            addSkill(21);
            break;
          case 24:
            addSkill(32);
            break;
          case 28:
            addSkill(24);
          }
          break;
        case 1:
          this.attack += 2;
          this.defence += 3;
          this.power += 1;
          this.maxHp += 10;
          this.maxMp += 20;
          switch (this.currentLevel)
          {
          case 3:
            addSkill(7);
            break;
          case 10:
            addSkill(24);
            break;
          case 15:
            addSkill(8);
            break;
          case 18:
            addSkill(31);
            break;
          case 21:
            addSkill(9);
            break;
          case 26:
            addSkill(10);
          }
          break;
        case 2:
          this.attack += 3;
          this.defence += 1;
          this.power += 3;
          this.maxHp += 10;
          this.maxMp += 5;
          switch (this.currentLevel)
          {
          case 10:
            addSkill(25);
            break;
          case 13:
            addSkill(12);
            break;
          case 17:
            addSkill(13);
            break;
          case 19:
            addSkill(32);
            break;
          case 22:
            addSkill(27);
            break;
          case 25:
            addSkill(28);
          }
        }
        // Ratings are refreshed first, then hp and mp refill to the raised maxima.
        recalcStats();
        this.hp = this.maxHp;
        this.mp = this.maxMp;
      }
    }
    return changed;
  }

  /**
   * Previews an item. It saves eight ratings, equips the item and returns new minus old in the
   * order accuracy, rate, dodge, critRate, hitRate, evadeRate, weight, maxHit, then puts the slot
   * back. The inventory counts come back too, because equip and unequip change GameCanvas.counts
   * by matching amounts.
   */
  public final int[] calcStatDelta(int itemId)
  {
    int[] deltas = new int[8];
    deltas[0] = this.accuracy;
    deltas[1] = this.rate;
    deltas[2] = this.dodge;
    deltas[3] = this.critRate;
    deltas[4] = this.hitRate;
    deltas[5] = this.evadeRate;
    deltas[6] = this.weight;
    deltas[7] = this.maxHit;
    int slot = GameCanvas.tableCValue(itemId, 2) - 1;
    // -1 means the slot was empty, so it is emptied again afterwards.
    int equippedId = this.equipped[slot] - 1;
    equip(itemId);
    deltas[0] = (this.accuracy - deltas[0]);
    deltas[1] = (this.rate - deltas[1]);
    deltas[2] = (this.dodge - deltas[2]);
    deltas[3] = (this.critRate - deltas[3]);
    deltas[4] = (this.hitRate - deltas[4]);
    deltas[5] = (this.evadeRate - deltas[5]);
    deltas[6] = (this.weight - deltas[6]);
    deltas[7] = (this.maxHit - deltas[7]);
    if (equippedId >= 0)
    {
      equip(equippedId);
    }
    else
    {
      unequip(slot);
    }
    return deltas;
  }

  /**
   * Column 2 of the item row is a 1-based slot, and columns 4 to 9 add to maxHp, maxMp, attack,
   * defence, weight and power. Any item already in the slot is removed first, so its bonuses and
   * count return before the new ones apply.
   */
  public final void equip(int itemId)
  {
    int slot = GameCanvas.tableCValue(itemId, 2) - 1;
    if (slot < 5)
    {
      unequip(slot);
      this.maxHp += GameCanvas.tableCValue(itemId, 4);
      this.maxMp += GameCanvas.tableCValue(itemId, 5);
      this.attack += GameCanvas.tableCValue(itemId, 6);
      this.defence += GameCanvas.tableCValue(itemId, 7);
      this.weight += GameCanvas.tableCValue(itemId, 8);
      this.power += GameCanvas.tableCValue(itemId, 9);
      GameCanvas.counts[itemId] -= 1;
      // Stored as id plus one so that zero can mark an empty slot.
      this.equipped[slot] = (itemId + 1);
      recalcStats();
    }
  }

  /**
   * Reverses equip for one slot: the item's count goes back up by one and its six bonuses are
   * subtracted. An empty slot is left as it is.
   */
  public final void unequip(int slot)
  {
    if (this.equipped[slot] != 0)
    {
      GameCanvas.counts[(this.equipped[slot] - 1)] += 1;
      this.maxHp -= GameCanvas.tableCValue(this.equipped[slot] - 1, 4);
      this.maxMp -= GameCanvas.tableCValue(this.equipped[slot] - 1, 5);
      this.attack -= GameCanvas.tableCValue(this.equipped[slot] - 1, 6);
      this.defence -= GameCanvas.tableCValue(this.equipped[slot] - 1, 7);
      this.weight -= GameCanvas.tableCValue(this.equipped[slot] - 1, 8);
      this.power -= GameCanvas.tableCValue(this.equipped[slot] - 1, 9);
      this.equipped[slot] = 0;
      recalcStats();
    }
  }

  /**
   * Writes skill plus one into the first empty entry; if every entry is filled, the skill is not
   * stored.
   */
  private void addSkill(int skill)
  {
    for (int index = 0; index < this.skills.length; index++)
    {
      if (this.skills[index] == 0)
      {
        this.skills[index] = (skill + 1);
        return;
      }
    }
  }

  /**
   * Two passes: count the positive entries, then copy them in order into an array of exactly that
   * size. With none, it returns a one-element array holding 0 rather than an empty array.
   */
  public final int[] getSkills()
  {
    int count = 0;
    for (int index = 0; index < this.skills.length; index++)
    {
      if (this.skills[index] > 0)
      {
        count++;
      }
    }
    if (count == 0)
    {
      return new int[] { 0 };
    }
    int[] list = new int[count];
    int skillIndex = 0;
    for (int index = 0; index < this.skills.length; index++)
    {
      if (this.skills[index] > 0)
      {
        list[skillIndex] = this.skills[index];
        skillIndex++;
      }
    }
    return list;
  }

  /**
   * Resets the chosen strip to its first frame and clears its finished flag; frames must be
   * loaded.
   */
  public final void setAnimState(int animState)
  {
    this.state = animState;
    this.frames[animState].finished = false;
    this.frames[animState].tick = 0;
    this.frames[animState].frame = 0;
  }

  /**
   * x and y are the fighter's bottom-centre point.
   */
  public final void draw(Graphics graphics, int x, int y)
  {
    // When downed with growthType below 3, shadowImage is drawn instead of the animation.
    if ((this.downed) && (this.growthType < 3))
    {
      graphics.drawImage(this.shadowImage, x - (this.shadowImage.getWidth() >> 1), y - this.shadowImage.getHeight(), 0);
    }
    else
    {
      // The flash counts down once per draw; at zero the fighter returns to animation 0.
      if (this.flashTimer > 0)
      {
        this.flashTimer -= 1;
        if (this.flashTimer == 0)
        {
          setAnimState(0);
        }
      }
      this.frames[this.state].advance();
      // Centres the frame on x with its bottom on y, shifted by the shake offsets.
      this.frames[this.state].setPosition(x - this.frames[this.state].frameWidth / 2 - this.shakeX, y - this.frames[this.state].frameHeight - this.shakeY);
      this.frames[this.state].draw(graphics);
    }
    // Active statuses draw as packed 12-pixel steps from the left edge of the fighter's width,
    // skipping empty slots; with width 40 at x 100, icons sit at 80, 92 and so on.
    int slotX = 0;
    for (int slot = 0; slot < this.statusIds.length; slot++)
    {
      if ((this.statusIds[slot] != 0) && (this.statusTimers[slot] != 0))
      {
        graphics.drawImage(GameCanvas.statusIcons[(this.statusIds[slot] - 1)], x - (this.width >> 1) + slotX * 12, y, 0);
        slotX++;
      }
    }
  }

  /**
   * Moves moveSpeed pixels: 0 raises posY, 1 lowers posX, 2 lowers posY and 3 raises posX; any
   * other value does nothing.
   */
  public final void move()
  {
    switch (this.moveDir)
    {
    case 0:
      this.posY += this.moveSpeed;
      break;
    case 1:
      this.posX -= this.moveSpeed;
      break;
    case 2:
      this.posY -= this.moveSpeed;
      break;
    case 3:
      this.posX += this.moveSpeed;
    }
  }

  /**
   * Wraps after 7, so there are eight positions, as in frameOrder.
   */
  public final void nextFrame()
  {
    this.frameIndex += 1;
    if (this.frameIndex > 7)
    {
      this.frameIndex = 0;
    }
  }

  /**
   * Each group owns one slot, so a new status replaces any other in its group; for example 5 and 6
   * share slot 2, setting capFoot to 200 or 50. Timed statuses get 3, status 4 gets -1, 16 clears
   * slot 1, and unlisted ids change nothing. No cap is set back to 100 here.
   */
  public final void applyStatus(int statusId)
  {
    switch (statusId)
    {
    case 1:
    case 2:
    case 3:
      this.statusIds[0] = statusId;
      this.statusTimers[0] = 3;
      break;
    case 4:
      this.statusIds[1] = statusId;
      this.statusTimers[1] = -1;
      break;
    case 6:
      this.statusIds[2] = statusId;
      this.statusTimers[2] = 3;
      this.capFoot = 50;
      break;
    case 5:
      this.statusIds[2] = statusId;
      this.statusTimers[2] = 3;
      this.capFoot = 200;
      break;
    case 8:
      this.statusIds[3] = statusId;
      this.statusTimers[3] = 3;
      this.capChest = 50;
      break;
    case 7:
      this.statusIds[3] = statusId;
      this.statusTimers[3] = 3;
      this.capChest = 200;
      break;
    case 10:
    case 11:
      this.statusIds[5] = statusId;
      this.statusTimers[5] = 3;
      break;
    case 9:
      this.statusIds[4] = statusId;
      this.statusTimers[4] = 3;
      break;
    case 13:
      this.statusIds[6] = statusId;
      this.statusTimers[6] = 3;
      this.capHand = 50;
      break;
    case 12:
      this.statusIds[6] = statusId;
      this.statusTimers[6] = 3;
      this.capHand = 200;
      break;
    case 14:
      this.statusIds[7] = statusId;
      this.statusTimers[7] = 3;
      this.capFace = 200;
      break;
    case 15:
      this.statusIds[7] = statusId;
      this.statusTimers[7] = 3;
      this.capFace = 50;
      break;
    case 16:
      this.statusIds[1] = 0;
      this.statusTimers[1] = 0;
    }
  }
}
