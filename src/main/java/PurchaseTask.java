// Runs the purchase for the selected item and applies its reward on success
final class PurchaseTask
  implements Runnable
{
  private final GameCanvas game;

  PurchaseTask(GameCanvas game)
  {
    this.game = game;
  }

  public final void run()
  {
    // Runs only when no screen is active, so a second run during a purchase does nothing.
    if (GameCanvas.getCurrentScreen(this.game) == null)
    {
      GameCanvas.setCurrentScreen(this.game, new ConfigLoader());
      // ConfigLoader does the purchase for the current mode, and zero means success; either way
      // the screen is cleared before state changes.
      if (GameCanvas.getCurrentScreen(this.game).purchase(this.game.mode) == 0)
      {
        GameCanvas.setCurrentScreen(this.game, null);
        System.gc();
        // The product code picks the reward; bonusTable flags take effect elsewhere, for example
        // index 24 raises Fighter.levelUp's level cap to 50.
        switch (GameCanvas.getProduct(this.game))
        {
        case 1:
          this.game.gold += 3000;
          break;
        case 2:
          GameCanvas.bonusTable[27] = 1;
          break;
        case 3:
          GameCanvas.bonusTable[26] = 3;
          break;
        case 4:
          GameCanvas.bonusTable[25] = 1;
          break;
        case 5:
          GameCanvas.bonusTable[24] = 1;
          break;
        case 6:
          GameCanvas.bonusTable[28] = 1;
          break;
        case 7:
          // Product 7 fully revives every party member and adds two to inventory entry 152.
          for (int i = 0; i < this.game.party.size(); i++)
          {
            Fighter fighter = (Fighter)this.game.party.elementAt(i);
            fighter.hp = fighter.maxHp;
            fighter.mp = fighter.maxMp;
            fighter.downed = false;
          }
          GameCanvas.counts[152] += 2;
          break;
        case 8:
          GameCanvas.bonusTable[5] = 1;
          break;
        case 9:
          GameCanvas.bonusTable[6] = 1;
        }
        GameCanvas.setMessageLines(this.game, GameCanvas.wrapText("    购买成功，请注意保存游戏，以免造成损失！\n    任意键返回", 240, 0));
        this.game.state = GameCanvas.MESSAGE;
      }
      else
      {
        GameCanvas.setCurrentScreen(this.game, null);
        System.gc();
        this.game.state = this.game.returnState;
        // A failed product-7 purchase goes to the game-over screen instead of the previous state.
        if (GameCanvas.getProduct(this.game) == 7)
        {
          this.game.gameOverImage = GameCanvas.loadImage("/ui/gameover.png");
          this.game.state = GameCanvas.GAME_OVER;
        }
      }
    }
  }
}
