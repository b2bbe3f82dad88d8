/*
 * Runs a MIDP role-playing game on one full-screen canvas. A background thread repaints every 80
 * ms, keyPressed moves an integer state machine between title, map, menus, shop and turn-based
 * battle, and paint draws whichever screen the state names. Game tables come from text entries of
 * the data pack, split into rows and comma fields, and are read by id through value and its offset
 * wrappers. Item stock lives in the static counts array, indexed by item id. Purchases start a
 * PurchaseTask thread while the state sits at WAITING. keyPressed and paint are synchronized on
 * the canvas, so a repaint never sees a key's state change half done.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game loop and every screen: it loads the data pack and joins the other classes
public final class GameCanvas extends Canvas implements Runnable
{
  /**
   * States below BATTLE are drawn over the map background, and paint depends on that ordering.
   */
  static final int TITLE = 0;
  static final int MAP = 1;
  static final int MENU = 2;
  static final int STATUS = 3;
  static final int EQUIP = 4;
  static final int EQUIP_LIST = 5;
  /**
   * ITEM_HERO must stay ITEMS + 1, and BATTLE_ITEM_HERO must stay BATTLE_ITEM + 1, because
   * keyPressed enters the hero picker with state++ and leaves it with state--.
   */
  static final int ITEMS = 6;
  static final int ITEM_HERO = 7;
  static final int SKILLS = 8;
  static final int SHOP = 9;
  static final int SHOP_CONFIRM = 10;
  static final int WAITING = 11;
  static final int BATTLE = 20;
  static final int BATTLE_TARGET = 21;
  static final int BATTLE_SKILL = 22;
  static final int BATTLE_ITEM = 23;
  static final int BATTLE_ITEM_HERO = 24;
  /**
   * GAME_OVER and MESSAGE are above BATTLE, so paint handles them in its first switch, before the
   * state >= BATTLE branch.
   */
  static final int GAME_OVER = 26;
  static final int MESSAGE = 65;

  /**
   * Labels are indexed by mainMenu.selected, wheel.selected, equipment row 0-3 and position in
   * calcStatDelta's result, respectively.
   */
  private static final String[] MENU_NAMES = { "状态", "装备", "物品", "技能", "商城", "返回", "退出" };
  private static final String[] COMMAND_NAMES = { "攻击", "技能", "物品", "防御", "逃跑" };
  private static final String[] SLOT_NAMES = { "武器", "衣服", "头盔", "鞋子" };
  private static final String[] DELTA_NAMES = { "命中", "速度", "闪避", "会心", "攻率", "防率", "负重", "上限" };

  static Font font;
  /**
   * Slices are taken from the pack tables once in the constructor. skillNames skips the first
   * skills row, so skill id n is at skillNames[n - 1].
   */
  static String[] fighterNames;
  static String[] fightmanFiles;
  static String[] itemNames;
  static String[] itemDescriptions;
  static String[] skillNames;
  static String[] productNames;
  static int[] bonusTable = new int[30];
  /**
   * Stock per item id. newGame replaces the whole array, owned lists the ids above 0, and useItem
   * decrements them.
   */
  static int[] counts = new int[153];
  /**
   * The constructor fills this with 12x12 tiles cut left to right from one strip image.
   */
  static Image[] statusIcons = new Image[16];
  private static SpriteDataReader pack;
  private static String[][] fighters;
  private static String[][] items;
  private static String[][] skills;
  private static String[][] shop;

  /**
   * buy sets mode to column 1 of the chosen shop row, the same figure paint shows beside the
   * product name.
   */
  int mode;
  int gold;
  Vector party = new Vector();
  int state;
  /**
   * MESSAGE hands control back to this state on any key, and buy also stores its target here.
   */
  int returnState;
  Image gameOverImage;
  Vector enemies = new Vector();
  /**
   * Party index of the hero whose turn it is; it is -1 before a battle's first endTurn.
   */
  private int actor;
  private final Mid mid;
  private MusicPlayer music;
  private ConfigLoader currentScreen;
  private int product;
  private String[] messageLines;
  private MenuPanel menu;
  private MenuPanel subMenu;
  MenuPanel mainMenu;
  MenuPanel wheel;
  private int heroIndex;
  private int target;
  private int skill;
  /**
   * Counts down map moves to the next random encounter.
   */
  private int steps;
  /**
   * Sum of expReward over the enemies killed in the current battle.
   */
  private int battleExp;
  /**
   * The last three battle lines, oldest first.
   */
  private Vector log = new Vector();
  private Random random = new Random();

  public GameCanvas(Mid mid)
  {
    this.mid = mid;
    setFullScreenMode(true);
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    // pack must exist before rows, which reads each table through it, and the tables must exist
    // before column slices them.
    pack = new SpriteDataReader("/data.pak");
    fighters = rows("/fighter");
    items = rows("/item");
    skills = rows("/skill");
    shop = rows("/shop");
    fighterNames = column(fighters, 0, 0);
    fightmanFiles = column(fighters, 0, 1);
    itemNames = column(items, 0, 0);
    itemDescriptions = column(items, 0, 11);
    skillNames = column(skills, 1, 0);
    productNames = column(shop, 0, 0);
    Image icons = loadImage("/ui/status.png");
    for (int i = 0; i < statusIcons.length; i++)
    {
      // Icon i starts at x = i * 12 in the strip, so icon 3 is cut from x 36 to 47.
      statusIcons[i] = Image.createImage(icons, i * 12, 0, 12, 12, 0);
    }
    this.music = new MusicPlayer("/music.mid", "audio/midi");
    this.music.play();
    showTitle();
    // Started last, so the first repaint already finds the title menu and state.
    new Thread(this).start();
  }

  public final void run()
  {
    // The loop never ends and only requests repaints, about 12 per second; an interrupt is
    // ignored.
    while (true)
    {
      repaint();
      try
      {
        Thread.sleep(80);
      }
      catch (InterruptedException ex)
      {
      }
    }
  }

  private void showTitle()
  {
    this.menu = new MenuPanel(new String[] { "开始游戏", "退出游戏" });
    this.state = TITLE;
  }

  private void newGame()
  {
    this.party.removeAllElements();
    for (int i = 0; i < 3; i++)
    {
      this.party.addElement(new Fighter(i, 1, true));
    }
    // A fresh stock: ids 0-3 start at 3, 4-9 at 0 and 10-17 at 1. Id 152, which useItem treats as
    // a revive, starts at 1, and all other ids start at 0.
    counts = new int[153];
    for (int id = 0; id < 18; id++)
    {
      counts[id] = id < 4 ? 3 : id < 10 ? 0 : 1;
    }
    counts[152] = 1;
    hero(0).posX = 108;
    hero(0).posY = 144;
    // The next encounter comes after 10 to 29 moves.
    this.steps = 10 + this.random.nextInt(20);
    this.mainMenu = new MenuPanel(0);
    this.state = MAP;
  }

  final Fighter hero(int index)
  {
    return (Fighter)this.party.elementAt(index);
  }

  protected final synchronized void keyPressed(int key)
  {
    // -5, -6 and KEY_NUM5 confirm and -7 goes back. -3 and -4 give side -1 and +1, used to cycle
    // heroes or targets.
    boolean ok = (key == -5) || (key == -6) || (key == KEY_NUM5);
    boolean back = key == -7;
    int side = key == -3 ? -1 : key == -4 ? 1 : 0;
    switch (this.state)
    {
    case TITLE:
      this.menu.handleKey(key);
      if (ok && (this.menu.selected == 0))
      {
        newGame();
      }
      else if (ok)
      {
        this.music.release();
        this.mid.notifyDestroyed();
      }
      break;
    case MAP:
      // -2, -3, -1 and -4 become moveDir 0 to 3, which also picks the row of three sprite frames
      // in paint; any other key gives -1 and is no move.
      int dir = key == -2 ? 0 : key == -3 ? 1 : key == -1 ? 2 : key == -4 ? 3 : -1;
      Fighter lead = hero(0);
      if (dir >= 0)
      {
        lead.moveDir = dir;
        lead.move();
        lead.nextFrame();
        // Clamping keeps the sprite inside the 240x320 screen. Steps count only moves, so standing
        // still never starts a battle.
        lead.posX = Math.max(0, Math.min(240 - lead.width, lead.posX));
        lead.posY = Math.max(0, Math.min(320 - lead.height, lead.posY));
        if (--this.steps <= 0)
        {
          startBattle();
        }
      }
      else if (ok)
      {
        this.state = MENU;
      }
      break;
    case MENU:
      this.mainMenu.handleKey(key);
      // Row 5 or back returns to the map, and row 6 falls to the default case and ends at the
      // title.
      if (back || (ok && (this.mainMenu.selected == 5)))
      {
        this.state = MAP;
      }
      else if (ok)
      {
        // The status, equip and skill screens start on the first hero.
        this.heroIndex = 0;
        switch (this.mainMenu.selected)
        {
        case 0:
          this.state = STATUS;
          break;
        case 1:
          openEquip(0);
          break;
        case 2:
          this.menu = new MenuPanel(owned(0));
          this.state = ITEMS;
          break;
        case 3:
          openSkills();
          break;
        case 4:
          // Offers shop rows 1 to 9; SHOP_CONFIRM and buy index the shop table with the selected
          // id.
          this.menu = new MenuPanel(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 0, 0, 0, 0);
          this.state = SHOP;
          break;
        default:
          showTitle();
        }
      }
      break;
    case STATUS:
      this.state = MENU;
      break;
    case EQUIP:
      if (side != 0)
      {
        // Adding the party size keeps the index non-negative: with three heroes, 0 and side -1
        // give (0 - 1 + 3) % 3 = 2.
        this.heroIndex = (this.heroIndex + side + this.party.size()) % this.party.size();
        openEquip(0);
      }
      else if (back)
      {
        this.state = MENU;
      }
      else if (ok)
      {
        // Equipment rows 0-3 map to slots 1-4 of owned.
        this.subMenu = new MenuPanel(owned(this.menu.selected + 1));
        this.state = EQUIP_LIST;
      }
      else
      {
        this.menu.handleKey(key);
      }
      break;
    case EQUIP_LIST:
      this.subMenu.handleKey(key);
      if (back)
      {
        this.state = EQUIP;
      }
      else if (ok && (this.subMenu.itemIds[0] >= 0))
      {
        // Reached only when the list is not owned's {-1} placeholder. openEquip then keeps the
        // cursor on the slot just changed.
        hero(this.heroIndex).equip(this.subMenu.itemIds[this.subMenu.selected]);
        openEquip(this.menu.selected);
      }
      break;
    case ITEMS:
    case BATTLE_ITEM:
      this.menu.handleKey(key);
      // Read before the back check. An empty list gives id -1, and only ids whose item column 3
      // exceeds 5, the same kinds owned(5) lists, open the hero picker.
      int id = this.menu.itemIds[this.menu.selected];
      if (back)
      {
        this.state = this.state == ITEMS ? MENU : BATTLE;
      }
      else if (ok && (id >= 0) && (tableCValue(id, 2) > 5))
      {
        // One row per hero, so subMenu.selected is the party index.
        this.subMenu = new MenuPanel(this.party.size(), 200);
        this.state++;
      }
      break;
    case ITEM_HERO:
    case BATTLE_ITEM_HERO:
      this.subMenu.handleKey(key);
      if (back)
      {
        this.state--;
      }
      else if (ok)
      {
        id = this.menu.itemIds[this.menu.selected];
        Fighter fighter = hero(this.subMenu.selected);
        // useItem has no effect on a downed hero unless the item is id 152, yet in battle the turn
        // is still used.
        useItem(fighter, id);
        if (this.state == ITEM_HERO)
        {
          // Rebuilt because the used item's count dropped and may have reached 0.
          this.menu = new MenuPanel(owned(0));
          this.state = ITEMS;
        }
        else
        {
          // Battle items also apply the status in item column 4 before the turn passes.
          fighter.applyStatus(tableCValue(id, 3));
          say(fighter.name + "使用" + itemNames[id]);
          endTurn();
        }
      }
      break;
    case SKILLS:
      if (side != 0)
      {
        this.heroIndex = (this.heroIndex + side + this.party.size()) % this.party.size();
        openSkills();
      }
      else if (back || ok)
      {
        this.state = MENU;
      }
      else
      {
        this.menu.handleKey(key);
      }
      break;
    case SHOP:
      this.menu.handleKey(key);
      if (back)
      {
        this.state = MENU;
      }
      else if (ok)
      {
        // A two-row confirm box where row 0 buys.
        this.subMenu = new MenuPanel(2, 120);
        this.state = SHOP_CONFIRM;
      }
      break;
    case SHOP_CONFIRM:
    case GAME_OVER:
      this.subMenu.handleKey(key);
      if (this.state == GAME_OVER)
      {
        if (ok && (this.subMenu.selected == 0))
        {
          // On game over, row 0 buys shop product 7 with MAP kept as returnState, and row 1 goes
          // to the title.
          buy(7, MAP);
        }
        else if (ok)
        {
          showTitle();
        }
      }
      else if (ok && (this.subMenu.selected == 0))
      {
        buy(this.menu.itemIds[this.menu.selected], SHOP);
      }
      else if (ok || back)
      {
        this.state = SHOP;
      }
      break;
    case MESSAGE:
      this.state = this.returnState;
      break;
    case BATTLE:
      this.wheel.handleKey(key);
      Fighter fighter = hero(this.actor);
      if (ok)
      {
        switch (this.wheel.selected)
        {
        case 0:
          // Skill 0 is the plain attack. Row 0 of skills supplies the cost that BATTLE_TARGET
          // gives back on cancel.
          this.skill = 0;
          this.target = 0;
          this.state = BATTLE_TARGET;
          break;
        case 1:
          this.menu = new MenuPanel(0, fighter.getSkills(), 0, 0, 0, 0);
          this.state = BATTLE_SKILL;
          break;
        case 2:
          // owned(5) lists only the consumable kinds, those above 5.
          this.menu = new MenuPanel(owned(5), 0, 0, 40, 0, 0);
          this.state = BATTLE_ITEM;
          break;
        case 3:
          // act and this path both treat status 7 as one the fighter puts on itself.
          fighter.applyStatus(7);
          say(fighter.name + "防御");
          endTurn();
          break;
        default:
          // Escape works half the time. Enemies are cleared and the state set to MAP directly, so
          // win() never runs and no exp is given.
          if (this.random.nextInt(2) == 0)
          {
            this.enemies.removeAllElements();
            this.state = MAP;
          }
          else
          {
            say("逃跑失败");
            endTurn();
          }
        }
      }
      break;
    case BATTLE_TARGET:
      if (side != 0)
      {
        this.target = (this.target + side + this.enemies.size()) % this.enemies.size();
      }
      else if (back)
      {
        // Gives back the cost that BATTLE_SKILL took before sending the state here. For the plain
        // attack this is the cost in skill row 0.
        hero(this.actor).mp += value(skills, this.skill, 1);
        this.state = BATTLE;
      }
      else if (ok)
      {
        act(hero(this.actor), (Fighter)this.enemies.elementAt(this.target), this.skill);
        // If act killed the last enemy, endTurn goes straight to win.
        endTurn();
      }
      break;
    case BATTLE_SKILL:
      this.menu.handleKey(key);
      // The skill id under the cursor; ids of 0 or below are not castable.
      this.skill = this.menu.itemIds[this.menu.selected];
      fighter = hero(this.actor);
      if (back)
      {
        this.state = BATTLE;
      }
      else if (ok && (this.skill > 0))
      {
        if (fighter.mp < value(skills, this.skill, 1))
        {
          say("真气不足");
        }
        else
        {
          // The cost is paid before targeting, which is why BATTLE_TARGET's back path refunds it.
          fighter.mp -= value(skills, this.skill, 1);
          // A skill whose column 2 power is 0 needs no target and is used on the caster.
          if (value(skills, this.skill, 2) == 0)
          {
            act(fighter, fighter, this.skill);
            endTurn();
          }
          else
          {
            this.target = 0;
            this.state = BATTLE_TARGET;
          }
        }
      }
      break;
    }
  }

  private void openEquip(int row)
  {
    this.menu = new MenuPanel(hero(this.heroIndex).equipped, 0);
    this.menu.cursorRow = row;
    this.menu.handleKey(0);
    this.state = EQUIP;
  }

  private void openSkills()
  {
    this.menu = new MenuPanel(0, hero(this.heroIndex).getSkills(), 0, 0, 0, 0);
    this.state = SKILLS;
  }

  // The owned items of an equipment slot 1-4, every consumable (5) or all of them (0); {-1} when none
  private static int[] owned(int slot)
  {
    // Kind is item column 3. Slot 1 lists kind-1 pieces, slot 5 every kind above 5, and slot 0
    // every id with stock above 0.
    Vector ids = new Vector();
    for (int id = 0; id < counts.length; id++)
    {
      int kind = tableCValue(id, 2);
      if ((counts[id] > 0) && ((slot == 0) || (kind == slot) || ((slot == 5) && (kind > 5))))
      {
        ids.addElement(new Integer(id));
      }
    }
    // The array always has at least one element so the menu has a row; list[0] = -1 survives only
    // when no id matched.
    int[] list = new int[Math.max(1, ids.size())];
    list[0] = -1;
    for (int i = 0; i < ids.size(); i++)
    {
      list[i] = ((Integer)ids.elementAt(i)).intValue();
    }
    return list;
  }

  private static void useItem(Fighter fighter, int id)
  {
    if (id == 152)
    {
      // Clearing downed first lets the same call go on to heal the revived hero.
      fighter.downed = false;
    }
    if (!fighter.downed)
    {
      // Item columns 5 and 6 add hp and mp, capped at the maxima. Stock drops only when the item
      // took effect.
      fighter.hp = Math.min(fighter.maxHp, fighter.hp + tableCValue(id, 4));
      fighter.mp = Math.min(fighter.maxMp, fighter.mp + tableCValue(id, 5));
      counts[id] -= 1;
    }
  }

  private void buy(int product, int back)
  {
    this.product = product;
    this.mode = value(shop, product, 1);
    this.returnState = back;
    // keyPressed has no WAITING case, so keys are ignored until another thread changes the state.
    this.state = WAITING;
    new Thread(new PurchaseTask(this)).start();
  }

  private void startBattle()
  {
    this.enemies.removeAllElements();
    // One to three enemies, each built from fighter rows 50-54.
    int count = 1 + this.random.nextInt(3);
    for (int i = 0; i < count; i++)
    {
      this.enemies.addElement(new Fighter(50 + this.random.nextInt(5), 1, true));
    }
    this.steps = 10 + this.random.nextInt(20);
    this.battleExp = 0;
    this.log.removeAllElements();
    this.wheel = new MenuPanel();
    // Set to -1 so endTurn's first increment lands on hero 0, or on the first hero still standing.
    this.actor = -1;
    endTurn();
  }

  // After a hero's choice: the next standing hero, or the enemies' turn and the end of the round
  private void endTurn()
  {
    // Checked first, so a kill by the last hero action ends the battle before any enemy acts.
    if (this.enemies.isEmpty())
    {
      win();
      return;
    }
    this.state = BATTLE;
    do
    {
      this.actor++;
    }
    while ((this.actor < this.party.size()) && hero(this.actor).downed);
    // A hero index below party.size() means a hero still has to act. Otherwise every hero has
    // acted and the enemies go.
    if (this.actor < this.party.size())
    {
      return;
    }
    // Stops early once every hero is down, which also keeps the random pick below from looping
    // without end.
    for (int i = 0; (i < this.enemies.size()) && (firstStanding() >= 0); i++)
    {
      Fighter enemy = (Fighter)this.enemies.elementAt(i);
      Fighter fighter;
      do
      {
        fighter = hero(this.random.nextInt(this.party.size()));
      }
      while (fighter.downed);
      enemy.setAnimState(2);
      enemy.flashTimer = 6;
      int[] list = enemy.getSkills();
      // One enemy action in three is a random skill from its list; the rest are plain attacks
      // (skill 0).
      act(enemy, fighter, this.random.nextInt(3) == 0 ? list[this.random.nextInt(list.length)] : 0);
    }
    endRound();
    // The new round starts at the first standing hero, and -1 means the whole party is down.
    this.actor = firstStanding();
    if (this.actor < 0)
    {
      this.gameOverImage = loadImage("/ui/gameover.png");
      this.subMenu = new MenuPanel(2, 120);
      this.state = GAME_OVER;
    }
  }

  private int firstStanding()
  {
    for (int i = 0; i < this.party.size(); i++)
    {
      if (!hero(i).downed)
      {
        return i;
      }
    }
    return -1;
  }

  // One attack or skill, for heroes and enemies alike
  private void act(Fighter attacker, Fighter defender, int skillId)
  {
    int power = 0;
    if (skillId > 0)
    {
      int status = value(skills, skillId, 3);
      power = value(skills, skillId, 2);
      // Statuses 5, 7, 12, 14 and 16 land on the user, and all others on the target. A skill with
      // power 0 stops after its status.
      boolean self = (status == 5) || (status == 7) || (status == 12) || (status == 14) || (status == 16);
      (self ? attacker : defender).applyStatus(status);
      say(attacker.name + "使用" + skillNames[skillId - 1]);
      if (power == 0)
      {
        return;
      }
    }
    // Hit chance in percent is 75, plus accuracy scaled by capFace, minus dodge scaled by capFoot.
    // With accuracy 20, dodge 10 and both caps 100 it is 85, so rolls 85-99 miss.
    if (this.random.nextInt(100) >= 75 + attacker.accuracy * attacker.capFace / 100 - defender.dodge * defender.capFoot / 100)
    {
      say(attacker.name + "没有打中" + defender.name);
      return;
    }
    // attack 30, power 0, capHand 100, skill power 10, defence 20 and capChest 100 give (30 + 10 -
    // 10) = 30. The roll scales this by 90-110%, for 27 to 33. A crit doubles it, and the result
    // is at least 1.
    int damage = ((attacker.attack + attacker.power) * attacker.capHand / 100 + power
        - defender.defence * defender.capChest / 200) * (90 + this.random.nextInt(21)) / 100;
    if (this.random.nextInt(100) < attacker.critRate)
    {
      damage *= 2;
    }
    damage = Math.max(1, damage);
    defender.hp -= damage;
    say(defender.name + "受到" + damage + "点伤害");
    if (defender.frames != null)
    {
      defender.setAnimState(1);
      defender.flashTimer = 6;
    }
    if (defender.hp <= 0)
    {
      defender.hp = 0;
      // removeElement succeeds only for enemies. A fallen enemy leaves the list and pays exp,
      // while a fallen hero stays in the party marked downed. target resets because later enemies
      // shift down one index.
      if (this.enemies.removeElement(defender))
      {
        this.battleExp += defender.expReward;
        this.target = 0;
      }
      else
      {
        defender.downed = true;
      }
    }
  }

  // Status timers count down at the end of a round; at 0 the slot clears and its cap returns to 100
  private void endRound()
  {
    for (int i = 0; i < this.party.size() + this.enemies.size(); i++)
    {
      // Party and enemies share one index: i past party.size() maps to enemy i - party.size().
      Fighter fighter = (Fighter)(i < this.party.size() ? this.party.elementAt(i) : this.enemies.elementAt(i - this.party.size()));
      for (int slot = 0; slot < fighter.statusTimers.length; slot++)
      {
        // Only running timers tick. A timer that reaches 0 clears its status, and for slots 2, 3,
        // 6 and 7 it also resets the cap that status changed.
        if ((fighter.statusTimers[slot] > 0) && (--fighter.statusTimers[slot] == 0))
        {
          fighter.statusIds[slot] = 0;
          switch (slot)
          {
          case 2:
            fighter.capFoot = 100;
            break;
          case 3:
            fighter.capChest = 100;
            break;
          case 6:
            fighter.capHand = 100;
            break;
          case 7:
            fighter.capFace = 100;
          }
        }
      }
    }
  }

  private void win()
  {
    Vector lines = new Vector();
    lines.addElement("战斗胜利，获得" + this.battleExp + "点经验");
    for (int i = 0; i < this.party.size(); i++)
    {
      Fighter fighter = hero(i);
      // Downed heroes get no exp.
      if (!fighter.downed)
      {
        // Skill count before the exp is added, to tell whether levelUp taught one; the message
        // names the last skill in the list.
        int known = fighter.getSkills().length;
        fighter.exp += this.battleExp;
        if (fighter.levelUp())
        {
          int[] list = fighter.getSkills();
          lines.addElement(fighter.name + "升到" + fighter.currentLevel + "级"
              + (list.length > known ? "，学会" + skillNames[list[list.length - 1] - 1] : ""));
        }
      }
    }
    this.messageLines = new String[lines.size()];
    lines.copyInto(this.messageLines);
    this.returnState = MAP;
    this.state = MESSAGE;
  }

  private void say(String line)
  {
    this.log.addElement(line);
    // Keeps only the three newest lines, the number paintBattle shows at the top.
    if (this.log.size() > 3)
    {
      this.log.removeElementAt(0);
    }
  }

  protected final synchronized void paint(Graphics g)
  {
    g.setFont(font);
    // Dark blue for the title, green for the map-side screens and MESSAGE, dark grey for battle
    // screens.
    g.setColor(this.state == TITLE ? 0x102040 : this.state < BATTLE || this.state == MESSAGE ? 0x408040 : 0x202028);
    g.fillRect(0, 0, 240, 320);
    switch (this.state)
    {
    case TITLE:
      this.menu.paint(g);
      return;
    case GAME_OVER:
      g.drawImage(this.gameOverImage, 0, 0, 0);
      paintBox(g, new String[] { "复活", "返回标题" });
      return;
    case MESSAGE:
      paintLines(g, this.messageLines);
      return;
    }
    if (this.state >= BATTLE)
    {
      paintBattle(g);
      return;
    }
    Fighter lead = hero(0);
    // Three frames per direction: moveDir 2 with a frameOrder value of 1 shows frame 7.
    lead.sprite.setFrame(lead.moveDir * 3 + lead.frameOrder[lead.frameIndex]);
    lead.sprite.setPosition(lead.posX, lead.posY);
    lead.sprite.draw(g);
    Fighter fighter = hero(this.heroIndex);
    switch (this.state)
    {
    case MENU:
      this.mainMenu.paint(g);
      drawOutlinedString(g, MENU_NAMES[this.mainMenu.selected], 120, 236, 0xFFFF00, 0, Graphics.TOP | Graphics.HCENTER);
      break;
    case STATUS:
      // Three lines per hero plus a final gold line.
      String[] lines = new String[this.party.size() * 3 + 1];
      for (int i = 0; i < this.party.size(); i++)
      {
        Fighter member = hero(i);
        lines[i * 3] = member.name + " 等级" + member.currentLevel + " 经验" + member.exp + "/" + member.expNext;
        lines[i * 3 + 1] = " 生命" + member.hp + "/" + member.maxHp + " 真气" + member.mp + "/" + member.maxMp;
        lines[i * 3 + 2] = " 攻击" + member.attack + " 防御" + member.defence;
      }
      lines[lines.length - 1] = "金钱 " + this.gold;
      paintLines(g, lines);
      break;
    case EQUIP:
      drawPanel(g, 0, 0, 240, 320);
      this.menu.paint(g);
      drawOutlinedString(g, "< " + fighter.name + " >", 120, 20, 0xFFFF00, 0, Graphics.TOP | Graphics.HCENTER);
      for (int i = 0; i < 4; i++)
      {
        drawOutlinedString(g, SLOT_NAMES[i], 24, 59 + i * 28, 0xFFFFFF, 0, 0);
      }
      break;
    case EQUIP_LIST:
      this.subMenu.paint(g);
      if (this.subMenu.itemIds[0] >= 0)
      {
        int[] deltas = fighter.calcStatDelta(this.subMenu.itemIds[this.subMenu.selected]);
        for (int i = 0; i < deltas.length; i++)
        {
          // Eight deltas, four per row: delta 5 sits at column 1, row 1, which is x = 72, y = 258.
          drawOutlinedString(g, DELTA_NAMES[i] + (deltas[i] > 0 ? "+" : "") + deltas[i], 16 + (i % 4) * 56, 236 + (i / 4) * 22, 0xFFFFFF, 0, 0);
        }
      }
      break;
    case ITEM_HERO:
      this.menu.paint(g);
      paintHeroBox(g);
      break;
    case SKILLS:
      this.menu.paint(g);
      drawOutlinedString(g, "< " + fighter.name + " >", 120, 14, 0xFFFF00, 0, Graphics.TOP | Graphics.HCENTER);
      break;
    case SHOP_CONFIRM:
      this.menu.paint(g);
      int product = this.menu.itemIds[this.menu.selected];
      paintBox(g, new String[] { "确定", "取消" });
      drawOutlinedString(g, productNames[product] + " " + value(shop, product, 1) + "元", 120, 200, 0xFFFF00, 0, Graphics.TOP | Graphics.HCENTER);
      break;
    case WAITING:
      paintLines(g, new String[] { "请稍候..." });
      break;
    default:
      // MAP shows only the sprite, while ITEMS and SHOP draw their menu.
      if (this.state != MAP)
      {
        this.menu.paint(g);
      }
    }
  }

  private void paintBattle(Graphics g)
  {
    for (int i = 0; i < this.enemies.size(); i++)
    {
      ((Fighter)this.enemies.elementAt(i)).draw(g, 40 + i * 80, 110);
    }
    for (int i = 0; i < this.log.size(); i++)
    {
      drawOutlinedString(g, (String)this.log.elementAt(i), 4, 2 + i * 18, 0xFFFFFF, 0, 0);
    }
    for (int i = 0; i < this.party.size(); i++)
    {
      Fighter fighter = hero(i);
      // Downed heroes are grey, the hero whose turn it is is yellow, and the rest are white.
      drawOutlinedString(g, fighter.name + " 生命" + fighter.hp + "/" + fighter.maxHp + " 真气" + fighter.mp + "/" + fighter.maxMp,
          4, 256 + i * 20, fighter.downed ? 0x808080 : i == this.actor ? 0xFFFF00 : 0xFFFFFF, 0, 0);
    }
    switch (this.state)
    {
    case BATTLE:
      this.wheel.paint(g);
      drawOutlinedString(g, COMMAND_NAMES[this.wheel.selected], 120, 204, 0xFFFF00, 0, Graphics.TOP | Graphics.HCENTER);
      break;
    case BATTLE_TARGET:
      int x = 40 + this.target * 80;
      g.setColor(0xFFFF00);
      g.fillTriangle(x - 6, 52, x + 6, 52, x, 60);
      break;
    case BATTLE_ITEM_HERO:
      this.menu.paint(g);
      paintHeroBox(g);
      break;
    default:
      this.menu.paint(g);
    }
  }

  private void paintHeroBox(Graphics g)
  {
    String[] names = new String[this.party.size()];
    for (int i = 0; i < names.length; i++)
    {
      names[i] = hero(i).name + " 生命" + hero(i).hp + "/" + hero(i).maxHp;
    }
    paintBox(g, names);
  }

  // subMenu's rows with a line of text on each
  private void paintBox(Graphics g, String[] rows)
  {
    this.subMenu.paint(g);
    for (int i = 0; i < rows.length; i++)
    {
      // Text follows the subMenu panel centred on the 240x320 screen: rows are 28 px apart, inset
      // 16 px, and centred in a 20 px row by (20 - font height) / 2.
      drawOutlinedString(g, rows[i], (240 - this.subMenu.panelWidth) / 2 + 16,
          (320 - this.subMenu.panelHeight) / 2 + 8 + i * 28 + (20 - font.getHeight()) / 2, 0xFFFFFF, 0, 0);
    }
  }

  private static void paintLines(Graphics g, String[] lines)
  {
    // The panel grows 22 px per line plus 16 px of margin.
    drawPanel(g, 0, 0, 240, lines.length * 22 + 16);
    for (int i = 0; i < lines.length; i++)
    {
      drawOutlinedString(g, lines[i], 8, 8 + i * 22, 0xFFFFFF, 0, 0);
    }
  }

  static void drawFrame(Graphics g, int x, int y, int w, int h, int style)
  {
    g.setColor(style == 1 ? 0x806020 : 0x283870);
    g.fillRect(x, y, w, h);
    g.setColor(0xA0A0C0);
    g.drawRect(x, y, w - 1, h - 1);
  }

  static void drawPanel(Graphics g, int x, int y, int w, int h)
  {
    g.setColor(0x101840);
    g.fillRect(x, y, w, h);
    g.setColor(0xE0E0FF);
    g.drawRect(x, y, w - 1, h - 1);
  }

  static void drawOutlinedString(Graphics g, String text, int x, int y, int color, int outline, int anchor)
  {
    g.setFont(font);
    g.setColor(outline);
    // Drawn four times at one-pixel offsets in the outline colour, then once on top in the text
    // colour.
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  // The lines of text that fit width pixels in font, breaking at '\n' too
  static String[] wrapText(String text, int width, int unused)
  {
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      // A char that would push the line past width starts a new line, and '\n' ends a line and is
      // dropped. For a width that fits two chars, "abc" becomes "ab" and "c".
      if ((c == '\n') || (font.stringWidth(line.toString() + c) > width))
      {
        lines.addElement(line.toString());
        line = new StringBuffer();
      }
      if (c != '\n')
      {
        line.append(c);
      }
    }
    // The last line is always added, so text ending in '\n' gives an empty final line.
    lines.addElement(line.toString());
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  private static String[] split(String text, char separator)
  {
    Vector parts = new Vector();
    int start = 0;
    // i runs up to text.length() inclusive so the last field is added: "a,,b" gives a, empty and
    // b, and "" gives one empty field.
    for (int i = 0; i <= text.length(); i++)
    {
      if ((i == text.length()) || (text.charAt(i) == separator))
      {
        parts.addElement(text.substring(start, i));
        start = i + 1;
      }
    }
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  // A text entry of the pack: one line per id, fields split by ','
  private static String[][] rows(String key)
  {
    String[] lines = split(pack.getString(key), '\n');
    String[][] table = new String[lines.length][];
    for (int i = 0; i < lines.length; i++)
    {
      table[i] = split(lines[i], ',');
    }
    return table;
  }

  private static String[] column(String[][] table, int first, int col)
  {
    // first skips leading rows; a row too short for col gives "".
    String[] values = new String[table.length - first];
    for (int i = 0; i < values.length; i++)
    {
      values[i] = table[i + first].length > col ? table[i + first][col] : "";
    }
    return values;
  }

  private static int value(String[][] table, int id, int col)
  {
    // A cell missing from a short row reads as 0; a present cell must parse as an int.
    return table[id].length > col ? Integer.parseInt(table[id][col]) : 0;
  }

  static int tableBValue(int id, int col)
  {
    // Fighter columns 0 and 1 hold the names and fightman files, so col 0 here reads column 2.
    return value(fighters, id, col + 2);
  }

  static int tableCValue(int id, int col)
  {
    // Item column 0 holds the names, so col 0 here reads column 1 and col 2 reads the kind in
    // column 3.
    return value(items, id, col + 1);
  }

  static Image getImage(String path)
  {
    // Reads from the data pack, while loadImage reads a jar resource and gives null when it is
    // missing.
    byte[] bytes = pack.getBytes(path);
    return Image.createImage(bytes, 0, bytes.length);
  }

  static Image loadImage(String path)
  {
    try
    {
      return Image.createImage(path);
    }
    catch (IOException ex)
    {
      return null;
    }
  }

  static int bytesToInt(byte[] bytes)
  {
    // Big-endian, as DataOutputStream.writeInt writes it: {0, 0, 1, 2} gives 258.
    return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
  }

  static String decodeUtf8(byte[] bytes, int offset, int length)
  {
    try
    {
      return new String(bytes, offset, length, "UTF-8");
    }
    catch (UnsupportedEncodingException ex)
    {
      return null;
    }
  }

  /**
   * These static accessors give other classes reach into private fields of a given canvas.
   */
  static ConfigLoader getCurrentScreen(GameCanvas game)
  {
    return game.currentScreen;
  }

  static void setCurrentScreen(GameCanvas game, ConfigLoader screen)
  {
    game.currentScreen = screen;
  }

  static int getProduct(GameCanvas game)
  {
    return game.product;
  }

  static void setMessageLines(GameCanvas game, String[] lines)
  {
    game.messageLines = lines;
  }
}
