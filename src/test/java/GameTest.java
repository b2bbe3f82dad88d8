/*
 * Plays the game in a headless MicroEmulator and checks results through the canvas's
 * package-visible fields. game() boots the MIDlet once per JVM and keeps its canvas. keys() feeds
 * each key code to keyPressed and then paints into an offscreen 240x320 image, so each screen's
 * drawing code runs too. All tests share one game and the static counts and bonusTable, so
 * toTitle, newGame and battle bring the canvas to a known screen whatever an earlier test left.
 * The tests cover walking, the pack reader and packer, equipment, items, levelling, status timers,
 * game over and shop billing.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Plays the real game through its keys: Enter -5 selects, F2 -7 goes back, arrows -1..-4
public class GameTest
{
  private static GameCanvas game;

  // The real GameCanvas of the MIDlet that MicroEmulator starts, once per test JVM
  static GameCanvas game() throws Exception
  {
    if (game == null)
    {
      // The canvas appears some time after start-up, so the loop polls the display up to 100
      // times, 100 ms apart.
      Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "Mid" });
      for (int i = 0; (i < 100) && (game == null); i++)
      {
        Thread.sleep(100);
        Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        game = current instanceof GameCanvas ? (GameCanvas)current : null;
      }
      assertEquals(GameCanvas.TITLE, game.state);
    }
    return game;
  }

  static void paint() throws Exception
  {
    // Calls paint directly with offscreen graphics, so drawing runs on the test thread after each
    // key.
    game().paint(Image.createImage(240, 320).getGraphics());
  }

  static void keys(int... keys) throws Exception
  {
    for (int key : keys)
    {
      game().keyPressed(key);
      paint();
    }
  }

  // The title, from whatever screen an earlier test left: the map's menu, 退出
  static GameCanvas toTitle() throws Exception
  {
    GameCanvas g = game();
    if (g.state != GameCanvas.TITLE)
    {
      // Forcing MAP makes the next ok open the main menu from any screen. -3 steps the menu to row
      // 6, whose ok calls showTitle.
      g.state = GameCanvas.MAP;
      keys(-5);
      while (g.mainMenu.selected != 6)
      {
        keys(-3);
      }
      keys(-5);
    }
    return g;
  }

  static GameCanvas newGame() throws Exception
  {
    GameCanvas g = toTitle();
    keys(-5);
    return g;
  }

  static GameCanvas battle() throws Exception
  {
    GameCanvas g = newGame();
    for (int i = 0; (i < 60) && (g.state == GameCanvas.MAP); i++)
    {
      // Alternating right and left keeps the hero near the start. newGame allows 10-29 steps, so
      // 60 moves always reach an encounter.
      keys(i % 2 == 0 ? -4 : -3);
    }
    assertEquals(GameCanvas.BATTLE, g.state);
    assertTrue(g.enemies.size() >= 1 && g.enemies.size() <= 3);
    return g;
  }

  static void setHp(GameCanvas g, int heroes, int enemies)
  {
    for (int i = 0; i < g.party.size() + g.enemies.size(); i++)
    {
      // The first three indices are the party, which newGame always builds with three heroes.
      Fighter f = (Fighter)(i < 3 ? g.party.elementAt(i) : g.enemies.elementAt(i - 3));
      f.hp = f.maxHp = i < 3 ? heroes : enemies;
    }
  }

  static void attackUntil(GameCanvas g, int state) throws Exception
  {
    for (int i = 0; (i < 300) && (g.state != state); i++)
    {
      // Repeated ok alternates wheel row 0 (attack) and the target confirm, so the party keeps
      // attacking.
      keys(-5);
    }
    assertEquals(state, g.state);
  }

  static void waitPurchase(GameCanvas g) throws Exception
  {
    // Waits up to 2 s for the purchase thread to leave WAITING, then 100 ms more before painting
    // the result.
    for (int i = 0; (i < 200) && (g.state == GameCanvas.WAITING); i++)
    {
      Thread.sleep(10);
    }
    Thread.sleep(100);
    paint();
  }

  @Test
  public void titleStartsTheMapAndTheHeroWalks() throws Exception
  {
    GameCanvas g = toTitle();
    paint();
    keys(-5);
    assertEquals(GameCanvas.MAP, g.state);
    assertEquals(3, g.party.size());
    assertEquals("石岩", g.hero(2).name);
    assertEquals(12, g.hero(2).weight);
    assertEquals(3, g.hero(2).moveSpeed);
    int x = g.hero(0).posX;
    keys(-4);
    // A -4 press is moveDir 3 and moves the lead by moveSpeed.
    assertEquals(x + g.hero(0).moveSpeed, g.hero(0).posX);
    assertEquals(3, g.hero(0).moveDir);
    // Pausing and resuming must keep the same canvas on screen and its state.
    MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
    MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
    Thread.sleep(200);
    assertSame(g, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
    assertEquals(GameCanvas.MAP, g.state);
  }

  @Test
  public void packReaderReadsRawAndLzssEntries() throws Exception
  {
    // "abc" as literals, then 6 bytes copied from window position 4078: abcabcabc
    byte[] lzss = { 10, 11, 12, 33, 0x07, 'a', 'b', 'c', (byte)0xEE, (byte)0xF3 };
    ByteArrayOutputStream index = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(index);
    // Index entries are a big-endian length, the name, then byte 13, as Pack writes them. The
    // total size counts the 12 header bytes.
    out.writeInt(5);
    out.writeBytes("a.txt\r");
    out.writeInt(lzss.length);
    out.writeBytes("b\r");
    File file = new File(new File(GameTest.class.getResource("/GameTest.class").toURI()).getParentFile(), "t.pak");
    out = new DataOutputStream(new FileOutputStream(file));
    out.writeInt(12 + index.size() + 5 + lzss.length);
    out.writeInt(index.size());
    out.writeInt(2);
    out.write(index.toByteArray());
    out.writeBytes("hello");
    out.write(lzss);
    out.close();
    game();
    SpriteDataReader reader = new SpriteDataReader("/t.pak");
    assertEquals("hello", reader.getString("/a.txt"));
    assertEquals("hello", new String(reader.getBytes("/a.txt")));
    assertEquals("abcabcabc", new String(reader.getBytes("/b")));
    // A name not in the index gives -1.
    assertEquals(-1, reader.indexOf("/c"));
    // the packer writes to a bare file name in the folder it runs in
    Process pack = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", new File("src/build/Pack.java").getAbsolutePath(),
        new File("src/main/pack").getAbsolutePath(), "p.pak").directory(file.getParentFile()).inheritIO().start();
    assertEquals(0, pack.waitFor());
    // The newly packed /shop text starts with the first product name the game read from its own
    // pack.
    assertTrue(new SpriteDataReader("/p.pak").getString("/shop").startsWith(GameCanvas.productNames[0]));
  }

  @Test
  public void equippingChangesStatsAndReturnsTheReplacedPiece() throws Exception
  {
    GameCanvas g = newGame();
    Fighter hero = g.hero(0);
    int attack = hero.attack;
    // Opens the menu, moves to row 1, opens EQUIP, then opens slot 1's list.
    keys(-5, -4, -5, -5);
    assertEquals(GameCanvas.EQUIP_LIST, g.state);
    keys(-5);
    assertEquals(attack + 10, hero.attack);
    assertEquals(0, GameCanvas.counts[10]);
    // Equipping a second weapon returns the first to stock.
    keys(-5, -5);
    assertEquals(attack + 20, hero.attack);
    assertEquals(12, hero.equipped[0]);
    assertEquals(1, GameCanvas.counts[10]);
    assertEquals(0, GameCanvas.counts[11]);
    int defence = hero.defence;
    // Moves to the next slot and equips its first piece.
    keys(-2, -5, -5);
    assertEquals(defence + 8, hero.defence);
    assertEquals(GameCanvas.EQUIP, g.state);
  }

  @Test
  public void itemsRestoreUpToTheMaximumAndAnEmptyListDoesNothing() throws Exception
  {
    GameCanvas g = newGame();
    g.hero(0).hp = 30;
    // Opens the menu, moves to row 2, opens items, picks the first item, then picks hero 0.
    keys(-5, -4, -4, -5, -5, -5);
    assertEquals(g.hero(0).maxHp, g.hero(0).hp);
    assertEquals(2, GameCanvas.counts[0]);
    assertEquals(GameCanvas.ITEMS, g.state);
    GameCanvas.counts = new int[153];
    // With no stock the list is {-1}, so ok leaves the state at ITEMS.
    keys(-7, -5, -5);
    assertEquals(GameCanvas.ITEMS, g.state);
  }

  @Test
  public void winningGivesExpAndLevelsUp() throws Exception
  {
    GameCanvas g = battle();
    // With 240 exp and 1-hp enemies, one win lifts hero 0 to level 3 or beyond.
    g.hero(0).exp = 240;
    setHp(g, 9999, 1);
    attackUntil(g, GameCanvas.MESSAGE);
    assertTrue(g.hero(0).currentLevel >= 3);
    assertEquals(21, g.hero(0).skills[1]);
    assertTrue(g.hero(1).exp > 0 || g.hero(1).currentLevel > 1);
    keys(-5);
    assertEquals(GameCanvas.MAP, g.state);
  }

  @Test
  public void levelTenIsTheLimitUnlessBought() throws Exception
  {
    game();
    Fighter hero = new Fighter(0, 1, false);
    hero.currentLevel = 10;
    hero.exp = 1000;
    assertFalse(hero.levelUp());
    // The table is static and shared, so the finally block resets entry 24 for later tests.
    GameCanvas.bonusTable[24] = 1;
    try
    {
      assertTrue(hero.levelUp());
    }
    finally
    {
      GameCanvas.bonusTable[24] = 0;
    }
  }

  @Test
  public void aStatusCapReturnsTo100WhenItsTimerRunsOut() throws Exception
  {
    GameCanvas g = battle();
    setHp(g, 9999, 9999);
    int mp = g.hero(0).mp;
    // Row 1 of the wheel opens skills and the first skill goes to targeting. Back then refunds its
    // cost, and -3 returns the wheel to attack.
    keys(-4, -5, -5);
    assertEquals(GameCanvas.BATTLE_TARGET, g.state);
    keys(-7, -3);
    assertEquals(mp, g.hero(0).mp);
    // Row 3 of the wheel defends, and the wheel keeps row 3 for the next heroes.
    keys(-4, -4, -4, -5, -5, -5);
    assertEquals(200, g.hero(0).capChest);
    keys(-3, -3, -3, -5, -5, -5, -5, -5, -5);
    assertEquals(200, g.hero(0).capChest);
    // After enough rounds the timer runs out, and endRound resets capChest and clears the slot.
    keys(-5, -5, -5, -5, -5, -5);
    assertEquals(100, g.hero(0).capChest);
    assertEquals(0, g.hero(0).statusIds[3]);
  }

  @Test
  public void aPartyThatGoesDownReachesGameOverAndAnUnpaidReviveStaysThere() throws Exception
  {
    GameCanvas g = battle();
    // 1-hp heroes against 9999-hp enemies always end at GAME_OVER.
    setHp(g, 1, 9999);
    attackUntil(g, GameCanvas.GAME_OVER);
    assertNotNull(g.gameOverImage);
    // Row 0 asks to revive; without payment the state stays GAME_OVER and the hero stays downed.
    keys(-5);
    waitPurchase(g);
    assertEquals(GameCanvas.GAME_OVER, g.state);
    assertTrue(g.hero(0).downed);
  }

  @Test
  public void shopPurchasesAnswerUnpaidUnlessTheBillingSaysPaid() throws Exception
  {
    GameCanvas g = newGame();
    int gold = g.gold;
    // Cloned to compare the table after the unpaid purchase.
    int[] bonus = (int[])GameCanvas.bonusTable.clone();
    // Opens the menu, moves to row 4, opens the shop, picks the first product, then confirms.
    keys(-5, -4, -4, -4, -4, -5, -5, -5);
    waitPurchase(g);
    assertEquals(GameCanvas.SHOP, g.state);
    assertEquals(gold, g.gold);
    assertArrayEquals(bonus, GameCanvas.bonusTable);
    assertTrue(SmsBilling.lastRequest.startsWith("G1001W2PS3,2,"));
    // answerPaid is reset in finally so later purchases answer unpaid again.
    SmsBilling.answerPaid(true);
    try
    {
      keys(-5, -5);
      waitPurchase(g);
    }
    finally
    {
      SmsBilling.answerPaid(false);
    }
    assertEquals(GameCanvas.MESSAGE, g.state);
    assertEquals(gold + 3000, g.gold);
    keys(-5);
    assertEquals(GameCanvas.SHOP, g.state);
  }
}
